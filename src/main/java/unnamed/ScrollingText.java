/*
 * Shows up to two labels from StringTable at the left and right of a 130-pixel-wide bar and turns
 * the two soft keys into GameCanvas.pick calls with the same command indexes. setSelection picks
 * the command for each side from a selection value and sets state to 1. draw paints labels only
 * while state is 1 and currentValue has reached targetValue. A label wider than 65 pixels moves
 * one pixel per draw and reverses at each bound, clipped to its half of the bar.
 */
package unnamed;

/**
* A bar with the labels of the currently selected options. Labels too wide for
* their half of the bar scroll back and forth.
*/
public final class ScrollingText extends Actor
{
    /**
     * Last value passed to setSelection; starting at -1 lets any other first value through, and a
     * repeated value is ignored.
     */
    private int cachedSelection;

    /**
     * Command for the left [0] and right [1] side, also used as the StringTable index of its
     * label; a negative entry draws nothing and dispatches nothing.
     */
    private byte[] softKeyCommands;

    // definitions for scrolling
    public boolean leftForward = true, rightForward = true;
    /**
     * Current x of each wide label: the left one moves between 2 and minus its overflow, the right
     * one between 66 and 64 minus its overflow.
     */
    public int leftPos = 2, rightPos = 66;

    public static int labelHeight()
    {
        return Graphics.fontHeight(0);
    }

    public ScrollingText()
    {
        super((byte)4);
        this.cachedSelection = -1;
        this.softKeyCommands = new byte[] { -1, -1};
        // draw paints labels only once currentValue equals this value.
        this.targetValue = 23;
    }

    public final void setSelection(int sel)
    {
        if(sel == cachedSelection || softKeyCommands == null)
        {
            return;
        }

        cachedSelection = sel;
        // Each side masks the selection with its own fixed bit set and takes the lowest set bit,
        // so one selection can fill both sides.
        softKeyCommands[0] = Util.lowestBitIndex(sel & 0x1f9fe0d);
        softKeyCommands[1] = Util.lowestBitIndex(sel & 0xfe0601f2);
        state = 1;
    }

    public final void markDirty()
    {
        state = 1;
    }

    public final void draw(Graphics g)
    {
        // The bar rises currentValue pixels above the bottom edge at 130; y is its top plus 3 and
        // serves as the clip top for wide labels.
        int y = 130 - currentValue;
        y += 3;

        final boolean isFullyOpen = (state == 1
            && currentValue == targetValue);

        Util.resetClip(g);

        for(int i=0; i < 2; i++)
        {
            if(softKeyCommands[i] < 0 || !isFullyOpen)
            {
                continue;
            }

            final String str = StringTable.get(softKeyCommands[i]);
            final int stringWidth = Graphics.stringWidth(0, str);
            // The right label is right-aligned with a 1-pixel margin at the 130 edge.
            final int strX = i == 0 ? 2 : 130 - stringWidth - 1;
            g.setFont(0);
            g.textColor = 0;

            if(RenderState.skipText)
            {
                // Returns from draw itself, so the other label is skipped too.
                return;
            }

            // Example: a label 80 pixels wide overflows by 15, so on the left it runs from 2 down
            // to -15 and back.
            if(stringWidth > 65)
            {
                int intPos;
                final int overWidth = stringWidth - 65;

                if(i == 0)
                {
                    intPos = leftPos;

                    if(leftForward)
                    {
                        intPos--;

                        if(intPos <= -overWidth)
                        {
                            leftForward = false;
                        }
                    }
                    else
                    {
                        intPos += 1;

                        if(intPos >= 2)
                        {
                            leftForward = true;
                        }
                    }

                    leftPos = intPos;
                    // print the string within the left half
                    g.setClip(0, y, 65, currentValue);
                    g.drawString(str, leftPos, 130, 36);
                }
                else
                {
                    intPos = rightPos;

                    if(rightForward)
                    {
                        intPos--;

                        if(intPos <= 64 - overWidth)
                        {
                            rightForward = false;
                        }
                    }
                    else
                    {
                        intPos += 1;

                        if(intPos >= 66)
                        {
                            rightForward = true;
                        }
                    }

                    rightPos = intPos;
                    // print the string within the right half
                    g.setClip(64, y, 65, currentValue);
                    g.drawString(str, rightPos, 130, 36);
                }

                // Restores the full 130x130 clip so later drawing is not confined to one half.
                g.setClip(0,0, 130, 130);

                try
                {
                    // Pauses the drawing thread 65 ms for each wide label drawn, which paces the
                    // one-pixel steps.
                    Thread.sleep(65);
                }
                catch(Exception e)
                {
                }
            }
            else
            {
                g.drawString(str, strX, 130, 36);
            }
        }
    }

    public final boolean handleKey()
    {
        if(!isActive())
        {
            return false;
        }

        // Key code -1 runs the left command and -4 the right one; both are consumed even when that
        // side has no command.
        if(GameCanvas.lastKey == -1)
        {
            final byte key = softKeyCommands[0];

            if(key >= 0)
            {
                dispatch(key);
            }

            return true;
        }

        if(GameCanvas.lastKey == -4)
        {
            final byte key = softKeyCommands[1];

            if(key >= 0)
            {
                dispatch(key);
            }

            return true;
        }

        // Otherwise, only with keyMask 16, the left command runs if its bit is set in a fixed mask
        // of allowed commands.
        if(GameCanvas.keyMask != 16)
        {
            return false;
        }

        if(softKeyCommands[0] >= 0 && (1 << softKeyCommands[0] & 0x1e8980d) != 0)
        {
            dispatch(softKeyCommands[0]);
            return true;
        }

        return false;
    }

    private static void dispatch(byte key)
    {
    	GameCanvas.pick(key);
    }
}
