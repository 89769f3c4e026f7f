import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields, so there is one set of it per process; loading runs as
 * numbered steps in loadNextStep, one per call.
 */
public final class GameCanvas extends Canvas implements Constants, Runnable {
	public static Sprite2 activeActor;
	private static int pendingCinematic;
	public static int screenId;
	private static int lastKey;
	private static boolean isBusy2;
	private static boolean loadingDone;
	public static int frameCounter;
	private static int animTime;
	private static boolean cursorMoved;
	private static int loadStage;
	private static int loadProgress;
	private static int loadStepCount;
	public static int nextScreen;
	private static boolean loadDone;

	private static String statusText;
	private static int[][] levelData;
	private static int currentMapId;

	private static int leftMenuItem;
	private static int rightMenuItem;
	private static boolean cursorVisible;
	private static int[] cursorX;
	private static int[] cursorY;

	private static int[] menuItems;
	private static int menuState;
	private static boolean atBottom;
	private static int[] itemCosts;
	private static boolean hintShown;
	private static boolean actionPending;
	private static int actionCode;
	private static int actionId;
	private static int actionResult;
	private static boolean canContinue;
	private static int lastRow;
	private static int[] menuArgs; //<<dialog buttons
	private static short[] shortTable;
	private static byte[] byteTable;
	private static byte[] byteBuffer;
	private static Sprite2 targetActor;
	static boolean isBusy;
	public static boolean invincible;
	public static boolean flyCheat;
	private static boolean introDone;
	private static int[][] stringTable2;
	private short[] ditherData;
	private static boolean objectsLoaded;
	private static boolean confirmOpen;
	private static boolean cursorOnBack;
	private static boolean isLoadedGame;
	private static boolean isLoading;
	private static int cameraLimitX;
	private static int cameraLimitY;
	private static Image[] menuImages;
	public static Sprite[] uiSprites;
	private static Sprite tilesetSprite;
	private static byte[] decodedNibbles;

	private static Engine animator;
	private static Engine currentPlayer;
	public static boolean isFlipped;
	public static int savedLevel;
	public static Sprite2[] activeObjects;
	private static String currentLabel;
	private static int defaultLevel;
	private static String[] stringTable;
	private static String[] mmapPaths;
	private static int[] mmapCounts;
	private static int[] levelMapIds;
	private static String[] levelFiles;
	static short[][] particleParams;
	private static boolean mapReady;
	public static int currentLevel;
	public static Sprite2 hero;
	public static Sprite2 focusObject;
	public static int viewWidth;
	public static int viewHeight;
	public static byte[] saveData;
	private static Engine displayManager;
	static int objectCount;
	public static Engine effectWidget;
	private static boolean cursorVisible2;
	private static boolean bonusActive;
	private static Engine loadingAnimator;
	private static int[] bannerImages;
	public static Graphics graphics = null;
	private static boolean forceRedraw;
	static int frameDelta;
	private static GameCanvas instance;

    private void updateAndRender() {
        // Each frame advances animTime by a fixed 80, whatever time has really passed.
        Sprite2.frameStamp = Integer.MIN_VALUE;
        frameDelta = 80;
        // On the first frame after a screen switch, counters restart and phase 0 runs once before
        // any input is handled.
        if (loadingDone) {
            cursorMoved = true;
            loadingDone = false;
            frameCounter = 0;
            animTime = 0;
            runStatePhase(0);
        }

        if (hintShown) {
            int key = highestReleased();

            if (actionCode == 1) {
                // With two choices, any of these four keys flips actionResult between 0 and 1.
                if (key == 2 || key == 14 || key == 1 || key == 8) {
                    actionResult = (actionResult + 1) % 2;
                    playSound(1, 21, false);
                }

            } else if (actionCode == 2) {
                int length = menuArgs.length;
                // When actionId is 47 and saveData[0x22] is 0, the last entry is left out of the
                // cycle, so it can never be selected, though it is still drawn.
                if (actionId == 47 && saveData[0x22] == 0) {
                    length--;
                }

                if (key == 2 || key == 14) {
                    actionResult = (actionResult + 1) % length;
                    playSound(1, 21, false);

                } else if (key == 1 || key == 8) {
                    // Adding length before subtracting keeps the index non-negative: with 3
                    // entries, moving back from 0 gives (0 + 3 - 1) % 3 = 2.
                    actionResult = (actionResult + length - 1) % length;
                    playSound(1, 21, false);
                }
            }

            if (key == 18 || key == 5 || key == 11) {
                menuState = 3;
                actionPending = true;
                playSound(1, 22, false);
                switch (actionCode) {
                case 0:
                    animator.setAnimation(7, 1);
                    break;
                case 1:
                case 2:
                    animator.setAnimation(4, 1);
                    break;
                }
                cursorMoved = true;
            }
            // Key 19 cancels only when canContinue is set, and it leaves actionResult at -1 so
            // callers can tell a cancel from a choice.
            if ((actionCode == 1 || actionCode == 2) && canContinue && key == 19) {
                playSound(1, 22, false);
                actionPending = true;
                menuState = 3;
                actionResult = -1;
                switch (actionCode) {
                case 0:
                    animator.setAnimation(7, 1);
                    break;
                case 1:
                case 2:
                    animator.setAnimation(4, 1);
                    break;
                }
                cursorMoved = true;
            }

            handleMenuAction(true);

            // While forceRedraw is set, the selection is pinned to lastRow, overriding any key
            // handled this frame.
            if (forceRedraw) {
                actionResult = lastRow;
            }

            runStatePhase(2);

            Graphics menuGraphics = graphics;
            setClipRect(0, 0, 128, 160);

            int textY = 81;

            if (actionId != 47 || screenId != 6) {
                menuGraphics.setColor(0);
                menuGraphics.fillRect(0, 0, 128, 160);
            }

            if (screenId == 3) {
                textY += 4;
            }

            if (actionId == 53) {
                textY -= 7;
            }

            if (actionCode == 0) {
                animator.paint();

                uiSprites[3].setPalette(3);
                drawText(currentLabel, 64, textY, 116, 50, 3);

            } else if ((actionCode == 1 || actionCode == 2) && (animator.getAnimation() == 3
                    || animator.getAnimation() == 2)) {
                animator.paint();

                uiSprites[3].setPalette(3);
                int rowY;

                if (actionId == 47) {
                    uiSprites[3].drawLabel(menuGraphics, currentLabel, 64, 51, 3);
                    rowY = 73;
                } else {
                    drawText(currentLabel, 64, 66, 116, 50, 3);
                    rowY = 98;
                }

                Sprite header = uiSprites[3];
                int labelId = 7;
                header.setText(getString(labelId));

                Sprite[] sprites = uiSprites;
                int lineHeight = Sprite.getLineHeight();

                graphics.setColor(0xFF0000);
                if (actionId != 55) {
                }
                if (actionId == 47) {
                }
                if (actionCode != 2) {
                    if (screenId == 11 || screenId == 12 || screenId == 13) {
                        // With two options, actionResult 0 highlights the lower row, 14 px down.
                        // That row holds string 8, and the palette choices below match this.
                        fillRect(18, rowY + 6 - 2 - lineHeight + (actionResult == 0 ? 14 : 0),
                                90, lineHeight + 4);
                    } else {
                        fillRect(18, rowY + 6 - 2 - lineHeight + (actionResult == 0 ? 14 : 0),
                                90, lineHeight + 4);
                    }
                } else {
                    // The highlight moves 14 px per entry. For example, rowY 98, lineHeight 10 and
                    // actionResult 2 give y = 98 + 6 - 2 - 10 + 28 = 120.
                    fillRect(18, rowY + 6 - 2 - lineHeight + actionResult * 14, 90, lineHeight + 4);
                }

                if (actionCode != 2) {
                    uiSprites[3].setPalette(actionResult == 1 ? 1 : 3);

                    Sprite option1 = uiSprites[3];
                    int optionId1 = 7;
                    option1.drawString(menuGraphics, getString(optionId1), 64, rowY + 3, 3);

                    rowY += 15;
                    uiSprites[3].setPalette(actionResult == 0 ? 1 : 3);

                    Sprite option2 = uiSprites[3];
                    int optionId2 = 8;
                    option2.drawString(menuGraphics, getString(optionId2), 64, rowY + 3, 3);

                } else {
                    for (int idx = 0; idx < menuArgs.length; idx++) {
                        // The entry left out of navigation above is drawn with palette 2 to set it
                        // apart.
                        if (actionId == 47 && saveData[0x22] == 0 && idx == menuArgs.length - 1) {
                            uiSprites[3].setPalette(2);
                        }

                        int itemId;
                        uiSprites[3].drawString(menuGraphics, getString(itemId = menuArgs[idx]),
                                64, rowY + 3, 3);
                        rowY += 15;
                    }
                }
            }

            Graphics frameGraphics = graphics;
            // The softkey setup is saved here and restored after painting, so the dialog's buttons
            // do not stay on screen once it closes.
            int savedLeft = leftMenuItem;
            int savedRight = rightMenuItem;
            boolean savedVisible = cursorVisible;

            if (actionCode == 1) {
                if (canContinue) {
                    setMenuItems(3, 1, true);
                } else {
                    setMenuItems(-1, 1, true);
                }
                // While the closing animation (4 or 7) plays, the softkeys are hidden.
                if (animator.getAnimation() == 4 || animator.getAnimation() == 7) {
                    setMenuItems(-1, 1, false);
                }
            } else if (actionCode == 2) {
                setMenuItems(3, 1, true);
            } else {
                setMenuItems(-1, 2, true);
            }

            paintMenus(frameGraphics);
            setMenuItems(savedLeft, savedRight, savedVisible);

            if (!hintShown) {
                resetKeyState();
                runStatePhase(1);
            }

        } else {
            runStatePhase(1);

            if (!hintShown) {
                runStatePhase(2);
                paintMenus(graphics);
            }
        }

        // This is a deferred screen switch. The pending screen kept in lastKey becomes current,
        // the old screen is kept in pendingCinematic, and loadingDone makes the next frame start
        // the new screen.
        if (isBusy2) {
            runStatePhase(3);

            isBusy2 = false;
            loadingDone = true;
            pendingCinematic = screenId;
            screenId = lastKey;
            lastKey = -1;
        }

		frameCounter++;
		animTime += frameDelta;

        setClipRect(0, 0, 128, 160);
        graphics.setColor(-1);

        // The active cheat flags are printed in the top-left corner on every frame.
        graphics.drawString(
                (invincible ? "Invincible! \n" : "") +
                        (flyCheat ? "fly cheat! \n" : "") +
                        (introDone ? "Unlock All! \n" : ""),
                5, 5, 0);
    }

	// Records are little-endian 16-bit words; the word at byte offset 8 holds the record length minus 5.
	private static void loadObjectData(byte[] data) {
		int pos = 0;
		objectCount = 0;
		// The hero is always created before any record from the data, and objectCount starts again
		// from 0.
		hero = Sprite2.create(new int[]{3, -1, 0, 0, 0});

        while (pos < data.length) {
            // Record length in 16-bit words is the word at byte offset 8 plus 5. For example,
            // bytes 0x03,0x00 there give 8 words, and pos moves on by 16 bytes. Data cut short
            // inside a record throws ArrayIndexOutOfBoundsException.
            int count = ((data[pos + 8 + 1] & 0xFF) << 8 | (data[pos + 8] & 0xFF)) + 5;
            int[] record = new int[count];
            for (int idx = 0; idx < count; idx++) {
                record[idx] = (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
				pos += 2;
			}

			Sprite2.create(record);
		}
	}

	private static void decodeNibbles(byte[] data) {
		// Output is twice the input length, with the high nibble first: 0xA7 becomes 10 then 7.
		// The mask undoes the sign extension that >> applies to negative bytes.
		decodedNibbles = new byte[data.length << 1];
		int outIndex = 0;
		for (int src = 0; src < data.length; src++) {
			decodedNibbles[outIndex++] = (byte) (data[src] >> 4 & 0x0F);
			decodedNibbles[outIndex++] = (byte) (data[src] & 0x0F);
		}
	}

	private static boolean flushPendingCommand() {
		// nextScreen takes effect only after loading has finished. The return value tells whether
		// it was applied.
		if (loadDone) {
			setAzimuth(nextScreen);
			nextScreen = -1;
			return true;
		}
		return false;
	}

	// Runs one step of the current loading stage; loadDone is set once all steps are done.
	private void loadNextStep() {
		if (loadStage == 0) {
			switch (loadProgress) {
			case 0:
				break;
			case 1:
			case 7:
				try {
					String textPath = "/TEXT";
					loadText("/TEXT", 1, 0);
					break;
				} catch (Exception ex) {
					break;
				}
			case 2:
				{
					try {
						loadSections("/0");
						SoundManager.init(26);
						loadSounds();
						SoundManager.load("/3", 0);
					} catch (Exception ex) {}
					String status = statusText;
					break;
				}
			case 3:
				objectsLoaded = true;
				currentMapId = -1;
				openPack("/5");
				currentMapId = 1;
				break;
			case 4:
				uiSprites[4] = loadSprite(0, 1, false, false);
				uiSprites[4].prepareFrames(2);
				uiSprites[5] = loadSprite(1, 1, false, false);
				uiSprites[5].prepareFrames(2);
				uiSprites[15] = loadSprite(10, 1, false, false);
				uiSprites[15].prepareFrames(2);
				uiSprites[9] = loadSprite(4, 1, false, false);
				uiSprites[9].prepareFrames(2);
				break;
			case 5:
				{
					loadingAnimator = new Engine(uiSprites[5], 64, 80);
					byte[] data = readChunk(8);
					int pos = 0;
					while (pos < data.length) {
						int count;
						// This uses the same record layout as loadObjectData: length word at byte
						// offset 8, plus 5.
						int[] record = new int[count = ((data[pos + 8 + 1] & 0xFF) << 8 | data[pos + 8] & 0xFF) + 5];
						for (int idx = 0; idx < count; idx++) {
							if (record[0] == 23 || record[0] == 22) {
								new StringBuffer().append("Loading params for particle or emitter ").append(idx);
							}
							record[idx] = (data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF;
							pos += 2;
						}
						// Type 17 records fill 11 particle parameters in row record[6], which must
						// be 0..30. They are never turned into objects.
						if (record[0] == 17) {
							if (particleParams == null) {
								particleParams = new short[31][11];
							}
							particleParams[record[6]][0] = (short) record[7];
							particleParams[record[6]][1] = (short) record[8];
							particleParams[record[6]][2] = (short) record[9];
							particleParams[record[6]][3] = (short) record[10];
							particleParams[record[6]][4] = (short) record[11];
							particleParams[record[6]][5] = (short) record[12];
							particleParams[record[6]][6] = (short) record[13];
							particleParams[record[6]][7] = (short) record[14];
							particleParams[record[6]][8] = (short) record[15];
							particleParams[record[6]][9] = (short) record[16];
							particleParams[record[6]][10] = (short) record[17];
							continue;
						}
						// Types 22 and 23 are read past and dropped. Every other type is
						// registered as an object.
						if (record[0] != 23 && record[0] != 22) {
							Sprite2 object;
							(object = new Sprite2()).init(record);
							Sprite2.register(object, 4);
						}
					}
					break;
				}
			case 6:
				closePack();
				currentMapId = -1;
				animator = new Engine(uiSprites[5], 64, 80);
				displayManager = new Engine(uiSprites[5], 64, 80);
				break;
			case 8:
				loadMenuSprites();
				openPack("/6");
				currentMapId = 2;
				closePack();
				currentMapId = -1;
				break;
			case 9:
				Platform.init(GloftTASM.instance, instance, 128, 160);
				(bannerImages = new int[20])[0] = 0;
				bannerImages[1] = 21;
				bannerImages[2] = 32;
				bannerImages[3] = 23;
				bannerImages[4] = 24;
				bannerImages[5] = 25;
				bannerImages[16] = 0;
				bannerImages[18] = 25;
				bannerImages[19] = 26;
				if (Platform.isEnabled()) {
					saveData[5] = 1;
				}
				break;
			default:
				try {
					new StringBuffer().append("********* LOAD SOUND ").append(loadProgress - 2);
					break;
				} catch (Exception ex) {
					break;
				}
			}
		} else if (loadStage == 1) {
			saveData[37] = 1;
			switch (loadProgress) {
			case 0:
				SoundManager.stopAll();
				if (!isLoadedGame) {
					int level = currentLevel;
					SoundManager.unloadAll();
				}
				if (!isLoadedGame) {
					Sprite2.reset();
				}
				Sprite2.cache = null;
				break;
			case 1:
				if (!isLoadedGame) {
					openPack(levelFiles[currentLevel]);
					// After this, currentMapId names the level pack that is open, until closePack
					// resets it to -1.
					if (levelFiles[currentLevel] == "/7") {
						currentMapId = 3;
					}
					if (levelFiles[currentLevel] == "/8") {
						currentMapId = 4;
					}
					if (levelFiles[currentLevel] == "/9") {
						currentMapId = 5;
					}
					if (levelFiles[currentLevel] == "/10") {
						currentMapId = 6;
					}
					tilesetSprite = loadSprite(levelMapIds[currentLevel], 1, true, true);
					new StringBuffer().append("Gamelevel is ").append(currentLevel);
					closePack();
					currentMapId = -1;
				}
				break;
			case 2:
				{
					int step = 0;
					System.gc();
					System.gc();
					openPack(stringTable[currentLevel]);
					try {
						viewWidth = 128;
						viewHeight = 160;
						int halfWidth;
						// Camera limits are half the view in 8.8 fixed point: 64 << 8 = 16384 and
						// 80 << 8 = 20480.
						cameraLimitX = (halfWidth = viewWidth >> 1) << 8;
						int halfHeight;
						cameraLimitY = (halfHeight = viewHeight >> 1) << 8;
						Engine.initViewport(128, 134, 8, 8);
						Engine.loadLayer(1, readChunk(0), readChunk(1), null, tilesetSprite, true, 16, 0, 0);
						Engine.setLayerSize(1, levelData[0][currentLevel], levelData[1][currentLevel]);
						Engine.prepareLayer(1);
						Engine.buildLayer(1);
						// The layer is prepared and built again after the nibble data is decoded,
						// so the second build can use it.
						decodeNibbles(readChunk(3));
						Engine.prepareLayer(1);
						Engine.buildLayer(1);
						break;
					} catch (Exception ex) {
						new StringBuffer().append("LOADING_GAMEPLAY_MAPS EXCEPTION: ").append(ex.toString());
						break;
					}
				}
			case 3:
				focusObject = null;
				loadObjectData(readChunk(4));
				break;
			case 4:
				parseLevelData(readChunk(5));
				closePack();
				currentMapId = -1;
				break;
			case 5:
				if (!isLoadedGame) {
					(currentPlayer = new Engine(uiSprites[4], 93, 70)).setAnimation(29, -1);
				}
				break;
			case 6:
				if (!isLoadedGame) {
					freeCache();
					freeGraphics();
					openPack("/11");
					currentMapId = 7;
					new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
					// Step 6 opens the object pack and loads object sprite 0. Steps 7 to 51 load
					// sprites 1 to 45 from the same open pack.
					Sprite2.loadObjectSprite(loadProgress - 6);
				}
				break;
			case 52:
				System.gc();
				if (!isLoadedGame) {
					closePack();
					currentMapId = -1;
					openPack("/12");
					currentMapId = 8;
					new StringBuffer().append("load char sprite step ").append(loadProgress - 52);
					// Step 52 loads character sprite 0 from its own pack. Steps 53 and 55 switch
					// packs before loading characters 1 and 3, and character 2 is skipped.
					Sprite2.loadCharSprite(loadProgress - 52);
				}
				break;
			case 56:
				{
					closePack();
					currentMapId = -1;
					int charIndex = loadProgress - 56;
					new StringBuffer().append("load char mmap step ").append(charIndex);
					// Character 2 never gets mmap data. Step 56 handles character 0, and the
					// default branch handles characters 1 to 3 on steps 57 to 59.
					if (Sprite2.charUsed[charIndex] && Sprite2.charHasMmap[charIndex] && charIndex != 2) {
						openPack(mmapPaths[charIndex]);
						for (int part = 0; part < mmapCounts[charIndex]; part++) {
							Sprite2.charMaps[charIndex].setMmap(part, readChunk(part));
						}
						closePack();
						currentMapId = -1;
					}
					break;
				}
			case 60:
				Sprite2.prepareAll();
				Sprite2.initAll();
				bonusActive = false;
				cursorVisible2 = false;
				savedLevel = defaultLevel;
				break;
			case 61:
				if (!isLoadedGame) {
					try {
						new StringBuffer().append("Lev : ").append(currentLevel);
						String textPath = "/TEXT";
						// The level's text section is chosen by looking levelTextIndex up in
						// itemCosts.
						loadText("/TEXT", 1, itemCosts[levelTextIndex(currentLevel)]);
					} catch (Exception ex) {}
					activeObjects = new Sprite2[8];
					setActiveSlot(0);
				}
				break;
			default:
				if (loadProgress > 6 && loadProgress < 52) {
					new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
					if (!isLoadedGame) {
						Sprite2.loadObjectSprite(loadProgress - 6);
					}
					break;
				}
				if (loadProgress > 52 && loadProgress < 56) {
					new StringBuffer().append("*load char sprite step ").append(loadProgress - 52);
					if (!isLoadedGame) {
						int charIndex;
						if ((charIndex = loadProgress - 52) == 1) {
							closePack();
							currentMapId = -1;
							openPack("/13");
							currentMapId = 9;
						} else {
							if (charIndex == 2) {
								break;
							}
							if (charIndex == 3) {
								closePack();
								currentMapId = -1;
								openPack("/14");
								currentMapId = 10;
							}
						}
						Sprite2.loadCharSprite(loadProgress - 52);
					}
					break;
				}
				if (loadProgress > 56 && loadProgress < 61) {
					int charIndex = loadProgress - 56;
					new StringBuffer().append("load char mmap step ").append(charIndex);
					if (Sprite2.charUsed[charIndex] && Sprite2.charHasMmap[charIndex] && charIndex != 2) {
						openPack(mmapPaths[charIndex]);
						for (int part = 0; part < mmapCounts[charIndex]; part++) {
							Sprite2.charMaps[charIndex].setMmap(part, readChunk(part));
						}
						closePack();
						currentMapId = -1;
					}
				}
				break;
			}
		} else if (loadStage != 2 && loadStage != 3) {
			if (loadStage == 5) {
				switch (loadProgress) {
				case 0:
					freeCache();
					freeGraphics();
					break;
				case 1:
					System.gc();
					// Menu sprites are loaded only if the first menu image is still missing.
					if (menuImages[0] == null) {
						loadMenuSprites();
					}
					break;
				case 2:
					if (uiSprites[3] == null) {
						openPack("/2");
						currentMapId = 11;
						uiSprites[3] = loadSprite(1, 7, false, false);
						short[] charMap = (short[]) readObject(0);
						uiSprites[3].setCharMap(charMap);
						uiSprites[3].prepareFrames(2);
						closePack();
						currentMapId = -1;
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Menu resources are reloaded only when the next screen is 6, 8, 16 or 28.
			int reloadMenu = nextScreen != 6 && nextScreen != 16 && nextScreen != 8 ? 0 : 1;
			if (nextScreen == 28) {
				reloadMenu = 1;
			}
			switch (loadProgress) {
			case 0:
				Sprite2.tempBuffer = null;
				try {
					Sprite2.clearAll();
					for (int slot = 0; slot < 8; slot++) {
						activeObjects[slot] = null;
					}
					activeObjects = null;
					break;
				} catch (Exception ex) {
					break;
				}
			case 1:
				if (!isLoadedGame) {
					Sprite2.unloadSprites();
					currentPlayer = null;
					effectWidget = null;
				}
				break;
			case 2:
				if (!isLoadedGame) {
					tilesetSprite.free();
					tilesetSprite = null;
				}
				Engine.freeLayer(1);
				// Stage 3 is a restart. After the level is freed, it switches to stage 1 at -1,
				// and the increment below turns that into step 0, so the level loads again.
				if (loadStage == 3) {
					loadStage = 1;
					loadProgress = -1;
				}
				if (reloadMenu != 0) {
					System.gc();
					SoundManager.reset();
					SoundManager.load("/3", 0);
					try {
						String textPath = "/TEXT";
						loadText("/TEXT", 1, 0);
					} catch (Exception ex) {
						System.gc();
					}
				}
				break;
			case 3:
				if (reloadMenu != 0) {
					isLoading = false;
					mapReady = true;
					if (uiSprites[3] != uiSprites[3] && uiSprites[3] != null) {
						break;
					}
					System.gc();
					openPack("/2");
					currentMapId = 11;
					uiSprites[3] = loadSprite(1, 7, false, false);
					short[] charMap = (short[]) readObject(0);
					uiSprites[3].setCharMap(charMap);
					freeCache();
					freeGraphics();
					uiSprites[3].prepareFrames(2);
					closePack();
					currentMapId = -1;
					System.gc();
				}
				break;
			case 4:
				loadMenuSprites();
				break;
			default:
				break;
			}
		}
		String status = statusText;
		// Each call moves on one step. Once loadProgress reaches loadStepCount, loadDone stops
		// further counting, and the next load starts as a fresh game unless isLoadedGame is set
		// again.
		if (!loadDone && ++loadProgress >= loadStepCount) {
			loadDone = true;
			cursorMoved = true;
			isLoadedGame = false;
		}
	}

	private static void loadMenuSprites() {
		try {
			openPack("/4");
			currentMapId = 0;
			uiSprites[1] = loadSprite(1, 1, true, true);
			uiSprites[14] = loadSprite(2, 1, true, true);
			closePack();
			currentMapId = -1;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void unloadMenuSprites() {
		uiSprites[1] = null;
		uiSprites[14] = null;
		System.gc();
	}

	private static void drawMenuBackground() {
		if (uiSprites[1] != null) {
			// Background frame 1 is used only on screen 3 when no dialog is showing. Every other
			// case uses frame 0.
			uiSprites[1].paintFrame(graphics, (hintShown || screenId != 3) ? 0 : 1, 0, 0, 0);
		}
	}
}
