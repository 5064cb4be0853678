/*
 * Runnable that hands a finished region map to the screen. run() sets the scaled map bitmap on the
 * image view, then passes the region mask to the activity's onMapLoaded. RegionMapLoader posts it
 * through runOnUiThread.
 */
package org.calretra.gunship;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class MapUpdateTask implements Runnable {
	final RegionMapLoader	owner;
	private final ImageView	imageView;
	private final Bitmap	bitmap;
	private final RegionSelect			activity;
	private final Bitmap	maskBitmap;

	MapUpdateTask(final RegionMapLoader owner, final ImageView imageView,
			final Bitmap bitmap, final RegionSelect activity, final Bitmap maskBitmap) {
		this.owner = owner;
		this.imageView = imageView;
		this.bitmap = bitmap;
		this.activity = activity;
		this.maskBitmap = maskBitmap;
	}

	@Override
	public final void run() {
		imageView.setImageBitmap(bitmap);
		activity.onMapLoaded(maskBitmap);
	}
}
