package com.garvevik.booing;

/**
 * The data of a loaded web page.
 */
final class WebPageData {
}
