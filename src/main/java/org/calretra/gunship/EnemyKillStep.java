/*
 * A tutorial condition met once the kill count rises by one from its value when the step was
 * built. check then shows the next hint, runs that entry's action, ends the sequence if the next
 * condition is null and returns to the TUTORIAL state.
 */
package org.calretra.gunship;

final class EnemyKillStep extends TutorialStep {
   /**
    * Set when the sequence is built, not when the step becomes current, so kills made during
    * earlier steps count.
    */
   private int targetCount = KillStats.getKills() + 1;

   public EnemyKillStep() {
   }

   @Override
   final void check() {
      if(KillStats.getKills() >= this.targetCount) {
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
