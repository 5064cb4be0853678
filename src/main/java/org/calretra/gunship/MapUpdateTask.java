package org.calretra.gunship;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Runs on the UI thread: shows the scaled map, then gives the activity the unscaled mask bitmap.
 */
final class MapUpdateTask implements Runnable {
	final RegionMapLoader	owner;
	private final ImageView	imageView;
	private final Bitmap	bitmap;
	private final RegionSelect			activity;
	private final Bitmap	maskBitmap;

	MapUpdateTask(final RegionMapLoader owner, final ImageView iv,
			final Bitmap bm, final RegionSelect activity, final Bitmap bmm) {
		this.owner = owner;
		this.imageView = iv;
		this.bitmap = bm;
		this.activity = activity;
		maskBitmap = bmm;
	}

	@Override
	public final void run() {
		imageView.setImageBitmap(bitmap);
		activity.onMapLoaded(maskBitmap);
	}
}
