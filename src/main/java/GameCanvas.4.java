import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Constants, Runnable {
	public static Sprite2 currentBattleZone;
	public static int screenId;
	private static boolean keyLocked;
	private static boolean isBusy2;
	public static int frameCounter;
	private static boolean cursorMoved;
	public static int nextScreen;
	private static boolean loadingDone;
	private static boolean loadDone;
	private static String statusText;
	private static int[][] mapTable;
	private static int currentMapId;
	private static int leftMenuItem;
	private static int rightMenuItem;
	private static boolean cursorVisible;
	private static int[] cursorX;
	private static int[] menuItems;
	private static int actionStep;
	private static int selectedIndex;
	private static int scrollOffset;
	private static int itemCount;
	private static int visibleRows;
	private static int menuState;
	private static int scrollDelta;
	private static boolean atBottom;
	private static boolean atTop;
	public static final int[] levelCodes;
	private static int[] itemFlags;
	private static int[] itemCosts;
	private static int[] validSaveTypes;
	private static boolean hintShown;
	private static int actionCode;
	private static int actionId;
	private static String bundleName;
	private static int actionResult;
	private static boolean canContinue;
	private static int lastRow;
	private static int[] menuArgs;
	public static int activeDialog;
	private static int[] triggerIds;
	private static int[] blockedIds;
	private static byte[] levelData;
	private static boolean[] unlockedFlags;
	private static byte[] mapData;
	private static byte[] eventData;
	static boolean isBusy;
	public static int cameraY;
	private static int[] animFrame;
	private static int[][] stringTable2;
	private static boolean redrawPending;
	private static byte gameMode;
	public static Sprite[] uiSprites;
	private static Sprite activeMenu;
	private static byte[] tileFlags;
	private static Engine animator;
	public static int savedLevel;
	private static String currentLabel;
	private static int defaultLevel;
	private static String[] stringTable;
	public static int gameMode2;
	public static Sprite2 player;
	public static byte[] saveData;
	private static String lastText;
	public static Graphics graphics = null;
	private static Display display;

    static Sprite buildMenu(int anim, int mask, boolean left, boolean right) {
        boolean autoUpdate = false;
        // Frees memory before the image data is loaded.
        System.gc();
        Sprite menu;
        (menu = new Sprite()).load(loadImmutableReadBytes(anim), 0);
        int i;
        int mapId;
        search: {
            mapId = currentMapId; // CUR MAP
            int[][] table = stringTable2;

            for (i = 0; i < table.length; ++i) {
                // column 0 is the map id, column 1 the anim id
                if ((table[i][0] == mapId) & (table[i][1] == anim)) {
                    break search;
                }
            }

            i = -1;
        }

        if (i != -1 && stringTable2[i][2] == 0 && animFrame[stringTable2[i][2]] + 2 <= stringTable2[i].length) {
            // left, right, auto
			if (hasFlag(1, stringTable2[i][3])) {
				left = true;
			} else {
				left = false;
			}

			if (hasFlag(2, stringTable2[i][3])) {
				right = true;
			} else {
				right = false;
			}

			if (hasFlag(4, stringTable2[i][3])) {
				autoUpdate = true;
			} else {
				autoUpdate = false;
			}
        }

        if (autoUpdate) {
            menu.setAutoUpdate(true);
        }
        int active = 0;
        // each set bit of the mask switches on the matching layer
        for (int tmp = mask; tmp >> active != 0 && active < menu.layerCount; ++active) {
            // Layers are switched on only when left is true, and only up to layerCount.
            if ((tmp >> active & 1) != 0 && left) {
                menu.setLayer(active, 0, -1, -1);
            }
        }

        // The menu starts only when both left and right hold.
        if (left && right) {
            menu.start();
        }

        return menu;
    }

	private static boolean hasFlag(int bit, int bitMask) {
		if ((bit & bitMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPaused() {
		return false;
	}

	private static void setMenuItems(int l, int r, boolean sf) {
		leftMenuItem = l;
		rightMenuItem = r;
		// Any left value other than -1 (none) or -2 becomes 0. Any right value other than -1, -3
		// or 6 becomes 1.
		if (leftMenuItem != -1 && leftMenuItem != -2) {
			leftMenuItem = 0;
		}

		if (rightMenuItem != -1 && rightMenuItem != -3 && rightMenuItem != 6) {
			rightMenuItem = 1;
		}

		cursorVisible = sf;
	}

	private static void paintMenus(Graphics g) {
		if (uiSprites != null && uiSprites[3] != null && uiSprites[5] != null
				&& uiSprites[3] != null) {
			uiSprites[3].setPalette(0);
			if (leftMenuItem != -1) {
				if (leftMenuItem == -2) {
					if (activeDialog == -1) {
						uiSprites[5].drawFrame(graphics, 12, 65, 80, 0);
					}
				} else if (redrawPending) {
					// A pending redraw skips the left item for a single paint.
					redrawPending = false;
				} else if (uiSprites[7] != null) {
					uiSprites[7].drawFrame(graphics, leftMenuItem, 110, 160, 0);
				}
			}

			if (rightMenuItem != -1) {
				if (rightMenuItem == -3) {
					if (gameMode2 != 2 && gameMode2 != 1 && Sprite2.active == null && activeDialog == -1) {
						int icon = 23;
						if (player.power >= player.maxPower) {
							// Power at maximum makes the icon alternate every two frames.
							// frameCounter%4 of 0 or 1 gives 11, and 2 or 3 gives 10.
							icon = 10 + (frameCounter % 4 > 1 ? 0 : 1);
						}

						uiSprites[5].drawFrame(graphics, icon, 65, 80, 0);
					}
				} else if (rightMenuItem == 6) {
					uiSprites[3].drawString(g, getString(rightMenuItem),
							126, 160, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (uiSprites[7] != null) {
					uiSprites[7].drawFrame(graphics, rightMenuItem, 0, 160, 0);
				}
			}

		}
	}

	private static void setItemList(int index, int frames, int[] items,
			int cursorPos) {
		int n_items = 7;
		// items holds 7 ints per row and only the first of each row is kept. For example, 21 ints
		// give 3 rows.
		itemCount = items.length / n_items;
		actionStep = 0;
		int[] normal = new int[itemCount];

		int i;
		int j;
		for (i = 0, j = 0; j < items.length; j += n_items) {
			menuItems[i] = items[j];
			normal[i] = items[j];
			++i;
		}

		// cursorPos becomes the visible row count. frames is not used.
		setCursorRange(index, cursorPos);
	}

	private static void setCursorRange(int cursorCode, int frames) {
		scrollOffset = 0;
		visibleRows = frames;
		if (cursorCode < 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = cursorX[cursorCode];
		}

		if (selectedIndex > itemCount) {
			selectedIndex = 0;
		}

		// Scrolls so the selection is on the last visible row. For example, 4 rows and index 6
		// give scrollOffset 3.
		if (selectedIndex > visibleRows - 1) {
			scrollOffset = selectedIndex - (visibleRows - 1);
		}
	}
	
	/**
	 * Marks rows with the given id as hidden (high bit set); when allowed,
	 * also removes them from the list.
	 */
	private static void removeItem(int id, boolean allow) {
		boolean delete = false;
		
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == id) {
				menuItems[i] = menuItems[i] | 0x80000000;
				if (allow) {
					delete = true;
				}
			}
			
			if (delete) {
				menuItems[i] = menuItems[i + 1];
			}
		}
		
		if (delete) {
			itemCount--;
			
			if (selectedIndex > itemCount) {
				selectedIndex = 0;
			}
				
			if (selectedIndex > visibleRows - 1) {
				scrollOffset = selectedIndex - (visibleRows - 1);
			}
		}
	}
	
	private static void hideItem(int code, int k) {
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == 37) {
				// Only the first row with id 37 changes, to 37 with bit 30 set. Navigation tests
				// only bit 31, so the row stays selectable.
				menuItems[i] = 0x40000025;
				return;
			}
		}

	}

	private static void updateInput() {
		scrollDelta = 0;
		// When one of these animations is showing, the animation for the current actionStep starts
		// forward (direction 1).
		if (animator.getAnim() == 4
				|| animator.getAnim() == 10
				|| animator.getAnim() == 16
				|| animator.getAnim() == 20
				|| animator.getAnim() == 7
				|| animator.getAnim() == 23
				|| animator.getAnim() == 26) {
			switch (actionStep) {
			case 0:
				animator.setAnim(8, 1);
				break;
			case 1:
				animator.setAnim(5, 1);
				break;
			case 2:
				// The bar is drawn only while bit 3 of cameraY is set: a white 128x26 rectangle
				// with a 1-pixel border and a coloured inside.
				if ((cameraY & 8) != 0) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, 128, 26);
					graphics.setColor(2856397);
					graphics.fillRect(1, 1, 126, 24);
				}

				animator.setAnim(14, 1);
				break;
			case 3:
				animator.setAnim(18, 1);
				break;
			case 4:
				animator.setAnim(21, 1);
				break;
			case 5:
				animator.setAnim(24, 1);
			}
		} else if (animator.getAnim() == 2
				|| animator.getAnim() == 8
				|| animator.getAnim() == 5
				|| animator.getAnim() == 18
				|| animator.getAnim() == 14
				|| animator.getAnim() == 21
				|| animator.getAnim() == 24) {
			switch (actionStep) {
			case 0:
				animator.setAnim(9, -1);
				break;
			case 1:
				animator.setAnim(6, -1);
				break;
			case 2:
				if ((cameraY & 8) != 0) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, 128, 26);
					graphics.setColor(2856397);
					graphics.fillRect(1, 1, 126, 24);
				}

				animator.setAnim(15, -1);
				break;
			case 3:
				animator.setAnim(19, -1);
				break;
			case 4:
				animator.setAnim(22, -1);
				break;
			case 5:
				animator.setAnim(25, -1);
			}
		}

		int key;
		key = highestReleased();
		// On screen 7, keys 3/10 move up and keys 1/8 are not used for it.
		if (screenId != 7 && (key == 1 || key == 8)
				|| screenId == 7 && (key == 3 || key == 10)) {
			if (screenId != 25) {
				playSound(1, 21, false);
			}

			scrollDelta = -100;

			// A row whose top bit is set is hidden and is stepped over. scrollOffset is kept so
			// the selection stays within the visible rows.
			do {
				--selectedIndex;
				if (selectedIndex < scrollOffset) {
					--scrollOffset;
				}

				if (selectedIndex < 0) {
					selectedIndex = 0;
					scrollOffset = 0;
				}
			} while ((menuItems[selectedIndex] & 0x80000000) == -2147483648);

			cursorMoved = true;
		}

		if (screenId != 7 && (key == 2 || key == 14)
				|| screenId == 7 && (key == 4 || key == 12)) {
			scrollDelta = -100;
			if (screenId != 25) {
				playSound(1, 21, false);
			}

			int saveindex = selectedIndex;
			int saveOffset = scrollOffset;
			boolean error = false;

			// Moves down to the next row without the top bit. If it reaches itemCount first, the
			// cursor and scroll go back to where they were.
			do {
				++selectedIndex;
				if (selectedIndex > (scrollOffset + visibleRows - 1)) {
					++scrollOffset;
				}

				if (selectedIndex != itemCount) {
					if ((menuItems[selectedIndex] & 0x80000000) != -2147483648) {
						error = true;
					}
				} else {
					error = true;
					selectedIndex = saveindex;
					scrollOffset = saveOffset;
				}
			} while (!error);

			cursorMoved = true;
		}

		atTop = false;
		atBottom = false;
		// atTop is set on the last row and atBottom on row 0.
		if (selectedIndex == itemCount - 1) {
			atTop = true;
		}

		if (selectedIndex == 0) {
			atBottom = true;
		}

	}

	private static boolean updateMenuAnimation(boolean flag) {
		if (menuState == 4) {
			lastText = "";
			setAzimuth(nextScreen);
			menuState = 0;
		} else if (menuState == 1) {
			lastText = "";
			setAzimuth(4);
			menuState = 0;
		} else if (menuState == 2) {
			new StringBuffer().append(" gameMenus.GetAnim() ").append(
					animator.getAnim());
			// While animation 10 or 4 is showing, state 2 stays and picks the next animation.
			// Otherwise the closing animation runs and the state returns to 0.
			if (animator.getAnim() != 10
					&& animator.getAnim() != 4) {
				hintShown = true;
				switch (actionCode) {
				case 0:
					animator.setAnim(6, -1);
					break;
				case 1:
					animator.setAnim(3, -1);
				}

				menuState = 0;
			} else {
				hintShown = true;
				switch (actionCode) {
				case 0:
					animator.setAnim(5, 1);
					break;
				case 1:
				case 2:
					animator.setAnim(2, 1);
				}
			}
		} else if (menuState == 3) {
			lastText = "";
			hintShown = false;
			menuState = 0;
		}

		// Always returns false.
		return false;
	}

	private static int indexOfId(int id) {
		for (int i = 0; i < levelCodes.length; ++i) {
			if (levelCodes[i] == id) {
				return i;
			}
		}

		// A missing id also gives 0, the same as a match at index 0.
		return 0;
	}

	/**
	 * Opens a menu without extra arguments.
	 *
	 * @param id the text id of the menu
	 * @param row the row
	 * @param unloadCurrent ignored; always passed on as false
	 */
	private static void openMenu(int id, int row, boolean unloadCurrent) {
		Object MsgForm = null;
		int[] args = null;
		unloadCurrent = false;
		openMenuFull(id, row, unloadCurrent, args, 1);
	}

	/**
	 * Opens menu 47 with the given arguments.
	 *
	 * @param id ignored; always replaced by 47
	 * @param row the row
	 * @param unloadCurrent ignored; always passed on as true
	 * @param args the args
	 */
	private static void openMenuWithArgs(int id, int row, boolean unloadCurrent,
			int[] args) {
		id = 47;
		unloadCurrent = true;
		openMenuFull(id, row, unloadCurrent, args, 2);
	}

	private static void openMenuFull(int actionId2, int row, boolean unloadCurrent,
			int[] args, int actionCode2) {
		actionCode = actionCode2;
		canContinue = unloadCurrent;
		actionId = actionId2;
		int text = actionId2;
		bundleName = getString(text);
		actionResult = row;
		lastRow = row;
		menuArgs = args;
		currentLabel = bundleName;
		// State 5 starts animation 10 and moves to state 2. State 2 restarts animation 2. Other
		// states only record the fields.
		switch (menuState) {
		case 2:
			animator.setAnim(2, 1);
			break;
		case 5:
			animator.setAnim(10, 1);
			menuState = 2;
			break;
		case 0:
		case 1:
		case 3:
		case 4:
		}

		playSound(1, 22, false);
	}

	private static String formatString(String s, String[] args) {
		String info = "";
		int idx = s.indexOf('%');
		if (idx < 0) {
			return s;
		}

		int a = 0;
		int b = 0;

		do {
			// Replaces "%sN", where N is one digit, with args[N]. For example, "A%s1B" with
			// {"p","q"} gives "AqB". A '%' without a digit after "%s" is kept and the search goes
			// on.
			if ((b = s.indexOf('%', b)) >= 0 && b != s.length() - 1) {
				if (s.charAt(b + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(s).append("'");
				}

				int argsIdx;
				if ((argsIdx = s.charAt(b + 2) - 48) >= 0 && argsIdx <= 9) {
					info += s.substring(a, b);
					info += args[argsIdx];
					b = a = b + 3;
				} else {
					b++;
				}
			} else {
				info += s.substring(a);
				b = -1;
			}
		} while (b >= 0);

		return info;
	}

	private static String idToString(int id) {
		return getString(id);
	}

	public static boolean isActionKey(int k) {
		boolean ret = false;
		switch (k) {
		// Each case value combines bit flags and accepts one or two key codes. For example, 1028
		// accepts keys 1 or 8.
		case 2:
			break;
		case 8:
			if (isJustPressed(9)) {
				ret = true;
			}
			return ret;
		case 128:
			if (isJustPressed(13)) {
				ret = true;
			}
			return ret;
		case 512:
			if (isJustPressed(15)) {
				ret = true;
			}
			return ret;
		case 1028:
			if (isJustPressed(1) || isJustPressed(8)) {
				ret = true;
			}
			return ret;
		case 2304:
			if (isJustPressed(2) || isJustPressed(14)) {
				ret = true;
			}
			return ret;
		case 4112:
			if (isJustPressed(3) || isJustPressed(10)) {
				ret = true;
			}
			break;
		case 8256:
			if (isJustPressed(4) || isJustPressed(12)) {
				ret = true;
			}
			return ret;
		default:
			return ret;
		}

		// codes 2 and 4112 also accept key 7
		if (isJustPressed(7)) {
			ret = true;
		}

		return ret;
	}

	private static void initSaveData() {
		// The record is 46 bytes. Ints sit at 9..12, 13..16 and 38..41. Bytes 1 and 2 hold the
		// sound and music flags and start at 0, so both start off.
		saveData = new byte[46];
		saveData[6] = 0;
		saveData[7] = 0;
		saveData[0] = (byte) validSaveTypes[0];
		saveData[4] = 0;
		saveData[36] = 1;
		saveData[37] = 0;
		saveData[33] = 0;
		saveData[34] = 0;
		saveData[35] = 0;
		defaultLevel = 0;
		savedLevel = 0;
		saveData[8] = 0;
		writeInt(saveData, 9, -1);
		writeInt(saveData, 13, -1);
		writeInt(saveData, 38, 0);
	}

	private static void writeSave() {
		// Storage errors are swallowed here, unlike in saveRecords.
		try {			
			saveData[3] = 0;
			saveData[4] = gameMode;
			saveRecord("SMP4", saveData);
		} catch (Exception ex) {
		}

	}

	private static void saveRecords() {
		saveData[8] = 0;
		saveRecord("SMP4", saveData);
	}

    private static void loadSave() {
        // With no stored record, the defaults are built and written at once, so the next start
        // finds one.
        if ((saveData = loadRecord("SMP4")) == null) {
            initSaveData();
            writeSave();
        } else {
			gameMode = saveData[4];
        }

        boolean found = false;

        for (int i = 0; i < validSaveTypes.length; ++i) {
            if (validSaveTypes[i] == saveData[0]) {
                found = true;
                break;
            }
        }

        // A save type not listed in validSaveTypes falls back to the first entry.
        if (!found) {
            saveData[0] = (byte) validSaveTypes[0];
        }

    }

    private static void restoreSave() {
        try {
            // Keeps bytes 0..5 (save type and sound and music flags among them) across the reset.
            // writeSave then overwrites bytes 3 and 4 anyway.
            byte[] backup = new byte[6];

            int i;
            for (i = 0; i < 6; ++i) {
                backup[i] = saveData[i];
            }

            initSaveData();

            for (i = 0; i < 6; ++i) {
                saveData[i] = backup[i];
            }

            writeSave();
            loadSave();
        } catch (Exception ex) {
        }

    }

	/**
	 * Reads four bytes little-endian, lowest byte first; bytes 04 03 02 01 give 0x01020304. The
	 * masks with 255 stop sign extension from a negative byte.
	 */
	private static int readInt(byte[] buf, int offset) {
		return buf[offset++] & 255 | (buf[offset++] & 255) << 8 | (buf[offset++] & 255) << 16 | (buf[offset] & 255) << 24;
	}

	/**
	 * Writes little-endian, the mirror of readInt. The value -1 fills all four bytes with 0xFF.
	 */
	private static void writeInt(byte[] buf, int offset, int val) {
		buf[offset++] = (byte) val;
		buf[offset++] = (byte) (val >> 8 & 255);
		buf[offset++] = (byte) (val >> 16 & 255);
		buf[offset] = (byte) (val >> 24);
	}

	private static void drawText(int code, int fontId, String text, int x, int y, int effectNo) {
		uiSprites[3].setPalette(fontId);
		uiSprites[3].drawString(graphics, text, x, y, 3);
	}

	/**
	 * Stores the sound effects setting; switching it off stops playback
	 * unless music is playing.
	 *
	 * @param soundOn the sound on
	 */
	private static void setSoundEnabled(boolean soundOn) {
		saveData[1] = (byte) (soundOn ? 1 : 0);
		if (!soundOn && !SaveManager.isMusicPlaying()) {
			SaveManager.stopAll();
		}
	}

	/**
	 * Stores the music setting; switching it off stops playback.
	 *
	 * @param backgroundSound the background sound
	 */
	private static void setMusicEnabled(boolean backgroundSound) {
		saveData[2] = (byte) (backgroundSound ? 1 : 0);
		if (!backgroundSound) {
			SaveManager.stopAll();
		}
	}

	/**
	 * Checks if sound effects are on.
	 *
	 * @return true, if is sound on
	 */
	private static boolean isSoundEnabled() {
		if (saveData[1] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if music is on.
	 *
	 * @return true, if is background on
	 */
	private static boolean isMusicEnabled() {
		if (saveData[2] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Plays a sound if its channel is enabled: channel 1 is sound effects,
	 * any other channel is music.
	 *
	 * @param soundType the channel
	 * @param soundId the sound id
	 * @param isLoop not used
	 */
	static void playSound(int soundType, int soundId, boolean isLoop) {
		new StringBuffer().append("------------------- Playing sound : ID = ").append(soundId).append(" , Channel = ").append(soundType);
		// Negative ids are ignored. Channel 1 checks saveData[1], and every other channel checks
		// saveData[2].
		if (soundId < 0) {
			return;
		}
		
		if (soundType == 1) {
			if (!isSoundEnabled()) {
				return;
			}
		} else if (!isMusicEnabled()) {
			return;
		}
		
		SaveManager.play(soundId, false);
	}

	static void stopAllSound() {
		SaveManager.stopAll();
	}

	/**
	 * Stop sound.
	 */
	private static void stopSound() {
		SaveManager.stopAll();
	}

	public static void restartMusic() {
		// Replays only track 0, and never on screen 28.
		if (screenId != 28 && SaveManager.currentTrack == 0) {
			playSound(0, SaveManager.currentTrack, false);
		}
	}

	private static void refreshMenu() {
		playSound(1, 22, false);
	}

	private static void refreshMenuView() {
		playSound(1, 22, false);
	}

	private static void loadSounds() {
		for (int i = 0; i < triggerIds.length; ++i) {
			SaveManager.load("/3", triggerIds[i]);
		}
	}

	public static boolean isTriggerId(int type) {
		for (int i = 0; i < triggerIds.length; ++i) {
			if (type == triggerIds[i]) {
				return true;
			}
		}

		return false;
	}

	public static boolean isBlockedId(int type) {
		for (int i = 0; i < blockedIds.length; ++i) {
			if (type == blockedIds[i]) {
				return true;
			}
		}

		return false;
	}

	public static boolean isSmallId(int type) {
		if (type <= 13) {
			return true;
		}

		return false;
	}

	private static void chooseMenuTarget(boolean isSmall) {
		int soundId;
		if (isSmall) {
			// Small ids draw from a wider range than the others.
			soundId = randomRange(2, 10);
		} else {
			soundId = randomRange(2, 6);
		}

		playSound(0, soundId, false);
	}

	public static boolean isPassable(int x, int y) {
		// Pixel positions map to 8-pixel tiles. Outside the map, flag 8 holds, so those positions
		// are never passable.
		if (!checkTile(x / 8, y / 8, 8)) {
			return true;
		}
		return false;
	}

	public static boolean isSolid(int x, int y) {
		return checkTile(x / 8, y / 8, 2);
	}

	private static boolean checkTile(int tileX, int tileY, int propFlag) {
		if (tileX >= 0 && tileY >= 0
				&& tileX < Engine.getMapWidth(1)
				&& tileY < Engine.getMapHeight(1)) {

			int i;
			// Tile indexes of 255 and above have no entry in tileFlags and match only propFlag 0.
			if ((i = Engine.getTile(1, tileX, tileY)) >= 255) {
				if (propFlag == 0) {
					return true;
				}

				return false;
			}

			if ((tileFlags[i] & propFlag) != 0) {
				return true;
			}

			return false;
		}

		// outside the map only flags 4 and 8 hold
		if ((propFlag & 12) != 0) {
			return true;
		}

		return false;
	}
}
