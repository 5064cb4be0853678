/*
 * Once billing setup succeeds and the shared helper still exists, starts an inventory query for
 * the single product id "apache" on a new thread. Results go to the table of contents' listener
 * through a Handler made on the calling thread.
 */
package org.calretra.gunship;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class SetupFinishedListener implements BillingListener {
    final TableOfContents toc;

    SetupFinishedListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }

    @Override
    public final void onSetupFinished(ErrorInfo errorInfo) {
        Log.d("MainTOC", "Setup finished.");
        if (errorInfo.isSuccess() && TableOfContents.billingHelper != null) {
            Log.d("MainTOC", "Setup successful. Querying inventory.");
            List arrayList = new ArrayList();
            arrayList.add("apache");
            BillingHelper helper = TableOfContents.billingHelper;
            ActivityListener listener = this.toc.listener;
            Handler handler = new Handler();
            // These checks and startAsync run on the calling thread, before the background query
            // starts.
            helper.checkNotDisposed();
            helper.checkSetupDone("queryInventory");
            helper.startAsync("refresh inventory");
            // The inventory is queried on a background thread and reported through the handler
            new Thread(new InventoryQueryTask(helper, arrayList, listener, handler)).start();
        }
    }
}
