/*
 * Three parallel lists indexed by step hold the hint text, the condition and the action. addStep
 * appends a null action that callers may replace.
 */
package org.calretra.gunship;

import java.util.ArrayList;

final class TutorialSequence {
   public ArrayList texts = new ArrayList();
   public ArrayList conditions = new ArrayList();
   public ArrayList actions = new ArrayList();

   public final void addStep(String text, TutorialStep condition) {
      this.texts.add(text);
      this.conditions.add(condition);
      this.actions.add(null);
   }
}
