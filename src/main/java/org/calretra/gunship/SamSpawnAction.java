/*
 * Spawns a SAM soldier at a random spot that passes the checks below, lets physics settle it and
 * then arms it with the SAM.
 */
package org.calretra.gunship;

final class SamSpawnAction implements Runnable {
   @Override
   public final void run() {
      Soldier soldier = Soldier.spawn(0.0F, 0.0F, WeaponType.WEAPON_SAM);
      float[] center = soldier.getCenter();

      // Pick a free, visible spot that has a line of fire to the aircraft
      do {
         // Both coordinates are drawn from 9.6 to 54.4, and the height is taken from the terrain.
         center[0] = VectorMath.randomFloatInRange(9.6F, 54.4F);
         center[1] = VectorMath.randomFloatInRange(9.6F, 54.4F);
         TerrainMap.updateZ(center);
      } while(LevelGenerator.isPositionBlocked(center[0], center[1], 9.6F, true, false, false, true) || !Game.isOnScreen(center) || !Game.isLineClear(center, AircraftSelection.position));

      // Positions are synced, 4 physics steps run, and they are synced again so the soldier rests
      // on the ground before equipping.
      PhysicsEngine.syncPoints(soldier);
      PhysicsEngine.runSteps(4);
      PhysicsEngine.syncPoints(soldier);
      soldier.equipSam();
   }
}
