package com.welnerio.vivsnature.client.render;

import net.minecraft.world.phys.AABB;

/**
 * The client-side grass instances for one chunk column.
 *
 * Instance data lives in native memory. A column holds seven streams:
 * blades, leaves, sides, waterFaces, lavaFaces, blend and rims.
 *
 * Each stream keeps its own min/max range and its own bounds box, since
 * their vertical extents differ. They share one horizontal footprint.
 */
final class GrassColumn {

    static final int BLADE_STRIDE = 3;
    static final int LEAF_STRIDE = 3;
    static final int WATER_STRIDE = 3;

    final int chunkX;
    final int chunkZ;

    final InstanceBuffer blades = new InstanceBuffer(BLADE_STRIDE);
    final InstanceBuffer leaves = new InstanceBuffer(LEAF_STRIDE);
    /**
     * Sides share the leaf stride but have their own buffer and bounds.
     */
    final InstanceBuffer sides = new InstanceBuffer(LEAF_STRIDE);
    final InstanceBuffer waterFaces = new InstanceBuffer(WATER_STRIDE);
    final InstanceBuffer lavaFaces = new InstanceBuffer(WATER_STRIDE);
    /** Shoreline soft-merge quads, four values per instance. */
    final InstanceBuffer blend = new InstanceBuffer(4);
    /** Rim caps: same stride as waterFaces. */
    final InstanceBuffer rims = new InstanceBuffer(WATER_STRIDE);

    int bladeMinY;
    int bladeMaxY;
    AABB bladeBounds;
    int sideMinY;
    int sideMaxY;
    AABB sideBounds;
    int leafMinY;
    int leafMaxY;
    AABB leafBounds;
    int waterMinY;
    int waterMaxY;
    AABB waterBounds;
    int lavaMinY;
    int lavaMaxY;
    AABB lavaBounds;
    int blendMinY;
    int blendMaxY;
    AABB blendBounds;
    int rimMinY;
    int rimMaxY;
    AABB rimBounds;

    /** Water cells of the column. */
    WaterCells water;

    boolean scanned;
    boolean plantNotes;
    boolean dirty;
    boolean inFlight;
    int failures;

    double bladeDistanceSq;
    int drawBlades;
    int drawSegments;

    double leafDistanceSq;
    int drawCards;

    double waterDistanceSq;

    double lavaDistanceSq;

    GrassColumn(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    void setBladeRange(int minY, int maxY) {
        this.bladeMinY = minY;
        this.bladeMaxY = maxY;
        // From 0.5 below the lowest face to 3 above the highest, padded 1.5 sideways.
        this.bladeBounds = blades.count() == 0 ? null : box(minY - 0.5, maxY + 3.0, 1.5);
    }

    void setSideRange(int minY, int maxY) {
        this.sideMinY = minY;
        this.sideMaxY = maxY;
        // Floor 0.1 below the face to 1.1 above.
        this.sideBounds = sides.count() == 0 ? null : box(minY - 0.1, maxY + 1.1, 0.1);
    }

    void setLeafRange(int minY, int maxY) {
        this.leafMinY = minY;
        this.leafMaxY = maxY;
        // Tufts reach 1.5 below their base and 2.5 above the top.
        this.leafBounds = leaves.count() == 0 ? null : box(minY - 1.5, maxY + 2.5, 1.5);
    }

    void setWaterRange(int minY, int maxY) {
        this.waterMinY = minY;
        this.waterMaxY = maxY;
        // pad 0.1 so the box is never degenerate.
        this.waterBounds = waterFaces.count() == 0 ? null : box(minY - 0.1, maxY + 1.2, 0.1);
    }

    void setRimRange(int minY, int maxY) {
        this.rimMinY = minY;
        this.rimMaxY = maxY;
        // Uses 1.1 above, like sides and blend, while water and lava use 1.2.
        this.rimBounds = rims.count() == 0 ? null : box(minY - 0.1, maxY + 1.1, 0.1);
    }

    void setBlendRange(int minY, int maxY) {
        this.blendMinY = minY;
        this.blendMaxY = maxY;
        this.blendBounds = blend.count() == 0 ? null : box(minY - 0.1, maxY + 1.1, 0.1);
    }

    void setLavaRange(int minY, int maxY) {
        this.lavaMinY = minY;
        this.lavaMaxY = maxY;
        this.lavaBounds = lavaFaces.count() == 0 ? null : box(minY - 0.1, maxY + 1.2, 0.1);
    }

    // The chunk's 16x16 footprint widened by pad on each side, spanning minY..maxY.
    private AABB box(double minY, double maxY, double pad) {
        // Shifting by 4 multiplies by 16 and stays correct for negative chunks, e.g. chunkX -1
        // starts at x -16.
        int ox = chunkX << 4;
        int oz = chunkZ << 4;
        return new AABB(ox - pad, minY, oz - pad, ox + 16 + pad, maxY, oz + 16 + pad);
    }

    /**
     * Distance squared from the camera to the nearest point of this column's box, or 0 when the
     * camera is inside it. The box is 16 wide in x and z and spans minY to maxY + 1, so maxY is
     * the top block's coordinate.
     */
    double nearestDistanceSq(double camX, double camY, double camZ, int minY, int maxY) {
        double minX = chunkX << 4;
        double minZ = chunkZ << 4;

        // Each axis gap is zero inside the span, otherwise the distance to the nearer face.
        // Example: chunkX 2 spans x 32..48, so a camera at x 50 gives dx 2.
        double dx = Math.max(0, Math.max(minX - camX, camX - (minX + 16)));
        double dz = Math.max(0, Math.max(minZ - camZ, camZ - (minZ + 16)));
        double dy = Math.max(0, Math.max(minY - camY, camY - (maxY + 1)));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Frees every stream's native memory and clears all seven boxes, so no stream keeps a box over
     * freed data. The stored min/max ranges are left as they were.
     */
    void release() {
        blades.release();
        leaves.release();
        sides.release();
        waterFaces.release();
        lavaFaces.release();
        blend.release();
        blendBounds = null;
        rims.release();
        rimBounds = null;
        waterBounds = null;
        lavaBounds = null;
        sideBounds = null;
        bladeBounds = null;
        leafBounds = null;
    }
}
