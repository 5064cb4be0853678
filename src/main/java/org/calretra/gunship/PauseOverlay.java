/*
 * Builds the text sprites for the current pause state once, guarded by built, and handles taps on
 * the overlay. A paused game or level intro resumes on any tap. A tutorial hint resumes only after
 * 1.2 s, and a completed level finishes the activity only after 0.8 s. clearOverlay frees the
 * sprites and lets the next updateOverlay rebuild. drawOverlay reads the list that updateOverlay
 * creates, so updateOverlay must run first.
 */
package org.calretra.gunship;

import android.graphics.Paint;

import java.util.ArrayList;

final class PauseOverlay {
   static Paint hintPaint;
   static Paint pausePaint;
   static Paint levelPaint;
   static Paint scorePaint;
   private static ArrayList overlayItems;
   static boolean built = false;
   /**
    * Message shown when the pause state is LEVELCOMPLETE.
    */
   static String statusText = "";
   /**
    * Seconds since the overlay was last built; it drives the tap delays.
    */
   static float elapsedTime = 0.0F;

   static final void updateOverlay() {
      String text;
      if(!built) {
         overlayItems = new ArrayList();
         elapsedTime = 0.0F;
         switch(Game.pauseState) {
         case PRESSEDPAUSEBUTTON:
            text = "--Paused. Tap to Resume--";
            TextSprite pausedSprite = new TextSprite(0.5F, 0.5F, pausePaint, Shader.textureShader, text, Game.screenWidth, Game.screenHeight);
            overlayItems.add(pausedSprite);
            break;
         case LEVELCOMPLETE:
            TextSprite statusSprite = new TextSprite(0.5F, 0.6F, pausePaint, Shader.textureShader, statusText, Game.screenWidth, Game.screenHeight);
            overlayItems.add(statusSprite);
            break;
         case LEVELINTRO:
            text = LevelControl.mission.getDescription();
            TextSprite introSprite = new TextSprite(0.5F, 0.5F, pausePaint, Shader.textureShader, text, Game.screenWidth, Game.screenHeight);
            overlayItems.add(introSprite);
            break;
         case TUTORIAL:
            String hint = TutorialManager.getHint();
            TextSprite hintSprite = new TextSprite(0.5F, 0.5F, hintPaint, Shader.textureShader, hint, Game.screenWidth, Game.screenHeight);
            overlayItems.add(hintSprite);
         }

         built = true;
      }

      elapsedTime += Game.deltaTime;
      if(Game.tapped) {
         // The tap is consumed even when it comes too early, so an early tap is dropped rather
         // than kept.
         Game.consumeTap();
         if(Game.pauseState != GameState.PRESSEDPAUSEBUTTON && Game.pauseState != GameState.LEVELINTRO) {
            if(Game.pauseState == GameState.TUTORIAL) {
               if(elapsedTime > 1.2F) {
                  Game.resumeGame();
               }
            } else if(Game.pauseState == GameState.LEVELCOMPLETE && elapsedTime > 0.8F) {
               Game.finishActivity();
            }
         } else {
            Game.resumeGame();
         }
      }

   }

   static final void clearOverlay() {
      if(overlayItems != null) {
         // Iterates from the end so each remove takes the last element.
         for(int index = overlayItems.size() - 1; index >= 0; --index) {
            TextBaseSprite item = (TextBaseSprite)overlayItems.remove(index);
            item.release();
         }
      }

      built = false;
   }

   static final void drawOverlay() {
      for(int index = overlayItems.size() - 1; index >= 0; --index) {
         ((TextBaseSprite)overlayItems.get(index)).draw();
      }

   }

   /**
    * Only clears the flag; clearOverlay also frees the sprites.
    */
   static void invalidate() {
      built = false;
   }
}
