package com.garvevik.booing;

/**
 * Loads web pages.
 */
interface WebPageLoader {

  /** Told of a loaded page, or of the status of one that did not load. */
  interface Listener {
    void onPageLoaded(WebPageData webPageData);

    void onPageStatus(String html, int statusCode);
  }
}
