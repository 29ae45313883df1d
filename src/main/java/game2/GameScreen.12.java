package game2;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] pixels;
	public static int frameCounter;
	public static int channelCount;
	public static final byte[] idatType;
	public static byte[] imageBuffer;
	public static int cameraY3;
	public static int angleCache;
	public static Image[] images;
	public static int menuIndex2;
	public static Font boldFont16;
	public static int cachedFontFrame;
	public static int scrollOffset;
	public static int currentTime;
	public static int frameDelta;
	public static int cursorY2;
	public static int fuel;
	public static int lives;
	public static short[] frameOffsets;
	public static int[] colorTable;
	public static boolean animating;
	public static int colorIndex;
	public static Hashtable cache;
	public static String[] strings;
	public static int[] intStats;
	public static int menuIndex;
	public static DataInputStream dataIn;
	public static boolean soundEnabled;
	public static boolean frameUpdated;
	public static int bonusLevel;
	public static int columnOffset;
	public static int ammo;
	public static int bombCount;
	public static int bonusCount;
	public static String[] levelNames;
	public static int editCount;
	public static int abilityLevel;
	public static int actionCount;
	public static int[] intTable;
	public static String[] errorTexts;
	public static int activeIndex;
	public static String[] messages;
	public static String[] labels;
	public static int arcCount;
	public static int attackPower;
	public static int ammoCount;
	public static int bulletCount;
	public static int coinCount;
	public static int doorCount;
	public static int enemyCount;
	public static int fuelLevel;
	public static int baseScore;
	public static int bonusScore;
	public static int cameraShiftY;
	public static int effectY;
	public static int bitset;
	public static short[] sinTable;
	public static int baseDistance;
	public static int mapWidth;
	public static int boardWidth;
	public static int cellCursor;
	public static int[] animatedCells;
	public static byte[] flags;
	public static byte[] unitStates;
	public static int[] frameData;
	public static byte[] unitGroups;
	public static short[] rangeBounds;
	public static int bombTimer;
	public static int blinkTimer2;
	public static boolean gameOver;
	public static int chainLength;
	public static int[] cameraConfig;
	public static int[] entityHealth;
	public static byte[] entityFlags;
	public static int[] dropIds;
	public static int levelSize;
	public static int currentIndex;
	public static int gameState;
	public static int nextGameState;
	public static int attemptCount;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static boolean cameraSnap;
	public static int cameraX;
	public static int cameraY;
	public static boolean cameraFixed;
	public static boolean allowScroll;
	public static boolean roundFinished;
	public static boolean exitFlag;
	public static int bonusAwards;
	public static int lastInputTick;
	public static int clockMs;
	public static int ammo2;
	public static int rotationAngle;
	public static int[] playerScores;
	public static boolean frozen;
	public static int timeLeft;
	public static int cameraX2;
	public static int cameraY2;
	public static boolean skipIntro;

	private static void drawRow(int ofs, int index, int dir, int type, int count, int col) {
		int a = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int start = index;

		int dir2 = b > a ? 1 : -1;

		for (int i = 0; i < codeLength(ofs); i += 1) {
			if (count == 4194303) {
				addEntryPlain(a, index, 4194303);
			} else if (col == 0) {
				addEntry(a, index, count, false);
			} else if (col == 1) {
				addEntry(a, index, count, true);
			} else if (col == 2 && flags[a] == 1) {
				addEntry(a, index, count, true);
			} else {
				addEntry(a, index, count, false);
			}

			index += dir;

			if (type > 0) {
				if (dir != 0) {
					if (absoluteValue(index - start) >= type) {
						index -= (type + 1) * dir;
					}
				}
			}

			a += dir2;
		}
	}

	private static boolean tryClearRange(int code) {
		int k = rangeBounds[code * 2];
		int b = rangeBounds[code * 2 + 1];

		int dir = b > k ? 1 : -1;

		for (int j = 0; j < codeLength(code); j += 1) {
			if (flags[k] == 0 || (flags[k] & 2) == 2) {
				releaseEntry(k);
				break;
			}

			k += dir;
		}

		boolean done = allCellsMatch(code, 1);
		return done;
	}

	private static boolean placeItem(int ofs, int index, int code, boolean highlight) {
		boolean done = tryPlaceItem(ofs, index, code, highlight, true);
		return done;
	}

	private static boolean tryPlaceItem(int ofs, int index, int code, boolean highlight, boolean flag) {
		int a = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int i = a;

		int dir = b > a ? 1 : -1;

		for (int j = 0; j < codeLength(ofs); j += 1) {
			if (flag) {
				if (flags[i] == 0 || (flags[i] & 2) == 2) {
					if (code == 4194303) {
						addEntryPlain(i, index, 4194303);
					} else {
						addEntry(i, index, code, highlight);
					}
					break;
				}
			} else {
				if (flags[i] == 0) {
					if (code == 4194303) {
						addEntryPlain(i, index, 4194303);
					} else {
						addEntry(i, index, code, highlight);
					}
					break;
				}
			}

			i += dir;
		}

		boolean done = allCellsMatch(ofs, 3);
		return done;
	}

	private static void shiftRange(int ofs, int dir) {
		if (countCellsOfState(ofs, 2) > 0) {
			return;
		}

		int a = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];
		if (a > b) {
			a = rangeBounds[ofs * 2 + 1];
			b = rangeBounds[ofs * 2];
		}

		byte tmp;

		if (dir == -1) {
			tmp = flags[a];

			for (int i = 1; i < codeLength(ofs); i += 1) {
				flags[i + a - 1] = flags[i + a];
			}

			flags[b] = tmp;
		} else {
			tmp = flags[b];

			for (int i = codeLength(ofs) - 1; i > 0; i -= 1) {
				flags[i + a] = flags[i + a - 1];
			}

			flags[a] = tmp;
		}
	}

	private static int countCellsOfState(int ofs, int state) {
		int count = 0;

		int j = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];
		if (b < j) {
			j = b;
		}

		if (state <= 1) {
			for (int i = 0; i < codeLength(ofs); i += 1) {
				if (flags[i + j] == state) {
					if ((flags[i + j] & 2) != 2) {
						count += 1;
					}
				}
			}

			return count;
		}

		if (state == 2) {
			for (int i = 0; i < codeLength(ofs); i += 1) {
				if ((flags[i + j] & 2) == 2) {
					count += 1;
				}
			}

			return count;
		}

		if (state == 3) {
			for (int i = 0; i < codeLength(ofs); i += 1) {
				if (flags[i + j] == 1 || (flags[i + j] & 2) == 2) {
					count += 1;
				}
			}

			return count;
		}

		return count;
	}

	private static void flagRange(int ofs, int code) {
		int j = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int dir = b > j ? 1 : -1;

		for (int l = 0; l < codeLength(ofs); l += 1) {
			if (code == 1) {
				releaseEntry(j);
			} else {
				detachEntry(j);
			}

			j += dir;
		}
	}

	private static boolean allCellsMatch(int ofs, int state) {
		int b = countCellsOfState(ofs, state);
		if (b == codeLength(ofs)) {
			return true;
		}

		return false;
	}

	private static void initNewGame() {
		initSinTableAndReset();

		rotationAngle = 69120;
		clockMs = lastInputTick = 0;

		disableRefresh();
		resetLevel();

		cameraFixed = false;

		clearMessages();

		roundFinished = false;

		loadState(!skipIntro);
		saveAllData();

		if (!skipIntro) {
			gameState = 1500;
		} else {
			gameState = 1;
		}

		resetState();

		exitFlag = false;
	}

	private static void releaseLevel() {
		initMenu();
		sinTable = null;
	}

	private static void requestExit() {
		exitFlag = true;
	}

	private static void handleInput(int keys) {
		if (gameState == 4) {
			clearMessages();
			gameState = nextGameState;
		}

		if (isKeyInSet(keys, 43)) {
			resetState2();
			return;
		}

		int i;
		if (gameState == 5 || gameState == 6) {
			if (isKeyInSet(keys, 131103)) {
				moveSelection(4);
				return;
			}

			if (isKeyInSet(keys, 131105)) {
				moveSelection(2);
				return;
			}

			if (isKeyInSet(keys, 327690)) {
				resetItemFlags();

				if (gameState == 5) {
					gameState = 6;

					showRoundResults();

					i = 0;

					for (int j = 0; j < levelSize; j += 1) {
						if (intTable[0] == playerScores[j]) {
							i = 1;
							break;
						}
					}

					stopAllGroups();

					if (i != 0) {
						playSound(37, 50, 1);
					} else {
						playSound(34, 50, 1);
					}

					return;
				}

				requestExit();
			}
			return;
		}

		if (isKeyInSet(keys, 131093)) {
			if (gameState == 1500) {
				gameState = 2;
			} else {
				if (gameState == 1) {
					gameState = 2;
				}
			}
		}

		if (gameState != 2 && gameState != 3) {
			return;
		}

		if (isKeyInSet(keys, 99) && !frozen && !gameOver) {
			i = 0;

			for (int k = 2; k < unitGroups[0] + 2; k += 1) {
				if (updateUnit(unitGroups[k])) {
					i = 1;
				}
			}

			if (currentTime - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | currentTime << 1;
				playTrack(i != 0);
			}
		}

		if (isKeyInSet(keys, 101) && !frozen && !gameOver) {
			i = 0;

			for (int l = 2 + unitGroups[0]; l < 2 + unitGroups[0] + unitGroups[1]; l += 1) {
				if (updateUnit(unitGroups[l])) {
					i = 1;
				}
			}

			if (currentTime - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | currentTime << 1;
				playTrack(i != 0);
			}
		}

		handleKeys(keys);
	}

	private static void finishInput(int keys) {
		int i;

		if (isKeyInSet(keys, 99)) {
			for (i = 2; i < 2 + unitGroups[0]; i += 1) {
				resetUnit(unitGroups[i]);
			}
		}

		if (isKeyInSet(keys, 101)) {
			for (i = 2 + unitGroups[0]; i < 2 + unitGroups[0] + unitGroups[1]; i += 1) {
				resetUnit(unitGroups[i]);
			}
		}

		handleFire(keys);
	}

	private static boolean updateFrame() {
		int delta = GameScreen.frameDelta;
		if (delta < 1) {
			delta = 1;
		}

		if (delta > 100) {
			delta = 100;
		}

		clockMs += delta;

		updateMessageTimer(delta);

		if (gameState == 2) {
			updateGame(delta);

			if (!frozen) {
				for (int i = 0; i < chainLength; i += 1) {
					if (entityHealth[i] > 0) {
						if ((entityFlags[i] & 2) != 0) {
							entityHealth[i] -= GameScreen.frameDelta;
						} else {
							entityHealth[i] -= delta;
						}

						if (entityHealth[i] <= 0) {
							if (dropIds[i] >= 0) {
								playSound(dropIds[i], 128, 1);
							}
						}
					} else {
						if (entityHealth[i] >= 0) {
							if ((entityFlags[i] & 2) != 0) {
								entityHealth[i] -= GameScreen.frameDelta;
							} else {
								entityHealth[i] -= delta;
							}
						}

						int k = chainLength;

						moveObject(i, delta);

						if (chainLength < k) {
							i -= 1;
						}
					}
				}

				updateSprites(delta);

				for (int j = 0; j < 4; j += 1) {
					if (unitStates[j] == 2) {
						resetUnit(j);
					}
				}
			} else {
				timeLeft -= delta;
				if (timeLeft <= 0) {
					disableRefresh();
				}
			}

			if (roundFinished) {
				gameState = 3;
				clearMessages();
				showResults();
			}

			updateCamera(delta);

			if (bombTimer >= 0) {
				bombTimer -= (delta >> 5) + 1;
			}

			if (blinkTimer2 >= 0) {
				blinkTimer2 -= delta;
			}
		} else if (gameState == 1500) {
			updateCamera(delta);
			updateGame(delta);
			updateSprites(delta);
		} else if (gameState == 1) {
			updateCamera(delta);
		} else if (gameState == 3) {
			if (isMessageQueueEmpty()) {
				gameState = 1;
				advanceRound();
			}

			updateCamera(delta);
		}

		frameUpdated = true;

		return !exitFlag;
	}

	private static void advanceRound() {
		roundFinished = false;

		if (!gameOver) {
			saveState();
		}

		playerScores[currentIndex] = baseDistance;

		boolean wrapped = false;
		if (bonusAwards-- <= 0) {
			currentIndex += 1;

			if (currentIndex >= levelSize) {
				currentIndex = 0;
				attemptCount -= 1;
			}

			bonusAwards = 0;

			if (attemptCount == 3) {
				wrapped = true;
			}
		}

		if (attemptCount <= 0) {
			for (int j = 0; j < levelSize; j += 1) {
				insertRecord(ammo2, levelNames[j], playerScores[j], 0, 0, null);
			}

			resetSave();
			frameOffsets[387] = 2;

			gameState = 5;
			showRoundResults();

			return;
		}

		resetLevel();
		loadState(wrapped);
		saveAllData();

		baseDistance = playerScores[currentIndex];

		resetScreen();
	}

	private static void showRoundResults() {
		byte[] order = new byte[levelSize];

		int extra = 0;

		for (int i = 0; i < levelSize; i += 1) {
			order[i] = (byte) i;

			for (int j = i; j > 0; j -= 1) {
				if (playerScores[order[j - 1]] < playerScores[order[j]]) {
					byte tmp = order[j - 1];
					order[j - 1] = order[j];
					order[j] = tmp;
				} else {
					break;
				}
			}
		}

		StringBuffer sb = new StringBuffer();

		if (gameState == 5) {
			sb.append("\n");

			for (int i = 0; i < levelSize; i += 1) {
				byte rank = order[i];

				String s1 = new StringBuffer().append(i + 1).toString();
				String s2 = new StringBuffer().append(playerScores[rank]).toString();
				String[] replacements = {s1, levelNames[rank], s2};

				String fmt = strings[58];

				sb.append(replacePlaceholders(fmt, replacements));

				if (i + 1 < levelSize) {
					sb.append("\n");
				}
			}
		} else {
			int k = 0;
			int lines = 0;

			String fmt;

			for (fmt = strings[58], k = 0; k < fmt.length(); k += 1) {
				if (fmt.charAt(k) == '\n') {
					lines += 1;
				}
			}

			sb.append("\n");
			extra += 1;

			// Lines before the first entry set in this game are counted so the list can scroll to it.
			boolean found = false;

			for (int i = 0; i < 10; i += 1) {
				String s1 = new StringBuffer().append(intTable[i + 10]).toString();
				String s2 = new StringBuffer().append(intTable[i]).toString();
				String[] replacements = {s1, errorTexts[i], s2};

				for (int j = 0; j < levelSize; j += 1) {
					if (errorTexts[i].equals(levelNames[j])) {
						if (intTable[i] == playerScores[j]) {
							found = true;
							sb.append('\u0018');
							break;
						}
					}
				}

				if (!found) {
					extra += 1 + lines;
				}

				sb.append(replacePlaceholders(fmt, replacements));

				if (i + 1 < 10) {
					sb.append("\n");
				}
			}
		}

		layoutTextBox(0, sb.toString(), 2, getFontHeight(0) + 4, 236, 320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4), 8, 8, 8, true);

		for (; extra > 0; extra -= 1) {
			moveSelection(2);
		}
	}

	private static void updateSprites(int delta) {
		// Each animated cell is packed into two ints: cell, elapsed time and frame in the first;
		// removal flag, animation id and remaining time in the second.
		for (int i = 0; i < cellCursor; i += 1) {
			int slot = animatedCells[i << 1] >> 20;
			int frame = animatedCells[(i << 1) + 1] >> 22 & 255;
			int x = animatedCells[i << 1] >> 6 & 16383;
			int frameDuration = animatedCells[i << 1] & 63;
			int remaining = animatedCells[(i << 1) + 1] & 4194303;
			boolean remove = false;
			if ((animatedCells[(i << 1) + 1] & Integer.MIN_VALUE) != 0) {
				remove = true;
			}

			int simCols = frameData[(frame << 1) + 1];
			int cols = frameData[frame << 1] & 63;
			int speed = frameData[frame << 1] >> 6;

			if (remaining >= 4194303 || (remaining -= delta) >= 0) {
				for (x += delta; x >= speed; x -= speed) {
					frameDuration += 1;
				}

				for (; frameDuration >= cols; frameDuration -= cols) {
				}

				flags[slot] = (byte) (((simCols & 1L << cols - 1 - frameDuration) <= 0L ? 0 : 1) + 2);

				animatedCells[i << 1] = slot << 20 | x << 6 | frameDuration;
				animatedCells[(i << 1) + 1] = (remove ? Integer.MIN_VALUE : 0) | frame << 22 | remaining;
			} else {
				if (remove) {
					releaseEntry(slot);
				} else {
					detachEntry(slot);
				}

				i -= 1;
			}
		}
	}

	private static void updateCamera(int delta) {
		int tx;
		int ty;

		if (cameraFixed) {
			tx = GameScreen.cameraX;
			ty = GameScreen.cameraY;
		} else {
			int sx = 0;
			if (currentTime - cameraConfig[6] > 1000) {
				tx = 256 * cameraConfig[7] >> 8;
				ty = 256 * cameraConfig[8] >> 8;
			} else {
				tx = 256 * cameraConfig[0] >> 8;
				ty = 256 * cameraConfig[1] >> 8;
			}
		}

		if (!cameraFixed || allowScroll) {
			if (240 > mapWidth) {
				if (-((tx >> 8) - cameraX2) + mapWidth > 120) {
					tx = cameraX2 + mapWidth - 120 << 8;
				} else {
					if (120 - ((tx >> 8) - cameraX2) < 0) {
						tx = 120 + cameraX2 << 8;
					}
				}
			} else {
				if (240 < mapWidth) {
					if (-((tx >> 8) - cameraX2) + mapWidth < 120) {
						tx = cameraX2 + mapWidth - 120 << 8;
					} else {
						if (120 - ((tx >> 8) - cameraX2) > 0) {
							tx = 120 + cameraX2 << 8;
						}
					}
				}
			}

			if (320 - (getFontHeight(8192) + 4) > boardWidth) {
				if (-((ty >> 8) - cameraY2) + boardWidth > 320 - (getFontHeight(8192) + 4) >> 1) {
					ty = cameraY2 + boardWidth - (320 - (getFontHeight(8192) + 4) >> 1) << 8;
				} else {
					if ((320 - (getFontHeight(8192) + 4) >> 1) - ((ty >> 8) - cameraY2) < 0) {
						ty = (320 - (getFontHeight(8192) + 4) >> 1) + cameraY2 << 8;
					}
				}
			} else {
				if (320 - (getFontHeight(8192) + 4) < boardWidth) {
					if (-((ty >> 8) - cameraY2) + boardWidth < 320 - (getFontHeight(8192) + 4) >> 1) {
						ty = cameraY2 + boardWidth - (320 - (getFontHeight(8192) + 4) >> 1) << 8;
					} else {
						if ((320 - (getFontHeight(8192) + 4) >> 1) - ((ty >> 8) - cameraY2) > 0) {
							ty = (320 - (getFontHeight(8192) + 4) >> 1) + cameraY2 << 8;
						}
					}
				}
			}

			GameScreen.cameraX = tx;
			GameScreen.cameraY = ty;
		}

		if (cameraSnap) {
			if (gameState == 1500) {
				short sin = sinTable[(((rotationAngle << 1) >> 8) + 180) % 360];

				int s;
				if (sin < 0) {
					s = -1;
				} else {
					s = 1;
				}

				int base = 16384 - absoluteValue(sin);
				int frac = 16384 - (base * base >> 14);
				int result = frac * s;
				cameraTargetX = 120 << 8;
				cameraTargetX += (result + 16384 >> 7) * (mapWidth - 240);

				short sin2 = sinTable[rotationAngle >> 8];
				cameraTargetY = 320 - (getFontHeight(8192) + 4) << 7;
				cameraTargetY += (sin2 + 16384 >> 7) * (boardWidth - 320 + (getFontHeight(8192) + 4));

				rotationAngle += delta << 3;
				rotationAngle %= 92160;
			} else {
				cameraTargetX = tx;
				cameraTargetY = ty;
			}

			cameraSnap = false;
		} else {
			if (gameState == 1500) {
				short sin = sinTable[(((rotationAngle << 1) >> 8) + 180) % 360];

				int s;
				if (sin < 0) {
					s = -1;
				} else {
					s = 1;
				}

				int base = 16384 - absoluteValue(sin);
				int frac = 16384 - (base * base >> 14);
				int result = frac * s;
				cameraTargetX = 120 << 8;
				cameraTargetX += (result + 16384 >> 7) * (mapWidth - 240);

				final short sin2 = sinTable[rotationAngle >> 8];
				cameraTargetY = 320 - (getFontHeight(8192) + 4) << 7;
				cameraTargetY += (sin2 + 16384 >> 7) * (boardWidth - 320 + (getFontHeight(8192) + 4));

				rotationAngle += delta << 3;
				rotationAngle %= 92160;
			} else {
				cameraTargetX += ((tx - cameraTargetX) * delta >> 8) * 325 >> 8;
				cameraTargetY += ((ty - cameraTargetY) * delta >> 8) * 325 >> 8;
			}
		}
	}

	static {
		idatType = "IDAT".getBytes();
		imageBuffer = new byte[17786];
		images = new Image[93];
		menuIndex2 = 0;
		boldFont16 = Font.getFont(64, 1, 16);
		cachedFontFrame = -1;
		scrollOffset = 0;
		cache = null;
		strings = new String[144];
		intStats = new int[20];
		menuIndex = 0;
		messages = new String[100];
		labels = new String[100];
	}
}
