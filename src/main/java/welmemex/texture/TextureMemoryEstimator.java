/*
 * Estimates texture memory as width times height times 4 bytes, times 4/3 for a full mip chain; a
 * 1024x1024 texture gives 5,592,405 bytes, formatted as "5.33 MB". Negative sizes are clamped to
 * zero and give 0.
 */
package welmemex.texture;

import java.util.Locale;

public final class TextureMemoryEstimator {
	private static final double FULL_MIP_PYRAMID_FACTOR = 1.3333333;
	private static final int BYTES_PER_PIXEL = 4;
	private static final double BYTES_PER_MEGABYTE = 1024.0 * 1024.0;

	private TextureMemoryEstimator() {
	}

	public static long estimateBytes(int width, int height) {
		int safeWidth = Math.max(0, width);
		int safeHeight = Math.max(0, height);
		return (long) Math.ceil((double) safeWidth * safeHeight * BYTES_PER_PIXEL * FULL_MIP_PYRAMID_FACTOR);
	}

	public static String formatMegabytes(long bytes) {
		return String.format(Locale.ROOT, "%.2f MB", bytes / BYTES_PER_MEGABYTE);
	}
}
