package org.calretra.gunship;

import android.view.View;

/**
 * Click handler that has the table of contents select the tutorial theatre.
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
