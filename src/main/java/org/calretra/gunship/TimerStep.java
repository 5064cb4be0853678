/*
 * A tutorial condition met after the given number of seconds. It counts down by deltaTime on each
 * check, and then advances the sequence like the base step.
 */
package org.calretra.gunship;

final class TimerStep extends TutorialStep {
   private float timeLeft;

   public TimerStep(float timeLeft) {
      this.timeLeft = timeLeft;
   }

   @Override
   final void check() {
      // Counts only while this step is current, e.g. TimerStep(12) passes about 12 s after it
      // became current.
      this.timeLeft -= Game.deltaTime;
      if(this.timeLeft <= 0.0F) {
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
