package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that switches the table of contents to the Grenada region.
 */
final class GrenadaClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectRegion(Theatre.GRENADA);
    }

    GrenadaClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
