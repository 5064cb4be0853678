package org.calretra.gunship;

class FadeOutEffect extends Unit {

	@Override
	final float computeValue(float [] result) {

		elapsed += Game.deltaTime;
		
		if (elapsed >= 0.15f) {
			Game.sprites.remove(this);
			Game.smokePool.release(this);
			return distance;
		}
		
		// Across 0.15 of accumulated deltaTime, scale grows from 0 to startValue and alpha falls
		// from 0.4 to 0.1.
		model.scaling[0] = model.scaling[1] = model.scaling[2] = startValue * elapsed / 0.15f;
		
		ObjectModel.unitColor[0] = 1f;
		ObjectModel.unitColor[1] = 1f-(1f - (elapsed / 0.15f)) * .30f;
		ObjectModel.unitColor[2] = 1f-(1f - (elapsed / 0.15f)) * .30f;
		ObjectModel.unitColor[3] = .3f * (1f - (elapsed / 0.15f)) + 0.1f;

		return model.drawTransformed(result, ObjectModel.unitColor);
	}
	
	float startValue;
	static ObjectModel model;
	
	float elapsed;
	
}
