/*
 * Maps a table number and a frame id to a small byte record by subtracting the table's first id
 * and checking the result against that table's entry count. The ranges array supplies, three
 * shorts per table, the first id and the count. The frameData array holds the records, and
 * getFrameData joins the two, returning EMPTY for ids outside the range. Some stored records are
 * themselves zero-length, so callers get the same zero-length result for a gap inside a table as
 * for an id outside it, and must check the length before reading any bytes. Nothing in the class
 * writes to its arrays after initialisation.
 */
package unnamed;

/**
 * Static lookup tables keyed by frame id. For each table, 'ranges' gives the
 * first frame id and the number of entries; 'frameData' holds the entries
 * (four values each in table 0, two values each in table 1).
 */
public final class AnimationTable {
    // per table: first frame id, entry count, and a third value not read here
    public static final short[] ranges = new short[] {
        40, 283, 4,
        40, 187, 2
    };

    /**
     * Rows are indexed first by table number, then by frame id minus that table's first id, so
     * entry 0 of each row belongs to frame id 40. Table 0 records hold four bytes and table 1
     * records hold two, but both rows contain zero-length records. Being final fixes only the
     * references, not the elements. Because getFrameData hands these arrays out directly, a caller
     * writing into one changes what every later lookup sees.
     */
    public static final byte[][][] frameData = new byte[][][] {
        new byte[][] {
            new byte[]{ -9, 2, 23, 16}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -9, -11, 15, 10}, new byte[]{ -11, -9, 20, 10},
            new byte[]{ -12, -4, 23, 12}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -8, 2, 17, 16}, new byte[]{ -9, 2, 18, 16}, new byte[]{ -9, 2, 19, 16}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -13, 2, 23, 16}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -5, -11, 15, 10}, new byte[]{ -8, -9, 20, 10}, new byte[]{ -10, -4, 23, 12}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 18, 16},
            new byte[]{ -9, 2, 19, 16}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},
            new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17}, new byte[]{ -13, 1, 27, 17},

            new byte[]{ -17, -9, 16, 23}, new byte[]{ -17, -13, 17, 27}, new byte[]{ 2, -9, 10, 15}, new byte[]{ 0, -11, 10, 20},
            new byte[]{ -7, -12, 12, 23}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},
            new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},
            new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},
            new byte[]{ -17, -13, 16, 23}, new byte[]{ -17, -13, 17, 27}, new byte[]{ 2, -5, 10, 15}, new byte[]{ 0, -8, 10, 20},
            new byte[]{ -7, -10, 12, 23}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},
            new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},
            new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27}, new byte[]{ -17, -13, 17, 27},

            new byte[]{ 2, -9, 16, 23}, new byte[]{ 1, -13, 17, 27}, new byte[]{ -11, -9, 10, 15}, new byte[]{ -9, -11, 10, 20},
            new byte[]{ -4, -12, 12, 23}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},
            new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},
            new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},
            new byte[]{ 2, -13, 16, 23}, new byte[]{ 1, -13, 17, 27}, new byte[]{ -11, -5, 10, 15}, new byte[]{ -9, -8, 10, 20},
            new byte[]{ -4, -10, 12, 23}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},
            new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},
            new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27}, new byte[]{ 1, -13, 17, 27},

            new byte[]{ -9, -17, 23, 16}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -9, 2, 15, 10}, new byte[]{ -11, 0, 20, 10},
            new byte[]{ -12, -7, 23, 12}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},
            new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},
            new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},
            new byte[]{ -13, -17, 23, 16}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -5, 2, 15, 10}, new byte[]{ -8, 0, 20, 10},
            new byte[]{ -10, -7, 23, 12}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},
            new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},
            new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17}, new byte[]{ -13, -17, 27, 17},

            new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16},
            new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16}, new byte[]{ -8, 2, 17, 16},
            new byte[]{ -6, -10, 13, 25}, new byte[]{ -7, 2, 15, 16}, new byte[]{ -9, -9, 18, 27}, new byte[0],
            new byte[]{ -9, -9, 18, 27}, new byte[]{ -9, -9, 18, 27}, new byte[]{ -9, -9, 18, 27}, new byte[]{ -9, -9, 18, 27},
            new byte[]{ -9, -9, 18, 27}, new byte[]{ -9, -9, 18, 27}, new byte[]{ -8, -9, 18, 27}, new byte[0],
            new byte[]{ -8, -9, 18, 27}, new byte[]{ -8, -9, 18, 27}, new byte[]{ -8, -9, 18, 27}, new byte[]{ -8, -9, 18, 27},
            new byte[]{ -8, -9, 18, 27}, new byte[]{ -8, -9, 18, 27}, new byte[]{ -8, -6, 18, 24}, new byte[0],
            new byte[0], new byte[0], new byte[0], new byte[]{ -9, -6, 18, 24},

            new byte[0], new byte[0], new byte[0], new byte[0], new byte[]{ -7, -6, 13, 11}, new byte[]{ -6, -6, 13, 11},
            new byte[0], new byte[0], new byte[0], new byte[]{ -7, -4, 15, 9}, new byte[0], new byte[0],
            new byte[0], new byte[]{ -8, -4, 15, 9}, new byte[0], new byte[0], new byte[0], new byte[]{ -4, -7, 9, 15},
            new byte[0], new byte[0], new byte[0], new byte[]{ -4, -8, 9, 15}, new byte[0], new byte[0],
            new byte[0], new byte[]{ -4, -7, 9, 15}, new byte[0], new byte[0], new byte[0], new byte[]{ -4, -8, 9, 15},
            new byte[0], new byte[0], new byte[0], new byte[]{ -7, -4, 15, 9}, new byte[0], new byte[0],
            new byte[0], new byte[]{ -8, -4, 15, 9}, new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[0], new byte[]{ -75, 4, 68, 17}, new byte[0], new byte[0], new byte[0], new byte[]{ 8, 4, 68, 17},
            new byte[0], new byte[0], new byte[0], new byte[]{ -20, -75, 17, 68}, new byte[0], new byte[0],
            new byte[0], new byte[]{ -20, 8, 17, 68}, new byte[0], new byte[0], new byte[0], new byte[]{ 4, -75, 17, 68},
            new byte[0], new byte[0], new byte[0], new byte[]{ 4, 8, 17, 68}, new byte[0], new byte[0],
            new byte[0], new byte[]{ -75, -20, 68, 17}, new byte[0], new byte[0], new byte[0], new byte[]{ 8, -20, 68, 17},
            new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
            new byte[]{ -10, -10, 20, 20}
        },
        new byte[][] {
            new byte[]{ -5, 8}, new byte[]{ -7, 9}, new byte[]{ -2, -10}, new byte[]{ -6, -8}, new byte[]{ -8, 0}, new byte[]{ -8, 9},
            new byte[]{ -8, 9}, new byte[]{ -8, 8}, new byte[]{ -8, 9}, new byte[]{ -8, 9}, new byte[]{ -8, 8},
            new byte[]{ -8, 9}, new byte[]{ -8, 9}, new byte[]{ -8, 9}, new byte[]{ -8, 7}, new byte[]{ -7, 5}, new byte[]{ -8, 6},
            new byte[]{ -9, 8}, new byte[]{ -7, 10}, new byte[]{ -8, 7}, new byte[]{ -4, 1}, new byte[]{ -4, -1},
            new byte[]{ -4, -1}, new byte[]{ -5, 0}, new byte[]{ -7, 5}, new byte[]{ -8, 7}, new byte[]{ -8, 7}, new byte[]{ -7, 6},
            new byte[]{ -6, 3}, new byte[]{ 1, -1}, new byte[]{ 5, 8}, new byte[]{ 7, 9}, new byte[]{ 2, -10}, new byte[]{ 6, -8},
            new byte[]{ 8, 0}, new byte[]{ 8, 9}, new byte[]{ 8, 9}, new byte[]{ 8, 8}, new byte[]{ 8, 9}, new byte[]{ 8, 9},
            new byte[]{ 8, 8}, new byte[]{ 8, 9}, new byte[]{ 8, 9}, new byte[]{ 8, 9}, new byte[]{ 8, 7}, new byte[]{ 7, 5},
            new byte[]{ 8, 6}, new byte[]{ 9, 8}, new byte[]{ 7, 10}, new byte[]{ 8, 7}, new byte[]{ 4, 1}, new byte[]{ 4, -1},
            new byte[]{ 4, -1}, new byte[]{ 5, 0}, new byte[]{ 7, 5}, new byte[]{ 8, 7}, new byte[]{ 8, 7}, new byte[]{ 7, 6},
            new byte[]{ 6, 3}, new byte[]{ -8, -5}, new byte[]{ -9, -7}, new byte[]{ 10, -2}, new byte[]{ 8, -6}, new byte[]{ 0, -8},
            new byte[]{ -9, -8}, new byte[]{ -9, -8}, new byte[]{ -8, -8}, new byte[]{ -9, -8}, new byte[]{ -9, -8}, new byte[]{ -8, -8},
            new byte[]{ -9, -8}, new byte[]{ -9, -8}, new byte[]{ -9, -8}, new byte[]{ -6, -7}, new byte[]{ -3, -6}, new byte[]{ -8, 5},
            new byte[]{ -9, 7}, new byte[]{ 10, 2}, new byte[]{ 8, 6}, new byte[]{ 0, 8}, new byte[]{ -9, 8}, new byte[]{ -9, 8},
            new byte[]{ -8, 8}, new byte[]{ -9, 8}, new byte[]{ -9, 8}, new byte[]{ -8, 8}, new byte[]{ -9, 8}, new byte[]{ -9, 8},
            new byte[]{ -9, 8}, new byte[]{ -6, 7}, new byte[]{ -3, 6}, new byte[]{ 8, -5}, new byte[]{ 9, -7}, new byte[]{ -10, -2},
            new byte[]{ -8, -6}, new byte[]{ 0, -8}, new byte[]{ 9, -8}, new byte[]{ 9, -8}, new byte[]{ 8, -8}, new byte[]{ 9, -8},
            new byte[]{ 9, -8}, new byte[]{ 8, -8}, new byte[]{ 9, -8}, new byte[]{ 9, -8}, new byte[]{ 9, -8}, new byte[]{ 6, -7},
            new byte[]{ 3, -6}, new byte[]{ 8, 5}, new byte[]{ 9, 7}, new byte[]{ -10, 2}, new byte[]{ -8, 6}, new byte[]{ 0, 8},
            new byte[]{ 9, 8}, new byte[]{ 9, 8}, new byte[]{ 8, 8}, new byte[]{ 9, 8}, new byte[]{ 9, 8}, new byte[]{ 8, 8},
            new byte[]{ 9, 8}, new byte[]{ 9, 8}, new byte[]{ 9, 8}, new byte[]{ 6, 7}, new byte[]{ 3, 6}, new byte[]{ -5, -8},
            new byte[]{ -7, -9}, new byte[]{ -2, 10}, new byte[]{ -6, 8}, new byte[]{ -8, 0}, new byte[]{ -8, -9}, new byte[]{ -8, -9},
            new byte[]{ -8, -8}, new byte[]{ -8, -9}, new byte[]{ -8, -9}, new byte[]{ -8, -8}, new byte[]{ -8, -9}, new byte[]{ -8, -9},
            new byte[]{ -8, -9}, new byte[]{ -7, -6}, new byte[]{ -6, -3}, new byte[]{ 5, -8}, new byte[]{ 7, -9}, new byte[]{ 2, 10},
            new byte[]{ 6, 8}, new byte[]{ 8, 0}, new byte[]{ 8, -9}, new byte[]{ 8, -9}, new byte[]{ 8, -8}, new byte[]{ 8, -9},
            new byte[]{ 8, -9}, new byte[]{ 8, -8}, new byte[]{ 8, -9}, new byte[]{ 8, -9}, new byte[]{ 8, -9}, new byte[]{ 7, -6},
            new byte[]{ 6, -3}, new byte[]{ -4, 0}, new byte[]{ -2, -2}, new byte[]{ -2, -3}, new byte[]{ -2, -2}, new byte[]{ 4, 0},
            new byte[]{ 2, -2}, new byte[]{ 2, -3}, new byte[]{ 2, -2}, new byte[]{ 0, -7}, new byte[]{ 0, -1}, new byte[]{ 0, -3},
            new byte[0], new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ 0, -3},
            new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[0], new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ 0, -3},
            new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ 0, -3}, new byte[]{ -2, -3}, new byte[0], new byte[0],
            new byte[0], new byte[0], new byte[]{ 2, -3}
        }
    };

    /**
     * Shared result for out-of-range ids, so getFrameData never returns null and never allocates.
     * Because it has no elements, a caller cannot alter it.
     */
    public static final byte[] EMPTY = new byte[0];

    /**
     * Returns the record for frameIndex in table type, or EMPTY when frameIndex is below the
     * table's first id or at or beyond first id plus count. The result is the table's own array,
     * not a copy. type must be 0 or 1; any other value reads past the end of ranges and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] getFrameData(int type, int frameIndex) {
        // Each table owns three consecutive shorts in ranges, so table 0 starts at offset 0 and
        // table 1 at offset 3.
        int rangeOffset = type * 3;
        // Worked example: type 1 with frameIndex 45 gives offset 3 and first id 40, so idx is 5
        // and the result is {-8, 9}. With frameIndex 39, idx is -1 and the lookup falls through to
        // EMPTY.
        int idx = frameIndex - ranges[rangeOffset];
        // The count is an exclusive upper bound. For table 0, with count 283, frame ids 40 through
        // 322 pass, while 323 gives idx 283 and is rejected. The lower test is also needed, since
        // a negative idx would otherwise index the row and throw.
        if (idx >= 0 && idx < ranges[rangeOffset + 1]) {
            // Relies on each row holding at least as many records as the count given in ranges.
            // The record returned here may be zero-length, just like EMPTY.
            return frameData[type][idx];
        }
        // Reached for every id outside the table's range, so an out-of-range lookup yields an
        // empty array instead of an exception.
        return EMPTY;
    }
}
