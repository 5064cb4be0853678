/*
 * Animates a short-lived smoke puff: each computeValue call adds the frame's deltaTime, scales the
 * shared static model and tints the shared unit color from that elapsed time, and once 0.15 has
 * accumulated the unit leaves Game.sprites and goes back to Game.smokePool.
 */
package org.calretra.gunship;

class FadeOutEffect extends Unit {

	@Override
	final float computeValue(float [] pos) {

		elapsed += Game.deltaTime;
		
		if (elapsed >= 0.15f) {
			Game.sprites.remove(this);
			Game.smokePool.release(this);
			return distance;
		}
		
		// Across 0.15 of accumulated deltaTime, scale grows from 0 to fullScale and alpha falls
		// from 0.4 to 0.1.
		model.scaling[0] = model.scaling[1] = model.scaling[2] = fullScale * elapsed / 0.15f;
		
		ObjectModel.unitColor[0] = 1f;
		ObjectModel.unitColor[1] = 1f-(1f - (elapsed / 0.15f)) * .30f;
		ObjectModel.unitColor[2] = 1f-(1f - (elapsed / 0.15f)) * .30f;
		ObjectModel.unitColor[3] = .3f * (1f - (elapsed / 0.15f)) + 0.1f;

		return model.drawTransformed(pos, ObjectModel.unitColor);
	}
	
	float fullScale;
	static ObjectModel model;
	
	float elapsed;
	
}
