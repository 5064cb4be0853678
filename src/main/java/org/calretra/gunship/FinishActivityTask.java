/*
 * Closes the game activity: run sets result 3 on Game.context, cast to GameActivity, and then
 * finishes it. The only constructor fixes resultCode at 1, so the result is always set.
 */
package org.calretra.gunship;

final class FinishActivityTask implements Runnable {
	
	private final int resultCode;
	
	FinishActivityTask() {
		resultCode = 1;
	}
	
	@Override
	public final void run() {
		if (resultCode == 1) {
			((GameActivity) Game.context).setResult(3);
		}
		((GameActivity) Game.context).finish();
	}
}
