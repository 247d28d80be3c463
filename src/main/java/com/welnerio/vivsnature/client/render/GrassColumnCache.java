package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.VivsNature;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryUtil;

/**
 * Per-chunk columns of scanned geometry around the camera.
 *
 * <p>Columns are scanned nearest first on one worker thread and the results are uploaded on the
 * render thread under a per-frame time budget. Visibility filtering and distance sorting happen
 * on the render thread each frame against the frame's frustum.
 */
final class GrassColumnCache {

    /** Distance bands for blade LOD; the segment count per band is in LOD_SEGMENTS. */
    private static final double[] LOD_DISTANCES = {28.0, 72.0};
    /**
     * Segment count per LOD band: under 28 blocks 4, under 72 blocks 2, beyond that 1. The array
     * is one longer than LOD_DISTANCES, and its last entry serves every distance past the final
     * band.
     */
    private static final int[] LOD_SEGMENTS = {4, 2, 1};
    /**
     * Cap on scans submitted but not yet applied. update submits nothing new while this many are
     * outstanding, so the worker queue stays short and newly nearer chunks can take priority on
     * the next frame.
     */
    private static final int MAX_IN_FLIGHT = 6;
    /** Failed scans allowed before a column is no longer resubmitted until marked dirty again. */
    private static final int MAX_FAILURES = 3;

    /** One low-priority daemon thread runs all column scans. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "Viv's Nature column scan");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /** The worker's output: everything a column holds, ready to upload on the render thread. */
    private record Scan(long key, GrassColumn column, int generation, boolean failed, int[] blades,
            int bladeMinY, int bladeMaxY, int[] sides, int sideMinY, int sideMaxY,
            int[] leaves, int leafMinY, int leafMaxY, int[] waterFaces, int waterMinY, int waterMaxY,
            int[] lavaFaces, int lavaMinY, int lavaMaxY,
            int[] blend, int blendMinY, int blendMaxY, int[] rims, int rimMinY, int rimMaxY,
            WaterCells water, short[] plantNotes) {}

    private final Long2ObjectOpenHashMap<GrassColumn> columns = new Long2ObjectOpenHashMap<>();
    /** Per-column-pass scratch, reused: the worker is single-threaded, so one owner is enough. */
    private final GrassColumnBuilder builder = new GrassColumnBuilder();
    private final BlendBuilder blendBuilder = new BlendBuilder();
    private final ConcurrentLinkedQueue<Scan> finished = new ConcurrentLinkedQueue<>();
    /** Poll-phase scratch, reused across frames; render thread only. */
    private final LongArrayList pending = new LongArrayList();
    /** Due times for the single recheck four seconds after a column's first scan. Render thread
     *  only. */
    private static final long RECHECK_NANOS = 4_000_000_000L;
    private final LongArrayList recheckKeys = new LongArrayList();
    private final LongArrayList recheckTimes = new LongArrayList();
    private int recheckHead;
    /** Visibility results, reused; render thread only. */
    private final List<GrassColumn> visibleBlades = new ArrayList<>();
    private final List<GrassColumn> visibleLeaves = new ArrayList<>();
    private final List<GrassColumn> visibleSides = new ArrayList<>();
    private final List<GrassColumn> visibleWater = new ArrayList<>();
    private final List<GrassColumn> visibleLava = new ArrayList<>();
    private final List<GrassColumn> visibleBlend = new ArrayList<>();
    private final List<GrassColumn> visibleRims = new ArrayList<>();
    private IntBuffer upload = MemoryUtil.memAllocInt(4096);
    /** Bumped by clear: results started before the last clear are dropped on arrival. */
    private volatile int generation;
    private int inFlight;
    /** Last column eviction state; see evict. */
    private int lastEvictX = Integer.MIN_VALUE;
    private int lastEvictZ = Integer.MIN_VALUE;
    private int lastEvictRadius = -1;


    int size() {
        return columns.size();
    }

    void markDirty(int chunkX, int chunkZ) {
        // Unknown chunks are ignored; they are scanned when they first enter the radius.
        GrassColumn column = columns.get(ChunkPos.m_45589_(chunkX, chunkZ));
        if (column != null) {
            column.dirty = true;
            column.failures = 0;
        }
    }

    /** Marks every column for a rescan and resets its failure count. */
    void markAllDirty() {
        for (GrassColumn column : columns.values()) {
            column.dirty = true;
            column.failures = 0;
        }
    }

    /** Drops the builder's cached sprites and rescans every column. */
    void onResourcesReloaded() {
        builder.invalidateSprites();
        markAllDirty();
    }

    /** Drops and releases a chunk's column. */
    void remove(int chunkX, int chunkZ) {
        GrassColumn column = columns.remove(ChunkPos.m_45589_(chunkX, chunkZ));
        if (column != null) {
            column.release();
        }
    }

    /** Releases every column and discards scans still in flight. */
    void clear() {
        // Releases the GPU buffers before the map is dropped. Scans still running for these
        // columns fail the check in apply.
        for (GrassColumn column : columns.values()) {
            column.release();
        }
        columns.clear();
        /** Results in flight belong to the cleared state. */
        generation++;
        inFlight = 0;
        finished.clear();
        /** Forces the next evict to run. */
        lastEvictRadius = -1;
    }

    /** Scan radius of the last update, read by veil. */
    private int scanRadius = -1;
    private long lastUpdateNanos;
    /** Debug: chunks further than this many chunks are always veiled, -1 disables. */
    private static final int DEBUG_VEIL = Integer.getInteger("vivsnature.debug.veil", -1);

    /** Marks in mask the loaded chunks whose columns have not been scanned yet, using the scan
     *  radius recorded at the last update. Returns the number of marked chunks, or 0 when no
     *  update ran within the last half second. */
    int veil(ClientLevel level, int camX, int camZ, ByteBuffer mask, int size) {
        // A half-second gap means no current scan radius is known, for example while the renderer
        // is not updating, so nothing is veiled.
        if (scanRadius < 0 || System.nanoTime() - lastUpdateNanos > 500_000_000L) {
            return 0;
        }
        // Keeps the radius inside the mask: with size 64 the radius is at most 31, so dx and dz
        // never wrap onto each other through the mask below.
        int radius = Math.min(scanRadius, size / 2 - 1);
        // r*r + r is used in place of r*r so the disc takes in the edge chunks that a strict r*r
        // test would cut off, matching the disc that update scans.
        int radiusSq = radius * radius + radius;
        int covered = 0;
        /** Inside this inner radius the neighbours of a chunk are not checked. */
        int inset = Math.max(0, radius - 3);
        int insetSq = inset * inset;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dz * dz > radiusSq) {
                    continue;
                }
                int chunkX = camX + dx;
                int chunkZ = camZ + dz;
                GrassColumn column = columns.get(ChunkPos.m_45589_(chunkX, chunkZ));
                /** Debug: distances beyond the limit are veiled even if already scanned. */
                boolean debugOverride = DEBUG_VEIL >= 0 && dx * dx + dz * dz > DEBUG_VEIL * DEBUG_VEIL;
                if (column != null && (column.scanned || column.failures >= MAX_FAILURES) && !debugOverride) {
                    continue;
                }
                if (level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false) == null) {
                    continue;
                }
                // Chunks near the edge of the disc whose neighbours are not all loaded will not be
                // scanned yet by update, so they are left unveiled. Chunks inside the inset skip
                // this per-chunk neighbour check.
                if (dx * dx + dz * dz > insetSq && !neighboursLoaded(level, chunkX, chunkZ)) {
                    continue;
                }
                // The mask index wraps chunk coordinates with & size - 1, which assumes size is a
                // power of two. Coordinates that differ by size share one cell.
                mask.put((chunkZ & size - 1) * size + (chunkX & size - 1), (byte) 255);
                covered++;
            }
        }
        return covered;
    }

    /** Polls finished scans, then submits rebuilds for nearby columns under both caps.
     *  @return columns uploaded this frame, for telemetry */
    int update(ClientLevel level, Vec3 camera, float maxDistance, long budgetNanos) {
        int camX = Mth.m_14107_(camera.f_82479_) >> 4;
        int camZ = Mth.m_14107_(camera.f_82481_) >> 4;
        // One chunk beyond the draw distance in chunks. For example, 100 blocks gives ceil(6.25) +
        // 1 = 8.
        int radius = Mth.m_14167_(maxDistance / 16.0F) + 1;
        long deadline = System.nanoTime() + budgetNanos;
        int applied = 0;
        Scan scan;
        // At least one result is applied per call even with a zero budget, because the deadline is
        // only checked after each apply.
        while ((scan = finished.poll()) != null) {
            if (apply(scan)) {
                applied++;
            }
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        /* Rechecks that are due mark their columns dirty again. */
        while (recheckHead < recheckKeys.size() && System.nanoTime() >= recheckTimes.getLong(recheckHead)) {
            long dueKey = recheckKeys.getLong(recheckHead++);
            GrassRenderer.markDirty(ChunkPos.m_45592_(dueKey), ChunkPos.m_45602_(dueKey));
        }
        // Both lists are cleared once every recheck has fired, so they do not grow across a
        // session. Until then, already-fired entries stay behind the head.
        if (recheckHead > 0 && recheckHead == recheckKeys.size()) {
            recheckKeys.clear();
            recheckTimes.clear();
            recheckHead = 0;
        }

        scanRadius = radius;
        lastUpdateNanos = System.nanoTime();
        // Eviction runs before selection so that columns that just left range are not counted or
        // rescanned.
        evict(camX, camZ, radius);
        if (inFlight >= MAX_IN_FLIGHT) {
            return applied;
        }

        pending.clear();
        int radiusSq = radius * radius + radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dz * dz > radiusSq) {
                    continue;
                }
                long key = ChunkPos.m_45589_(camX + dx, camZ + dz);
                GrassColumn column = columns.get(key);
                // A column with no cache entry yet is always a candidate. An existing column is
                // one only when it is dirty, not already in flight, and under the failure cap.
                if (column == null || column.dirty && !column.inFlight && column.failures < MAX_FAILURES) {
                    pending.add(key);
                }
            }
        }
        if (pending.isEmpty()) {
            return applied;
        }
        pending.sort((a, b) -> Integer.compare(chunkDistanceSq(a, camX, camZ), chunkDistanceSq(b, camX, camZ)));
        for (int i = 0; i < pending.size() && inFlight < MAX_IN_FLIGHT; i++) {
            long key = pending.getLong(i);
            int chunkX = ChunkPos.m_45592_(key);
            int chunkZ = ChunkPos.m_45602_(key);
            LevelChunk chunk = level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false);
            // Scans need the eight neighbouring chunks loaded. Skipped keys stay unsubmitted and
            // are retried on a later frame.
            if (chunk != null && neighboursLoaded(level, chunkX, chunkZ)) {
                submit(level, chunk, key);
            }
        }
        return applied;
    }

    /** True when all eight neighbouring chunks are loaded. */
    private static boolean neighboursLoaded(ClientLevel level, int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && level.m_7726_().m_7587_(chunkX + dx, chunkZ + dz, ChunkStatus.f_62326_, false) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private void submit(ClientLevel level, LevelChunk chunk, long key) {
        GrassColumn column = columns.get(key);
        if (column == null) {
            // A new column starts dirty so that a failed first scan is retried.
            column = new GrassColumn(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            column.dirty = true;
            columns.put(key, column);
        }
        GrassColumn target = column;
        // dirty is cleared before the scan runs, so a markDirty that arrives during the scan sets
        // it again and causes another pass.
        target.dirty = false;
        target.inFlight = true;
        inFlight++;
        // The generation is captured now so that a clear during the scan makes both scan and apply
        // drop the result.
        int scanGeneration = generation;
        WORKER.execute(() -> {
            Scan result;
            try {
                result = scan(level, chunk, key, target, scanGeneration);
            } catch (Throwable anything) {
                /* Stopping here would strand inFlight and stall the cache for good. */
                VivsNature.LOGGER.error("Column scan of chunk {} {} failed",
                        chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, anything);
                result = failed(key, target, scanGeneration);
            }
            // Every submitted task adds exactly one result, failed or not, which is what keeps
            // inFlight balanced in apply.
            finished.add(result);
        });
    }

    /** Runs on the worker thread; uploads nothing, the render thread applies the result. */
    private Scan scan(ClientLevel level, LevelChunk chunk, long key, GrassColumn column, int scanGeneration) {
        // Checks for a clear that happened while the task was queued, so stale chunks are not
        // scanned.
        if (scanGeneration != generation) {
            return failed(key, column, scanGeneration);
        }
        long clock = FrameProfiler.clock();
        try {
            // builder and blendBuilder are only touched on the single worker thread, so no locking
            // is needed.
            GrassColumnBuilder columnBuilder = builder;
            columnBuilder.build(level, chunk);
            BlendBuilder blend = blendBuilder;
            /** Blend geometry is only built while the blend renderer is active. */
            if (BlendRenderer.isActive()) {
                blend.build(level, chunk);
            } else {
                blend.faces().clear();
                blend.rims().clear();
            }
            return new Scan(key, column, scanGeneration, false, copy(columnBuilder.blades()),
                    columnBuilder.bladeMinY(), columnBuilder.bladeMaxY(),
                    copy(columnBuilder.sides()), columnBuilder.sideMinY(), columnBuilder.sideMaxY(),
                    copy(columnBuilder.leaves()), columnBuilder.leafMinY(), columnBuilder.leafMaxY(),
                    copy(columnBuilder.waterFaces()), columnBuilder.waterMinY(), columnBuilder.waterMaxY(),
                    copy(columnBuilder.lavaFaces()), columnBuilder.lavaMinY(), columnBuilder.lavaMaxY(),
                    copy(blend.faces()), blend.minY(), blend.maxY(),
                    copy(blend.rims()), blend.rimMinY(), blend.rimMaxY(),
                    columnBuilder.water(), columnBuilder.plantNotes());
        } catch (RuntimeException exception) {
            /** A change in the world during the scan can throw; the column is retried, so this is
             *  logged at debug level only. */
            VivsNature.LOGGER.debug("Column scan of chunk {} {} interrupted by a change, will repeat",
                    chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, exception);
            return failed(key, column, scanGeneration);
        } finally {
            FrameProfiler.cpu(FrameProfiler.Cpu.BUILD, FrameProfiler.clock() - clock);
        }
    }

    private static Scan failed(long key, GrassColumn column, int scanGeneration) {
        return new Scan(key, column, scanGeneration, true, null, 0, 0, null, 0, 0, null, 0, 0, null, 0, 0,
                null, 0, 0, null, 0, 0, null, 0, 0, null, null);
    }

    /** The builder's buffers are reused by the next scan, so a queued result must be an owned
     *  copy, trimmed to size. */
    private static int[] copy(GrassColumnBuilder.IntList list) {
        return Arrays.copyOf(list.data(), list.size());
    }

    /**
     * Render thread only. A result from before the last clear returns without touching inFlight,
     * because clear already reset the count to zero. Returns true only when geometry was uploaded.
     */
    private boolean apply(Scan scan) {
        if (scan.generation != generation) {
            return false;
        }
        inFlight--;
        GrassColumn column = scan.column;
        column.inFlight = false;
        // A column removed or evicted while its scan ran no longer holds GPU buffers, so nothing
        // is uploaded; its in-flight count is still released above.
        if (columns.get(scan.key) != column) {
            /** Removed or evicted while in flight. */
            return false;
        }
        if (scan.failed) {
            // A failed scan puts the column back in the queue. After MAX_FAILURES failures in a
            // row update stops picking it, and only markDirty or markAllDirty resets the count.
            column.dirty = true;
            column.failures++;
            return false;
        }
        column.failures = 0;
        // Records are three ints each, so a 30-int array uploads 10 records. Blend records are
        // four ints, which is why the blend upload below divides by 4.
        column.blades.upload(staged(scan.blades), scan.blades.length / 3);
        column.setBladeRange(scan.bladeMinY, scan.bladeMaxY);
        column.sides.upload(staged(scan.sides), scan.sides.length / 3);
        column.setSideRange(scan.sideMinY, scan.sideMaxY);
        column.leaves.upload(staged(scan.leaves), scan.leaves.length / 3);
        column.setLeafRange(scan.leafMinY, scan.leafMaxY);
        column.waterFaces.upload(staged(scan.waterFaces), scan.waterFaces.length / 3);
        column.setWaterRange(scan.waterMinY, scan.waterMaxY);
        column.lavaFaces.upload(staged(scan.lavaFaces), scan.lavaFaces.length / 3);
        column.setLavaRange(scan.lavaMinY, scan.lavaMaxY);
        column.blend.upload(staged(scan.blend), scan.blend.length / 4);
        column.setBlendRange(scan.blendMinY, scan.blendMaxY);
        column.rims.upload(staged(scan.rims), scan.rims.length / 3);
        column.setRimRange(scan.rimMinY, scan.rimMaxY);
        /** The flow field is refreshed when the old or new result has water, and on a column's
         *  first scan. */
        if (scan.water != null || column.water != null || !column.scanned) {
            FlowField.markDirty();
        }
        column.water = scan.water;
        /** Plant notes are uploaded when the new or the previous result has them. */
        if (scan.plantNotes != null || column.plantNotes) {
            PlantTint.upload(column.chunkX, column.chunkZ, scan.plantNotes);
            column.plantNotes = scan.plantNotes != null;
        }
        // Only the first successful scan of a column queues a recheck, so each column is rescanned
        // at most once by this path. Entries are appended in due-time order, which lets update
        // drain them from the head.
        if (!column.scanned) {
            recheckKeys.add(scan.key);
            recheckTimes.add(System.nanoTime() + RECHECK_NANOS);
        }
        column.scanned = true;
        return true;
    }

    /** Adds the water of every scanned column within radius chunks (a square) of the centre to
     *  the out list. */
    void collectWater(int centerChunkX, int centerChunkZ, int radius, List<FlowField.ColumnWater> out) {
        for (GrassColumn column : columns.values()) {
            if (column.scanned && Math.abs(column.chunkX - centerChunkX) <= radius
                    && Math.abs(column.chunkZ - centerChunkZ) <= radius) {
                out.add(new FlowField.ColumnWater(column.chunkX, column.chunkZ, column.water));
            }
        }
    }

    /**
     * Returns the one shared buffer, so its contents last only until the next staged call. Each
     * upload must consume it before the next array is staged. When the buffer grows it at least
     * doubles, for example from 4096 ints to 8192 for a 5000-int array.
     */
    private IntBuffer staged(int[] records) {
        if (records.length > upload.capacity()) {
            MemoryUtil.memFree(upload);
            upload = MemoryUtil.memAllocInt(Math.max(records.length, upload.capacity() * 2));
        }
        upload.clear();
        upload.put(records);
        upload.flip();
        return upload;
    }

    private void evict(int camX, int camZ, int radius) {
        /** Only runs when the camera chunk or the radius changed since the last eviction. */
        if (camX == lastEvictX && camZ == lastEvictZ && radius == lastEvictRadius) {
            return;
        }
        lastEvictX = camX;
        lastEvictZ = camZ;
        lastEvictRadius = radius;
        // Keeping a margin beyond the scan radius keeps columns at the edge from being evicted and
        // rebuilt as the camera moves back and forth across a chunk border.
        int keep = radius + 2;
        ObjectIterator<GrassColumn> iterator = columns.values().iterator();
        while (iterator.hasNext()) {
            GrassColumn column = iterator.next();
            /** Keeps a square two chunks beyond the scan radius. */
            if (Math.abs(column.chunkX - camX) > keep || Math.abs(column.chunkZ - camZ) > keep) {
                column.release();
                iterator.remove();
            }
        }
    }

    private static int chunkDistanceSq(long key, int camX, int camZ) {
        int dx = ChunkPos.m_45592_(key) - camX;
        int dz = ChunkPos.m_45602_(key) - camZ;
        return dx * dx + dz * dz;
    }

    /** Columns with blades the density curve still draws at their distance, nearest first;
     *  render thread only. */
    List<GrassColumn> collectBlades(Vec3 camera, Frustum frustum, DensityCurve curve) {
        visibleBlades.clear();
        for (GrassColumn column : columns.values()) {
            if (column.bladeBounds == null) {
                continue;
            }
            /** Distance to the nearest point of the column's blade range. */
            double nearestSq = column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.bladeMinY, column.bladeMaxY);
            int blades = curve.bladesToDraw(Math.sqrt(nearestSq));
            if (blades <= 0) {
                continue;
            }
            /** Culled columns keep their last distance, which is only read for columns drawn this
             *  frame. */
            if (frustum == null || frustum.m_113029_(column.bladeBounds)) {
                column.bladeDistanceSq = nearestSq;
                column.drawBlades = blades;
                column.drawSegments = segmentsFor(nearestSq);
                visibleBlades.add(column);
            }
        }
        // Sorted by the distances just set, all of which belong to columns visible this frame.
        visibleBlades.sort(Comparator.comparingDouble(column -> column.bladeDistanceSq));
        return visibleBlades;
    }

    /** Columns with leaf cards the leaf curve still draws at their distance, nearest first;
     *  render thread only. */
    List<GrassColumn> collectLeaves(Vec3 camera, Frustum frustum, LeafCurve curve) {
        visibleLeaves.clear();
        for (GrassColumn column : columns.values()) {
            if (column.leafBounds == null) {
                continue;
            }
            double nearestSq = column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.leafMinY, column.leafMaxY);
            int cards = curve.cardsToDraw(Math.sqrt(nearestSq));
            if (cards <= 0) {
                continue;
            }
            if (frustum == null || frustum.m_113029_(column.leafBounds)) {
                column.leafDistanceSq = nearestSq;
                column.drawCards = cards;
                visibleLeaves.add(column);
            }
        }
        visibleLeaves.sort(Comparator.comparingDouble(column -> column.leafDistanceSq));
        return visibleLeaves;
    }

    /** Visible columns with side faces within maxDistance; render thread only, unordered. */
    List<GrassColumn> collectSides(Vec3 camera, Frustum frustum, double maxDistance) {
        visibleSides.clear();
        double maxSq = maxDistance * maxDistance;
        for (GrassColumn column : columns.values()) {
            if (column.sideBounds == null) {
                continue;
            }
            if (column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.sideMinY, column.sideMaxY) > maxSq || !frustum.m_113029_(column.sideBounds)) {
                continue;
            }
            visibleSides.add(column);
        }
        return visibleSides;
    }

    /** Visible columns with water faces, sorted nearest first. */
    List<GrassColumn> collectWaterFaces(Vec3 camera, Frustum frustum) {
        visibleWater.clear();
        for (GrassColumn column : columns.values()) {
            // Culling happens before the distance is computed, so water distances are only fresh
            // for columns in this frame's list.
            if (column.waterBounds == null || !frustum.m_113029_(column.waterBounds)) {
                continue;
            }
            column.waterDistanceSq = column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.waterMinY, column.waterMaxY);
            visibleWater.add(column);
        }
        visibleWater.sort(Comparator.comparingDouble(column -> column.waterDistanceSq));
        return visibleWater;
    }

    /** Visible columns with rim quads within maxDistance; render thread only, unordered. */
    List<GrassColumn> collectRims(Vec3 camera, Frustum frustum, double maxDistance) {
        visibleRims.clear();
        double maxSq = maxDistance * maxDistance;
        for (GrassColumn column : columns.values()) {
            if (column.rimBounds == null) {
                continue;
            }
            if (column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.rimMinY, column.rimMaxY) > maxSq || !frustum.m_113029_(column.rimBounds)) {
                continue;
            }
            visibleRims.add(column);
        }
        return visibleRims;
    }

    /** Visible columns with blend faces within maxDistance; render thread only, unordered. */
    List<GrassColumn> collectBlend(Vec3 camera, Frustum frustum, double maxDistance) {
        visibleBlend.clear();
        double maxSq = maxDistance * maxDistance;
        for (GrassColumn column : columns.values()) {
            if (column.blendBounds == null) {
                continue;
            }
            if (column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.blendMinY, column.blendMaxY) > maxSq || !frustum.m_113029_(column.blendBounds)) {
                continue;
            }
            visibleBlend.add(column);
        }
        return visibleBlend;
    }

    /** Visible columns with lava faces, sorted nearest first. */
    List<GrassColumn> collectLavaFaces(Vec3 camera, Frustum frustum) {
        visibleLava.clear();
        for (GrassColumn column : columns.values()) {
            if (column.lavaBounds == null || !frustum.m_113029_(column.lavaBounds)) {
                continue;
            }
            column.lavaDistanceSq = column.nearestDistanceSq(camera.f_82479_, camera.f_82480_, camera.f_82481_,
                    column.lavaMinY, column.lavaMaxY);
            visibleLava.add(column);
        }
        visibleLava.sort(Comparator.comparingDouble(column -> column.lavaDistanceSq));
        return visibleLava;
    }

    private static int segmentsFor(double distanceSq) {
        for (int i = 0; i < LOD_DISTANCES.length; i++) {
            // Squared distances are compared against squared bands, for example 28 squared is 784.
            if (distanceSq < LOD_DISTANCES[i] * LOD_DISTANCES[i]) {
                return LOD_SEGMENTS[i];
            }
        }
        return LOD_SEGMENTS[LOD_SEGMENTS.length - 1];
    }
}
