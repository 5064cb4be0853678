/*
 * A tutorial condition met as soon as Game.markers holds any entry. check then shows the next
 * hint, runs its action, ends on a null condition and enters the TUTORIAL state.
 */
package org.calretra.gunship;

final class TargetHighlightStep extends TutorialStep {
   public TargetHighlightStep() {
   }

   @Override
   final void check() {
      if(!Game.markers.isEmpty()) {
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
