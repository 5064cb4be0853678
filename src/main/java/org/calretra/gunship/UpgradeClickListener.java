/*
 * Forwards a click on any view to the stored UpgradeSelect by calling onUpgradeChosen with the
 * index fixed at construction.
 */
package org.calretra.gunship;

import android.view.View;

final class UpgradeClickListener implements View.OnClickListener
{
	private final int index;
    final UpgradeSelect select;

    UpgradeClickListener(final UpgradeSelect upgradeSelect, int index)
	{
        this.select = upgradeSelect;
		this.index = index;
	}

	@Override
	public final void onClick(View v)
	{
        select.onUpgradeChosen(index);
	}
}
