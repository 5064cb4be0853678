package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that opens the Europe campaign through the table of contents.
 */
final class EuropeClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectTheatre(Theatre.EUROPE);
    }

    EuropeClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
