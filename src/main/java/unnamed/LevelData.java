package unnamed;

/**
 * Level tables. Tiles are 20 pixels square, the grid the actors' climbing moves and the
 * MapOutlines paths use; the tile maps and layer records are resources (see src/main/data).
 */
public final class LevelData {
    /**
     * Four entries per level: tile map resource, tile kind index, an entry not read, level type.
     */
    public static final short[] levelTable = new short[4 * 37];

    static {
        // level, then its row: 30 is where a new game starts, 31 lies behind its door
        short[] rows = {
            30, 31, 0, -1, 0,
            31, 32, 0, -1, 0,
        };
        for (int i = 0; i < rows.length; i += 5) {
            System.arraycopy(rows, i + 1, levelTable, 4 * rows[i], 4);
        }
    }

    /** Collision kind per tile, one row per tile kind index: 0 wall, 1 half tile, 9 climbable wall. */
    public static final byte[][] tileKindTables = {
        { 0, 9 },
    };

    /**
     * Eight entries per tile kind index: first tile image, passable tile range, reported tile
     * range, the two wall tiles, backdrop record.
     */
    public static final short[] tilesetTable = {
        413, -1, -1, -1, -1, -1, -1, 22,
    };

    /**
     * Backdrop records of 22 entries: three layers of (span, parallax divisor, colour above,
     * colour below, anchor, image, gap), then the flat fill colour used when the first layer has
     * no image.
     */
    public static final int[] backdropTable = {
        // 0 title: a flat fill
        0, 1, -1, -1, -1, 0, 0,
        0, 1, -1, -1, -1, 0, 0,
        0, 1, -1, -1, -1, 0, 0,
        0x1C2C58,
        // 22 a flat fill
        0, 1, -1, -1, -1, 0, 0,
        0, 1, -1, -1, -1, 0, 0,
        0, 1, -1, -1, -1, 0, 0,
        0x2E4A36,
    };

    /** Collision boxes (x, y, width, height) relative to a tile. */
    public static final byte[] solidBoxes = { 0, 0, 20, 20 };
    public static final byte[] slopeBoxes = { 0, 10, 20, 10 };
    public static final byte[] specialBoxes = { 0, 0, 20, 20 };

    /** Palette swap of the font image: every colour in fromColors becomes the one in toColors. */
    public static final int[] fromColors = {};
    public static final int[] toColors = {};

    /** Drawing anchor per direction. */
    public static final int[] transforms = { 3, 3, 3, 3, 3, 3, 3, 3 };

    /** Colour scheme of the helper characters keyed 31..38. */
    public static final int[] palettes = new int[8];
}
