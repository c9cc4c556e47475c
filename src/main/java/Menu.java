/*
 * Runs a keypad menu whose rows come from fixed tables of four shorts. enterMode picks a table by
 * mode, drops rows whose id is hidden, fills labels through the host text lookup and marks options
 * as toggled. handleKey reads the flag bits of the row under the cursor to set a flag, close the
 * menu or move the cursor, and reports every key to the host. paint lays the rows out inside the
 * box set by init, centres the cursor row, draws an optional wrapped title, scrolls or clips
 * labels that are too wide and shakes a newly selected label. init must run before paint, and
 * enterMode before handleKey or paint.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Menu{

	// Each row: label index, item id, flag bits, label index shown while toggled (-1 for none)
	public static final short[] firstRunIds = {
			10, 0, 1, -1, //
			11, 9, 192, -1, //
			12, 10, 194, -1, //
	};

	/**
	 * Every row uses 192 = 128+64, so select and soft-left both set the flag and no key closes the
	 * menu. With no bitFocus row the cursor keeps its previous index, and enterMode hides id 4,
	 * which leaves seven rows.
	 */
	public static final short[] mainMenuIds = {
			0, 0, 192, -1, //
			1, 1, 192, -1, //
			2, 2, 192, -1, //
			3, 3, 192, -1, //
			4, 4, 192, -1, //
			22, 12, 192, -1, //
			5, 5, 192, -1, //
			6, 6, 192, -1 }; //

	/**
	 * Row 0 has bitSkip, so it is disabled and drawn as a title. Row 1 uses 224 = 128+64+32, so
	 * select or soft-left sets the flag and soft-right closes.
	 */
	public static final short[] exitIds = {
			7, 0, 1, -1, //
			8, 7, 224, -1, //
			9, 8, 170, -1, //
	};

	/**
	 * Same as exitIds except the last row: 186 = 128+32+16+8+2 also closes on soft-left.
	 */
	public static final short[] moreGamesIds = {
			23, 0, 1, -1, //
			8, 7, 224, -1, //
			9, 8, 186, -1, //
	};

	/**
	 * No row has bitSkip or bitFocus, so every row is selectable and the cursor index carries over
	 * from the previous menu.
	 */
	public static final short[] pauseIds = {
			13, 15, 192, -1, //
			1, 16, 192, 16, //
			17, 19, 192, -1, //
	};
	public static final short[] quitIds = {
			18, 0, 1, -1, //
			8, 7, 224, -1, //
			9, 8, 170, -1, //
	};
	/**
	 * Row 2 uses 202 = 128+64+8+2: it takes focus, and select both sets the flag and closes.
	 */
	public static final short[] playAgainIds = {
			24, 0, 1, -1, //
			8, 7, 192, -1, //
			9, 8, 202, -1, //
	};
	/**
	 * Rows with 228 carry bitToggle, so a flagged key flips their itemToggled entry and paint then
	 * shows the label from column 3.
	 */
	public static final short[] optionsIds = {
			28, 13, 224, -1, //
			15, 17, 228, 16, //
			26, 18, 228, 27, //
			30, 20, 228, 31, //
	};
	/**
	 * Row 2 uses 186, so it takes focus and closes on select, soft-left or soft-right; row 1 uses
	 * 224 and sets the flag on select or soft-left.
	 */
	public static final short[] deleteScoresIds = {
			29, 0, 1, -1, //
			11, 30, 224, -1, //
			12, 31, 186, -1, //
	};
	/**
	 * Maps a label index (column 0 or 3 of a row) to the text id passed to host.getText; each
	 * entry equals its index except the last, so label index 34 gives text 42.
	 */
	public static final int[] itemIds = {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
			30, 31, 32, 33, 42,
	};

	// Per mode: visible, wrap, interactive, key flags when not interactive, has submenu
	public static final short flagTable[][] = {
			{ 0, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 0, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 192, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
			{ 1, 0, 1, 0, 0 },
	};

	/**
	 * Flag bits for column 2 of each row. bitSoftLeftFlag and bitDefault share 128. For example,
	 * 170 is 128+32+8+2, which gives soft-left flag, soft right closes, select closes, and initial
	 * focus.
	 */
	public static short
			bitSkip = 1,
			bitFocus = 2,
			bitToggle = 4,
			bitSelectAction = 8,
			bitSoftLeftAction = 16,
			bitSoftRightAction = 32,
			bitSelectFlag = 64,
			bitSoftLeftFlag = 128,
			bitDefault = 128;

	/**
	 * Static, so every Menu shares one host and each constructor overwrites it.
	 */
	public static GameCanvasScreen host;
	/**
	 * Indexed by label index, not by row, so it is sized to itemIds and only the slots used by the
	 * loaded rows are filled.
	 */
	private String[] labels;
	private short[] items;
	private boolean[] itemToggled;
	/**
	 * Sized to items.length, four times the row count; slots past the last row stay false, so the
	 * cursor scans in selectNext and selectPrevious still land only on rows.
	 */
	private boolean[] itemEnabled;
	private int cursorIndex;
	private int previousIndex;
	public int selectedId;
	private boolean visible;
	private int mode;
	/**
	 * Ids compared with column 1 in loadItems; this class never clears a slot, so an id hidden in
	 * one mode stays hidden in later ones.
	 */
	private int[] hiddenIds = new int[] { -1, -1, -1, -1 };
	/**
	 * No row uses id -1, so by default no row is disabled through this value.
	 */
	private int skipId = -1;
	private boolean wrapFlag;
	private boolean interactive;
	/**
	 * Set by handleKey when an action bit fires; nothing in this class clears it.
	 */
	private boolean closed;
	private boolean hasSubmenu;
	public static byte cursorFontSize, rowFontSize;
	public static int lineHeight;
	private int left, top, width, height;
	private short tag;
	private boolean flag;
	/**
	 * Layout state recomputed on every paint and shared by all instances.
	 */
	private static int visibleRows, scrollOffset, firstRowY, rowHeight;
	private static String text;
	private Random random;
	/**
	 * Shake timer summed from frameTime; handleKey sets it back to 0 when the cursor moves.
	 */
	private long time;
	private static int labelX, scrollX;
	private static String clippedText, lastText;
	private static int scrollTick;
	private static byte scrollDirection;

	public Menu(GameCanvasScreen host) {
		Menu.host = host;
	}

	public boolean enterMode(int mode) {
		this.mode = mode;
		visible = flagTable[mode][0] != 0;
		wrapFlag = flagTable[mode][1] != 0;
		interactive = flagTable[mode][2] != 0;
		hasSubmenu = flagTable[mode][4] != 0;
		// Each case loads a table and stores getText(itemIds[labelIndex]) at labels[labelIndex];
		// for example, main-menu label 22 reads text 22.
		switch (mode) {
			case 0:
				hiddenIds[0] = 4;
				loadItems(mainMenuIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);

				}
				break;
			case 1:
			case 4:
				// Id 13 is hidden in state 7 or while records are not loaded, and id 20 is hidden
				// in state 7.
				if (GameCanvasScreen.state == 7 || !host.recordsLoaded) {
					hiddenIds[2] = 13;
				}
				if (GameCanvasScreen.state == 7) {
					hiddenIds[3] = 20;
				}
				loadItems(optionsIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
					// The vibration, sound and music rows start toggled when that setting is off,
					// so paint shows their alternate label.
					if (items[i * 4 + 1] == 17 && !host.isVibrationEnabled()) {
						itemToggled[i] = true;
					}
					if (items[i * 4 + 1] == 18 && !GameCanvasScreen.soundEnabled) {
						itemToggled[i] = true;
					}
					if (items[i * 4 + 1] == 20 && !GameCanvasScreen.musicEnabled) {
						itemToggled[i] = true;
					}
				}
				break;
			case 2:
				loadItems(exitIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 3:
				loadItems(pauseIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 5:
				loadItems(quitIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 6:
				loadItems(firstRunIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 7:
				loadItems(new short[] { 0, 0, 224, -1 },
						hiddenIds, skipId);
				// A single row with label index 0 and an empty label; paint adds no cursor marks
				// to empty text.
				labels = new String[1];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = "";
				}
				break;
			case 8:
				loadItems(deleteScoresIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 9:
				loadItems(moreGamesIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			case 10:
				loadItems(playAgainIds, hiddenIds, skipId);
				labels = new String[itemIds.length];
				for (int i = 0; i < items.length / 4; i++) {
					labels[items[i * 4]] = host.getText((short) itemIds[items[i * 4]]);
				}
				break;
			default:
				break;

		}
		return true;
	}

	/**
	 * Rows are 4 shorts each. The output is shrunk by 4 for each row whose id is hidden; hidden
	 * ids that match no row of the source leave it alone. A row is disabled when it has bitSkip or
	 * its id equals skip. The cursor keeps its old value unless a row carries bitFocus.
	 */
	private void loadItems(short[] source, int[] hidden, int skip) {
		// The first pass counts four shorts per hidden row so the output can be sized before
		// copying.
		int hiddenCount = 0;
		for (int row = 0; row < source.length / 4; row++)
			for (int h = 0; h < hidden.length; h++)
				if (source[row * 4 + 1] == hidden[h]) {
					hiddenCount += 4;
					break;
				}
		items = new short[source.length - hiddenCount];
		itemToggled = new boolean[items.length / 4];
		itemEnabled = new boolean[items.length];
		int out = 0;
		for (int row = 0; row < source.length / 4; row++) {
			int keep = 1;
			for (int h = 0; h < hidden.length; h++) {
				if (source[row * 4 + 1] == hidden[h])
					keep = 0;
			}
			if (keep != 0) {
				System.arraycopy(source, row * 4, items, out * 4, 4);
				// For example, exitIds row 0 has bitSkip and is disabled, while rows 1 and 2 stay
				// enabled.
				itemEnabled[out] = (items[out * 4 + 2] & bitSkip) == 0;
				itemEnabled[out] = items[out * 4 + 1] != skip && itemEnabled[out];
				if ((items[out * 4 + 2] & bitFocus) != 0)
					cursorIndex = out;
				out++;
			}
		}
		// Clamps a cursor carried over from a longer menu; a bitFocus row has already overridden
		// it.
		if (cursorIndex >= items.length / 4)
			cursorIndex = 0;
		// Only a single step is taken, so a cursor of 0 on a table whose row 0 is a title becomes
		// 1.
		if ((items[cursorIndex * 4 + 2] & bitSkip) != 0)
			cursorIndex++;
	}

	public int getMode() {
		return mode;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns true on the call that closes the menu; once closed, the next call pops the host page
	 * and returns false.
	 */
	public boolean handleKey(int key) {
		if (closed) {
			host.popPage();
			return false;
		}
		boolean flagged = false;
		int closeMenu = 0;
		// Read before the cursor moves, so the host sees the row that was under the cursor when
		// the key arrived.
		selectedId = items[cursorIndex * 4 + 1];
		// Non-interactive modes use the per-mode key flags in flagTable column 3 instead of the
		// row's bits.
		short flags = interactive ? items[cursorIndex * 4 + 2] : flagTable[mode][3];
		// With 170 on exitIds row 2, key 10 closes without flagging, key 11 flags, and key 12
		// closes.
		if (key == 10) {
			if ((flags & bitSelectFlag) != 0)
				flagged = true;
			if ((flags & bitSelectAction) != 0)
				closeMenu = 1;

		}

		if (key == 11) {
			if ((flags & bitSoftLeftFlag) != 0)
				flagged = true;
			if ((flags & bitSoftLeftAction) != 0)
				closeMenu = 1;

		}

		if (key == 12 && (flags & bitSoftRightAction) != 0) {
			closeMenu = 1;
		}

		// The toggle state flips only when a select or soft-left flag bit fired and the row has
		// bitToggle. For example, flags 228 are 128+64+32+4.
		if (flagged && (flags & bitToggle) != 0) {
			itemToggled[cursorIndex] = !itemToggled[cursorIndex];
		}
		// Called for every key, including moves, before closed is set.
		host.handleKey(mode, selectedId, key, flagged);

		// Cursor movement is skipped in modes that have a submenu.
		if (interactive && !hasSubmenu)
			switch (key) {
				case 7:
					previousIndex = cursorIndex;
					selectPrevious();
					// Resetting time replays the shake effect only when the cursor actually moved.
					if (cursorIndex != previousIndex)
						time = 0;
					break;

				case 8:
					previousIndex = cursorIndex;
					selectNext();
					if (cursorIndex != previousIndex)
						time = 0;
					break;

				default:
					break;
			}

		if (closeMenu != 0) {
			closed = true;
		}
		return closed;

	}

	/**
	 * Scans forward for an enabled slot and restarts at 0 after the last array index, because
	 * index -1 is raised to 0 by the increment. With four rows and cursor 3, slots 4 to 15 are
	 * false, so the scan wraps to 0.
	 */
	public void selectNext() {
		for (short index = (short) (cursorIndex + 1); index < items.length; index++) {
			if (itemEnabled[index]) {
				cursorIndex = index;
				break;
			} else if (index == items.length - 1) {
				index = -1;
			}
		}
	}

	/**
	 * From cursor 0 the scan starts at the end of the array, where slots past the last row are
	 * false, so it lands on the last enabled row; reaching 0 restarts the scan near the end.
	 */
	public void selectPrevious() {
		if (cursorIndex == 0)
			cursorIndex = items.length;
		for (short index = (short) (cursorIndex - 1); index >= 0; index--) {
			if (itemEnabled[index]) {
				cursorIndex = index;
				break;
			} else if (index == 0) {
				index = (short) (items.length - 1);
			}
		}
	}

	public short getTag() {
		return tag;
	}

	public void init(int x, int y, int w, int h, byte cursorFontSize, byte rowFontSize, short tag,
			boolean flag) {

		// With x=10, y=20, w=100, h=50 the box becomes left 5, top 18, width 104, height 53.
		this.left = x;
		this.top = y - 2;
		this.width = w + 4;
		this.height = h + 3;
		Menu.cursorFontSize = cursorFontSize;
		Menu.rowFontSize = rowFontSize;
		this.tag = tag;
		this.flag = flag;
		// The line height is whatever host.applyFontSize returns for the cursor font.
		lineHeight = host.applyFontSize(cursorFontSize);
		rowHeight = GameCanvasScreen.paddedLineHeight;
		this.left -= 5;
		random = new Random();

	}

	public void paint(Graphics g) {
		if (!interactive)
			return;

		// Drawing is clipped to the menu box, and the full-screen clip is restored at the end.
		g.setClip(left, top, width, height);

		int centerX = left + (width / 2);
		// One line above and one below are kept free for the scroll arrows.
		int avail = height - 2 * lineHeight;
		int extraLines = 0;

		// A disabled first row is a title that may wrap over several lines
		if (!itemEnabled[0]) {
			extraLines++;
			text = labels[items[0]];
			GameCanvasScreen.lineBreaks = host.wrapText(text, width, false);
			// lineBreaks holds start/end pairs, so three wrapped lines give length 6 and
			// extraLines 2; the earlier increment is overwritten.
			extraLines = GameCanvasScreen.lineBreaks.length >> 1;
			extraLines--;

		}

		visibleRows = avail / rowHeight;
		if (visibleRows > items.length / 4)
			visibleRows = items.length / 4;

		// Centres the visible rows in the free height below the top arrow line, then lifts them by
		// half the extra title lines.
		firstRowY = top + ((avail - visibleRows * rowHeight) / 2) + lineHeight;

		// Centres the cursor, clamped to [0, rows - visibleRows]: with 8 rows, 5 visible and
		// cursor 6, 6-2=4 clamps to 3, which shows rows 3 to 7.
		scrollOffset = cursorIndex - (visibleRows / 2);
		firstRowY -= extraLines * rowHeight / 2;
		if (scrollOffset < 0)
			scrollOffset = 0;
		if (scrollOffset > items.length / 4 - visibleRows)
			scrollOffset = items.length / 4 - visibleRows;

		int startRow = 0;
		if (!itemEnabled[0]) {
			text = labels[items[0]];
			if (extraLines > 0) {
				for (int line = 0; line < extraLines + 1; line++) {
					host.drawString(g, text, GameCanvasScreen.lineBreaks[line * 2],
							GameCanvasScreen.lineBreaks[line * 2 + 1],
							centerX, firstRowY, Graphics.HCENTER | Graphics.TOP);
					firstRowY += rowHeight;
				}

				// Undoes the last step, so row 1, drawn one rowHeight below firstRowY, follows the
				// last title line.
				firstRowY -= rowHeight;
			} else {
				host.drawString(g, text, centerX, firstRowY, Graphics.HCENTER | Graphics.TOP);
			}
			startRow = 1;
		}
		for (int row = startRow; row < visibleRows;) {
			int index = row + scrollOffset;
			if (itemToggled[index]) {
				text = host.getText((short) itemIds[items[index * 4 + 3]]);
			} else {
				text = labels[items[index * 4]];
			}

			// The cursor row is wrapped in marker characters, which are skipped for empty labels.
			if (cursorIndex == index && text.length() > 0) {
				text = "\u00A4" + text + "\u00A4";
			}

			int textWidth = host.stringWidth(text);
			host.applyFontSize(rowFontSize);
			// For labels that are too wide, the cursor row scrolls at scrollX and other rows are
			// clipped with an ellipsis and centred at labelX.
			if (textWidth > width) {
				text = scrollLabel(g, text, left, width, cursorIndex == index);
				if (cursorIndex == index) {
					host.applyFontSize(cursorFontSize);

					// The shake draw is used while its timer runs; after that the plain draw takes
					// over.
					if (!drawShakeText(g, text, centerX, firstRowY + ((index - scrollOffset) * rowHeight))) {
						host.drawString(g, text, scrollX, firstRowY + ((index - scrollOffset) * rowHeight),
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					host.drawString(g, text, labelX, firstRowY + ((index - scrollOffset) * rowHeight),
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				if (cursorIndex == index) {
					host.applyFontSize(cursorFontSize);
					if (!drawShakeText(g, text, centerX, firstRowY + ((index - scrollOffset) * rowHeight))) {
						host.drawString(g, text, centerX, firstRowY + ((index - scrollOffset) * rowHeight),
								Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					host.drawString(g, text, centerX, firstRowY + ((index - scrollOffset) * rowHeight),
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			row++;
		}

		host.applyFontSize(rowFontSize);
		// Arrows appear only when rows are hidden above or below the visible ones.
		if (scrollOffset > 0) {
			host.drawString(g, "\u00AB", centerX, firstRowY - lineHeight, Graphics.LEFT | Graphics.TOP);
		}
		if (scrollOffset + visibleRows < items.length / 4) {
			host.drawString(g, "\u00BB", centerX, firstRowY + (visibleRows * rowHeight),
					Graphics.LEFT | Graphics.TOP);

		}

		g.setClip(0, 0, GameCanvasScreen.screenWidth, GameCanvasScreen.screenHeight);
	}

	// Draws the text with each character jittered for a short time after selection
	private boolean drawShakeText(Graphics g, String text, int centerX, int y) {
		// Returns true until the summed frameTime since the last reset reaches 300, so the caller
		// skips its normal draw.
		time += GameCanvasScreen.frameTime;
		if (time < 300) {
			char[] chars = text.toCharArray();
			int x = centerX - host.stringWidth(text) / 2;
			for (int c = 0; c < chars.length; c++) {
				// The absolute value of nextInt()%3 gives 0 to 2 pixels of jitter on each axis;
				// characters are spaced by the width of 'M' from a start shifted left by half the
				// character count.
				int dx = Math.abs(random.nextInt() % 3) + (x - chars.length / 2);
				int dy = Math.abs(random.nextInt() % 3) + y;
				host.drawString(g, chars, c, 1, dx, dy, Graphics.LEFT | Graphics.TOP);
				x += host.charWidth('M');
			}
			return true;
		}
		return false;
	}

	private boolean scrolling;

	/**
	 * Returns the text to draw and sets labelX, plus scrollX for the cursor row.
	 */
	private String scrollLabel(Graphics g, String text, int left, int width, boolean scroll) {
		int textWidth = host.stringWidth(text);
		clippedText = text;
		if (textWidth > width) {
			// Finds the longest prefix that fits, then drops three more characters for the
			// ellipsis: if 12 characters fit, the result is the first 9 plus "...".
			for (int end = text.length() - 1; end >= 0; end--) {
				if (host.stringWidth(text.substring(0, end)) <= width) {
					clippedText = text.substring(0, end - 3) + "...";
					break;
				}
			}
		}

		labelX = left + ((width - host.stringWidth(clippedText)) / 2);

		if (scroll) {
			// A new label starts at the centred clipped position and is shown clipped for that
			// frame; the same label on later frames scrolls in full.
			if (text.equals(lastText)) {
				scrolling = true;
			} else {
				scrollTick = 0;
				scrollDirection = 0;
				scrollX = labelX;
				lastText = text;
				return clippedText;
			}
			textWidth = host.stringWidth(text);

			scrollTick += GameCanvasScreen.frameTime;
			// Moves one pixel per step once the summed frameTime exceeds 1.
			if (scrollTick > 1) {
				scrollTick = 0;
				if (scrollDirection == 0) {
					scrollX--;
					// Bounces between the text's right edge meeting the box's right edge and its
					// left edge meeting left; with left 5, width 104 and text 150 wide, scrollX
					// runs from 5 down to -41 and back.
					if (scrollX <= left + width - textWidth) {
						scrollX = left + width - textWidth;
						scrollDirection = 1;
					}
				} else {
					scrollX++;
					if (scrollX >= left) {
						scrollX = left;
						scrollDirection = 0;
					}
				}
			}
			return text;
		}
		return clippedText;
	}

}
