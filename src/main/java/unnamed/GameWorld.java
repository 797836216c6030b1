/*
 * Runs a side-view world on a 130 by 130 pixel screen, with all of its state held in static
 * fields. It loads a level's tile map and node list, steps the nodes, camera and text each tick,
 * draws backdrop, tiles, nodes, HUD and captions, and answers box-collision queries against tiles
 * and nodes. startLevel restores the global record or starts a new game, and loadLevel either
 * restores a level's saved node ring or runs its scripts. update and draw both branch on gameMode.
 * The constructor must run before any level load, since static code reaches the map size through
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameWorld extends Actor {
    /**
     * Set by a type 0 event in handleEvent and consumed on the next update in mode 0 or 4, so the
     * level switch happens outside node processing.
     */
    private static boolean pendingTransfer = false;
    /**
     * Height in pixels of the black bars at top and bottom; each tick it steps toward
     * shutterTarget, and 65 from both sides covers the whole screen.
     */
    private static int shutterHeight;
    private static int shutterTarget;
    /**
     * Counts ticks spent with the shutter resting at 32 during intro text; reset when the messages
     * run out.
     */
    private static int introHoldTicks;
    /**
     * 0 and 4 show the map, 1 the radar, 2 and 3 the intro text; saved and read back as startMode.
     */
    public static int gameMode;
    public static int radarScroll;
    public static int radarY;
    public static int lifeCount;
    public static int progressByte;
    /**
     * Wrapped lines of the current text, or null when paintUi should draw none.
     */
    public static String[] textLines;
    private static int textBoxY;
    private static int textWidth;
    private static int textHeight;
    /**
     * Ticks left before the text clears, set to the text length plus 5.
     */
    private static int textTicks;
    /**
     * Characters shown so far in caption mode; grows by one per tick.
     */
    private static int revealedChars;
    /**
     * True for centred, unframed, character-by-character text in font 0; false for a framed box in
     * font 1 shown whole.
     */
    private static boolean captionMode;
    private static int lineGap = 0;
    private static int messageIndex;
    private static int messageTextId;
    /**
     * One byte per flag, 15 in all; any nonzero value means set, and the whole array is saved.
     */
    public static byte[] storyFlags;
    public static int coins;
    public static int keys;
    public static int shields;
    public static int speed2;
    public static int difficulty;
    public static int points;
    /**
     * One bit per level id, tested as 1L << currentLevel; cleared whenever level 1 loads.
     */
    public static long visitedLevels;
    /**
     * One bit per level whose fragment counter the HUD shows; a level's bit is cleared when five
     * fragments are spent there.
     */
    public static long bonusLevels;
    public static int stock;
    public static int maxHealth;
    public static boolean debugMode;
    public static boolean drawTiles = true;
    public static boolean invincible = false;
    public static boolean showCounters = true;
    public static GameWorld instance;
    /**
     * transitionImage is drawn by paintOverlay over the map until transitionLength ticks pass;
     * style 0 shrinks its borders, any other style shrinks a centred window.
     */
    private static byte transitionStyle;
    private static Graphics transitionImage;
    private static int transitionTick;
    private static int transitionLength;
    /**
     * Pixel width of the level's base tile image, used as the step in both x and y.
     */
    public static int tileSize;
    private static int mapColumns;
    private static int mapRows;
    /**
     * The camera centres on viewAnchor, which eases toward targetAnchor each tick.
     */
    private static int viewAnchorX;
    private static int viewAnchorY;
    private static int targetAnchorX;
    private static int targetAnchorY;
    /**
     * Row-major, one byte per tile after the header shift in loadLevel; negative bytes are empty
     * cells.
     */
    private static byte[] tileMap;
    public static int layerIndex;
    /**
     * -2 means no level is loaded, which also disables per-level saving.
     */
    public static int currentLevel = -2;
    /**
     * -1 while no game over is pending; otherwise the level where it happened.
     */
    public static int gameOverLevel;
    public static int spawnTimer;
    public static int baseTile;
    public static int defaultTile;
    public static int levelType;
    public static int viewX;
    public static int viewY;
    public static int hintCount;
    public static int hintIndex;
    public static int hintTimer;
    public static Vector pathNodes;
    public static int counterIconX;
    public static int counterIconY;
    /**
     * Sentinel of a circular list: walks start at next and stop on returning to the sentinel.
     */
    public static ListNode nodeRing;
    public static ListNode friendRing;
    public static Node selectedNode;
    public static Node playerNode;
    /**
     * Each entry is an int[6]: image, x, y, target x, target y, delay ticks.
     */
    private static Vector flyingIcons;
    /**
     * passableMin..passableMax is the tile range that collision modes 1 and 2 test;
     * rangeMin..rangeMax is the range getTile reports.
     */
    public static int passableMin;
    public static int passableMax;
    public static int rangeMin;
    public static int rangeMax;
    public static int wallTileA;
    public static int wallTileB;
    /**
     * Kind of each tile index; getTileBoxes picks its collision boxes from it.
     */
    public static byte[] tileKinds;
    /**
     * Offset into LevelData.backdropTable: three layers of 7 entries at +0, +7 and +14, then a
     * fill colour at +21; negative means no backdrop.
     */
    public static int backdropIndex;
    private static int pendingMarker;
    private static int pendingLevel;
    /**
     * Inclusive bounds of the box in the current query, set by setBounds.
     */
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    /**
     * One-shot options reset by every checkCollision: mode 0 tests every tile; mode 1 tests only
     * tiles in the passable range and skips nodes; mode 2 tests every tile outside that range.
     */
    public static byte collisionMode;
    /**
     * Layer 0 uses each tile kind's solid boxes and also checks nodes; any other layer only sees
     * kind 9 tiles.
     */
    public static int collisionLayer;
    /**
     * Node skipped by the next query only.
     */
    public static Node collisionIgnore;
    public static boolean pushNodes;
    /**
     * Game mode read from the global record: 3 sends startLevel to enterMode(3), and 2 makes
     * loadProgress report that there is no save.
     */
    public static int startMode;
    /** Holds back the input of wandering actors while set; nothing sets it in this version. */
    public static int inputLock;

    /**
     * Must be constructed before any level load, because loadLevel and the marker code read the
     * area size through instance; also clears currentLevel to -2 and the three settings to -1.
     */
    public GameWorld() {
        super((byte) 0);
        instance = this;
        // the characters that join the hero (script op 17)
        friendRing = new Node();
        flyingIcons = new Vector();
        storyFlags = new byte[15];
        currentLevel = -2;
        SettingsMenu.musicIndex = -1;
        SettingsMenu.paletteA = -1;
        SettingsMenu.paletteB = -1;
    }

    /**
     * If the global record loads with a player, resumes in the saved mode or level; otherwise
     * starts a new game. The Capabilities test reduces to Capabilities.enabled alone.
     */
    public static void startLevel() {
        SoundPlayer.stopAll();
        gameOverLevel = -1;
        selectedNode = null;
        if (loadProgress()) {
            if (startMode == 3) {
                enterMode(3);
            } else {
                loadLevel(currentLevel, false);
            }
        }
        else {
            newGame();
        }
        if ((Capabilities.supported || Capabilities.enabled) && Capabilities.enabled) {
            Capabilities.init();
        }
    }

    /**
     * resetState wipes the global record and counters before level 30 loads with its reset flag;
     * the player is then put at marker 0 and the camera snaps there with no easing.
     */
    private static void newGame() {
        resetState();
        playerNode = Node.createPlayerState();
        setFlag(8);
        loadLevel(30, true);
        useMarker(0);
        selectNode(30);
        syncAnchor();
    }
    
    /**
     * Saves the level record before the global one, then clears currentLevel to -2 so that a later
     * loadLevel does not save this level a second time.
     */
    public static void leaveLevel() {
        saveGame();
        saveProgress();
        playerNode = null;
        currentLevel = -2;
    }
    
    public static void setFlag(int flag) {
        storyFlags[flag] = 1;
    }
    
    public static boolean isFlagSet(int flag) {
        return storyFlags[flag] != 0;
    }
    
    /**
     * loadLevel saves the old level first, since currentLevel still differs. x is kept 15 pixels
     * inside the area, e.g. width 400 and marker x 5 give 15. If the marker is missing, nothing is
     * placed or saved.
     */
    private static void enterLevelAt(int level, int marker, int flags) {
        loadLevel(level, true);
        Node node;
        if ((node = findMarker(marker)) != null) {
            // instance.areaWidth was just set by loadLevel from the new map's width.
            int x = Util.clamp(15, node.posX, instance.areaWidth - 15);
            int y = node.posY;
            // Level 29 places the player 15 pixels lower and adds 5 to the flags.
            if (currentLevel == 29) {
                playerNode.placeAt(x, y + 15, 5 | flags);
            }
            else {
                playerNode.placeAt(x, y, flags);
            }
            selectNode(30);
            syncAnchor();
            saveProgress();
            saveGame();
        }
    }
    
    /**
     * Level -2 is ignored. Every other id resets per-level state, reads the map and tables,
     * restores or builds the node ring, and ends by setting gameMode to 0, except in the intro
     * modes, which return early.
     */
    public static void loadLevel(int levelId, boolean resetFlag) {
        if (levelId == -2) {
            return;
        }
        Graphics.reset();
        Node.pendingTarget = null;
        shutterTarget = 0;
        shutterHeight = 65;
        // This must run before currentLevel changes, since saveSlot picks the record from
        // currentLevel.
        if (currentLevel != -2 && currentLevel != levelId) {
            saveGame();
        }
        Node.hurtFlag = 0;
        Node.hurtTimer = 0;
        Node.interactTarget = null;
        layerIndex = 0;
        currentLevel = levelId;
        // Starts with an empty ring; loadGame may replace it with the saved one.
        nodeRing = new Node();
        pathNodes = null;
        selectedNode = null;
        setText(null, false);
        // Level 0 has no tile data, so it stops with an empty ring.
        if (currentLevel == 0) {
            return;
        }
        // levelTable has four shorts per level; entry 0 is the map resource, 1 the tile-kind table
        // index and 3 the level type.
        int row = 4 * currentLevel;
        tileMap = ResourceLoader.readBytes(LevelData.levelTable[row + 0]);
        short kindIndex = LevelData.levelTable[row + 1];
        tileKinds = LevelData.tileKindTables[kindIndex];
        levelType = LevelData.levelTable[row + 3];
        // tilesetTable has eight shorts per tile-kind index: base tile, passable range, getTile
        // range, two wall tiles and the backdrop offset.
        int tileset = 8 * kindIndex;
        baseTile = defaultTile = LevelData.tilesetTable[tileset + 0];
        tileSize = Graphics.imageWidth(baseTile);
        passableMin = LevelData.tilesetTable[tileset + 1];
        passableMax = LevelData.tilesetTable[tileset + 2];
        rangeMin = LevelData.tilesetTable[tileset + 3];
        rangeMax = LevelData.tilesetTable[tileset + 4];
        wallTileA = LevelData.tilesetTable[tileset + 5];
        wallTileB = LevelData.tilesetTable[tileset + 6];
        backdropIndex = LevelData.tilesetTable[tileset + 7];
        // The first two bytes hold the map size; tiles are stored off by one.
        mapColumns = tileMap[0];
        mapRows = tileMap[1];
        // Shifts each byte down two places and subtracts one, so stored 0 becomes -1 (empty) and 1
        // becomes tile 0; the last two bytes keep their old values.
        for (int i = 0; i < tileMap.length - 2; i++) {
            tileMap[i] = (byte) (tileMap[i + 2] - 1);
        }
        // Area size in pixels, e.g. 20 columns of 16-pixel tiles give 320.
        instance.areaWidth = mapColumns * tileSize;
        instance.targetValue = mapRows * tileSize;
        if (backdropIndex >= 0) {
            for (int i = 0; i < 3; i++) {
                int soundId;
                // Pushes the image id at +5 of each of the three backdrop layers, the same ids
                // paintParallaxLayer draws, when positive.
                if ((soundId = LevelData.backdropTable[backdropIndex + (7 * i + 5)]) > 0) {
                    GameCanvas.pushEvent(soundId);
                }
            }
        }
        // enterMode sets gameMode 2 or 3 before calling here, so intro levels stop with only the
        // map and backdrop loaded.
        if (gameMode == 2 || gameMode == 3) {
            return;
        }
        if (currentLevel == 1) {
            visitedLevels = 0L;
        }
        // With a saved record, a level 2 or higher runs script layer 9 if its visited bit is
        // clear. If the bit is set and resetFlag was passed, it runs layer 8 instead and clears
        // resetFlag, so the fragment count below is kept.
        if (currentLevel != 0 && loadGame()) {
            if (currentLevel >= 2) {
                if ((visitedLevels & 1L << currentLevel) == 0L) {
                    ScriptPlayer.loadLayer(currentLevel, 9);
                }
                else if (resetFlag) {
                    ScriptPlayer.loadLayer(currentLevel, 8);
                    resetFlag = false;
                }
            }
            if (selectedNode == null) {
                selectNode(30);
            }
            if (selectedNode != null) {
                setAnchor(selectedNode);
            }
            syncAnchor();
        }
        else {
            // With no saved record, builds a fresh ring from script layer 11; level 30 also starts
            // script 49.
            nodeRing = new Node();
            ScriptPlayer.loadLayer(currentLevel, 11);
            selectNode(30);
            if (currentLevel == 30) {
                ScriptPlayer.start(49);
            }
        }
        spawnTimer = 0;
        if (resetFlag) {
            Node.fragmentCount = 0;
        }
        // Snaps the camera to its target so a new level opens without easing.
        viewAnchorX = targetAnchorX;
        viewAnchorY = targetAnchorY;
        // Pushes the tile images, and the default tile image too if it differs, then fixed ids and
        // two -9999 values to GameCanvas.
        GameCanvas.pushEvent(baseTile);
        if (defaultTile != baseTile) {
            GameCanvas.pushEvent(defaultTile);
        }
        GameCanvas.pushEvent(1);
        GameCanvas.pushEvent(10);
        GameCanvas.pushEvent(-9999);
        GameCanvas.pushEvent(-9999);
        gameMode = 0;
    }
    
    private static void setAnchor(Node node) {
        setAnchor(node.posX, node.posY);
    }
    
    private static void setAnchor(int x, int y) {
        targetAnchorX = x;
        targetAnchorY = y;
    }
    
    private static void syncAnchor() {
        viewAnchorX = targetAnchorX;
        viewAnchorY = targetAnchorY;
    }
    
    /**
     * Modes 0 and 4 draw the map, mode 1 the radar, and modes 2 and 3 only backdrop, text and
     * shutter; other modes draw nothing.
     */
    public final void draw(Graphics g) {
        switch (gameMode) {
            case 0:
            case 4:
                paintMap(g);
                break;
            case 1:
                paintRadar(g);
                break;
            case 2:
            case 3:
                paintBackground(g);
                break;
            default:
                break;
        }
    }
    
    private static void paintBackground(Graphics g) {
        paintScenery(g);
        paintUi(g);
        paintFrame(g);
    }
    
    /**
     * Limits drawing to the 130 by 130 screen; a null target is skipped.
     */
    private static void clipToScreen(Graphics g) {
        if (g != null) {
            g.setClip(0, 0, 130, 130);
        }
    }
    
    /**
     * Centres the view on viewAnchor, clamped inside the area: anchor x 100 with width 320 gives
     * clamp(0, 35, 190) = 35. Pass 0 draws tiles, pass 1 draws nodes, pass 3 draws node overlays,
     * and pass 2 draws nothing.
     */
    private void paintMap(Graphics g) {
        viewX = Util.clamp(0, viewAnchorX - 65, areaWidth - 130) - 0;
        viewY = Util.clamp(0, viewAnchorY - 65, targetValue - 130) - 0;
        int viewRight = viewX + 130;
        int viewBottom = viewY + 130;
        paintScenery(g);
        // The backdrop is still painted when there is no level or map.
        if (currentLevel == -2 || tileMap == null) return;
        int firstCol = Math.max((viewX + 0) / tileSize, 0);
        int lastCol = Math.min((viewRight + 0) / tileSize, mapColumns - 1);
        int firstRow = Math.max((viewY + 0) / tileSize, 0);
        int lastRow = Math.min((viewBottom + 0) / tileSize, mapRows - 1);
        // Nodes within 2 pixels of the view are drawn and marked active; the rest are marked
        // inactive this frame.
        int cullLeft = (viewX + 0) - 2;
        int cullTop = (viewY + 0) - 2;
        int cullRight = viewRight + 0 + 2;
        int cullBottom = viewBottom + 0 + 2;
        clipToScreen(g);
        for (int layer = 0; layer < 4; layer++) {
            if (layer == 1 || layer == 3) {
                for (Node node = (Node) nodeRing.next; node != nodeRing; node = (Node) node.next) {
                    if (node.visible && node.right >= cullLeft && node.left <= cullRight
                            && node.bottom >= cullTop && node.top <= cullBottom) {
                        if (layer == 1) {
                            node.draw(g);
                        } else {
                            node.drawOverlay(g);
                        }
                        node.active = true;
                    } else {
                        node.active = false;
                    }
                }
                // The player is not in nodeRing, so it is drawn after the ring in each node pass.
                if (playerNode != null) {
                    if (layer == 1) {
                        playerNode.draw(g);
                    } else {
                        playerNode.drawOverlay(g);
                    }
                }
            } else if (drawTiles) {
                int tileBase;
                if (layer == 0) {
                    tileBase = defaultTile;
                } else {
                    tileBase = baseTile;
                }
                if (layer != 2 && tileBase != 0) {
                    // Screen x of the first visible column, e.g. viewX 35 with 16-pixel tiles:
                    // firstCol 2, startX = 0 - 3 = -3.
                    int startX = (firstCol - viewX / tileSize) * tileSize - viewX % tileSize;
                    clipToScreen(g);
                    int drawY = (firstRow - viewY / tileSize) * tileSize - viewY % tileSize;
                    for (int row = firstRow; row <= lastRow; row++) {
                        int drawX = startX;
                        for (int col = firstCol; col <= lastCol; col++) {
                            byte gid;
                            // Negative entries are empty cells and draw nothing.
                            if ((gid = tileMap[row * mapColumns + col]) >= 0) {
                                g.drawImage(tileBase + gid, drawX, drawY, 20);
                            }
                            drawX += tileSize;
                        }
                        drawY += tileSize;
                    }
                }
            }
        }
        Util.resetClip(g);
        paintHud(g);
        paintFlyingIcons(g);
        paintUi(g);
        // Skips the overlay when drawing into the transition image itself.
        if (transitionImage != null && g != transitionImage) {
            paintOverlay(g);
        }
        paintFrame(g);
    }
    
    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Nothing is drawn with no player, on level 0 or 1, or while a script or any dialog is active.
     * Hearts come four health points each, 8 per row 10 pixels apart, and the counters sit on the
     * right.
     */
    private void paintHud(Graphics g) {
        if (playerNode == null) return;
        if (currentLevel == 0) return;
        if (ScriptPlayer.isRunning()) return;
        int lineHeight = GameCanvas.textHeight;
        g.setFont(0);
        g.textColor = 0;
        if (currentLevel == 1) return;
        if (anyActive) return;
        for (int i = 0; i < maxHealth / 4; i++) {
            int x = i % 8 * 10;
            int y = i / 8 * 10;
            // Picks one of five images by health left in this heart: with shownHealth 10, hearts 0
            // and 1 get 4, heart 2 gets 2 and heart 3 gets 0.
            g.drawImage(379 + Util.clamp(0, Node.shownHealth - i * 4, 4), x, y, 20);
            if (Node.shownPower >= i) {
                g.drawImage(384 + GameCanvas.frameCount % 2, x, y, 20);
            }
        }
        int y = 1 + lineHeight / 2;
        if (showCounters) {
            int labelX = Graphics.imageWidth(373) + lineHeight / 3;
            g.drawImage(373, 130, y, 10);
            drawText(g, "" + Node.coinBuffer, 130 - labelX, y + 1, 10);
            y += lineHeight;
            g.drawImage(374, 130, y, 10);
            drawText(g, "" + Node.gemCount, 130 - labelX, y + 1, 10);
            // The counter icon's spot is stored once and is where addItem sends flying icons.
            if (counterIconX == 0) {
                counterIconX = 130 - Graphics.imageWidth(374) / 2;
                counterIconY = y;
            }
            y += lineHeight;
            // The fragment counter shows only on levels whose bonus bit is set.
            if ((bonusLevels & 1L << currentLevel) != 0L) {
                g.drawImage(375, 130, y, 10);
                drawText(g, "" + Node.fragmentCount + "/5", 130 - labelX, y + 1, 10);
            }
        }
    }

    /**
     * Draws the top black bar of height h, with two coloured edge lines just above its lower edge
     * while it is less than half the screen.
     */
    private static void paintTop(Graphics g, int h) {
        Util.resetClip(g);
        g.color = 0;
        g.fillRect(0, 0, 130, h);
        if (h < 65) paintBar(g, 0, h-2, 130);
    }

    /**
     * Draws two one-pixel lines, at y and at y - 1.
     */
    public static void paintBar(Graphics g, int x, int y, int w) {
        g.color = 16737474;
        g.fillRect(x, y, w, 1);
        g.color = 13041831;
        g.fillRect(x, y-1, w, 1);
    }
    
    /**
     * Draws the bottom bar; its edge lines lie 1 and 2 pixels below its top edge.
     */
    private static void paintBottom(Graphics g, int h) {
        Util.resetClip(g);
        int y = 130 - h;
        g.color = 0;
        g.fillRect(0, y, 130, h);
        if (h < 65) {
            g.color = 16737474;
            g.fillRect(0, y+1, 130, 1);
            g.color = 13041831;
            g.fillRect(0, y+2, 130, 1);
        }
    }

    private static void paintFrame(Graphics g) {
        if (shutterHeight > 0) paintTop(g, shutterHeight + 0);
        if (shutterHeight > 0) paintBottom(g, shutterHeight);
    }

    /**
     * True until the eased camera has reached its target.
     */
    public static boolean hasPendingMove() {
        return viewAnchorX != targetAnchorX || viewAnchorY != targetAnchorY;
    }
    
    /**
     * Fills the screen black and stacks rows of image 0 scrolled up by radarScroll * (rowHeight -
     * 1) * 3, e.g. 2 * 9 * 3 = 54 for 10-pixel rows. Every fourth row adds side images, and rows
     * wholly above the screen are skipped.
     */
    private static void paintRadar(Graphics g) {
        g.color = 0;
        g.fillRect(0, 0, 130, 130);
        int rowHeight = Graphics.imageHeight(0);
        int offset = radarScroll * (rowHeight - 1) * 3;
        int row = 0;
        int y = -offset;
        while (y < 130) {
            if (y >= -rowHeight) {
                g.drawImage(0, 65, y, 17);
                if (row % 4 == 0) {
                    g.drawImage(0, 34, y, 17);
                    g.drawImage(0, 96, y, 17);
                }
            }
            y += rowHeight;
            row++;
        }
        // Draws the marker and the two-frame sprite at radarY.
        g.drawImage(0, 65, radarY, 3);
        Node.drawSprite(g, 0 + GameCanvas.frameCount % 2, 65, radarY + 2, Node.paletteB, 0xff & Node.paletteA, 0);
    }
    
    /**
     * Uses viewX as the parallax scroll, so tickTransition's viewX steps pan the backdrop.
     */
    private static void paintScenery(Graphics g) {
        paintLayers(g, viewX);
    }

    public final void update() {
        switch (gameMode) {
            case 0:
            case 4:
                if (pendingTransfer) {
                    GameCanvas.showingMessage = false;
                    pendingTransfer = false;
                    // + binds before << and | comes last, so the flags are (direction + 1) << 8,
                    // e.g. direction 1 gives 512.
                    enterLevelAt(pendingLevel, pendingMarker, 0 | playerNode.direction + 1 << 8);
                    break;
                }
                updateWorld();
                break;
            case 2:
            case 3:
                tickTransition();
                break;
            default:
                break;
        }
    }
    
    /**
     * Pans the backdrop 4 pixels a tick. While the shutter target is 32, a line moves on once
     * revealedChars reaches its length plus 5; after the last line the shutter closes. In mode 2
     * the closed shutter starts a new game, and mode 3 stays closed.
     */
    private static void tickTransition() {
        viewX += 4;
        if (shutterTarget == 32) {
            if (shutterHeight == shutterTarget) ++introHoldTicks;
            ++revealedChars;
            if (revealedChars >= textTicks && !loadMessage(++messageIndex)) {
                shutterTarget = 65;
                introHoldTicks = 0;
            }
        } else if (shutterHeight == shutterTarget && gameMode == 2) {
            setFlag(8);
            gameMode = 0;
            newGame();
        }
        // The shutter moves at most 10 pixels a tick here, and 15 in updateWorld.
        shutterHeight = Util.stepTowards(shutterHeight, shutterTarget, 10);
    }

    /**
     * Does nothing without a level. Aims the camera at the selected node, using the centre for key
     * 22 nodes. While no dialog is active, or on level 0, it advances scripts, ticks every node
     * and the player, and runs the text timer, game-over check and flying icons.
     */
    private void updateWorld() {
        if (currentLevel == -2) return;
        if (shutterHeight != shutterTarget) {
            shutterHeight = Util.stepTowards(shutterHeight, shutterTarget, 15);
        }
        if (selectedNode != null) {
            if (selectedNode.key == 22) {
                setAnchor(selectedNode.centerX(), selectedNode.centerY());
            } else {
                setAnchor(selectedNode.posX, selectedNode.posY);
            }
            if (selectedNode == playerNode) {
                // The player reads input here only when no dialog or transition is showing and
                // GameCanvas.sinceKeyPress is past 100.
                if (!anyActive && GameCanvas.sinceKeyPress > 100L && transitionImage == null) {
                    playerNode.handleInput();
                }
            }
        }
        viewAnchorX = Util.easeToward(viewAnchorX, targetAnchorX, 100);
        viewAnchorY = Util.easeToward(viewAnchorY, targetAnchorY, 100);
        if (!anyActive || currentLevel == 0) {
            ScriptPlayer.advance(0);
            for (Node node = (Node) nodeRing.next; node != nodeRing; node = (Node) node.next) {
                node.tickAction();
                if (currentLevel == 0) {
                    node.tickIdle();
                }
            }
            if (playerNode != null) {
                playerNode.tickAction();
            }
            // The post-increment keeps the image for transitionLength + 1 ticks, e.g. length 10
            // clears it on the tick where transitionTick was 10.
            if (transitionImage != null && transitionTick++ >= transitionLength) {
                transitionImage = null;
            }
            tickTimer();
            // gameOverLevel is a once-only latch: the game-over dialog fires on the first tick
            // lives reach zero and not again until gameOverLevel returns to -1.
            if (!invincible && playerNode != null && Node.health == 0 && gameOverLevel == -1) {
                gameOverLevel = currentLevel;
                shutterTarget = 65;
                Dialog.show(StringTable.get(374), StringTable.get(386), 3584, 1, null);
                if (Capabilities.enabled && !Capabilities.ready) Capabilities.reportGameOver();
                GameCanvas.playSound(2);
            }
            updateIcons();
        }
    }

    /**
     * Counts textTicks down and clears the lines at zero; captions reveal one more character each
     * tick meanwhile.
     */
    private static void tickTimer() {
        if (textTicks > 0) {
            revealedChars++;
            if (--textTicks == 0) textLines = null;
        }
    }
    
    /**
     * Stores inclusive edges, e.g. x 10 and w 4 give right 13.
     */
    public static void setBounds(int x, int y, int w, int h) {
        boundsLeft = x;
        boundsTop = y;
        boundsRight = x + w - 1;
        boundsBottom = y + h - 1;
    }
    
    /**
     * Walks upward until the one-pixel probe is blocked; this never returns if nothing blocks
     * above.
     */
    public static int scanUp(int x, int y) {
        while (!isAreaBlocked(x, y, 1, 1)) {
            --y;
        }
        return y;
    }
    
    /**
     * Walks downward until the probe is blocked; probes past the map's end find no tiles, so only
     * nodes can stop it.
     */
    public static int scanDown(int x, int y) {
        while (!isAreaBlocked(x, y, 1, 1)) {
            ++y;
        }
        return y;
    }
    
    /**
     * Sets the query box and runs a collision check, which also clears the one-shot collision
     * options.
     */
    public static boolean isAreaBlocked(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        return checkCollision();
    }
    
    /**
     * Tests the box against the collision boxes of each covered tile, then, on layer 0 outside
     * mode 1, against nodes. A box starting above the map (negative top) counts as blocked on
     * layer 0 outside mode 1. Each call resets the one-shot options, so callers set them just
     * before querying.
     */
    private static boolean checkCollision() {
        boolean hit = false;
        if (boundsTop >= 0) {
            int firstCol = boundsLeft / tileSize;
            int lastCol = boundsRight / tileSize;
            int firstRow = boundsTop / tileSize;
            int lastRow = boundsBottom / tileSize;
            int rowStart = firstRow * mapColumns;
            int rowY = firstRow * tileSize;
            for (int row = firstRow; row <= lastRow && !hit; ++row) {
                int index = rowStart + firstCol;
                int colX = firstCol * tileSize;
                if (index < tileMap.length) {
                    for (int col = firstCol; col <= lastCol && !hit; ++col) {
                        byte tile;
                        if ((tile = tileMap[index++]) >= 0) {
                            byte[] boxes;
                            switch (collisionMode) {
                                case 0: {
                                    boxes = getTileBoxes(collisionLayer, tile);
                                    break;
                                }
                                case 1: {
                                    if (tile >= passableMin && tile <= passableMax) {
                                        boxes = getTileBoxes(collisionLayer, tile);
                                        break;
                                    }
                                    boxes = AnimationTable.EMPTY;
                                    break;
                                }
                                case 2: {
                                    if (tile >= passableMin && tile <= passableMax) {
                                        boxes = AnimationTable.EMPTY;
                                        break;
                                    }
                                    boxes = getTileBoxes(collisionLayer, tile);
                                    break;
                                }
                                default: {
                                    boxes = AnimationTable.EMPTY;
                                    break;
                                }
                            }
                            // Each box is stored as x, y, width, height relative to the tile.
                            for (int t = 0; t < boxes.length; ++t) {
                                // Each box reads four bytes, since the loop header adds one to the
                                // three here; e.g. box (0, 8, 16, 8) in the tile at 32, 48 covers
                                // x 32..47 and y 56..63.
                                int left = colX + boxes[t++];
                                int top = rowY + boxes[t++];
                                int right = left + boxes[t++] - 1;
                                int bottom = top + boxes[t] - 1;
                                if (boundsLeft <= right && boundsTop <= bottom && boundsRight >= left && boundsBottom >= top) {
                                    hit = true;
                                    break;
                                }
                            }
                        }
                        colX += tileSize;
                    }
                }
                rowStart += mapColumns;
                rowY += tileSize;
            }
            if (collisionMode != 1 && collisionLayer == 0 && !hit) {
                for (Node node = (Node) nodeRing.next; !hit && node != nodeRing; node = (Node) node.next) {
                    if (node != collisionIgnore) {
                        switch (node.key) {
                            case 0: {
                                // Type 0 nodes block only while counter is zero or less; setTimers
                                // gives them a positive counter.
                                if (node.counter <= 0 && node.intersectsBounds()) {
                                    hit = true;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (node.mode != 0) {
                                    break;
                                }
                                if (node.intersectsBounds()) {
                                    // With pushNodes set, a touched type 1 node is pushed
                                    // instead of blocking.
                                    if (pushNodes) {
                                        node.push();
                                        break;
                                    }
                                    hit = true;
                                    break;
                                }
                                break;
                            }
                            // A type 3 node in mode 0 falls through and blocks like types 17, 22
                            // and 24.
                            case 3: {
                                if (node.mode != 0) {
                                    break;
                                }
                            }
                            case 17:
                            case 22:
                            case 24: {
                                if (node.intersectsBounds()) hit = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        } else if (collisionLayer == 0 && collisionMode != 1) {
            hit = true;
        }
        collisionIgnore = null;
        collisionMode = 0;
        collisionLayer = 0;
        pushNodes = false;
        return hit;
    }
    
    /**
     * Uses the bounds left by the last setBounds: each overlapping type 0 node whose counter is
     * zero or less gets counter and arg set to time, and stops blocking while its counter is
     * positive.
     */
    public static void setTimers(int time) {
        for (Node node = (Node) nodeRing.next; node != nodeRing; node = (Node) node.next) {
            if (node.key == 0 && node.counter <= 0 && node.intersectsBounds()) {
                node.arg = time;
                node.counter = time;
            }
        }
    }
    
    /**
     * Returns the first node in ring order that overlaps the box and is type 1, or type 3 in mode
     * 0; otherwise null.
     */
    public static Node findNodeAt(Node excludeNode, int x, int y, int w, int h) {
        setBounds(x, y, w, h);
        return findNodeNear(excludeNode);
    }
    
    private static Node findNodeNear(Node excludeNode) {
        for (Node node = (Node) nodeRing.next; node != nodeRing; node = (Node) node.next) {
            if (node != excludeNode) {
                switch (node.key) {
                    default: {
                        continue;
                    }
                    case 1: {
                        break;
                    }
                    case 3: {
                        if (node.mode != 0) {
                            continue;
                        }
                        break;
                    }
                }
                if (node.right >= boundsLeft && node.left <= boundsRight && node.bottom >= boundsTop && node.top <= boundsBottom) {
                    return node;
                }
            }
        }
        return null;
    }
    
    /**
     * Reports false while a dialog is active. During a script in GameCanvas.mode 2, a key only
     * advances the script and clears input; otherwise the player, if selected, reads input.
     */
    public final boolean handleKey() {
        if (anyActive) {
            return false;
        }
        if (ScriptPlayer.isRunning() && GameCanvas.mode == 2) {
            ScriptPlayer.advance(1);
            GameCanvas.clearInput();
            return true;
        }
        if (playerNode != null && selectedNode == playerNode && !anyActive) {
            playerNode.handleInput();
        }
        return true;
    }
    
    /**
     * Ignored on the radar. 18 saves both records and opens screen 121; 19 skips the intro line or
     * the script step. 3584, the command of the game-over dialog, also clears record 113 and frees
     * the game-over latch; 4096 does the same return to level 0 without those two steps.
     */
    public final boolean handleCommand(int command) {
        GameCanvas.restartTimer();
        if (gameMode == 1) {
            return false;
        }
        if (command == 18) {
            saveGame();
            saveProgress();
            new GameScreen(121);
            Capabilities.shutdown();
            return true;
        }
        if (command == 19) {
            if (gameMode == 2 || gameMode == 3) {
                revealedChars = 9999;
            } else {
                ScriptPlayer.advance(2);
                SoundPlayer.stopAll();
            }
            return true;
        }
        if (command == 3584) {
            leaveLevel();
            ResourceLoader.writeRecord(113, null);
            resetState();
            loadLevel(0, true);
            new GameScreen(120);
            GameCanvas.playSound(0);
            gameOverLevel = -1;
        }
        if (command == 4096) {
            leaveLevel();
            resetState();
            loadLevel(0, true);
            new GameScreen(120);
            GameCanvas.playSound(0);
        }
        return false;
    }
    
    /**
     * Picks the soft key set: none on the radar, one set during scripts and intro modes, another
     * when the player is selected and free, else none.
     */
    public final boolean claimSoftKeys() {
        int n;
        if (gameMode == 1) {
            n = 0;
        }
        else if (ScriptPlayer.isRunning() || gameMode == 2 || gameMode == 3) {
            n = 524288;
        }
        else if (selectedNode == playerNode && Node.interactTarget == null && (Node.blockingTarget == null || Node.blockingTarget != playerNode)) {
            n = 262144;
        }
        else {
            n = 0;
        }
        setSoftKeys(n);
        return true;
    }
    
    /**
     * Layer entries are span +0, scroll divisor +1, top colour +2, bottom colour +3, vertical
     * anchor +4, image +5 and gap +6. An anchor of -1 puts the image at the bottom; otherwise y
     * scales, e.g. height 50, span 200, anchor 75 give 80 * 75 / 150 = 40.
     */
    private static void paintParallaxLayer(Graphics g, int scroll, int base) {
        int image;
        if ((image = LevelData.backdropTable[base + 5]) <= 0) {
            return;
        }
        int height = Graphics.imageHeight(image);
        int anchor = LevelData.backdropTable[base + 4];
        int span = LevelData.backdropTable[base + 0];
        int y;
        if (anchor == -1) {
            y = 130 - height;
        } else {
            y = (130 - height) * anchor / (span - height);
        }
        int topColor;
        // A colour of -1 leaves that band unfilled.
        if ((topColor = LevelData.backdropTable[base + 2]) != -1) {
            g.color = topColor;
            g.fillRect(0, 0, 130, y - 0);
        }
        int step = Graphics.imageWidth(image) + LevelData.backdropTable[base + 6];
        // The first copy starts at -(scroll / divisor % step): scroll 100, divisor 2, step 40 give
        // -10, then 30, 70 and 110.
        for (int x = 0 - scroll / LevelData.backdropTable[base + 1] % step; x < 130; x += step) {
            g.drawImage(image, x, y, 20);
        }
        int bottomColor;
        int bottomY;
        if ((bottomColor = LevelData.backdropTable[base + 3]) != -1 && (bottomY = y + height) < 130) {
            g.color = bottomColor;
            g.fillRect(0, bottomY, 130, 130 - bottomY);
        }
    }
    
    /**
     * Draws three parallax layers when the first layer has an image; otherwise fills the screen
     * with the colour at +21, or with 0 when there is no backdrop.
     */
    private static void paintLayers(Graphics g, int x) {
        int n = 0;
        if (backdropIndex >= 0 && LevelData.backdropTable[backdropIndex + 5] != 0) {
            clipToScreen(g);
            paintParallaxLayer(g, x, backdropIndex + 0);
            paintParallaxLayer(g, x, backdropIndex + 7);
            paintParallaxLayer(g, x, backdropIndex + 14);
        }
        else {
            if (backdropIndex >= 0) {
                n = LevelData.backdropTable[backdropIndex + 21];
            }
            g.color = n;
            g.fillRect(0, 0, 130, 130);
        }
    }
    
    /**
     * Replaces the current text and returns its lifetime in ticks, or -1 when text is null.
     * Captions wrap to 117 pixels; boxed text leaves room for the frame. The box goes to the
     * bottom when the camera anchor lies less than 86 pixels below the view top, else to the top.
     */
    public static int setText(String text, boolean wide) {
        captionMode = wide;
        textLines = null;
        textTicks = 0;
        revealedChars = 0;
        if (text == null) {
            return -1;
        }
        if (wide) {
            textLines = Util.wrapTextToWidth(text, 0, 117);
            textWidth = Util.wrapMaxWidth;
            textHeight = Util.textHeight + textLines.length * lineGap;
        }
        else {
            int n = Util.getSwatchSize(3) * 2;
            textLines = Util.wrapTextToWidth(text, 1, 117 - n);
            textWidth = Util.wrapMaxWidth + n;
            textHeight = Util.textHeight + n;
            if (viewAnchorY - viewY < 86) {
                // With textHeight 30 this puts the box at 130 - 30 - 14 = 86.
                textBoxY = 130 - textHeight - 14;
            }
            else {
                textBoxY = 14;
            }
        }
        textTicks = text.length() + 5;
        return textTicks;
    }
    
    /**
     * Captions share a budget of revealed characters across lines: with lines of 10 and 8
     * characters and 13 revealed, line one is whole and line two shows 3. The boxed style uses
     * 99999, so all text shows.
     */
    private static void paintUi(Graphics g) {
        if (textLines == null) return;
        int y;
        int lineStep;
        int font;
        int k;
        if (captionMode) {
            y = (130 - textHeight) / 2 + lineGap / 2;
            lineStep = GameCanvas.textHeight + lineGap;
            font = 0;
            g.textColor = 0;
            k = revealedChars;
        } else {
            int x = (130 - textWidth) / 2;
            int boxY = textBoxY;
            Util.resetClip(g);
            Util.drawFramedBox(g, x, boxY, textWidth, textHeight, 3);
            y = boxY + Util.getSwatchSize(3);
            lineStep = GameCanvas.smallTextHeight;
            font = 1;
            g.textColor = 2;
            k = 99999;
        }
        g.setFont(font);
        y += Graphics.fontOffset(font);
        for (int i = 0; i < textLines.length && k > 0; ++i) {
            int x2 = (130 - Graphics.stringWidth(font, textLines[i])) / 2;
            int length = textLines[i].length();
            g.drawSubstring(textLines[i], 0, Math.min(k, length), x2, y, 20);
            k -= length;
            y += lineStep;
        }
    }
    
    /**
     * Id 30 means the player, which is kept outside nodeRing.
     */
    public static Node getNode(int id) {
        if (id == 30) {
            return playerNode;
        }
        return (Node) nodeRing.findByKey(id);
    }
    
    /**
     * Sets the camera target without snapping, so the view eases to the node.
     */
    public static Node selectNode(int id) {
        selectedNode = getNode(id);
        if (selectedNode != null) {
            setAnchor(selectedNode.posX, selectedNode.posY);
        }
        return selectedNode;
    }
    
    /**
     * Clears the world text and the text of every node and the player.
     */
    public static void resetNodes() {
        setText(null, true);
        for (Node node = (Node) nodeRing.next; node != nodeRing; node = (Node) node.next) {
            node.setText(null);
        }
        if (playerNode != null) {
            playerNode.setText(null);
        }
    }
    
    public static int pickupId() {
        return 0;
    }
    
    /**
     * Mode 0 queues a level switch: arg 0x1F03 means level 31, marker 3. Mode 1 shows message arg
     * + 1 and removes itself after three showings. Mode 4 starts script |arg|, removing itself if
     * arg is negative. Mode 7 is a fragment gate; returns whether the node was handled.
     */
    public static boolean handleEvent(Node node) {
        int id = node.arg;
        switch (node.mode) {
            case 0: {
                pendingLevel = id >> 8;
                pendingMarker = id & 0xFF;
                GameCanvas.showingMessage = true;
                pendingTransfer = true;
                return true;
            }
            case 1: {
                if (GameCanvas.messagesOn && node.visible) {
                    setText(StringTable.get(id + 1), false);
                    if (++node.counter >= 3) node.remove();
                    return true;
                }
                return false;
            }
            case 4: {
                ScriptPlayer.start(Math.abs(id));
                if (id < 0) node.remove();
                return true;
            }
            case 7: {
                // The high byte picks the script and the low byte a story flag: the first visit
                // runs the script, later visits run script + 1, and five fragments run script + 2.
                int scriptId = id >> 8;
                int flagId = id & 0xFF;
                if (Node.fragmentCount >= 5) {
                    Node.fragmentCount -= 5;
                    Node target;
                    // Before removing the trigger, an invisible node after it gets a marker at its
                    // position.
                    if (!(target = (Node) node.next).visible) {
                        target.insertAfter(Node.createMarker(target.posX, target.posY));
                    }
                    node.remove();
                    ScriptPlayer.start(scriptId + 2);
                    bonusLevels &= ~(1L << currentLevel);
                }
                else {
                    if (isFlagSet(flagId)) {
                        ScriptPlayer.start(scriptId + 1);
                    } else {
                        setFlag(flagId);
                        ScriptPlayer.start(scriptId);
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Style 0 draws the image only in borders that shrink: with length 10 at tick 0, remaining is
     * 9 and each side 65 * 9 / 10 = 58. Other styles show it inside a window that shrinks, e.g.
     * tick 5 of 10 gives left 32, width 66. Three outlines trace the edge.
     */
    private static void paintOverlay(Graphics g) {
        int height;
        int width;
        int left;
        int top;
        if (transitionStyle == 0) {
            int remaining = transitionLength - transitionTick - 1;
            int sideW = 65 * remaining / transitionLength;
            int sideH = 65 * remaining / transitionLength;
            g.setClip(0, 0, 130, sideH);
            g.drawImage(transitionImage, 0, 0, 20);
            g.setClip(0, 130 - sideH, 130, sideH);
            g.drawImage(transitionImage, 0, 0, 20);
            height = 130 - sideH * 2;
            width = 130 - sideW * 2;
            g.setClip(0, sideH, sideW, height);
            g.drawImage(transitionImage, 0, 0, 20);
            g.setClip(130 - sideW, sideH, sideW, height);
            g.drawImage(transitionImage, 0, 0, 20);
            left = sideW - 1;
            top = sideH - 1;
        }
        else {
            int elapsed = transitionTick;
            left = 65 * elapsed / transitionLength;
            top = 65 * elapsed / transitionLength;
            width = 130 - left * 2;
            height = 130 - top * 2;
            g.setClip(left, top, width, height);
            g.drawImage(transitionImage, 0, 0, 20);
        }
        g.color = 8671083;
        Util.resetClip(g);
        g.drawRect(left, top, width, height);
        g.drawRect(left - 1, top - 1, width + 2, height + 2);
        g.drawRect(left - 2, top - 2, width + 4, height + 4);
    }
    
    /**
     * Returns the tile under a pixel if it is in rangeMin..rangeMax or is 9, else -1.
     */
    public static int getTile(int x, int y) {
        int tile = tileAt(x, y);
        return (tile >= rangeMin && tile <= rangeMax) ? tile : ((tile == 9) ? tile : -1);
    }
    
    /**
     * True when the tile under the pixel has any layer-0 collision box.
     */
    public static boolean isWalkable(int x, int y) {
        int tile = tileAt(x, y);
        return tile >= 0 && getTileBoxes(0, tile).length > 0;
    }
    
    /**
     * Converts a pixel to a map index; indexes past the end of the map give -1.
     */
    private static int tileAt(int x, int y) {
        int n = y / tileSize * mapColumns + x / tileSize;
        return (n < tileMap.length) ? tileMap[n] : -1;
    }
    
    private static int saveSlot() {
        // Each level saves to record 112 plus its id minus one, so level 1 uses 112; level -2
        // (no level) has none.
        return currentLevel == -2 ? -1 : 112 + (currentLevel - 1);
    }
    
    /**
     * Writes version byte 0, layerIndex and the node ring ended by -1 to the level's record;
     * errors are ignored.
     */
    public static void saveGame() {
        int slot = saveSlot();
        if (slot == -1) return;
        try {
            DataOutputStream dos = Util.openWriter();
            dos.writeByte(0);
            dos.writeShort(layerIndex);
            writeNodes(dos, nodeRing);
            Util.saveToSlot(slot);
        } catch (Throwable err) {
        }
    }
    
    /**
     * Replaces layerIndex and nodeRing only when the record exists and starts with version 0;
     * returns false on any error.
     */
    private static boolean loadGame() {
        boolean result = false;
        int save = saveSlot();
        if (save == -1) return false;
        try {
            DataInputStream dis = Util.openReader(save);
            if (dis != null) {
                if (dis.readByte() == 0) {
                    layerIndex = dis.readShort();
                    nodeRing = readNodes(dis);
                    result = true;
                }
            }
            Util.closeReader();
        }
        catch (Throwable err) {
            result = false;
        }
        return result;
    }
    
    /**
     * The write order here must match loadProgress field by field.
     */
    public static void saveProgress() {
        try {
            DataOutputStream dos = Util.openWriter();
            dos.writeByte(0);
            dos.writeByte(currentLevel);
            dos.write(storyFlags);
            dos.writeByte(coins);
            dos.writeByte(keys);
            dos.writeByte(shields);
            dos.writeByte(speed2);
            dos.writeByte(difficulty);
            dos.writeShort(stock);
            dos.writeByte(maxHealth);
            dos.writeInt(points);
            dos.writeLong(visitedLevels);
            dos.writeLong(bonusLevels);
            ScriptPlayer.save(dos);
            dos.writeByte(gameMode);
            dos.writeByte(lifeCount);
            dos.writeByte(progressByte);
            if (playerNode != null) {
                playerNode.write(dos);
            }
            else {
                dos.write(-1);
            }
            Util.saveToSlot(110);
        }
        catch (Throwable err) {
        }
    }
    
    /**
     * True when record 110 opens at all, whatever its contents.
     */
    public static boolean hasSave() {
        boolean result = false;
        DataInputStream dis = Util.openReader(110);
        Util.closeReader();
        if (dis != null) result = true;
        return result;
    }

    /**
     * Refills the global fields in saveProgress order and resets the radar. It returns true only
     * with a player present and a saved mode other than 2, though gameMode takes the saved mode
     * either way once the version byte matches.
     */
    private static boolean loadProgress() {
        boolean result = false;
        try {
            DataInputStream dis = Util.openReader(110);
            if (dis != null) {
                if (dis.readByte() == 0) {
                    currentLevel = dis.readByte();
                    storyFlags = new byte[15];
                    dis.read(storyFlags);
                    coins = dis.readByte();
                    keys = dis.readByte();
                    shields = dis.readByte();
                    speed2 = dis.readByte();
                    difficulty = dis.readByte();
                    stock = dis.readShort();
                    maxHealth = dis.readByte();
                    points = dis.readInt();
                    visitedLevels = dis.readLong();
                    bonusLevels = dis.readLong();
                    ScriptPlayer.load(dis);
                    startMode = dis.readByte();
                    lifeCount = dis.readByte();
                    progressByte = dis.readByte();
                    radarScroll = 0;
                    radarY = 130;
                    playerNode = Node.read(dis);
                    if (playerNode != null && startMode != 2) result = true;
                    gameMode = startMode;
                }
            }
            Util.closeReader();
        }
        catch (Throwable err) {
        }
        return result;
    }
    
    /**
     * Writes nodes in ring order, then -1 as the end mark that readNodes stops on.
     */
    private static void writeNodes(DataOutputStream dos, ListNode nodes) throws Exception {
        Node node = (Node) nodes.next;
        while (node != nodes) {
            node.write(dos);
            node = (Node) node.next;
        }
        dos.write(-1);
    }
    
    /**
     * Appends each node read until none is left; key 22 nodes relink their chain right after being
     * added.
     */
    private static Node readNodes(DataInputStream dis) throws Exception {
        Node nodes = new Node();
        Node node;
        while ((node = Node.read(dis)) != null) {
            nodes.add(node);
            if (node.key == 22) node.updateChain();
        }
        return nodes;
    }
    
    /**
     * Deletes record 110, pushes -111 through -147 and -9999 to GameCanvas, then restores the
     * starting values of flags, counters and level masks.
     */
    public static void resetState() {
        ResourceLoader.writeRecord(110, null);
        for (int i = 111; i <= 147; i++) {
            GameCanvas.pushEvent(-i);
        }
        GameCanvas.pushEvent(-9999);
        storyFlags = new byte[15];
        coins = 0;
        keys = 0;
        shields = -1;
        speed2 = 5;
        stock = 58;
        maxHealth = 24;
        points = 0;
        difficulty = 1;
        visitedLevels = 0L;
        bonusLevels = 80614658056L;
        Node.blockingTarget = null;
    }
    
    /**
     * Finds the first type 50 node in mode 5 or 0 whose arg low byte equals id, or returns null.
     */
    private static Node findMarker(int id) {
        Node node = (Node) nodeRing.next;
        Node foundNode = null;
        while (node != nodeRing) {
            if (node.key == 50 && (node.mode == 5 || node.mode == 0) && (node.arg & 0xFF) == id) {
                foundNode = node;
                break;
            }
            node = (Node) node.next;
        }
        return foundNode;
    }
        
    /**
     * Markers with arg outside 0..29 place the player exactly. On level 29, a marker at least 5
     * pixels from either edge places it with flags 517. Any other marker places it kept 15 pixels
     * inside the area.
     */
    private static void useMarker(int id) {
        Node marker;
        if ((marker = findMarker(id)) != null) {
            if (marker.arg < 0 || marker.arg > 29) {
                playerNode.placeAt(marker.posX, marker.posY, 0);
                return;
            }
            if (currentLevel == 29 && marker.posX >= 5 && marker.posX <= instance.areaWidth - 5) {
                playerNode.placeAt(marker.posX, marker.posY, 517);
                return;
            }
            placePlayer(Util.clamp(15, marker.posX, instance.areaWidth - 15), marker.posY);
        }
    }
    
    /**
     * Skips placing when there is no player or its health is zero or less.
     */
    private static void placePlayer(int x, int y) {
        if (playerNode == null || Node.health <= 0) return;
        playerNode.placeAt(x, y, 0);
    }
    
    public static Node getIndexNode() {
        return null;
    }
    
    public static int getIndex() {
        return 0;
    }
    
    public static int getStep() {
        return 0;
    }
    
    /**
     * Queues an icon to fly from a point to the counter spot stored by paintHud after delay ticks.
     */
    public static void addItem(int fromX, int fromY, int delay) {
        int[] item = new int[6];
        item[0] = 374;
        item[1] = fromX;
        item[2] = fromY;
        item[3] = counterIconX;
        item[4] = counterIconY;
        item[5] = delay;
        flyingIcons.addElement(item);
    }
    
    /**
     * Walks backward so removing an arrived icon does not skip the next one. The longer axis moves
     * 8 pixels a tick and the shorter one in proportion, e.g. dx 40, dy 10 give a y step of max(10
     * * 8 / 40, 1) = 2; each arrival adds one gem.
     */
    private static void updateIcons() {
        for (int i = flyingIcons.size() - 1; i >= 0; i--) {
            int[] item = (int[]) flyingIcons.elementAt(i);
            if (item[5] > 0) {
                --item[5];
                continue;
            }
            int x = item[1];
            int y = item[2];
            int endX = item[3];
            int endY = item[4];
            int dx = Math.abs(endX - x);
            int dy = Math.abs(endY - y);
            int speed = 8;
            if (dx > dy) {
                x = Util.stepTowards(x, endX, speed);
                y = Util.stepTowards(y, endY, Math.max(dy * speed / dx, 1));
            } else {
                y = Util.stepTowards(y, endY, speed);
                x = Util.stepTowards(x, endX, Math.max(dx * speed / dy, 1));
            }
            item[1] = x;
            item[2] = y;
            if (x == endX && y == endY) {
                flyingIcons.removeElementAt(i);
                ++Node.gemCount;
            }
        }
    }
    
    /**
     * Draws each icon centred on its current point.
     */
    private static void paintFlyingIcons(Graphics g) {
        for (int i = flyingIcons.size() - 1; i >= 0; i--) {
            int[] item = (int[]) flyingIcons.elementAt(i);
            g.drawImage(item[0], item[1], item[2], 3);
        }
    }
    
    /**
     * Kinds 0 and 2 give solid boxes, 1 and 3 slope boxes and 8 special boxes, only on layer 0;
     * kind 9 gives special boxes on any layer; anything else gives none.
     */
    private static byte[] getTileBoxes(int layer, int gid) {
        switch (tileKinds[gid]) {
            case 0:
            case 2: {
                if (layer == 0) {
                    return LevelData.solidBoxes;
                }
                break;
            }
            case 1:
            case 3: {
                if (layer == 0) {
                    return LevelData.slopeBoxes;
                }
                break;
            }
            case 8: {
                if (layer == 0) {
                    return LevelData.specialBoxes;
                }
                break;
            }
            case 9: {
                return LevelData.specialBoxes;
            }
            default:
                break;
        }
        return AnimationTable.EMPTY;
    }
    
    public static boolean isReady() {
        return false;
    }

    /**
     * Sets gameMode before loading, so loadLevel stops early and keeps it. Level 2 or 19 is loaded
     * for its backdrop, then currentLevel becomes -2 so nothing is saved. The shutter opens from
     * 65 to a 32 band and the first message line shows.
     */
    private static void enterMode(int mode) {
        gameMode = mode;
        if (gameMode == 2) {
            loadLevel(2, true);
            messageTextId = 256;
        } else {
            loadLevel(19, true);
            messageTextId = 364;
        }
        currentLevel = -2;
        shutterHeight = 65;
        shutterTarget = 32;
        loadMessage(0);
    }

    /**
     * Re-wraps the whole message each call and shows line index as a caption; returns false past
     * the last line.
     */
    private static boolean loadMessage(int index) {
        messageIndex = index;
        String[] lines = Util.wrapText(StringTable.get(messageTextId));
        if (index >= lines.length) return false;
        textTicks = lines[index].length() + 5;
        revealedChars = 0;
        setText(lines[index], true);
        return true;
    }

    /**
     * Acts when gems plus a tenth of coinBuffer are positive, or when forced: e.g. coinBuffer 9
     * and no gems give 0, so nothing happens. With Capabilities enabled it submits only if ready
     * and coins reach minCoins; otherwise a prompt is shown.
     */
    public static void finishSession(boolean forced) {
        if (Node.gemCount + Node.coinBuffer / 10 > 0 || forced) {
            if (Capabilities.enabled) {
                if (Capabilities.ready && coins >= Capabilities.minCoins) {
                    Capabilities.submitScore();
                    return;
                }
            }
            else {
                Dialog.showPrompt();
            }
        }
    }
}
