/*
 * Builds one playable level on a map whose coordinates run from 0 to 64. `generate` resets shared
 * state and chooses terrain features from the exact class of the current mission. It then shapes
 * the ground with ridges and a bridge, a trail, a lake, paths or a cratered open area. After that
 * it places buildings and settles them with `finalizeBuildings`, then adds props, edge spawn
 * points, mission units and soldiers, and finally marks the navigation grid. Every placed
 * footprint is added to `obstacleEdges`/`obstacleNormals`, so later overlap tests avoid earlier
 * placements. The safe-zone fields keep new objects out of the lake or open area.
 */
package org.calretra.gunship;

import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All state is static and shared. `generate` resets most of it at its start, but the safe-zone
 * coordinates, `waterSource` and `outpostPosition` keep their old values until they are written
 * again.
 */
public final class LevelGenerator {
    /**
     * Centre and radius of the circle that `isInSafeZone` keeps placements out of. They count only
     * while `hasSafeZone` is true. The lake sets the radius to 12 and the open area sets it to
     * 8.96.
     */
    public static float safeX;
    public static float safeY;
    public static float safeRadius;
    /**
     * Set at the end of `generate` to true when the level has a safe zone or a lake.
     */
    public static boolean usesHazard;
    /**
     * Holds the result of `TerrainMap.buildRidges` for ridge missions. It stays true even when all
     * bridge attempts fail; `bridgeBuilt` records success.
     */
    public static boolean hasBridge;
    public static boolean hasLake;
    /**
     * Sizes of `Game.pendingRemovals` and `Game.planeEffects`, sampled once everything has been
     * spawned and simulated.
     */
    public static int unitCount;
    public static int itemCount;

    /**
     * Parallel lists filled by `CollisionMath.addPolygon` with each building and bridge footprint.
     * `CollisionMath.polygonsOverlap` tests new shapes against them, and both are cleared at the
     * start of `generate`.
     */
    public static final List obstacleEdges = new ArrayList<>();
    public static final List obstacleNormals = new ArrayList<>();
    /**
     * Each entry is a `float[3]`. Ten are added by `generateSpawnPoints` and the list is cleared
     * on each `generate`.
     */
    public static final List spawnPoints = new ArrayList<>();

    private static boolean hasSafeZone;
    /**
     * When true, the bridge has already traced its own path, so the generic path generation is
     * skipped.
     */
    private static boolean bridgeBuilt;
    /**
     * Set only for missions with large hills, and read by `placePatrols`. That is called only for
     * `BeachAssaultMission`, which is a large-hills mission, so these are non-null there.
     */
    private static float[] pathStart;
    private static float[] pathEnd;
    /**
     * Set by `finalizeBuildings`. If it is still false at the end of `generate`, an error is
     * logged.
     */
    private static boolean buildingsFinalized = false;
    public static final float[] waterSource = new float[3];
    /**
     * Position of the last outpost truck placed by `placeOutposts`.
     */
    public static final float[] outpostPosition = new float[3];

    /**
     * Makes up to 31 tries, with `i` running from 30 down to 0, to drop a building of the given
     * spec at a random spot with rotation `angle`. The centre keeps `radius` (the full diagonal of
     * the padded footprint) away from the map edges. It also skips the safe zone and blocked
     * ground. The footprint is tested with a 0.25 margin against existing obstacles and path
     * nodes, then built and registered at the spec's own size. The method returns the new
     * `Terrain`, or null when every try fails.
     */
    private static Terrain placeBuilding(VehicleSpec spec, float angle) {
        for(int i = 30; i >= 0; i--) {
            float width = spec.width + 0.25F;
            float depth = spec.depth + 0.25F;
            float radius = VectorMath.length2D(width, depth);
            float cx = VectorMath.randomFloatInRange(radius, 64.0F - radius);
            float cy = VectorMath.randomFloatInRange(radius, 64.0F - radius);
            if(!isInSafeZone(cx, cy, radius) && !TerrainMap.isBlocked(cx, cy, radius)) {
                float ca = FloatMath.cos(angle);
                float sa = FloatMath.sin(angle);
                // Footprint corners as {xs, ys}, first tested with a small margin
                float[][] corners = new float[2][4];
                // First corner is the centre moved by half the width against the rotated width
                // axis (ca, sa) and half the depth against the depth axis (-sa, ca). For example,
                // at angle 0 with width 6.25, depth 8.25 and centre (20, 20), the corners are
                // (16.875, 15.875), (23.125, 15.875), (23.125, 24.125) and (16.875, 24.125).
                float x = cx - ca * width / 2.0F + sa * depth / 2.0F;
                float y = cy - sa * width / 2.0F - ca * depth / 2.0F;
                corners[0][0] = x;
                corners[1][0] = y;
                corners[0][1] = x + width * ca;
                corners[1][1] = y + width * sa;
                corners[0][2] = x + width * ca + depth * -sa;
                corners[1][2] = y + width * sa + depth * ca;
                corners[0][3] = x + depth * -sa;
                corners[1][3] = y + depth * ca;
                if(!CollisionMath.polygonsOverlap(corners, obstacleEdges, obstacleNormals) && !intersectsNodes(corners)) {
                    // Strips the margin again, so the registered obstacle polygon and the created
                    // building use the spec's true footprint. The margin only keeps a gap between
                    // neighbours during the test.
                    width -= 0.25F;
                    depth -= 0.25F;
                    x = cx - ca * width / 2.0F + sa * depth / 2.0F;
                    y = cy - sa * width / 2.0F - ca * depth / 2.0F;
                    corners[0][0] = x;
                    corners[1][0] = y;
                    corners[0][1] = x + width * ca;
                    corners[1][1] = y + width * sa;
                    corners[0][2] = x + width * ca + depth * -sa;
                    corners[1][2] = y + width * sa + depth * ca;
                    corners[0][3] = x + depth * -sa;
                    corners[1][3] = y + depth * ca;
                    Terrain b = Terrain.create(corners[0], corners[1], spec);
                    CollisionMath.addPolygon(corners[0], corners[1], obstacleEdges, obstacleNormals);
                    return b;
                }
            }
        }

        return null;
    }

    /**
     * Must run with `LevelControl.mission` already chosen. The steps are ordered: terrain shaping
     * comes first, then normals and node heights, then buildings and `finalizeBuildings`, then
     * objects. Those objects depend on the final ground heights and obstacle lists.
     */
    static final void generate() {
        LevelControl.reset();
        TerrainGrid.instances[0] = new TerrainGrid();
        hasBridge = false;
        hasSafeZone = false;
        bridgeBuilt = false;
        hasLake = false;
        buildingsFinalized = false;
        pathEnd = null;
        pathStart = null;
        // Default floor height, raised to about 0.1 below for large-hills levels.
        ParticleSystem.floorHeight = -4.0F;
        CollisionMath.clearLists(obstacleEdges, obstacleNormals);
        spawnPoints.clear();
        Game.skyboxModel = new ObjectModel(Game.skyboxMesh, Shader.cubemapSkyboxShader, Game.skyTexture);
        TerrainMap.generate();
        boolean flatTerrain;
        boolean largeHills;
        boolean emptyTerrain;
        boolean pathsOnly;
        boolean buildings;
        boolean openArea;
        boolean ridges;
        // Missions are matched by exact class with `getClass() ==`, so a subclass of any of these
        // missions falls through to the default branch. That branch places three random buildings.
        if(LevelControl.mission.getClass() == SupplyConvoyMission.class) {
            buildings = false;
            openArea = true;
            emptyTerrain = false;
            pathsOnly = true;
            flatTerrain = false;
            largeHills = false;
            ridges = true;
        } else if(LevelControl.mission.getClass() == CloseAirSupportMission.class) {
            buildings = false;
            openArea = true;
            emptyTerrain = false;
            pathsOnly = false;
            flatTerrain = false;
            largeHills = false;
            ridges = false;
        } else if(LevelControl.mission.getClass() == BaseAssaultMission.class) {
            // Base assault has a 60% chance of a lake, which brings its safe zone. Otherwise there
            // is no safe zone, as none is placed.
            if(VectorMath.randomFloat() < 0.6F) {
                hasLake = true;
                buildings = false;
                openArea = false;
                emptyTerrain = true;
                pathsOnly = false;
                flatTerrain = false;
                largeHills = false;
                ridges = false;
            } else {
                hasSafeZone = false;
                buildings = false;
                openArea = false;
                emptyTerrain = true;
                pathsOnly = false;
                flatTerrain = false;
                largeHills = false;
                ridges = false;
            }
        } else if(LevelControl.mission.getClass() == BeachAssaultMission.class) {
            buildings = false;
            openArea = false;
            emptyTerrain = false;
            pathsOnly = false;
            flatTerrain = false;
            largeHills = true;
            ridges = false;
        } else if(LevelControl.mission.getClass() == TrainingMission.class) {
            buildings = true;
            openArea = false;
            emptyTerrain = false;
            pathsOnly = false;
            flatTerrain = false;
            largeHills = false;
            ridges = false;
        } else if(LevelControl.mission.getClass() == AdvancedTrainingMission.class) {
            buildings = false;
            openArea = true;
            emptyTerrain = false;
            pathsOnly = true;
            flatTerrain = true;
            largeHills = false;
            ridges = false;
        } else {
            buildings = false;
            openArea = false;
            emptyTerrain = false;
            pathsOnly = false;
            flatTerrain = false;
            largeHills = false;
            ridges = false;
        }

        // `buildRidges` reports whether ridges were raised that a bridge should cross.
        if(ridges) {
            hasBridge = TerrainMap.buildRidges();
        } else {
            hasBridge = false;
        }

        if(largeHills) {
            ParticleSystem.floorHeight = 0.10000014F;
            // Picks one of four map edges. `pathStart` and `pathEnd` are two adjacent corners, so
            // case 1 runs the trail from (64, 0) to (64, 64).
            int edge = VectorMath.randomInt(4);
            pathStart = new float[3];
            pathEnd = new float[3];
            switch(edge) {
                case 0:
                    VectorMath.set3(pathStart, 0.0F, 0.0F, 0.0F);
                    VectorMath.set3(pathEnd, 64.0F, 0.0F, 0.0F);
                    break;
                case 1:
                    VectorMath.set3(pathStart, 64.0F, 0.0F, 0.0F);
                    VectorMath.set3(pathEnd, 64.0F, 64.0F, 0.0F);
                    break;
                case 2:
                    VectorMath.set3(pathStart, 64.0F, 64.0F, 0.0F);
                    VectorMath.set3(pathEnd, 0.0F, 64.0F, 0.0F);
                    break;
                case 3:
                    VectorMath.set3(pathStart, 0.0F, 64.0F, 0.0F);
                    VectorMath.set3(pathEnd, 0.0F, 0.0F, 0.0F);
                    break;
                default:
                    break;
            }

            TerrainMap.carveTrail(pathStart, pathEnd);
        }

        if(hasLake) {
            float[] center = new float[3];
            float[] direction = new float[3];
            TerrainMap.randomSpawn(center, direction);
            // The hill is centred 6 above the spawn height. The inner hill peaks 3 lower than
            // that, and the point is finally dropped by 0.5 and moved 2 back along the spawn
            // direction to give the water source.
            center[2] += 6.0F;
            // A flat hill of radius 12 at the raised height, then an inner hill of radius 8
            // peaking 3 lower. Smoothing 20 times blends them into the ground.
            TerrainMap.stampHillFlat(center[0], center[1], 12.0F, center[2], false, 0.0F);
            TerrainMap.stampHill(center[0], center[1], 8.0F, center[2] - 3.0F, 0.5F, false, 0.7F);
            TerrainMap.smooth(20, false, false);
            center[2] -= 0.5F;
            VectorMath.addScaled3D(center, direction, -2.0F);
            VectorMath.copy3(center, waterSource);
            hasLake = true;
            // The safe zone matches the flat hill's radius of 12, so later placements avoid the
            // lake area.
            hasSafeZone = true;
            safeX = center[0];
            safeY = center[1];
            safeRadius = 12.0F;
        }

        // Up to 20 attempts. An attempt counts as failed when an end falls off the map or the
        // footprint overlaps an obstacle.
        if(hasBridge) {
            boolean built;
            int attempt = 0;

            while(true) {
                if(attempt >= 20) {
                    Log.w("", "failed to make bridge");
                    built = false;
                    break;
                }

                // Picks a segment at least three points away from both ends of the ridge list, so
                // that `index + 1` is always valid.
                int index = VectorMath.randomIntInRange(3, TerrainMap.ridges.size() - 4);
                WeightedVector3 ridgeA = (WeightedVector3)TerrainMap.ridges.get(index);
                WeightedVector3 ridgeB = (WeightedVector3)TerrainMap.ridges.get(index + 1);
                // (normalX, normalY) is the segment A→B turned a quarter turn and divided by 6.
                // The bridge ends lie on both sides of A, at ridge weight plus 6 along this
                // normal. For example, A = (20, 30), B = (26, 30) and weight 4 give normal (0, 1),
                // start (20, 40) and end (20, 20).
                float normalX = -(ridgeB.values[1] - ridgeA.values[1]) / 6.0F;
                float normalY = (ridgeB.values[0] - ridgeA.values[0]) / 6.0F;
                float startX = ridgeA.values[0] + (ridgeA.weight + 6.0F) * normalX;
                float startY = ridgeA.values[1] + (ridgeA.weight + 6.0F) * normalY;
                float endX = ridgeA.values[0] - normalX * (ridgeA.weight + 6.0F);
                float endY = ridgeA.values[1] - (ridgeA.weight + 6.0F) * normalY;
                if(TerrainMap.inBounds(startX, startY) && TerrainMap.inBounds(endX, endY)) {
                    float[] start = new float[]{startX, startY, TerrainMap.heightAt(startX, startY)};
                    float[] end = new float[]{endX, endY, TerrainMap.heightAt(endX, endY)};
                    float length = VectorMath.distance2(start, end);
                    float[] middle = new float[3];
                    VectorMath.average3(start, end, middle);
                    // `middle` takes the ground height under the bridge centre. The flat hill and
                    // the pillar below are built from it.
                    TerrainMap.updateZ(middle);
                    float[] direction = new float[3];
                    VectorMath.subtract3(start, end, direction);
                    direction[2] = 0.0F;
                    VectorMath.normalize3(direction);
                    float[] side = new float[3];
                    VectorMath.perpendicular2D(direction, side);
                    float[] deckOrigin = new float[3];
                    // Moves the deck origin 3 back along `side` so the 6-wide deck is centred on
                    // the start–end line.
                    VectorMath.addScaledFrom(start, side, -3.0F, deckOrigin);
                    float[][] corners = new float[2][4];
                    // The footprint has a 2.2627418 margin on every side of the deck, so its length
                    // along the direction is length + 4.5254836. The deck itself is 6 wide.
                    corners[0][0] = deckOrigin[0] - direction[0] * 2.2627418F - side[0] * 2.2627418F;
                    corners[1][0] = deckOrigin[1] - direction[1] * 2.2627418F - side[1] * 2.2627418F;
                    corners[0][1] = corners[0][0] + side[0] * 10.525484F;
                    corners[1][1] = corners[1][0] + side[1] * 10.525484F;
                    corners[0][2] = deckOrigin[0] + direction[0] * (2.2627418F + length) + side[0] * 8.262742F;
                    corners[1][2] = deckOrigin[1] + direction[1] * (2.2627418F + length) + side[1] * 8.262742F;
                    corners[0][3] = corners[0][0] + direction[0] * (4.5254836F + length);
                    corners[1][3] = corners[1][0] + direction[1] * (4.5254836F + length);
                    boolean placed;
                    if(!CollisionMath.polygonsOverlap(corners, obstacleEdges, obstacleNormals)) {
                        // Flattens a small patch under the bridge centre. The deck sits at the
                        // lower of the two end heights, and all ground inside the footprint is
                        // clamped below it so nothing pokes through the deck.
                        TerrainMap.stampHillFlat(middle[0], middle[1], 3.676955F, middle[2], true, 0.0F);
                        float deckHeight = Math.min(TerrainMap.heightAt(start[0], start[1]), TerrainMap.heightAt(end[0], end[1]));
                        TerrainMap.clampBelow(corners[0], corners[1], deckHeight);
                        TerrainMap.smooth(3, true, false);

                        // Trim the deck where the ground falls below it at either end
                        float startOffset;
                        // Walks from the start toward the end in 0.05 steps. At the first sample
                        // more than 0.2 below the deck it backs off 0.1 and moves the deck origin
                        // there. For example, with length 16 and a dip found at 2.5, `startOffset`
                        // is 2.4 and `remaining` is 13.6.
                        for(startOffset = 0.0F; startOffset < length; startOffset += 0.05F) {
                            if(TerrainMap.sampleHeight(start[0] + direction[0] * startOffset, start[1] + direction[1] * startOffset) < deckHeight - 0.2F) {
                                startOffset -= 0.1F;
                                deckOrigin[0] += direction[0] * startOffset;
                                deckOrigin[1] += direction[1] * startOffset;
                                break;
                            }
                        }

                        float remaining = length - startOffset;

                        float endOffset;
                        // Does the same from the other end, with a tighter 0.05 threshold.
                        // Continuing the example, a dip at 3.0 gives `endOffset` 2.9 and a deck
                        // span of 13.6 − 2.9 = 10.7.
                        for(endOffset = 0.0F; endOffset < remaining; endOffset += 0.05F) {
                            if(TerrainMap.sampleHeight(end[0] - direction[0] * endOffset, end[1] - direction[1] * endOffset) < deckHeight - 0.05F) {
                                endOffset -= 0.1F;
                                break;
                            }
                        }

                        float span = remaining - endOffset;
                        float[] up = new float[]{0.0F, 0.0F, 1.0F};
                        deckOrigin[2] = deckHeight;
                        // Static deck surface `span` long, 6 wide and 0.4 thick, laid at
                        // `deckHeight` along `direction`.
                        PhysicsEngine.addStaticSurface(span, 6.0F, 0.4F, deckOrigin, direction, up, 10.0F);
                        // The 2 × 2 surface is shifted back 1 along both `side` and `direction`.
                        // Its third size is the gap from the re-sampled ground at the centre up to
                        // the deck, so it fills the space beneath the deck centre.
                        TerrainMap.updateZ(middle);
                        VectorMath.addScaledFrom(middle, side, -1.0F, middle);
                        VectorMath.addScaledFrom(middle, direction, -1.0F, middle);
                        PhysicsEngine.addSurface(2.0F, 2.0F, deckHeight - middle[2], middle, direction, up, 10.0F);
                        PhysicsEngine.runSteps(5);
                        placed = true;
                    } else {
                        placed = false;
                    }

                    if(placed) {
                        // Traces one path outward from each bridge end, in opposite headings.
                        // `nodeIndex` is the last node of the first trace, so the second smoothing
                        // starts at the first node of the second trace.
                        TerrainMap.allocatePaths(1);
                        Vector3 startNode = new Vector3(start[0], start[1], start[2]);
                        Vector3 endNode = new Vector3(end[0], end[1], end[2]);
                        float heading = VectorMath.angleBetween2D(end, start);
                        TerrainMap.tracePath(0, startNode, (float)Math.PI + heading, false);
                        int nodeIndex = TerrainMap.nodes.size() - 1;
                        TerrainMap.smoothPath(0, nodeIndex, false);
                        TerrainMap.tracePath(0, endNode, heading, true);
                        TerrainMap.smoothPath(0, nodeIndex + 1, false);
                        built = true;
                        break;
                    }
                }

                ++attempt;
            }

            bridgeBuilt = built;
        }

        // Generic paths come only when no bridge path exists. The count is 1 when a mission wants
        // both paths and buildings, two or three for other path missions, and otherwise 0.
        if(!bridgeBuilt) {
            int pathCount;
            if(pathsOnly) {
                if(buildings) {
                    pathCount = 1;
                } else {
                    pathCount = VectorMath.randomIntInRange(2, 3);
                }
            } else {
                pathCount = 0;
            }

            TerrainMap.allocatePaths(pathCount);
            TerrainMap.generatePaths(pathCount);
        }

        // The open area is skipped whenever ridges asked for a bridge, even if the bridge then
        // failed.
        if(openArea && !hasBridge) {
            // Needs 12.8 clearance, with path nodes counted as blocking. The safe radius 8.96 is
            // 0.7 of that clearance.
            float[] point = randomFreePoint(12.8F, false, true, false);
            if(point != null) {
                float x = point[0];
                float y = point[1];
                safeX = x;
                safeY = y;
                safeRadius = 8.96F;
                float[] center = new float[]{x, y, 0.0F};
                TerrainMap.flattenAround(center, 12.8F);
                TerrainMap.carve(center, 10.240001F, 3.0F, false, false);
                TerrainMap.craterAt(center);
                TerrainMap.computeNormals();
                Log.w("Fluid", "numDrops100");

                // Drops 100 particles within ±2 of the crater centre, between 1 and 5 above the
                // ground. 50 simulation steps then let them settle into the crater.
                for(int i = 0; i < 100; ++i) {
                    ParticleSystem.spawnParticle(VectorMath.randomFloatInRange(-2.0F, 2.0F) + x, VectorMath.randomFloatInRange(-2.0F, 2.0F) + y, TerrainMap.heightAt(x, y) + 1.0F + VectorMath.randomFloatInRange(0.0F, 4.0F));
                }

                ParticleSystem.simulate(50);
            }

            hasSafeZone = point != null;
        }

        // Recomputes normals and node heights after every earlier terrain edit, before buildings
        // read the ground.
        TerrainMap.computeNormals();
        TerrainMap.updateNodeHeights();

        if(emptyTerrain) {
            float[] customPathB;
            // In 65% of cases, builds on three sides of a 32 × 32 square centred at (32, 32) and
            // rotated by `angle`. Its corners are c−16a−16p, c+16a−16p, c+16a+16p and c−16a+16p,
            // where a is `axis` and p is `perp`. The side from c−16a+16p back to the first corner
            // stays open.
            if(VectorMath.randomFloat() < 0.65) {
                float angle = VectorMath.randomAngle();
                float[] axis = new float[]{FloatMath.cos(angle), FloatMath.sin(angle), 0.0F};
                float[] perp = new float[3];
                VectorMath.perpendicular2D(axis, perp);
                float[] start = new float[]{32.0F, 32.0F, 0.0F};
                float[] customPathA = new float[3];
                VectorMath.addScaled3DInto(start, axis, -16.0F, customPathA);
                VectorMath.addScaled3DInto(customPathA, perp, -16.0F, customPathA);
                VectorMath.copy3(customPathA, start);
                customPathB = new float[3];
                VectorMath.addScaled3DInto(customPathA, axis, 32.0F, customPathB);
                placeBuildingsBetween(customPathA, customPathB);
                VectorMath.addScaled3DInto(customPathB, perp, 32.0F, customPathA);
                placeBuildingsBetween(customPathB, customPathA);
                VectorMath.addScaled3DInto(customPathA, axis, -32.0F, customPathB);
                placeBuildingsBetween(customPathA, customPathB);
                finalizeBuildings();
                // 12.474874 is 16 − 3.525126. The two barrier lines run 16 along the axis from the
                // open side to the centre, at +3.53p and −3.53p, leaving a gap about 7.05 wide
                // between them.
                VectorMath.addScaled3DInto(customPathB, perp, -12.474874F, customPathA);
                VectorMath.addScaled3DInto(customPathA, axis, 16.0F, customPathB);
                placeBarrierAlong(customPathA, customPathB, false);
                VectorMath.addScaled3DInto(start, perp, 12.474874F, customPathA);
                VectorMath.addScaled3DInto(customPathA, axis, 16.0F, customPathB);
                placeBarrierAlong(customPathA, customPathB, true);
            } else {
                // In the other case, a line of buildings runs along the axis from 24 before the
                // centre to either the centre or 24 past it. A second line crosses it along `perp`
                // from +24 to −24.
                float angle = VectorMath.randomAngle();
                float[] axis = new float[]{FloatMath.cos(angle), FloatMath.sin(angle), 0.0F};
                float[] perp = new float[3];
                VectorMath.perpendicular2D(axis, perp);
                float[] start = new float[]{32.0F, 32.0F, 0.0F};
                float[] customPathA = new float[3];
                VectorMath.addScaled3DInto(start, axis, -24.0F, customPathA);
                customPathB = new float[3];
                if(VectorMath.randomFloat() < 0.5F) {
                    VectorMath.addScaled3DInto(start, axis, 0.0F, customPathB);
                } else {
                    VectorMath.addScaled3DInto(start, axis, 24.0F, customPathB);
                }

                placeBuildingsBetween(customPathA, customPathB);
                VectorMath.addScaled3DInto(start, perp, -24.0F, customPathA);
                VectorMath.addScaled3DInto(start, perp, 24.0F, customPathB);
                placeBuildingsBetween(customPathB, customPathA);
                finalizeBuildings();
                // The single barrier starts 14.95 back along the axis from the end of the cross
                // line at c+24p. It runs 16 along −p toward c+8p.
                VectorMath.addScaled3DInto(customPathB, axis, -14.949747F, customPathA);
                VectorMath.addScaled3DInto(customPathA, perp, -16.0F, customPathB);
                placeBarrierAlong(customPathA, customPathB, false);
            }
        } else if(buildings) {
            // One 6 × 8 × 3 concrete building with a ramp, placed unrotated.
            VehicleSpec spec = VehicleSpec.of(VehicleType.CONCRETE, 6.0F, 8.0F, 3.0F);
            spec.layerCount = 5;
            spec.segmentCount = 1;
            spec.makeRamp(spec.clearance - 0.25F - 1.5F);
            spec.spin = 1;
            placeBuilding(spec, 0.0F);
            finalizeBuildings();
        } else if(flatTerrain) {
            // Five unrotated 1 × 1 × 5 concrete blocks. A block that finds no spot after 31 tries
            // is simply left out.
            for(int i = 0; i < 5; ++i) {
                VehicleSpec spec = VehicleSpec.of(VehicleType.CONCRETE, 1.0F, 1.0F, 5.0F);
                spec.layerCount = 1;
                spec.spin = 1;
                placeBuilding(spec, 0.0F);
            }

            finalizeBuildings();
        } else {
            // Three random buildings. Each has an 80% chance to share one orientation and
            // otherwise gets its own random angle.
            float sharedAngle = VectorMath.randomAngle();

            for(int i = 0; i < 3; ++i) {
                Log.w("LvlGen.java", "Placing building " + i);
                float angle = VectorMath.randomFloat() > 0.8F?VectorMath.randomAngle():sharedAngle;
                placeBuilding(VehicleSpec.random(), angle);
            }

            finalizeBuildings();
        }

        // Objects are placed only after `finalizeBuildings` has fixed the ground. Spawn points and
        // units need final heights and the full obstacle lists.
        placeProps();
        TerrainMap.updateShadows();
        generateSpawnPoints();
        ParticleSystem.update(true);
        if(LevelControl.mission.getClass() == CloseAirSupportMission.class) {
            placeOutposts();
        } else if(LevelControl.mission.getClass() == BeachAssaultMission.class) {
            placePatrols();
        }

        spawnEnemies();
        // Lets the spawned bodies settle before the grid is marked, since `isPositionBlocked`
        // reads the terrain and obstacles as they now stand.
        PhysicsEngine.runSteps(20);
        markGrid();
        // Detail data is dropped only after the grid marking and every other placement step above
        // are done.
        TerrainMap.detail = null;
        PhysicsEngine.simulate(false);
        PhysicsEngine.simulate(false);
        unitCount = Game.pendingRemovals.size();
        itemCount = Game.planeEffects.size();
        usesHazard = hasSafeZone || hasLake;
        if(!buildingsFinalized) {
            Log.e("LvlGen", "ERROR: forgot to call finalizeBuildings()");
        }

        TerrainMap.buildChunks();
    }

    /**
     * Steps a cursor from `from` toward `to`, placing random buildings rotated to the line's
     * angle. Before and after each candidate the cursor moves 0.275 plus half that building's
     * width; a building of width 4 uses 4.55 of the line. A candidate that is blocked or overlaps
     * is skipped, but the cursor still advances, so the walk always ends. It ends once the cursor
     * passes `to`.
     */
    private static void placeBuildingsBetween(float[] from, float[] to) {
        float[] direction = new float[3];
        float[] cursor = from.clone();
        VectorMath.subtract3(from, to, direction);
        direction[2] = 0.0F;
        VectorMath.normalize3(direction);
        // Since the angle comes from `direction`, `ca` and `sa` below equal its x and y, so each
        // building's width runs along the line.
        float angle = (float)Math.atan2((double)direction[1], (double)direction[0]);

        while(true) {
            VehicleSpec spec = VehicleSpec.random();
            VectorMath.addScaled3D(cursor, direction, 0.275F + spec.width / 2.0F);
            if(!VectorMath.isDirectionSameSide(to, cursor, direction)) {
                return;
            }

            float cx = cursor[0];
            float cy = cursor[1];
            // The padding here is 1.0, wider than `placeBuilding`'s 0.25. It is removed again
            // before the building is created.
            float width = spec.width + 1.0F;
            float depth = spec.depth + 1.0F;
            float radius = VectorMath.length2D(width, depth);
            if(!isInSafeZone(cx, cy, radius) && !TerrainMap.isBlocked(cx, cy, radius)) {
                float ca = FloatMath.cos(angle);
                float sa = FloatMath.sin(angle);
                float[][] corners = new float[2][4];
                float x = cx - ca * width / 2.0F + sa * depth / 2.0F;
                float y = cy - sa * width / 2.0F - ca * depth / 2.0F;
                corners[0][0] = x;
                corners[1][0] = y;
                corners[0][1] = x + width * ca;
                corners[1][1] = y + width * sa;
                corners[0][2] = x + width * ca + depth * -sa;
                corners[1][2] = y + width * sa + depth * ca;
                corners[0][3] = x + depth * -sa;
                corners[1][3] = y + depth * ca;
                if(!CollisionMath.polygonsOverlap(corners, obstacleEdges, obstacleNormals) && !intersectsNodes(corners)) {
                    width -= 1.0F;
                    depth -= 1.0F;
                    x = cx - ca * width / 2.0F + sa * depth / 2.0F;
                    y = cy - sa * width / 2.0F - ca * depth / 2.0F;
                    corners[0][0] = x;
                    corners[1][0] = y;
                    corners[0][1] = x + width * ca;
                    corners[1][1] = y + width * sa;
                    corners[0][2] = x + width * ca + depth * -sa;
                    corners[1][2] = y + width * sa + depth * ca;
                    corners[0][3] = x + depth * -sa;
                    corners[1][3] = y + depth * ca;
                    Terrain.create(corners[0], corners[1], spec);
                    CollisionMath.addPolygon(corners[0], corners[1], obstacleEdges, obstacleNormals);
                }
            }

            VectorMath.addScaled3D(cursor, direction, 0.275F + spec.width / 2.0F);
        }
    }

    /**
     * Lines up vehicles from `from` to `to`. Each vehicle is preceded and followed by a 1.5 ×
     * width step, so the centres are 3 widths apart for equal shapes. Each vehicle faces a
     * horizontal perpendicular to the line, which is flipped when `facingSide` is false.
     */
    private static final void placeBarrierAlong(float[] from, float[] to, boolean facingSide) {
        float[] direction = new float[3];
        float[] cursor = from.clone();
        VectorMath.subtract3(from, to, direction);
        direction[2] = 0.0F;
        VectorMath.normalize3(direction);
        float[] facing = new float[3];
        VectorMath.perpendicular2D(direction, facing);
        if(!facingSide) {
            VectorMath.scale3D(facing, -1.0F);
        }

        while(true) {
            ShapeData shape = LevelControl.pickVehicleType();
            float step = shape.width * 1.5F;
            VectorMath.addScaled3D(cursor, direction, step);
            if(!VectorMath.isDirectionSameSide(to, cursor, direction)) {
                return;
            }

            TerrainMap.updateZ(cursor);
            // Lifts the vehicle centre by half its height above the ground height written into the
            // cursor.
            cursor[2] += shape.height / 2.0F;
            VerletVehicle.create(cursor, facing, shape, 4, 0.0F, 0.0F, 2);
            VectorMath.addScaled3D(cursor, direction, step);
        }
    }

    /**
     * Circle overlap test using squared distances. It is false whenever no safe zone exists. For
     * example, with a zone of radius 8.96 at (10, 10), the point (20, 10) with radius 2 gives 100
     * < 10.96² ≈ 120.1, so it is inside.
     */
    private static boolean isInSafeZone(float x, float y, float radius) {
        return hasSafeZone && VectorMath.squaredDistance2D(x, y, safeX, safeY) < (safeRadius + radius) * (safeRadius + radius);
    }

    /**
     * Returns true when any enabled test fails. Ground below the particle surface counts only with
     * `checkWater`. The safe zone (at radius 0) and `TerrainMap.isBlocked` always count. Sitting
     * at the floor counts with `checkTerrain`, and a path node within `clearance` counts with
     * `checkSpawns`. Overlap of a small triangle with the obstacle lists counts with
     * `checkObstacles`.
     */
    static final boolean isPositionBlocked(float px, float py, float clearance, boolean checkWater, boolean checkTerrain, boolean checkSpawns, boolean checkObstacles) {
        if((!checkWater || TerrainMap.heightAt(px, py) >= ParticleSystem.sampleHeight(px, py)) && !isInSafeZone(px, py, 0.0F) && !TerrainMap.isBlocked(px, py, clearance)) {
            if(checkTerrain && TerrainMap.isAtFloor(px, py)) {
                return true;
            } else {
                boolean byNode = false;
                float dist;
                if(checkSpawns) {
                    dist = clearance * clearance;
                    Iterator iterator = TerrainMap.nodes.iterator();

                    while(true) {
                        if(iterator.hasNext()) {
                            Vector3 node = (Vector3)iterator.next();
                            if(VectorMath.squaredDistance2D(px, py, node.values[0], node.values[1]) < dist) {
                                byNode = true;
                                break;
                            }
                            continue;
                        }
                        break;
                    }
                }

                if(byNode) {
                    return true;
                } else {
                    if(checkObstacles) {
                        dist = clearance;
                        // Triangle with vertices (px−c, py−c), (px+c, py−c) and (px, py+c), where
                        // c is `clearance`. It stands in for the point's area in the polygon
                        // overlap test.
                        float[][] triangle = new float[][]{{px - dist, px + dist, px}, {py - dist, py - dist, py + dist}};
                        if(CollisionMath.polygonsOverlap(triangle, obstacleEdges, obstacleNormals)) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * True if any path node lies inside the footprint polygon. With no nodes it returns false.
     */
    private static boolean intersectsNodes(float[][] corners) {
        Iterator iterator = TerrainMap.nodes.iterator();

        Vector3 node;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            node = (Vector3)iterator.next();
        } while(!VectorMath.isPointInPolygon(corners[0], corners[1], node.values[0], node.values[1]));

        return true;
    }

    /**
     * Searches around (x, y) with a square spread that starts at 0.01 and grows by 0.5 after each
     * failure, capped at 32. After three failures it is 1.51. Candidates are clamped to the map
     * and must pass `isPositionBlocked` with water checked, then `PhysicsEngine.isClearOf`. The
     * loop has no attempt limit and returns `out` filled with the ground height.
     */
    static final float[] findOpenPoint(float x, float y, float clearance, boolean checkTerrain, boolean checkSpawns, boolean checkObstacles, float[] out) {
        float spread = 0.01F;

        // Widen the search area until a free spot is found
        while(true) {
            out[0] = VectorMath.randomFloatInRange(-spread, spread) + x;
            out[1] = VectorMath.randomFloatInRange(-spread, spread) + y;
            out[0] = TerrainMap.clampX(out[0]);
            out[1] = TerrainMap.clampY(out[1]);
            if(!isPositionBlocked(out[0], out[1], clearance, true, checkTerrain, checkSpawns, checkObstacles)) {
                out[2] = TerrainMap.heightAt(out[0], out[1]);
                if(PhysicsEngine.isClearOf(out, clearance)) {
                    return out;
                }
            }

            spread = Math.min(0.5F + spread, 32.0F);
        }
    }

    /**
     * Samples uniformly inside the map, inset by `clearance`, until `isPositionBlocked` (with
     * water checked) passes. It has no attempt limit, and the result carries the ground height.
     */
    private static final float[] randomFreePoint(float clearance, boolean checkTerrain, boolean checkSpawns, boolean checkObstacles) {
        float x;
        float y;
        while(true) {
            x = VectorMath.randomFloatInRange(0.0F + clearance, 64.0F - clearance);
            y = VectorMath.randomFloatInRange(0.0F + clearance, 64.0F - clearance);
            if(!isPositionBlocked(x, y, clearance, true, checkTerrain, checkSpawns, checkObstacles)) {
                break;
            }
        }

        return new float[]{x, y, TerrainMap.heightAt(x, y)};
    }

    /**
     * Uses squared 3D distance, and returns null when the list is empty. The scan runs from the
     * last index down with a strict `<`, so on a tie the higher index wins. The returned array is
     * the one stored in `spawnPoints`, not a copy.
     */
    public static final float[] nearestSpawnPoint(float[] position) {
        float bestDistance = Float.POSITIVE_INFINITY;
        float[] nearest = null;

        for(int i = spawnPoints.size() - 1; i >= 0; --i) {
            float[] point = (float[])spawnPoints.get(i);
            float distance = VectorMath.squaredDistance3(position, point);
            if(distance < bestDistance) {
                nearest = point;
                bestDistance = distance;
            }
        }

        return nearest;
    }

    public static final float[] randomSpawnPoint() {
        int index = VectorMath.randomInt(spawnPoints.size());

        return (float[])spawnPoints.get(index);
    }

    /**
     * Places ten points near the map border. Each has equal odds of lying on the bottom/top pair
     * or the left/right pair, inset 3.4748738 from the edge; 3.4748738 + 57.05025 = 60.525127 = 64
     * − 3.4748738. A point is resampled until it is clear of water and obstacles at clearance
     * 2.4748738, then raised 1 above the ground.
     */
    private static final void generateSpawnPoints() {
        // Spawn points lie along the map edges
        for(int i = 0; i < 10; ++i) {
            float x;
            float y;
            do {
                if(VectorMath.randomFloat() < 0.5F) {
                    x = VectorMath.randomFloatInRange(3.4748738F, 60.525127F);
                    y = VectorMath.randomIntInRange(0, 1) * 57.05025F + 3.4748738F;
                } else {
                    x = VectorMath.randomIntInRange(0, 1) * 57.05025F + 3.4748738F;
                    y = VectorMath.randomFloatInRange(3.4748738F, 60.525127F);
                }
            } while(isPositionBlocked(x, y, 2.4748738F, true, false, false, true));

            float[] point = new float[]{x, y, TerrainMap.heightAt(x, y)};
            point[2] += 1.0F;
            spawnPoints.add(point);
        }

    }

    /**
     * Cells blocked by obstacles, the safe zone or `isBlocked` become 1. The second call shares
     * those last two tests, so it can only newly succeed through the water test, and value 5 marks
     * water cells. Other cells keep whatever `new TerrainGrid()` gave them.
     */
    private static final void markGrid() {
        TerrainGrid grid = TerrainGrid.instances[0];

        for(int i = 0; i < grid.cells.length; ++i) {
            for(int j = 0; j < grid.cells[0].length; ++j) {
                float x = grid.cellToX(i);
                float y = grid.cellToY(j);
                if(isPositionBlocked(x, y, 2.4748738F, false, false, false, true)) {
                    grid.cells[i][j] = 1;
                } else if(isPositionBlocked(x, y, 2.4748738F, true, false, false, false)) {
                    grid.cells[i][j] = 5;
                }
            }
        }

    }

    /**
     * Places two heavy trucks with random headings. The first search starts at the map centre (32,
     * 32), and the second starts from the first truck's position. `outpostPosition` ends as the
     * second truck's spot.
     */
    private static final void placeOutposts() {
        float y = 32.0F;
        float x = 32.0F;

        for(int i = 0; i < 2; ++i) {
            float[] point = findOpenPoint(x, y, 4.9497476F, true, true, true, new float[3]);
            if(point != null) {
                float angle = VectorMath.randomAngle();
                VerletVehicle.createSimple(point, new float[]{FloatMath.cos(angle), FloatMath.sin(angle), 0.0F}, VerletVehicle.heavyTruckType, 7, 0);
                VectorMath.copy3(point, outpostPosition);
                x = point[0];
                y = point[1];
            }
        }

        PhysicsEngine.runSteps(10);
    }

    /**
     * Places two tanks at random points along the edge trail from `pathStart` to `pathEnd`. Each
     * faces the map centre and is moved 2.47 inward. `Game.position` and `Game.direction` serve as
     * scratch space and are overwritten.
     */
    private static final void placePatrols() {
        for(int i = 0; i < 2; ++i) {
            VectorMath.lerpInto(pathStart, pathEnd, VectorMath.randomFloat(), Game.position);
            Game.direction[0] = 32.0F - Game.position[0];
            Game.direction[1] = 32.0F - Game.position[1];
            Game.direction[2] = 0.0F;
            VectorMath.normalize3(Game.direction);
            VectorMath.addScaled3D(Game.position, Game.direction, 2.4748738F);
            VerletVehicle.create(Game.position, Game.direction, VerletVehicle.tankType, 8, 0.0F, 0.0F, 0);
        }

    }

    /**
     * Each building, with a 60% chance and only while reinforcements are positive, gets soldiers
     * numbered within one of `LevelControl.reinforcements`. Then one soldier per kill target gets
     * up to 10 tries at a free point raised 0.7. If all ten points are occupied, that soldier is
     * not spawned. Base assault soldiers take shelter with a 40% chance.
     */
    private static void spawnEnemies() {
        Iterator iterator = Terrain.instances.iterator();

        while(iterator.hasNext()) {
            Terrain building = (Terrain)iterator.next();
            if(LevelControl.reinforcements > 0 && VectorMath.randomFloat() < 0.6F) {
                Soldier.deployToBuildings(VectorMath.randomIntInRange(LevelControl.reinforcements - 1, LevelControl.reinforcements + 1), building);
            }
        }

        for(int i = 0; i < LevelControl.killTarget; ++i) {
            for(int attempt = 10; attempt > 0; --attempt) {
                float[] point = randomFreePoint(1.0F, false, false, false);
                point[2] += 0.7F;
                if(!PhysicsEngine.isOccupied(point)) {
                    Soldier soldier = Soldier.spawnAt(point[0], point[1]);
                    if(LevelControl.mission.getClass() == BaseAssaultMission.class && VectorMath.randomFloat() < 0.4F) {
                        soldier.seekShelter();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Calls `Explosion.create` at 15 to 40 random points. Each point has clearance 2.5 and passes
     * every blocking test, including the path-node test.
     */
    private static final void placeProps() {
        int count = VectorMath.randomIntInRange(15, 40);

        for(int i = 0; i < count; ++i) {
            float[] point = randomFreePoint(2.5F, true, true, true);
            if(point != null) {
                Explosion.create(point[0], point[1]);
            }
        }

    }

    /**
     * Flattens ground around every building eight times, smoothing once after each pass, then
     * raises shadows and smooths ten more times. Each building is then shifted so its centre sits
     * at ground height plus half its top height minus 1. For example, with ground 2, top height 6
     * and centre z 5, the offset is 2 + 3 − 1 − 5 = −1. Meshes are rebuilt last so they match the
     * moved buildings.
     */
    private static void finalizeBuildings() {
        buildingsFinalized = true;

        for(int pass = 0; pass < 8; ++pass) {
            for(int i = Terrain.instances.size() - 1; i >= 0; --i) {
                Terrain building = (Terrain)Terrain.instances.get(i);
                TerrainMap.flattenAround(building.center, building.radius);
            }

            TerrainMap.smoothIterations(1);
        }

        TerrainMap.raiseShadows();
        TerrainMap.smoothIterations(10);
        TerrainMap.computeNormals();

        // Settle each building onto the smoothed ground
        for(int i = Terrain.instances.size() - 1; i >= 0; --i) {
            Terrain building = (Terrain)Terrain.instances.get(i);
            float offset = TerrainMap.sampleHeight(building.center[0], building.center[1]) + building.getTopHeight() / 2.0F - 1.0F - building.center[2];
            building.shift(offset);
        }

        Terrain.rebuildMeshes();
    }

}
