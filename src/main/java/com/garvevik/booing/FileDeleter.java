package com.garvevik.booing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleter(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    File file = new File(paths[0]);
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onDeleteResult(success);
  }
}
