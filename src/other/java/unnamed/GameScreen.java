/*
 * Runs the game's main canvas. The mode field picks what both tick and render do: modes 0 and 4
 * play a stage, mode 1 slides a title banner, and modes 2 and 3 scroll story text between black
 * bars. enterStage loads a stage's tile map and palette from LevelData, then either restores
 * sprites with loadGame or spawns fresh ones, and sets the camera target that updateGame eases
 * toward. Stage -1 is a tile editor where pieces, ground cells, tileOwners and the occupancy bits
 * are kept in step by refreshPieceSprites and updateEdges. Collision queries share static rect and
 * option fields. Progress goes to record 180, each stage to its own record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameScreen extends BaseCanvas
{
	/**
	 * Height in pixels of each black bar that drawBars paints at the top and bottom. Screen.height
	 * / 2 covers the screen and Screen.height / 4 leaves the middle open. It moves toward
	 * menuTarget through Util.approach.
	 */
	private static int menuOffset;
	private static int menuTarget;
	/**
	 * Counts ticks while the open bars rest at their target during story slides, and is reset when
	 * the last line ends.
	 */
	private static int idleTicks;

	/**
	 * mode picks the tick and render branch. titleTicks, introY and introSpeed animate the mode 1
	 * banner. pendingLevel and pendingStage are the stage and marker entered once the banner has
	 * left the screen.
	 */
	public static int mode, titleTicks, introY, introSpeed, pendingLevel, pendingStage;

	/**
	 * Wrapped lines of the current message, or null when no message is shown.
	 */
	public static String[] messageLines;
	private static int messageY;
	private static int messageWidth;
	private static int messageHeight;
	/**
	 * Ticks the current message stays up. It is the text length plus 5, and updateMessage clears
	 * messageLines when it reaches 0.
	 */
	private static int messageTimer;
	/**
	 * Ticks since the current message appeared. For centred text it also caps how many characters
	 * drawMessage reveals. Story slides compare it with messageTimer to advance to the next line.
	 */
	private static int menuTimer;
	private static boolean messageCentered;
	private static int lineGap = 0;
	private static int msgIndex;
	private static int msgStringId;

	/**
	 * One byte per flag, 15 flags, written whole to the progress record. setFlag, hasFlag and
	 * toggleFlag index it directly, so a flag outside 0..14 throws.
	 */
	public static byte[] progressFlags;
	public static int unlockedCount;
	public static int openedCount;
	public static int lastUnlocked;
	public static int reserveCount;
	public static int chapter;
	public static int collectedMask;
	/**
	 * Bit n refers to stage n. enterStage reads it to choose SoundPlayer entry 9 or 8, and clears
	 * it on entering stage 1.
	 */
	public static long unlockedMask;
	public static long clearedMask;
	public static int gold, heroCount;
	public static boolean waitingInput;

	public static boolean drawTiles = true;
	public static boolean gameOver = false;
	public static boolean showHud = true;

	private static boolean canPlace;

	public static GameScreen instance;

	/**
	 * While transitionImage is non-null, renderMap draws it over the map through
	 * drawTransitionFrame. updateGame drops it once transitionStep has passed transitionSteps.
	 */
	private static byte transitionType;
	private static Graphics transitionImage;
	private static int transitionStep, transitionSteps;

	public static int tileSize;
	private static int mapWidth, mapHeight;
	/**
	 * Current camera centre in world pixels. updateGame eases it toward scrollTargetX/Y each tick,
	 * and renderMap derives viewX and viewY from it.
	 */
	private static int lastTileX, lastTileY;
	private static int scrollTargetX, scrollTargetY;

	/**
	 * One byte per map cell, row-major, with -1 for empty. In the editor, 0..15 is ground holding
	 * edge bits, 16..19 are border cells and 20..25 are parts of a piece frame.
	 */
	private static byte[] tiles;
	/**
	 * Group of the piece owning each cell. It is used only in the editor, where drawTileFrame
	 * tints frame cells by it.
	 */
	private static byte[] tileOwners;
	/**
	 * For the current level, one array per buildable area, holding pairs of cell index and new
	 * tile value. applyTiles writes an area when its builtMask bit is set.
	 */
	private static short[][] pieceAreas;
	public static int builtMask;

	/**
	 * -2 means no stage is loaded, -1 the editor, 0 the auto-scrolling title backdrop, 1 the hub;
	 * 2 and up are levels.
	 */
	public static int stage = -2;
	public static int lastStage;
	/**
	 * Editor sub-mode: 0 walks the hero, 1 moves the build cursor and 2 steps through the placed
	 * pieces. Each has its own key handler.
	 */
	public static int selectionMode;
	/**
	 * Image ids of the two tile layers. For a level both hold the palette's base image, so
	 * renderMap draws the tiles once. The editor uses two different ids.
	 */
	public static int minTile, maxTile, spawnOffset;

	/**
	 * Direction and pause for stage 0's automatic pan. The pan reverses and waits 8 ticks whenever
	 * the target nears a world edge.
	 */
	private static byte scrollDir;
	private static byte scrollDelay;

	public static int viewX, viewY;

	// Editor cursor, in tiles
	private static int cursorX, cursorY, cursorW, cursorH;

	public static int homeStyle, homePalette, homeBackground;
	public static Vector pieces;
	public static Piece selectedPiece;
	/**
	 * Bitset, one bit per cell, of cells that were filled when buildDefaultMap called
	 * buildOccupancy. That covers the borders and the first two pieces. isOccupied treats these
	 * cells as locked in the editor.
	 */
	private static byte[] occupied;
	/**
	 * Cost of the editor map: 2 per ground cell plus 10 per piece. Building needs gold minus this
	 * to cover the new item.
	 */
	public static int resourceCount;
	/**
	 * Screen position of the gem counter, recorded on the first HUD draw that finds hudX still 0.
	 * Flyers created afterwards head there.
	 */
	public static int hudX, hudY;

	/**
	 * Sentinel heads of circular sprite lists; iteration follows next until it returns to the
	 * head. objects holds the current stage's sprites. uiObjects holds stored sprites and is saved
	 * with progress.
	 */
	public static Node objects, uiObjects;
	public static Sprite focusSprite, baseSprite;

	/**
	 * Each entry is an int[6] built by addFlyer and moved by updateFlyers.
	 */
	private static Vector flyers;

	public static int minPassable, maxPassable, minLadder, maxLadder, minSpecial, maxSpecial;
	public static byte[] tileTypes;
	public static int decorOffset;

	/**
	 * Level and entry door decoded from the last door sprite triggered.
	 */
	private static int doorEntry, doorTarget;

	/**
	 * Inclusive bounds of the rectangle that the collision and sprite queries test. setRect fills
	 * them.
	 */
	public static int rectLeft, rectTop, rectRight, rectBottom;
	/**
	 * One-shot options for checkRectCollision, reset after each check. queryMode picks which tiles
	 * count, queryFlag picks the mask set, excludedSprite is skipped and skipUpdates bumps type 1
	 * sprites instead of reporting them.
	 */
	public static byte queryMode;
	public static int hitX, hitY, hitType, queryFlag;
	public static Sprite excludedSprite;
	public static boolean skipUpdates;

	/**
	 * Mode read from the progress record. startSession uses it to resume story slides.
	 */
	public static int savedMode;

	public GameScreen()
	{
		super((byte) 0);
		instance = this;
		new Vector<>();
		flyers = new Vector<>();
		progressFlags = new byte[15];
		stage = -2;
		// minFps set to -1 makes drawBackground use homeBackground for the editor backdrop rather
		// than an override.
		Settings.minFps = -1;
		Settings.maxFps = -1;
		Settings.frameDelay = -1;
	}

	/**
	 * Resumes a saved game when loadProgress finds one with a hero: a saved mode 3 replays the
	 * closing story slides, anything else re-enters the saved stage without the fresh-entry
	 * resets. Without a resumable save the opening story (mode 2) starts, and it ends in newGame.
	 */
	public static void startSession()
	{
		Session.clear();
		lastStage = -1;
		focusSprite = null;
		if (loadProgress())
		{
			if (savedMode == 3)
			{
				enterMode(3);
				return;
			}
			enterStage(stage, false);
			return;
		}
		enterMode(2);
	}

	/**
	 * Starts a new game: progress is wiped, a new hero gets flag 8, and sprite 70 is stored and
	 * marked collected before stage 2 is entered. The caller sets mode to 0 first, because
	 * enterStage skips sprite setup while mode is 2 or 3.
	 */
	private static void newGame()
	{
		resetProgress();
		baseSprite = Sprite.createHero();
		setFlag(8);
		uiObjects = new Sprite();
		uiObjects.append(Sprite.create(70));
		markCollected(70);
		enterStage(2, true);
		moveToDoor(0);
		focusSprite(30);
		syncViewTarget();
	}

	/**
	 * Writes the stage and progress records before clearing the hero and stage. The order matters:
	 * saveGame picks its record from stage, and saveProgress writes both stage and the hero.
	 */
	public static void leaveGame()
	{
		saveGame();
		saveProgress();
		baseSprite = null;
		stage = -2;
	}

	public static void setFlag(int flag)
	{
		progressFlags[flag] = 1;
	}

	public static boolean hasFlag(int flag)
	{
		return progressFlags[flag] != 0;
	}

	public static void toggleFlag(int flag)
	{
		progressFlags[flag] ^= 1;
	}

	/**
	 * Enters a level and puts the hero at the door whose low param byte is doorId. The x is
	 * clamped 25 px inside the world, so x 10 becomes 25. Both records are saved only when that
	 * door exists.
	 */
	private static void enterAtDoor(int level, int doorId, int flags)
	{
		enterStage(level, true);
		Sprite door;
		if ((door = findDoor(doorId)) != null)
		{
			int x = Util.clamp(25, door.x, instance.worldWidth - 25);
			int y = door.y;
			// Stage 29 places the hero 25 px below the door and adds 5 to the placement flags.
			if (stage == 29)
			{
				baseSprite.placeAt(x, y + 25, 5 | flags);
			}
			else
				baseSprite.placeAt(x, y, flags);

			focusSprite(30);
			syncViewTarget();
			saveProgress();
			saveGame();
		}
	}

	/**
	 * Loads stage entry. The fresh flag resets the key count and picks SoundPlayer entry 8 for a
	 * revisited level loaded from its save.
	 */
	public static void enterStage(int entry, boolean fresh)
	{
		if (entry == -2)
		{
			return;
		}
		Graphics.resetCache();
		Sprite.overlay = null;
		menuTarget = 0;
		menuOffset = Screen.height / 2;
		// The outgoing stage is saved only when a different stage was loaded. Re-entering the same
		// stage skips the save, and stage -2 has nothing to save.
		if (stage != -2 && stage != entry)
		{
			saveGame();
		}
		Sprite.combo = 0;
		Sprite.comboTimer = 0;
		Sprite.held = null;
		pieceAreas = null;
		builtMask = 0;
		stage = entry;
		objects = new Sprite();
		pieces = null;
		focusSprite = null;
		showMessage(null, false);
		scrollDir = 1;
		// The editor always uses a 32 by 32 map with cells twice the width of image 1674. Its
		// cells come later from loadGame or buildDefaultMap.
		if (stage == -1)
		{
			minTile = 1674;
			maxTile = 1709;
			tileSize = Graphics.imageWidth(1674) * 2;
			spawnOffset = 0;
			mapWidth = 32;
			mapHeight = 32;
		}
		else
		{
			// Each level takes four entries: tile map, palette, piece areas, spawn offset
			int i = 4 * stage;
			tiles = Storage.loadBytes(LevelData.levels[i + 0]);
			short s;
			pieceAreas = (s = LevelData.levels[i + 2]) != -1 ? LevelLayouts.areas[s] : null;
			short s2 = LevelData.levels[i + 1];
			tileTypes = LevelData.tileTypes[s2];
			spawnOffset = LevelData.levels[i + 3];
			// Each palette has eight entries: base image, passable range, ladder range, special
			// range and backdrop offset.
			int p = 8 * s2;
			minTile = maxTile = LevelData.palettes[p + 0];
			tileSize = Graphics.imageWidth(minTile);
			minPassable = LevelData.palettes[p + 1];
			maxPassable = LevelData.palettes[p + 2];
			minLadder = LevelData.palettes[p + 3];
			maxLadder = LevelData.palettes[p + 4];
			minSpecial = LevelData.palettes[p + 5];
			maxSpecial = LevelData.palettes[p + 6];
			decorOffset = LevelData.palettes[p + 7];
			// The record starts with width and height. The loop shifts the cells two places down
			// and subtracts 1, so a stored 0 becomes -1 (empty) and a stored 5 becomes 4. The last
			// two bytes of the array are left as they were.
			mapWidth = tiles[0];
			mapHeight = tiles[1];
			for (i = 0; i < tiles.length - 2; i++)
			{
				tiles[i] = (byte)(tiles[i + 2] - 1);
			}
		}
		instance.worldWidth = mapWidth * tileSize;
		instance.worldHeight = mapHeight * tileSize;
		// Backdrop data has seven entries per layer and three layers. Entry 5 of each layer is its
		// image, preloaded when positive.
		if (decorOffset >= 0)
		{
			for (int k = 0; k < 3; k++)
			{
				int j;
				if ((j = LevelData.backdrops[decorOffset + (7 * k + 5)]) > 0)
				{
					Engine.loadResource(j);
				}
			}
		}
		// During story slides (mode 2 or 3) only the map and world size are set up. objects stays
		// empty and mode is not reset.
		if (mode != 2 && mode != 3)
		{
			if (stage == 1)
			{
				unlockedMask = 0L;
			}
			// Stage 0 never loads a save. For other stages a save with version byte 0 restores
			// sprites and built areas, and the camera snaps to the focus sprite, which defaults to
			// the hero (id 30).
			if (stage != 0 && loadGame())
			{
				if (stage >= 2)
				{
					if ((unlockedMask & 1L << stage) == 0L)
					{
						SoundPlayer.play(stage, 9);
					}
					else if (fresh)
					{
						SoundPlayer.play(stage, 8);
					}
				}
				if (focusSprite == null)
				{
					focusSprite(30);
				}
				if (focusSprite != null)
				{
					centerOnSprite(focusSprite);
				}
				syncViewTarget();
			}
			else
			{
				objects = new Sprite();
				if (stage == 0)
				{
					setViewTarget(Screen.width / 2, mapHeight * 32);
				}
				if (stage == -1)
				{
					// The editor has no save to restore here, so the default map is built. Marker
					// 2 must exist in it, since its position is used directly to place the hero 10
					// px above it.
					buildDefaultMap();
					Sprite marker = findMarker(2);
					baseSprite.placeAt(marker.x, marker.y - 10, 0);
				}
				SoundPlayer.play(stage, 11);
				focusSprite(30);
				if (stage == 2)
				{
					SoundPlayer.play(0);
				}
			}
			if (stage == 1)
			{
				refreshStageButtons();
			}
			// Re-entering the editor respawns visitors, recounts costs and lets advanceTutorial
			// queue hints again.
			if (stage == -1)
			{
				spawnLevelButtons();
				countResources();
				waitingInput = false;
			}
			// Built areas are applied after loading because the tile map above was read fresh from
			// LevelData.
			applyTiles();
			selectionMode = 0;
			if (fresh)
			{
				Sprite.keys = 0;
			}
			// Snaps the camera to its target so a new stage doesn't ease in from the previous
			// view.
			lastTileX = scrollTargetX;
			lastTileY = scrollTargetY;
			Engine.loadResource(minTile);
			if (maxTile != minTile)
			{
				Engine.loadResource(maxTile);
			}
			Engine.loadResource(18);
			Engine.loadResource(41);
			Engine.loadResource(-9999);
			Engine.loadResource(-9999);
			mode = 0;
			return;
		}
	}

	private static void centerOnSprite(Sprite sprite)
	{
		setViewTarget(sprite.x, sprite.y);
	}

	/**
	 * Sets where the camera heads; updateGame eases the centre there over later ticks.
	 */
	private static void setViewTarget(int x, int y)
	{
		scrollTargetX = x;
		scrollTargetY = y;
	}

	/**
	 * Jumps the camera straight to its target, skipping the easing.
	 */
	private static void syncViewTarget()
	{
		lastTileX = scrollTargetX;
		lastTileY = scrollTargetY;
	}

	public final void render(Graphics g)
	{
		switch (mode)
		{
			case 0:
			case 4:
				renderMap(g);
				return;
			case 1:
				drawTitle(g);
				break;
			case 2:
			case 3:
				renderTransition(g);
				return;
			default:
				break;
		}
	}

	private static void renderTransition(Graphics g)
	{
		drawBackground(g);
		drawMessage(g);
		drawBars(g);
	}

	/**
	 * Widens the clip to the whole display; a null Graphics is ignored.
	 */
	public static void fillScreen(Graphics g)
	{
		if (g != null)
		{
			g.setClip(0, 0, Display.width, Display.height);
		}
	}

	private void renderMap(Graphics g)
	{
		// The view's top-left is the camera centre minus half the display, clamped to the world.
		// Example: display 240, world 960, centre 100 gives 100 - 120 = -20, clamped to 0.
		viewX = Util.clamp(0, lastTileX - Display.width / 2, worldWidth - Display.width) - 0;
		viewY = Util.clamp(0, lastTileY - Display.height / 2, worldHeight - Display.height) - 0;
		int bx = viewX + Display.width;
		int by = viewY + Display.height;
		drawBackground(g);
		if (stage == -2 || tiles == null)
		{
			return;
		}
		// Visible cell range. endX comes from the right edge, so a partly shown column is
		// included, and all four bounds are clamped to the map.
		int startX = Math.max((viewX + 0) / tileSize, 0);
		int endX = Math.min((bx + 0) / tileSize, mapWidth - 1);
		int startY = Math.max((viewY + 0) / tileSize, 0);
		int endY = Math.min((by + 0) / tileSize, mapHeight - 1);
		// Sprites are culled against a box 2 px larger than the view on each side, and onScreen
		// records the result.
		int vl = viewX + 0 - 2;
		int vt = viewY + 0 - 2;
		int vr = bx + 0 + 2;
		int vb = by + 0 + 2;

		fillScreen(g);

		// Four passes: 0 draws the maxTile layer, 1 sprites, 2 the minTile layer (editor only), 3
		// sprite overlays. The hero is not in objects and is drawn after every other sprite in
		// passes 1 and 3.
		for (int pass = 0; pass < 4; pass++)
		{
			if (pass == 1 || pass == 3)
			{
				// Sprites pass
				for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
				{
					if (!s.visible || s.right < vl || s.left > vr || s.bottom < vt || s.top > vb)
					{
						s.onScreen = false;
					}
					else
					{
						if (pass == 1)
						{
							// The piece being moved in the editor is drawn with the cursor
							if (stage != -1 || selectedPiece == null || selectedPiece.sprite != s)
							{
								s.draw(g);
							}
						}
						else
						{
							s.drawOverlay(g);
						}
						s.onScreen = true;
					}
				}
				if (baseSprite != null)
				{
					if (pass == 1)
					{
						baseSprite.draw(g);
					}
					else
					{
						baseSprite.drawOverlay(g);
					}
				}
				continue;
			}
			if (!drawTiles)
			{
				continue;
			}
			// Tile layers pass
			int tileId = pass == 0 ? maxTile : minTile;
			if (pass == 2 && stage != -1)
			{
				continue;
			}
			if (tileId == 0)
			{
				continue;
			}
			// Screen x of the first visible column. Example: tileSize 16, viewX 37 gives startX 2
			// and baseX -5, so column 2 starts 5 px off the left edge.
			int baseX = (startX - viewX / tileSize) * tileSize - viewX % tileSize;
			fillScreen(g);
			g.palette = -1;
			int baseY = (startY - viewY / tileSize) * tileSize - viewY % tileSize;
			for (int tileY = startY, screenY = baseY; tileY <= endY; tileY++, screenY += tileSize)
			{
				for (int tileX = startX, screenX = baseX; tileX <= endX; tileX++, screenX += tileSize)
				{
					int index = tileY * mapWidth + tileX;
					byte tId;
					// Negative cells are empty. Editor cells go through drawTileFrame with their
					// owner group; level cells draw image tileId plus the cell value.
					if ((tId = tiles[index]) >= 0)
					{
						if (stage == -1)
						{
							drawTileFrame(g, screenX, screenY, tId, tileId, tileOwners[index]);
						}
						else
						{
							g.drawImage(tileId + tId, screenX, screenY, 20);
						}
					}
				}
			}
		}
		Util.resetClip(g);
		// Cycles 0, 1, 2 every two frames to make the scroll arrows bob.
		int blink = Engine.frame / 2 % 3;
		// In build mode an arrow appears on each side where the view can still scroll. Arrows and
		// the blinking cursor are hidden while a dialog is open.
		if (stage == -1 && selectionMode == 1)
		{
			drawCursor(g, dialogOpen);
			if (!dialogOpen)
			{
				if (viewX > 0)
				{
					g.drawImage(1087, 5 - blink, Screen.height / 2, 6);
				}
				if (viewX < worldWidth - Display.width)
				{
					g.drawImage(1088, Screen.width - 5 + blink, Screen.height / 2, 10);
				}
				if (viewY > 0)
				{
					g.drawImage(1089, Screen.width / 2, 25 - blink, 17);
				}
				if (viewY < worldHeight - Display.height)
				{
					g.drawImage(1090, Screen.width / 2, Screen.height - Font.softKeyHeight() - 5 + blink, 33);
				}
			}
		}
		else if (stage == -1 && selectionMode == 2)
		{
			drawCursor(g, dialogOpen);
			// In piece select mode the left and right arrows appear only when there is another
			// piece to step to.
			if (!dialogOpen && pieces.size() > 1)
			{
				g.drawImage(1087, 5 - blink, Screen.height / 2, 6);
				g.drawImage(1088, Screen.width - 5 + blink, Screen.height / 2, 10);
			}
		}
		if (Sprite.overlay != null)
		{
			Sprite.overlay.drawEffect(g);
		}
		drawHud(g);
		drawFlyers(g);
		drawMessage(g);
		// The transition is not drawn when g is the transition buffer itself.
		if (transitionImage != null && g != transitionImage)
		{
			drawTransitionFrame(g);
		}
		drawStageHeader(g);
		drawBars(g);
	}

	/**
	 * On high-resolution displays text gets a 1 px shadow in palette 2 under palette 3 text;
	 * otherwise it is drawn plain.
	 */
	private static void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		if (!Display.highRes)
		{
			g.drawString(str, x, y, anchor);
			return;
		}
		// Drop shadow
		g.palette = 2;
		g.drawString(str, x + 1, y + 1, anchor);
		g.palette = 3;
		g.drawString(str, x, y, anchor);
	}

	private void drawHud(Graphics g)
	{
		if (baseSprite == null)
		{
			return;
		}
		if (stage == 0)
		{
			return;
		}
		// The HUD is hidden while SoundPlayer is playing, unless Layout.alwaysShowHud is set. The
		// hub (stage 1) sets up the font and then draws nothing.
		if (!Layout.alwaysShowHud && SoundPlayer.isPlaying())
		{
			return;
		}
		int rowHeight;
		int base;
		if (Display.highRes)
		{
			rowHeight = Engine.largeLineHeight;
			g.setFont(1);
			g.palette = 3;
			base = 3;
		}
		else
		{
			rowHeight = Engine.lineHeight;
			g.setFont(0);
			g.palette = 0;
			base = 0;
		}
		if (stage == 1)
		{
			return;
		}
		// In the editor the HUD shows only "cost/gold", right-aligned under the top strip.
		if (stage == -1)
		{
			int y = 21 + rowHeight / 2;
			int xOffset = Graphics.imageWidth(1105) + rowHeight / 3;
			g.drawImage(1105 + base, Screen.width, y, 10);
			drawText(g, new StringBuffer().append(resourceCount).append("/").append(gold).toString(), Screen.width - xOffset, y + 1, 10);
			return;
		}
		if (dialogOpen)
		{
			return;
		}
		int spacing = 14;
		// One heart per 4 of heroCount, 8 per row, 14 px apart, each showing 0 to 4 of health.
		// Example: heroCount 24 and health 10 give six hearts filled 4, 4, 2, 0, 0, 0.
		for (int i = 0; i < heroCount / 4; i++)
		{
			int x = i % 8 * spacing;
			int y = i / 8 * spacing;
			g.drawImage(1110 + Util.clamp(0, Sprite.health - i * 4, 4), x, y, 20);
			// Hearts with index up to Sprite.armor get an overlay that alternates between two
			// images each frame.
			if (Sprite.armor >= i)
			{
				g.drawImage(1115 + Engine.frame % 2, x, y, 20);
			}
		}
		int row = 1 + rowHeight / 2;
		if (showHud)
		{
			int xOffset = Graphics.imageWidth(1104 + base) + rowHeight / 3;
			g.drawImage(1104 + base, Screen.width, row, 10);
			drawText(g, new StringBuffer().append("").append(Sprite.coins).toString(), Screen.width - xOffset, row + 1, 10);
			row += rowHeight;
			g.drawImage(1105 + base, Screen.width, row, 10);
			drawText(g, new StringBuffer().append("").append(Sprite.gems).toString(), Screen.width - xOffset, row + 1, 10);
			// The gem icon's centre is recorded once as the destination for flyers.
			if (hudX == 0)
			{
				hudX = Screen.width - Graphics.imageWidth(1105 + base) / 2;
				hudY = row;
			}
			row += rowHeight;
			// The key counter out of 5 shows only while the stage's clearedMask bit is set; the
			// 5-key gate in triggerSprite clears that bit.
			if ((clearedMask & 1L << stage) != 0L)
			{
				g.drawImage(1106 + base, Screen.width, row, 10);
				drawText(g, new StringBuffer().append("").append(Sprite.keys).append("/5").toString(), Screen.width - xOffset, row + 1, 10);
			}
		}
	}

	/**
	 * Draws one backdrop layer starting at index scale: [0] reference height, [1] parallax
	 * divisor, [2] colour above, [3] colour below, [4] row y, [5] image, [6] gap. Nothing is drawn
	 * when the image id is not positive.
	 */
	private static void drawProgressBar(Graphics g, int viewX, int scale)
	{
		int tile;
		if ((tile = LevelData.backdrops[scale + 5]) <= 0)
		{
			return;
		}
		int height = Graphics.imageHeight(tile);
		int fillY = LevelData.backdrops[scale + 4];
		int fillStart = LevelData.backdrops[scale + 0];
		int line;
		if (fillY == -1)
		{
			line = Screen.height - height;
		}
		else
		{
			// Scales the row position from the reference height to this screen. Example: screen
			// 320, image 40, y 100, reference 240 gives 280 * 100 / 200 = 140.
			line = (Screen.height - height) * fillY / (fillStart - height);
		}
		int col;
		if ((col = LevelData.backdrops[scale + 2]) != -1)
		{
			g.color = col;
			g.fillRect(0, 0, Display.width, line - 0);
		}
		int step = Graphics.imageWidth(tile) + LevelData.backdrops[scale + 6];
		// The first copy starts left of 0 by the parallax offset modulo the step, so copies repeat
		// without a gap. Example: divisor 2, step 64, viewX 150 gives 75 % 64 = 11, so drawing
		// starts at x -11.
		for (int x = 0 - viewX / LevelData.backdrops[scale + 1] % step; x < 0 + Display.width; x += step)
		{
			g.drawImage(tile, x, line, 20);
		}
		// The area below the row is filled only when the row ends above the bottom of the display.
		if ((col = LevelData.backdrops[scale + 3]) != -1 && (line = line + height) < 0 + Display.height)
		{
			g.color = col;
			g.fillRect(0, line, Display.width, 0 + Display.height - line);
		}
	}

	/**
	 * Paints the top bar black; the double rule along its lower edge appears only while the bar
	 * covers less than half the screen.
	 */
	private static void drawTopBar(Graphics g, int height)
	{
		Util.resetClip(g);
		g.color = 0;
		g.fillRect(0, 0, Screen.width, height);
		if (height < Screen.height / 2)
		{
			drawDoubleLine(g, 0, height - 2, Screen.width);
		}
	}

	public static void drawDoubleLine(Graphics g, int x, int y, int w)
	{
		g.color = 16737474;
		g.fillRect(x, y, w, 1);
		g.color = 13041831;
		g.fillRect(x, y - 1, w, 1);
	}

	private static void drawBottomBar(Graphics g, int height)
	{
		Util.resetClip(g);
		int y = Screen.height - height;
		g.color = 0;
		g.fillRect(0, y, Screen.width, height);
		if (height < Screen.height / 2)
		{
			g.color = 16737474;
			g.fillRect(0, y + 1, Screen.width, 1);
			g.color = 13041831;
			g.fillRect(0, y + 2, Screen.width, 1);
		}
	}

	private static void drawBars(Graphics g)
	{
		if (menuOffset > 0)
		{
			// The top bar gets the odd pixel, so both bars close an odd-height screen. Example:
			// height 321, offset 160 gives 161 + 160 = 321.
			drawTopBar(g, menuOffset + Screen.height % 2);
		}
		if (menuOffset > 0)
		{
			drawBottomBar(g, menuOffset);
		}
	}

	public static boolean isViewMoving()
	{
		return scrollTargetX != lastTileX || scrollTargetY != lastTileY;
	}

	/**
	 * Draws mode 1: a black screen, a column of image 926 scrolling up by 3 * (height - 1) px per
	 * tick with image 927 on both sides of every fourth row, and the banner at introY with an
	 * animated frame on it.
	 */
	private static void drawTitle(Graphics g)
	{
		g.color = 0;
		g.fillRect(0, 0, Screen.width, Screen.height);
		int lh = Graphics.imageHeight(926);
		int yOffset = titleTicks * (lh - 1) * 3;
		int page = 0;
		for (int y = -yOffset; y < Screen.height; y += lh, page++)
		{
			if (y < -lh)
			{
				continue;
			}
			g.drawImage(926, Screen.width / 2, y, 17);
			if (page % 4 == 0)
			{
				g.drawImage(927, Screen.width / 2 - 50, y, 17);
				g.drawImage(927, Screen.width / 2 + 50, y, 17);
			}
		}
		g.drawImage(925, Screen.width / 2, introY, 3);
		Sprite.drawFrame(g, 445 + Engine.frame % 2, Screen.width / 2, introY + 6, Sprite.titleFrame, 0xff & Sprite.titleFlags, 0);
	}

	/**
	 * The editor tiles its chosen background and stages 25 to 29 tile image 1853, both at quarter
	 * parallax; other stages draw their backdrop layers.
	 */
	private static void drawBackground(Graphics g)
	{
		if (stage == -1)
		{
			Util.drawTiled(g, 1142 + (Settings.minFps >= 0 ? Settings.minFps : homeBackground), 0, 0, Display.width, Display.height, viewX / 4, viewY / 4);
			return;
		}
		if (stage >= 25 && stage <= 29)
		{
			Util.drawTiled(g, 1853, 0, 0, Display.width, Display.height, viewX / 4, viewY / 4);
			return;
		}
		drawBackdrop(g, viewX);
	}

	public final void tick()
	{
		switch (mode)
		{
			case 0:
			case 4:
				updateGame();
				return;
			case 1:
				updateIntro();
				break;
			case 2:
			case 3:
				updateSlide();
				return;
			default:
				break;
		}
	}

	/**
	 * Runs story slides. The backdrop pans 4 px per tick and each text line stays up for its
	 * length plus 5 ticks while the bars are open. After the last line the bars close, and once
	 * they are shut mode 2 starts a new game and mode 3 starts the banner.
	 */
	private static void updateSlide()
	{
		viewX += 4;
		if (menuTarget == Screen.height / 4)
		{
			if (menuOffset == menuTarget)
			{
				idleTicks++;
			}
			menuTimer++;
			// menuTimer is compared with the line's duration; onKey's key 19 sets it to 9999 to
			// skip a line.
			if (menuTimer >= messageTimer && !showMessageLine(++msgIndex))
			{
				menuTarget = Screen.height / 2;
				idleTicks = 0;
			}
		}
		else if (menuOffset == menuTarget)
		{
			if (mode == 2)
			{
				setFlag(8);
				mode = 0;
				newGame();
			}
			else if (mode == 3)
			{
				// startIntro(-254): the byte cast makes the level -1 (the editor) and the low byte
				// gives marker 2.
				startIntro(-254);
			}
		}
		menuOffset = Util.approach(menuOffset, menuTarget, 10);
	}

	/**
	 * Per-tick play update. Bars, camera and the stage 0 pan always run; sprites, the hero,
	 * messages, death and flyers pause while a dialog is open, except on stage 0.
	 */
	private void updateGame()
	{
		if (stage == -2)
		{
			return;
		}
		if (menuOffset != menuTarget)
		{
			menuOffset = Util.approach(menuOffset, menuTarget, 15);
		}
		// Holding a key in build mode repeats handleSelect each tick, so the cursor keeps moving.
		if (stage == -1 && selectionMode == 1 && Engine.keyHeld)
		{
			handleSelect();
		}
		if (stage == 0)
		{
			if (scrollDelay > 0)
			{
				scrollDelay--;
			}
			else
			{
				scrollTargetX += scrollDir;
				if (scrollTargetX < Screen.width / 2 || scrollTargetX > worldWidth - Screen.width / 2)
				{
					scrollDir *= -1;
					scrollDelay = 8;
				}
			}
		}
		// The camera follows the focus sprite, by its centre for type 22. In the editor it does so
		// only while walking; the other editor modes follow the cursor block instead.
		if (focusSprite != null && (stage != -1 || selectionMode == 0))
		{
			if (focusSprite.type == 22)
			{
				setViewTarget(focusSprite.centerX(), focusSprite.centerY());
			}
			else
			{
				setViewTarget(focusSprite.x, focusSprite.y);
			}
			// After more than 100 idle units with no dialog or transition, the hero is woken each
			// tick.
			if (focusSprite == baseSprite && !dialogOpen && Engine.idleTime > 100L && transitionImage == null)
			{
				baseSprite.wake();
			}
		}
		if (stage == -1 && selectionMode != 0)
		{
			setViewTarget(cursorX * tileSize + cursorW * tileSize / 2, cursorY * tileSize + cursorH * tileSize / 2);
		}
		lastTileX = Util.ease(lastTileX, scrollTargetX, 100);
		lastTileY = Util.ease(lastTileY, scrollTargetY, 100);
		if (dialogOpen && stage != 0)
		{
			return;
		}
		SoundPlayer.update(0);
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			s.update();
			if (stage == 0)
			{
				s.animate();
			}
		}
		if (baseSprite != null)
		{
			baseSprite.update();
		}
		if (transitionImage != null && transitionStep++ >= transitionSteps)
		{
			transitionImage = null;
		}
		updateMessage();
		// Death is handled once: lastStage changes from -1 to the current stage, which blocks
		// repeats until onKey's 3584 branch resets it. The bars also close and a dialog is shown.
		if (!gameOver && baseSprite != null && Sprite.hitPoints == 0 && lastStage == -1)
		{
			lastStage = stage;
			menuTarget = Screen.height / 2;
			String s = Strings.get(375);
			Dialog.show(Strings.get(374), s, 3584, 1, null);
			if (Achievements.enabled && !Achievements.connected)
			{
				Achievements.submit();
			}
			Engine.playSound(2);
		}
		updateFlyers();
		if (!waitingInput)
		{
			advanceTutorial();
		}
	}

	/**
	 * Counts the message down and also counts up the reveal timer while a message is active.
	 */
	private static void updateMessage()
	{
		if (messageTimer > 0)
		{
			menuTimer++;
			if (--messageTimer == 0)
			{
				messageLines = null;
			}
		}
	}

	/**
	 * Animates the mode 1 banner: it eases up from the bottom to mid-screen, then speeds away, and
	 * once it has gone it enters the pending stage. The speed cap is a tenth of the screen height,
	 * 32 on a 320 px screen.
	 */
	private static void updateIntro()
	{
		titleTicks++;
		int targetSpeed = Screen.height / 10 * 32 / 32;
		// While the banner is below the middle it eases there, and the speed is held at 1 so the
		// climb starts slowly.
		if (introY > Screen.height / 2)
		{
			introY = Util.ease(introY, Screen.height / 2, targetSpeed);
			introSpeed = 1;
			return;
		}
		// Once the banner is half its height above the top, the pending stage loads and the hero
		// is placed at the pending marker with flags 264. The marker is activated, its state set
		// to 4 and counter to 17, and both records are saved.
		if (introY < -Graphics.imageHeight(925) / 2)
		{
			mode = 0;
			enterStage(pendingLevel, true);
			Sprite trigger;
			if ((trigger = findMarker(pendingStage)) != null)
			{
				baseSprite.placeAt(trigger.x, trigger.y, 264);
				centerOnSprite(baseSprite);
				syncViewTarget();
				Sprite.controlled = baseSprite;
				trigger.activate();
				trigger.state = 4;
				trigger.counter = 17;
				saveProgress();
				saveGame();
			}
			Sprite.startDelay = 14;
			Engine.resetInput();
			return;
		}
		// The speed doubles each tick up to the cap: 1, 2, 4, 8, 16, 32.
		introY -= introSpeed;
		introSpeed = Math.min(introSpeed * 2,
				targetSpeed);
	}

	/**
	 * Right and bottom are inclusive: x 10 with width 4 covers 10 to 13.
	 */
	public static void setRect(int x, int y, int w, int h)
	{
		rectLeft = x;
		rectTop = y;
		rectRight = x + w - 1;
		rectBottom = y + h - 1;
	}

	/**
	 * Moves up 1 px at a time until a 1 by 1 query reports a hit and returns that y. Above row 0 a
	 * default query counts as a hit, so the scan stops at -1 at the latest.
	 */
	public static int scanUpToFree(int x, int y)
	{
		while (!testRect(x, y, 1, 1))
		{
			--y;
		}
		return y;
	}

	/**
	 * Moves down 1 px at a time until a 1 by 1 query reports a hit.
	 */
	public static int scanDownToFree(int x, int y)
	{
		while (!testRect(x, y, 1, 1))
		{
			++y;
		}
		return y;
	}

	public static boolean testRect(int x, int y, int w, int h)
	{
		setRect(x, y, w, h);
		return checkRectCollision();
	}

	/**
	 * Reports whether the rect hits a solid tile or a blocking sprite; for tile hits it also sets
	 * hitX, hitY and hitType. It checks the tiles under the rect against per-tile masks first,
	 * then, if nothing was hit, scans objects.
	 */
	public static boolean checkRectCollision()
	{
		boolean found = false;
		// A rect reaching above the map counts as a hit for default queries, so nothing passes
		// through the top.
		if (rectTop >= 0)
		{
			int sx = rectLeft / tileSize;
			int ex = rectRight / tileSize;
			int sy = rectTop / tileSize;
			int ey = rectBottom / tileSize;
			int ri = sy * mapWidth;
			int ry = sy * tileSize;
			// The editor uses its own masks: cell 0 is a hit outright, and cells outside
			// editorMasks' range, including empty ones, use defaultMask.
			int cs = stage == -1 ? 1 : 0;
			for (int y = sy; y <= ey && !found; y++, ri += mapWidth, ry += tileSize)
			{
				int xi = ri + sx;
				if (xi >= tiles.length)
				{
					continue;
				}
				for (int x = sx, rx = sx * tileSize; x <= ex && !found; x++, rx += tileSize)
				{
					byte tId;
					// On levels empty cells are skipped before any mask lookup.
					if ((tId = tiles[xi++]) < 0 && cs == 0)
					{
						continue;
					}
					if (cs != 0 && tId == 0)
					{
						found = true;
						continue;
					}
					byte[] mask;
					if (cs != 0)
					{
						// A queryMode 1 query in the editor stops checking the rest of the row at
						// its first non-zero cell.
						if (queryMode == 1)
						{
							break;
						}
						mask = tId >= 0 && tId < LevelData.editorMasks.length ? LevelData.editorMasks[tId] : LevelData.defaultMask;
					}
					else
					{
						// Mode 0 uses every tile's mask, mode 1 only tiles in the passable range,
						// mode 2 every tile except those; any other mode treats tiles as empty.
						switch (queryMode)
						{
							case 0:
								mask = getTileGraphics(queryFlag, tId);
								break;
							case 1:
								if (tId >= minPassable && tId <= maxPassable)
								{
									mask = getTileGraphics(queryFlag, tId);
									break;
								}
								mask = EmptyArrays.bytes;
								break;
							case 2:
								if (tId >= minPassable && tId <= maxPassable)
								{
									mask = EmptyArrays.bytes;
									break;
								}
								mask = getTileGraphics(queryFlag, tId);
								break;
							default:
								mask = EmptyArrays.bytes;
								break;
						}
					}
					// Each mask entry is a rectangle: x, y, width, height within the tile
					int k = 0;
					while (k < mask.length)
					{
						int lx = rx + mask[k++];
						int ly = ry + mask[k++];
						int lw = mask[k++];
						int lh = mask[k++];
						// Inclusive overlap of the query rect with one mask rectangle. Example: a
						// mask at x 16 width 8 covers 16..23, so a rect with left 23 hits and one
						// with left 24 does not.
						if (rectLeft <= lx + lw - 1 && rectTop <= ly + lh - 1 && rectRight >= lx && rectBottom >= ly)
						{
							hitX = x;
							hitY = y;
							hitType = tId;
							found = true;
							break;
						}
					}
				}
			}
			// Sprites are checked only for default-flag queries outside mode 1. A sprite hit sets
			// hitType to minus the sprite's type, and any excluded sprite is skipped.
			if (queryMode != 1 && queryFlag == 0 && !found)
			{
				for (Sprite ss = (Sprite) objects.next; !found && ss != objects; ss = (Sprite) ss.next)
				{
					if (ss == excludedSprite)
					{
						continue;
					}
					switch (ss.type)
					{
						case 0:
							if (ss.counter <= 0 && ss.hitsRect())
							{
								hitType = -ss.type;
								found = true;
							}
							break;
						case 1:
							if (ss.state == 0 && ss.hitsRect())
							{
								// With skipUpdates set, a blocking type 1 sprite is bumped instead
								// of stopping the query.
								if (skipUpdates)
								{
									ss.bump();
								}
								else
								{
									hitType = -ss.type;
									found = true;
								}
							}
							break;
						case 3:
							if (ss.state != 0)
							{
								continue;
							}
							// fall through
						case 17:
						case 22:
						case 24:
							if (ss.hitsRect())
							{
								hitType = -ss.type;
								found = true;
							}
							break;
						default:
							break;
					}
				}
			}
		}
		else
		{
			hitX = hitY = hitType = 0;
			if (queryFlag == 0 && queryMode != 1)
			{
				found = true;
			}
		}
		// All query options go back to their defaults, so callers must set them right before each
		// check.
		excludedSprite = null;
		queryMode = 0;
		queryFlag = 0;
		skipUpdates = false;
		return found;
	}

	/**
	 * Gives every ready type 0 sprite (counter at most 0) that overlaps the current rect a new
	 * param and counter; the caller sets the rect first.
	 */
	public static void scheduleSprites(int value)
	{
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s.type == 0 && s.counter <= 0 && s.hitsRect())
			{
				s.param = value;
				s.counter = value;
			}
		}
	}

	/**
	 * The last two arguments reach setRect as width and height.
	 */
	public static Sprite findSpriteInRect(Sprite exclude, int x0, int y0, int x1, int y1)
	{
		setRect(x0, y0, x1, y1);
		return findSpriteAt(exclude);
	}

	/**
	 * Returns the first sprite, in list order, of type 1 or of type 3 in state 0 whose bounds
	 * overlap the rect inclusively.
	 */
	private static Sprite findSpriteAt(Sprite exclude)
	{
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s == exclude)
			{
				continue;
			}
			switch (s.type)
			{
				case 1:
					break;
				case 3:
					if (s.state != 0)
					{
						continue;
					}
					break;
				default:
					continue;
			}
			if (s.right >= rectLeft && s.left <= rectRight && s.bottom >= rectTop && s.top <= rectBottom)
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Handles the select key. It is ignored while a dialog is open. In the editor it moves the
	 * cursor or steps through pieces and refreshes the soft keys. When walking, or outside the
	 * editor, it wakes the hero when the camera is on it.
	 */
	public final boolean handleSelect()
	{
		if (dialogOpen)
		{
			return false;
		}
		// While SoundPlayer is playing and Engine.state is 2, select advances the player and input
		// is reset instead.
		if (SoundPlayer.isPlaying() && Engine.state == 2)
		{
			SoundPlayer.update(1);
			Engine.resetInput();
			return true;
		}
		if (stage == -1)
		{
			if (selectionMode == 2 && Util.hasDirection())
			{
				cycleSelection(Util.dirX);
			}
			if (selectionMode == 1 && Util.hasDirection())
			{
				// A carried piece moves one cell. Otherwise the cursor steps one cell left or up
				// but by its own size right or down, so it jumps past a selected piece: from a
				// 2-wide piece at x 5, right goes to 7 and left to 4. Only one axis moves per
				// call, in the order left, up, right, down.
				if (selectedPiece != null)
				{
					cursorX += Util.dirX;
					cursorY += Util.dirY;
				}
				else
				{
					if (Util.dirX == -1)
					{
						cursorX = Util.clamp(1, cursorX - 1, mapWidth - 1 - cursorW);
					}
					else if (Util.dirY == -1)
					{
						cursorY = Util.clamp(1, cursorY - 1, mapHeight - 1 - cursorH);
					}
					else if (Util.dirX == 1)
					{
						cursorX = Util.clamp(1, cursorX + cursorW, mapWidth - 1 - cursorW);
					}
					else if (Util.dirY == 1)
					{
						cursorY = Util.clamp(1, cursorY + cursorH, mapHeight - 1 - cursorH);
					}
				}
				clampCursor();
				Engine.resetIdle();
			}
			updateCursorAction();
		}
		if ((stage != -1 || selectionMode == 0) && baseSprite != null && focusSprite == baseSprite && !dialogOpen)
		{
			baseSprite.wake();
		}
		return true;
	}

	/**
	 * Every key resets the idle timer, and the banner (mode 1) ignores keys. Keys 18 (save and
	 * leave to scene 121) and 19 (skip) work everywhere else. In the editor the active sub-mode's
	 * handler then decides and its result is returned.
	 */
	public final boolean onKey(int key)
	{
		Engine.resetIdle();
		if (mode == 1)
		{
			return false;
		}
		if (key == 18)
		{
			saveGame();
			saveProgress();
			new SceneChange(121);
			Achievements.close();
			return true;
		}
		if (key == 19)
		{
			// During story slides key 19 ends the current line; otherwise it advances SoundPlayer
			// and clears the session.
			if (mode == 2 || mode == 3)
			{
				menuTimer = 9999;
			}
			else
			{
				SoundPlayer.update(2);
				Session.clear();
			}
			return true;
		}
		if (stage == -1)
		{
			if (selectionMode == 0)
			{
				return onKeyNormal(key);
			}
			if (selectionMode == 1)
			{
				return onKeyBuild(key);
			}
			if (selectionMode == 2)
			{
				return onKeyRemove(key);
			}
		}
		// Answer to the death dialog. leaveGame saves first and sets stage to -2, so enterStage
		// below doesn't save again. With no unlocked levels the save is wiped and the title scene
		// starts over; otherwise a new hero starts at the hub's door 0.
		if (key == 3584)
		{
			leaveGame();
			if (unlockedCount == 0)
			{
				Storage.writeRecord(183, null);
				resetProgress();
				enterStage(0, true);
				new SceneChange(120);
				Engine.playSound(0);
			}
			else
			{
				baseSprite = Sprite.createHero();
				enterAtDoor(1, 0, 0);
			}
			lastStage = -1;
		}
		if (key == 80)
		{
			// Enters the hub at marker 1 + 20 * spawnOffset; with spawnOffset 2 that is level 1,
			// marker 41.
			startIntro(0x100 | 1 + 20 * spawnOffset);
			return true;
		}
		return false;
	}

	/**
	 * Walking-mode keys in the editor: 65 opens build mode at the camera, 66 opens piece select at
	 * the nearest piece, and 79 enters the hub at marker 1 through the banner.
	 */
	private static boolean onKeyNormal(int key)
	{
		if (key == 14)
		{
			messageLines = null;
			new SceneChange(124);
			return true;
		}
		if (key == 65)
		{
			moveCursorToView();
			return true;
		}
		if (key == 66)
		{
			selectNearestPiece();
			return true;
		}
		if (key == 67)
		{
			return true;
		}
		if (key == 79)
		{
			startIntro(257);
			return true;
		}
		return false;
	}

	/**
	 * Build-mode keys. Every change to cells or pieces is followed by an edge or frame rebuild and
	 * a cost recount, so the drawn map, costs and HUD stay consistent.
	 */
	private static boolean onKeyBuild(int key)
	{
		// Back puts a carried piece down where it was and restores its frames and the edges around
		// it; with nothing carried it leaves build mode through scene 124.
		if (key == 5)
		{
			if (selectedPiece != null)
			{
				Piece old = selectedPiece;
				selectedPiece = null;
				refreshPieceSprites();
				updateEdges(old.x - 1, old.y - 1, old.width + 2, old.height + 2);
				clampCursor();
			}
			else
			{
				new SceneChange(124);
			}
			return true;
		}
		// Placing is refused when another piece overlaps the cursor area. A new piece is inserted,
		// which clears the ground under it. A piece 2 cells left or right in the same row passes
		// on its group, which assignPieceGroup then spreads along the row.
		if (key == 11 && selectedPiece != null)
		{
			if (pieceInArea(cursorX, cursorY, selectedPiece.width, selectedPiece.height) != null)
			{
				return true;
			}
			selectedPiece.moveTo(cursorX, cursorY);
			if (!pieces.contains(selectedPiece))
			{
				insertPiece(selectedPiece);
			}
			Piece adjacent;
			if ((adjacent = findAdjacentPiece(cursorX, cursorY)) != null)
			{
				selectedPiece.group = adjacent.group;
			}
			int prevGroup = selectedPiece.group;
			selectedPiece = null;
			sortPieces();
			assignPieceGroup(prevGroup);
			refreshPieceSprites();
			refreshCursor();
			Engine.playSound(16);
			return true;
		}
		if (key == 23)
		{
			selectedPiece = pieceAt(cursorX, cursorY);
			if (selectedPiece != null)
			{
				refreshPieceSprites();
				refreshCursor();
				return true;
			}
		}
		if (key == 21)
		{
			// A ground cell needs 2 gold to spare. Example: gold 58 and cost 57 leave 1, so a
			// dialog is shown instead.
			if (gold - resourceCount < 2)
			{
				Dialog.show(Strings.get(21), Strings.get(141));
			}
			else
			{
				tiles[cursorY * mapWidth + cursorX] = 0;
				refreshCursor();
				Engine.playSound(16);
			}
			return true;
		}
		if (key == 22)
		{
			// Removing ground while a piece is carried opens a dialog and returns false.
			if (selectedPiece != null)
			{
				Dialog.show(Strings.get(376), Strings.get(377), 2816);
				return false;
			}
			tiles[cursorY * mapWidth + cursorX] = -1;
			refreshCursor();
			return true;
		}
		// Drops the carried piece from the map and returns its sprite to the stored list.
		if (key == 2819)
		{
			if (selectedPiece != null)
			{
				if (pieces.indexOf(selectedPiece) != -1)
				{
					pieces.removeElement(selectedPiece);
					if (selectedPiece.sprite != null)
					{
						selectedPiece.sprite.remove();
						uiObjects.append(selectedPiece.sprite);
					}
				}
				selectedPiece = null;
				clampCursor();
				refreshCursor();
			}
			return true;
		}
		if (key == 17)
		{
			new SceneChange(125);
			return true;
		}
		if (key == 69)
		{
			// A new piece needs 10 gold to spare. It starts at -1, -1 in group 0 and is placed
			// with key 11.
			if (gold - resourceCount < 10)
			{
				Dialog.show(Strings.get(60), Strings.get(141));
				return true;
			}
			selectedPiece = new Piece(-1, -1, 0);
			clampCursor();
			Engine.stopSound();
			return true;
		}
		if (key == 71)
		{
			resetVisitors();
			selectionMode = 0;
			return true;
		}
		if (key == 70)
		{
			Dialog.show(Strings.get(61), Strings.get(379), 3072);
			return false;
		}
		if (key == 3075)
		{
			buildDefaultMap();
			return true;
		}
		if (key == 3076)
		{
			activeDialog.close();
		}
		return false;
	}

	/**
	 * Piece select keys: 5 returns to walking, 9 opens scene 126, 96 asks about the piece under
	 * the cursor and 3331 takes its sprite back into storage, leaving the piece itself in place.
	 * Key 96 needs a piece with a sprite under the cursor.
	 */
	private static boolean onKeyRemove(int key)
	{
		if (key == 5)
		{
			selectionMode = 0;
			return true;
		}
		if (key == 9)
		{
			new SceneChange(126);
			return true;
		}
		if (key == 97)
		{
			return true;
		}
		if (key == 96)
		{
			String s = Strings.format(381, new String[] {cursorPiece().sprite.getName()});
			Dialog.show(Strings.get(380), s, 3328);
			return false;
		}
		if (key == 3331)
		{
			Piece piece;
			if ((piece = pieceAt(cursorX, cursorY)) != null)
			{
				if (piece.sprite != null)
				{
					piece.sprite.remove();
					uiObjects.append(piece.sprite);
					piece.sprite = null;
				}
				refreshPieceSprites();
			}
			return true;
		}
		if (key == 3332)
		{
			activeDialog.close();
		}
		return false;
	}

	/**
	 * Builds the soft-key bitmask for the current state and passes it to setSoftKeys. It also sets
	 * canPlace, which drawCursor uses to switch to the second set of cursor images.
	 */
	public final boolean updateCursorAction()
	{
		int action = 0;
		canPlace = false;
		if (mode == 1)
		{
			action = 0;
		}
		else if (SoundPlayer.isPlaying() || mode == 2 || mode == 3)
		{
			action = 524288;
		}
		else if (stage == -1)
		{
			if (selectionMode == 0)
			{
				if (Sprite.held == null && (Sprite.controlled == null || Sprite.controlled != baseSprite))
				{
					action = 278528;
				}
			}
			else if (selectionMode == 1)
			{
				// With a piece carried: locked cells or an overlapping piece give one set, the
				// piece's own spot another, and a free area the placing set.
				if (selectedPiece != null)
				{
					if (isOccupied(cursorX, cursorY, cursorW, cursorH))
					{
						action = 32;
						canPlace = true;
					}
					else if (selectedPiece.x == cursorX && selectedPiece.y == cursorY)
					{
						action = 4194336;
					}
					else if (canPlaceAtCursor())
					{
						action = 2080;
					}
					else
					{
						action = 32;
						canPlace = true;
					}
				}
				else
				{
					// Without a piece, the cell under the cursor picks the keys: locked cells,
					// empty (-1), ground (0..15), border (16..19) or piece frame (20..25).
					byte cell = tiles[cursorY * mapWidth + cursorX];
					if (isOccupied(cursorX, cursorY, 1, 1))
					{
						action = 131072;
						canPlace = true;
					}
					else if (cell == -1)
					{
						action = 2228224;
					}
					else if (cell <= 15)
					{
						action = 4325376;
					}
					else if (cell <= 19)
					{
						action = 131072;
					}
					else if (cell <= 25)
					{
						action = 8519680;
					}
				}
			}
			else if (selectionMode == 2)
			{
				if (cursorPieceType() == 14 && unlockedCount < 3)
				{
					action = 32;
				}
				else
				{
					action = 544;
				}
			}
		}
		else if (focusSprite == baseSprite && Sprite.held == null && (Sprite.controlled == null || Sprite.controlled != baseSprite))
		{
			action = 262144;
		}
		else
		{
			action = 0;
		}
		setSoftKeys(action);
		return true;
	}

	/**
	 * Draws the three backdrop layers at offsets 0, 7 and 14 when the first has an image;
	 * otherwise fills with the colour at entry 21, or black for stages without backdrop data.
	 */
	private static void drawBackdrop(Graphics g, int scroll)
	{
		if (decorOffset >= 0 && LevelData.backdrops[decorOffset + 5] != 0)
		{
			fillScreen(g);
			drawProgressBar(g, scroll, decorOffset + 0);
			drawProgressBar(g, scroll, decorOffset + 7);
			drawProgressBar(g, scroll, decorOffset + 14);
			return;
		}
		g.color = decorOffset >= 0 ? LevelData.backdrops[decorOffset + 21] : 0;
		g.fillRect(0, 0, Screen.width, Screen.height);
	}

	/**
	 * Shows a message, or clears it when text is null (returns -1). Centred text is wrapped to the
	 * full text width with no frame and revealed over time; box text is wrapped inside a bordered
	 * frame and shown whole.
	 */
	public static int showMessage(String text, boolean centered)
	{
		messageCentered = centered;
		messageLines = null;
		messageTimer = 0;
		menuTimer = 0;
		if (text == null)
		{
			return -1;
		}
		if (centered)
		{
			messageLines = Util.wrap(text, 0, Layout.textWidth);
			messageWidth = Util.wrapWidth;
			messageHeight = Util.wrapHeight + messageLines.length * lineGap;
		}
		else
		{
			int border = Util.border(3) * 2;
			messageLines = Util.wrap(text, 1, Layout.textWidth - border);
			messageWidth = Util.wrapWidth + border;
			messageHeight = Util.wrapHeight + border;
			// Keep the box away from the part of the screen the view centres on
			if (lastTileY - viewY < Screen.height * 2 / 3)
			{
				messageY = Screen.height - messageHeight - Layout.margin;
			}
			else
			{
				messageY = Layout.margin;
			}
		}
		// Duration is the text length plus 5 ticks: "Hello" stays for 10.
		messageTimer = text.length() + 5;
		return messageTimer;
	}

	/**
	 * Each line is centred horizontally. For centred text, lines are cut off once the revealed
	 * count runs out: with 7 revealed, "Hello" and "world" show as "Hello" and "wo".
	 */
	private static void drawMessage(Graphics g)
	{
		if (messageLines == null)
		{
			return;
		}
		int top;
		int lineHeight;
		int font;
		int remaining;
		if (messageCentered)
		{
			top = (Screen.height - messageHeight) / 2 + lineGap / 2;
			lineHeight = Engine.lineHeight + lineGap;
			font = 0;
			g.palette = 0;
			remaining = menuTimer;
		}
		else
		{
			int boxX = (Screen.width - messageWidth) / 2;
			int boxY = messageY;
			Util.resetClip(g);
			Util.drawFrame(g, boxX, boxY, messageWidth, messageHeight, 3);
			top = boxY + Util.border(3);
			lineHeight = Engine.largeLineHeight;
			font = 1;
			g.palette = 2;
			remaining = 99999;
		}
		g.setFont(font);
		int y = top + Graphics.fontOffset(font);
		// Centred text is revealed one character per tick
		for (int i = 0; i < messageLines.length && remaining > 0; i++, y += lineHeight)
		{
			int x = (Screen.width - Graphics.stringWidth(font, messageLines[i])) / 2;
			int length = messageLines[i].length();
			g.drawSubstring(messageLines[i], 0, Math.min(remaining, length), x, y, 20);
			remaining -= length;
		}
	}

	private static Piece addPiece(int x, int y, int group)
	{
		Piece piece;
		insertPiece(piece = new Piece(x, y, group));
		return piece;
	}

	/**
	 * Clears the ground and any overlapping pieces under the new piece, adds it, redraws all
	 * frames and recomputes edges one cell around it.
	 */
	private static void insertPiece(Piece piece)
	{
		int x = piece.x;
		int y = piece.y;
		int w = piece.width;
		int h = piece.height;
		clearArea(x, y, w, h, true);
		pieces.addElement(piece);
		refreshPieceSprites();
		updateEdges(x - 1, y - 1, w + 2, h + 2);
	}

	private static void refreshCursor()
	{
		updateEdges(cursorX - 1, cursorY - 1, cursorW + 2, cursorH + 2);
		countResources();
	}

	// Recomputes the neighbour bits of the ground tiles in the given area
	private static void updateEdges(int x, int y, int w, int h)
	{
		int startX = Math.max(x, 0);
		int endX = Math.min(x + w, mapWidth);
		int startY = Math.max(y, 0);
		int endY = Math.min(y + h, mapHeight);
		for (int tx = startX; tx < endX; tx++)
		{
			for (int ty = startY; ty < endY; ty++)
			{
				int index = ty * mapWidth + tx;
				byte tile;
				if ((tile = tiles[index]) >= 0 && tile < 16)
				{
					int edges = 0;
					if (ty > 1 && tiles[index - mapWidth] >= 0 && tiles[index - mapWidth] <= 15)
					{
						edges = 1;
					}
					if (tx < mapWidth - 2 && tiles[index + 1] >= 0)
					{
						edges |= 2;
					}
					if (ty < mapHeight - 2 && tiles[index + mapWidth] >= 0 && tiles[index + mapWidth] <= 15)
					{
						edges |= 4;
					}
					if (tx > 1 && tiles[index - 1] >= 0)
					{
						edges |= 8;
					}
					tiles[index] = (byte) edges;
				}
			}
		}
	}

	/**
	 * Rewrites every frame cell from the piece list: old frames (cells above 19) are wiped, and
	 * each piece other than the carried one is redrawn with its group in tileOwners. Piece sprites
	 * are repositioned first.
	 */
	private static void refreshPieceSprites()
	{
		sortPieces();
		placePieceSprites();
		for (int i = 0; i < mapWidth * mapHeight; i++)
		{
			if (tiles[i] > 19)
			{
				tileOwners[i] = -1;
				tiles[i] = -1;
			}
		}
		for (int i = pieces.size() - 1; i >= 0; i--)
		{
			Piece piece;
			if ((piece = (Piece) pieces.elementAt(i)) != selectedPiece)
			{
				int left = piece.x;
				int top = piece.y;
				int right = left + piece.width - 1;
				int bottom = top + piece.height - 1;
				for (int tx = left; tx <= right; tx++)
				{
					for (int ty = top; ty <= bottom; ty++)
					{
						// 20, 21, 22 and 23 are the corners (top-left, top-right, bottom-left,
						// bottom-right), 24 and 25 the top and bottom edges; other cells stay 20.
						// A 2 by 2 piece gets only the four corners.
						int frame = 20;
						if (tx == left)
						{
							if (ty == top)
							{
								frame = 20;
							}
							else if (ty == bottom)
							{
								frame = 22;
							}
						}
						else if (tx == right)
						{
							if (ty == top)
							{
								frame = 21;
							}
							else if (ty == bottom)
							{
								frame = 23;
							}
						}
						else if (ty == top)
						{
							frame = 24;
						}
						else if (ty == bottom)
						{
							frame = 25;
						}
						int index = ty * mapWidth + tx;
						tiles[index] = (byte) frame;
						tileOwners[index] = (byte) piece.group;
					}
				}
			}
		}
		// Join the borders of pieces that stand side by side
		int last = mapWidth * mapHeight - 1;
		// A top-left corner right after a top-right corner turns both into top edge; bottom
		// corners likewise become bottom edge. Example: pieces at x 10 and 12 in one row make
		// cells 11 and 12 both 24.
		for (int i = 2; i < last; i++)
		{
			if (i % mapWidth != 0)
			{
				byte tile;
				if ((tile = tiles[i]) == 20)
				{
					if (tiles[i - 1] == 21)
					{
						tiles[i - 1] = 24;
						tiles[i] = 24;
					}
				}
				else if (tile == 22 && tiles[i - 1] == 23)
				{
					tiles[i - 1] = 25;
					tiles[i] = 25;
				}
			}
		}
	}

	/**
	 * With apply set, removes overlapping pieces, empties the cells and rebuilds nearby edges.
	 * Without it, nothing changes and the result is false if any piece overlaps or any cell is
	 * filled.
	 */
	private static boolean clearArea(int x, int y, int w, int h, boolean apply)
	{
		for (int i = pieces.size() - 1; i >= 0; i--)
		{
			if (overlaps((Piece) pieces.elementAt(i), x, y, w, h))
			{
				if (!apply)
				{
					return false;
				}
				pieces.removeElementAt(i);
			}
		}
		for (int tx = x; tx < x + w; tx++)
		{
			for (int ty = y; ty < y + h; ty++)
			{
				int index = ty * mapWidth + tx;
				if (apply)
				{
					tiles[index] = -1;
				}
				else if (tiles[index] != -1)
				{
					return false;
				}
			}
		}
		if (apply)
		{
			updateEdges(x - 2, y + 2, w + 4, h + 4);
		}
		return true;
	}

	/**
	 * Half-open overlap: a piece at x 4 with width 2 covers 4 and 5, so an area starting at 6 does
	 * not overlap it.
	 */
	private static boolean overlaps(Piece piece, int x, int y, int w, int h)
	{
		if (piece.x >= x + w)
		{
			return false;
		}
		if (piece.y >= y + h)
		{
			return false;
		}
		if (piece.x + piece.width <= x)
		{
			return false;
		}
		if (piece.y + piece.height <= y)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sets the cursor size (2 by 2 while carrying, else 1 by 1, widened to a piece under it) and
	 * keeps it off the border.
	 */
	private static void clampCursor()
	{
		if (selectedPiece != null)
		{
			cursorH = 2;
			cursorW = 2;
		}
		else
		{
			cursorH = 1;
			cursorW = 1;
			Piece piece;
			if (tiles[cursorY * mapWidth + cursorX] >= 15 && (piece = pieceAt(cursorX, cursorY)) != null)
			{
				cursorX = piece.x;
				cursorY = piece.y;
				cursorW = piece.width;
				cursorH = piece.height;
			}
		}
		// Example: a 32-wide map and cursor width 2 allow x 1 to 29, so the cursor covers at most
		// cells 29 and 30, not the border at 31.
		cursorX = Util.clamp(1, cursorX, mapWidth - 1 - cursorW);
		cursorY = Util.clamp(1, cursorY, mapHeight - 1 - cursorH);
	}

	public static void drawPieceFrame(Graphics g, int x, int y, int base, int group)
	{
		drawTileFrame(g, x, y, 20, base, group);
		drawTileFrame(g, x + 48, y, 21, base, group);
		drawTileFrame(g, x, y + 48, 22, base, group);
		drawTileFrame(g, x + 48, y + 48, 23, base, group);
	}

	/**
	 * Draws a carried piece on both tile layers at the cursor, then four corner marks 6 px outside
	 * the cursor block. The marks blink through Engine.cursorBlink unless visible is set.
	 */
	private static void drawCursor(Graphics g, boolean visible)
	{
		int x = cursorX * 48 - viewX;
		int y = cursorY * 48 - viewY;
		if (selectedPiece != null)
		{
			drawPieceFrame(g, x, y, maxTile, selectedPiece.group);
			drawPieceFrame(g, x, y, minTile, selectedPiece.group);
		}
		if (visible || Engine.cursorBlink)
		{
			x -= 6;
			y -= 6;
			int w = cursorW * 48 + 12;
			int h = cursorH * 48 + 12;
			int frame = canPlace ? 4 : 0;
			g.drawImage(1014 + frame, x, y, 20);
			g.drawImage(1015 + frame, x + w, y, 24);
			g.drawImage(1016 + frame, x, y + h, 36);
			g.drawImage(1017 + frame, x + w, y + h, 40);
		}
	}

	/**
	 * Finds a piece in row y exactly 2 cells left or right of x; the search runs from the end of
	 * the list.
	 */
	private static Piece findAdjacentPiece(int x, int y)
	{
		if (pieces != null)
		{
			for (int i = pieces.size() - 1; i >= 0; i--)
			{
				Piece piece;
				if ((piece = (Piece) pieces.elementAt(i)).y == y && (piece.x == x - 2 || piece.x == x + 2))
				{
					return piece;
				}
			}
		}
		return null;
	}

	private static Piece pieceAt(int x, int y)
	{
		return pieceInArea(x, y, 1, 1);
	}

	/**
	 * Returns the last piece in list order that overlaps the area. The carried piece is never
	 * returned.
	 */
	private static Piece pieceInArea(int x, int y, int w, int h)
	{
		if (pieces != null)
		{
			for (int i = pieces.size() - 1; i >= 0; i--)
			{
				Piece piece;
				if ((piece = (Piece) pieces.elementAt(i)) != selectedPiece && overlaps(piece, x, y, w, h))
				{
					return piece;
				}
			}
		}
		return null;
	}

	/**
	 * Puts the cursor on the cell at the camera target, widening it to any piece there, and enters
	 * build mode.
	 */
	private static void moveCursorToView()
	{
		cursorX = scrollTargetX / tileSize;
		cursorY = scrollTargetY / tileSize;
		cursorW = 1;
		cursorH = 1;
		Piece piece;
		if ((piece = pieceAt(cursorX, cursorY)) != null)
		{
			cursorX = piece.x;
			cursorY = piece.y;
			cursorW = piece.width;
			cursorH = piece.height;
		}
		selectionMode = 1;
		clampCursor();
	}

	/**
	 * Splits a cell into four quarters. frameLayouts gives each quarter an image offset from base,
	 * and negative entries are skipped. On the maxTile layer, piece-frame cells instead draw their
	 * group's image in every quarter, and nothing for group 0.
	 */
	private static void drawTileFrame(Graphics g, int x, int y, int tile, int base, int group)
	{
		byte[] layout = LevelData.frameLayouts[tile];
		int half = tileSize / 2;
		int part = 0;
		for (int py = y; py < y + tileSize; py += half)
		{
			for (int px = x; px < x + tileSize; px += half, part++)
			{
				if (tile >= 20 && base == maxTile)
				{
					if (group != 0)
					{
						g.drawImage(1153 + group - 1, px, py, 20);
					}
				}
				else
				{
					byte image;
					if ((image = layout[part]) >= 0)
					{
						g.drawImage(image + base, px, py, 20);
					}
				}
			}
		}
	}

	/**
	 * Moves the cursor to the piece whose centre is nearest the camera target, using squared
	 * distance in long. With no pieces it returns false and the mode stays unchanged.
	 */
	private static boolean selectNearestPiece()
	{
		long best = 2147483647L;
		for (int i = pieces.size() - 1; i >= 0; i--)
		{
			Piece piece = (Piece) pieces.elementAt(i);
			long dx = piece.x * tileSize + piece.width * tileSize / 2 - scrollTargetX;
			long dy = piece.y * tileSize + piece.height * tileSize / 2 - scrollTargetY;
			long distance;
			if ((distance = dx * dx + dy * dy) < best)
			{
				cursorX = piece.x;
				cursorY = piece.y;
				cursorW = piece.width;
				cursorH = piece.height;
				best = distance;
			}
		}
		if (best != 2147483647L)
		{
			selectionMode = 2;
			clampCursor();
			return true;
		}
		return false;
	}

	/**
	 * Steps the cursor to the next or previous piece in list order, wrapping around; nothing
	 * happens unless the cursor is on a piece.
	 */
	private static void cycleSelection(int step)
	{
		Piece piece;
		if ((piece = pieceAt(cursorX, cursorY)) == null)
		{
			return;
		}
		int index = Util.wrapIndex(pieces.indexOf(piece) + step, pieces.size());
		Piece next = (Piece) pieces.elementAt(index);
		cursorX = next.x;
		cursorY = next.y;
		cursorW = next.width;
		cursorH = next.height;
		clampCursor();
	}

	// Orders the pieces by row, then by column
	private static void sortPieces()
	{
		for (int i = pieces.size() - 1; i >= 1; i--)
		{
			Piece current = (Piece) pieces.elementAt(i);
			Piece largest = current;
			// Key 256 * y + x: (3, 1) gives 259 and sorts before (0, 2) at 512. It keeps order
			// only while x is below 256.
			int largestKey = 256 * largest.y + largest.x;
			for (int j = i - 1; j >= 0; j--)
			{
				Piece other = (Piece) pieces.elementAt(j);
				int key;
				if ((key = 256 * other.y + other.x) > largestKey)
				{
					largest = other;
					largestKey = key;
				}
			}
			if (largest != current)
			{
				pieces.removeElement(largest);
				pieces.insertElementAt(largest, i);
			}
		}
	}

	private static void removePieceSprites()
	{
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s.type >= 70 && s.type <= 92 || s.type == 14)
			{
				s.remove();
			}
		}
	}

	/**
	 * Removes all piece sprites from objects, then reinserts each piece's sprite.
	 */
	private static void placePieceSprites()
	{
		removePieceSprites();
		for (int i = 0; i < pieces.size(); i++)
		{
			Piece piece;
			Sprite sprite;
			if ((sprite = (piece = (Piece) pieces.elementAt(i)).sprite) != null)
			{
				// The sprite stands bottom-centre of the 2 by 2 piece, raised 5 px for type 14 and
				// 12 px otherwise. Example: a piece at (14, 29) puts it at x 720 and y 1488 minus
				// that lift.
				sprite.x = piece.x * 48 + 48;
				sprite.y = piece.y * 48 + 96;
				sprite.y -= sprite.type == 14 ? 5 : 12;
				sprite.reset();
				objects.insert(sprite);
			}
		}
	}

	/**
	 * Id 30 always means the hero, which is not in objects.
	 */
	public static Sprite getSprite(int id)
	{
		if (id == 30)
		{
			return baseSprite;
		}
		return (Sprite) objects.findById(id);
	}

	/**
	 * Sets the focus sprite and points the camera target at it without snapping; a missing id
	 * leaves focus null.
	 */
	public static Sprite focusSprite(int id)
	{
		focusSprite = getSprite(id);
		if (focusSprite != null)
		{
			setViewTarget(focusSprite.x, focusSprite.y);
		}
		return focusSprite;
	}

	public static void clearSpeech()
	{
		showMessage(null, true);
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			s.say((String) null);
		}
		if (baseSprite != null)
		{
			baseSprite.say((String) null);
		}
	}

	// One bit per tile that is solid in the default map
	private static void buildOccupancy()
	{
		// Cell i is bit i % 8 of byte i / 8: cell 10 is bit 2 of byte 1.
		occupied = new byte[(mapWidth * mapHeight + 7) / 8];
		for (int i = 0; i < mapWidth * mapHeight; i++)
		{
			int index = i / 8;
			int bit = 1 << i % 8;
			if (tiles[i] >= 0)
			{
				occupied[index] |= bit;
			}
		}
	}

	private static boolean isOccupied(int x, int y, int w, int h)
	{
		for (int dy = 0; dy < h; dy++)
		{
			for (int dx = 0; dx < w; dx++)
			{
				int tile = (y + dy) * mapWidth + (x + dx);
				int index = tile / 8;
				int bit = 1 << tile % 8;
				if ((occupied[index] & bit) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gives the piece under the cursor the group, and the same group spreads to pieces 2, 4, 6
	 * cells away in its row until a gap. This relies on the list being sorted, so row neighbours
	 * sit next to each other. A negative group only reads the piece's group; with no piece the
	 * result is 0.
	 */
	public static int assignPieceGroup(int group)
	{
		Piece piece;
		if ((piece = pieceAt(cursorX, cursorY)) != null)
		{
			if (group >= 0)
			{
				piece.group = group;
				// Spread the group to the pieces directly beside it in the same row
				int index = pieces.indexOf(piece);
				int distance = 2;
				for (int i = index - 1; i >= 0; i--)
				{
					Piece other = (Piece) pieces.elementAt(i);
					if (piece.y != other.y || piece.x - other.x != distance)
					{
						break;
					}
					other.group = group;
					distance += 2;
				}
				distance = 2;
				for (int i = index + 1; i < pieces.size(); i++)
				{
					Piece other = (Piece) pieces.elementAt(i);
					if (piece.y != other.y || other.x - piece.x != distance)
					{
						break;
					}
					other.group = group;
					distance += 2;
				}
				refreshPieceSprites();
			}
			return piece.group;
		}
		return 0;
	}

	/**
	 * Acts on a trigger sprite by its state and returns whether it acted.
	 */
	public static boolean triggerSprite(Sprite sprite)
	{
		int param = sprite.param;
		switch (sprite.state)
		{
			case 0:
				// Door: high byte is the target level, low byte the entry door
				doorTarget = param >> 8;
				doorEntry = param & 0xff;
				// The direction goes into the placement flags' second byte: direction 1 gives 512.
				enterAtDoor(doorTarget, doorEntry, 0 | baseSprite.direction + 1 << 8);
				return true;
			// A sign shows its message when action is pressed and disappears after the third
			// reading.
			case 1:
				if (Engine.actionPressed && sprite.visible)
				{
					showMessage(Strings.get(param + 1), false);
					if (++sprite.counter >= 3)
					{
						sprite.remove();
					}
					return true;
				}
				return false;
			// A build switch sets its builtMask bit once, applies that area's tiles and removes
			// itself.
			case 3:
				{
					int bit = 1 << param;
					if ((builtMask & bit) == 0)
					{
						builtMask |= bit;
						applyTiles();
						Engine.playSound(6);
					}
					sprite.remove();
					return true;
				}
			// Plays SoundPlayer entry |param|; a negative param makes it one-shot.
			case 4:
				SoundPlayer.play(Math.abs(param));
				if (param < 0)
				{
					sprite.remove();
				}
				return true;
			// Costs 6 health and sends the hero back to door param.
			case 6:
				{
					Sprite.changeHealth(-6);
					Sprite.spawnEffect(59, baseSprite.x, sprite.top, 798);
					exitToDoor(param);
					return true;
				}
			// With 5 keys the gate takes them, reveals the following sprite if hidden and clears
			// the stage's key bit. Otherwise it plays its message on the first visit and message +
			// 1 on later visits.
			case 7:
				{
					int message = param >> 8;
					int flag = param & 0xff;
					if (Sprite.keys >= 5)
					{
						Sprite.keys -= 5;
						Sprite next;
						if (!(next = (Sprite) sprite.next).visible)
						{
							next.attach(Sprite.effectAt(next.x, next.y));
						}
						sprite.remove();
						SoundPlayer.play(message + 2);
						clearedMask &= ~(1L << stage);
					}
					else if (hasFlag(flag))
					{
						SoundPlayer.play(message + 1);
					}
					else
					{
						setFlag(flag);
						SoundPlayer.play(message);
					}
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * Type 0 draws the old frame in four border strips that shrink as steps pass, uncovering the
	 * new frame from the centre. Example: 10 steps, step 0 keeps 9/10 of each half. Other types
	 * draw the old frame only in a centred window that shrinks. A 3 px rule surrounds the edge.
	 */
	private static void drawTransitionFrame(Graphics g)
	{
		int height;
		int width;
		int left;
		int top;
		if (transitionType == 0)
		{
			int remaining = transitionSteps - transitionStep - 1;
			int marginX = Screen.width / 2 * remaining / transitionSteps;
			int marginY = Screen.height / 2 * remaining / transitionSteps;
			g.setClip(0, 0, Screen.width, marginY);
			g.drawBuffer(transitionImage, 0, 0, 20);
			g.setClip(0, Screen.height - marginY, Screen.width, marginY);
			g.drawBuffer(transitionImage, 0, 0, 20);
			height = Screen.height - marginY * 2;
			width = Screen.width - marginX * 2;
			g.setClip(0, marginY, marginX, height);
			g.drawBuffer(transitionImage, 0, 0, 20);
			g.setClip(Screen.width - marginX, marginY, marginX, height);
			g.drawBuffer(transitionImage, 0, 0, 20);
			left = marginX - 1;
			top = marginY - 1;
		}
		else
		{
			int step = transitionStep;
			left = Screen.width / 2 * step / transitionSteps;
			top = Screen.height / 2 * step / transitionSteps;
			width = Screen.width - left * 2;
			height = Screen.height - top * 2;
			g.setClip(left, top, width, height);
			g.drawBuffer(transitionImage, 0, 0, 20);
		}
		g.color = 8671083;
		Util.resetClip(g);
		g.drawRect(left, top, width, height);
		g.drawRect(left - 1, top - 1, width + 2, height + 2);
		g.drawRect(left - 2, top - 2, width + 4, height + 4);
	}

	/**
	 * In the editor ground cells 0..15 are climbable; in levels the palette's ladder range is.
	 */
	public static int climbableTileAt(int x, int y)
	{
		int tile = tileAt(x, y);
		if (stage == -1)
		{
			if (tile >= 0 && tile <= 15)
			{
				return tile;
			}
		}
		else if (tile >= minLadder && tile <= maxLadder)
		{
			return tile;
		}
		return -1;
	}

	public static boolean isSolidAt(int x, int y)
	{
		int tile;
		return (tile = tileAt(x, y)) >= 0 && getTileGraphics(0, tile).length > 0;
	}

	/**
	 * Converts a pixel position to a cell value. Only the end of the array is checked, and -1
	 * comes back past it.
	 */
	public static int tileAt(int x, int y)
	{
		int index;
		if ((index = y / tileSize * mapWidth + x / tileSize) < tiles.length)
		{
			return tiles[index];
		}
		return -1;
	}

	/**
	 * Sends an idle visitor (types 30..38) next to the home sprite (id 14). It lands 10 px above
	 * the home's y, at home.x - 124 plus Util.random(152), facing a random way. The home sprite
	 * must be present.
	 */
	private static void resetVisitor(Sprite sprite)
	{
		if (sprite.type >= 30 && sprite.type <= 38 && !sprite.isBusy())
		{
			Sprite home = (Sprite) objects.findById(14);
			int flags = 8 | Util.random(2) + 1 << 8;
			sprite.placeAt(home.x - 144 + 20 + Util.random(152), home.y - 10, flags);
		}
	}

	public static void resetVisitors()
	{
		if (stage != -1)
		{
			return;
		}
		resetVisitor(baseSprite);
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			resetVisitor(s);
		}
	}

	/**
	 * Rebuilds the editor's starting map. Piece sprites other than type 14 go back to storage
	 * before the pieces are dropped.
	 */
	private static void buildDefaultMap()
	{
		if (pieces != null)
		{
			for (int i = 0; i < pieces.size(); i++)
			{
				Piece piece;
				Sprite sprite;
				if ((sprite = (piece = (Piece) pieces.elementAt(i)).sprite) != null && sprite.type != 14)
				{
					piece.sprite = null;
					sprite.remove();
					uiObjects.append(sprite);
				}
			}
		}
		tiles = new byte[mapWidth * mapHeight];
		tileOwners = new byte[tiles.length];
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = -1;
		}
		pieces = new Vector<>();
		// Borders: 16 left, 17 right, 18 top, 19 bottom. The rows are written after the columns,
		// so the corners take 18 and 19.
		for (int i = 0; i < mapHeight; i++)
		{
			tiles[i * mapWidth + 0] = 16;
			tiles[i * mapWidth + mapWidth - 1] = 17;
		}
		for (int i = 0; i < mapWidth; i++)
		{
			tiles[0 * mapWidth + i] = 18;
			tiles[(mapHeight - 1) * mapWidth + i] = 19;
		}
		Piece home = addPiece(14, 29, 0);
		Sprite stored;
		while ((stored = (Sprite) uiObjects.findById(71)) != null)
		{
			stored.remove();
		}
		home.sprite = Sprite.create(71);
		markCollected(71);
		addPiece(16, 29, 0).sprite = Sprite.createItem(2, 257, 0, 0, 0);
		// Occupancy is taken here, so the borders and the first two pieces become locked. The
		// three pieces and four ground cells added next stay editable.
		buildOccupancy();
		addPiece(11, 29, 0);
		addPiece(20, 27, 0);
		addPiece(22, 27, 0);
		tiles[13 + 30 * mapWidth] = 0;
		tiles[18 + 29 * mapWidth] = 0;
		tiles[19 + 29 * mapWidth] = 0;
		tiles[19 + 28 * mapWidth] = 0;
		placePieceSprites();
		countResources();
		sortPieces();
		updateEdges(0, 0, mapWidth, mapHeight);
	}

	/**
	 * No record for stage 0, 181 for the editor and 181 + stage for the others, so stage 5 uses
	 * 186.
	 */
	private static int saveRecordId()
	{
		if (stage == 0)
		{
			return -1;
		}
		if (stage == -1)
		{
			return 181;
		}
		return 182 + (stage - 1);
	}

	/**
	 * Writes the stage record: version byte 0, then for the editor map size, cells, pieces,
	 * occupancy and the three home settings, otherwise builtMask; the sprites come last. Any
	 * exception drops the save silently.
	 */
	public static void saveGame()
	{
		int record;
		if ((record = saveRecordId()) == -1)
		{
			return;
		}
		try
		{
			DataOutputStream stream;
			(stream = Util.openWrite()).writeByte(0);
			if (stage == -1)
			{
				stream.writeByte(mapWidth);
				stream.writeByte(mapHeight);
				stream.write(tiles, 0, mapWidth * mapHeight);
				stream.writeByte(pieces.size());
				for (int i = 0; i < pieces.size(); i++)
				{
					((Piece) pieces.elementAt(i)).write(stream);
				}
				stream.writeShort(occupied.length);
				stream.write(occupied);
				stream.writeByte(homeStyle);
				stream.writeByte(homePalette);
				stream.writeByte(homeBackground);
				writeSprites(stream, objects);
			}
			else
			{
				stream.writeShort(builtMask);
				writeSprites(stream, objects);
			}
			Util.commit(record);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Reads the stage record in the order saveGame wrote it. A missing record or another version
	 * returns false, and so does any exception, which makes enterStage set the stage up fresh.
	 * Editor frames are rebuilt from the pieces after loading.
	 */
	private static boolean loadGame()
	{
		int record;
		if ((record = saveRecordId()) == -1)
		{
			return false;
		}
		try
		{
			boolean loaded = false;
			DataInputStream stream;
			if ((stream = Util.openRead(record)) != null && stream.readByte() == 0)
			{
				if (stage == -1)
				{
					mapWidth = stream.readByte();
					mapHeight = stream.readByte();
					tiles = new byte[mapWidth * mapHeight];
					stream.read(tiles);
					tileOwners = new byte[tiles.length];
					pieces = new Vector<>();
					byte count = stream.readByte();
					while (pieces.size() < count)
					{
						pieces.addElement(Piece.read(stream));
					}
					occupied = new byte[stream.readShort()];
					stream.read(occupied);
					homeStyle = stream.readByte();
					homePalette = stream.readByte();
					homeBackground = stream.readByte();
					objects = readSprites(stream);
					builtMask = 0;
					refreshPieceSprites();
				}
				else
				{
					builtMask = stream.readShort();
					objects = readSprites(stream);
				}
				loaded = true;
			}
			Util.closeRead();
			return loaded;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * Writes record 180 in the order loadProgress reads it. A -1 byte is written in the hero's
	 * place when there is no hero.
	 */
	public static void saveProgress()
	{
		try
		{
			DataOutputStream stream;
			(stream = Util.openWrite()).writeByte(0);
			stream.writeByte(stage);
			stream.write(progressFlags);
			stream.writeByte(unlockedCount);
			stream.writeByte(openedCount);
			stream.writeByte(lastUnlocked);
			stream.writeByte(reserveCount);
			stream.writeByte(chapter);
			stream.writeShort(gold);
			stream.writeByte(heroCount);
			stream.writeInt(collectedMask);
			stream.writeLong(unlockedMask);
			stream.writeLong(clearedMask);
			SoundPlayer.save(stream);
			stream.writeByte(mode);
			stream.writeByte(pendingLevel);
			stream.writeByte(pendingStage);
			if (baseSprite != null)
			{
				baseSprite.write(stream);
			}
			else
			{
				stream.write(-1);
			}
			writeSprites(stream, uiObjects);
			Util.commit(180);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Checks only that record 180 opens, not that it is valid.
	 */
	public static boolean hasSavedProgress()
	{
		DataInputStream stream = Util.openRead(180);
		Util.closeRead();
		return stream != null;
	}

	/**
	 * Restores progress from record 180 and sets mode to the saved mode. The banner animation
	 * restarts from the bottom.
	 */
	private static boolean loadProgress()
	{
		boolean resumable = false;
		try
		{
			DataInputStream stream;
			if ((stream = Util.openRead(180)) != null && stream.readByte() == 0)
			{
				stage = stream.readByte();
				progressFlags = new byte[15];
				stream.read(progressFlags);
				unlockedCount = stream.readByte();
				openedCount = stream.readByte();
				lastUnlocked = stream.readByte();
				reserveCount = stream.readByte();
				chapter = stream.readByte();
				gold = stream.readShort();
				heroCount = stream.readByte();
				collectedMask = stream.readInt();
				unlockedMask = stream.readLong();
				clearedMask = stream.readLong();
				SoundPlayer.load(stream);
				savedMode = stream.readByte();
				pendingLevel = stream.readByte();
				pendingStage = stream.readByte();
				titleTicks = 0;
				introY = Screen.height;
				introSpeed = 1;
				baseSprite = Sprite.read(stream);
				uiObjects = readSprites(stream);
				// Only a save with a hero and a saved mode other than 2 is resumed.
				if (baseSprite != null && savedMode != 2)
				{
					resumable = true;
				}
				mode = savedMode;
			}
			Util.closeRead();
		}
		catch (Throwable e)
		{
		}
		return resumable;
	}

	/**
	 * Each sprite writes itself and a -1 byte ends the list; readSprites reads until Sprite.read
	 * returns null.
	 */
	private static void writeSprites(DataOutputStream stream, Node list) throws Exception
	{
		for (Sprite s = (Sprite) list.next; s != list; s = (Sprite) s.next)
		{
			s.write(stream);
		}
		stream.write(-1);
	}

	/**
	 * Type 22 sprites are restored as they are read.
	 */
	private static Sprite readSprites(DataInputStream stream) throws Exception
	{
		Sprite list = new Sprite();
		Sprite sprite;
		while ((sprite = Sprite.read(stream)) != null)
		{
			list.append(sprite);
			if (sprite.type == 22)
			{
				sprite.restore();
			}
		}
		return list;
	}

	/**
	 * Clears record 180 and starts progress over with gold 58, heroCount 24 (six hearts),
	 * reserveCount 5, chapter 1 and a preset clearedMask. lastUnlocked -1 makes the hub spawn its
	 * first button.
	 */
	public static void resetProgress()
	{
		Storage.writeRecord(180, null);
		for (int record = 181; record <= 217; record++)
		{
			Engine.loadResource(-record);
		}
		Engine.loadResource(-9999);
		progressFlags = new byte[15];
		unlockedCount = 0;
		openedCount = 0;
		lastUnlocked = -1;
		reserveCount = 5;
		gold = 58;
		heroCount = 24;
		collectedMask = 0;
		chapter = 1;
		unlockedMask = 0L;
		clearedMask = 80614658056L;
		Sprite.controlled = null;
	}

	/**
	 * Draws the editor's header strip: in walking mode only while scene 124 is shown, with a
	 * different image and text for build and piece select modes, and a three-line rule under it.
	 */
	private static void drawStageHeader(Graphics g)
	{
		if (stage != -1)
		{
			return;
		}
		int image;
		int text;
		switch (selectionMode)
		{
			case 0:
				if (sceneId() == 124)
				{
					image = 1120;
					text = 108;
					break;
				}
				return;
			case 1:
				image = 1117;
				text = 109;
				break;
			case 2:
				image = 1118;
				text = 111;
				break;
			default:
				return;
		}
		int lineY = Engine.lineHeight;
		Util.drawTiled(g, image, 0, 0, Screen.width, lineY, 0, 0);
		Util.resetClip(g);
		g.palette = 0;
		g.setFont(0);
		g.drawString(Strings.get(text), Screen.width / 2, 0, 17);
		g.color = 13041831;
		g.fillRect(0, lineY++, Screen.width, 1);
		g.color = 16737474;
		g.fillRect(0, lineY++, Screen.width, 1);
		g.color = 0;
		g.fillRect(0, lineY, Screen.width, 1);
	}

	// High byte is the level to enter, low byte the marker to start at
	public static void startIntro(int target)
	{
		pendingLevel = (byte) (target >> 8);
		pendingStage = target & 0xff;
		titleTicks = 0;
		introY = Screen.height;
		mode = 1;
		Sprite.comboTimer = 0;
		Engine.playSound(13);
	}

	/**
	 * Example: builtMask 5 applies areas 0 and 2.
	 */
	private static void applyTiles()
	{
		if (pieceAreas == null)
		{
			return;
		}
		for (int i = 0; i < pieceAreas.length; i++)
		{
			if ((1 << i & builtMask) != 0)
			{
				// Pairs of tile index and new tile value
				short[] area = pieceAreas[i];
				for (int j = 0; j < area.length; j += 2)
				{
					tiles[area[j]] = (byte) area[j + 1];
				}
			}
		}
	}

	/**
	 * Finds a type 50 sprite in state 0 or 5 whose low param byte equals id.
	 */
	private static Sprite findDoor(int id)
	{
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s.type == 50 && (s.state == 5 || s.state == 0) && (s.param & 0xff) == id)
			{
				return s;
			}
		}
		return null;
	}

	private static void exitToDoor(int id)
	{
		baseSprite.addState(256);
		moveToDoor(id);
	}

	/**
	 * Doors with params 0 to 29 clamp the hero 25 px inside the world, except on stage 29 where a
	 * door within 5 px of an edge places it directly with flags 517. Other doors place it as is.
	 */
	private static void moveToDoor(int id)
	{
		Sprite door;
		if ((door = findDoor(id)) != null)
		{
			if (door.param >= 0 && door.param <= 29)
			{
				if (stage == 29 && door.x >= 5 && door.x <= instance.worldWidth - 5)
				{
					baseSprite.placeAt(door.x, door.y, 517);
					return;
				}
				placeHero(Util.clamp(25, door.x, instance.worldWidth - 25), door.y);
				return;
			}
			baseSprite.placeAt(door.x, door.y, 0);
		}
	}

	/**
	 * A dead hero is not moved.
	 */
	private static void placeHero(int x, int y)
	{
		if (baseSprite != null && Sprite.hitPoints > 0)
		{
			baseSprite.placeAt(x, y, 0);
		}
	}

	public static Sprite findMarker(int id)
	{
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s.type == 14 && s.param == id)
			{
				return s;
			}
		}
		return null;
	}

	public static void activateMarker(int id)
	{
		Sprite marker;
		if ((marker = findMarker(id)) != null)
		{
			marker.activate();
		}
	}

	public static int cursorPieceType()
	{
		Piece piece;
		if ((piece = pieceAt(cursorX, cursorY)) != null && piece.sprite != null)
		{
			return piece.sprite.type;
		}
		return -1;
	}

	public static int cursorPieceGroup()
	{
		Piece piece;
		if ((piece = pieceAt(cursorX, cursorY)) != null)
		{
			return piece.group;
		}
		return 0;
	}

	/**
	 * Gives the cursor's piece a new sprite. Any old sprite returns to storage, and the new one is
	 * taken from its current list before refreshPieceSprites puts it into objects.
	 */
	public static boolean setCursorPieceSprite(Sprite sprite)
	{
		if (sprite == null)
		{
			return false;
		}
		Piece piece;
		if ((piece = cursorPiece()) == null)
		{
			return false;
		}
		if (piece.sprite != null)
		{
			piece.sprite.remove();
			uiObjects.append(piece.sprite);
		}
		sprite.remove();
		piece.sprite = sprite;
		refreshPieceSprites();
		Engine.playSound(16);
		return true;
	}

	/**
	 * Three values per sprite type from 70: type 72, column 1 reads index 7. Anything outside the
	 * table gives 0.
	 */
	public static int pieceValue(int type, int column)
	{
		int index;
		if ((index = (type - 70) * 3 + column) >= 0 && index < LevelData.pieceValues.length)
		{
			return LevelData.pieceValues[index];
		}
		return 0;
	}

	private static Piece cursorPiece()
	{
		return pieceAt(cursorX, cursorY);
	}

	private static boolean canPlaceAtCursor()
	{
		return pieceInArea(cursorX, cursorY, cursorW, cursorH) == null;
	}

	public static void addFlyer(int x, int y, int delay)
	{
		// Icon, position, target position, delay
		int[] flyer;
		(flyer = new int[6])[0] = Display.highRes ? 1108 : 1105;
		flyer[1] = x;
		flyer[2] = y;
		flyer[3] = hudX;
		flyer[4] = hudY;
		flyer[5] = delay;
		flyers.addElement(flyer);
	}

	/**
	 * Each flyer waits its delay, then moves 13 px on its longer axis and proportionally on the
	 * other, at least 1. Example: dx 100, dy 40 moves 13 and 5. On arrival it is removed and adds
	 * a gem. The list is walked backwards, so removal doesn't skip entries.
	 */
	private static void updateFlyers()
	{
		for (int i = flyers.size() - 1; i >= 0; i--)
		{
			int[] flyer;
			if ((flyer = (int[]) flyers.elementAt(i))[5] > 0)
			{
				flyer[5]--;
			}
			else
			{
				int x = flyer[1];
				int y = flyer[2];
				int targetX = flyer[3];
				int targetY = flyer[4];
				int dx = Math.abs(targetX - x);
				int dy = Math.abs(targetY - y);
				int newX;
				int newY;
				if (dx > dy)
				{
					newX = Util.approach(x, targetX, 13);
					newY = Util.approach(y, targetY, Math.max(dy * 13 / dx, 1));
				}
				else
				{
					newY = Util.approach(y, targetY, 13);
					newX = Util.approach(x, targetX, Math.max(dx * 13 / dy, 1));
				}
				flyer[1] = newX;
				flyer[2] = newY;
				if (newX == targetX && newY == targetY)
				{
					flyers.removeElementAt(i);
					Sprite.gems++;
				}
			}
		}
	}

	private static void drawFlyers(Graphics g)
	{
		for (int i = flyers.size() - 1; i >= 0; i--)
		{
			int[] flyer = (int[]) flyers.elementAt(i);
			g.drawImage(flyer[0], flyer[1], flyer[2], 3);
		}
	}

	/**
	 * Tile types 0 and 2 give the full mask, 1 and 3 the half mask, 8 the ledge mask, but only
	 * with flag 0. Type 9 gives the ledge mask for any flag. Everything else has no collision.
	 */
	private static byte[] getTileGraphics(int flag, int tile)
	{
		switch (tileTypes[tile])
		{
			case 0:
			case 2:
				if (flag == 0)
				{
					return LevelData.fullMask;
				}
				break;
			case 1:
			case 3:
				if (flag == 0)
				{
					return LevelData.halfMask;
				}
				break;
			case 8:
				if (flag == 0)
				{
					return LevelData.ledgeMask;
				}
				break;
			case 9:
				return LevelData.ledgeMask;
			default:
				break;
		}
		return EmptyArrays.bytes;
	}

	/**
	 * Rebuilds the hub's stage buttons unless SoundPlayer is playing. The first button goes at a
	 * fixed spot while lastUnlocked is -1.
	 */
	private static void refreshStageButtons()
	{
		if (SoundPlayer.isPlaying())
		{
			return;
		}
		for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
		{
			if (s.type >= 41 && s.type <= 42 || s.type == 50 && s.state != 5)
			{
				s.remove();
			}
		}
		lastUnlocked = Math.max(lastUnlocked, openedCount - 1);
		if (lastUnlocked == -1)
		{
			Sprite.spawn(41, 161, 255, 264);
			Sprite.spawnGate(181, 148, 2, 108);
			Sprite.spawnZone(4, 179, 249, 8, 7, -19);
			return;
		}
		Sprite marker;
		// The next button appears at marker 1 + (lastUnlocked + 2) * 20 only when every unlocked
		// level has been opened. Example: lastUnlocked 0 uses marker 41.
		if (unlockedCount == openedCount && unlockedCount > lastUnlocked && (marker = findMarker(1 + (lastUnlocked + 2) * 20)) != null)
		{
			Sprite.spawn(41, marker.x + 10, marker.y, 264);
			Sprite.spawnGate(marker.x - 16, marker.y - 96, 2, 96);
			Sprite.spawnZone(4, marker.x - 16 - 2, marker.y - 2, 2, 2, -(31 + lastUnlocked));
		}
	}

	/**
	 * While unlocked visitors are still unopened (at most 5), visitors 31 onward are respawned 20
	 * px apart, starting 48 px left of marker 2. Example: unlockedCount 3 gives types 31, 32 and
	 * 33.
	 */
	private static void spawnLevelButtons()
	{
		if (SoundPlayer.isPlaying())
		{
			return;
		}
		if (openedCount < unlockedCount && openedCount < 5)
		{
			for (Sprite s = (Sprite) objects.next; s != objects; s = (Sprite) s.next)
			{
				if (s.type >= 30 && s.type <= 38)
				{
					s.remove();
				}
			}
			Sprite marker;
			if ((marker = findMarker(2)) == null)
			{
				return;
			}
			for (int i = 0; i < Math.min(unlockedCount, 5); i++)
			{
				Sprite.spawn(31 + i, marker.x - 48 - 20 * i, marker.y - 10, 520);
			}
		}
	}

	/**
	 * Queues one editor hint per call while SoundPlayer is idle: intros for visitors not yet
	 * opened, then item hints when visitor 32 or 33 is present. Flags 9 to 14 are read but not set
	 * here, so a hint plays again while its flag stays clear. When nothing is left, it stops and
	 * refocuses on the hero.
	 */
	private static boolean advanceTutorial()
	{
		if (stage != -1)
		{
			waitingInput = true;
		}
		if (waitingInput)
		{
			return false;
		}
		if (SoundPlayer.isPlaying())
		{
			return true;
		}
		if (openedCount < Math.min(5, unlockedCount))
		{
			SoundPlayer.play(openedCount == 0 ? 20 : 36 + openedCount);
			return true;
		}
		if (getSprite(32) != null)
		{
			if (hasCollected(99) && !hasFlag(9))
			{
				SoundPlayer.play(41);
				return true;
			}
			if (hasCollected(93) && !hasFlag(10))
			{
				SoundPlayer.play(42);
				return true;
			}
			if (hasCollected(99) && hasCollected(93) && !hasFlag(11))
			{
				SoundPlayer.play(43);
				return true;
			}
		}
		if (getSprite(33) != null)
		{
			if (hasCollected(96) && !hasFlag(12))
			{
				SoundPlayer.play(44);
				return true;
			}
			if (hasCollected(98) && !hasFlag(13))
			{
				SoundPlayer.play(45);
				return true;
			}
			if (hasCollected(97) && !hasFlag(14))
			{
				SoundPlayer.play(46);
				return true;
			}
		}
		waitingInput = true;
		focusSprite(30);
		return false;
	}

	/**
	 * Example: 20 ground cells and 4 pieces cost 40 + 40 = 80.
	 */
	private static void countResources()
	{
		resourceCount = 0;
		for (int i = tiles.length - 1; i >= 0; i--)
		{
			byte tile;
			if ((tile = tiles[i]) >= 0 && tile <= 15)
			{
				resourceCount += 2;
			}
		}
		resourceCount += pieces.size() * 10;
	}

	/**
	 * Ids 70 to 99 map to bits 0 to 29 (93 is bit 23); other ids are ignored.
	 */
	public static void markCollected(int id)
	{
		if (id >= 70 && id <= 99)
		{
			collectedMask |= 1 << id - 70;
		}
	}

	public static boolean hasCollected(int id)
	{
		if (id >= 70 && id <= 99)
		{
			return (collectedMask & 1 << id - 70) != 0;
		}
		return false;
	}

	/**
	 * Starts story slides over the backdrop of stage 2 (mode 2) or stage 19 (mode 3), with bars
	 * opening from closed to a quarter of the screen.
	 */
	public static void enterMode(int newMode)
	{
		mode = newMode;
		if (mode == 2)
		{
			enterStage(2, true);
			msgStringId = 256;
		}
		else
		{
			enterStage(19, true);
			msgStringId = 364;
		}
		// stage goes back to -2 so the next enterStage doesn't save this backdrop as a played
		// stage.
		stage = -2;
		menuOffset = Screen.height / 2;
		menuTarget = Screen.height / 4;
		showMessageLine(0);
	}

	/**
	 * Shows line index of the current story text; returning false past the last line ends the
	 * slides.
	 */
	private static boolean showMessageLine(int index)
	{
		msgIndex = index;
		String[] lines = Util.split(Strings.get(msgStringId));
		if (index >= lines.length)
		{
			return false;
		}
		messageTimer = lines[index].length() + 5;
		menuTimer = 0;
		showMessage(lines[index], true);
		return true;
	}

	/**
	 * Runs only when gems plus a tenth of the coins is above 0, or when forced: 9 coins and no
	 * gems count as 0. Achievements post only when connected with enough levels unlocked; without
	 * achievements a prompt is shown.
	 */
	public static void submitScore(boolean force)
	{
		if (Sprite.gems + Sprite.coins / 10 > 0 || force)
		{
			if (Achievements.enabled)
			{
				if (Achievements.connected && unlockedCount >= Achievements.requiredLevel)
				{
					Achievements.post();
					return;
				}
			}
			else
			{
				Dialog.showPrompt();
			}
		}
	}
}
