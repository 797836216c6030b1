package unnamed;

/**
 * Level tables. Tiles are 16 pixels square; the tile maps and layer records are resources (see
 * src/main/data).
 */
public final class LevelData {
    /**
     * Four entries per level: tile map resource, tile kind index, an entry not read, level type.
     */
    public static final short[] levelTable = {
        0, 0, -1, 0, // 0 the title level, which loads no map
    };

    /** Collision kind per tile, one row per tile kind index: 0 solid, 1 slope, 8 ledge, 9 wall. */
    public static final byte[][] tileKindTables = {
        { 0 },
    };

    /**
     * Eight entries per tile kind index: first tile image, passable tile range, reported tile
     * range, the two wall tiles, backdrop record.
     */
    public static final short[] tilesetTable = {
        16, -1, -1, -1, -1, -1, -1, 0,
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
    };

    /** Collision boxes (x, y, width, height) relative to a tile. */
    public static final byte[] solidBoxes = { 0, 0, 16, 16 };
    public static final byte[] slopeBoxes = { 0, 8, 16, 8 };
    public static final byte[] specialBoxes = { 0, 0, 16, 4 };

    /** Palette swap of the font image: every colour in fromColors becomes the one in toColors. */
    public static final int[] fromColors = {};
    public static final int[] toColors = {};

    /** Drawing anchor per direction. */
    public static final int[] transforms = { 3, 3, 3, 3, 3, 3, 3, 3 };

    /** Colour scheme of the helper characters keyed 31..38. */
    public static final int[] palettes = new int[8];
}
