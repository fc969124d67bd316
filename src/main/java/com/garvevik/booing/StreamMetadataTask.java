/*
 * Fetches a live stream server's status page in the background and turns it into a StreamInfo. It
 * gives StreamInfo.none() for a bad URL, a reply other than 200, or an I/O error. The page address
 * keeps the stream URL's protocol, host and port, but its path is replaced with /7.html.
 */
package com.garvevik.booing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page /7.html of a live stream's server, on the stream's host and port.
 */
final class StreamMetadataTask extends LoadTask<String> {

  StreamMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(String... uris) {
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(uris[0]);
      // A stream URL with no explicit port gives -1 here, which URL takes as the protocol's
      // default port.
      connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
        .openConnection();
      // Shoutcast servers give the status page only to browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return StreamInfo.none();
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        // A cancel ends the loop early, but the bytes read so far are still parsed below.
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
          body.write(buffer, 0, n);
        }
      }
      // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any input.
      return StreamInfo.parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
    }
    catch (IOException e) {
      return StreamInfo.none();
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
