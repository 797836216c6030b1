/*
 * Static helpers shared by the game: random numbers, clamping and easing, bit counting, text
 * wrapping and drawing, framed boxes, direction input, and byte buffers for saved records. Several
 * helpers pass results back through static fields instead of return values. wrapTextToWidth sets
 * wrapMaxWidth and textHeight, which drawText then reads. readDirectionInput sets dirX and dirY,
 * which menus read next. The save helpers keep one open writer and one open reader at a time, so
 * openWriter must come before saveToSlot, and openReader before closeReader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

public final class Util {
	public static Random random = new Random();
	public static RandomUtil rng = new RandomUtil();
	/**
	 * <p>
	 * Returns a random non-negative int below the given bound
	 * </p>
	 */
	public static int randomBelow(final int to) {
		// Result is in 0..to-1 for positive to.
		return Math.abs(RandomUtil.nextRandom()) % to;
	}

	/**
	 * Argument order is min, value, max.
	 */
	public static int clamp(final int min, final int v, final int max) {
		return (v < min) ? min : (v > max) ? max : v;
	}

	/**
	 * Scans from bit 0 upward. Example: 12 (binary 1100) gives 2, and 0 gives -1.
	 */
	public static byte lowestBitIndex(final int bitmask) {
		for (byte idx = 0; idx < 32; ++idx) {
			if ((bitmask & (1 << idx)) != 0) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Example: 11 (binary 1011) gives 3.
	 */
	public static int countBits(int bitmask) {
		int count = 0;
		while (bitmask != 0) {
			if ((bitmask & 1) != 0) {
				++count;
			}
			bitmask >>= 1;
		}
		return count;
	}

	public static void resetClip(final Graphics gfx) {
		if (gfx != null) {
			// Restores the clip to the full 130 by 130 screen.
			gfx.setClip(0, 0, 130, 130);
		}
	}

	public static int wrapMaxWidth;
	public static int textHeight;
	/**
	 * Six ints per style: fill at offset 1, inner frame at 2, edge at 3, outline at 4 (negative
	 * means none), and the value returned by getSwatchSize at 5.
	 */
	private static final int[] colorTable = { 0, 0, 13041831, 16737474, 0, 5, 0,
			16737474, 16756976, 0, -1, 5, 0, 16777215, 16777215, 0, -1, 4, 0, 6608383,
			11598335, 0, -1, 5 };

	/**
	 * Text wrapping with font 1 and an effectively unlimited width
	 * @see Util#wrapTextToWidth
	 */
	public static String[] wrapText(final String text) {
		return wrapTextToWidth(text, 1, 8388607);
	}

	public static String[] wrapTextToWidth(String text, int fontId,
			int maxWidth) {
		Vector vector = new Vector();
		int lineEnd;
		// Each line ends where findLineBreak says the width runs out. The next line starts where
		// StringTable.findLineEnd resumes after that break.
		for (int offset = 0; offset < text.length(); offset = StringTable
				.findLineEnd(text, lineEnd)) {
			lineEnd = Graphics.findLineBreak(text, offset, fontId,
					maxWidth);
			vector.addElement(text.substring(offset, lineEnd));
		}
		String[] lines = new String[vector.size()];
		wrapMaxWidth = 0;
		for (int i = 0; i < lines.length; ++i) {
			lines[i] = (String) vector.elementAt(i);
			wrapMaxWidth = Math.max(wrapMaxWidth,
					Graphics.stringWidth(fontId, lines[i]));
		}
		// Example: 3 lines with a font height of 10 give textHeight 30, which drawText uses to
		// centre or bottom-align the block.
		textHeight = lines.length
				* Graphics.fontHeight(fontId);
		return lines;
	}

	public static void drawText(Graphics g, String text, int x, int y,
			int fontId, int maxWidth, int flags) {
		String[] lines;
		if ((lines = wrapTextToWidth(text, fontId, maxWidth)) == null) {
			return;
		}
		// Flag 2 centres the block vertically around y, and flag 32 puts its bottom at y. Only
		// bits 1, 4 and 8 are passed on to drawString.
		if ((flags & 2) != 0) {
			y -= textHeight / 2;
		} else if ((flags & 32) != 0) {
			y -= textHeight;
		}
		flags &= 13;
		// fontId and maxWidth are reused here: the first becomes the line step and the second the
		// loop counter.
		fontId = Graphics.fontHeight(fontId);
		for (maxWidth = 0; maxWidth < lines.length; ++maxWidth) {
			g.drawString(lines[maxWidth], x, y, flags);
			y += fontId;
		}
	}

	public static int getSwatchSize(int style) {
		return colorTable[style * 6 + 5];
	}

	/**
	 * Draws a frame with rounded corners at (x, y)
	 * 
	 * @param gfx
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public static void drawFramedBox(Graphics gfx, int x, int y, int width,
			int height, int colorIndex) {
		if (gfx != null) {
			// Boxes lower than 4 pixels draw nothing.
			if (height < 4) {
				return;
			}
			colorIndex *= 6;
			gfx.color = colorTable[colorIndex + 1];
			// The corners are left open. Single pixels then round them off, and an optional
			// outline one pixel outside closes them with diagonal lines.
			gfx.fillRect(x + 2, y + 2, width - 4, height - 4);
			gfx.color = colorTable[colorIndex + 2];
			gfx.drawRect(x + 1, y + 1, width - 2, height - 2);
			gfx.color = colorTable[colorIndex + 3];
			gfx.fillRect(x + 2, y, width - 4, 1);
			gfx.fillRect(x + 2, y + height - 1, width - 4, 1);
			gfx.fillRect(x, y + 2, 1, height - 4);
			gfx.fillRect(x + width - 1, y + 2, 1, height - 4);
			gfx.fillRect(x + 1, y + 1, 1, 1);
			gfx.fillRect(x + width - 2, y + 1, 1, 1);
			gfx.fillRect(x + width - 2, y + height - 2, 1, 1);
			gfx.fillRect(x + 1, y + height - 2, 1, 1);
			int outline;
			if ((outline = colorTable[colorIndex + 4]) >= 0) {
				gfx.color = outline;
				gfx.fillRect(x + 2, y - 1, width - 4, 1);
				gfx.fillRect(x + 2, y + height, width - 4, 1);
				gfx.fillRect(x - 1, y + 2, 1, height - 4);
				gfx.fillRect(x + width, y + 2, 1, height - 4);
				gfx.drawLine(x, y + 1, x + 1, y);
				gfx.drawLine(x, y + height - 2, x + 1, y + height - 1);
				gfx.drawLine(x + width - 1, y + 1, x + width - 2, y);
				gfx.drawLine(x + width - 1, y + height - 2, x + width - 2, y
						+ height - 1);
				return;
			}
		}
	}

	/**
	 * Covers half the remaining distance, limited to maxStep, and takes a distance of 1 in one
	 * step. Example: from 0 to 10 with maxStep 3 gives 3.
	 */
	public static int easeToward(int current, int target, final int maxStep) {
		target -= current;
		return target == 0 ? current
				: current
						+ (Math.abs(target) >= 2 ? clamp(-maxStep,
								target / 2, maxStep) : target);
	}

	/**
	 * Draws a sprite repeatedly down a column
	 * @param x x of the column
	 */
	public static void drawSpriteRun(Graphics gfx, int spriteId, int x, int y, int length) {
		int step;
		length += y;
		// Tiles the image down from y until y + length. The last tile can reach past that end.
		for (step = Graphics.imageHeight(spriteId); y < length; y += step) {
			gfx.drawImage(spriteId, x, y, 17);
		}
		resetClip(gfx);
	}

	public static int stepTowards(int cur, int to, int max) {
		// Moves at most max per call and never passes the target.
		return to >= cur ? Math.min(cur + max, to) : Math.max(cur - max, to);
	}

	/**
	Returns true if a direction was pressed, otherwise returns false
	*/
	public static boolean readDirectionInput() {
		dirY = dirX = 0;
		// Only a single key bit counts. Combined key masks give no direction.
		if (GameCanvas.keyMask == 1) {
			dirX = -1;
		}
		if (GameCanvas.keyMask == 2) {
			dirX = 1;
		}
		if (GameCanvas.keyMask == 4) {
			dirY = -1;
		}
		if (GameCanvas.keyMask == 8) {
			dirY = 1;
		}
		return (dirX != 0) || (dirY != 0);
	}

	public static int dirX;
	public static int dirY;
	private static ByteArrayOutputStream bufferOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream bufferIn;
	private static DataInputStream dataIn;

	public static int wrapIndex(final int index, final int size) {
		// Wraps one step outside the range. Example with size 10: -1 gives 9 and 10 gives 0.
		return (size + index) % size;
	}

	/**
	 * @return a stream that writes into a memory buffer
	 */
	public static DataOutputStream openWriter() {
		bufferOut = new ByteArrayOutputStream();
		return dataOut = new DataOutputStream(bufferOut);
	}

	public static void saveToSlot(final int slot) {
		// A negative slot closes the buffer without writing it.
		if (slot >= 0) {
			ResourceLoader.writeRecord(slot, bufferOut.toByteArray());
		}
		try {
			if (dataOut != null) {
				dataOut.close();
				dataOut = null;
			}
			if (bufferOut != null) {
				bufferOut.close();
				bufferOut = null;
			}
		} catch (final Throwable unused) {
		}
	}

	public static DataInputStream openReader(final int slot) {
		bufferIn = null;
		dataIn = null;
		// Returns null for a negative slot or a missing record. closeReader releases the streams
		// afterwards.
		if (slot < 0) {
			return null;
		}
		final byte[] data;
		if ((data = ResourceLoader.loadRecord(slot)) != null) {
			bufferIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(bufferIn);
		}
		return dataIn;
	}

	public static void closeReader() {
		try {
			if (dataIn != null) {
				dataIn.close();
				dataIn = null;
			}
			if (bufferIn != null) {
				bufferIn.close();
				bufferIn = null;
			}
		} catch (final Throwable unused) {
		}
	}

	/**
	 * Folds the angle into the first quadrant of Level.sineTable. Example: 200 degrees gives
	 * -sineTable[20].
	 */
	public static int sinDegrees(final int degrees) {
		int angle;
		if ((angle = degrees % 360) <= 90) {
			return Level.sineTable[angle];
		}
		if (angle <= 180) {
			return Level.sineTable[180 - angle];
		}
		if (angle <= 270) {
			return -Level.sineTable[angle - 180];
		}
		return -Level.sineTable[360 - angle];
	}

	public static int cosDegrees(final int degrees) {
		// Cosine is the sine shifted by 90 degrees.
		return sinDegrees(degrees + 90);
	}

	public static int triangleWave(int value, int period) {
		// Rises from 0 to period - 1 and falls back. Example with period 5: values 0 to 8 give 0,
		// 1, 2, 3, 4, 3, 2, 1, 0.
		period--;
		return Math.abs((value + period) % (period * 2) - period);
	}
}
