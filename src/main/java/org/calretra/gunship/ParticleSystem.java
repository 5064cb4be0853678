/*
 * Simulates water as particles filed in a 24 by 24 grid of cells, turns them into a surface mesh
 * and draws it. update drives three stages, either all in one call or one per frame: simulate
 * moves particles using pairwise density and repulsion terms plus terrain contact and gravity, and
 * removes any that fall below floorHeight; accumulateField splats every particle into BlockGrid;
 * buildSurfaceMesh polygonizes those blocks into renderer and rebuilds the heightmap. All state is
 * static and shared, and initGrid must run first because it creates the cell lists and the
 * renderer.
 */
package org.calretra.gunship;

import android.util.FloatMath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ParticleSystem {

    /**
     * Holds the water mesh; buildSurfaceMesh rebuilds it in place and render draws it.
     */
    static VertexBuffer renderer;
    /**
     * Every live particle. Each one is also kept in one cell's own list (slot 0 of cells), so
     * removal has to drop it from both.
     */
    static List<WaterParticle> particles = new ArrayList<WaterParticle>();
    /**
     * Holds a particle's position from before the Verlet step so that it can become the new
     * previous position.
     */
    static final float[] scratch = new float[3];
    /**
     * Bumped once per simulation iteration; a particle whose step equals it has already been moved
     * in the current pass.
     */
    private static int step;
    /**
     * Particles seen moving fast above the heightmap during the last simulate call; render draws
     * splash sprites for them.
     */
    private static final ArrayList<WaterParticle> activeParticles = new ArrayList<WaterParticle>(20);
    // 64 / 2.6
    static final int gridSize = (int) Math.floor(24.615385055541992);
    /**
     * Slot 0 of each cell is its own list, and later slots alias the own lists of up to four
     * neighbours, as wired by initGrid. With 24 cells over 64 units, each cell is about 2.67 wide,
     * which is no smaller than the 2.6 interaction radius, so for positions inside 0 to 64 any
     * interacting pair lies in the same cell or in adjacent cells.
     */
    private static final NodeList[][][] cells = new NodeList[gridSize][gridSize][5];
    static final float cellScale = 64.0f / cells.length;
    /**
     * Converts world units to cell indices at 0.375 cells per unit, so x = 10 maps to cell 3.
     */
    static final float cellsPerUnit = 1.0f / cellScale;
    static final float[] spare = new float[3];
    /**
     * Heightmap samples sit 2.6 units apart (0.3846154 is 1/2.6). Rounding 24.6 up gives 25
     * samples, so sample 24 lies at 62.4 and covers the far edge.
     */
    private static final int heightmapSize = (int) Math.ceil(24.615385055541992);
    /**
     * Highest water level known for each sample. It is reset to floorHeight at each mesh rebuild
     * and only raised by setHeightSample.
     */
    private static final float[][] heightmap = new float[heightmapSize][heightmapSize];
    /**
     * Particles that fall below this height are removed; when it is above -3, a flat floor quad is
     * also drawn at this height.
     */
    public static float floorHeight = -4.0f;
    /**
     * Scratch inputs for Geometry.polygonize: the eight corner positions of one cube and their
     * field values.
     */
    static final float[][] cubeCorners = new float[8][3];
    static final float[] cornerValues = new float[8];

    /**
     * Bilinearly blends the four surrounding heightmap samples and clamps indices to the grid. For
     * x = 3.9 the scaled coordinate is 1.5, so samples 1 and 2 each get half the weight along x.
     */
    static final float sampleHeight(float x, float y) {
        int x0 = (int) (0.3846154f * x);
        int y0 = (int) (0.3846154f * y);
        float xDelta = 0.3846154f * x - x0;
        float yDelta = 0.3846154f * y - y0;
        x0 = Math.min(Math.max(0, x0), heightmapSize - 1);
        y0 = Math.min(Math.max(0, y0), heightmapSize - 1);
        int x2 = Math.min(x0 + 1, heightmapSize - 1);
        int y2 = Math.min(y0 + 1, heightmapSize - 1);
        return (1 - xDelta) * (1 - yDelta) * heightmap[x0][y0] +
                ((1 - yDelta) * xDelta) * heightmap[x2][y0] +
                ((1 - xDelta) * yDelta) * heightmap[x0][y2] +
                xDelta * yDelta * heightmap[x2][y2];
    }

    /**
     * Clamps to the grid, so positions outside 0 to 64 land in border cells instead of going out
     * of range.
     */
    private static int toCellX(float x) {
        return Math.min(Math.max(0, (int) (cellsPerUnit * x)), cells.length - 1);
    }

    private static int toCellY(float y) {
        return Math.min(Math.max(0, (int) (cellsPerUnit * y)), cells[0].length - 1);
    }

    /**
     * Registers the particle and files it in its cell. Previous z is set 0.03 below position, so
     * the first Verlet step carries 0.98 * 0.03 = 0.0294 upward before the 0.06 of gravity.
     */
    static final WaterParticle spawnParticle(float x, float y, float z) {
        WaterParticle result = new WaterParticle();
        particles.add(result);
        result.position[0] = x;
        result.position[1] = y;
        result.position[2] = z;
        result.previous[0] = result.position[0];
        result.previous[1] = result.position[1];
        result.previous[2] = result.position[2] - 0.03f;
        cells[toCellX(x)][toCellY(y)][0].addFirst(result);
        return result;
    }

    /**
     * Creates the renderer and every cell list, then wires neighbours. It must run before
     * spawning, simulate or buildSurfaceMesh, all of which dereference these.
     */
    static final void initGrid() {
        ParticleSystem.renderer = new VertexBuffer();
        ParticleSystem.renderer.allocate(false, false, 4, 512, 512);
        BlockGrid.init();
        final int gridX = cells.length;
        final int gridY = cells[0].length;
        for (int x = 0; x < gridX; x++) {
            for (int y = 0; y < gridY; y++) {
                cells[x][y][0] = new NodeList();
            }
        }
        // Each cell links to its own list followed by the neighbour lists it is paired with
        for (int x = 0; x < gridX; x++) {
            for (int y = 0; y < gridY; y++) {
                // Only the +x, +y, +x+y and -x+y neighbours are linked, half of the eight, so each
                // adjacent pair of cells is visited from one side only and no particle pair is
                // counted twice.
                int index = 1;
                boolean hasX = x + 1 < gridX;
                if (hasX) {
                    cells[x][y][index++] = cells[x + 1][y][0];
                }
                boolean hasY = y + 1 < gridY;
                if (hasY) {
                    cells[x][y][index++] = cells[x][y + 1][0];
                }
                if (hasX && hasY) {
                    cells[x][y][index++] = cells[x + 1][y + 1][0];
                }
                if (x - 1 >= 0 && hasY) {
                    cells[x][y][index++] = cells[x - 1][y + 1][0];
                }
                // Border cells have fewer neighbours, so the array is trimmed and loops over slots
                // 1 to length-1 never meet a null; corner (23, 23) ends with length 1.
                if (index < cells[x][y].length) {
                    NodeList[] newArray = new NodeList[index];
                    System.arraycopy(cells[x][y], 0, newArray, 0, newArray.length);
                    cells[x][y] = newArray;
                }
            }
        }
    }

    /**
     * Each iteration runs two full sweeps: the first sums densities over every pair, and the
     * second applies repulsion and integrates. The second sweep reads the rescaled densities of
     * neighbours, so the first must finish before it starts.
     */
    static final void simulate(int iterations) {
        activeParticles.clear();
        final int gridX = cells.length;
        final int gridY = cells[0].length;
        for (int it = 0; it < iterations; it++) {
            // With y outer and x inner, every forward neighbour is scanned after the cell that
            // links to it. All contributions to a particle therefore arrive before its own cell
            // rescales its sums.
            for (int y = 0; y < gridY; y++) {
                for (int x = 0; x < gridX; x++) {
                    // Accumulate density
                    for (WaterParticle i : cells[x][y][0]) {
                        WaterParticle f = i.next;
                        while (f != null) {
                            accumulateDensity(i, f);
                            f = f.next;
                        }
                        NodeList[] neighbours = cells[x][y];
                        for (int n = 1; n < neighbours.length; n++) {
                            for (WaterParticle k : neighbours[n]) {
                                accumulateDensity(i, k);
                            }
                        }
                        // Constfactors
                        i.density = 0.003f * (i.density - 0.7f);
                        i.nearDensity = 0.01f * i.nearDensity;
                    }
                }
            }
            // Advances the marker checked below, so a particle that moves into a cell scanned
            // later is not stepped twice in this iteration.
            step++;
            for (int y = 0; y < gridY; y++) {
                for (int x = 0; x < gridX; x++) {
                    Iterator<WaterParticle> iterator = cells[x][y][0].iterator();
                    while (iterator.hasNext()) {
                        WaterParticle i = iterator.next();
                        // A particle moved on into a cell not yet scanned is stepped only once.
                        if (i.step == step) {
                            continue;
                        }
                        i.step = step;
                        final int px = TerrainMap.worldToCell(i.position[0]);
                        final int py = TerrainMap.worldToCellY(i.position[1]);
                        final float dx = i.position[0] - TerrainMap.cellToWorld(px), dy = i.position[1] - TerrainMap.cellToWorldY(py);
                        // Each terrain cell stores two planes of four floats each, the normal
                        // followed by an offset; the line dx + dy = 1.6 chooses offset 0 or 4.
                        final int plane = dx + dy > 1.6f ? 4 : 0;
                        final float nx = TerrainMap.normals[px][py][plane + 0];
                        final float ny = TerrainMap.normals[px][py][plane + 1];
                        final float nz = TerrainMap.normals[px][py][plane + 2];
                        final float ps = TerrainMap.normals[px][py][plane + 3];
                        float t;
                        // Push the particle back out of the terrain plane
                        if ((t = i.position[0] * nx + i.position[1] * ny + (i.position[2] - 0.65f) * nz - ps) < 0.0f) {
                            // t measures a point 0.65 below the particle against the plane; for a
                            // unit normal, moving by -t along the normal puts that point back on
                            // the plane.
                            i.position[0] -= nx * t;
                            i.position[1] -= ny * t;
                            i.position[2] -= nz * t;
                        }
                        // Apply repulsion
                        WaterParticle f = i.next;
                        while (f != null) {
                            applyRepulsion(i, f);
                            f = f.next;
                        }

                        NodeList[] neighbours = cells[x][y];
                        for (int n = 1; n < neighbours.length; n++) {
                            for (WaterParticle k : neighbours[n]) {
                                applyRepulsion(i, k);
                            }
                        }
                        // Update position
                        i.position[0] += i.offset[0];
                        i.position[1] += i.offset[1];
                        i.position[2] += i.offset[2];
                        // Offsets summed from pair pushes are applied and cleared first, and the
                        // clamped result is the point the velocity step starts from.
                        TerrainMap.clampPosition(i.position);
                        i.offset[0] = 0.0f;
                        i.offset[1] = 0.0f;
                        i.offset[2] = 0.0f;
                        // Verlet step in which velocity is position minus previous, damped by
                        // 0.98, with 0.06 of gravity on z. A particle at rest at z 10 moves to
                        // 9.94.
                        VectorMath.copy3(i.position, scratch);
                        final float friction = 0.98f;
                        i.position[0] += friction * (i.position[0] - i.previous[0]);
                        i.position[1] += friction * (i.position[1] - i.previous[1]);
                        i.position[2] += friction * (i.position[2] - i.previous[2]) + -0.060000002f;
                        VectorMath.copy3(scratch, i.previous);
                        // Removal drops the particle from both its cell list and particles;
                        // skipping the density reset does not matter because the particle is gone.
                        if (i.position[2] < floorHeight) {
                            iterator.remove();
                            particles.remove(i);
                            continue;
                        }
                        // Reset
                        i.density = 0.0f;
                        i.nearDensity = 0.0f;
                        // Update in grid
                        final int newX = toCellX(i.position[0]);
                        final int newY = toCellY(i.position[1]);
                        // The iterator removes the particle from this list, and the new cell takes
                        // it at the head of its own list.
                        if (newX != x || newY != y) {
                            iterator.remove();
                            cells[newX][newY][0].addFirst(i);
                        }
                        // A squared displacement above 0.04 means the particle moved more than 0.2
                        // units this step. Only such particles above the heightmap surface get
                        // splashes, and with two iterations a particle can be listed twice.
                        if (VectorMath.squaredDistance3(i.position, i.previous) > 0.04f) {
                            if (i.position[2] > sampleHeight(i.position[0], i.position[1])) {
                                activeParticles.add(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the highest z written to a sample during this rebuild. Indices above the grid clamp to
     * the last sample, but callers must pass non-negative indices.
     */
    static final void setHeightSample(int x, int y, float z) {
        final int x0 = Math.min(x, heightmapSize - 1);
        final int y0 = Math.min(y, heightmapSize - 1);
        heightmap[x0][y0] = Math.max(heightmap[x0][y0], z);
    }

    /**
     * Adds the same kernel values to both particles, so each pair needs only one call. At a
     * distance of 1.3, r is 0.5, which adds 0.25 to density and 0.125 to near density; pairs 2.6
     * or more apart add nothing.
     */
    private static final void accumulateDensity(WaterParticle i, WaterParticle j) {
        final float dx = j.position[0] - i.position[0], dy = j.position[1] - i.position[1], dz = j.position[2] - i.position[2];
        final float r = FloatMath.sqrt(dx * dx + dy * dy + dz * dz) * 0.3846154f;
        if (r < 1.0f) {
            float q = (1.0f - r) * (1.0f - r);
            float v = q * (1.0f - r);
            i.density += q;
            j.density += q;
            i.nearDensity += v;
            j.nearDensity += v;
        }
    }

    /**
     * The slow path runs all three stages with two simulation iterations per call. Otherwise one
     * stage runs per frame, each between VectorMath.prepare and reset.
     */
    static final void update(boolean slow) {
        if (slow) {
            ParticleSystem.simulate(2);
            ParticleSystem.accumulateField();
            ParticleSystem.buildSurfaceMesh();
        } else {
            switch (Game.frameCount % 3) {
                case 0:
                    VectorMath.prepare();
                    ParticleSystem.simulate(1);
                    break;
                case 1:
                    VectorMath.prepare();
                    ParticleSystem.accumulateField();
                    break;
                case 2:
                    VectorMath.prepare();
                    ParticleSystem.buildSurfaceMesh();
                    // Spawn particles at the level's source point while the surface there is below it
                    if (LevelGenerator.hasLake) {
                        final float[] p = LevelGenerator.waterSource;
                        final int px = Math.min(Math.max(0, (int) (p[0] * 0.3846154f)), heightmapSize - 1);
                        final int py = Math.min(Math.max(0, (int) (p[1] * 0.3846154f)), heightmapSize - 1);
                        // Spawning stops once the heightmap just rebuilt by buildSurfaceMesh
                        // reaches the source height, or once 250 particles exist. The cap is
                        // checked before adding three, so 249 particles can become 252.
                        if (heightmap[px][py] < p[2] && particles.size() < 250) {
                            for (int i = 0; i < 3; i++) {
                                WaterParticle particle = spawnParticle(
                                        p[0] + VectorMath.randomFloatInRange(-2.6f, 2.6f),
                                        p[1] + VectorMath.randomFloatInRange(-2.6f, 2.6f),
                                        p[2]);
                                // Copying position to previous after clamping gives new particles
                                // zero velocity, replacing the upward start that spawnParticle
                                // sets.
                                TerrainMap.clampPosition(particle.position);
                                VectorMath.copy3(particle.position, particle.previous);
                            }
                        }
                    }
                    break;
                // Reached only when frameCount is negative, since % keeps the sign; it returns
                // without calling VectorMath.reset.
                default:
                    return;
            }
            VectorMath.reset();
        }
    }

    /**
     * Gives i and j equal and opposite offsets, so the pair's total offset is unchanged. With
     * response 0.5, the factor is 0.5 times the density sum plus 0.25 times the near-density sum,
     * applied to half the separation.
     */
    private static final void applyRepulsion(WaterParticle i, WaterParticle j) {
        final float dx = j.position[0] - i.position[0], dy = j.position[1] - i.position[1], dz = j.position[2] - i.position[2];
        final float r2 = (dx * dx + dy * dy + dz * dz) * 0.3846154f * 0.3846154f;
        if (r2 < 1.0f) {
            final float response = (1.0f - FloatMath.sqrt(r2));
            i.offset[0] -= ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dx;
            i.offset[1] -= ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dy;
            i.offset[2] -= ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dz;
            j.offset[0] += ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dx;
            j.offset[1] += ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dy;
            j.offset[2] += ((i.density + j.density) * response + (i.nearDensity + j.nearDensity) * response * response) * 0.5f * dz;
        }
    }

    /**
     * The null check lets this run before initGrid has created the lists.
     */
    static final void clearParticles() {
        particles.clear();
        final int gridX = cells.length;
        final int gridY = cells[0].length;
        for (int x = 0; x < gridX; x++) {
            for (int y = 0; y < gridY; y++) {
                if (cells[x][y][0] != null) {
                    cells[x][y][0].clear();
                }
            }
        }
    }

    /**
     * The debug flag draws every particle at frame 0; otherwise only active particles get animated
     * splashes.
     */
    static final void render() {
        if (Game.drawAllParticles) {
            for (WaterParticle p : particles) {
                Game.splashSprite.drawFrame(p.position, 0, false);
            }
        }
        ObjectModel.draw(ParticleSystem.renderer, Game.waterTexture, Shader.waterShader, ObjectModel.viewProjectionMatrix, ObjectModel.identityMatrix, null);
        if (!Game.drawAllParticles) {
            for (int i = activeParticles.size() - 1; i >= 0; i--) {
                WaterParticle particle = activeParticles.get(i);
                particle.frameTimer -= Game.frameTime;
                // Each sprite advances one frame per 0.03 seconds of frame time and wraps at the
                // number of splash frames.
                if (particle.frameTimer < 0.0f) {
                    particle.frame = (particle.frame + 1) % Game.splashFrames.length;
                    particle.frameTimer = 0.03f;
                }
                Game.splashSprite.drawFrame(particle.position, particle.frame, false);
            }
        }
    }

    /**
     * Rebuilds the water mesh from the BlockGrid values left by accumulateField, so it must run
     * after that stage. Buffers are rewound and refilled from zero, then counts are set from the
     * write positions and the data is uploaded.
     */
    private static void buildSurfaceMesh() {
        for (int x = 0; x < heightmapSize; x++) {
            for (int y = 0; y < heightmapSize; y++) {
                heightmap[x][y] = floorHeight;
            }
        }
        renderer.vertexBuffer.position(0);
        renderer.indexBuffer.position(0);
        renderer.vertexCount = 0;
        renderer.indexCount = 0;
        // Above -3, a large floor quad at floorHeight is written first: 4 vertices of 3 floats
        // each and two triangles, 0-1-2 and 0-2-3.
        if (floorHeight > -3.0f) {
            ParticleSystem.renderer.ensureVertexCapacity(12);
            ParticleSystem.renderer.ensureIndexCapacity(6);
            Geometry.vertex[2] = floorHeight;
            Geometry.vertex[0] = -131.2f;
            Geometry.vertex[1] = -131.2f;
            ParticleSystem.renderer.vertexBuffer.put(Geometry.vertex);
            Geometry.vertex[0] = 195.2f;
            Geometry.vertex[1] = -131.2f;
            ParticleSystem.renderer.vertexBuffer.put(Geometry.vertex);
            Geometry.vertex[0] = 195.2f;
            Geometry.vertex[1] = 195.2f;
            ParticleSystem.renderer.vertexBuffer.put(Geometry.vertex);
            Geometry.vertex[0] = -131.2f;
            Geometry.vertex[1] = 195.2f;
            ParticleSystem.renderer.vertexBuffer.put(Geometry.vertex);
            renderer.indexBuffer.put((short) 0);
            renderer.indexBuffer.put((short) 1);
            renderer.indexBuffer.put((short) 2);
            renderer.indexBuffer.put((short) 0);
            renderer.indexBuffer.put((short) 2);
            renderer.indexBuffer.put((short) 3);
        }
        for (ArrayList<BlockData> bucket : BlockGrid.buckets) {
            final int bucketSize = bucket.size();
            for (int j = 0; j < bucketSize; j++) {
                final BlockData block = bucket.get(j);
                // Only blocks whose field value is at least 0.7 seed cubes.
                if (block.distance >= 0.7f) {
                    for (int i = 0; i < 8; i++) {
                        if ((block.flags & 1 << i) != 0) {
                            continue;
                        }
                        // In a corner index, bit 2 gives z, bit 1 gives y, and x is 1 for corners
                        // 0, 3, 4 and 7. Subtracting the block's own offset gives the cube's
                        // origin, which places the block at corner i.
                        int blockZ = i >> 2, blockX = i != 0 && i != 3 && i != 4 && i != 7 ? 0 : 1, blockY = (i & 2) >> 1;
                        int px = block.coords[0] - blockX, py = block.coords[1] - blockY, pz = block.coords[2] - blockZ;
                        BlockData temp;
                        for (int ii = 0; ii < 8; ii++) {
                            int offZ = ii >> 2, offX = ii != 0 && ii != 3 && ii != 4 && ii != 7 ? 0 : 1, offY = (ii & 2) >> 1;
                            if (ii == i) {
                                temp = block;
                            } else {
                                temp = BlockGrid.find(px + offX, py + offY, pz + offZ);
                            }
                            if (temp == null) {
                                // Absent blocks count as 0 at their corner.
                                cornerValues[ii] = 0.0f;
                            } else {
                                // Setting bit ii on each block found records that this cube has
                                // been emitted with that block at corner ii, so no present block
                                // seeds the same cube again.
                                temp.flags |= 1 << ii;
                                cornerValues[ii] = temp.distance;
                            }
                            cubeCorners[ii][0] = px + offX;
                            cubeCorners[ii][1] = py + offY;
                            cubeCorners[ii][2] = pz + offZ;
                        }
                        // Reserves 45 floats (15 vertices of 3 floats) and 15 indices for one
                        // cube's output.
                        ParticleSystem.renderer.ensureVertexCapacity(15 * 3);
                        ParticleSystem.renderer.ensureIndexCapacity(15);
                        Geometry.polygonize(cubeCorners, cornerValues, ParticleSystem.renderer.indexBuffer, ParticleSystem.renderer.vertexBuffer);
                    }
                }
            }
        }
        // The vertex count is the float write position divided by 3, and both buffers are rewound
        // before upload.
        ParticleSystem.renderer.setVertexCount(ParticleSystem.renderer.vertexBuffer.position() / 3);
        ParticleSystem.renderer.setIndexCount(ParticleSystem.renderer.indexBuffer.position());
        ParticleSystem.renderer.vertexBuffer.position(0);
        ParticleSystem.renderer.indexBuffer.position(0);
        ParticleSystem.renderer.uploadVertices();
        ParticleSystem.renderer.uploadIndices();
    }

    /**
     * Rebuilds BlockGrid: each particle adds (1 - d / 3.12) squared to every lattice point within
     * 3.12 of it, with points spaced 2.6 apart (9.734401 is 3.12 squared). For x = 5.2 the index
     * range is 1 to 3; point 2 gets 1, and point 1, 2.6 away, gets about 0.028.
     */
    private static final void accumulateField() {
        BlockGrid.recycleAll();
        for (int i = particles.size() - 1; i >= 0; i--) {
            final WaterParticle particle = particles.get(i);
            int pxStart = (int) FloatMath.ceil((particle.position[0] - 3.1200001f) * 0.3846154f);
            int pyStart = (int) FloatMath.ceil((particle.position[1] - 3.1200001f) * 0.3846154f);
            int pzStart = (int) FloatMath.ceil((particle.position[2] - 3.1200001f) * 0.3846154f);
            int pxEnd = (int) FloatMath.floor((particle.position[0] + 3.1200001f) * 0.3846154f);
            int pyEnd = (int) FloatMath.floor((particle.position[1] + 3.1200001f) * 0.3846154f);
            int pzEnd = (int) FloatMath.floor((particle.position[2] + 3.1200001f) * 0.3846154f);
            for (int px = pxStart; px <= pxEnd; px++) {
                float x = px * 2.6f;
                for (int py = pyStart; py <= pyEnd; py++) {
                    float y = 2.6f * py;
                    for (int pz = pzStart; pz <= pzEnd; pz++) {
                        float dis = VectorMath.squaredDistance3D(particle.position, x, y, pz * 2.6f);
                        if (dis < 9.734401f) {
                            float value = 1.0f - FloatMath.sqrt(dis) / 3.1200001f;
                            BlockGrid.addDistance(px, py, pz, value * value);
                        }
                    }
                }
            }
        }
        // Runs after every particle has been summed, so it sees complete totals.
        BlockGrid.sqrtDistances();
    }

}
