package org.calretra.gunship;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Handles the inventory result for the "apache" product: stores its price, works out and saves the
 * purchased state, and sets the aircraft back to the AC130 when it is not owned.
 */
final class InventoryFinishedListener implements ActivityListener {
    final TableOfContents toc;

    InventoryFinishedListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }

    @Override
    public final void onInventoryFinished(ErrorInfo errorInfo, InventoryData inventoryData) {
        Log.d("MainTOC", "Query inventory finished.");
        if (TableOfContents.billingHelper != null && !errorInfo.isFailure()) {
            SkuDetails details = (SkuDetails) inventoryData.detailsMap.get("apache");
            if (details != null) {
                this.toc.price = details.price;
            }
            Progress purchase = (Progress) inventoryData.purchaseMap.get("apache");
            // A purchase counts only when a record exists and passes verifyPurchase.
            this.toc.purchased = purchase != null && TableOfContents.verifyPurchase(purchase);
            SharedPreferences.Editor editor = Game.getPreferences().edit();
            // Any value other than 8356 marks the game as not purchased
            int notPurchasedValue = 8356 - VectorMath.randomIntInRange(4, 1000);
            editor.putInt("oiuMs6o", this.toc.purchased ? 8356 : notPurchasedValue);
            // commit writes synchronously, so the saved value is in place before refresh runs.
            editor.commit();
            if (!this.toc.purchased) {
                AircraftSelection.setAircraft(AircraftType.AIRCRAFT_AC130);
            }
            TableOfContents.refresh();
        }
    }
}
