/*
 * Runs the landscape main menu: onCreate builds one inflated row each for the tutorial, three
 * campaigns and settings, reads the saved Europe unlock, loads world 0 and starts in-app billing
 * setup. selectTheatre opens the promo, upgrade or region screen, and each child screen comes back
 * with a result code that onActivityResult turns into the next screen, so navigation keeps
 * returning through this activity. Billing lives in the static billingHelper: startBillingSetup
 * creates and binds it, launchPurchase uses it, verifyPurchase checks signatures with its key, and
 * disposeBilling tears it down in onDestroy. refresh reaches the live menu through the static
 * instance that onCreate sets and onDestroy clears.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicInteger;

public final class TableOfContents extends Activity {

	/**
	 * Source of view ids for menu rows; it starts at 1 and is shared by every instance of this
	 * activity.
	 */
	private final static AtomicInteger idCounter = new AtomicInteger(1);

	/**
	 * Set in onCreate and cleared in onDestroy; the static methods reach the live menu through it,
	 * and startBillingSetup passes it to the BillingHelper constructor.
	 */
	static TableOfContents instance;

	/**
	 * upgradeOwned and showUpgradeButton are rewritten by refresh from purchased, and
	 * inventoryChecked turns true on the first refresh that finds a live menu.
	 */
	public static boolean upgradeOwned = false;
	public static boolean inventoryChecked = false;
	public static boolean showUpgradeButton = true;

	private Typeface typeface;

	/**
	 * True only when the saved int equals 8356; a missing key reads as 8256 and so gives false.
	 * Read in onCreate and again in refresh.
	 */
	boolean europeEnabled = false;
	/**
	 * Replaced by refresh with "Upgrade: " plus the price once a non-empty price is known.
	 */
	String upgradeLabel = "Upgrade";
	ActivityListener listener = new InventoryFinishedListener(this);
	/** The store's price of the "apache" product, set by the inventory query. */
	String price;
	/** Whether the inventory holds a verified "apache" purchase. */
	boolean purchased;

	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		TableOfContents.instance = this;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// requestWindowFeature must come before setContentView, so the window setup precedes the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.table_of_contents);

		LinearLayout mainMenu = (LinearLayout) findViewById(R.id.mainLinearLayout);

		// Screen size in pixels sets the title padding: 5% of width on the sides and 5% of height
		// top and bottom, e.g. 64 and 36 px on a 1280x720 screen.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int height = dm.heightPixels;
		int width = dm.widthPixels;

		// Loaded before the addMenuItem calls because each row applies this typeface to its text.
		typeface = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/venusris.ttf");

		AutoResizeTextView main = (AutoResizeTextView) findViewById(R.id.mainTitle);
		main.setTypeface(typeface);
		main.a();
		main.setPadding((int) (0.05 * width),
				(int) (0.05 * height),
				(int) (0.05 * width),
				(int) (0.05 * height));

		// Rows appear in the order they are added: tutorial, three campaigns, then settings.
		LinearLayout tutorial = addMenuItem(mainMenu, "Tutorial",
				"How to play");
		tutorial.setOnClickListener(new TutorialClickListener(this));

		LinearLayout grenada = addMenuItem(mainMenu, "Grenada: Operation URGENT FURY",
				"Campaign game");
		grenada.setOnClickListener(new GrenadaClickListener(this));

		LinearLayout europe = addMenuItem(mainMenu, "Europe: Communist Invasion",
				"Campaign game");
		europe.setOnClickListener(new EuropeClickListener(this));
		
		LinearLayout ukraine = addMenuItem(mainMenu, "Europe: Communist Invasion II",
				"Campaign game");
		ukraine.setOnClickListener(new UkraineClickListener(this));
		
		LinearLayout settingsButton = addMenuItem(mainMenu, "Settings",
				"Game difficulty & sound.");
		settingsButton.setOnClickListener(new RefreshClickListener(this));
		
		// check whether the Europe campaign has been unlocked
		europeEnabled = 8356 == Game.getPreferences().getInt("oiuMs6o", 8256);
		
		// Runs before startBillingSetup, which builds its preference key from
		// Progression.gameWorld.
		Progression.loadWorld(0);
		
		// instance was assigned above; startBillingSetup reads it to give the helper its activity.
		startBillingSetup();
		
		Game.isDebuggable(getApplicationContext());
	} // onCreate


	/**
	 * Inflates one menu row, gives it a fresh view id, sets title and caption in the menu typeface
	 * in white with the big gun image, appends it to parent and returns it so the caller can
	 * attach a click listener.
	 */
	private LinearLayout addMenuItem(LinearLayout parent, String title,
			String caption) {

		LayoutInflater li = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout item = (LinearLayout) li.inflate(R.layout.menu_item,
				null);

		// Compare-and-set loop so concurrent callers never take the same id: read the counter,
		// compute its successor, and retry if another thread changed it in between. After
		// 0x00FFFFFF is handed out, the counter wraps to 1.
		for (;;) {
		      final int id = idCounter.get();
		      // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
		      int newValue = id + 1;
		      if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
		      if (idCounter.compareAndSet(id, newValue)) {
		        item.setId(id);
		        break;
		      }
		    }

		TextView titleView = (TextView) item.findViewById(R.id.campaignTitle);
		TextView captionView = (TextView) item.findViewById(R.id.campaignSubtitle);
		ImageView imageView = (ImageView) item.findViewById(R.id.campaignImage);

		titleView.setText(title);
		captionView.setText(caption);

		titleView.setTypeface(typeface);
		captionView.setTypeface(typeface);

		titleView.setTextColor(0xFFFFFFFF);
		captionView.setTextColor(0xFFFFFFFF);

		imageView.setImageResource(R.drawable.gunbuttonbig);

		parent.addView(item); // append a child to the view
		
		return item;
	} // addMenuItem
	

	/**
	 * Started without a request code, so closing preferences produces no call to onActivityResult.
	 */
	public final void openPreferences() {
		Intent i = new Intent(getApplicationContext(),
				PreferencesActivity.class);
		startActivity(i);
	}

	
	/**
	 * Europe without the unlock opens the promo; any other case loads that theatre's progress for
	 * the current world and opens UpgradeSelect when a level-up is pending, else RegionSelect.
	 */
	public final void selectTheatre(Theatre theatre) {

		// if Europe not unlocked, then bring up the promotional page instead.
		if (theatre == Theatre.EUROPE && !europeEnabled) {
			Intent intent = new Intent(getApplicationContext(),
					ApachePromo.class);
			startActivity(intent);
		} else {

			// The world number becomes a string key, e.g. world 0 gives "0".
			Campaign.loadProgress(Progression.gameWorld + "", theatre);

			// check for whether it's time to upgrade.
			if (Progression.canUpgrade()) {
				Intent intent = new Intent(getApplicationContext(),
						UpgradeSelect.class);
				// Every child screen is started with request code 42, and onActivityResult routes
				// by result code alone.
				startActivityForResult(intent, 42);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						RegionSelect.class);
				startActivityForResult(intent, 42);
			}

		} // launch the next activity.
	} // selectTheatre

	
	/**
	 * The billing helper gets the first chance at each result, since the purchase flow uses
	 * request code 78100; anything it does not consume is routed by result code. Routing happens
	 * only while billingHelper exists.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Pass on the activity result to the helper for handling

		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			
			// Codes come from the finished screen's setResult, e.g. UpgradeSelect's continue
			// button sets 4 or 5; 1 opens MissionSelect and unknown codes open nothing.
			switch (resultCode) {
			case 1:
				Intent intent = new Intent(getApplicationContext(),
						MissionSelect.class);
				startActivityForResult(intent, 42);
				break;
			case 2: // main game
				intent = new Intent(getApplicationContext(),
						GameActivity.class);
				startActivityForResult(intent, 42);
				break;
			case 3: // upgrades
				intent = new Intent(getApplicationContext(),
						UpgradeSelect.class);
				startActivityForResult(intent, 42);
				break;
			case 4: // region select
				intent = new Intent(getApplicationContext(),
						RegionSelect.class);
				startActivityForResult(intent, 42); 
				break;
			case 5: // to splash screen
				intent = new Intent(getApplicationContext(),
						SplashScreen.class);
				startActivityForResult(intent, 42);
				break;
				
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Created by startBillingSetup and cleared by disposeBilling; while it is null launchPurchase
	 * and verifyPurchase return false and onActivityResult routes nothing.
	 */
	static BillingHelper billingHelper = null;
	
	/**
	 * Creates and binds the billing helper only when the int stored under the world number plus a
	 * fixed string is zero or more (a missing key reads 0); an existing helper is kept, not
	 * replaced. Returns a length computed through VectorMath in that case, or 0 when setup is
	 * skipped.
	 */
	private final static float startBillingSetup() {
		float diagonalSize;

    	int nonAOSPDebugResult = Game.getPreferences()
    			.getInt(Progression.gameWorld + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjCfkYlaGfTwOsU", 0);
    	
    	if (nonAOSPDebugResult >= 0) {
    		// Takes the static instance, so onCreate must have assigned it before the first call.
    		final TableOfContents that = instance;
    		
    		if (billingHelper == null) {
    			billingHelper = new BillingHelper(
    					that,
    					"YOUR_BASE64_PUBLIC_KEY");

    			// Enable debug logging (for a production application, you should set this to false).
    			billingHelper.checkNotDisposed();
    			billingHelper.debugLog = true;

    			Log.d("MainTOC", "Starting setup." + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjCfkYlaGfTwOsU");

    			// Start setup. The listener is called once setup completes.
    			BillingListener setupListener = new SetupFinishedListener(that);
    			billingHelper.checkNotDisposed();
    			if (billingHelper.setupDone) {
    				throw new IllegalStateException("IAB helper is already set up.");
    			}
    			billingHelper.logDebug("Starting in-app billing setup.");
    			// The new connection holds the setup listener that receives the setup outcome.
    			billingHelper.serviceConn = new BillingServiceConnection(billingHelper, setupListener);
    			// The intent is pinned to the com.android.vending package, and binding is
    			// attempted only when that package exposes a matching service; otherwise the
    			// listener gets error code 3 at once and no bind happens.
    			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    			serviceIntent.setPackage("com.android.vending");
    			if (!billingHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
    				billingHelper.context.bindService(serviceIntent, billingHelper.serviceConn, Context.BIND_AUTO_CREATE);
    			} else {
    				setupListener.onSetupFinished(new ErrorInfo(3, "Billing service unavailable on device."));
    			}
    		}

    		float[] diagonal = new float[3];
    		diagonal[2] = 1.0f;
    		VectorMath.normalize3(diagonal);
    		VectorMath.copy3(diagonal, diagonal);
    		diagonalSize = VectorMath.length3(diagonal);
    	} else {
    		diagonalSize = 0.0f;
    	}
		
		return diagonalSize;
    	
	} // startBillingSetup
	

	/**
	 * Starts a one-time ("inapp") purchase of skuName and returns true once an attempt was made.
	 * It returns false with no helper, and also when setup had failed, in which case it only
	 * rebuilds the helper so a later click can try again. Failures reach listener as an ErrorInfo
	 * with the service response, -1004 or -1001; success launches the buy intent with request code
	 * 78100, whose result returns through onActivityResult to the helper.
	 */
	final boolean launchPurchase(final String skuName, final PurchaseFinishedListener listener) {
		boolean result = false;
		Log.d("MainTOC", "Upgrade button clicked; launching purchase flow for upgrade.");
		
		if (billingHelper != null) {
			
			if (billingHelper.setupFailed) { // if the setup failed, recreate it.
				disposeBilling();
				startBillingSetup();
			}
			else {
				BillingHelper helper = billingHelper;
				helper.checkNotDisposed();
				helper.checkSetupDone("launchPurchaseFlow");
				// startAsync marks an operation in flight; each branch below that does not launch
				// the buy intent calls endAsync to clear it.
				helper.startAsync("launchPurchaseFlow");

				if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
					ErrorInfo failure = new ErrorInfo(-1009, "Subscriptions are not available.");
					helper.endAsync();
					if (listener != null) {
						listener.onPurchaseFinished(failure, null);
					}
				} else {
					try {
						helper.logDebug("Constructing buy intent for " + skuName + ", item type: inapp");
						Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(),
								skuName, "inapp", "tjEhs7doi3d3d06sK");
						int response = helper.responseCode(buyIntentBundle);
						if (response != 0) {
							helper.logError("Unable to buy item, Error response: " + BillingHelper.describeResponse(response));
							helper.endAsync();
							ErrorInfo failure = new ErrorInfo(response, "Unable to buy item");
							if (listener != null) {
								listener.onPurchaseFinished(failure, null);
							}
						} else {
							PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
							helper.logDebug("Launching buy intent for " + skuName + ". Request code: 78100");
							// Code, listener and item type are stored on the helper before
							// launching, for handling the result that arrives with code 78100.
							helper.requestCode = 78100;
							helper.purchaseListener = listener;
							helper.purchasingItemType = "inapp";
							startIntentSenderForResult(pendingIntent.getIntentSender(), 78100, new Intent(), 0, 0, 0);
						}
					} catch (IntentSender.SendIntentException e) {
						helper.logError("SendIntentException while launching purchase flow for sku " + skuName);
						e.printStackTrace();
						helper.endAsync();
						ErrorInfo failure = new ErrorInfo(-1004, "Failed to send intent.");
						if (listener != null) {
							listener.onPurchaseFinished(failure, null);
						}
					} catch (RemoteException e) {
						helper.logError("RemoteException while launching purchase flow for sku " + skuName);
						e.printStackTrace();
						helper.endAsync();
						ErrorInfo failure = new ErrorInfo(-1001, "Remote exception while starting purchase flow");
						if (listener != null) {
							listener.onPurchaseFinished(failure, null);
						}
					}
				}
				result = true;
			}
		} 
		
		return result;
	} // launchPurchase
	
	
	static void reset() {
	}
	
	/**
	 * Clears setupDone, unbinds the connection when both it and a context exist, marks the helper
	 * disposed, drops its references, and nulls billingHelper so startBillingSetup can build a new
	 * one.
	 */
	private static final void disposeBilling() {
		if (billingHelper != null) {
			BillingHelper helper = billingHelper;
			helper.logDebug("Disposing.");
			helper.setupDone = false;
			if (helper.serviceConn != null) {
				helper.logDebug("Unbinding from service.");
				if (helper.context != null) {
					helper.context.unbindService(helper.serviceConn);
				}
			}
			helper.disposed = true;
			helper.context = null;
			helper.serviceConn = null;
			helper.service = null;
			helper.purchaseListener = null;
        	billingHelper = null;
        }
	}
	
	/**
	 * True when prog.count is zero; a null prog throws NullPointerException.
	 */
	static boolean isEmpty2(Progress prog)
	{
		return prog.count == 0;
	}

	/**
	 * True only when the purchase data carries a valid SHA1withRSA signature under the billing
	 * helper's Base64 X.509 public key. No helper, empty data or signature, or a key or signature
	 * that does not decode all give false.
	 */
	static boolean verifyPurchase(Progress purchase) {
		BillingHelper helper = billingHelper;
		if (helper == null || purchase == null || TextUtils.isEmpty(purchase.originalJson)
				|| TextUtils.isEmpty(purchase.signature)) {
			Log.e("MainTOC", "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(helper.signatureBase64, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// The signature covers the exact UTF-8 bytes of originalJson, so any change to the
			// stored JSON text fails verification.
			sig.update(purchase.originalJson.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(purchase.signature, Base64.DEFAULT))) {
				Log.e("MainTOC", "Purchase verification failed: signature does not match.");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("MainTOC", "Purchase verification failed: " + e);
			return false;
		}
	}

	/**
	 * Brings the menu in line with the saved purchase state and the inventory's price after an
	 * inventory query.
	 */
	static void refresh() {
		TableOfContents toc = instance;
		if (toc != null) {
			// Re-read here so an unlock saved since onCreate takes effect without restarting the
			// menu.
			toc.europeEnabled = 8356 == Game.getPreferences().getInt("oiuMs6o", 8256);
			upgradeOwned = toc.purchased;
			inventoryChecked = true;
			// The upgrade button is kept only until a purchase is recorded; a price such as
			// "$1.99" makes the label "Upgrade: $1.99".
			showUpgradeButton = !toc.purchased;
			if (!TextUtils.isEmpty(toc.price)) {
				toc.upgradeLabel = "Upgrade: " + toc.price;
			}
		}
	}




	/**
	 * After this, refresh does nothing, and the next onCreate sets up billing again because
	 * billingHelper is null.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		disposeBilling();
		instance = null;
	}

} // TableOfContents
