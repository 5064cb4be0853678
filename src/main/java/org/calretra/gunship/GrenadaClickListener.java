package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that opens the Grenada campaign through the table of contents.
 */
final class GrenadaClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectTheatre(Theatre.GRENADA);
    }

    GrenadaClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
