package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] workInts;
    public static int readPos;
    public static int readLength;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] pngData = new byte[17786];
    public static int pngLength;
    public static int pngOffset;
    public static int chunkLength;
    public static byte[] pngWork = new byte[17786];
    public static Image[] images = new Image[93];
    public static int loadedCount = 0;
    public static int loadStep = 0;
    public static int loadTotal = 0;
    public static int scale = 1;
    public static boolean[] slotFlags;
    public static VolumeControl volumeControl;
    // Player events are ignored.
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static int soundIndex;
    public static int level2;
    public static int lastKey2 = -1;
    public static int lastSound = -1;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 240;
    public static int clipHeight = 320;
    public static int frameCount;
    public static int cameraY4;
    public static int posX;
    public static int posY;
    public static boolean blink;
    public static int cursorY2;
    public static int startTime;
    public static int elapsedTime;
    public static int pauseTime;
    public static int lastTick;
    public static byte[] settings;
    public static short[] frameOffsets;
    public static boolean animating;
    public static byte lastSetting;
    public static boolean flagB;
    public static String[] strings = new String[144];
    public static int[] intStats = new int[20];
    public static boolean[] unlockFlags = new boolean[110];
    public static boolean[] buttonHeld = new boolean[20];
    public static int menuIndex = 0;
    public static boolean keyActivity;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean painted;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean paused2;
    public static boolean inGame;
    public static boolean soundEnabled;
    public static boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static GameApp app;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int bonusLevel;
    public static Object lock = new Object();
    public static boolean flagQ;
    public static boolean exitRequested;
    public static boolean demoMode;
    public static boolean backdropReady;
    public static boolean flagU;
    public static boolean flagV;
    public static int bossTimer;
    public static String dataString;
    public static int[] fStats = new int[5];
    public static int[] gStats = new int[5];
    public static int[] hStats = new int[8];
    public static int difficulty;
    public static int cursorIndex;
    public static int bonusCount;
    public static int comboCount;
    public static int labelIndex;
    public static int columnOffset;
    public static int ammo;
    public static int bombCount;
    public static int listIndex;
    public static int visibleRows;
    public static String[] levelNames;
    public static int editIndex;
    public static int editMode;
    public static int endTicks;
    public static int lastCharTime;
    public static byte byteMode;
    public static int editScroll;
    public static int editVisible;
    public static int editCount;
    public static int dropCount;
    public static byte[] byteTableK;
    public static byte[] byteTableL;
    public static int abilityLevel;
    public static int actionCount;
    public static int dialogMax;
    public static int maxScroll;
    public static String[] textLines = new String[100];
    public static int introStep;
    public static int introTimer;
    public static int arcCount;
    public static int dialogY;
    public static int attackPower;
    public static String pendingText;
    public static int startupStage;
    public static int gameMode;
    public static int levelId;
    public static int checkpointId;
    public static int scoreValue;

    public final void keyPressed(int value) {
        bonusLevel = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }

        boolean skip = false;
        if (value + 50 >= 110) skip = true;
        if (value < -50) skip = true;
        if (skip) return;

        keyActivity = true;
        if (menuIndex >= 19) {
            resetItemFlags();
        }
        value += 50;
        intStats[menuIndex] = value;
        buttonHeld[menuIndex] = true;
        menuIndex++;
    }

    public final void keyReleased(int value) {
        boolean skip = false;
        if (value + 50 >= 110) skip = true;
        if (value < -50) skip = true;
        if (skip) return;

        keyActivity = true;
        if (menuIndex >= 19) {
            resetItemFlags();
        }
        value += 50;
        intStats[menuIndex] = value;
        buttonHeld[menuIndex] = false;
        menuIndex++;
    }

    private static void dispatchKeys() {
        for (int i = 0; i < menuIndex; i++) {
            int value = intStats[i];
            if (buttonHeld[i]) {
                unlockFlags[value] = true;
                if (!inGame) {
                    handleKey(value);
                } else {
                    handleInput(value);
                }
            } else if (unlockFlags[value]) {
                unlockFlags[value] = false;
                if (inGame) {
                    finishInput(value);
                }
            }
        }
        menuIndex = 0;
    }

    // Values below 65536 name a single key; larger ones hold a count in the
    // high half and a table offset in the low half.
    private static boolean isKeyInSet(int key, int setRef) {
        if (setRef < 65536) {
            boolean result = false;
            if (key == setRef) result = true;
            return result;
        }
        int count = setRef >> 16;
        int offset = setRef & 0xFFFF;
        for (int i = 0; i < count; i++) {
            if (frameOffsets[offset + i] == key) {
                return true;
            }
        }
        return false;
    }

    private static int keyToDigit(int key) {
        int digit = key - 98;
        if (digit >= 0 && digit <= 9) return digit;
        return -1;
    }

    private void requestRepaint() {
        painted = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        lastKey2 = -1;
        if (!repaintRequested) return;
        repaintRequested = false;
        graphics = g;
        renderScreen();
        painted = true;
    }

    private static void waitForPaint() {
        if (!painted) return;
        flagO = false;
        soundEnabled = true;
        instance.requestRepaint();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (painted) break;
        }
        soundEnabled = false;
        flagP = true;
    }

    private static void initOnce() {
        if (animating) return;
        startFrameTimer();
        loadOptions();
        loadStrings(1);
        animating = true;
        resetFlags();
        initGame2();
    }

    public final void run() {
        animating = false;
        actionCount = -1;
        painted = true;
        loadSoundHeader();
        initOnce();
        paused2 = false;
        inGame = false;
        soundEnabled = false;
        flagO = false;
        flagP = true;
        flagB = false;
        flagN = false;
        updateMenu2();
        resetItemFlags();

        while (true) {
            if (gameThread == null) break;
            flagQ = false;
            while (flagN) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) return;
            }
            updateFrameTimer();
            dispatchKeys();
            if (gameThread == null) break;
            if (inGame) {
                if (!updateFrame()) {
                    if (gameThread == null) break;
                    releaseLevel();
                    resetFrameTimer();
                    paused2 = false;
                    inGame = false;
                    flagP = true;
                    flagO = false;
                    updateMenu2();
                    resetItemFlags();
                }
            } else if (!updateView()) {
                if (gameThread == null) break;
                flagO = false;
                flagP = true;
                inGame = true;
                if (!paused2) {
                    clearMessage();
                    resetFrameTimer();
                    paused2 = true;
                    initNewGame();
                } else if (pendingText != null) {
                    layoutWrappedText(arcCount, pendingText, dialogY, attackPower, false);
                }
                resetItemFlags();
            }
            if (gameThread == null) break;
            if (!flagO) {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
                boolean readyForSleep = (!inGame & flagQ);
                boolean idleLong = (bonusLevel + 10000) < (int) System.currentTimeMillis();
                if (readyForSleep & idleLong) {
                    synchronized (lock) {
                        try {
                            lock.wait(10000L);
                        } catch (Exception e) {
                            bonusLevel = (int) System.currentTimeMillis();
                        }
                    }
                }
                continue;
            }
            instance.requestRepaint();
            while (true) {
                keyActivity = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
                if (painted && (!keyActivity)) break;
            }
            flagO = false;
            boolean readyForSleep = (!inGame & flagQ);
            boolean idleLong = (bonusLevel + 10000) < (int) System.currentTimeMillis();
            if (readyForSleep & idleLong) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        bonusLevel = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void stop2() {
        gameThread = null;
        stopAllGroups();
        saveOptions();
        saveResourceCache();
    }

    private static void stopPlayer() {
        app.quit();
    }

    private static void resetState2() {
        stopAllGroups();
        inGame = false;
        flagP = true;
        updateMenu2();
    }

    private static void resetFlags() {
        demoMode = true;
        ammo = -1;
        flagU = false;
        flagV = false;
        labelIndex = -1;
        bombCount = -1;
        backdropReady = false;
        editCount = 1;
    }

    private static void updateMenu2() {
        if (demoMode) {
            loadSprite(10);
            loadStrings(3);
            settings[0] = 0;
            startDialog(23);
            return;
        }
        visibleRows = (320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
        exitRequested = false;
        resetMenuDepth();
        if (paused2) {
            if (bombCount != -1) {
                pushMenu(bombCount);
                bombCount = -1;
            } else {
                pushMenu(16);
            }
            stopAllGroups();
            return;
        }
        loadStrings(0);
        if (!flagV) {
            loadCheckpoint();
            flagV = true;
        }
        pushMenu(14);
        if (ammo != -1) {
            pushMenu(ammo);
            ammo = -1;
        }
    }

    private static void clearMessage() {
        dataString = null;
    }

    private static boolean updateView() {
        if (demoMode) {
            if (!backdropReady) {
                if (!flagU) {
                    resetIntro();
                    flagU = true;
                }
                flushPendingSound();
            }
            flagO = true;
            return true;
        }
        if (exitRequested) return false;
        while (columnOffset > cursorIndex) {
            columnOffset--;
        }
        while (columnOffset + visibleRows <= cursorIndex) {
            columnOffset++;
        }
        if (comboCount == 0) {
            getFontHeight(512);
            getFontHeight(0);
        } else if (comboCount == 3) {
            while (editScroll > editIndex) {
                editScroll--;
            }
            while ((editScroll + editVisible) <= editIndex) {
                editScroll++;
            }
            getFontHeight(0);
            getFontHeight(512);
        }
        flagO = true;
        return true;
    }

    private static boolean startDialog(int itemIndex) {
        short type = frameOffsets[329 + (itemIndex << 2) + 1];
        if ((!backdropReady) && (type == 1)) {
            backdropReady = true;
            bossTimer = itemIndex;
            dataString = replacePlaceholder(strings[37], strings[frameOffsets[329 + (itemIndex << 2) + 3]], 1);
            layoutWrappedText(512, dataString, 236, 320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4), false);
            abilityLevel = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int itemIndex, int option) {
        short type = frameOffsets[329 + (itemIndex << 2)];
        short p1 = frameOffsets[329 + (itemIndex << 2) + 1];
        if (type == 1 && option == 1) pushMenu(p1);
        if (type == 4 && option == 1) {
            settings[p1] = (byte) (1 - settings[p1]);
            saveOptions();
            if (p1 == 0) stopAllGroups();
        }
        if (type == 5) {
            if (option == 1) adjustVolume(p1, 100);
            if (option == 2) adjustVolume(p1, 1);
            if (option == 3) adjustVolume(p1, -1);
            if (p1 == 0) {
                if (settings[p1] == 0) stopAllGroups();
            }
            saveOptions();
        }
        if (type == 2 && option == 1) {
            if (!startDialog(itemIndex)) return;
            handleCommand(itemIndex);
        }
        if (type == 3 && option == 1) {
            if (!startDialog(itemIndex)) return;
            handleKeyAction(itemIndex);
        }
    }

    private static void handleCommand(int command) {
        if (command == 24) exitRequested = true;
        if (command == 19) stopPlayer();
        if (command == 26) popMenu();
        if (command == 27) {
            activateItem(bossTimer, 1);
            backdropReady = false;
        }
        if (command == 28) backdropReady = false;
        if (command == 21) initRecords();
        if (command == 23) {
            settings[1] = lastSetting;
            if (settings[1] == 0) settings[1] = 32;
            settings[0] = 1;
            setVolume(settings[1]);
        }
    }

    private static void handleKey(int key) {
        if (backdropReady) {
            if (isKeyInSet(key, 262148)) {
                activateItem(27, 1);
            }
            if (isKeyInSet(key, 43)) {
                activateItem(28, 1);
            }
            if (isKeyInSet(key, 131072)) {
                if (--abilityLevel < 0) abilityLevel = 0;
            }
            if (isKeyInSet(key, 131074)) {
                if (++abilityLevel >= dialogMax - 1) abilityLevel = dialogMax - 1;
            }
            return;
        }
        if (demoMode) {
            if (flagU && isKeyInSet(key, 327690)) {
                demoMode = false;
                updateMenu2();
                resetItemFlags();
            }
            return;
        }
        switch (comboCount) {
            case 0: {
                int dir = 0;
                if (isKeyInSet(key, 131072)) dir = -1;
                if (isKeyInSet(key, 131074)) dir = 1;
                while (dir != 0) {
                    blink = true;
                    cursorY2 = cameraY4;
                    cursorIndex += dir;
                    if (cursorIndex < 0) cursorIndex = bonusCount - 1;
                    if (cursorIndex >= bonusCount) cursorIndex = 0;
                    short type = frameOffsets[329 + (hStats[cursorIndex] << 2) + 2];
                    if (type == 0) dir = 0;
                }
                int item = hStats[cursorIndex];
                if ((isKeyInSet(key, 262148)) || (isKeyInSet(key, 131087)) || (isKeyInSet(key, 131089))) {
                    int option = 1;
                    if (!isKeyInSet(key, 262148)) {
                        if (isKeyInSet(key, 131087)) {
                            option = 2;
                        } else if (isKeyInSet(key, 131089)) {
                            option = 3;
                        }
                    }
                    activateItem(item, option);
                }
                break;
            }
            case 1: {
                if (isKeyInSet(key, 131074)) listIndex++;
                if (isKeyInSet(key, 131072)) listIndex--;
                if (listIndex > maxScroll) listIndex = maxScroll;
                if (listIndex < 0) listIndex = 0;
                break;
            }
            case 3: {
                if (editMode == 1) {
                    if (isKeyInSet(key, 43)) {
                        activateItem(26, 1);
                        return;
                    }
                    if (isKeyInSet(key, 131072)) {
                        editIndex--;
                        if (editIndex < -2) editIndex = editCount - 1;
                        blink = true;
                    } else if (isKeyInSet(key, 131074)) {
                        editIndex++;
                        if (editIndex == editCount) editIndex = -2;
                        blink = true;
                    } else if (editIndex == -1) {
                        if (isKeyInSet(key, 131089)) {
                            --editCount;
                            if (editCount == 0) editCount = dropCount;
                            blink = true;
                        } else if ((isKeyInSet(key, 131087)) || (isKeyInSet(key, 262148))) {
                            ++editCount;
                            if (editCount > dropCount) editCount = 1;
                            blink = true;
                        }
                    } else if (isKeyInSet(key, 262148)) {
                        if (editIndex == -2) {
                            try {
                                byteOut = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteOut);
                                dataOut.writeByte(editCount);
                                for (int i = 0; i < editCount; i++) {
                                    String name = levelNames[i];
                                    if (name.equals("")) name = new StringBuffer().append(strings[61]).append(i + 1).toString();
                                    dataOut.writeUTF(name);
                                }
                                byte[] data = byteOut.toByteArray();
                                byteOut = null;
                                dataOut = null;
                                putCachedResource("mrgdefnames", data);
                            } catch (Exception e) {
                            }
                            byteTableL = null;
                            byteTableK = null;
                            activateItem(hStats[0], 1);
                            return;
                        }
                        if (editIndex >= 0) {
                            if (levelNames[editIndex].startsWith(strings[61])) levelNames[editIndex] = "";
                            editMode = 2;
                            byteMode = 0;
                        }
                    }
                    return;
                }
                if (isKeyInSet(key, 46)) {
                    endTicks = -1;
                    return;
                }
                int digit = keyToDigit(key);
                if (digit != -1) {
                    String name = levelNames[editIndex];
                    if (endTicks == digit && (cameraY4 - lastCharTime) < 1000) {
                        byteMode++;
                        if (byteMode == byteTableK[digit + 1] - byteTableK[digit]) byteMode = 0;
                        if (name.length() > 0) name = name.substring(0, name.length() - 1);
                        name = new StringBuffer().append(name).append((char) byteTableL[byteTableK[digit] + byteMode]).toString();
                    } else if (endTicks != digit || (cameraY4 - lastCharTime) >= 1000) {
                        byteMode = 0;
                        if (name.length() == 8) name = name.substring(0, name.length() - 1);
                        name = new StringBuffer().append(name).append((char) byteTableL[byteTableK[digit] + byteMode]).toString();
                    }
                    lastCharTime = cameraY4;
                    endTicks = digit;
                    levelNames[editIndex] = name;
                    return;
                }
                if (isKeyInSet(key, 262148)) {
                    if (levelNames[editIndex].length() == 0) levelNames[editIndex] = new StringBuffer().append(strings[61]).append(editIndex + 1).toString();
                    editMode = 1;
                    blink = true;
                    return;
                } else if (isKeyInSet(key, 131091)) {
                    if (levelNames[editIndex].length() > 0) {
                        levelNames[editIndex] = levelNames[editIndex].substring(0, levelNames[editIndex].length() - 1);
                        byteMode = 0;
                        blink = true;
                    }
                    lastCharTime = cameraY4;
                    endTicks = -1;
                    return;
                }
                return;
            }
        }
        if (isKeyInSet(key, 43)) {
            if (difficulty == 0) {
                if (paused2) {
                    activateItem(24, 1);
                } else {
                    activateItem(19, 1);
                }
            } else {
                activateItem(26, 1);
            }
        }
    }

    private static void resetMenuDepth() {
        difficulty = -1;
    }

    private static void loadMenu() {
        int menuId = fStats[difficulty];
        short offset = frameOffsets[305 + menuId];
        comboCount = frameOffsets[186 + offset];
        labelIndex = frameOffsets[186 + offset + 1];
        bonusCount = 0;
        columnOffset = 0;
        if (comboCount == 0) {
            for (int i = 3; i < frameOffsets[186 + offset + 2] + 3; i++) {
                short item = frameOffsets[186 + offset + i];
                if ((item != -1) && (frameOffsets[329 + (item << 2) + 2] != 2)) {
                    hStats[bonusCount] = item;
                    bonusCount++;
                }
            }
            return;
        }
        if (comboCount == 1) {
            String text = "";
            short p1 = frameOffsets[186 + offset + 2];
            short p2 = frameOffsets[186 + offset + 3];
            switch (p1) {
                case 1:
                    text = strings[p2];
                    if (menuId == 17) text = new StringBuffer().append(text).append("\n\n").append(strings[2]).toString();
                    break;
                case 2:
                    if (p2 < 256) text = serializeRecords(p2);
                    break;
            }
            layoutWrappedText(512, text, 236, 320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4), false);
            listIndex = 0;
            bonusCount++;
            return;
        }
        if (comboCount == 3) {
            dropCount = frameOffsets[186 + offset + 2];
            hStats[bonusCount] = frameOffsets[186 + offset + 4];
            if (levelNames == null) levelNames = new String[8];
            editIndex = -2;
            editMode = 1;
            endTicks = -1;
            lastCharTime = cameraY4;
            editScroll = -2;
            editVisible = (320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
            byteTableL = loadByteBlock(0, 0, 51, (byte[]) null);
            byteTableK = loadByteBlock(0, 51, 11, (byte[]) null);
            byte i = 0;
            byte[] data;
            if ((data = getCachedResource("mrgdefnames")) != null) {
                try {
                    byteIn = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(byteIn);
                    i = dataIn.readByte();
                    for (int j = 0; j < i; j++) {
                        levelNames[j] = dataIn.readUTF();
                    }
                    byteIn = null;
                    dataIn = null;
                } catch (Exception e) {
                }
            }
            for (int j = i; j < 8; j++) {
                levelNames[j] = new StringBuffer().append(strings[61]).append(j + 1).toString();
            }
            return;
        }
    }

    private static void pushMenu(int menuId) {
        if (difficulty >= 0) gStats[difficulty] = cursorIndex;
        difficulty++;
        fStats[difficulty] = menuId;
        cursorIndex = 0;
        loadMenu();
    }

    private static void popMenu() {
        if (comboCount == 3) {
            byteTableL = null;
            byteTableK = null;
        }
        difficulty--;
        cursorIndex = gStats[difficulty];
        loadMenu();
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        if (flagB) return;
        int cx = 120;
        int cy = 319 - getFontHeight(512) + (getFontHeight(512) >> 1);
        int size = getFontHeight(512) >> 1;
        graphics.setColor(0);
        if (up) fillTriangle(cx - size, cy - 1, cx, cy - size - 1, cx + size, cy - 1);
        if (down) fillTriangle(cx - size, cy + 1, cx, cy + size + 1, cx + size, cy + 1);
        cy--;
        graphics.setColor(16777215);
        if (up) fillTriangle(cx + 1 - size, cy - 1, cx + 1, cy - size - 1, cx + 1 + size, cy - 1);
        if (down) fillTriangle(cx + 1 - size, cy + 1, cx + 1, cy + size + 1, cx + 1 + size, cy + 1);
    }

    private static void drawHorizontalArrows(boolean left, boolean right) {
        if (flagB) return;
        int cx = 120;
        int cy = 319 - getFontHeight(512) + (getFontHeight(512) >> 1);
        int size = (getFontHeight(512) >> 1);
        // The arrow width is kept odd.
        int width = (size & 1) != 0 ? size : size + 1;
        graphics.setColor(0);
        if (left) fillTriangle(cx - 1, cy - size, cx - width, cy, cx - 1, cy + size);
        if (right) fillTriangle(cx + 1, cy - size, cx + width, cy, cx + 1, cy + size);
        cy--;
        graphics.setColor(16777215);
        if (left) fillTriangle(cx - 1 + 1, cy - size, cx - width + 1, cy, cx - 1 + 1, cy + size);
        if (right) fillTriangle(cx + 1 + 1, cy - size, cx + width + 1, cy, cx + 1 + 1, cy + size);
    }

    private static void drawSoftKeys(int leftIndex, int rightIndex) {
        if (flagB) return;
        level2 = 0;
        graphics.setColor(16777215);
        if (leftIndex != -1) drawText(512, strings[leftIndex], 3, 319 - getFontHeight(512), 20);
        if (rightIndex != -1) drawText(512, strings[rightIndex], 237, 319 - getFontHeight(512), 24);
    }
}
