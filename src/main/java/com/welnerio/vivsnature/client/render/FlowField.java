package com.welnerio.vivsnature.client.render;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.system.MemoryUtil;

/**
 * The water flow field that moves the water shaders.
 *
 * For a 512×512 block window around the camera, a background thread computes, from the loaded water
 * columns, a downhill current, the distance to the shore and how open the water is. The result is a
 * four-channel RGBA texture, and each new result is blended in over several steps so it never pops.
 */
public final class FlowField {

  /** Texture edge in blocks; the texture wraps on the same period. */
  public static final int SIZE = 512;
  /** {@code SIZE - 1}: for wrapping texel indices. */
  public static final int MASK = SIZE - 1;

  /** Width of the shore fade on every water surface, in blocks. */
  public static final float SHORE_RANGE = 8.0F;

  private static final int CELLS = SIZE * SIZE;

  // --- cell kinds ------------------------------------------------------------------------------

  private static final byte UNKNOWN = 0;  // not loaded; painted as shore.
  private static final byte LAND = 1;
  private static final byte WATER = 2;

  private static final int[] NEIGHBOUR_X = {1, -1, 0, 0, 1, 1, -1, -1};
  private static final int[] NEIGHBOUR_Z = {0, 0, 1, -1, 1, -1, 1, -1};
  private static final int STRAIGHT = 10;
  private static final int DIAGONAL = 14;

  /**
   * Base potential for low water at the edge of the known area.
   * Far above any path cost, so a real drop nearby always wins.
   */
  private static final int EXIT_BASE = 20_000_000;
  /** Spread of that potential by virtual altitude. */
  private static final int EXIT_SPAN = 10_000_000;

  // --- rasterisation ---------------------------------------------------------------------------

  /** Half-width at and below which water counts as a channel. */
  private static final float CHANNEL_HALF_WIDTH = 5.0F;
  /** Half-width at which water counts as fully open. */
  private static final float OPEN_HALF_WIDTH = 11.0F;
  /** Current speed in river channels and narrow water. */
  private static final float RIVER_SPEED = 0.7F;
  /** Radius of the neighbourhood searched by {@link #largestNearby}. */
  private static final int WIDTH_PROBE = 12;

  // --- scheduling and blending -----------------------------------------------------------------

  private static final int BLEND_STEPS = 12;
  private static final long MIN_INTERVAL_NANOS = 750_000_000L;
  private static final int RECENTER_DISTANCE = 48;

  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "vivsnature-flow");
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  });

  private static int textureId;

  // State: render thread, plus `running` and `finished`, which the worker writes.
  private static boolean dirty = true;
  /**
   * Written by the worker and read by tick. Being volatile makes a finished array visible once its
   * contents are complete.
   */
  private static volatile boolean running;
  private static volatile byte[] finished;
  /** Bumped by reset, so a computation started for an older level drops its result. */
  private static volatile int generation;
  private static long lastStart;
  /**
   * Integer.MIN_VALUE makes the first tick always see a recenter distance above 48.
   */
  private static int centerX = Integer.MIN_VALUE;
  private static int centerZ = Integer.MIN_VALUE;
  /**
   * Everything except the volatile fields is touched only on the render thread.
   */
  private static byte[] from = stillWater();
  private static byte[] target;
  private static int blendStep = BLEND_STEPS;
  private static int frame;
  private static ByteBuffer staging;
  private static byte[] mixed;

  private FlowField() {
  }

  /**
   * GL texture id of the field, creating it on first use.
   */
  public static int textureId() {
    // The id is created lazily, because GL calls need the render thread and a live context.
    if (textureId == 0) {
      textureId = TextureUtil.generateTextureId();
      upload(from);
    }
    return textureId;
  }

  private static byte[] stillWater() {
    byte[] pixels = new byte[CELLS * 4];
    for (int i = 0; i < CELLS; i++) {
      pixels[i * 4] = (byte) 128;      // red   — flow along X, neutral
      pixels[i * 4 + 1] = (byte) 128;  // green — flow along Z, neutral
      pixels[i * 4 + 2] = (byte) 255;  // blue  — shore fade
      pixels[i * 4 + 3] = (byte) 255;  // alpha — open water
    }
    return pixels;
  }

  private static void upload(byte[] pixels) {
    // The off-heap staging buffer is allocated once and reused for every upload.
    if (staging == null) {
      staging = MemoryUtil.memAlloc(CELLS * 4);
    }
    staging.clear();
    staging.put(pixels);
    staging.flip();

    RenderSystem.bindTexture(textureId);
    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
    // There is only one mip level, so linear filtering needs no mipmaps to be complete.
    GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
    // Rows are tightly packed bytes. Reset unpack state could otherwise skew the upload.
    GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
    GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
    GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
    GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
    GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, SIZE, SIZE, 0,
        GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, staging);
  }

  /** Mark the field stale; it recomputes once the rate limit allows. */
  public static void markDirty() {
    dirty = true;
  }

  /** Drop everything - a new level starts from still water. */
  static void reset() {
    generation++;
    dirty = true;
    finished = null;
    target = null;
    blendStep = BLEND_STEPS;
    centerX = Integer.MIN_VALUE;
    // Stale pixels are uploaded again at once, even before the next computation.
    from = stillWater();
    if (textureId != 0) {
      upload(from);
    }
  }

  /**
   * Install finished results, advance the blend, and start the next computation when the field is
   * stale and at least {@link #MIN_INTERVAL_NANOS} have passed since the last one started.
   */
  static void tick(GrassColumnCache cache, ClientLevel level, Vec3 camera) {
    textureId();
    frame++;

    byte[] result = finished;
    // A new result is taken up only once the running blend has finished, so blends never cut each
    // other short.
    if (result != null && blendStep >= BLEND_STEPS) {
      finished = null;
      target = result;
      blendStep = 0;
    }
    if (target != null && blendStep < BLEND_STEPS && (frame & 1) == 0) {
      // Blend on every other call only, which halves the upload traffic.
      blendStep++;
      if (blendStep >= BLEND_STEPS) {
        from = target;
        target = null;
        upload(from);
      } else {
        upload(mix(from, target, blendStep / (float) BLEND_STEPS));
      }
    }

    int camX = Mth.m_14107_(camera.f_82479_);
    int camZ = Mth.m_14107_(camera.f_82481_);
    if (Math.abs(camX - centerX) > RECENTER_DISTANCE || Math.abs(camZ - centerZ) > RECENTER_DISTANCE) {
      dirty = true;
    }

    long now = System.nanoTime();
    // A new computation waits while one is running, a result is waiting, or a blend is in
    // progress. This keeps only one result pending at a time.
    if (!dirty || running || finished != null || target != null || now - lastStart < MIN_INTERVAL_NANOS) {
      return;
    }

    // Gather the columns under the window on this thread.
    List<ColumnWater> columns = new ArrayList<>();
    // The camera block is shifted into chunk coordinates, with a chunk radius of 16, which covers
    // the 512-block window.
    cache.collectWater(camX >> 4, camZ >> 4, 16, columns);
    Input input = new Input(camX, camZ, level.m_5736_(), NatureConfig.RIVER_ALTITUDE.get(), columns);

    // These are written before the task is queued. The worker only reads the immutable Input.
    dirty = false;
    running = true;
    lastStart = now;
    centerX = camX;
    centerZ = camZ;
    int startedIn = generation;
    WORKER.execute(() -> {
      try {
        byte[] computed = compute(input);
        if (startedIn == generation) {
          finished = computed;
        }
      } catch (RuntimeException exception) {
        // Log and carry on; a later tick may try again.
        VivsNature.LOGGER.error("Could not compute the water flow field", exception);
      } finally {
        // This is cleared in finally, so a failed run still lets later ticks schedule new work.
        running = false;
      }
    });
  }

  /**
   * This reuses one buffer, so the result is only valid until the next call.
   */
  private static byte[] mix(byte[] a, byte[] b, float t) {
    if (mixed == null) {
      mixed = new byte[CELLS * 4];
    }
    // The weight runs from 0 to 256 in fixed point, so each byte becomes x + (y - x) * w / 256
    // with no float work per byte.
    int weight = Math.round(t * 256.0F);
    for (int i = 0; i < mixed.length; i++) {
      int x = a[i] & 0xFF;
      int y = b[i] & 0xFF;
      mixed[i] = (byte) (x + ((y - x) * weight >> 8));
    }
    return mixed;
  }

  /** Water surfaces of one chunk. */
  record ColumnWater(int chunkX, int chunkZ, WaterCells cells) {
  }

  private record Input(int centerX, int centerZ, int seaLevel, int riverAltitude, List<ColumnWater> columns) {
  }

  // --- computation -----------------------------------------------------------------------------

  private static byte[] compute(Input input) {
    int minX = input.centerX - SIZE / 2;
    int minZ = input.centerZ - SIZE / 2;

    // Flood 1: decode every column's surface grid into the window.

    byte[] kind = new byte[CELLS];
    short[] height = new short[CELLS];
    byte[] flags = new byte[CELLS];
    byte[] vanillaX = new byte[CELLS];
    byte[] vanillaZ = new byte[CELLS];

    for (ColumnWater column : input.columns) {
      // Chunk coordinates are shifted by 4 into block coordinates and taken relative to the window
      // corner. Parts outside the window are skipped.
      int baseX = (column.chunkX << 4) - minX;
      int baseZ = (column.chunkZ << 4) - minZ;
      WaterCells cells = column.cells;
      for (int z = 0; z < 16; z++) {
        int gridZ = baseZ + z;
        if (gridZ < 0 || gridZ >= SIZE) {
          continue;
        }
        for (int x = 0; x < 16; x++) {
          int gridX = baseX + x;
          if (gridX < 0 || gridX >= SIZE) {
            continue;
          }
          int index = gridZ * SIZE + gridX;
          int cell = z * 16 + x;
          // A null chunk grid, or the NONE marker, means the column has no water
          // surface and counts as land.
          if (cells == null || cells.surfaceY[cell] == WaterCells.NONE) {
            kind[index] = LAND;
          } else {
            kind[index] = WATER;
            height[index] = cells.surfaceY[cell];
            flags[index] = cells.flags[cell];
            vanillaX[index] = cells.flowX[cell];
            vanillaZ[index] = cells.flowZ[cell];
          }
        }
      }
    }

    // Flood 2: distance from shore, width of the surrounding water, and the strongest nearby river channel.

    float[] shore = shoreDistance(kind);
    // The shore distance doubles as the half-width of the water. Each cell takes the widest water
    // within 12 blocks.
    float[] halfWidth = largestNearby(kind, shore);
    float[] river = new float[CELLS];
    for (int i = 0; i < CELLS; i++) {
      river[i] = kind[i] == WATER && (flags[i] & WaterCells.RIVER) != 0 ? 1.0F : 0.0F;
    }
    // Any river-flagged cell within 12 blocks marks a cell as river.
    river = largestNearby(kind, river);

    // Flood 3: potential draining to the nearest exit.

    int[] potential = potential(input, kind, height, flags, minX, minZ);

    // Downhill directions, smoothed by a box blur.

    float[] flowX = new float[CELLS];
    float[] flowZ = new float[CELLS];
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        int index = z * SIZE + x;
        // Water the flood never reached keeps a zero current.
        if (kind[index] != WATER || potential[index] == Integer.MAX_VALUE) {
          continue;
        }
        float sumX = 0.0F;
        float sumZ = 0.0F;
        for (int n = 0; n < 8; n++) {
          int nx = x + NEIGHBOUR_X[n];
          int nz = z + NEIGHBOUR_Z[n];
          if (nx < 0 || nx >= SIZE || nz < 0 || nz >= SIZE) {
            continue;
          }
          int neighbour = nz * SIZE + nx;
          if (kind[neighbour] != WATER || potential[neighbour] == Integer.MAX_VALUE) {
            continue;
          }
          // The potential difference is clamped to ±20 so that a jump next to an exit (for example
          // 0 beside an edge exit) cannot swamp the blurred direction, then divided by the step
          // length.
          float drop = Mth.m_14045_(potential[index] - potential[neighbour], -20, 20) / (float) (n < 4 ? STRAIGHT : DIAGONAL);
          sumX += NEIGHBOUR_X[n] * drop;
          sumZ += NEIGHBOUR_Z[n] * drop;
        }
        flowX[index] = sumX;
        flowZ[index] = sumZ;
      }
    }
    blur(kind, flowX);
    blur(kind, flowZ);

    // Assemble the texture.

    byte[] pixels = new byte[CELLS * 4];
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        int index = z * SIZE + x;

        float outX = 0.0F;
        float outZ = 0.0F;

        float shoreValue = 0.0F;
        float open = 1.0F;
        if (kind[index] == WATER) {
          shoreValue = Mth.m_14036_(shore[index] / SHORE_RANGE, 0.0F, 1.0F);
          open = Mth.m_14036_((halfWidth[index] - CHANNEL_HALF_WIDTH) / (OPEN_HALF_WIDTH - CHANNEL_HALF_WIDTH), 0.0F, 1.0F);

          // OCEAN cells are always drawn as open water. FLOWING copies the stored flow. All
          // other water takes the computed downhill current.
          if ((flags[index] & WaterCells.OCEAN) != 0) {
            open = 1.0F;
          } else if ((flags[index] & WaterCells.FLOWING) != 0) {
            outX = vanillaX[index] / 127.0F;
            outZ = vanillaZ[index] / 127.0F;
          } else {
            float length = Mth.m_14116_(flowX[index] * flowX[index] + flowZ[index] * flowZ[index]);
            // Below this length the direction is too weak to trust, so the cell stays still rather
            // than taking on noise.
            if (length > 0.05F) {
              // River channels keep full speed; elsewhere the current fades as the water opens up.
              float widthFactor = river[index] > 0.5F ? 1.0F : 1.0F - open;
              // Slower within two blocks of the shore.
              float speed = RIVER_SPEED * widthFactor * Mth.m_14179_(Mth.m_14036_(shore[index] / 2.0F, 0.0F, 1.0F), 0.45F, 1.0F);
              outX = flowX[index] / length * speed;
              outZ = flowZ[index] / length * speed;
            }
          }
        } else if (kind[index] == UNKNOWN) {
          shoreValue = 1.0F;
        }

        int worldX = minX + x;
        int worldZ = minZ + z;
        // Texels are placed by world position modulo SIZE, not window position, so the texture
        // lines up with the repeat wrap however far the window moves. For example, world X 515
        // goes to texel column 3.
        int texel = (((worldZ & MASK) * SIZE) + (worldX & MASK)) * 4;
        // A current in [-1, 1] maps to 1..255, with 128 as still water, the same neutral value
        // that stillWater() writes.
        pixels[texel] = (byte) Math.round(outX * 127.0F + 128.0F);
        pixels[texel + 1] = (byte) Math.round(outZ * 127.0F + 128.0F);
        pixels[texel + 2] = (byte) Math.round(shoreValue * 255.0F);
        pixels[texel + 3] = (byte) Math.round(open * 255.0F);
      }
    }
    return pixels;
  }

  /** Two-pass chamfer distance to the nearest land cell (unknown cells are not land). */
  private static float[] shoreDistance(byte[] kind) {
    // Water not reachable from land keeps this value, so its shore fade clamps to 1.
    float far = 1.0e6F;
    float diagonal = 1.4142F;
    float[] distance = new float[CELLS];
    for (int i = 0; i < CELLS; i++) {
      // Unknown cells are not seeds, so the edge of the loaded area does not read as shore here.
      distance[i] = kind[i] == LAND ? 0.0F : far;
    }
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        int i = z * SIZE + x;
        float d = distance[i];
        if (x > 0) {
          d = Math.min(d, distance[i - 1] + 1.0F);
        }
        if (z > 0) {
          d = Math.min(d, distance[i - SIZE] + 1.0F);
          if (x > 0) {
            d = Math.min(d, distance[i - SIZE - 1] + diagonal);
          }
          if (x < SIZE - 1) {
            d = Math.min(d, distance[i - SIZE + 1] + diagonal);
          }
        }
        distance[i] = d;
      }
    }
    for (int z = SIZE - 1; z >= 0; z--) {
      for (int x = SIZE - 1; x >= 0; x--) {
        int i = z * SIZE + x;
        float d = distance[i];
        if (x < SIZE - 1) {
          d = Math.min(d, distance[i + 1] + 1.0F);
        }
        if (z < SIZE - 1) {
          d = Math.min(d, distance[i + SIZE] + 1.0F);
          if (x < SIZE - 1) {
            d = Math.min(d, distance[i + SIZE + 1] + diagonal);
          }
          if (x > 0) {
            d = Math.min(d, distance[i + SIZE - 1] + diagonal);
          }
        }
        distance[i] = d;
      }
    }
    return distance;
  }

  /** Largest {@code values} over the neighbouring water cells, within {@link #WIDTH_PROBE} on each axis. */
  private static float[] largestNearby(byte[] kind, float[] values) {
    float[] rows = new float[CELLS];
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        float max = 0.0F;
        // Only water cells feed the row pass. The column pass reads those row maxima without
        // checking the kind again.
        for (int dx = -WIDTH_PROBE; dx <= WIDTH_PROBE; dx++) {
          int nx = x + dx;
          if (nx >= 0 && nx < SIZE && kind[z * SIZE + nx] == WATER) {
            max = Math.max(max, values[z * SIZE + nx]);
          }
        }
        rows[z * SIZE + x] = max;
      }
    }
    float[] result = new float[CELLS];
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        float max = 0.0F;
        for (int dz = -WIDTH_PROBE; dz <= WIDTH_PROBE; dz++) {
          int nz = z + dz;
          if (nz >= 0 && nz < SIZE) {
            max = Math.max(max, rows[nz * SIZE + x]);
          }
        }
        result[z * SIZE + x] = max;
      }
    }
    return result;
  }

  /**
   * Flood the potential field from every exit at once.
   *
   * <p>Exits with potential zero are water cells with a lower water neighbour, FLOWING cells, and low
   * OCEAN cells. Low cells at the edge of the known water become exits at {@link #EXIT_BASE} plus a
   * share of {@link #EXIT_SPAN} taken from the virtual altitude. From there the flood only climbs to
   * neighbours at the same height or higher, adding the step cost.</p>
   */
  private static int[] potential(Input input, byte[] kind, short[] height, byte[] flags, int minX, int minZ) {
    int[] potential = new int[CELLS];
    Arrays.fill(potential, Integer.MAX_VALUE);
    LongHeapPriorityQueue queue = new LongHeapPriorityQueue();

    // Water at or below sea level plus the configured river altitude counts as low.
    int lowLimit = input.seaLevel + input.riverAltitude;
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        int index = z * SIZE + x;
        if (kind[index] != WATER) {
          continue;
        }
        boolean low = height[index] <= lowLimit;
        int start = Integer.MAX_VALUE;
        // FLOWING cells, and low OCEAN cells, are exits at zero. Other cells become exits
        // only if a side neighbour is lower water, or if they are low and touch the window edge or
        // unloaded cells.
        if ((flags[index] & WaterCells.FLOWING) == 0 && (!low || (flags[index] & WaterCells.OCEAN) == 0)) {
          boolean edge = false;
          for (int n = 0; n < 4; n++) {
            int nx = x + NEIGHBOUR_X[n];
            int nz = z + NEIGHBOUR_Z[n];
            if (nx < 0 || nx >= SIZE || nz < 0 || nz >= SIZE) {
              edge = true;
            } else if (kind[nz * SIZE + nx] == WATER && height[nz * SIZE + nx] < height[index]) {
              start = 0;
            } else if (kind[nz * SIZE + nx] == UNKNOWN) {
              edge = true;
            }
          }
          if (start != 0 && edge && low) {
            // Edge exits start at 20,000,000 to 30,000,000, far above any real path cost, so water
            // near a known lower neighbour drains there and not to the edge. Among edge exits, the
            // lower virtual altitude wins.
            start = EXIT_BASE + (int) (virtualAltitude(minX + x, minZ + z) * EXIT_SPAN);
          }
        } else {
          start = 0;
        }
        if (start != Integer.MAX_VALUE) {
          potential[index] = start;
          // Value in the high bits orders the queue; the cell index in the low twenty bits carries it.
          queue.enqueue((long) start << 20 | index);
        }
      }
    }

    while (!queue.isEmpty()) {
      long entry = queue.dequeueLong();
      // The mask keeps twenty bits, which holds any index below CELLS (262,144 needs 18 bits). The
      // value sits above them, so the heap orders by potential first.
      int index = (int) (entry & 0xFFFFF);
      int value = (int) (entry >>> 20);
      // A cell can be queued several times as its potential drops; entries above the stored value
      // are stale and skipped.
      if (value > potential[index]) {
        continue;
      }
      int x = index % SIZE;
      int z = index / SIZE;
      for (int n = 0; n < 8; n++) {
        int nx = x + NEIGHBOUR_X[n];
        int nz = z + NEIGHBOUR_Z[n];
        if (nx < 0 || nx >= SIZE || nz < 0 || nz >= SIZE) {
          continue;
        }
        int neighbour = nz * SIZE + nx;
        // The flood only climbs: it never moves from a cell to a lower neighbour, so each cell's
        // potential measures the path up from an exit at or below it.
        if (kind[neighbour] != WATER || height[neighbour] < height[index]) {
          continue;
        }
        // Straight steps cost 10 and diagonal ones 14, about ten times 1 and the square root of 2,
        // which keeps diagonal paths from looking cheaper than they are.
        int next = value + (n < 4 ? STRAIGHT : DIAGONAL);
        if (next < potential[neighbour]) {
          potential[neighbour] = next;
          queue.enqueue((long) next << 20 | neighbour);
        }
      }
    }
    return potential;
  }

  /** 5×5 box sum over (and within) the water cells. */
  private static void blur(byte[] kind, float[] field) {
    float[] rows = new float[CELLS];
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        // Non-water cells keep their original value, which is zero for the flow arrays.
        if (kind[z * SIZE + x] != WATER) {
          continue;
        }
        float sum = 0.0F;
        for (int dx = -2; dx <= 2; dx++) {
          int nx = x + dx;
          if (nx >= 0 && nx < SIZE && kind[z * SIZE + nx] == WATER) {
            sum += field[z * SIZE + nx];
          }
        }
        rows[z * SIZE + x] = sum;
      }
    }
    for (int z = 0; z < SIZE; z++) {
      for (int x = 0; x < SIZE; x++) {
        if (kind[z * SIZE + x] != WATER) {
          continue;
        }
        float sum = 0.0F;
        for (int dz = -2; dz <= 2; dz++) {
          int nz = z + dz;
          if (nz >= 0 && nz < SIZE && kind[nz * SIZE + x] == WATER) {
            sum += rows[nz * SIZE + x];
          }
        }
        field[z * SIZE + x] = sum;
      }
    }
  }

  // --- virtual altitude: deterministic noise ---------------------------------------------------

  /** Deterministic noise altitude in [0, 1]. */
  private static float virtualAltitude(int x, int z) {
    return 0.65F * valueNoise(x / 420.0F, z / 420.0F, 1) + 0.35F * valueNoise(x / 170.0F, z / 170.0F, 2);
  }

  private static float valueNoise(float x, float z, int salt) {
    int x0 = Mth.m_14143_(x);
    int z0 = Mth.m_14143_(z);
    float tx = x - x0;
    float tz = z - z0;
    // Smoothstep easing hides the grid lines between lattice points.
    tx = tx * tx * (3.0F - 2.0F * tx);
    tz = tz * tz * (3.0F - 2.0F * tz);
    float a = lattice(x0, z0, salt);
    float b = lattice(x0 + 1, z0, salt);
    float c = lattice(x0, z0 + 1, salt);
    float d = lattice(x0 + 1, z0 + 1, salt);
    return Mth.m_14179_(tz, Mth.m_14179_(tx, a, b), Mth.m_14179_(tx, c, d));
  }

  private static float lattice(int x, int z, int salt) {
    // The integer multiplies wrap, and that wrap is part of the hash, so results stay the same on
    // every run.
    int h = x * 374761393 + z * 668265263 + salt * 1442695041;
    h = (h ^ (h >>> 13)) * 1274126177;
    h ^= h >>> 16;
    // The low 24 bits give a float in [0, 1) with no rounding loss.
    return (h & 0xFFFFFF) / (float) 0x1000000;
  }
}
