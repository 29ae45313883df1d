package game2;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixels;
    public static int frameCounter;
    public static int channelCount;
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int cameraY3;
    public static int angleCache;
    public static Image[] images = new Image[93];
    public static int menuSelection = 0;
    public static int cachedFontFrame;
    public static int lastKey2;
    public static int level2 = -1;
    public static int menuIndex2 = -1;
    public static int idleTime;
    public static int frameDelta;
    public static int cursorY2;
    public static int fuel;
    public static int lives;
    public static int averageDelta;
    public static byte[] settings;
    public static int[] colorTable;
    public static int colorIndex;
    public static Hashtable cache = null;
    public static String[] strings = new String[144];
    public static boolean[] unlockFlags = new boolean[110];
    public static int menuIndex = 0;
    public static Graphics graphics;
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int bossTimer;
    public static int difficulty;
    public static int cursorIndex;
    public static int bonusCount;
    public static int comboCount;
    public static int itemCount;
    public static int bombCount;
    public static int rowStep;
    public static int visibleRows;
    public static int columnStep;
    public static String[] levelNames;
    public static int lastCharTime;
    public static int editScroll;
    public static int editVisible;
    public static int editCount;
    public static int dropCount;
    public static int abilityLevel;
    public static int actionCount;
    public static int actionLimit;
    public static String[] errorTexts;
    public static int pageSize;
    public static int lineCount;
    public static int dialogMax;
    public static String[] messages = new String[100];
    public static int attackPower;
    public static int bonusTimer;
    public static boolean shakeActive;
    public static int ammo;
    public static int dialogHeight;
    public static int[] enemyX;
    public static boolean bulletActive;
    public static int ammoCount;
    public static boolean allUnlocked;
    public static int flashTime;
    public static byte[] byteTableN;
    public static boolean busy;
    public static int leaveTime;
    public static int dialogId;
    public static short[] cardIndices;
    public static int cardCount;
    public static int phase;
    public static int baseScore;
    public static int bonusScore;
    public static int cameraShiftY;
    public static int bgType;
    public static int bgTimer;
    public static boolean recordSet;
    public static boolean resultsShown;
    public static boolean firstUpdate;
    public static byte[] animFrames;
    public static byte[] byteTableP;
    public static byte[] byteTableQ;
    public static byte[] byteTableR;
    public static int busyTime;
    public static int bonusAmount;
    public static int lastSound;
    public static int firstPick;
    public static int secondPick;
    public static int dialogState;
    public static boolean dirty;
    public static int difficulty2;
    public static int countdown2;
    public static int bonusFlag;
    public static int bonusMode;
    public static int beatIndex;
    public static int beatTime;
    public static int beatDelay;
    public static int dragFromX;
    public static int dragFromY;
    public static int dragToX;
    public static int dragToY;
    public static int bonusY;
    public static int dragY;
    public static boolean dragging;
    public static int moveDir;
    public static int moveAmount;
    public static int direction;
    public static boolean bonusActive;
    public static int keyCount1;
    public static int keyCount2;
    public static int keyCount3;
    public static int holdCount;
    public static int clickCount;
    public static int bitset;
    public static boolean dirty2;
    public static int marginX;
    public static int baseDistance;
    public static int bestScore;
    public static int maxDistance;
    public static int levelWidth;
    public static byte[] flags;
    public static short[] bodyIndex;
    public static short[] rangeBounds;
    public static boolean gameOver;
    public static int attemptCount;
    public static int[] cameraConfig;
    public static int[] entityHealth;
    public static int levelCount;
    public static int currentIndex;
    public static int gameState;
    public static int[] counters;
    public static int playCount;
    public static int penaltyCount;
    public static int clockMs;
    public static boolean autoPlay;

    private static void updateGame(int delta) {
        if (gameState == 1500) {
            tickAnimation(delta);
            return;
        }
        if (ammo > 0) refreshScreen();
        ammo = -1;
        firstUpdate = false;
        if (shakeActive) updateShake();
        if (ammoCount >= 0) ammoCount -= delta;
        if (bulletActive && ammoCount < 0) {
            bulletActive = false;
            ammoCount = -1;
        }
        if (bulletActive) pruneSparks(delta);
        if (clockMs - bgTimer > 7500 && bgTimer != -1) {
            detachEntry(84 + bgType);
            detachEntry(125 + bgType);
            bgTimer = -1;
        }
        if (
            cameraConfig[0] < -10000
            || cameraConfig[0] > 75536
            || cameraConfig[1] < -10000
            || cameraConfig[1] > 128784
        ) {
            cameraConfig[0] = 62208;
            cameraConfig[1] = 105984;
            cameraConfig[2] = 0;
            cameraConfig[3] = 0;
            cameraConfig[4] = 0;
            resetIntroState();
        }
        if (cameraConfig[0] > 59392) {
            int py = cameraConfig[1] * 256 >> 8;
            for (int row = 0; row < codeLength(24); row++) {
                int idxA = row + rangeBounds[48];
                int idxB = row + rangeBounds[50];
                int idxC = row + rangeBounds[52];
                if (bodyIndex[2 + idxA*5+2] - getSpriteHeight(bodyIndex[97])/2 <<8 < py
                        && bodyIndex[2 + idxA*5+2] + getSpriteHeight(bodyIndex[97])/2 <<8 > py) {
                    addEntry(idxC, 24, 401, false);
                    addEntry(idxB, 24, 201, false);
                    addEntry(idxA, 24, 101, false);
                }
            }
        }
        if (cameraConfig[0] < 6144) {
            int py = cameraConfig[1] * 256 >> 8;
            for (int row = 0; row < codeLength(27); row++) {
                int idxA = row + rangeBounds[54];
                int idxB = row + rangeBounds[56];
                int idxC = row + rangeBounds[58];
                if (bodyIndex[2 + idxA*5+2] - getSpriteHeight(bodyIndex[97])/2 <<8 < py
                        && bodyIndex[2 + idxA*5+2] + getSpriteHeight(bodyIndex[97])/2 <<8 > py) {
                    addEntry(idxC, 24, 401, false);
                    addEntry(idxB, 24, 201, false);
                    addEntry(idxA, 24, 101, false);
                }
            }
        }
        if (dragging) {
            if (moveDir == -1) {
                if (cameraConfig[1] > dragToY) {
                    bonusY -= (moveAmount * 256 + 0 >> 8) * delta / 100;
                    cameraConfig[1] = bonusY;
                    int[] CONFIG = cameraConfig;
                    cameraConfig[3] = 0;
                    CONFIG[2] = 0;
                } else {
                    cameraConfig[0] = dragToX;
                    cameraConfig[1] = dragToY;
                    int[] CONFIG = cameraConfig;
                    cameraConfig[3] = 0;
                    CONFIG[2] = 0;
                    dirty = false;
                    dragging = false;
                    addObject(0, dragToX, dragToY, 2500, 1, 101, false);
                }
            } else if (clockMs - dragY < 1000) {
                // eased move from the drag start to its target over one second
                int t = ((clockMs - dragY) << 8) / 1000;
                int angle = t - 128;
                int sign;
                if (angle >= 0) {
                    sign = 1;
                } else {
                    sign = -1;
                }
                int amp = absoluteValue(angle);
                int base = amp - ((amp * amp >> 7) - amp);
                int shaped = base * sign;
                shaped += 128;
                int nx = ((dragToX - dragFromX) * shaped >> 8) + dragFromX;
                int ny = ((dragToY - dragFromY) * shaped >> 8) + dragFromY;
                cameraConfig[0] = nx;
                cameraConfig[1] = ny;
                int[] CONFIG = cameraConfig;
                cameraConfig[3] = 0;
                CONFIG[2] = 0;
            } else {
                cameraConfig[0] = dragToX;
                cameraConfig[1] = dragToY;
                int[] CONFIG = cameraConfig;
                cameraConfig[3] = 0;
                CONFIG[2] = 0;
                dirty = false;
                dragging = false;
                addObject(0, dragToX, dragToY, 2500, 1, 101, false);
            }
        }
        if (busyTime < 0) {
            if (busy)
                refreshSlots(byteTableQ);
            else {
                if (phase == 1 || phase == 3)
                    refreshSlots(byteTableR);
                else if (phase == -1) refreshSlots(byteTableP);
            }
            busyTime = -1;
        } else {
            busyTime -= delta;
        }
        if (beatDelay > 350 && beatIndex == 0) {
            beatDelay = 50000;
            beatTime = clockMs;
        } else {
            if (phase == -1 && bonusMode == 1 && bonusActive) {
                if (clockMs - bonusAmount > 600)
                    showNumber(lastSound);
                else {
                    int frac = ((clockMs - bonusAmount) << 8) / 600;
                    showNumber(lastSound * frac >> 8);
                }
            }
            int elapsed;
            if ((elapsed = clockMs - beatTime) > beatDelay) {
                beatIndex = beatIndex + bonusMode & 3;
                beatTime = clockMs - elapsed % beatDelay;
                beatDelay = beatDelay * 300 >> 8;
            }
            int slot = 166;
            for (int k = 0; k < 4; k++) {
                if (beatIndex == k)
                    releaseEntry(slot);
                else
                    detachEntry(slot);
                slot++;
            }
        }
        if (phase != -1) {
            baseScore -= delta;
            if (baseScore < 0) {
                stopAllGroups();
                if (phase == 2) {
                    applyStageBonus(9, keyCount1);
                    applyStageBonus(10, keyCount2);
                    applyStageBonus(11, keyCount3);
                }
                endLevel(false);
            } else {
                if (baseScore / 4000 % 2 == 0 && baseScore > 11000)
                    showTimedMessageWithHint(baseScore, bitset);
                else if (baseScore <= 11000) {
                    showTimedMessage(baseScore, 0);
                } else
                    showTimedMessage(baseScore, -1);
            }
        } else {
            if (countdown2 != -1) {
                countdown2 -= delta;
                showNumber(countdown2 / 1000);
                if (countdown2 < 0) {
                    if (countCellsOfState(9, 1) <= 0)
                        placeTileRange(9, 2, 0, 500, 0);
                    if (countCellsOfState(10, 1) <= 0)
                        placeTileRange(10, 2, 0, 500, 0);
                    if (countCellsOfState(11, 1) <= 0)
                        placeTileRange(11, 2, 0, 500, 0);
                    bonusFlag = 1;
                    countdown2 = -1;
                    if (!gameOver && isMessageQueueEmpty())
                        addMessage(replacePlaceholder(strings[75], new StringBuffer().append(bestScore).toString(),
                                                      1),
                                   1450, 0);
                }
            }
        }
        if (busy) {
            while (clockMs > leaveTime + 100) {
                dialogId++;
                leaveTime += 100;
                if (isMessageQueueEmpty()) addMessage(strings[118], 1450, 0);

                if (dialogId <= cardCount) {
                    pickLockedItem();
                    continue;
                }
                if (dialogId <= cardCount * 2) {
                    flipRow();
                    continue;
                }
                if (dialogId <= cardCount * 3) {
                    pickLockedItem();
                    continue;
                }
                if (dialogId <= cardCount * 4) {
                    flipRow();
                    continue;
                }
                if (dialogId <= cardCount * 5) {
                    pickLockedItem();
                    continue;
                }
                if (dialogId <= cardCount * 6 - 1) {
                    flipRow();
                    continue;
                }
                int soundId = -1, extra = 1000;
                for (int slot = 0; slot < codeLength(6); slot++) {
                    if (flags[114 + slot] == 1) {
                        for (int idx = 0; idx < cardCount; idx++) {
                            if (cardIndices[idx] == 114 + slot) {
                                clearMessages();

                                phase = slot;
                                addEntryPlain(114 + slot, 0, 4194303);
                                addEntryPlain(131 + slot, 0, 4194303);

                                int byteIndex = 0;
                                for (int cell = 13; cell <= 16; cell++) {
                                    byteTableN[byteIndex++] = (byte) countCellsOfState(cell, 1);
                                    byteTableN[byteIndex++] = (byte) countCellsOfState(cell, 2);
                                    flagRange(cell, 0);
                                }
                                byteTableN[8] = (byte) countCellsOfState(4, 1);
                                byteTableN[9] = (byte) countCellsOfState(4, 2);
                                detachEntry(20);
                                flagRange(4, 0);

                                if (phase == 2) {
                                    keyCount1 = readCount(9);
                                    keyCount2 = readCount(10);
                                    keyCount3 = readCount(11);
                                    writeCodeTiles(20, animFrames[8 - countCellsOfState(9, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(21, animFrames[8 - countCellsOfState(11, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(22, animFrames[8 - countCellsOfState(10, 3)], 4,
                                                   1000, 1);
                                    baseScore = 84311;
                                    cameraShiftY = 84311;
                                    bonusScore = 70999;
                                    soundId = 29;
                                    bitset = 140;
                                } else if (phase == 0) {
                                    flagRange(20, 0);
                                    flagRange(21, 0);
                                    flagRange(22, 0);
                                    placeItem(13, 6, 4194303, true);
                                    placeItem(14, 7, 4194303, true);
                                    direction = 0;
                                    baseScore = 108061;
                                    cameraShiftY = 108061;
                                    bonusScore = 90999;
                                    soundId = 30;
                                    bitset = 139;
                                } else if (phase == 4) {
                                    flagRange(20, 0);
                                    flagRange(21, 0);
                                    flagRange(22, 0);
                                    addEntry(20, 6, 4194303, true);
                                    addEntry(19, 7, 4194303, true);
                                    baseScore = 84311;
                                    cameraShiftY = 84311;
                                    bonusScore = 70999;
                                    soundId = 32;
                                    bitset = 141;
                                } else if (phase == 3) {
                                    baseScore = 108061;
                                    cameraShiftY = 108061;
                                    bonusScore = 90999;
                                    placeTileRange(17, 8, 1, 4194303, 0);
                                    placeTileRange(18, 11, -1, 4194303, 0);
                                    placeTileRange(15, 10, -1, 4194303, 0);
                                    placeTileRange(16, 10, -1, 4194303, 0);
                                    soundId = 28;
                                    bitset = 143;
                                } else if (phase == 1) {
                                    holdCount = -1;
                                    clickCount = 0;
                                    pickRandomBonus();
                                    baseScore = 60561;
                                    cameraShiftY = 60561;
                                    bonusScore = 50999;
                                    soundId = 31;
                                    bitset = 142;
                                }
                                if (bitset != -1) {
                                    extra += addMessage(
                                        new StringBuffer()
                                            .append(strings[119])
                                            .append('\n')
                                            .append(strings[bitset])
                                            .toString(), 1450,
                                        -1);

                                    baseScore += extra;
                                    bonusScore += extra;
                                    cameraShiftY += extra;
                                    startShake(clockMs, extra, 125, 2);
                                }
                                busy = false;
                                if (!gameOver && soundId != -1) {
                                    stopAllGroups();
                                    playSound(soundId, 500, 0);
                                }
                                break;
                            }
                        }
                    }
                }
                busy = false;
                addObject(0, 23680, 37248, 2500, 0, extra, false);
            }
        }
        updateScroll(delta);
    }

    private static int readCount(int i) {
        int count;
        if (allCellsMatch(i, 2))
            count = -1;
        else
            count = readCode(i);

        flagRange(i, 0);
        return count;
    }

    private static void stopStage() {
        if (phase != -1 || busy) endLevel(false);
        if (entityHealth[0] > 0) entityHealth[0] = -1;

        busy = false;
        if (bonusActive) {
            bonusActive = false;
            for (int flagIndex = 111; flagIndex <= 113; flagIndex++)
                if ((flags[flagIndex] & 2) == 2) detachEntry(flagIndex);
        }
        countdown2 = -1;
        flagRange(9, 0);
        flagRange(10, 0);
        flagRange(11, 0);
        resetProgress();
        stopAllGroups();
        startShake(clockMs, 1000, 50, 2);
        resetSelection();
        refreshItems();
        playSound(25, 500, 1);
    }

    private static void drawHud(int state, int x, int y) {
        if (state == 7) {
            if (clockMs < flashTime + 100 + 1) {
                graphics.setColor(16777215);
                graphics.fillRect(marginX, getFontHeight(8192) + 4, levelWidth, 320);
            }
            return;
        }
        if (state < 3 && bulletActive) drawSparkLinks(x, y);
    }

    private static void resetScreen() {
        stopAllGroups();
        playSound(0, 200, 0);
    }

    private static void playTrack(boolean alt) {
        if (alt)
            playSound(19, 50, 1);
        else
            playSound(20, 50, 1);
    }

    private static void initGame() {
        loadStrings(4);
        loadSoundGroup(1);
        loadStrings(2);
        resetTimer();
        stopShake();
        enemyX = new int[72];
        resetSelection();
        resetIntroState();
        firstUpdate = true;
        dirty = false;
        difficulty2 = 1;
        bonusFlag = 1;
        countdown2 = -1;
        counters[1] = 0;
        counters[0] = 1;
        initTables();
        animFrames = loadByteBlock(0, 8131, 11, (byte[]) null);
        byteTableP = loadByteBlock(0, 8142, 10, (byte[]) null);
        byteTableQ = loadByteBlock(0, 8152, 16, (byte[]) null);
        byteTableR = loadByteBlock(0, 8168, 10, (byte[]) null);
        cardIndices = new short[5];
        beatIndex = 0;
        bonusMode = 1;
        beatDelay = 50000;
        beatTime = clockMs - 1;
    }

    private static void resetState() {
        firstPick = -1;
        secondPick = -1;
        cardCount = 0;
        busy = false;
        dragging = false;
        dialogHeight = 0;
        fadeOutLayer(7);
        fadeOutLayer(6);
        fadeOutLayer(5);
        fadeOutLayer(4);
        fadeOutLayer(3);
        fadeOutLayer(2);
        fadeOutLayer(1);
        fadeOutLayer(0);
        stopGroupIfReady(1);
        loadSoundGroup(0);
        resetScreen();
    }

    private static void initMenu() {
        stopGroupIfReady(0);
    }

    private static void handleKeys(int keys) {
        if (gameState == 4) {
            gameState = 2;
            showMessage(-1, 1);
        }
        if (gameState == 3 && resultsShown && isKeyInSet(keys, 103)) {
            resultsShown = false;
            clearMessages();
            return;
        }
        if (isKeyInSet(keys, 103)) startFadeOut();
        if (isKeyInSet(keys, 99)) {
            shiftRange(3, -1);
            shiftRange(0, -1);
        } else if (isKeyInSet(keys, 101)) {
            shiftRange(3, 1);
            shiftRange(0, 1);
        }
        if (isKeyInSet(keys, 131095)) {
            if (autoPlay) applySwipe(0);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131097)) {
            if (autoPlay) applySwipe(1);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131099)) {
            if (autoPlay) applySwipe(2);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131101)) {
            if (autoPlay) applySwipe(3);
            playSound(24, 128, 1);
        }
    }

    private static void handleFire(int keys) {
        if (isKeyInSet(keys, 103))
            if (gameState != 3) showMessage(-1, 1);
    }

    private static void resetPlayers() {
        dirty = false;
        counters[0] = 1;
        for (int slot = 0; slot < attemptCount; slot++) {
            cameraConfig[slot * 9] = 62208;
            cameraConfig[slot * 9 + 1] = 105984;
            int[] CONFIG = cameraConfig;
            cameraConfig[slot * 9 + 3] = 0;
            CONFIG[slot * 9 + 2] = 0;
            cameraConfig[slot * 9 + 4] = 0;
        }
        attemptCount = 1;
        dirty2 = true;
        flashTime = -1;
        resetIntroState();
        gameOver = false;
        int rnd, bgPick;
        bgType = bgPick = ((rnd = nextRandom()) >> 8) % 3;
        bgTimer = -1;
    }

    private static void saveGame() {
        try {
            writeByteValue(12);
            if (allCellsMatch(6, 3)) flagRange(6, 1);
            dataOut.writeInt(readCode(6));
            for (int slot = 13; slot <= 16; slot++) writeByteValue(slot);
            dataOut.writeByte((byte) difficulty2);
            dataOut.writeByte((byte) counters[0]);
            dataOut.writeByte((byte) counters[1]);
        } catch (Exception ex) {
        }
    }

    private static void restoreGame(boolean fresh) {
        try {
            resetLevel();
            setCurrentBody(0);
            resetPlayers();
            if (!fresh) {
                readLevelRow(12);
                if (allCellsMatch(12, 1)) {
                    flagRange(4, 1);
                    addEntry(20, 0, 4194303, true);
                }
                int readInt = dataIn.readInt();
                writeCode(6, readInt);
                writeCode(1, readInt);
                for (int slot = 13; slot <= 16; slot++) readLevelRow(slot);
                if (allCellsMatch(13, 1) && allCellsMatch(14, 1) && allCellsMatch(15, 1) && allCellsMatch(
                        16, 1)) {
                    flagRange(23, 1);
                    flagRange(2, 1);
                }
                difficulty2 = dataIn.readByte();
                byte firstByte = dataIn.readByte();
                counters[0] = firstByte;
                byte secondByte = dataIn.readByte();
                counters[1] = secondByte;
                updateMultipliers();
            } else {
                baseDistance = 0;
                maxDistance = 1000000;
                bestScore = 0;
                recordSet = false;
                difficulty2 = 1;
            }
            resetProgress();
            stopShake();
            writeCode(19, 5);
            phase = -1;
            bonusActive = false;

            if (allCellsMatch(6, 1)) {
                allUnlocked = true;
                placeTileRange(6, 12, 1, 4194303, 0);
                placeTileRange(1, 12, 1, 4194303, 0);
                addEntry(19, 17, 4194303, true);

            } else {
                allUnlocked = false;
            }
            bitset = -1;
            dialogState = -1;
            bonusFlag = 1;
            countdown2 = -1;
            beatIndex = 0;
            bonusMode = 1;
            beatDelay = 50000;
            beatTime = clockMs - 1;
            busyTime = -1;
            resultsShown = false;

        } catch (Exception ex) {
        }
    }

    private static void showResults() {
        String nl = "\n";
        int zero = 0;
        int factor = 1 + countCellsOfState(5, 3);
        String text;
        int total;
        if (countCellsOfState(5, 3) == 0) {
            text = new StringBuffer()
                .append(nl)
                .append(replacePlaceholder(strings[133],
                                           new StringBuffer().append(bestScore).toString(), 1))
                .append('\n')
                .toString();
            total = bestScore;

        } else {
            total = bestScore * factor;
            String headerLine = new StringBuffer()
                .append(nl)
                .append(replacePlaceholder(strings[133],
                                           new StringBuffer().append(bestScore).toString(), 1))
                .toString();
            String bodyLine = new StringBuffer()
                .append(headerLine)
                .append('\n')
                .append(replacePlaceholder(strings[74], new StringBuffer().append(factor).toString(),
                                           1))
                .toString();
            text = new StringBuffer()
                .append(bodyLine)
                .append('\n')
                .append(replacePlaceholder(strings[133], new StringBuffer().append(total).toString(),
                                           1))
                .append('\n')
                .toString();
        }
        bestScore = 0;
        flagRange(5, 0);

        String suffix;
        if (penaltyCount > 0)
            suffix = new StringBuffer().append(text).append(strings[88]).append('\n').toString();
        else
            suffix = text;
        stopAllGroups();
        if (playCount <= 1 && penaltyCount <= 0) {
            if (currentIndex >= levelCount - 1)
                playSound(10, 200, 1);
            else
                playSound(9, 200, 1);
            addMessage(new StringBuffer()
                           .append(strings[87])
                           .append('\n')
                           .append(levelNames[currentIndex])
                           .append('\n')
                           .append(replacePlaceholder(strings[90],
                                                      new StringBuffer()
                                                          .append(baseDistance)
                                                          .toString(), 1))
                           .append(suffix)
                           .append(replacePlaceholder(strings[89],
                                                      new StringBuffer()
                                                          .append(total + baseDistance)
                                                          .toString(), 1))
                           .toString(), 1450,
                       0);
        } else {
            playSound(9, 200, 1);
            if (penaltyCount > 0)
                addMessage(new StringBuffer()
                               .append(strings[88])
                               .append('\n')
                               .append(levelNames[currentIndex])
                               .append('\n')
                               .append(replacePlaceholder(strings[90],
                                                          new StringBuffer()
                                                              .append(baseDistance)
                                                              .toString(), 1))
                               .append(suffix)
                               .append(replacePlaceholder(strings[89],
                                                          new StringBuffer()
                                                              .append(total + baseDistance)
                                                              .toString(), 1))
                               .toString(), 1450,
                           0);
            else
                addMessage(new StringBuffer()
                               .append(strings[92])
                               .append('\n')
                               .append(levelNames[currentIndex])
                               .append('\n')
                               .append(replacePlaceholder(strings[90],
                                                          new StringBuffer()
                                                              .append(baseDistance)
                                                              .toString(), 1))
                               .append(suffix)
                               .append(replacePlaceholder(strings[89],
                                                          new StringBuffer()
                                                              .append(total + baseDistance)
                                                              .toString(), 1))
                               .toString(), 1450,
                           0);
        }
        addScore(total);
        resultsShown = true;
    }

}
