package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedValues;

    public static int mainState;

    public static int subState;

    public static final byte[] iendType = "IEND".getBytes();

    public static final byte[] idatType = "IDAT".getBytes();

    public static byte[] chunkBuffer = new byte[4096];

    public static byte[] imageBuffer = new byte[17786];

    public static int readOffset;

    public static int readLength;

    public static int readIndex;

    public static int[] frameFlags = new int[93];

    public static int scrollOffset = 0;

    public static Player[] players;

    // Listener that ignores all player events
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };

    public static int musicIndex;

    public static int musicState;

    public static Font boldFont = Font.getFont(64, 1, 0);

    public static Font largeBoldFont = Font.getFont(64, 1, 16);

    public static int textEffect;

    public static Graphics screenGraphics = null;

    public static int screenIndex = 0;

    public static int tickCount;

    public static boolean refreshNeeded;

    public static int viewX;

    public static int viewY;

    public static byte[] settings;

    public static byte[] byteBuffer2;

    public static short[] frameOffsets;

    public static int frameCounter;

    public static String[] strings = new String[144];

    public static boolean[] flags = new boolean[110];

    public static int menuIndex2 = 0;

    public static Graphics graphics;

    public static ByteArrayOutputStream byteOut;

    public static DataOutputStream dataOut;

    public static ByteArrayInputStream byteIn;

    public static DataInputStream dataIn;

    public static boolean paused2;

    public static boolean inGame;

    public static boolean gameOver;

    public static boolean demoMode;

    public static boolean backdropReady;

    public static int[] hStats = new int[8];

    public static int menuDepth;

    public static int cursorIndex;

    public static int bonusCount;

    public static int comboCount;

    public static int columnOffset;

    public static int listScroll;

    public static int visibleRows;

    public static String[] levelNames;

    public static int editIndex;

    public static int editMode;

    public static int editScroll;

    public static int editVisible;

    public static int editCount;

    public static int dropCount;

    public static int abilityLevel;

    public static int actionCount;

    // Record table, 10 entries per column: score, rank, extra value, timestamp, id
    public static int[] intTable;

    // Record texts, 10 entries per column: name, extra text
    public static String[] errorTexts;

    public static int pageSize;

    public static int lineCount;

    public static int dialogMax;

    public static int maxScroll;

    public static int[] lineFlags = new int[100];

    public static String[] messages = new String[100];

    public static String[] labels = new String[100];

    public static int[] lineMarks = new int[100];

    public static boolean flagW;

    public static int boxX;

    public static int boxY;

    public static int boxWidth;

    public static int boxHeight;

    public static int cursorY;

    public static int cursorX;

    public static int loadStep;

    public static int activeIndex;

    public static int lineIndex;

    public static int activeCount;

    public static int arcCount;

    public static int dialogY;

    public static int attackPower;

    public static String pendingText;

    public static Random random;

    public static int animPhase;

    public static int frameTime;

    public static int bonusTimer;

    public static int frameDelay;

    public static boolean flagX;

    public static int bitset;

    public static boolean flagQ;

    public static int clockMs;

    private static void drawCurrentView() {
        grxClipSet(0, 0, 240, 320);
        if (backdropReady) {
            int textY;
            drawLabelPanel();
            textY = 4 + (4 + getFontHeight(0));
            graphics.setColor(16777215);
            drawTextLines(512, 2, textY, abilityLevel * pageSize);
            boolean upArrow = false;
            if (abilityLevel > 0) {
                upArrow = true;
            }
            boolean downArrow = false;
            if (abilityLevel < dialogMax - 1) {
                downArrow = true;
            }
            drawVerticalArrows(upArrow, downArrow);
            drawSoftKeys(35, 36);
            return;
        }
        if (demoMode) {
            updateIntro();
            drawSoftKeys(121, -1);
            return;
        }
        gameOver = true;
        drawLabelPanel();
        int y = 4 + (4 + getFontHeight(0));
        int rightKey = -1;
        boolean upArrow = false;
        boolean downArrow = false;
        int proposedRight;
        if (menuDepth > 0) {
            proposedRight = 39;
        } else if (paused2) {
            proposedRight = 42;
        } else {
            proposedRight = 41;
        }
        switch (comboCount) {
            case 0:
                for (int i = columnOffset;
                        i < bonusCount && i - columnOffset < visibleRows;
                        i++) {
                    int base = hStats[i] * 4;
                    short type = frameOffsets[329 + base];
                    short value = frameOffsets[329 + base + 1];
                    short state = frameOffsets[329 + base + 2];
                    short labelIndex = frameOffsets[329 + base + 3];
                    String text = strings[labelIndex];
                    int fontType = 512;
                    int fontColor = 16777215;
                    int fontAnchor = 17;
                    if (type == 4) {
                        text = text + " : ";
                        if (settings[value] == 1) {
                            text = text + strings[43];
                        } else {
                            text = text + strings[44];
                        }
                    }
                    int x = 120;
                    if (type == 5) {
                        text = text + " : ";
                        int textW = measureText(512, text);
                        int barX = 120 - (textW + getItemWidth() >> 1) + textW;
                        x = barX - (textW >> 1);
                        if (value == 0) {
                            drawVolumeBar(barX, y, getItemWidth(),
                                    getFontHeight(512), settings[1]);
                        } else {
                            drawVolumeBar(barX, y, getItemWidth(),
                                    getFontHeight(512), settings[value]);
                        }
                        if (i == cursorIndex) {
                            boolean left = true;
                            boolean right = true;
                            drawHorizontalArrows(left, right);
                        }
                    }
                    if (state == 1) {
                        fontColor = 12303291;
                    } else if (i == cursorIndex) {
                        fontColor = 16414719;
                        if (type == 4 || type == 5) {
                            rightKey = 40;
                        } else {
                            rightKey = 38;
                        }
                    }
                    textEffect = 0;
                    graphics.setColor(fontColor);
                    drawText(fontType, text, x, y, fontAnchor);
                    y += getFontHeight(fontType);
                }
                if (columnOffset > 0) {
                    upArrow = true;
                }
                if (columnOffset < bonusCount - visibleRows) {
                    downArrow = true;
                }
                drawVerticalArrows(upArrow, downArrow);
                drawSoftKeys(rightKey, proposedRight);
                return;
            case 1:
                graphics.setColor(16777215);
                drawTextLines(512, 2, 4 + (4 + getFontHeight(0)), listScroll);
                if (listScroll > 0) {
                    upArrow = true;
                }
                if (listScroll < maxScroll) {
                    downArrow = true;
                }
                drawVerticalArrows(upArrow, downArrow);
                drawSoftKeys(-1, proposedRight);
                return;
            case 3:
                y = 4 + (4 + getFontHeight(0));
                int line = editScroll;
                if (editScroll == -2) {
                    if (editIndex == -2) {
                        graphics.setColor(16414719);
                    } else {
                        graphics.setColor(16777215);
                    }
                    drawText(512,
                            strings[frameOffsets[329 + hStats[0] * 4 + 3]],
                            120, y, 17);
                    y += getFontHeight(512);
                    line++;
                }
                if (editScroll <= -1) {
                    if (editIndex == -1) {
                        graphics.setColor(16414719);
                    } else {
                        graphics.setColor(16777215);
                    }
                    String myString = strings[8];
                    int myInt = editCount;
                    myString = replacePlaceholder(myString,
                            new StringBuffer().append(myInt).toString(), 1);
                    drawText(512, myString, 120, y, 17);
                    y += getFontHeight(512);
                    line++;
                }
                if (line < 0) {
                    line = 0;
                }
                int lineEnd = editScroll + editVisible;
                while (line < dropCount && line < lineEnd
                        && y < 320 - (getFontHeight(512) + 4 + 8)) {
                    String t;
                    if (line < editCount) {
                        t = levelNames[line];
                    } else {
                        t = null;
                    }
                    if (editMode == 2 && line == editIndex) {
                        t = new StringBuffer().append(t).append('_').toString();
                    } else if (t == null) {
                        t = "--------";
                    }
                    if (line == editIndex) {
                        graphics.setColor(16414719);
                    } else {
                        graphics.setColor(16777215);
                    }
                    drawText(512, t, 120, y, 17);
                    y += getFontHeight(512);
                    line++;
                }
                int leftKey = 137;
                if (editMode == 1) {
                    if (editIndex == -2) {
                        leftKey = 38;
                    } else {
                        leftKey = 40;
                    }
                }
                rightKey = editMode == 1 ? 39 : 138;
                drawVerticalArrows(true, true);
                drawSoftKeys(leftKey, rightKey);
                return;
            default:
                break;
        }
    }

    private static void adjustVolume(int op, int keyCode) {
        if (op == 0) {
            if (keyCode == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (keyCode > 0) {
                settings[1] += 64 / 8;
                if (settings[1] > 64) {
                    settings[1] = 0;
                }
            } else {
                settings[1] -= 64 / 8;
                if (settings[1] < 0) {
                    settings[1] = 64;
                }
            }
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[1]);
            return;
        }
    }

    private static int getItemWidth() {
        return 60;
    }

    private static void drawVolumeBar(int x, int y, int width, int height,
            int nbElems) {
        int elemWidth = (width << 8) / 8;
        for (int j = 0; j < 8; j++) {
            if (nbElems * 8 >> 6 > j) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(3508416);
            }
            int boxHeight = (j + 1) * (height - 2) / 9;
            if (boxHeight <= 0) {
                boxHeight = 1;
            }
            graphics.fillRect(x + j * (elemWidth >> 8),
                    y + 1 + (height - 2) - boxHeight, (elemWidth >> 8) - 1,
                    boxHeight);
        }
    }

    private static int insertRecord(int mode, String name, int score, int index,
            int random, String text2) {
        if (actionCount != mode || intTable == null) {
            loadRecords(mode);
        }
        int i = 0;
        int position = -1;
        while (i < 10) {
            if (score > intTable[i]) {
                if (random == 0) {
                    for (int j = 10 - 2;
                            j >= i;
                            j--) {
                        for (int c = 0; c < 5; c++) {
                            intTable[j + 1 + 10 * c] = intTable[j + 10 * c];
                        }
                        for (int c = 0; c < 2; c++) {
                            errorTexts[j + 1 + 10 * c] = errorTexts[j + 10 * c];
                        }
                    }
                } else {
                    int found = -1;
                    for (int c = 0; c < 10; c++) {
                        if (intTable[c + 10 * 4] == random) {
                            found = c;
                        }
                    }
                    if (found == -1) {
                        for (int j = 10 - 2;
                                j >= i;
                                j--) {
                            for (int c = 0; c < 5; c++) {
                                intTable[j + 1 + 10 * c] = intTable[j + 10 * c];
                            }
                            for (int c = 0; c < 2; c++) {
                                errorTexts[j + 1 + 10 * c] = errorTexts[j + 10
                                        * c];
                            }
                        }
                    } else if (found < i) {
                        break;
                    } else if (found > i) {
                        for (int j = found - 1; j >= i; j--) {
                            for (int c = 0; c < 5; c++) {
                                intTable[j + 1 + 10 * c] = intTable[j + 10 * c];
                            }
                            for (int c = 0; c < 2; c++) {
                                errorTexts[j + 1 + 10 * c] = errorTexts[j + 10
                                        * c];
                            }
                        }
                    }
                }
                intTable[i] = score;
                intTable[i + 10 * 1] = i;
                intTable[i + 10 * 2] = index;
                intTable[i + 10 * 3] = (int) (System.currentTimeMillis()
                        / 1000L);
                intTable[i + 10 * 4] = random;
                errorTexts[i] = name;
                errorTexts[i + 10] = text2 == null ? "" : text2;
                position = i;
                break;
            } else {
                i++;
            }
        }
        if (position < 0) {
            return -1;
        }
        // Entries with equal scores and a non-zero id share the same rank
        int previousPos = 1;
        int currTime = -1;
        for (int r = 0; r < 10; r++) {
            if (intTable[r] == currTime && intTable[r + 10 * 4] != 0) {
                intTable[r + 10 * 1] = previousPos;
            } else {
                intTable[r + 10 * 1] = r + 1;
                previousPos = r + 1;
                currTime = intTable[r];
            }
        }
        saveRecords();
        return position;
    }

    private static boolean loadRecords(int mode) {
        if (intTable == null) {
            intTable = new int[10 * 5];
            errorTexts = new String[10 * 2];
        }
        actionCount = mode;
        byte[] bytes = getCachedResource(new StringBuffer().append("420")
                .append(actionCount).toString());
        if (bytes != null) {
            try {
                byteIn = new ByteArrayInputStream(bytes);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < intTable.length; i++) {
                    intTable[i] = dataIn.readInt();
                }
                for (int i = 0; i < errorTexts.length; i++) {
                    errorTexts[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
            return true;
        }
        createDefaultRecords(mode);
        return false;
    }

    private static boolean saveRecords() {
        if (actionCount < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < intTable.length; i++) {
                dataOut.writeInt(intTable[i]);
            }
            for (int i = 0; i < errorTexts.length; i++) {
                dataOut.writeUTF(errorTexts[i]);
            }
            byte[] buffer = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saved = putCachedResource(new StringBuffer().append("420")
                    .append(actionCount).toString(), buffer);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void initRecords() {
        int currentRecordCategory = actionCount;
        for (int i = 0; i < 1; i++) {
            createDefaultRecords(i);
        }
        actionCount = currentRecordCategory;
    }

    private static void createDefaultRecords(int mode) {
        if (intTable == null) {
            intTable = new int[10 * 5];
            errorTexts = new String[10 * 2];
        }
        actionCount = mode;
        for (int i = 0; i < 10; i++) {
            intTable[i + 10 * 1] = i + 1;
            intTable[i] = getClockSpeed(i);
            intTable[i + 10 * 2] = noValue();
            errorTexts[i] = getCreditName();
            intTable[i + 10 * 4] = 0;
            intTable[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
            errorTexts[i + 10] = "";
        }
        saveRecords();
    }

    private static String serializeRecords(int mode) {
        if (actionCount != mode) {
            loadRecords(mode);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append((char) 20);
            sb.append(intTable[i + 10 * 1]);
            sb.append(' ');
            sb.append(errorTexts[i]);
            sb.append((char) 21);
            sb.append(intTable[i + 0]);
        }
        return sb.toString();
    }

    private static void layoutWrappedText(int fontType, String text, int width,
            int height, boolean storeParams) {
        if (storeParams) {
            arcCount = fontType;
            pendingText = text;
            dialogY = width;
            attackPower = height;
        }
        int currentNewLinePos = -1;
        int lastSpacePos = -1;
        int lastSpecialCode = 17;
        for (int i = 0; i < 100; i++) {
            messages[i] = null;
            labels[i] = null;
        }
        System.gc();
        activeCount = width;
        pageSize = height / getFontHeight(fontType);
        if (pageSize < 1) {
            pageSize = 1;
        }
        lineCount = 0;
        String enterStr = null;
        int enterPos = -1;
        boolean hasText = false;
        for (int i = 0; i < 100; i++) {
            lineMarks[i] = -1;
        }
        int markCount = 0;
        int lastMarkCount = 0;
        int lastMarkPos = -1;
        int lastTimeStamp = (int) System.currentTimeMillis();
        flagW = false;
        int i = 0;
        while (i < text.length()) {
            if ((!paused2 || !inGame && paused2)
                    && (int) (System.currentTimeMillis() - lastTimeStamp) > 250) {
                showProgressDialog();
                lastTimeStamp = (int) System.currentTimeMillis();
            }
            boolean splitLine = true;
            boolean decalage = false;
            int endLine = i;
            int newSpecialCode = -1;
            char c = text.charAt(i);
            if (c == '\n') {
                if (lastMarkPos != -1 && lastMarkCount != 0) {
                    lastMarkCount--;
                    for (; lastMarkCount > 0; lastMarkCount--) {
                        lineMarks[lastMarkPos + lastMarkCount - 1] = markCount;
                    }
                }
                lastMarkCount = 0;
                lastMarkPos = -1;
            } else if (c == (char) 20) {
                newSpecialCode = 20;
            } else if (c == (char) 22) {
                newSpecialCode = 17;
            } else if (c == (char) 21) {
                if (lastSpecialCode == 20 && enterPos < 0) {
                    enterStr = text.substring(currentNewLinePos + 1, i);
                    enterPos = i;
                    splitLine = false;
                    c = ' ';
                } else {
                    newSpecialCode = 24;
                }
            } else {
                hasText = true;
                splitLine = false;
            }
            if (!hasText && newSpecialCode != -1) {
                lastSpecialCode = newSpecialCode;
                splitLine = false;
                newSpecialCode = -1;
                currentNewLinePos++;
            } else if (!splitLine && measureText(fontType,
                    text.substring(currentNewLinePos + 1, i + 1)) >= activeCount) {
                splitLine = true;
                if (enterPos >= 0) {
                    endLine = enterPos;
                    enterPos = -1;
                    newSpecialCode = 24;
                } else if (lastSpacePos != -1) {
                    endLine = lastSpacePos;
                } else {
                    endLine = i - 1;
                    decalage = true;
                }
            }
            if (c == ' ') {
                lastSpacePos = i;
            }
            if (!splitLine && i == text.length() - 1) {
                splitLine = true;
                endLine = text.length();
            }
            if (splitLine) {
                if (enterPos >= 0) {
                    messages[lineCount] = enterStr;
                    labels[lineCount] = text.substring(enterPos + 1, endLine);
                    lineFlags[lineCount] = -65535;
                    enterPos = -1;
                } else {
                    messages[lineCount] = text.substring(
                            currentNewLinePos + 1, endLine);
                    lineFlags[lineCount] = lastSpecialCode;
                }
                currentNewLinePos = endLine;
                i = endLine;
                if (decalage) {
                    currentNewLinePos--;
                }
                int pos = messages[lineCount].indexOf(24);
                if (pos != -1) {
                    markCount++;
                    messages[lineCount] = messages[lineCount].substring(0, pos)
                            + messages[lineCount].substring(pos + 1);
                    lastMarkPos = lineCount;
                    lineCount--;
                }
                lastMarkCount++;
                lineCount++;
                lastSpacePos = -1;
                hasText = false;
                if (newSpecialCode != -1) {
                    lastSpecialCode = newSpecialCode;
                }
                int currentWidth = measureText(fontType,
                        messages[lineCount - 1]);
                if (currentWidth > loadStep) {
                    loadStep = currentWidth;
                }
            }
            i++;
        }
        dialogMax = 0;
        while (dialogMax * pageSize < lineCount) {
            dialogMax++;
        }
        maxScroll = lineCount - pageSize;
        flagW = true;
        System.gc();
    }

    private static void drawTextLines(int fontType, int x, int y,
            int startLine) {
        if (!flagW) {
            return;
        }
        for (int i = startLine;
                i < startLine + pageSize && i < lineCount; i++) {
            if (i >= 0 && i < 100) {
                int line = lineFlags[i];
                int lineX = x;
                boolean multi = false;
                // Two-column line: label on the left, value on the right
                if (line == -65535) {
                    line = 20;
                    multi = true;
                }
                if ((line & 1) != 0) {
                    lineX = x + (activeCount >> 1);
                }
                if ((line & 8) != 0) {
                    lineX = x + activeCount;
                }
                int h = getFontHeight(fontType);
                if (lineMarks[i] != -1) {
                    drawHighlight(y, h);
                }
                drawText(fontType, messages[i], lineX, y, line);
                if (multi) {
                    drawText(fontType, labels[i], lineX + activeCount, y, 24);
                }
                y += getFontHeight(fontType);
            }
        }
    }

    private static void layoutTextBox(int fontType, String text, int x, int y,
            int width, int height, int paddingX, int paddingY, int anchor,
            boolean storeParams) {
        layoutWrappedText(fontType, text, width - (paddingX << 1),
                height - (paddingY << 1), storeParams);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        cursorY = boxX;
        cursorX = boxY;
        int fullHeight = lineCount * getFontHeight(fontType);
        if (fullHeight < boxHeight) {
            cursorX += (boxHeight >> 1) - (fullHeight >> 1);
        }
        if (anchor != 0) {
            if (dialogMax == 1) {
                int offset = height - (paddingY << 1) - fullHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boxY += offset >> 1;
                    boxHeight -= offset;
                } else if ((anchor & 4) != 0) {
                    cursorX = boxY + boxHeight - fullHeight;
                    boxY = cursorX;
                    boxHeight = fullHeight;
                } else if ((anchor & 8) != 0) {
                    cursorX = boxY;
                    boxHeight = fullHeight;
                }
            }
            int offset = width - (paddingX << 1) - loadStep;
            if ((anchor & 1) != 0 && (anchor & 2) != 0) {
                boxX += offset >> 1;
                boxWidth -= offset;
            } else if ((anchor & 1) != 0) {
                boxX += offset >> 1;
                boxWidth -= offset >> 1;
            } else if ((anchor & 2) != 0) {
                boxWidth -= offset >> 1;
            }
        }
        boxX -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX * 2;
        boxHeight += paddingY * 2;
        activeIndex = fontType;
        lineIndex = 0;
    }

    private static boolean moveSelection(int key) {
        if (key == 2) {
            lineIndex++;
            if (lineIndex > maxScroll) {
                lineIndex = maxScroll;
                return false;
            }
        } else if (key == 4) {
            lineIndex--;
            if (lineIndex < 0) {
                lineIndex = 0;
                return false;
            }
        }
        return true;
    }

    private static int absoluteValue(int x) {
        if (x < 0) {
            return -x;
        } else {
            return x;
        }
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absoluteValue(random.nextInt());
    }

    private static void startShake(int duration, int interval,
            int intensityX, int intensityY) {
        animPhase = duration;
        frameTime = interval;
        bonusTimer = intensityX;
        frameDelay = intensityY;
        flagX = true;
    }

    private static void stopShake() {
        animPhase = -1;
        frameTime = -1;
        bonusTimer = -1;
        frameDelay = -1;
        flagX = false;
        setSpriteTable(true, true);
    }

    private static void updateShake() {
        if (clockMs - animPhase < frameTime) {
            if (((clockMs - animPhase) / (bonusTimer * 2)) % 2 == 0) {
                if (frameDelay == 0) {
                    setSpriteTable(false, true);
                } else if (frameDelay == 1) {
                    setSpriteTable(true, false);
                } else if (frameDelay == 2) {
                    setSpriteTable(false, false);
                } else {
                    setSpriteTable(true, true);
                }
            } else {
                setSpriteTable(true, true);
            }
        } else {
            stopShake();
            if (flagQ) {
                setSpriteTable(false, true);
            }
        }
    }
}
