package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that opens the Ukraine campaign through the table of contents.
 */
final class UkraineClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectTheatre(Theatre.UKRAINE);
    }

    UkraineClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
