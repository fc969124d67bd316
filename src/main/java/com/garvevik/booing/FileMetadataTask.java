package com.garvevik.booing;

/**
 * Track information of a file or a downloadable address: no stream data.
 */
final class FileMetadataTask extends LoadTask<String> {

  FileMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(String... uris) {
    return StreamInfo.none();
  }
}
