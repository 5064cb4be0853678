package org.calretra.gunship;

/**
 * Base step whose condition is always met, so it advances on its first check.
 */
class TutorialStep {
   TutorialStep() {
   }

   // Shows the next hint, runs its action and moves on to the next step
   void check() {
      TutorialManager.currentHint = (String)TutorialManager.currentSequence.texts.get(TutorialManager.stepIndex);
      TutorialManager.currentStep = (TutorialStep)TutorialManager.currentSequence.conditions.get(TutorialManager.stepIndex);
      Runnable action = (Runnable)TutorialManager.currentSequence.actions.get(TutorialManager.stepIndex);
      if(action != null) {
         action.run();
      }

      if(TutorialManager.currentStep == null) {
         TutorialManager.currentSequence = null;
      }

      // The index moves on after reading, so the next check reads the following entry.
      ++TutorialManager.stepIndex;
      Game.setGameState(GameState.TUTORIAL);
   }
}
