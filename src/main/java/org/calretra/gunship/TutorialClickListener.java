package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that switches the table of contents to the tutorial region.
 */
final class TutorialClickListener implements View.OnClickListener {
    final TableOfContents toc;

    @Override
    public final void onClick(View view) {
        this.toc.selectTheatre(Theatre.TUTORIAL);
    }

    TutorialClickListener(TableOfContents tableOfContents) {
        this.toc = tableOfContents;
    }
}
