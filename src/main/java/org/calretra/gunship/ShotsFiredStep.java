/*
 * A tutorial condition met once KillStats.points has risen by 2 from its value when the step was
 * built. check then advances the sequence exactly like the base step.
 */
package org.calretra.gunship;

final class ShotsFiredStep extends TutorialStep {
   /**
    * Set when the sequence is built, so points scored during earlier steps count toward the 2.
    */
   private int shotsRequired = KillStats.points + 2;

   public ShotsFiredStep() {
   }

   @Override
   final void check() {
      if(KillStats.points >= this.shotsRequired) {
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
