package com.garvevik.booing;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track information of an asset: an asset is no stream, so it has no stream data. The task
 * takes over the opened asset and closes it.
 */
final class AssetMetadataTask extends LoadTask<AssetFileDescriptor> {

  AssetMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
    try {
      descriptors[0].close();
    }
    catch (IOException e) {
      // Nothing was read from it.
    }
    return StreamInfo.none();
  }
}
