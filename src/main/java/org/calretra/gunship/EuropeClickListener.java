package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that switches the table of contents to the Europe region.
 */
final class EuropeClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectRegion(Theatre.EUROPE);
    }

    EuropeClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
