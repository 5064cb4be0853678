package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that switches the table of contents to the Ukraine region.
 */
final class UkraineClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectRegion(Theatre.UKRAINE);
    }

    UkraineClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
