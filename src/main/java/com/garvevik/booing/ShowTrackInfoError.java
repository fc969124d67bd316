/*
 * Runnable that removes dialog 3 and shows a long toast that the track info is unavailable.
 */
package com.garvevik.booing;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio74469 activity;

	ShowTrackInfoError(Audio74469 audio74469) {
		activity = audio74469;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
