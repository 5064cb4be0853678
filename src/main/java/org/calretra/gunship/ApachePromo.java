/*
 * Sells the Apache upgrade. The buy button starts a purchase of the "apache" item through
 * TableOfContents.instance.launchPurchase, with this screen as the listener. onPurchaseFinished
 * then either sets europeEnabled and closes the screen, or puts the button label back to
 * upgradeLabel.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class ApachePromo extends Activity implements PurchaseFinishedListener {
	@Override
	public final void onPurchaseFinished(ErrorInfo errorInfo, Progress purchase) {
		Log.d("ApachePromo.java", "Purchase finished: " + errorInfo + ", purchase: " + purchase);
		// A failed purchase only resets the button label. The screen stays open, so the user can
		// press buy again.
		if (errorInfo.isFailure()) {
			String alertText = "Error purchasing: " + errorInfo + " Please ensure you have a working internet connection";
			Button buyButton = (Button) (findViewById(R.id.buyButton));
			buyButton.setText(TableOfContents.instance.upgradeLabel);
			return;
		}

		// When isEmpty2 returns false for the purchase, the label is reset and the method returns
		// without changing europeEnabled.
		if (!TableOfContents.isEmpty2(purchase)) {
			Button buyButton = (Button) (findViewById(R.id.buyButton));
			buyButton.setText(TableOfContents.instance.upgradeLabel);
			return;
		}
		
		Log.d("ApachePromo.java", "Purchase successful.");

		// Only the "apache" item sets the flag. Any other item leaves the screen open and
		// europeEnabled unchanged.
		if (purchase.sku.equals("apache")) {
			Log.d("ApachePromo.java", "Purchase is premium upgrade. Congratulating user.");
			TableOfContents.instance.europeEnabled = true;
			finish();
		}
		else {
			String alertText = "In-app purchasing was configured incorrectly. Google Play returned \"" + purchase.sku + "\" which was unexpected.";
		}
	}

	public void backButtonListener(View thisView) {
		this.finish();
	}
	
	public void buyButtonListener(View thisView) {
		Button buyButton = (Button) (findViewById(R.id.buyButton));
		// The label shows progress while the purchase starts. If launchPurchase returns false, the
		// label is put back at once.
		buyButton.setText("Connecting...");
		if (!TableOfContents.instance.launchPurchase("apache", this))
			buyButton.setText(TableOfContents.instance.upgradeLabel);
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN ,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        setContentView(R.layout.apache_promo);
		Button buyButton = (Button) (findViewById(R.id.buyButton));
		buyButton.setText(TableOfContents.instance.upgradeLabel);
    }
}
