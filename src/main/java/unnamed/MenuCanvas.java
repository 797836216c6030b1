/*
 * Draws a game-selection menu into a fixed 176x208 off-screen image, then stretches it to 240x320
 * by duplicating pixels before drawing it to the screen. Keys are translated from keyboard letters
 * to keypad codes. While no game is chosen, the keys move and confirm the selection held in
 * Framework's static fields. After a game is chosen, the keys are passed to Framework.game and the
 * canvas draws the help overlay instead. A canvas wider than 240 pixels switches to a single
 * centred image and runs the hide path, and Framework.lifecycleFlags decides which lifecycle calls
 * the show and hide notifications make.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import portinglib.Framework;

public final class MenuCanvas extends Canvas
{

    /**
     * Layout fields start at zero and items at null, so the first menu draw computes the layout.
     * The logical screen is fixed at 176x208, the back buffer's size, whatever the real canvas
     * size.
     */
    public MenuCanvas()
    {
        items = null;
        itemCount = 0;
        firstVisible = 0;
        visibleCount = 0;
        lineHeight = 0;
        listTop = 0;
        maxLabelWidth = 0;
        listBlockHeight = 0;
        helpOverlay = new HelpOverlay();
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        if(getWidth() > 240)
            dualScreen = true;
    }

    /**
     * Forces an immediate paint, since serviceRepaints blocks until the queued repaint has run.
     * Failures are ignored. It is not synchronized, for the same reason as keyPressed.
     */
    public final void repaintNow()
    {
        try
        {
            repaint();
            serviceRepaints();
        }
        catch(Throwable throwable) { }
    }

    public final synchronized void paint(Graphics g)
    {
        // The static pixel buffers are allocated on the first paint: 36608 = 176*208 source pixels
        // and 76800 = 240*320 destination pixels.
        if(srcPixels == null)
        {
            srcPixels = new int[36608];
            dstPixels = new int[76800];
        }
        try
        {
            // In dual-screen mode the back buffer is neither drawn nor scaled.
            if(dualScreen)
            {
                if(dualImage == null)
                    dualImage = Image.createImage("/dual.png");
                g.setClip(0, 0, 320, 240);
                // Here the image is centred on the real canvas, while drawMenu centres it on the
                // fixed 176x208 size.
                g.drawImage(dualImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            drawMenu(backGraphics);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The whole 176x208 back buffer is read as one row-major array with scan length 176.
        backBuffer.getRGB(srcPixels, 0, 176, 0, 0, 176, 208);
        // Stretch the 176x208 back buffer to 240x320 by duplicating selected columns and rows
        int src_idx = 0;
        int dst_idx = 0;
        int col_run = 0;
        int row_mask = 0;
        try
        {
            for(int y = 0; y < 208; y++)
            {
                col_run = 0;
                row_mask = 0;
                // A row is also copied to the next output row when its index is odd or leaves 12
                // mod 13. Each 26 rows hold 13 odd rows plus row 12, so 7 of every 13 rows double,
                // and 208 rows give 208 + 112 = 320.
                if(y % 13 == 12 || y % 2 == 1)
                    row_mask = 1;
                for(int x = 0; x < 176; x++)
                {
                    // col_run restarts at 0 on each row and after phase 10, so every group of 11
                    // columns takes the same path. Phases 3, 6 and 9 double through the phase % 3
                    // branch, which raises col_run to 3, and then phase 10 doubles through the
                    // col_run > 2 branch. That gives 11 + 4 = 15 pixels per group, and 16 groups
                    // give 240.
                    int phase = x % 11;
                    if(phase < 2)
                    {
                        dstPixels[dst_idx] = srcPixels[src_idx];
                        if(row_mask != 0)
                            dstPixels[dst_idx + 240] = srcPixels[src_idx];
                    } else
                    if(col_run > 2)
                    {
                        dstPixels[dst_idx] = srcPixels[src_idx];
                        if(row_mask != 0)
                            dstPixels[dst_idx + 240] = srcPixels[src_idx];
                        if(phase % 2 == 0)
                        {
                            dst_idx++;
                            dstPixels[dst_idx] = srcPixels[src_idx];
                            if(row_mask != 0)
                                dstPixels[dst_idx + 240] = srcPixels[src_idx];
                            col_run = 0;
                        }
                    } else
                    {
                        dstPixels[dst_idx] = srcPixels[src_idx];
                        if(row_mask != 0)
                            dstPixels[dst_idx + 240] = srcPixels[src_idx];
                        if(phase % 3 == 0)
                        {
                            dst_idx++;
                            dstPixels[dst_idx] = srcPixels[src_idx];
                            if(row_mask != 0)
                                dstPixels[dst_idx + 240] = srcPixels[src_idx];
                            col_run++;
                        }
                    }
                    src_idx++;
                    dst_idx++;
                }

                // The duplicate row was already filled column by column, so the index skips over
                // it.
                if(row_mask != 0)
                    dst_idx += 240;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The result is drawn at the origin without alpha and is always 240x320, whatever the
        // canvas size.
        g.drawRGB(dstPixels, 0, 240, 0, 0, 240, 320, false);
    }

    /**
     * Draws either the game list or, once a game is selected, the help overlay into the back
     * buffer that paint passes. Any Throwable ends drawing silently and leaves the buffer partly
     * drawn.
     */
    private synchronized void drawMenu(Graphics g)
    {
        try
        {
            if(dualScreen)
            {
                if(dualImage == null)
                    dualImage = Image.createImage("/dual.png");
                g.setClip(0, 0, 320, 240);
                g.drawImage(dualImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if(!Framework.gameSelected)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The layout is computed once, on the first draw while items is still null, and
                // reused afterwards.
                if(items == null)
                {
                    items = MenuEntries.getAll();
                    itemCount = items.length;
                    lineHeight = g.getFont().getHeight();
                    // Each row takes lineHeight + 4 pixels, and 12 pixels are kept for the arrows.
                    // With lineHeight 14, (208 - 12) / 18 = 10 rows, and listTop = (208 - 180) / 2
                    // = 14.
                    visibleCount = Math.min(itemCount, (screenHeight - 10 - 2) / (lineHeight + 4));
                    listTop = (screenHeight - (visibleCount * (lineHeight + 4))) >> 1;
                    for(int i = 0; i < itemCount; i++)
                        maxLabelWidth = Math.max(maxLabelWidth, g.getFont().stringWidth(MenuEntries.getLabel(items[i])));

                    // Adds 2 pixels of highlight on each side of the widest label, capped at the
                    // screen width.
                    maxLabelWidth += 4;
                    maxLabelWidth = Math.min(maxLabelWidth, screenWidth);
                    listBlockHeight = visibleCount * (lineHeight + 4);
                }
                // Scrolls only as far as needed to keep the selection as the last visible row.
                // With 10 visible rows and selection 12, rows 3 to 12 show, and selections 0 to 9
                // leave the list at the top.
                firstVisible = Math.max(0, Framework.selectedIndex - visibleCount + 1);
                // The up and down arrows appear only when some items do not fit. Both tips lie 6
                // pixels from the list block.
                if(visibleCount < itemCount)
                {
                    g.fillTriangle(screenWidth >> 1, listTop - 6, (screenWidth - 6) >> 1, listTop - 2, (screenWidth + 6) >> 1, listTop - 2);
                    g.fillTriangle(screenWidth >> 1, listTop + listBlockHeight + 6, (screenWidth - 6) >> 1, (listTop + listBlockHeight) + 2, (screenWidth + 6) >> 1, (listTop + listBlockHeight) + 2);
                }
                int y = listTop + 2;
                for(int i = firstVisible; i < firstVisible + visibleCount && i < itemCount; i++)
                {
                    // The red bar starts 2 pixels above the text and spans one row height, so it
                    // covers its own row only.
                    if(i == Framework.selectedIndex)
                    {
                        g.setColor(0xff0000);
                        g.fillRect((screenWidth - maxLabelWidth) / 2, y - 2, maxLabelWidth, lineHeight + 4);
                        g.setColor(0xffffff);
                    }
                    g.drawString(MenuEntries.getLabel(items[i]), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight + 4;
                }

                drawOkIcon(2, 198, g);
            } else
            {
                helpOverlay.draw(g);
                Framework.setOverlay(helpOverlay);
            }
        }
        catch(Throwable t)
        {
            return;
        }
    }

    /**
     * The icon is loaded once and drawn at its top left corner. The clip is reset to the
     * whole back buffer first.
     */
    private static void drawOkIcon(int x, int y, Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // A failed load leaves okIcon null, so loading is tried again on the next call.
        if(okIcon == null)
            try
            {
                okIcon = Image.createImage("/ok.png");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        g.drawImage(okIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Unlike paint, not synchronized: serviceRepaints below waits for a paint, which needs the
    // monitor.
    public final void keyPressed(int keyCode)
    {
        // Letters are folded in pairs onto the keypad codes 48 to 57 (KEY_NUM0 to KEY_NUM9), space
        // onto 48, and -3 and -4 onto 42 and 35. keyReleased applies the same table, so a press
        // and its release reach the game with the same code.
        switch(keyCode)
        {
        default:
            break;

        case 32: // ' '
            keyCode = 48;
            break;

        case 101: // 'e'
        case 114: // 'r'
            keyCode = 49;
            break;

        case 116: // 't'
        case 121: // 'y'
            keyCode = 50;
            break;

        case 117: // 'u'
        case 105: // 'i'
            keyCode = 51;
            break;

        case 100: // 'd'
        case 102: // 'f'
            keyCode = 52;
            break;

        case 103: // 'g'
        case 104: // 'h'
            keyCode = 53;
            break;

        case 106: // 'j'
        case 107: // 'k'
            keyCode = 54;
            break;

        case 99: // 'c'
        case 120: // 'x'
            keyCode = 55;
            break;

        case 98: // 'b'
        case 118: // 'v'
            keyCode = 56;
            break;

        case 109: // 'm'
        case 110: // 'n'
            keyCode = 57;
            break;

        case -3: // '\uFFFD'
            keyCode = 42;
            break;

        case -4: // '\uFFFC'
            keyCode = 35;
            break;
        }
        if(!Framework.gameSelected)
        {
            // After remapping, 't' and 'y' (as 50) move up, 'b' and 'v' (as 56) move down, and 'g'
            // and 'h' (as 53) select. Movement wraps around both ends of the list.
            if(keyCode == -1 || keyCode == 50 || keyCode == 1 || keyCode == -50)
            {
                Framework.selectedIndex--;
                if(Framework.selectedIndex < 0)
                    Framework.selectedIndex = itemCount - 1;
            } else
            if(keyCode == -2 || keyCode == 56 || keyCode == 2 || keyCode == -56)
            {
                Framework.selectedIndex++;
                if(Framework.selectedIndex >= itemCount)
                    Framework.selectedIndex = 0;
            } else
            if(keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == 6 || keyCode == -53 || keyCode == 5)
            {
                // items is filled by the first menu draw, so selecting relies on the menu having
                // been painted once.
                Framework.selectedName = items[Framework.selectedIndex];
                Framework.gameSelected = true;
                Framework.launchSelected();
            }
            // Menu keys redraw at once, while keys in a game are only forwarded.
            repaint();
            serviceRepaints();
        } else
        {
            Framework.game.handleKeyPressed(keyCode);
        }
    }

    /**
     * Releases matter only once a game is running, because the menu acts on presses alone.
     */
    public final synchronized void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
        default:
            break;

        case 32: // ' '
            keyCode = 48;
            break;

        case 101: // 'e'
        case 114: // 'r'
            keyCode = 49;
            break;

        case 116: // 't'
        case 121: // 'y'
            keyCode = 50;
            break;

        case 117: // 'u'
        case 105: // 'i'
            keyCode = 51;
            break;

        case 100: // 'd'
        case 102: // 'f'
            keyCode = 52;
            break;

        case 103: // 'g'
        case 104: // 'h'
            keyCode = 53;
            break;

        case 106: // 'j'
        case 107: // 'k'
            keyCode = 54;
            break;

        case 99: // 'c'
        case 120: // 'x'
            keyCode = 55;
            break;

        case 98: // 'b'
        case 118: // 'v'
            keyCode = 56;
            break;

        case 109: // 'm'
        case 110: // 'n'
            keyCode = 57;
            break;

        case -3: // '\uFFFD'
            keyCode = 42;
            break;

        case -4: // '\uFFFC'
            keyCode = 35;
            break;
        }
        if(!Framework.gameSelected)
            return;
        Framework.game.handleKeyReleased(keyCode);
    }

    /**
     * Repeat events are dropped in both the menu and the game.
     */
    public final synchronized void keyRepeated(int i)
    {
    }

    /**
     * Uses the constructor's 240-pixel limit. Entering dual-screen mode runs the hide path and
     * leaving it runs the show path, so the lifecycle flags decide what the switch does.
     */
    public final void sizeChanged(int w, int h)
    {
        if(w > 240)
        {
            dualScreen = true;
            hideNotify();
        } else
        {
            dualScreen = false;
            showNotify();
        }
    }

    /**
     * The width and height results are discarded. Bits 1 and 2 of lifecycleFlags choose whether
     * showing resumes, starts the app, or both. If either bit is set, framework must already be
     * assigned. A failed startApp is ignored.
     */
    public final void showNotify()
    {
        getWidth();
        getHeight();
        if((Framework.lifecycleFlags & 1) != 0)
            framework.resumeRequest();
        if((Framework.lifecycleFlags & 2) != 0)
            try
            {
                framework.startApp();
            }
            catch(MIDletStateChangeException e) { }
    }

    /**
     * Mirrors showNotify for bits 8 and 4, and both actions run when both bits are set.
     */
    public final void hideNotify()
    {
        if((Framework.lifecycleFlags & 8) != 0)
            framework.setActive(false);
        if((Framework.lifecycleFlags & 4) != 0)
            framework.notifyPaused();
    }

    /**
     * Entry names from MenuEntries, null until the first menu draw. Framework.selectedIndex
     * indexes into this array.
     */
    public String items[];
    public int itemCount;
    public int firstVisible;
    public int visibleCount;
    public int lineHeight;
    public int listTop;
    public int maxLabelWidth;
    public int listBlockHeight;
    /**
     * Scaling buffers, allocated by the first paint and shared by every instance.
     */
    private static int srcPixels[];
    private static int dstPixels[];
    /**
     * Fixed 176x208 off-screen image that drawMenu paints into and paint stretches.
     */
    private static Image backBuffer = Image.createImage(176, 208);
    private static Graphics backGraphics;
    public static Image okIcon;
    /**
     * Set when the canvas is wider than 240 pixels, and then paint shows only dual.png.
     */
    public static boolean dualScreen;
    public static Image dualImage;
    /**
     * Logical size used for all menu layout, fixed at 176x208 by the constructor.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Receiver of the lifecycle calls in showNotify and hideNotify. This class never assigns it.
     */
    public Framework framework;
    private HelpOverlay helpOverlay;

    static 
    {
        // The back buffer's Graphics is created once and reused by every paint.
        backGraphics = backBuffer.getGraphics();
        okIcon = null;
        dualScreen = false;
    }
}
