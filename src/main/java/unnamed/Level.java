package unnamed;

/**
 * Shared numeric tables: the sine table and the colour schemes.
 */
public final class Level {
    /** sin(0..90 degrees) scaled by 4096. */
    public static final int[] sineTable = new int[91];

    /** Colour schemes as (outline, fill) RGB pairs; a packed choice holds two 4-bit indices. */
    public static final int[] schemeColors = {
        0x401010, 0xE04040, 0x402810, 0xE08830, 0x404010, 0xE0E040, 0x204010, 0x70D040,
        0x104020, 0x40D080, 0x104040, 0x40D0D0, 0x102040, 0x4080E0, 0x101040, 0x5050E0,
        0x281040, 0x9050E0, 0x401040, 0xD040D0, 0x401028, 0xE04090, 0x303030, 0xB0B0B0,
        0x101010, 0x505050, 0x302010, 0xA07040, 0x403020, 0xF0C090, 0x404040, 0xFFFFFF
    };

    /** First image of the alternative palette row. */
    public static final int altPaletteImage = 0;

    static {
        for (int i = 0; i <= 90; i++) {
            sineTable[i] = (int) (Math.sin(Math.toRadians(i)) * 4096 + 0.5);
        }
    }
}
