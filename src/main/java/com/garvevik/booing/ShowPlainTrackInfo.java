/*
 * Runnable that fills the activity's track-info fields from the item alone, with artist, album,
 * year and shoutcast left empty. It also clears the pending task and item, then swaps dialog 3 for
 * dialog 2.
 */
package com.garvevik.booing;

final class ShowPlainTrackInfo implements Runnable {
	final AudioItem item;
	final Audio74469 activity;

	ShowPlainTrackInfo(Audio74469 audio74469, AudioItem audioItem) {
		activity = audio74469;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
