package unnamed;

import java.io.DataInputStream;

/**
 * Timed frame sequences drawn from consecutive images. The timing resource holds a sequence
 * count, then per sequence a frame count and per frame the image offset from the base image
 * (u16), its time in ms (u16) and an x and y offset (s8 each).
 */
public final class Animation {
    private final int imageId;

    /** Per sequence, per frame: image offset, ms, dx, dy. */
    private int[][][] frames;

    public Animation(int dataId, int imageId) {
        this.imageId = imageId;
        DataInputStream in = new DataInputStream(ResourceLoader.openStream(dataId));
        try {
            frames = new int[in.readUnsignedByte()][][];
            for (int s = 0; s < frames.length; s++) {
                frames[s] = new int[in.readUnsignedByte()][];
                for (int f = 0; f < frames[s].length; f++) {
                    frames[s][f] = new int[] { in.readUnsignedShort(), in.readUnsignedShort(), in.readByte(), in.readByte() };
                }
            }
        } catch (Exception e) {
        } finally {
            ResourceLoader.close(in);
        }
    }

    /** Total time of a sequence in ms. */
    public int getDuration(int seq) {
        int total = 0;
        for (int f = 0; f < frames[seq].length; f++) {
            total += frames[seq][f][1];
        }
        return total;
    }

    /** Draws the frame showing at time ms, centred on x, y; past the end the last frame stays. */
    public void draw(Graphics g, int seq, int time, int x, int y, int flags) {
        int[] frame = null;
        for (int f = 0; f < frames[seq].length; f++) {
            frame = frames[seq][f];
            if ((time -= frame[1]) < 0) {
                break;
            }
        }
        if (frame != null) {
            g.drawImage(imageId + frame[0], x + frame[2], y + frame[3], 3 | flags << 8);
        }
    }
}
