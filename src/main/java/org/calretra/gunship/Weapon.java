/*
 * Tracks firing timing for one weapon. cooldown falls by deltaTime on each update and is set to
 * reloadTime by AircraftSelection.fire on each shot. A burstLimit below 0 means the weapon has no
 * magazine. Otherwise burstLoaded is the magazine, refilled by burstSize every burstDelay seconds
 * up to burstLimit.
 */
package org.calretra.gunship;

final class Weapon {
   float cooldown;
   final ExplosionType explosionType;
   final float reloadTime;
   final boolean autoRepeat;
   /**
    * Used as the launch speed of the shell in AircraftSelection.fire.
    */
   float range;
   float spreadFactor;
   final int soundId;
   final float shakeIntensity;
   final String buttonName;
   float burstDelay;
   int burstSize;
   int burstLimit;
   int burstLoaded;
   float burstTimer;
   final float scale;

   Weapon(ExplosionType explosionType, float range, float reloadTime, float scale, boolean autoRepeat, float spreadFactor, int soundId, float shakeIntensity, String buttonName) {
      this.burstDelay = 0.0F;
      this.burstSize = 1;
      this.burstLimit = -1;
      this.burstLoaded = -1;
      this.burstTimer = 0.0F;
      this.explosionType = explosionType;
      this.range = range;
      this.reloadTime = reloadTime;
      this.scale = scale;
      this.autoRepeat = autoRepeat;
      this.spreadFactor = spreadFactor;
      this.soundId = soundId;
      this.shakeIntensity = shakeIntensity;
      this.buttonName = buttonName;
   }

   /**
    * Puts the weapon back into non-magazine mode.
    */
   public final void reset() {
      this.burstLimit = -1;
      this.burstLoaded = -1;
      this.burstDelay = 0.0F;
   }

   public final void setBurst(int limit, float delay, int size) {
      this.burstLimit = limit;
      this.burstLoaded = this.burstLimit;
      this.burstDelay = delay;
      this.burstSize = size;
   }

   public final void update() {
      this.cooldown -= Game.deltaTime;
      // The timer runs only below the limit and restarts at each refill. For example, a chain gun
      // at 10 of 100 with size 34 reaches 44 after 1 s, and the refill is capped at 100.
      if(this.burstLoaded < this.burstLimit) {
         this.burstTimer += Game.deltaTime;
         if(this.burstTimer > this.burstDelay) {
            this.burstTimer = 0.0F;
            this.burstLoaded = Math.min(this.burstLoaded + this.burstSize, this.burstLimit);
         }
      }

   }

   public final boolean canFire() {
      // The magazine check reads the active weapon's fields; every shown caller calls this on
      // activeWeapon.
      return AircraftSelection.activeWeapon.burstLimit < 0?this.cooldown <= 0.0F:this.cooldown <= 0.0F && AircraftSelection.activeWeapon.burstLoaded > 0;
   }
}
