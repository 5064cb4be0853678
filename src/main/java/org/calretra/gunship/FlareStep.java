/*
 * A tutorial condition met as soon as ArtilleryShell.firing is true. check then advances the
 * sequence: next hint, its action, end on a null condition, and the TUTORIAL state.
 */
package org.calretra.gunship;

final class FlareStep extends TutorialStep {
   public FlareStep() {
   }

   @Override
   final void check() {
      if(ArtilleryShell.firing) {
         TutorialManager.currentHint = (String)TutorialManager.currentSequence.texts.get(TutorialManager.stepIndex);
         TutorialManager.currentStep = (TutorialStep)TutorialManager.currentSequence.conditions.get(TutorialManager.stepIndex);
         Runnable action = (Runnable)TutorialManager.currentSequence.actions.get(TutorialManager.stepIndex);
         if(action != null) {
            action.run();
         }

         if(TutorialManager.currentStep == null) {
            TutorialManager.currentSequence = null;
         }

         ++TutorialManager.stepIndex;
         Game.setGameState(GameState.TUTORIAL);
      }

   }
}
