/*
 * Runs scripted hint sequences. Each entry pairs a hint text, a condition step and an optional
 * action. setSequence makes a base TutorialStep current, which passes on the first update and
 * shows entry 0's text with entry 0's condition. When the condition at entry i passes, entry i+1's
 * text and condition take over and the state changes to TUTORIAL so the overlay shows the hint.
 * For example, after "touch the screen to fire", a ShotsFiredStep waits for 2 points before
 * "shells fall with gravity" appears. A null condition ends the sequence once its text is shown.
 */
package org.calretra.gunship;

final class TutorialManager {
   static TutorialSequence currentSequence = null;
   static TutorialStep currentStep = null;
   static String currentHint = null;
   static int stepIndex = 0;

   public static final void startIntroTutorial() {
      TutorialSequence sequence = new TutorialSequence();
      sequence.addStep("You can look up and down by tilting the phone.\nYou cannot look left or right.", new TutorialStep());
      sequence.addStep("You can touch the screen to fire your\n40mm cannon. Try it now.", new ShotsFiredStep());
      sequence.addStep("Notice that your shells fall with gravity.\nYou will need to aim above your target.", new ShotsFiredStep());
      sequence.addStep("The Communist thugs below\nare attempting to nationalize a factory.\nExpress disagreement by sending\na strongly-worded 40mm shell.", new EnemyKillStep());
      sequence.addStep("Well done! Shoot as many Communist thugs\nas you can before time runs out.", new TimerStep(12.0F));
      sequence.addStep("The factory is made of concrete,\nso it cannot be harmed by your shells.", null);
      setSequence(sequence);
   }

   private static void setSequence(TutorialSequence sequence) {
      currentSequence = sequence;
      if(sequence != null) {
         stepIndex = 0;
         currentStep = new TutorialStep();
      }

   }

   public static final void startSamTutorial() {
      TutorialSequence sequence = new TutorialSequence();
      String introText = "Some enemies carry\nanti-aircraft weapons.";
      // Shows the first hint straight away; the base step sets the same text again on its first
      // check.
      currentHint = introText;
      sequence.addStep(introText, new TutorialStep());
      sequence.addStep("An enemy who is attacking\nwill be highlighted in red.", new TargetHighlightStep());
      SamSpawnAction spawnAction = new SamSpawnAction();
      // Attaches the spawn to entry 1, so the SAM appears when the "highlighted in red" hint
      // shows. TargetHighlightStep then waits for its marker.
      sequence.actions.set(sequence.actions.size() - 1, spawnAction);
      sequence.addStep("An enemy grunt is launching a\nsurface-to-air missile (SAM).\nShoot him before the\nmissile reaches you!", new TimerStep(1.2F));
      sequence.addStep("If you miss him,\nyou can use the flare button\nto confuse the missile.", new FlareStep());
      sequence.addStep("A missile is in the air!\nPress the flare button to\ntemporarily protect your plane\nfrom all missiles.", null);
      setSequence(sequence);
   }

   /**
    * stepIndex and currentStep are left as they are; only isActive and update stop.
    */
   public static final void stop() {
      currentSequence = null;
   }

   /**
    * Called per frame; the current condition is checked only while a sequence exists.
    */
   public static void update() {
      if(currentSequence != null) {
         currentStep.check();
      }

   }

   public static String getHint() {
      return currentHint;
   }

   public static boolean isActive() {
      return currentSequence != null;
   }
}
