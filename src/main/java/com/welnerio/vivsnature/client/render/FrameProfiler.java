package com.welnerio.vivsnature.client.render;

import com.welnerio.vivsnature.NatureConfig;
import com.welnerio.vivsnature.VivsNature;

import java.util.Arrays;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * Measures the frame's GPU passes with timestamp queries, read back several frames later so
 * the card is never waited on, and the CPU stages the mod reports.
 *
 * <p>Everything hangs off one switch: the {@code PROFILER} config value, or its forced twin
 * {@code -Dvivsnature.debug.profile=true}. With the switch off nothing is measured or logged.
 */
public final class FrameProfiler {
	/** Where the frame's GPU commands stand. */
	public enum Mark {
		LEVEL_START, SKY_START, SKY_END, GRASS_START, SIDES_END, BLADES_END, LEAVES_END,
		WATER_START, WATER_END, CLOUDS_START, CLOUDS_END, LEVEL_END
	}

	/** CPU stages, accounted in total and per frame. */
	public enum Cpu {
		SCAN, BUILD, LIGHT, FLOW, PACK
	}

	/** Display names, in {@link #SPANS} order. */
	private static final String[] SPAN_NAMES = {
		"level", "sky light", "grass sides", "blades", "leaf cards", "water", "clouds"
	};

	/** The GPU spans worth reporting: start and end mark of each pass. */
	private static final Mark[][] SPANS = {
		{Mark.LEVEL_START, Mark.LEVEL_END},
		{Mark.SKY_START, Mark.SKY_END},
		{Mark.GRASS_START, Mark.SIDES_END},
		{Mark.SIDES_END, Mark.BLADES_END},
		{Mark.BLADES_END, Mark.LEAVES_END},
		{Mark.WATER_START, Mark.WATER_END},
		{Mark.CLOUDS_START, Mark.CLOUDS_END}
	};

	private static final int FRAMES = 4;
	private static final int MARKS = Mark.values().length;
	private static final long WINDOW_NANOS = 1_000_000_000L;

	private static final boolean FORCED = Boolean.getBoolean("vivsnature.debug.profile");

	/**
	 * Allocated lazily on the first active frame and never deleted; one row of query names per
	 * slot in flight.
	 */
	private static int[][] queries;
	private static final boolean[][] ISSUED = new boolean[FRAMES][MARKS];
	private static final long[] TIMES = new long[MARKS];
	/**
	 * Null until the first frame, because GL capabilities can only be read with a current context.
	 */
	private static Boolean supported;
	private static boolean active;
	private static int frame;
	private static int slot;

	private static long windowStart;
	private static int windowFrames;
	private static long lastFrameStart;
	private static long frameNanosMax;
	private static final long[] SPAN_SUM = new long[SPANS.length];
	private static final long[] SPAN_MAX = new long[SPANS.length];
	private static int spanFrames;
	private static final long[] CPU_SUM = new long[Cpu.values().length];
	private static final long[] CPU_MAX = new long[Cpu.values().length];
	/** This frame's CPU time per stage, for catching the window's outliers. */
	private static final long[] CPU_FRAME = new long[Cpu.values().length];
	private static int columnsScanned, lightColumns;

	private static String summary = "";

	private FrameProfiler() {
	}

	private static boolean wanted() {
		return FORCED || (NatureConfig.isLoaded() && NatureConfig.PROFILER.get());
	}

	/** Whether the measurement is live this frame. */
	public static boolean isActive() {
		return active;
	}

	/** The last window's numbers, or the empty string. */
	public static String summary() {
		return active ? summary : "";
	}

	/** Once per frame, ahead of everything the frame draws. */
	public static void beginFrame() {
		// Checked once; a context without OpenGL 3.3 keeps the profiler off for the whole session.
		if (supported == null) supported = GL.getCapabilities().OpenGL33;
		boolean now = supported && wanted();
		if (now != active) {
			active = now;
			// Zero forces the next active frame to start a fresh window rather than measure across
			// the pause.
			windowStart = 0;
			// samples half gathered across the switch are worth less than none
			for (boolean[] written : ISSUED) Arrays.fill(written, false);
		}
		if (!active) return;

		if (queries == null) {
			queries = new int[FRAMES][MARKS];
			for (int[] frameQueries : queries) GL15C.glGenQueries(frameQueries);
		}

		long t = System.nanoTime();
		if (windowStart == 0) {
			resetWindow(t);
		} else {
			long frameTime = t - lastFrameStart;
			frameNanosMax = Math.max(frameNanosMax, frameTime);
			windowFrames++;
			// Includes this frame, so one long frame raises the average it is compared with.
			long average = (t - windowStart) / windowFrames;
			// log a frame far slower than the window's average, with this frame's CPU stages
			if (frameTime > 25_000_000 && frameTime > average * 3) {
				VivsNature.LOGGER.info("[profiler] slow frame: {} ms (average {} ms) | "
						+ "this frame on the render thread: columns {} ms, sky light upload {} ms, "
						+ "flow {} ms; scan thread meanwhile {} ms",
						ms(frameTime), ms(average),
						ms(CPU_FRAME[Cpu.SCAN.ordinal()]), ms(CPU_FRAME[Cpu.LIGHT.ordinal()]),
						ms(CPU_FRAME[Cpu.FLOW.ordinal()]), ms(CPU_FRAME[Cpu.BUILD.ordinal()]));
			}
			if (t - windowStart >= WINDOW_NANOS) {
				summarise(t);
				resetWindow(t);
			}
		}
		lastFrameStart = t;
		// Cleared at frame start, so the slow-frame log above still reports the frame that just
		// ended.
		// Under the lock cpu() takes, so a scan thread's addition is not lost or undone.
		synchronized (FrameProfiler.class) {
			Arrays.fill(CPU_FRAME, 0);
		}

		frame++;
		// Cycles 0 to 3; the slot about to be written was last filled four frames ago.
		slot = frame % FRAMES;
		// this slot's samples are FRAMES frames old by now: read them before the slot is reused
		collect(slot);
		mark(Mark.LEVEL_START);
	}

	/** Once per frame, behind everything the frame draws. */
	public static void endFrame() {
		mark(Mark.LEVEL_END);
	}

	/** Pins a point in the frame's command stream on the card's clock. */
	public static void mark(Mark mark) {
		if (!active || queries == null) return;
		GL33C.glQueryCounter(queries[slot][mark.ordinal()], GL33C.GL_TIMESTAMP);
		ISSUED[slot][mark.ordinal()] = true;
	}

	/** Adds to a CPU stage's account. Callable from any thread. */
	public static synchronized void cpu(Cpu part, long nanos) {
		if (!active) return;
		int i = part.ordinal();
		CPU_SUM[i] += nanos;
		CPU_FRAME[i] += nanos;
		// Max of the per-frame total, not of single calls, so several calls in one frame add up
		// before the comparison.
		CPU_MAX[i] = Math.max(CPU_MAX[i], CPU_FRAME[i]);
	}

	public static void countScanned(int columns) {
		columnsScanned += columns;
	}

	public static void countLightColumns(int columns) {
		lightColumns += columns;
	}

	/** The stopwatch for the CPU stages; inert while the switch is off. */
	public static long clock() {
		return active ? System.nanoTime() : 0;
	}

	private static void collect(int old) {
		boolean[] written = ISSUED[old];
		if (!written[Mark.LEVEL_START.ordinal()] || !written[Mark.LEVEL_END.ordinal()]) {
			// a frame missing its start or end mark is discarded
			Arrays.fill(written, false);
			return;
		}
		// Only the end mark is polled; its result is taken to mean the earlier marks of that frame
		// are ready too.
		if (GL15C.glGetQueryObjecti(queries[old][Mark.LEVEL_END.ordinal()], GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
			// results not ready yet; measuring must never stall the frame
			Arrays.fill(written, false);
			return;
		}
		for (int i = 0; i < MARKS; i++) {
			TIMES[i] = written[i] ? GL33C.glGetQueryObjectui64(queries[old][i], GL15C.GL_QUERY_RESULT) : 0;
		}
		for (int s = 0; s < SPANS.length; s++) {
			int from = SPANS[s][0].ordinal();
			int to = SPANS[s][1].ordinal();
			if (!written[from] || !written[to]) continue;
			// Clamped at zero so marks issued out of order never subtract from the sums.
			long span = Math.max(0, TIMES[to] - TIMES[from]);
			SPAN_SUM[s] += span;
			SPAN_MAX[s] = Math.max(SPAN_MAX[s], span);
		}
		spanFrames++;
		Arrays.fill(written, false);
	}

	private static void summarise(long t) {
		StringBuilder out = new StringBuilder();
		long window = t - windowStart;
		// Frames per second over the window; the window is at least one, so no division by zero.
		out.append(windowFrames * WINDOW_NANOS / Math.max(window, 1)).append(" fps, worst frame ")
				.append(ms(frameNanosMax)).append(" ms");

		out.append(" | card, average (worst) ms:");
		// Spans are averaged over frames whose results were actually read, which can be fewer than
		// windowFrames.
		int frames = Math.max(spanFrames, 1);
		for (int s = 0; s < SPANS.length; s++) {
			out.append(' ').append(SPAN_NAMES[s]).append(' ').append(ms(SPAN_SUM[s] / frames))
					.append(" (").append(ms(SPAN_MAX[s])).append(')');
			out.append(s + 1 < SPANS.length ? "," : "");
		}

		int cpuFrames = Math.max(windowFrames, 1);
		out.append(" | render thread, average (worst) ms: columns ")
				.append(ms(CPU_SUM[Cpu.SCAN.ordinal()] / cpuFrames)).append(" (")
				.append(ms(CPU_MAX[Cpu.SCAN.ordinal()])).append("), ").append(columnsScanned)
				.append(" scanned; sky light ")
				.append(ms(CPU_SUM[Cpu.LIGHT.ordinal()] / cpuFrames)).append(" (")
				.append(ms(CPU_MAX[Cpu.LIGHT.ordinal()])).append("), ").append(lightColumns)
				.append(" columns; flow ")
				.append(ms(CPU_SUM[Cpu.FLOW.ordinal()] / cpuFrames)).append(" (")
				.append(ms(CPU_MAX[Cpu.FLOW.ordinal()])).append(')')
				.append("; pack uniforms ")
				.append(ms(CPU_SUM[Cpu.PACK.ordinal()] / cpuFrames)).append(" (")
				.append(ms(CPU_MAX[Cpu.PACK.ordinal()])).append(')')
				.append(" | scan thread ").append(ms(CPU_SUM[Cpu.BUILD.ordinal()])).append(" ms in all, ")
				.append(ms(CPU_SUM[Cpu.BUILD.ordinal()] / Math.max(columnsScanned, 1)))
				.append(" per column");
		summary = out.toString();

		if (FORCED || NatureConfig.PROFILER_LOG.get()) {
			VivsNature.LOGGER.info("[profiler] {}", summary);
		}
	}

	private static synchronized void resetWindow(long t) {
		windowStart = t;
		windowFrames = 0;
		frameNanosMax = 0;
		spanFrames = 0;
		columnsScanned = 0;
		lightColumns = 0;
		Arrays.fill(SPAN_SUM, 0);
		Arrays.fill(SPAN_MAX, 0);
		Arrays.fill(CPU_SUM, 0);
		Arrays.fill(CPU_MAX, 0);
	}

	private static String ms(long nanos) {
		long hundredths = nanos / 10_000;
		// Truncates to hundredths and pads one digit: 12,345,678 ns gives 1234 hundredths and
		// "12.34"; 1,050,000 ns gives "1.05".
		return (hundredths / 100) + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100;
	}
}
