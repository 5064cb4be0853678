/*
 * Holds the player aircraft's state as static fields: which aircraft is flown, its position on a
 * circular orbit, its weapon slots, its flares and its remaining lives. init builds every weapon
 * from the upgrade values and fills the primary, heavy and mine slots for currentAircraft. It then
 * shows the HUD and puts the aircraft on the orbit, reading the orbit values that setAircraft
 * chooses. update runs each frame: it auto-fires while the screen is touched, releases flares,
 * reloads the weapons, redraws the weapon bars and then flies the orbit, or lets the aircraft fall
 * once lives reach zero. fire turns a touch point into a shell, or a pair of rockets, aimed from a
 * gun position beside the aircraft.
 */
package org.calretra.gunship;

import android.util.DisplayMetrics;
import android.util.FloatMath;

final class AircraftSelection {
   /**
    * Selects the label in getAircraftName, the orbit values in setAircraft and the weapon set in
    * init.
    */
   static AircraftType currentAircraft = AircraftType.AIRCRAFT_AC130;
   /**
    * World position; index 2 is the altitude that the crash check compares with the terrain
    * height.
    */
   static final float[] position = new float[3];
   /**
    * A point a small step ahead on the orbit; each live update steers the aircraft toward it.
    */
   static final float[] targetPosition = new float[3];
   /**
    * After each live update, this is the unit flight direction scaled to cruiseSpeed, so it
    * doubles as the velocity.
    */
   static final float[] forwardVector = new float[]{1.0F, 0.0F, 0.0F};
   /**
    * When true the orbit angle grows each frame; when false it shrinks.
    */
   static boolean clockwise = true;
   /**
    * When false, update stops recomputing targetPosition and the aircraft keeps heading for the
    * last target.
    */
   static boolean autoTrack = true;
   static final float[] orbitCenter = new float[]{32.0F, 32.0F, 0.0F};
   static float orbitRadius = 30.0F;
   /**
    * Speed along the orbit in units per second, and the length of forwardVector after each live
    * update.
    */
   static float cruiseSpeed = 4.0F;
   /**
    * Height kept above the sampled terrain, not an absolute height.
    */
   static float cruiseAltitude = 27.0F;
   /**
    * Flight direction in radians from atan2; init copies its negation into the third camera angle.
    */
   static float heading = 0.0F;
   static Weapon primaryWeapon;
   static Weapon biggunWeapon;
   static Weapon medgunWeapon;
   static Weapon apacheCannonWeapon;
   static Weapon mineWeapon;
   static Weapon hydraWeapon;
   /**
    * Weapon that fire and the auto-fire in update use; setActiveWeapon moves the selector only for
    * the three slot weapons.
    */
   static Weapon activeWeapon;
   static Weapon heavyWeapon;
   static Weapon mineWeaponSlot;
   /**
    * Flare salvos left; each salvo started by launchFlares costs one and releases 16 flares.
    */
   static int flaresLeft;
   /**
    * Seconds until the next flare of the running salvo.
    */
   private static float flareTimer;
   /**
    * Flares released in the current salvo; 16 means no salvo is running, which is why it starts at
    * 16.
    */
   private static int flaresReleased = 16;
   /**
    * init sets this to 1 and takeHit removes 0 or 1, so a single unabsorbed hit shoots the
    * aircraft down.
    */
   static float lives;
   /**
    * Seconds the chain-gun trigger has been held; the gun only fires after 0.3 s.
    */
   private static float apacheBurstTime = 0.0F;
   /**
    * init replaces this with half an inch of screen as a fraction of screen height, e.g. 0.5 × 320
    * dpi / 1920 px ≈ 0.083.
    */
   private static float screenOffsetY = 0.2F;

   public static String getAircraftName() {
      switch(currentAircraft) {
      case AIRCRAFT_AC130:
         return "AC-130 Spectre";
      case AIRCRAFT_APACHE:
         return "AH-64 Apache";
      default:
         return "??";
      }
   }

   /**
    * Adds amount × π/8 radians to the first camera angle; takeHit passes 1.0 for a 22.5° jolt.
    */
   public static final void turnCamera(float amount) {
      float[] angles = Game.cameraAngles;
      angles[0] += 0.3926991F * amount;
   }

   /**
    * Offsets are in the same screen units as touchX and touchY; update passes small random ones to
    * spread the chain-gun shots.
    */
   static final void fire(float offsetX, float offsetY) {
      // Build the aim ray from the touch point and the gun position beside the aircraft
      Game.screenRay(Game.touchX + offsetX, Game.touchY + offsetY, Game.aimDirection);
      // The cross product with the flight direction gives a sideways vector; it is set to 0.6
      // units, pulled 0.4 back along the ray and added to the camera to form the muzzle.
      VectorMath.cross3(Game.aimDirection, forwardVector, Game.tempVector);
      VectorMath.setLength3(Game.tempVector, 0.6F);
      VectorMath.addScaledFrom(Game.tempVector, Game.aimDirection, -0.4F, Game.tempVector);
      VectorMath.add3(Game.cameraPosition, Game.tempVector, Game.tempVector);
      // aimDirection temporarily holds the point 64 units along the touch ray.
      VectorMath.addScaled3DInto(Game.cameraPosition, Game.aimDirection, 64.0F, Game.aimDirection);
      // The result is the direction from the muzzle to that point, so shots from the offset gun
      // meet the touched spot 64 units out.
      VectorMath.subtract3(Game.tempVector, Game.aimDirection, Game.aimDirection);
      VectorMath.normalize3(Game.aimDirection);
      float[] muzzle = Game.tempVector;
      float[] direction = Game.aimDirection;
      if(activeWeapon.canFire()) {
         activeWeapon.burstLoaded--;
         activeWeapon.cooldown = activeWeapon.reloadTime;
         Game.playSound(activeWeapon.soundId);
         // Two rockets, one 1.5 units ahead of the muzzle and one 1.5 units behind it along the
         // flight path, both at 14.4 units/s. Dividing by the length turns 1.5 into a distance,
         // e.g. a length of 3 gives a scale of 0.5. The third call puts the muzzle back where it
         // was.
         if(activeWeapon == hydraWeapon) {
            float forwardLength = VectorMath.length3(forwardVector);
            VectorMath.addScaled3D(muzzle, forwardVector, 1.5F / forwardLength);
            SmokeTrail.spawn(muzzle, direction[0] * 14.400001F, direction[1] * 14.400001F, direction[2] * 14.400001F);
            VectorMath.addScaled3D(muzzle, forwardVector, -3.0F / forwardLength);
            SmokeTrail.spawn(muzzle, direction[0] * 14.400001F, direction[1] * 14.400001F, direction[2] * 14.400001F);
            VectorMath.addScaled3D(muzzle, forwardVector, 1.5F / forwardLength);
         } else {
            Trail shell = new Trail();
            shell.init(Game.shellMesh, Shader.textureShader, Game.shellTexture);
            shell.position[0] = muzzle[0];
            shell.position[1] = muzzle[1];
            shell.position[2] = muzzle[2];
            // The weapon's range is used as the launch speed: 30 for the cannons and mines, 160
            // for the chain gun.
            shell.velocity[0] = direction[0] * activeWeapon.range;
            shell.velocity[1] = direction[1] * activeWeapon.range;
            shell.velocity[2] = direction[2] * activeWeapon.range;
            shell.weapon = activeWeapon;
            shell.setScale(activeWeapon.scale);
            shell.halfWidth *= activeWeapon.scale;
            shell.startTrail(shell.position, 0.39F * activeWeapon.scale);
            Game.setupProjectile(shell);
            Game.shells.add(shell);
            // After the last mine, control returns to the primary weapon. setActiveWeapon has
            // already run, so the added delay of two reload times lands on the primary.
            if(activeWeapon == mineWeaponSlot) {
               Game.mineCountText.setText(Integer.toString(activeWeapon.burstLoaded), Game.screenWidth, Game.screenHeight, false);
               if(activeWeapon.burstLoaded <= 0) {
                  setActiveWeapon(primaryWeapon);
                  activeWeapon.cooldown += 2.0F * primaryWeapon.reloadTime;
               }
            }
         }
      }

   }

   /**
    * Burst weapons get a bar whose width is the loaded fraction of twice the button width, e.g. 4
    * of 8 rockets gives one button width. An empty magazine shows a 5% orange stub, and this
    * branch leaves visible as it was. Other weapons show a bar that shrinks with the remaining
    * cooldown and is hidden once they are ready.
    */
   private static final void drawWeaponBar(TextBaseSprite bar, TextBaseSprite button, Weapon weapon) {
      if(weapon.burstLimit > 0) {
         if(weapon.burstLoaded > 0) {
            bar.setColor(0.22745098F, 0.7411765F, 0.050980393F, 0.7F);
            bar.setBounds(button.x, button.y, 2.0F * button.width * weapon.burstLoaded / weapon.burstLimit, button.height * 0.5F);
         } else {
            bar.setColor(1.1254902F, 0.7254902F, 0.0F, 0.7F);
            bar.setBounds(button.x, button.y, 2.0F * button.width * 0.05F, button.height * 0.5F);
         }
      } else if(weapon.cooldown > 0.0F) {
         bar.visible = true;
         bar.setColor(1.1254902F, 0.7254902F, 0.0F, 0.5F);
         bar.setBounds(button.x, button.y, 2.0F * button.width * weapon.cooldown / weapon.reloadTime, button.height * 0.5F);
      } else {
         bar.visible = false;
      }

   }

   public static void setAircraft(AircraftType aircraft) {
      // Without europeEnabled only the AC-130 can be chosen, whatever is passed in.
      if(!TableOfContents.instance.europeEnabled && aircraft != AircraftType.AIRCRAFT_AC130) {
         aircraft = AircraftType.AIRCRAFT_AC130;
      }

      // The choice is saved only when it changes, but the orbit values are reset on every call.
      if(currentAircraft != aircraft) {
         currentAircraft = aircraft;
         Progression.saveAircraftType();
      }

      switch(currentAircraft) {
      case AIRCRAFT_AC130:
         orbitRadius = 30.0F;
         cruiseSpeed = 4.0F;
         cruiseAltitude = 27.0F;
         break;
      case AIRCRAFT_APACHE:
         orbitRadius = 27.0F;
         cruiseSpeed = 3.0F;
         cruiseAltitude = 15.0F;
      }

   }

   /**
    * Moves the selector highlight onto the slot's button; any other weapon leaves the selector
    * where it is.
    */
   static final void setActiveWeapon(Weapon weapon) {
      activeWeapon = weapon;
      if(weapon == heavyWeapon) {
         Game.weaponSelector.setBounds(0.3F, 0.005F, 1.0F, 1.0F);
      } else if(weapon == primaryWeapon) {
         Game.weaponSelector.setBounds(Game.primaryButtonX, 0.005F, 1.0F, 1.0F);
      } else if(weapon == mineWeaponSlot) {
         Game.weaponSelector.setBounds(Game.mineButtonX, 0.005F, 1.0F, 1.0F);
      }

   }

   public static final void init() {
      // Constructor arguments in order: explosion, range (launch speed), reload time in seconds,
      // scale, autoRepeat, spreadFactor, sound, shake and button name.
      hydraWeapon = new Weapon(ExplosionType.EXPLOSION_40MM, 30.0F, 1.0F / 3.0F, 1.0F, true, HydraArmorPiercingUpgrade.hydraArmorPiercing, Game.hydraSound, 0.4F, "hydrabutton");
      // The magazine holds 8 rockets and refills all 8 at once after 16 s × the upgrade factor.
      hydraWeapon.setBurst(8, 16.0F * HydraReloadUpgrade.hydraReloadFactor, 8);
      medgunWeapon = new Weapon(ExplosionType.EXPLOSION_40MM, 30.0F, CannonFireRateUpgrade.cannonFireRateFactor * 90.0F / 120.0F, 0.5F, true, ArmorPiercing40mmUpgrade.armorPiercing40mm, Game.cannonSound, 0.3F, "medgunbutton");
      medgunWeapon.reset();
      biggunWeapon = new Weapon(ExplosionType.EXPLOSION_105MM, 30.0F, 5.0F * HowitzerFireRateUpgrade.howitzerFireRateFactor, 1.0F, false, ArmorPiercing105mmUpgrade.armorPiercing105mm, Game.howitzerSound, 1.0F, "biggunbutton");
      biggunWeapon.reset();
      apacheCannonWeapon = new Weapon(ExplosionType.EXPLOSION_APACHECANNON, 160.0F, 0.02F, 0.1F, true, ChainGunDamageUpgrade.damageMultiplier, -1, 1.0F, "apachecannonbutton");
      // The delay works out to factor × 30 / 3 × 0.02 × 5 = factor × 1 s. Each refill adds a third
      // of the capacity, rounded up, e.g. 34 rounds for a capacity of 100.
      apacheCannonWeapon.setBurst(AmmoCapacityUpgrade.ammoCapacity, ChainGunReloadUpgrade.chainGunReloadFactor * 30.0F / 3.0F * 0.02F * 5.0F, (int)Math.ceil(AmmoCapacityUpgrade.ammoCapacity / 3.0F));
      mineWeapon = new Weapon(ExplosionType.EXPLOSION_105MM, 30.0F, 0.5F, 0.8F, true, ArmorPiercing105mmUpgrade.armorPiercing105mm, Game.mineSound, 1.0F, "minebutton");
      mineWeapon.burstLimit = MineCountUpgrade.mineCount;
      mineWeapon.burstLoaded = mineWeapon.burstLimit;
      // An infinite delay means Weapon.update never refills the mines.
      mineWeapon.burstDelay = Float.POSITIVE_INFINITY;
      flaresLeft = FlaresUpgrade.flareCount;
      if(currentAircraft == AircraftType.AIRCRAFT_AC130) {
         primaryWeapon = medgunWeapon;
         heavyWeapon = biggunWeapon;
         mineWeaponSlot = mineWeapon;
         // A null bar means the HUD is not built yet. init returns before the selector, lives and
         // starting position are set.
         if(Game.primaryBar == null) {
            return;
         }

         // The AC-130 carries mines only when europeEnabled is set; the Apache always starts with
         // none.
         if(TableOfContents.instance.europeEnabled) {
            mineWeaponSlot.burstLoaded = MineCountUpgrade.mineCount;
         } else {
            mineWeaponSlot.burstLoaded = 0;
         }

         Game.primaryBar.visible = true;
         Game.heavyBar.visible = heavyWeaponUnlocked();
         Game.weaponSelector.visible = true;
         Game.primaryButton.visible = true;
         lives = 1.0F;
         Game.mineCountText.setText(Integer.toString(mineWeaponSlot.burstLoaded), Game.screenWidth, Game.screenHeight, false);
         Game.flareCountText.setText(Integer.toString(flaresLeft), Game.screenWidth, Game.screenHeight, false);
      } else {
         primaryWeapon = apacheCannonWeapon;
         heavyWeapon = hydraWeapon;
         mineWeaponSlot = mineWeapon;
         if(Game.primaryBar == null) {
            return;
         }

         Game.primaryBar.visible = true;
         Game.heavyBar.visible = heavyWeaponUnlocked();
         Game.weaponSelector.visible = true;
         Game.primaryButton.visible = true;
         lives = 1.0F;
         mineWeaponSlot.burstLoaded = 0;
         Game.mineCountText.setText(Integer.toString(mineWeaponSlot.burstLoaded), Game.screenWidth, Game.screenHeight, false);
         Game.flareCountText.setText(Integer.toString(flaresLeft), Game.screenWidth, Game.screenHeight, false);
      }

      setActiveWeapon(primaryWeapon);
      updateButtons();
      VectorMath.randomAngle();
      // Starts at angle −π/2 on the orbit, where cos is 0 and sin is −1: (32, 2) for radius 30.
      position[0] = orbitCenter[0] + orbitRadius * FloatMath.cos(-1.5707964F);
      position[1] = orbitCenter[1] + orbitRadius * FloatMath.sin(-1.5707964F);
      position[2] = cruiseAltitude;
      // One update step sets heading and forwardVector before the camera copies heading.
      update();
      Game.cameraAngles[2] = -heading;
      DisplayMetrics metrics = Game.context.getResources().getDisplayMetrics();
      screenOffsetY = 0.5F * metrics.ydpi / metrics.heightPixels;
   }

   /**
    * A salvo starts only when none is running and flares remain. flareTimer is 0, so the first
    * flare leaves in this same call.
    */
   static final void launchFlares() {
      if(flaresReleased >= 16 && flaresLeft > 0) {
         --flaresLeft;
         Game.flareCountText.setText(Integer.toString(flaresLeft), Game.screenWidth, Game.screenHeight, false);
         flareTimer = 0.0F;
         flaresReleased = 0;
         releaseFlare();
      }

   }

   /**
    * armorChance is the chance a hit does no damage. With lives at 1, any damaging hit brings it
    * to 0 and update starts the fall.
    */
   public static final void takeHit() {
      turnCamera(1.0F);
      float damage = VectorMath.randomFloat() < ArmorUpgrade.armorChance?0.0F:1.0F;
      lives -= damage;
      if(lives <= 0.0F) {
         Game.playSound(Game.destroyedSound);
      } else {
         Game.playSound(Game.hitSound);
      }
   }

   /**
    * Fires at the touch point with no offset.
    */
   static void fire() {
      fire(0.0F, 0.0F);
   }

   // Releases one of a burst of 16 flares per call once the interval has elapsed
   private static final void releaseFlare() {
      // Called every frame from update. With 0.12 s spacing after the first flare, a salvo lasts
      // 15 × 0.12 = 1.8 s.
      if(flaresReleased < 16) {
         flareTimer -= Game.deltaTime;
         if(flareTimer > 0.0F) {
            return;
         }

         ++flaresReleased;
         flareTimer = 0.12F;
         VectorMath.copy3(forwardVector, Game.tempVector);
         VectorMath.normalize3(Game.tempVector);
         // The spark's velocity is replaced below. It ends 1.5 units ahead, 1 unit below, pushed
         // sideways at 1.3 × cruiseSpeed and up at 0.4 × cruiseSpeed, with some jitter.
         Spark flare = SparkSystem.spawnParticle(position, forwardVector, 3.0F, 0.0F);
         VectorMath.addScaled3D(flare.position, Game.tempVector, 1.5F);
         VectorMath.perpendicular2D(forwardVector, Game.tempVector2);
         VectorMath.normalize3(Game.tempVector2);
         VectorMath.scaledCopy3(Game.tempVector2, flare.velocity, -1.3F * cruiseSpeed);
         flare.position[2] -= 1.0F;
         flare.velocity[2] += 0.4F * cruiseSpeed;
         VectorMath.jitter3(flare.velocity);
         ColorCycle glow = (ColorCycle)Game.flarePool.spawn(flare.position[0], flare.position[1], flare.position[2], 3.0F);
         // The glow takes the spark's velocity so the light travels with it.
         VectorMath.copy3(flare.velocity, glow.velocity);
         Game.playSoundVolume(Game.flareSound, 0.02F);
      }
   }

   static final void update() {
      // Only autoRepeat weapons fire from here, at most once a frame and only while the touch
      // lasts.
      if(activeWeapon.autoRepeat && activeWeapon.canFire() && Game.touching) {
         if(activeWeapon == apacheCannonWeapon) {
            // The chain gun waits until the trigger has been held 0.3 s. Its shots spread ±1/256
            // across and ±(1/256 × aspect ratio) up and down, shifted by screenOffsetY to hit the
            // crosshair drawn below.
            if(apacheBurstTime > 0.3F) {
               float spread = 0.00390625F * Game.aspectRatio;
               fire(VectorMath.randomFloatInRange(-0.00390625F, 0.00390625F), VectorMath.randomFloatInRange(-spread, spread) - screenOffsetY);
            }
         } else {
            fire(0.0F, 0.0F);
         }
      }

      if(activeWeapon == apacheCannonWeapon) {
         // Releasing the touch or running out of rounds stops the loop sound, hides the crosshair
         // and restarts the 0.3 s wait.
         if(Game.touching && apacheCannonWeapon.burstLoaded > 0) {
            Game.startLoopSound();
            Game.cannonCrosshair.setBounds(Game.touchX - Game.cannonCrosshair.width / 2.0F, Game.touchY - screenOffsetY - Game.cannonCrosshair.height / 2.0F, 1.0F, 1.0F);
            Game.cannonCrosshair.visible = true;
            apacheBurstTime += Game.deltaTime;
         } else {
            Game.stopLoopSound();
            Game.cannonCrosshair.visible = false;
            apacheBurstTime = 0.0F;
         }
      }

      releaseFlare();
      // Reloads tick after the firing above, so a weapon that becomes ready this frame fires on
      // the next one.
      primaryWeapon.update();
      heavyWeapon.update();
      mineWeaponSlot.update();
      updateButtons();
      if(lives <= 0.0F) {
         // Shot down: the aircraft falls until it hits the terrain
         // forwardVector also serves as the velocity, because it was scaled to cruiseSpeed. This
         // adds 2.4 units/s² of downward pull.
         forwardVector[2] += -2.4F * Game.deltaTime;
         VectorMath.addScaled3D(position, forwardVector, Game.deltaTime);
         // The crash happens once the aircraft is less than 1.5 units above the terrain at its
         // position.
         if(position[2] - 1.5F < TerrainMap.heightAt(position[0], position[1])) {
            Game.playSound(Game.crashSound);
            LevelControl.endLevel("You were shot down!\nStop missiles with flares, or \ndestroy the missile launchers.");
         }
      } else {
         if(autoTrack) {
            // step converts a distance of cruiseSpeed × dt into an angle, e.g. 4 × 0.02 / 30 ≈
            // 0.0027 rad. The target sits on the orbit radius, so an aircraft off the circle is
            // drawn back onto it.
            float angle = (float)Math.atan2(position[1] - orbitCenter[1], position[0] - orbitCenter[0]);
            float step = cruiseSpeed * Game.deltaTime / VectorMath.distance2(orbitCenter, position);
            if(clockwise) {
               targetPosition[0] = orbitCenter[0] + orbitRadius * FloatMath.cos(angle + step);
               targetPosition[1] = orbitCenter[1] + orbitRadius * FloatMath.sin(angle + step);
            } else {
               targetPosition[0] = orbitCenter[0] + orbitRadius * FloatMath.cos(angle - step);
               targetPosition[1] = orbitCenter[1] + orbitRadius * FloatMath.sin(angle - step);
            }

            // The altitude closes 8% of the gap per second, e.g. 0.0016 of it in a 0.02 s frame.
            float blend = 0.08F * Game.deltaTime;
            float groundHeight = TerrainMap.sampleHeight(position[0], position[1]);
            targetPosition[2] = position[2] * (1.0F - blend) + (groundHeight + cruiseAltitude) * blend;
         }

         // Points from the aircraft toward the target; scaling it to cruiseSpeed below turns it
         // into the velocity that the fall later reuses.
         VectorMath.subtract3(position, targetPosition, forwardVector);
         VectorMath.normalize3(forwardVector);
         heading = (float)Math.atan2(forwardVector[1], forwardVector[0]);
         VectorMath.scale3D(forwardVector, cruiseSpeed);
         VectorMath.addScaled3D(position, forwardVector, Game.deltaTime);
      }

      // Whole seconds are truncated and clamped at 0 once the time runs out.
      int secondsLeft = Math.max(0, (int)(LevelControl.timeLimit - Game.elapsedTime));
      Game.timeText.setText(Integer.toString(secondsLeft), Game.screenWidth, Game.screenHeight, false);
   }

   private static final boolean heavyWeaponUnlocked() {
      // The AC-130 needs the howitzer unlock and the Apache needs the Hydra unlock.
      return currentAircraft == AircraftType.AIRCRAFT_AC130 && HowitzerUnlockUpgrade.howitzerUnlocked || currentAircraft == AircraftType.AIRCRAFT_APACHE && HydraUnlockUpgrade.hydraUnlocked;
   }

   private static final void updateButtons() {
      drawWeaponBar(Game.primaryBar, Game.primaryButton, primaryWeapon);
      Game.heavyButton.visible = heavyWeaponUnlocked();
      drawWeaponBar(Game.heavyBar, Game.heavyButton, heavyWeapon);
      // The mine button and its counter show only while mines are loaded.
      Game.mineButton.visible = mineWeaponSlot.burstLoaded > 0;
      Game.mineCountText.visible = Game.mineButton.visible;
      boolean flaresReady = flaresLeft > 0 && flaresReleased >= 16;
      if(flaresReady) {
         Game.flareCountText.visible = true;
         // Blink the flare button while it is needed
         if(ArtilleryShell.firing && Game.frameCount % 16 < 8) {
            Game.flareButton.visible = false;
            Game.flareButtonLit.visible = true;
         } else {
            Game.flareButton.visible = true;
            Game.flareButtonLit.visible = false;
         }
      } else {
         // Both flare sprites are hidden during a salvo and when no flares remain.
         Game.flareButton.visible = false;
         Game.flareButtonLit.visible = false;
      }

   }
}
