package game2;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] pixels;
	public static int channelCount;

	public static final byte[] iendType = "IEND".getBytes();
	public static final byte[] idatType = "IDAT".getBytes();

	public static byte[] imageBuffer = new byte[17786];
	public static byte[] bufferB = new byte[17786];

	public static int colorIndex2;
	public static int menuIndex2 = 0;
	public static int frameDelay2 = 0;
	public static int lastKey = 0;
	public static int menuSelection;
	public static int level2;
	public static int lastKey2 = -1;
	public static int scrollOffset = 0;
	public static int screenWidth = 240;
	public static int cameraX4;
	public static int cursorY2;
	public static int averageDelta;

	public static int level;

	public static int[] digitBuffer = new int[4];
	public static int[] colorTable;
	public static boolean animating;
	public static String[] strings = new String[144];

	public static boolean[] unlockFlags = new boolean[110];

	public static int menuIndex = 0;

	public static Graphics graphics;

	public static boolean soundEnabled;

	public static int bonusLevel;
	public static int bossTimer;
	public static int difficulty;
	public static int cursorIndex;
	public static int bonusCount;

	public static int editIndex;
	public static int lastCharTime;

	public static String[] errorTexts;

	public static String[] messages = new String[100];
	public static int fadeLevel;

	public static int sparkCount;

	public static int[] enemyX;

	public static boolean bulletActive;
	public static int ammoCount;

	public static boolean autoPlay;
	public static int bulletCount;

	public static int[] intTableM;
	public static byte[] byteTableN;
	public static int phase;

	public static int baseScore;

	public static int bonusScore;
	public static int cameraShiftY;

	public static int bgType;

	public static int hintCost;

	public static boolean flagF2;

	public static byte[] animFrames;

	public static int dialogId;
	public static int difficulty2;

	public static int bitset;
	public static short[] sinTable;
	public static int baseDistance;

	public static int maxDistance;

	public static int boardWidth;

	public static byte[] flags;

	public static short[] bodyIndex;

	public static short[] rangeBounds;

	public static boolean gameOver;

	public static int clockMs;

	private static void setSpriteTable(boolean altSecond, boolean altFirst) {
		if (!altFirst) {
			if (bodyIndex[2] != 22) {
				setBodySprite(0, 22);
				setBodySprite(1, 20);
				setBodySprite(2, 18);
				setBodySprite(3, 16);
			}
		} else if (bodyIndex[2] != 21) {
			setBodySprite(0, 21);
			setBodySprite(1, 19);
			setBodySprite(2, 17);
			setBodySprite(3, 15);
		}
		if (!altSecond) {
			if (bodyIndex[22] != 14) {
				setBodySprite(4, 14);
				setBodySprite(5, 12);
				setBodySprite(6, 10);
				setBodySprite(7, 3);
				setBodySprite(8, 4);
				setBodySprite(9, 5);
			}
			return;
		}
		if (bodyIndex[22] != 13) {
			setBodySprite(4, 13);
			setBodySprite(5, 11);
			setBodySprite(6, 9);
			setBodySprite(7, 0);
			setBodySprite(8, 1);
			setBodySprite(9, 2);
		}
	}

	private static void resetFadeLevel() {
		fadeLevel = -1;
	}

	/**
	 * Advances the 16-stage demo cycle and shows the entries of its current stage.
	 */
	private static void drawPlatform(int delta) {
		int delay = 1450;
		boolean doMoveImage = true;
		int sparkRange = boardWidth / 48;
		fadeLevel += delta;
		setSpriteTable(false, true);
		if (fadeLevel / 5800 % 16 == 0 && isMessageQueueEmpty()) {
			addMessage(new StringBuffer()
					.append(strings[64]).append(' ').append(strings[65]).append('\n')
					.append(replacePlaceholder(strings[73], new StringBuffer().append(bgType + 1).toString(), 1)).toString(),
				1450, 0);
			addEntryPlain(84 + bgType, 0, 4194303);
			addEntryPlain(125 + bgType, 0, 4194303);
		}
		if (fadeLevel / 5800 % 16 == 0 || fadeLevel / 5800 % 16 == 2 || fadeLevel / 5800 % 16 == 3) {
			if (countCellsOfState(5, 3) == 0) {
				if (fadeLevel / 5800 % 16 != 0) {
					delay = 1450 + addMessage(strings[71], 1450, -1);
				} else delay = 11600;
				placeTileRange(5, 12, 1, delay, 0);
				placeTileRange(3, 0, 0, delay, 0);
				placeTileRange(0, 0, 0, delay, 0);
			}

			writeCode(19, animFrames[1 + fadeLevel / 150 % 8]);
			doMoveImage = false;
			flagF2 = true;
		}

		if (fadeLevel / 5800 % 16 == 0 || fadeLevel / 5800 % 16 == 5 || fadeLevel / 5800 % 16 == 6) {
			if (countCellsOfState(9, 3) == 0) {
				if (fadeLevel / 5800 % 16 != 0) {
					delay += addMessage(strings[70], 1450, -1);
				} else delay = 11600;
				placeTileRange(9, 12, 1, delay, 0);
				placeTileRange(10, 12, 1, delay, 0);
				placeTileRange(11, 12, 1, delay, 0);
			}
			doMoveImage = false;
			flagF2 = true;
		}


		if (fadeLevel / 5800 % 16 == 0 || fadeLevel / 5800 % 16 == 8 || fadeLevel / 5800 % 16 == 9) {
			if (countCellsOfState(23, 3) == 0) {
				if (fadeLevel / 5800 % 16 != 0) {
					delay += addMessage(strings[69], 1450, -1);
				} else delay = 11600;
				placeTileRange(23, 0, 0, delay, 0);

				placeTileRange(2, 0, 0, delay, 0);
				placeTileRange(13, 10, -1, delay, 0);
				placeTileRange(14, 10, -1, delay, 0);
				placeTileRange(15, 10, -1, delay, 0);
				placeTileRange(16, 10, -1, delay, 0);
			}
			doMoveImage = false;
			flagF2 = true;
		}


		if (fadeLevel / 5800 % 16 == 0 || fadeLevel / 5800 % 16 == 11 || fadeLevel / 5800 % 16 == 12) {
			if (countCellsOfState(12, 3) == 0) {
				int tileDelay;
				if (fadeLevel / 5800 % 16 != 0) {
					tileDelay = delay + addMessage(strings[68], 1450, -1);
				} else tileDelay = 11600;
				placeTileRange(4, 11, -1, tileDelay, 0);
				addEntry(20, 8, tileDelay, false);
				placeTileRange(12, 8, 1, tileDelay, 0);
			}
			doMoveImage = false;
			flagF2 = true;
		}


		if (fadeLevel / 5800 % 16 == 0 || fadeLevel / 5800 % 16 == 14 || fadeLevel / 5800 % 16 == 15) {
			if (fadeLevel / 5800 % 16 != 0 && isMessageQueueEmpty()) {
				addMessage(strings[67], 1450, -1);
			}
			if (fadeLevel / 750 % 4 == 0) {
				detachEntry(14);
				releaseEntry(13);
				detachEntry(16);
				releaseEntry(15);
				detachEntry(18);
				detachEntry(110);
			} else if (fadeLevel / 750 % 4 == 1) {
				releaseEntry(14);
				detachEntry(13);
				if ((flags[17] & 2) != 2) {
					addEntry(17, 0, 4194303, true);
				}
				releaseEntry(109);
			} else if (fadeLevel / 750 % 4 == 2) {
				releaseEntry(16);
				detachEntry(15);
				if ((flags[18] & 2) != 2) {
					addEntry(18, 0, 4194303, true);
				}

				releaseEntry(110);
			} else if (fadeLevel / 750 % 4 == 3) {
				releaseEntry(16);
				detachEntry(15);
				detachEntry(14);
				releaseEntry(13);
				detachEntry(17);
				detachEntry(109);
			}
			doMoveImage = false;
			flagF2 = true;
		}


		if (doMoveImage) {
			refreshScreen();
			if (isMessageQueueEmpty()) addMessage(new StringBuffer()
					.append(strings[64]).append(' ').append(strings[65]).append('\n')
					.append(strings[91]).toString(), 1450, 0);
			// sweep position bounces back and forth across the board
			int sweep = fadeLevel / 10 % (boardWidth * 2);
			if (sweep > boardWidth) sweep = boardWidth * 2 - sweep;
			for (int i = 0; i < codeLength(31); ++i) {
				int body = i + rangeBounds[62];
				if (bodyIndex[2 + body * 5 + 2] - sparkRange < sweep && bodyIndex[2 + body * 5 + 2] + sparkRange > sweep) {
					addEntry(body, 0, 200, false);
				}
			}
		}
	}

	private static void resetSelection() {
		bulletActive = false;
		ammoCount = -1;
	}

	private static void pruneSparks(int multiplier) {
		for(int i = 0; i < sparkCount; ) {
			int dAlpha = (enemyX[3*i] >> 2) - multiplier;

			if(dAlpha < 0) {
				for(int j = i + 1; j < sparkCount; j++) {
					System.arraycopy(enemyX, 3*j, enemyX, 3*(j - 1), 3);
				}

				sparkCount--;
			} else {
				enemyX[3*i] &= 3;
				enemyX[3*i] |= (dAlpha << 2);

				i++;
			}
		}
	}

	private static void spawnSpark(int x, int y) {
		addSpark(x, y, true, true);
	}

	private static void addSpark(int x, int y, boolean passiveEmission, boolean activeEmission) {
		while(sparkCount >= 24) {
			// Take out the oldest spark
			for(int i = 1; i < sparkCount; i++) {
				System.arraycopy(enemyX, 3*i, enemyX, 3*(i - 1), 3);
			}

			sparkCount--;
		}

		if(sparkCount < 24) {
			int i = sparkCount++;

			// low two bits hold the emission flags, the rest the remaining life
			enemyX[3*i] = (passiveEmission?1:0) | (activeEmission?2:0)
			               | 0x4b0;
			enemyX[3*i + 1] = (x << 8) >> 16;
			enemyX[3*i + 2] = (y << 8) >> 16;
		}
	}

	private static void drawSparkLinks(int x, int y) {
		for(int i = 0; i < sparkCount; i++) {
			drawBurst(x + enemyX[3*i + 1], y + enemyX[3*i + 2]);
		}

		for(int i = 1; i < sparkCount; i++) {
			if((enemyX[3*(i-1)] & 2) != 0 && (enemyX[3*i] & 1) != 0) {
				drawJaggedLine(x + enemyX[3*(i-1) + 1], y + enemyX[3*(i-1) + 2],
				               x + enemyX[3*i + 1],     y + enemyX[3*i + 2]);
			}
		}
	}

	private static void drawBurst(int x, int y) {
		int rays = 2;
		for(int ray = 0; ray < rays; ray++) {
			int angle = (ray * 360) / rays + nextRandom() % 180;
			int radius = 2 + (nextRandom() % 6);
			int endx = x + ((sinTable[angle] * radius) >> 15);
			int endy = y + ((sinTable[(angle + 90) % 360] * radius) >> 15);

			graphics.setColor(pickColor(nextRandom() & 0xff));
			graphics.drawLine(x, y, endx, endy);

			// Branch
			int nCrackles = nextRandom() & 3;
			for(int i = 0; i < nCrackles; i++) {
				int branchRadius = 2 + (nextRandom() % 6);
				int branchAngle = (360 + angle + (nextRandom() % 50) - 25) % 360;
				graphics.setColor(pickColor(nextRandom() & 0xff));
				graphics.drawLine(endx, endy,
				                  endx + ((sinTable[branchAngle] * branchRadius) >> 15),
				                  endy + ((sinTable[(branchAngle + 90) % 360] * branchRadius) >> 15));
			}
		}
	}

	private static void drawJaggedLine(int x1, int y1, int x2, int y2) {
		for(int i = 0; i < 3; i++) {
			int dx1 = (nextRandom() & 7) - 3;
			int dy1 = (nextRandom() & 7) - 3;
			int dx2 = (nextRandom() & 7) - 3;
			int dy2 = (nextRandom() & 7) - 3;

			graphics.setColor(pickColor(nextRandom() & 0xff));
			graphics.drawLine(x1 + dx1, y1 + dy1, x2 + dx2, (y1 + y2) / 2 + dy2);
			graphics.drawLine(x2 + dx2, (y1 + y2) / 2 + dy2, x2 + dx1, y2 + dy1);
		}
	}

	private static int pickColor(int i) {
		switch(i & 3) {
		case 1: return 0xaa77cf;
		case 2: return 0x70cff7;
		case 3: return 0xefa0f7;
		default: return 0xffffff;
		}
	}


	/**
	 * Computes the round's result, shows the result message, and plays the matching
	 * sound and shake.
	 */
	private static void showResult() {
		int iter = baseScore - (cameraShiftY - bonusScore);
		stopAllGroups();
		addTime(iter);
		addScore(iter);
		String pattern = strings[117];
		String rowSummary = replacePlaceholder(pattern, new StringBuffer().append(iter).toString(), 1);
		if (allCellsMatch(6, 1)) {
			dialogId = addMessage(new StringBuffer().append(strings[109]).append('\n').append(rowSummary).toString(), 1450, 0);
			playSound(8, 500, 1);
			autoPlay = true;
			placeTileRange(6, 12, 1, 4194303, 0);
			placeTileRange(1, 12, 1, 4194303, 0);
			addEntry(19, 17, 4194303, true);
			placeTileRange(24, 12, 1, 0, 0);
			placeTileRange(27, 12, 1, 0, 0);
			placeTileRange(25, 13, 1, 0, 0);
			placeTileRange(28, 13, 1, 0, 0);
			placeTileRange(26, 14, 1, 0, 0);
			placeTileRange(29, 14, 1, 0, 0);
			startShake(clockMs, 500, 125, 2);
			return;
		}
		dialogId = addMessage(new StringBuffer().append(strings[107]).append('\n').append(rowSummary).toString(), 1450, 0);
		startShake(clockMs, 250, 125, 2);
		playSound(6, 500, 1);
	}

		/**
		 * @return the delay used for the score screen's tile animations
		 */
		private static int showScoreScreen() {
			int iteration = 1000;
			if (gameOver) {
				return iteration;
			} else {
				bulletCount = clockMs;
				String columnInfo = "\n";
				String rowSummary;
				String footer;
				if (maxDistance < 1000000) maxDistance = 1000000;
				int steps;
				if ((steps = maxDistance / (maxDistance / 10)) == 0) steps = 1;
				for (int i2 = 0; i2 <= steps; ++i2) {
					columnInfo = new StringBuffer().append(columnInfo).append(replacePlaceholder(strings[90], new StringBuffer().append(baseDistance + i2 * (maxDistance / steps)).toString(),  1)).append('\n').toString();
				}
				addScore2(maxDistance);
				String firstDistance = replacePlaceholder(strings[89], new StringBuffer().append(baseDistance).toString(), 1);
				String secondDistance = replacePlaceholder(strings[89], new StringBuffer().append(baseDistance).toString(), 1);
				footer = new StringBuffer().append(firstDistance).append('\n').append(secondDistance).toString();
				rowSummary = replacePlaceholder(strings[110], new StringBuffer().append(maxDistance).toString(), 1);
				iteration += addMessage(new StringBuffer().append(rowSummary).append(columnInfo).append(footer).toString(), 1450, 0);

				maxDistance = 1000000;
				autoPlay = false;
				stopAllGroups();
				playSound(7, 500, 1);
				placeTileRange(6, 0, 0, iteration, 0);
				placeTileRange(1, 0, 0, iteration, 0);
				addEntry(20, 0, iteration, false);
				addEntry(19, 0, iteration, false);
				placeTileRange(17, 8, 1, iteration, 0);
				placeTileRange(18, 8, 1, iteration, 0);
				placeTileRange(24, 8, 0, iteration, 0);
				placeTileRange(27, 8, 0, iteration, 0);
				placeTileRange(25, 9, 0, iteration, 0);
				placeTileRange(28, 9, 0, iteration, 0);
				placeTileRange(26, 10, 0, iteration, 0);
				placeTileRange(29, 10, 0, iteration, 0);
				placeTileRange(9, 12, 1, iteration, 0);
				placeTileRange(10, 12, 1, iteration, 0);
				placeTileRange(11, 12, 1, iteration, 0);
				startShake(bulletCount, iteration, 125, 2);
				return iteration;
			}
		}

		private static void updateMultipliers() {
			if (allCellsMatch(13, 1)) {
				intTableM[0] = 775 * difficulty2;
			} else {
				intTableM[0] = 775;
			}

			if (allCellsMatch(14, 1)) {
				intTableM[1] = 775 * difficulty2;
			} else {
				intTableM[1] = 775;
			}

			if (allCellsMatch(15, 1)) {
				intTableM[2] = 775 * difficulty2;
			} else {
				intTableM[2] = 775;
			}

			if (allCellsMatch(16, 1)) {
				intTableM[4] = 775 * difficulty2;
			} else {
				intTableM[4] = 775;
			}
		}

		/**
		 * Applies an upgrade.
		 * @param offset an offset representing which upgrade to apply
		 */
		private static void applyUpgrade(int offset) {
			if (phase != -1) {
				return;
			}
			int toneVolume = 0, sound = 0, amount = 0;

			if (countCellsOfState(offset, 2) > 0) {
				tryClearRange(offset);
				if (allCellsMatch(offset, 1)) {
					difficulty2++;
					if (difficulty2 > 4) {
						difficulty2 = 5;
						addMessage(strings[80], 1450, 0);
					} else {
						String depth = replacePlaceholder(strings[78], new StringBuffer().append(difficulty2).toString(), 1);
						addMessage(depth, 1450, 0);
					}
					updateMultipliers();
					placeTileRange(offset, 10, -1, 1000, 1);
					sound = 12;
					toneVolume = 128;
				} else {
					amount = countCellsOfState(offset, 1);
					String text = replacePlaceholder(strings[79], new StringBuffer().append(3 - amount).toString(), 1);
					addMessage(text, 1450, 0);
					sound = 21;
					toneVolume = 70;
				}
				if (allCellsMatch(14, 3)
						&& allCellsMatch(13, 3)
						&& allCellsMatch(16, 3)
						&& allCellsMatch(15, 3)) {
					placeTileRange(23, 0, 0, 1000, 1);
					placeTileRange(2, 0, 0, 1000, 1);
				} else if (allCellsMatch(23, 1)) {
					placeTileRange(23, 0, 0, 1000, 0);
					placeTileRange(2, 0, 0, 1000, 0);
				}

				if (!gameOver) {
					if (sound >= 0) {
						playSound(sound, toneVolume, 1);
					}
				}
			}
		}

	private static void drawSlots(int cell, int baseRow) {
		for (int i = 0; i < 3; i++) {
			if (byteTableN[cell] > 0) {
				releaseEntry(baseRow + i);
				byteTableN[cell]--;
			} else if (byteTableN[cell + 1] > 0) {
				addEntryPlain(baseRow + i, 0, 4194303);
				byteTableN[cell + 1]--;
			} else {
				detachEntry(baseRow + i);
			}
		}
	}

	private static void endLevel(boolean showResult) {
		writeCode(6, hintCost);
		writeCode(1, hintCost);
		if (showResult) {
			releaseEntry(phase + 114);
			releaseEntry(phase + 131);
			showResult();
			if (phase == 4) {
				if (allCellsMatch(12, 1))
					addEntry(20, 0, 4194303, true);
				else
					addEntry(20, 0, 1000, false);
				addEntry(19, 0, 1000, false);
			}
		} else {
			playSound(27, 500, 1);
			addMessage(strings[108], 1450, -1);
			if (phase == 3) {
				placeTileRange(18, 0, 0, 500, 0);
				placeTileRange(17, 0, 0, 500, 0);
			}
		}
		if (phase == 4) {
			addEntry(20, 0, 500, false);
			addEntry(19, 0, 500, false);
		}
		drawSlots(0, 90);
		drawSlots(2, 93);
		drawSlots(4, 96);
		drawSlots(6, 99);
		drawSlots(8, 87);
		if (!gameOver)
			applyFlagEffects();
		if (allCellsMatch(4, 3)) {
			placeTile(4, 11, -1);
			addEntry(20, 8, 4194303, true);
		}
		phase = -1;
		baseScore = -1;
		bonusScore = -1;
		cameraShiftY = -1;
		bitset = -1;
	}

	private static void advanceLevel() {
		baseScore += 8312;
		cameraShiftY += 1312;
		String pattern = strings[115];
		String rowSummary = replacePlaceholder(pattern, "8", 1);
		addMessage(rowSummary, 1450, 0);
	}
}
