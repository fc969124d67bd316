/*
 * Listens to a page load for an AudioItem and stores the returned HTML on the activity for two
 * status codes only; a successful page load does nothing.
 */
package com.garvevik.booing;

final class BadPageListener implements WebPageLoader.Listener {
	final AudioItem item;
	final Audio74469 activity;

	BadPageListener(Audio74469 audio74469, AudioItem audioItem) {
		activity = audio74469;
		item = audioItem;
	}

	@Override
	public final void onPageLoaded(WebPageData webPageData) {
	}

	@Override
	public final void onPageStatus(String html, int statusCode) {
		// keep the page text for status codes -3 and -1
		if ((statusCode == -3) || (statusCode == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
