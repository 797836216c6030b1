/*
 * Builds one settings or menu page from a fixed table of entries, keeping only the entries that
 * belong to the group given as menuId, and then draws and drives it. The constructor calls
 * addEntry for every known entry, copies the kept entries into itemArray and derives the width,
 * row height and preferred height. For the row being drawn, buildLabel returns the label text and
 * also leaves the value text and value width in shared fields, which drawEntry and measureEntry
 * read straight after. handleKey moves the selection with wrap-around, keeps the scroll offset
 * inside the visible area, and changes the static option values that the value columns display.
 */
package unnamed;

import java.util.Vector;

import portinglib.Framework;

public final class SettingsMenu extends Element {
	/**
	 * Each element is a pair of entry code and label string id. The code is negated when the entry
	 * opens a group of its own.
	 */
	private int[][] itemArray;
	private int selectedIndex;
	/**
	 * Pixel offset of the first visible row. It is kept so that the selected row lies within
	 * visibleHeight.
	 */
	private int scrollOffset;
	private int rowHeight;
	public int menuId; /* id of the menu group whose entries are listed */
	private int valueWidth;
	private String valueText;
	private boolean hasValue;
	public byte titleId;
	/** Group of the entry that opens this menu */
	public byte groupId;
	private Vector items;
	private static byte[] itemCodes;
	private static int itemCount;
	/**
	 * These are only read for menu 120, where render draws extra arrows at arrowMargin pixels
	 * outside the list.
	 */
	public static boolean showArrows = false;
	public static int arrowMargin = -1;
	public static int heroLook;
	public static int sfxIndex;
	public static int musicIndex;
	public static String lastText;
	public static int slotIndex;
	/** Two colour scheme indices: high nibble for entry 58, low nibble for entry 59 */
	public static int packedSchemes;
	public static int paletteA;
	public static int paletteB;

	/**
	 * Counts drawEntry calls for the entry whose label id is 435. blinkOn flips after blinkPeriod
	 * + 1 calls.
	 */
	public int blinkTimer;
	public static int blinkPeriod = 20;
	public boolean blinkOn = false;

	public SettingsMenu(int a_menuId) {
		menuId = a_menuId;
		// Default row height is one line of font 0. A few groups use larger rows so that their
		// images or previews fit.
		rowHeight = Graphics.fontHeight(0);
		if (menuId == 52) {
			rowHeight = 33;
		}
		if (menuId == 53) {
			rowHeight = Graphics.imageHeight(0) + 11;
		}
		if (menuId == 73) {
			rowHeight = Graphics.imageHeight(0) + 11;
		}
		if (menuId == 75) {
			rowHeight = Graphics.imageHeight(0) + 10;
		}
		if (menuId == 95) {
			rowHeight = 90;
		}
		titleId = -1;
		groupId = -1;
		boolean hasTwoCoins = GameWorld.coins >= 2;
		boolean hasThreeCoins = GameWorld.coins >= 3;
		// Only the groups 120 and 50 choose the alternative start label 26 when there is no saved
		// game.
		boolean noSaveGame = ((menuId == 120) || (menuId == 50))
				&& !GameWorld.hasSave();
		flexible = true;
		// The group list is static, so it is reset here before addEntry fills it again for this
		// menu.
		itemCodes = null;
		items = new Vector();
		if (Capabilities.hasBlinkingEntry || Capabilities.hasAltStartEntries) {
			if (Capabilities.hasAltStartEntries) {
				addEntry(100, 433, 120);
				addEntry(102, 434, 120);
			} else if (noSaveGame) {
				addEntry(30, 26, 120);
			} else {
				addEntry(30, 25, 120);
			}
			if (Capabilities.hasBlinkingEntry) {
				addEntry(101, 435, 120);
			}
		} else if (noSaveGame) {
			addEntry(30, 26, 120);
		} else {
			addEntry(30, 25, 120);
		}
		addEntry(17, 17, 120);
		addEntry(32, 27, 120);
		addEntry(31, 29, 120);
		addEntry(6, 6, 120);
		addEntry(33, 31, 17);
		addEntry(35, 43, 17);
		addEntry(36, 34, 121);
		addEntry(122, 17, 121);
		addEntry(32, 27, 121);
		if (GameWorld.currentLevel == -1) {
			addEntry(79, 51, 121);
		}
		addEntry(7, 7, 121);
		addEntry(33, 31, 122);
		addEntry(42, 39, 123);
		addEntry(43, 40, 123);
		addEntry(44, 41, 123);
		addEntry(45, 42, 123);
		if (GameScreen.pendingCommand == 0) {
			addEntry(51, 47, 50);
		}
		addEntry(52, 48, 50);
		if (GameScreen.pendingCommand == 0) {
			addEntry(30, 25, 50);
		}
		addEntry(58, -1, 53);
		addEntry(59, -1, 53);
		addEntry(60, -1, 52);
		if (hasTwoCoins) {
			addEntry(65, 50, 124);
		}
		addEntry(66, 53, 124);
		if (hasThreeCoins) {
			addEntry(75, 59, 124);
		}
		addEntry(78, -1, 75);
		final int index;
		if ((index = GameWorld.getIndex()) != 14) {
			addEntry(95, 73, 126);
			if (index >= 0) {
				addEntry(96, 74, 126);
			}
		}
		if (hasThreeCoins) {
			addEntry(97, 75, 126);
		}
		addEntry(98, -1, 97);
		addEntry(99, -1, 95);
		addEntry(69, 60, 125);
		addEntry(70, 61, 125);
		addEntry(71, 62, 125);
		// Adds one entry per unit of GameWorld.speed2, with consecutive codes and label ids
		// starting at 81 and 63.
		for (int i = 0; i < GameWorld.speed2; ++i) {
			addEntry(81 + i, 63 + i, 72);
		}
		itemArray = new int[items.size()][];
		items.copyInto(itemArray);
		// The entries now live only in itemArray, so the Vector is dropped.
		items = null;
		width = 0;
		for (int i = 0; i < itemArray.length; ++i) {
			// measureEntry runs before the code is negated, so buildLabel still sees the real code
			// when it sizes the value column.
			width = Math.max(width, measureEntry(i));
			// entries that open a group of their own are marked negative
			for (int j = 0; j < itemCount; ++j) {
				if (itemCodes[j] == itemArray[i][0]) {
					itemArray[i][0] *= -1;
					break;
				}
			}
		}
		// preferredHeight is the full content height in pixels; visibleHeight (set by fitHeight) is
		// compared against it to decide on scrolling.
		if (menuId != 120) {
			preferredHeight = rowHeight * itemArray.length;
		} else {
			// For menu 120 the height leaves out the alternative start and blinking entries, and
			// also 3 more rows.
			int visibleCount = itemArray.length;
			if (Capabilities.hasAltStartEntries) {
				--visibleCount;
			}
			if (Capabilities.hasBlinkingEntry) {
				--visibleCount;
			}
			showArrows = true;
			visibleCount -= 3;
			int topMargin = GameCanvas.panelTop + Graphics.imageHeight(412);
			arrowMargin = Graphics.imageHeight(371) + 2;
			// 130 is the screen height that resetClip uses. If the rows do not fit below
			// topMargin, the height is cut down to whole rows. Example: available 80, arrowMargin
			// 10, rowHeight 15 gives (80 - 20 - 20) / 15 = 2 rows, so preferredHeight is 30.
			int available = 130 - topMargin;
			preferredHeight = rowHeight * visibleCount;
			if (available < preferredHeight) {
				showArrows = true;
				preferredHeight = rowHeight
						* ((available - arrowMargin * 2 - 20) / rowHeight);
			}
		}
	}

	/**
	 * The code is compared by absolute value because submenu codes are negated. If several entries
	 * match, the last one is selected. If none match, the selection stays as it was.
	 */
	public final void selectItemByCode(int code) {
		for (int i = 0; i < itemArray.length; ++i) {
			if (Math.abs(itemArray[i][0]) == code) {
				selectedIndex = i;
			}
		}
	}

	/**
	 * Every call records its group, but an entry is stored in items only when its group equals
	 * menuId. itemCodes adds a group only when it differs from the group recorded just before it,
	 * so the grouped calls above give one record per run.
	 */
	private void addEntry(int code, int labelId, int groupCode) {
		if (itemCodes == null) {
			itemCodes = new byte[30];
			itemCount = 0;
		}
		if ((itemCount == 0) || (itemCodes[itemCount - 1] != groupCode)) {
			itemCodes[itemCount++] = (byte) groupCode;
		}
		// The entry whose code equals this menu's id is the entry that opens this menu. Its label
		// becomes the title, and its group is the parent group.
		if (code == menuId) {
			titleId = (byte) labelId;
			groupId = (byte) groupCode;
		}
		if (groupCode != menuId) {
			return;
		}
		final int[] entry;
		(entry = new int[2])[0] = code;
		entry[1] = labelId;
		items.addElement(entry);
	}

	/**
	 * Width comes from the label alone when there is no value column. A labelled entry with a
	 * value adds two arrow image widths and the value width. An unlabelled entry is only its value
	 * column. Example: code 60 with label -1 gives the text "" and a width of 100.
	 */
	private int measureEntry(int index) {
		final String text = buildLabel(itemArray[index]);
		final int width = Graphics.stringWidth(0, text);
		return valueWidth == 0 ? width
				: ((text == null) || (text.length() > 0)) ? width
						+ (Graphics.imageWidth(365) * 2) + valueWidth
						: valueWidth;
	}

	/* ================================================================== */
	/*  Label and value formatting                                         */
	/* ================================================================== */

	public final String getSelectedLabel() {
		return buildLabel(itemArray[selectedIndex]);
	}

	/**
	 * Resets and then sets the shared fields valueText, valueWidth and hasValue as a side effect.
	 * Callers read them right after, so any other buildLabel call in between overwrites them.
	 */
	private String buildLabel(int[] item) {
		valueText = null;
		valueWidth = 0;
		hasValue = false;
		final int code;
		// Only the real code matches these cases. A negated submenu code matches none of them and
		// gets no value column.
		if ((code = item[0]) == 33) {
			valueText = StringTable.get(GameCanvas.musicOn ? 44 : 45);
		}
		if (code == 34) {
			valueText = StringTable.get(GameCanvas.messagesOn ? 44 : 45);
		}
		if ((code >= 58) && (code <= 59)) {
			valueWidth = (Graphics.imageWidth(0) + 4) * 16;
			hasValue = true;
		}
		if (code == 60) {
			valueWidth = 100;
			hasValue = true;
		}
		if (code == 98) {
			valueWidth = Graphics.imageWidth(0) + 20;
			hasValue = true;
		}
		if ((code >= 76) && (code <= 77)) {
			valueWidth = (Graphics.imageWidth(0) + 4) * GameWorld.speed2;
			hasValue = true;
		}
		if (code == 78) {
			valueWidth = Graphics.imageWidth(0) + 20;
			hasValue = true;
		}
		if (code == 99) {
			valueWidth = 105;
			hasValue = true;
		}
		if (valueText != null) {
			// On/off entries reserve the width of the longer of the two words, so the value column
			// does not change size when the value is toggled.
			if ((code == 33) || (code == 34)) {
				final String onText = StringTable.get(44);
				final String offText = StringTable.get(45);
				if (onText.length() > offText.length()) {
					valueWidth += Graphics.stringWidth(0, onText);
				} else {
					valueWidth += Graphics.stringWidth(0, offText);
				}
			} else {
				valueWidth += Graphics.stringWidth(0, valueText);
			}
			hasValue = true;
		}
		final int textId;
		// A negative label id gives an empty label. drawEntry and measureEntry treat this as a
		// value-only row.
		if ((textId = item[1]) >= 0) {
			return StringTable.get(textId);
		}
		return "";
	}

	/* ================================================================== */
	/*  Rendering                                                          */
	/* ================================================================== */

	public final void render(Graphics gfx, int clipX, int clipY) {
		Util.resetClip(gfx);
		// Only these groups re-clamp the scroll here, keeping the selected row inside
		// visibleHeight.
		if ((menuId == 120) || (menuId == 50)) {
			// Example: rowHeight 20, selectedIndex 5 and visibleHeight 60 give rowTop 100. The
			// offset is first capped at 100 and then raised to at least 60, so row 5 lies fully
			// inside the view.
			int rowTop = selectedIndex * rowHeight;
			scrollOffset = Math.min(scrollOffset, rowTop);
			scrollOffset = Math.max(scrollOffset,
					rowTop - (visibleHeight - rowHeight));
		}
		gfx.setFont(0);
		int rowY = clipY - scrollOffset;
		gfx.clipRect(clipX, clipY, width, visibleHeight);
		// Rows are walked from the scrolled top. The walk stops once a row would start below the
		// visible area, and rows that lie completely above it are skipped.
		for (int i = 0; (i < itemArray.length)
				&& (rowY < clipY + visibleHeight); ++i, rowY += rowHeight) {
			if (rowY > clipY - rowHeight) {
				drawEntry(gfx, clipX, rowY, itemArray[i],
						i == selectedIndex);
			}
		}
		if ((menuId == 120) && showArrows) {
			Util.resetClip(gfx);
			gfx.drawImage(371, 70, clipY - 1 - arrowMargin + 5, 40);
			gfx.drawImage(372, 70, clipY + visibleHeight + 1 + arrowMargin - 5,
					24);
		}
		// The side arrows show only when the content is taller than the view. The up arrow needs a
		// scroll offset above 0, and the down arrow needs content left below.
		if (preferredHeight > visibleHeight) {
			Util.resetClip(gfx);
			if (scrollOffset > 0) {
				gfx.drawImage(371, clipX + width, clipY - 1, 40);
			}
			if (preferredHeight - scrollOffset > visibleHeight) {
				gfx.drawImage(372, clipX + width, clipY + visibleHeight + 1,
						24);
			}
		}
	}

	private void drawEntry(Graphics gfx, int x, int y,
			int[] item, boolean selected) {
		// Vertical centre of the row, used for images anchored to the middle of the row.
		int centerY = y + (rowHeight - 1) / 2;
		String text = buildLabel(item);
		if (selected) {
			Util.resetClip(gfx);
			if (text.length() > 0) {
				// The highlight box reaches inset pixels above and below the row and 9 pixels
				// beyond each side of the menu width. An empty label draws no box.
				int inset = Util.getSwatchSize(1) - 3;
				Util.drawFramedBox(
						gfx, x - 9, y - inset,
						width + 18,
						rowHeight + inset * 2, 1);
			}

			gfx.textColor = 0;
		} else {
			gfx.textColor = 1;
		}
		Util.resetClip(gfx);
		if (item[1] == 435) {
			if (++blinkTimer > blinkPeriod) {
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
			if (blinkOn) {
				gfx.drawString(text, x, y, 20);
			}
		} else {
			gfx.drawString(text, x, y, 20);
		}
		if (valueWidth > 0) {
			// The value column is right-aligned to the menu width. It is centred when the row has
			// no label.
			int valueX = x + width - valueWidth;
			if ((text == null) || (text.length() == 0)) {
				valueX = x + (width - valueWidth) / 2;
			}
			if (selected && hasValue) {
				int arrowGap = Graphics.imageWidth(365) / 2;
				// On device variant 4 the arrows and value are drawn 5 pixels further in.
				if (Framework.deviceVariant == 4) {
					gfx.drawImage(369, valueX - arrowGap - 5,
							centerY, 10);
					gfx.drawImage(370, valueX + valueWidth + arrowGap - 5,
							centerY, 6);
				} else {
					gfx.drawImage(369, valueX - arrowGap, centerY, 10);
					gfx.drawImage(370, valueX + valueWidth + arrowGap,
							centerY, 6);
				}
			}
			int code = item[0];
			if (valueText != null) {
				if (Framework.deviceVariant == 4) {
					gfx.drawString(valueText, valueX - 5, y, 20);
				} else {
					gfx.drawString(valueText, valueX, y, 20);
				}
			} else if ((code >= 58) && (code <= 59)) {
				// The first nibble selects the scheme for entry 58, the second for entry 59, as
				// toggled in handleKey.
				int schemes = packedSchemes & 255;
				// Both nibbles are 0..15, and each is used as the index of the highlighted swatch.
				drawColorSwatches(
						gfx, valueX, y,
						code == 58 ? schemes >> 4
								: schemes & 15);
			} else if (code == 60) {
				drawValueRow(gfx, valueX, y, heroLook);
			} else if (code == 98) {
				// The sound and music entries show one image whose id is offset by the chosen
				// index.
				gfx.drawImage(0 + sfxIndex,
						valueX + 10, centerY,
						6);
			} else if ((code >= 76) && (code <= 77)) {
				drawPaletteRow(
						gfx, valueX, y,
						code == 76 ? 0 : Level.altPaletteImage,
						code == 76 ? paletteA : paletteB);
			} else if (code == 78) {
				gfx.drawImage(0 + musicIndex, valueX + 10,
						centerY, 6);
			} else if (code == 99) {
				drawSlotPreview(gfx, valueX, y);
			}
		}
	}

	/**
	 * Shows the node at slotIndex in friendRing with a 1-based "n/size" counter above and its
	 * name below, inside a 60 pixel box centred in the row. A missing node draws nothing.
	 */
	private void drawSlotPreview(Graphics gfx, int x, int y) {
		final Node node;
		if ((node = (Node) GameWorld.friendRing.getAt(slotIndex)) == null) {
			return;
		}
		x += (width - 60) / 2;
		y += (rowHeight - 60) / 2;
		gfx.setFont(1);
		gfx.textColor = 3;
		gfx.drawString(new StringBuffer().append("").append(slotIndex + 1).append("/")
				.append(GameWorld.friendRing.size()).toString(), x + 30,
				y - 4, 33);
		node.drawAt(gfx, x + 30, y + 60 - 7);
		gfx.setFont(0);
		gfx.textColor = 0;
		gfx.drawString(node.getName(), x + 30, y + 60 + 4, 17);
	}

	/**
	 * Each scheme is a pair in Level.schemeColors: the odd slot is the fill and the even slot is
	 * the border. The selected swatch gets three nested frames, and every other swatch gets an
	 * inner border and an outer frame.
	 */
	private void drawColorSwatches(Graphics gfx, int x, int y, int selectedIndex) {
		int swatchW = Graphics.imageWidth(0) + 2;
		int swatchH = Graphics.imageHeight(0) + 2;
		y += (rowHeight - swatchH) / 2;
		int spacing = swatchW + 2;
		for (int i = 0; i < Level.schemeColors.length / 2; ++i) {
			gfx.color = Level.schemeColors[i * 2 + 1];
			gfx.fillRect(x, y, swatchW, swatchH);
			gfx.color = Level.schemeColors[i * 2];
			if (i == selectedIndex) {
				gfx.drawRect(x, y, swatchW, swatchH);
				gfx.color = 7471206;
				gfx.drawRect(x - 1, y - 1, swatchW + 2,
						swatchH + 2);
				gfx.color = 16777215;
				gfx.drawRect(x - 2, y - 2, swatchW + 4,
						swatchH + 4);
			} else {
				gfx.drawRect(x + 1, y + 1, swatchW - 2,
						swatchH - 2);
				gfx.color = 7471206;
				gfx.drawRect(x, y, swatchW, swatchH);
			}
			x += spacing;
		}
	}

	/**
	 * Draws GameWorld.speed2 consecutive images starting at paletteBase, each one framed. The one
	 * at selectedIndex gets two more frames around it.
	 */
	private void drawPaletteRow(Graphics gfx, int x, int y, int paletteBase,
			int selectedIndex) {
		int swatchW = Graphics.imageWidth(0);
		int swatchH = Graphics.imageHeight(0);
		paletteBase += 0;
		y += (rowHeight - swatchH) / 2;
		x += 2;
		for (int i = 0; i < GameWorld.speed2; ++i) {
			gfx.drawImage(paletteBase, x, y, 20);
			gfx.color = 7471206;
			gfx.drawRect(x - 1, y - 1, swatchW + 2, swatchH + 2);
			if (i == selectedIndex) {
				gfx.drawRect(x - 3, y - 3, swatchW + 6, swatchH + 6);
				gfx.color = 16777215;
				gfx.drawRect(x - 2, y - 2, swatchW + 4, swatchH + 4);
			}
			x += swatchW + 4;
			++paletteBase;
		}
	}

	private void drawValueRow(Graphics gfx, int x, int y, int highlightValue) {
		// Shows a window of five values that starts two below the highlighted value, limited so
		// the window stays in 0..9. Example: 0 shows 0..4, 4 shows 2..6, and 9 shows 5..9.
		int startVal = Util.clamp(0, highlightValue - 2, 5);
		int drawX = x + 10;
		for (int i = startVal; i < startVal + 5; ++i) {
			Node.drawSprite(gfx, 200, drawX, y + 13, i,
					i == highlightValue ? 255 & Node.paletteA : 512, 0);
			if (i == highlightValue) {
				// frameCount % 3 moves the marker by 2, 1 or 0 pixels, so it bobs under the
				// highlighted sprite.
				gfx.drawImage(371, drawX, y
						+ visibleHeight + (2 - GameCanvas.frameCount % 3),
						33);
			}
			drawX += 20;
		}
	}

	/* ================================================================== */
	/*  Input handling and scroll limits                                   */
	/* ================================================================== */

	public final boolean handleKey() {
		if (!Util.readDirectionInput()) {
			return false;
		}
		// A locked menu still reports the key as handled, so the caller treats it as used even
		// though nothing moves.
		if (!Capabilities.menuInputEnabled && Capabilities.menuInputLocked) {
			return true;
		}
		// Adding the length first keeps the sum positive when moving up. Example: length 4,
		// selectedIndex 0 and dirY -1 give 3. A horizontal key has dirY 0, so the selection stays
		// where it is.
		selectedIndex = (selectedIndex + itemArray.length + Util.dirY)
				% itemArray.length;
		int rowTop;
		scrollOffset = Math.min(scrollOffset, rowTop = selectedIndex * rowHeight);
		scrollOffset = Math.max(scrollOffset,
				rowTop - (visibleHeight - rowHeight));
		if (preferredHeight > visibleHeight) {
			// The offset is also capped so the view never scrolls past the end of the content.
			scrollOffset = Math.min(scrollOffset, preferredHeight - visibleHeight);
		}
		if (Util.dirX != 0) {
			int schemeCount = Level.schemeColors.length / 2;
			int code;
			if ((code = itemArray[selectedIndex][0]) == 33) {
				GameCanvas.musicOn = !GameCanvas.musicOn;
				GameCanvas.applyOptions();
				GameCanvas.saveState();
				if (GameCanvas.musicOn) {
					// The confirmation sound played depends on whether this is menu 17.
					GameCanvas.playSound(menuId == 17 ? 0 : 15);
				}
			}
			if (code == 34) {
				GameCanvas.messagesOn = !GameCanvas.messagesOn;
				GameCanvas.saveState();
			}
			if ((code >= 58) && (code <= 59)) {
				int first = packedSchemes >> 4;
				int second = packedSchemes & 15;
				if (code == 58) {
					// Example with 4 schemes: packed 35 holds first 2 and second 3. Pressing right
					// on entry 58 makes first (2 + 4 + 1) % 4 = 3, so the packed value becomes 51.
					first = (first + schemeCount + Util.dirX) % schemeCount;
				} else {
					second = (second + schemeCount + Util.dirX) % schemeCount;
				}
				packedSchemes = first << 4 | second;
				// The scheme is applied once the packed value has changed.
				Graphics.applyColorScheme(255 & packedSchemes);
			}
			if (code == 60) {
				// heroLook wraps within 0..9, while drawValueRow shows a window clamped to 0..9.
				heroLook = Util.wrapIndex(heroLook + Util.dirX, 10);
			}
			if (code == 98) {
				sfxIndex = Util.wrapIndex(sfxIndex + Util.dirX,
						GameWorld.speed2);
			}
			if (code == 76) {
				paletteA = Util.wrapIndex(paletteA + Util.dirX,
						GameWorld.speed2);
			}
			if (code == 77) {
				paletteB = Util.wrapIndex(paletteB + Util.dirX,
						GameWorld.speed2);
			}
			if (code == 78) {
				musicIndex = Util.wrapIndex(musicIndex + Util.dirX,
						GameWorld.speed2);
			}
			if (code == 99) {
				// The slot wraps over the current size of friendRing.
				slotIndex = Util.wrapIndex(slotIndex + Util.dirX,
						GameWorld.friendRing.size());
			}
		}
		return true;
	}

	/**
	 * Menus 39 and 50 have no title, and 121 and 123 use fixed strings. Any other menu uses the
	 * label of the entry that opens it, or no title if no such entry was found.
	 */
	public final String getTitle() {
		if (menuId == 39) {
			return null;
		}
		if (menuId == 50) {
			return null;
		}
		if (menuId == 121) {
			return StringTable.get(76);
		}
		return menuId == 123 ? StringTable.get(77)
				: titleId >= 0 ? StringTable.get(titleId) : null;
	}

	public final int getSelectedCode() {
		// The code comes back negated when the selected entry opens a submenu.
		return itemArray[selectedIndex][0];
	}

	@Override
	public final void fitHeight(int i) {
		// Rounds the space offered down to whole rows and never exceeds the content height.
		// Example: 100 pixels with rowHeight 33 gives 99.
		visibleHeight = Math.min(preferredHeight, i / rowHeight * rowHeight);
	}
}
