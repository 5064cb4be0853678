/*
 * When its view is clicked, asks the table of contents to open the preferences.
 */
package org.calretra.gunship;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.openPreferences();
    }

    RefreshClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
