package game2;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixels;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static boolean flushPending = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static int channelCount;
    public static int bitDepth;
    public static Image[] images = new Image[93];
    public static int menuIndex = 0;
    public static int frameDelay = 0;
    public static int phase = 0;
    public static int frameCounter;
    public static boolean blink;
    public static int scrollOffset;
    public static int visibleRows;
    public static short[] frameOffsets;
    public static boolean[] buttonHeld = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean messagePending;
    public static MainMidlet app;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean menuClosed;
    public static int editIndex;
    public static int editCount;
    public static String[] levelNames;
    public static int editMode;
    public static int lineCount;
    public static int firstLevel;
    public static int columnCount;
    public static int maxScroll;
    public static int cursorY;
    public static int cursorX;
    public static int activeIndex;
    public static int lineIndex;
    public static int attackPower;
    public static int baseScore;
    public static int bonusScore;
    public static int effectX;
    public static int effectY;
    public static int bgType;
    public static int bitset;
    public static int baseDistance;
    public static int pendingKey;
    public static int selectedItem;
    public static int statusTimer;
    public static boolean gameActive;
    public static boolean messageVisible;
    public static boolean blinkState;
    public static int currentScore;
    public static int activeBody;
    public static int levelWidth;
    public static int levelHeight;
    public static int mapWidth;
    public static int boardWidth;
    public static int[] bodyOffsetX;
    public static byte[] flags;
    public static short[] bodyPosX;
    public static short[] bodyIndex;
    public static int scrollDirection;
    public static int bombTimer;
    public static int chainLength;
    public static int[] cameraConfig;
    public static int[] entityHealth;
    public static byte[] entityFlags;
    public static int levelSize;
    public static int currentIndex;
    public static int gameState;
    public static int previousGameState;
    public static int attemptCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean refreshPending;
    public static boolean refreshEnabled;
    public static int bonusAwards;
    public static byte[] saveData;
    public static int[] levelScores;
    public static boolean overlayActive;
    public static boolean overlayPassThrough;
    public static short[] lightBuffer;
    public static short[] shadeBuffer;
    public static short[] pixelBuffer;
    public static short[] shadeTable;
    public static boolean shadeTablesReady = false;
    public static int cameraX2;
    public static int cameraY2;
    public static int checkpointTime;
    public static boolean resumingGame;

    private static void setCamera(int x, int y) {
        cameraX2 = (x << 8) >> 8;
        cameraY2 = (y << 8) >> 8;
    }

    private static void setCurrentBody(int index) {
        if (activeBody == index) {
            return;
        }
        setCamera(bodyPosX[index * 2], bodyPosX[index * 2 + 1]);
        activeBody = index;
    }

    private static void removeEntity(int index) {
        for (int j = index; j < chainLength - 1; j++) {
            cameraConfig[j * 9] = cameraConfig[(j + 1) * 9];
            cameraConfig[j * 9 + 1] = cameraConfig[(j + 1) * 9 + 1];
            cameraConfig[j * 9 + 2] = cameraConfig[(j + 1) * 9 + 2];
            cameraConfig[j * 9 + 3] = cameraConfig[(j + 1) * 9 + 3];
            cameraConfig[j * 9 + 4] = cameraConfig[(j + 1) * 9 + 4];
            entityHealth[j] = entityHealth[j + 1];
            entityFlags[j] = entityFlags[j + 1];
        }

        chainLength--;
    }

    private static void enableRefresh() {
        refreshEnabled = true;
    }

    private static void disableRefresh() {
        overlayActive = false;
    }

    private static void loadState(boolean b) {
        try {
            if (b) {
                restoreGame(true);
                saveState();
            } else {
                // each slot occupies 18 bytes after the 4-byte header
                byte[] bytes = new byte[18];
                System.arraycopy(saveData, 4 + currentIndex * 18, bytes, 0, 18);
                byteIn = new ByteArrayInputStream(bytes);
                dataIn = new DataInputStream(byteIn);
                restoreGame(false);
                byteIn = null;
                dataIn = null;
            }
        } catch (Exception ex) {
        }
        refreshPending = true;
    }

    private static void saveState() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            saveGame();
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            System.arraycopy(data, 0, saveData, 4 + currentIndex * 18, data.length < 18 ? data.length : 18);
        } catch (Exception ex) {
        }
    }

    private static void saveAllData() {
        try {
            saveData[0] = (byte) levelSize;
            saveData[1] = (byte) currentIndex;
            saveData[2] = (byte) attemptCount;
            saveData[3] = (byte) bonusAwards;
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(saveData.length);
            for (int i = 0; i < saveData.length; i++) {
                dataOut.writeByte(saveData[i]);
            }
            for (int i = 0; i < 8; i++) {
                dataOut.writeUTF(levelNames[i]);
                dataOut.writeInt(levelScores[i]);
            }
            putCachedResource("flicontinue", byteOut.toByteArray());
            byteOut = null;
            dataOut = null;
            frameOffsets[387] = 0;
        } catch (Exception ex) {
        }
    }

    private static void loadAllData() {
        try {
            byte[] bytes = getCachedResource("flicontinue");
            if (bytes != null) {
                byteIn = new ByteArrayInputStream(bytes);
                dataIn = new DataInputStream(byteIn);
                int count = dataIn.readInt();
                for (int i = 0; i < count; i++) {
                    saveData[i] = dataIn.readByte();
                }
                levelSize = saveData[0];
                currentIndex = saveData[1];
                attemptCount = saveData[2];
                bonusAwards = saveData[3];
                if (levelNames == null) {
                    levelNames = new String[8];
                }
                for (int i = 0; i < 8; i++) {
                    levelNames[i] = dataIn.readUTF();
                    levelScores[i] = dataIn.readInt();
                }
                byteIn = null;
                dataIn = null;
                frameOffsets[387] = 0;
            } else {
                frameOffsets[387] = 2;
            }
        } catch (Exception ex) {
        }
    }

    private static void resetSave() {
        removeCachedResource("flicontinue");
        frameOffsets[387] = 2;
    }

    private static void loadCheckpoint() {
        checkpointTime = frameCounter;
        loadAllData();
    }

    private static void handleMenuCommand(int command) {
        if (command == 25) {
            menuClosed = true;
            gameActive = false;
            requestExit();
        }
        if (command == 24) {
            if (gameState == 2) {
                previousGameState = gameState;
                pauseGame();
                gameState = 4;
            }
            gameActive = true;
            menuClosed = true;
        }
        if (command == 14) {
            resumingGame = true;
            currentScore = levelScores[currentIndex];
            gameActive = true;
            menuClosed = true;
        }
        if (command == 29) {
            resumingGame = false;
            levelSize = firstLevel;
            currentIndex = 0;
            attemptCount = 3;
            bonusAwards = 0;
            for (int i = 0; i < 8; i++) {
                levelScores[i] = 0;
            }
            gameActive = true;
            menuClosed = true;
        }
    }

    // Builds the 19x19 lens tables: -1 outside, -2 untouched centre, else an offset into the 38x38 backdrop
    private static void buildShadeTables(int spriteId) {
        shadeTablesReady = true;
        lightBuffer = new short[361 * 4];
        shadeBuffer = new short[361];
        pixelBuffer = new short[361];
        shadeTable = new short[361];
        try {
            int frameIndex = findFrameIndex(spriteId, 0);
            Image buffer = DirectUtils.createImage(19, 19, 0);
            Graphics bufferGraphics = buffer.getGraphics();
            bufferGraphics.drawImage(images[frameIndex], 0, 0, 0);

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());
            directGraphics.getPixels(pixelBuffer, 0, 19, 0, 0, 19, 19, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception e) {
        }
        int i = 0;
        for (int y = 0; y < 19; y++) {
            int y2 = y - 9;
            for (int x = 0; x < 19; x++) {
                int x2 = x - 9;
                int distanceSqr = x2 * x2 + y2 * y2;
                if (distanceSqr > 86) {
                    shadeTable[i] = (short) -1;
                } else if (distanceSqr < 10) {
                    shadeTable[i] = (short) -2;
                } else {
                    int xx = 19 + (x2 * distanceSqr * 4 / 86);

                    if (xx < 0) {
                        xx = 0;
                    }

                    if (xx >= 38) {
                        xx = 38 - 1;
                    }

                    int sy = 19 + (y2 * distanceSqr * 4 / 86);
                    if (sy < 0) {
                        sy = 0;
                    }

                    if (sy >= 38) {
                        sy = 38 - 1;
                    }

                    shadeTable[i] = (short) (xx + 38 * sy);
                    if (distanceSqr < 26) {
                        shadeTable[i] = (short) -shadeTable[i];
                    }
                }
                i++;
            }
        }
    }

    private static void drawShadedSprite(int spriteId, int x, int y) {
        if (shadeTablesReady == false) {
            buildShadeTables(spriteId);
        }

        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            int x2 = x - 19;
            int y2 = y - 19;
            if (!(x2 < 0 || y2 < 0 || x2 + 38 >= 240 || y2 + 38 >= 320)) {
                directGraphics.getPixels(lightBuffer, 0, 38, x2, y2, 38, 38, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                for (int i = 0; i < lightBuffer.length; i++) {
                    lightBuffer[i] = 0x7777;
                }
            }

            int i = 0;

            for (int row = 0; row < 19; row++) {
                for (int col = 0; col < 19; col++) {
                    short pixel = shadeTable[i];
                    if (pixel == -2) {
                        shadeBuffer[i] = pixelBuffer[i];
                    } else if (pixel == -1) {
                        shadeBuffer[i] = 0;
                    } else {
                        int behindImagesLightLevel = 0;
                        if (pixel < 0) {
                            pixel = (short) -pixel;
                            behindImagesLightLevel = 1;
                        }

                        int r, g, b;
                        if (behindImagesLightLevel != 0) {
                            r = ((pixelBuffer[i] & 0x0f00) >> 8) + (((lightBuffer[pixel] & 0x0f00) >> 8) - 7 >> 2);
                            g = ((pixelBuffer[i] & 0x00f0) >> 4) + (((lightBuffer[pixel] & 0x00f0) >> 4) - 7 >> 2);
                            b = ((pixelBuffer[i] & 0x000f) >> 0) + (((lightBuffer[pixel] & 0x000f) >> 0) - 7 >> 2);
                        } else {
                            r = ((pixelBuffer[i] & 0x0f00) >> 8) + (((lightBuffer[pixel] & 0x0f00) >> 8) - 7 >> 1);
                            g = ((pixelBuffer[i] & 0x00f0) >> 4) + (((lightBuffer[pixel] & 0x00f0) >> 4) - 7 >> 1);
                            b = ((pixelBuffer[i] & 0x000f) >> 0) + (((lightBuffer[pixel] & 0x000f) >> 0) - 7 >> 1);
                        }

                        if (r < 0) {
                            r = 0;
                        }
                        if (g < 0) {
                            g = 0;
                        }
                        if (b < 0) {
                            b = 0;
                        }

                        if (r > 15) {
                            r = 15;
                        }
                        if (g > 15) {
                            g = 15;
                        }
                        if (b > 15) {
                            b = 15;
                        }

                        shadeBuffer[i] = (short) ((((0xf << 12) + (r << 8)) + (g << 4)) + b);
                    }
                    i++;
                }
            }
            directGraphics.drawPixels(shadeBuffer, true, 0, 19, x - 9, y - 9, 19, 19, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception ex) {
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(MainMidlet midlet) {
        super(false);
        app = midlet;
        instance = this;

        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static void renderFrame() {
        if (gameState == 5 || gameState == 6) {
            if (drawSplashScreen()) {
                graphics.setColor(0xffffff);
                drawTextLines(activeIndex, cursorY, cursorX, lineIndex);
                drawSoftKeys(57, -1);
                boolean top = false;
                if (lineIndex > 0) {
                    top = true;
                }
                boolean bottom = false;
                if (lineIndex < maxScroll) {
                    bottom = true;
                }
                drawVerticalArrows(top, bottom);
            }
            return;
        }
        if (overlayActive) {
            drawHud(0x10000000, 0, 0);
            if (!overlayPassThrough) {
                return;
            }
        }
        int cameraX = (240 >> 1) - (cameraTargetX >> 8);
        int cameraY = (320 - (getFontHeight(8192) + 4) >> 1) - (cameraTargetY >> 8) + (getFontHeight(8192) + 4);
        if (240 > levelWidth) {
            cameraX = 240 - levelWidth >> 1;
        } else if (cameraX > 0) {
            cameraX = 0;
        } else if (cameraX < 240 - levelWidth) {
            cameraX = 240 - levelWidth;
        }
        if (320 - (getFontHeight(8192) + 4) > levelHeight) {
            cameraY = (320 - (getFontHeight(8192) + 4) - levelHeight >> 1) + (getFontHeight(8192) + 4);
        } else if (cameraY > getFontHeight(8192) + 4) {
            cameraY = getFontHeight(8192) + 4;
        } else if (cameraY < 320 - levelHeight) {
            cameraY = 320 - levelHeight;
        }
        if (240 >= mapWidth || 320 - (getFontHeight(8192) + 4) >= boardWidth) {
            graphics.setColor(0);
            graphics.fillRect(0, getFontHeight(8192) + 4, 240, 320 - (getFontHeight(8192) + 4));
        }
        setClipRect(0, getFontHeight(8192) + 4, 240, 320 - (getFontHeight(8192) + 4));
        if (bombTimer > 0) {
            int pulse = (bombTimer & 7) >> 1;
            if (scrollDirection == 0) {
                cameraX += -pulse;
            } else if (scrollDirection == 1) {
                cameraX += pulse;
            }
            if (scrollDirection == 2) {
                cameraY += -pulse;
            } else if (scrollDirection == 3) {
                cameraY += pulse;
            }
        }
        drawHud(-1, cameraX, cameraY);
        for (int bodyId = 0; bodyId >= 0; bodyId--) {
            if (bodyId == activeBody) {
                continue;
            }
            for (int i = bodyIndex[bodyId]; i < bodyIndex[bodyId] + bodyIndex[1 + bodyId]; i++) {
                if (bodyIndex[2 + i * 5] < 0 || (flags[i] & 1) != 1) {
                    continue;
                }
                int x = cameraX + bodyIndex[2 + i * 5 + 1] + (256 * bodyOffsetX[i * 2] >> 16);
                int y = cameraY + bodyIndex[2 + i * 5 + 2] + (256 * bodyOffsetX[i * 2 + 1] >> 16);
                if (x < 240 && y < 320 && x + getSpriteWidth(bodyIndex[2 + i * 5]) > 0 && y + getSpriteHeight(bodyIndex[2 + i * 5]) > 0) {
                    drawSprite(bodyIndex[2 + i * 5], x, y, 20, bodyIndex[2 + i * 5 + 3]);
                }
            }
        }
        int i = bodyIndex[activeBody];
        int zLayer;
        for (zLayer = 0; zLayer <= 7; zLayer++) {
            for (; i < bodyIndex[activeBody] + bodyIndex[activeBody + 1]; i++) {
                if (zLayer != bodyIndex[2 + i * 5 + 4] >> 1) {
                    break;
                }
                if (bodyIndex[2 + i * 5] < 0 || (flags[i] & 1) != 1) {
                    continue;
                }
                int x = cameraX + bodyIndex[2 + i * 5 + 1] + (256 * bodyOffsetX[i * 2] >> 16);
                int y = cameraY + bodyIndex[2 + i * 5 + 2] + (256 * bodyOffsetX[i * 2 + 1] >> 16);
                if (x < 240 && y < 320 && x + getSpriteWidth(bodyIndex[2 + i * 5]) > 0 && y + getSpriteHeight(bodyIndex[2 + i * 5]) > 0) {
                    drawSprite(bodyIndex[2 + i * 5], x, y, 20, bodyIndex[2 + i * 5 + 3]);
                }
            }
            drawHud(zLayer, cameraX, cameraY);
            if (gameState != 3 || gameState != 1500) {
                for (int j = 0; j < chainLength; j++) {
                    if (cameraConfig[j * 9 + 4] != zLayer) {
                        continue;
                    }
                    int spriteId = getMenuKey();
                    if (entityHealth[j] < 200 || (entityFlags[j] & 1) == 0) {
                        // a large jump resets the remembered position and its timestamp
                        if (absoluteValue(cameraConfig[j * 9] - cameraConfig[j * 9 + 7]) > 16 * 3 * 16
                                || absoluteValue(cameraConfig[j * 9 + 1] - cameraConfig[j * 9 + 8]) > 16 * 3 * 16
                                ) {
                            cameraConfig[j * 9 + 6] = frameCounter;
                            cameraConfig[j * 9 + 7] = cameraConfig[j * 9];
                            cameraConfig[j * 9 + 8] = cameraConfig[j * 9 + 1];
                        } else if (cameraConfig[j * 9 + 1] > cameraConfig[j * 9 + 8]) {
                            cameraConfig[j * 9 + 7] = cameraConfig[j * 9];
                            cameraConfig[j * 9 + 8] = cameraConfig[j * 9 + 1];
                        }

                        int px, py;
                        if (frameCounter - cameraConfig[j * 9 + 6] > 50 * 20) {
                            px = cameraConfig[j * 9 + 7];
                            py = cameraConfig[j * 9 + 8];
                        } else {
                            px = cameraConfig[j * 9];
                            py = cameraConfig[j * 9 + 1];
                        }

                        if (spriteId >= 0) {
                            drawShadedSprite(spriteId, cameraX + ((px * 256) >> 16), cameraY + ((py * 256) >> 16));
                        }
                    }
                }
            }
        }
        if (messageVisible || messagePending) {
            drawMessageBox(blinkState);
        }
        setClipRect(0, 0, 240, 320);
        messagePending = false;
    }

}
