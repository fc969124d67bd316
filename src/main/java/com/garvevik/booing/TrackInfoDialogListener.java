/*
 * Receives a track-info result for an item and copies artist, album and year into the activity.
 * Title and description always come from the item. It then removes dialog 3 and shows dialog 2.
 */
package com.garvevik.booing;

final class TrackInfoDialogListener implements TrackInfoListener {
	final AudioItem item;
	final Audio74469 activity;

	TrackInfoDialogListener(Audio74469 audio74469, AudioItem audioItem) {
		activity = audio74469;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;

		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog, with the looked-up fields set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
