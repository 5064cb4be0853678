/*
 * Builds the region-selection map image. It decodes the campaign map and its region mask, then
 * tints each map pixel whose mask colour matches a region: toward green when conquered, toward red
 * otherwise. It scales the result to fit the display, stores that scale on the activity, and
 * stamps an aircraft icon on each conquerable region. The scaled bitmap and the unscaled mask go
 * to the UI thread in a MapUpdateTask, but only while both weakly held targets still exist.
 */
package org.calretra.gunship;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class RegionMapLoader implements Runnable {
	final RegionSelect				activity;
	private final WeakReference	imageViewRef;
	private final WeakReference	activityRef;

	RegionMapLoader(final RegionSelect activity, final WeakReference imageViewReference,
			final WeakReference activityReference) {
		this.activity = activity;
		this.imageViewRef = imageViewReference;
		this.activityRef = activityReference;
	}

	@Override
	public final void run() {
		// decodeResource gives an immutable bitmap, so it is copied into a mutable ARGB_8888
		// bitmap before setPixel is used on it.
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
				Campaign.drawableId).copy(
				android.graphics.Bitmap.Config.ARGB_8888, true);

		final Bitmap bitmask = BitmapFactory.decodeResource(
				activity.getResources(), Campaign.regionsDrawableId);
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		// Maps each region's mask colour to its conquered flag; when regions share a colour, the
		// last one's flag wins.
		final SparseBooleanArray colorConquerablePairs = new SparseBooleanArray(
				Campaign.current.regions.length);
		for (int i = 0; i < Campaign.current.regions.length; i++) {
			final Region region = Campaign.current.regions[i];
			colorConquerablePairs.put(region.color, region.conquered);
		}

		// The loop covers the map's size but reads the mask at the same coordinates, so the mask
		// must be at least as large as the map or getPixel throws.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int regionIndex = colorConquerablePairs
						.indexOfKey(bitmask.getPixel(x, y));
				// A negative index means the mask colour belongs to no region, and the pixel is
				// left unchanged.
				if (regionIndex >= 0) {
					final boolean conquerable = colorConquerablePairs
							.valueAt(regionIndex);

					final int existing = bitmap.getPixel(x, y);
					// Every channel is scaled to 85%, and 15% of a fixed value is added to one
					// channel: green 130 when conquered, red 255 otherwise. Example for a
					// not-conquered pixel with red 100: 100 × 0.85 + 0.15 × 255 = 123.25, stored
					// as 123.
					if (conquerable) {
						final int g = (int) (Color.green(existing) * 0.85f
								+ (0.15f) * 130f);
						final int r = (int) (Color.red(existing) * 0.85f);
						final int b = (int) (Color.blue(existing) * 0.85f);
						bitmap.setPixel(x, y, Color.rgb(r, g, b));
					} else {
						final int r = (int) (Color.red(existing) * 0.85f
								+ (0.15f) * 255f);
						final int g = (int) (Color.green(existing) * 0.85f);
						final int b = (int) (Color.blue(existing) * 0.85f);
						bitmap.setPixel(x, y, Color.rgb(r, g, b));
					}
				}
			}
		}
		final DisplayMetrics displayMetrics = activity.getApplicationContext()
				.getResources().getDisplayMetrics();

		// The smaller ratio is used so the whole map fits on screen. Example: a 1280×720 display
		// and a 1024×1024 map give 1.25 and about 0.703, so the scale is 0.703 and the map becomes
		// 720×720.
		final float windowWidthPerBitmapWidth = (float) displayMetrics.widthPixels
				/ bitmap.getWidth();
		final float windowHeightPerBitmapHeight = (float) displayMetrics.heightPixels
				/ bitmap.getHeight();
		activity.scale = Math.min(windowWidthPerBitmapWidth,
				windowHeightPerBitmapHeight);

		bitmap = Bitmap.createScaledBitmap(bitmap,
				Math.round(activity.scale * bitmap.getWidth()),
				Math.round(activity.scale * bitmap.getHeight()), true);
		// Icons are drawn onto the scaled bitmap, so region coordinates are multiplied by the same
		// scale.
		final Canvas canvas = new Canvas(bitmap);
		
		Bitmap indicator;
		// Any aircraft other than AIRCRAFT_AC130 falls into the default branch and gets the Apache
		// icon.
		switch(AircraftSelection.currentAircraft){
		case AIRCRAFT_APACHE:
		default:
			indicator = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.smallapache);
			break;
		case AIRCRAFT_AC130:
			indicator = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.smallplane);			
		}

		
		// Draw the map

		for (final Region region : Campaign.getConquerableRegions()) {
			// Subtracting half the icon size centres the icon on the region point; the halves use
			// integer division, so odd sizes round down.
			final float x = region.x * activity.scale * 1.0f - indicator.getWidth()
					/ 2;
			final float y = region.y * activity.scale * 1.0f
					- indicator.getHeight() / 2;
			canvas.drawBitmap(indicator, x, y, null);
		}
		// The result is posted only while both the view and the activity are still reachable;
		// otherwise the work is dropped without any notice.
		if (imageViewRef != null && activityRef != null) {
			final ImageView imageView = (ImageView) imageViewRef.get();
			final RegionSelect regionSelect = (RegionSelect) activityRef.get();
			if (regionSelect != null) {
				if (imageView != null) {
					regionSelect.runOnUiThread(new MapUpdateTask(this, imageView,
							bitmap, regionSelect, bitmask));
				}
			}
		}
	}
}
