/*
 * Checks the main menu and keeps Europe and the Apache locked through refused, forged and failed
 * purchases. Each test builds a Host: Host(true) registers the billing service, while Host(false)
 * leaves the app without one. The tests read and set TableOfContents' static billing helper and
 * flags, and call its listener and onActivityResult directly. newProcess runs before each test so
 * that no earlier test's state carries over.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1 and 4, the purchase check and the billing failures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MenuTest {
	static final String EUROPE = "Europe: Communist Invasion";
	/**
	 * Purchase data for "apache" that is paired below with signatures that verifyPurchase has to
	 * reject.
	 */
	static final String FORGED = "{\"productId\":\"apache\",\"purchaseState\":0}";

	@Before
	public void newProcess() {
		// Runs CampaignTest's per-test setup before each test here as well.
		new CampaignTest().newProcess();
	}

	private static String buyLabel(Host h) {
		return ((Button) h.top().findViewById(R.id.buyButton)).getText().toString();
	}

	@Test
	public void job1MainMenu() {
		Host h = new Host(true);
		TableOfContents toc = (TableOfContents) h.top();
		assertEquals("Gunship", ((TextView) toc.findViewById(R.id.mainTitle)).getText().toString());
		String[] items = {"Tutorial", "How to play", CampaignTest.GRENADA, "Campaign game", EUROPE, "Campaign game",
				"Europe: Communist Invasion II", "Campaign game", "Settings", "Game difficulty & sound."};
		LinearLayout menu = (LinearLayout) toc.findViewById(R.id.mainLinearLayout);
		// Five menu rows; row i must show items[2 * i] as its title and items[2 * i + 1] as its
		// subtitle.
		assertEquals(5, menu.getChildCount());
		for (int i = 0; i < 5; i++) {
			LinearLayout item = (LinearLayout) menu.getChildAt(i);
			assertEquals(items[2 * i], ((TextView) item.findViewById(R.id.campaignTitle)).getText().toString());
			assertEquals(items[2 * i + 1], ((TextView) item.findViewById(R.id.campaignSubtitle)).getText().toString());
			ImageView image = (ImageView) item.findViewById(R.id.campaignImage);
			assertEquals(R.drawable.gunbuttonbig, shadowOf(image.getDrawable()).getCreatedFromResId());
			assertTrue(item.isShown());
		}
		assertTrue(TableOfContents.inventoryChecked);
		// The inventory check must have written this key, and with 8356 as the default the check
		// requires a stored value other than 8356.
		assertTrue(Game.getPreferences().contains("oiuMs6o"));
		assertNotEquals(8356, Game.getPreferences().getInt("oiuMs6o", 8356));
		assertFalse(toc.europeEnabled);
		assertEquals("Upgrade: $1.99", toc.upgradeLabel);
	}

	@Test
	public void job4EuropeAndApacheStayLocked() {
		Host h = new Host(true);
		TableOfContents toc = (TableOfContents) h.top();
		h.tap(EUROPE);
		assertTrue(h.top() instanceof ApachePromo);
		assertEquals("Upgrade: $1.99", buyLabel(h));
		h.tap("Upgrade: $1.99");
		// No asynchronous billing operation is left running after the refused buy.
		assertFalse(TableOfContents.billingHelper.asyncInProgress);
		assertEquals("Upgrade: $1.99", buyLabel(h)); // the stand-in refused: the label returns
		h.tap("Back");
		assertSame(toc, h.top());
		h.tap(CampaignTest.GRENADA);
		// The change-plane button is clicked by id instead of by text, so settle() is called by
		// hand, since performClick bypasses Host.tap.
		h.top().findViewById(R.id.changePlaneButton).performClick();
		h.settle();
		h.tap("Apache");
		assertTrue(h.top() instanceof ApachePromo);
		h.tap("Back");
		assertTrue(h.top() instanceof AircraftSelect);
		// After backing out of the promo, the AC-130 stays the selected aircraft.
		assertSame(AircraftType.AIRCRAFT_AC130, AircraftSelection.currentAircraft);
		assertFalse(toc.europeEnabled);
	}

	@Test
	public void purchaseCheckKept() throws Exception {
		Host h = new Host(true);
		TableOfContents toc = (TableOfContents) h.top();
		Progress forged = new Progress("inapp", FORGED, "AAAA");
		// An arbitrary signature and an empty one must both fail verification.
		assertFalse(TableOfContents.verifyPurchase(forged));
		assertFalse(TableOfContents.verifyPurchase(new Progress("inapp", FORGED, "")));
		InventoryData inventory = new InventoryData();
		inventory.purchaseMap.put("apache", forged);
		// Hands the listener an inventory holding the forged purchase directly, as if the
		// inventory query had returned it.
		toc.listener.onInventoryFinished(new ErrorInfo(0, null), inventory);
		assertFalse(toc.purchased);
		assertNotEquals(8356, Game.getPreferences().getInt("oiuMs6o", 8356));
		assertFalse(toc.europeEnabled);

		h.tap(EUROPE);
		ApachePromo promo = (ApachePromo) h.top();
		BillingHelper helper = TableOfContents.billingHelper;
		helper.requestCode = 78100; // as a launched buy screen leaves them
		helper.purchaseListener = promo;
		// The request code is the one set on the helper above, so the forged result reaches the
		// purchase check.
		toc.onActivityResult(78100, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", FORGED).putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
		h.settle();
		// The promo stays on top and does not finish, because the purchase was not accepted.
		assertSame(promo, h.top());
		assertFalse(promo.isFinishing());
		assertFalse(toc.europeEnabled);
	}

	@Test
	public void billingWithoutService() {
		Host h = new Host(false);
		TableOfContents toc = (TableOfContents) h.top();
		BillingHelper first = TableOfContents.billingHelper;
		// Without the service, setup fails and is never marked done.
		assertTrue(first.setupFailed);
		assertFalse(first.setupDone);
		assertFalse(Game.getPreferences().contains("oiuMs6o"));
		h.tap(EUROPE);
		assertEquals("Upgrade", buyLabel(h));
		h.tap("Upgrade");
		assertEquals("Upgrade", buyLabel(h)); // nothing was launched
		// The tap disposes of the failed helper and replaces it with a new one, which fails too.
		assertTrue(first.disposed);
		assertNotSame(first, TableOfContents.billingHelper);
		assertTrue(TableOfContents.billingHelper.setupFailed);
		assertTrue(h.top() instanceof ApachePromo);
		assertFalse(toc.europeEnabled);
	}
}
