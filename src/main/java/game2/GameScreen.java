package game2;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    // CRC-32 lookup table, built on first use
    public static int[] pixels;
    public static int crc;
    // write position in imageBuffer while a PNG is being built
    public static int frameCounter;
    // length of the last PNG built
    public static int channelCount;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean flushPending = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int cursorX2;
    public static boolean flipped;
    public static int cameraY3;
    public static int cursorSlot;
    public static byte[] bufferB = new byte[17786];
    public static int angleCache;
    public static Image[] images = new Image[93];
    public static int[] frameFlags = new int[93];
    public static int colorIndex2;
    public static int pendingTrack = 0;
    public static int trackPosition = 0;
    public static int trackLoops = 0;
    public static int trackVolume = 1;
    public static boolean[] itemVisible;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int coins;
    public static Sound[] sounds;
    public static int menuSelection;
    public static boolean initialized = false;
    public static Font boldFont8 = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldFont16 = Font.getFont(64, 1, 16);
    public static Font font = Font.getFont(0, 0, 8);
    public static int level2;
    public static int lastKey2 = -1;
    public static int cachedFontFrame = -1;
    public static Graphics backBuffer = null;
    public static int cameraX3 = 0;
    public static int scrollOffset = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int cameraX4;
    public static int cameraY4;
    public static int busyTime;
    public static int frameDelta;
    public static boolean blink;
    public static int cursorY2;
    public static boolean paused;
    public static int fuel;
    public static int lives;
    public static int columnCount;
    public static int averageDelta;
    public static int level;
    public static int[] digitBuffer = new int[4];
    public static byte[] settings;
    public static byte[] byteBuffer2;
    public static short[] frameOffsets;
    public static int[] colorTable;
    public static boolean animating;
    public static byte lastSetting;
    public static boolean pendingAction;
    public static int colorIndex;
    public static DataInputStream resourceStream;
    public static Hashtable cache = null;
    public static String[] strings = new String[144];
    public static int[] intStats = new int[20];
    public static boolean[] unlockFlags = new boolean[110];
    public static boolean[] buttonHeld = new boolean[20];
    public static int menuIndex = 0;
    public static boolean keyActivity;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean recordDirty;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean paused2;
    public static boolean inGame;
    public static boolean soundEnabled;
    public static boolean hintShown;
    public static boolean menuVisible;
    public static boolean loadingDone;
    public static GameMidlet app;
    public static Thread thread;
    public static GameScreen instance;
    public static int bonusLevel;
    public static Object lock = new Object();
    public static boolean drawPending;
    public static boolean exitRequested;
    public static boolean demoMode;
    public static boolean backdropReady;
    public static boolean resumePending;
    public static boolean screenLocked;
    public static int bossTimer;
    public static String dataString;
    public static int[] slotValues = new int[5];
    public static int[] slotTargets = new int[5];
    public static int[] keyStates = new int[8];
    public static int difficulty;
    public static int cursorIndex;
    public static int bonusCount;
    public static int comboCount;
    public static int labelIndex;
    public static int columnOffset;
    public static int ammo;
    public static int bombCount;
    public static int rowCount;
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
    public static byte[] levelData;
    public static byte[] levelState;
    public static int abilityLevel;
    public static int actionCount;
    public static int[] scoreTable;
    public static String[] errorTexts;
    public static int pageSize;
    public static int lineCount;
    public static int dialogMax;
    public static int maxScroll;
    public static int[] lineFlags = new int[100];
    public static String[] messages = new String[100];
    public static String[] labels = new String[100];
    public static int[] lineMarks = new int[100];
    public static boolean dialogOpen;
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
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean clipSet;
    public static int offsetX;
    public static int offsetY;
    public static int[] enemyX;
    public static boolean bulletActive;
    public static int ammoCount;
    public static boolean autoPlay;
    public static int bulletCount;
    public static int coinCount;
    public static int doorCount;
    public static short[] sequenceStarts;
    public static int[] sequenceLengths;
    public static short[] sequenceTable;
    public static byte[] sequenceFlags;
    public static byte[] sequenceSpeeds;
    public static boolean busy;
    public static int bossPhase;
    public static int enemyCount;
    public static short[] cardIndices;
    public static int cardCount;
    public static int phase;
    public static int baseScore;
    public static int bonusScore;
    public static int cameraShiftY;
    public static boolean leftDone;
    public static boolean rightDone;
    public static int effectX;
    public static int effectY;
    public static int bgType;
    public static int bgTimer;
    public static int lastTime;
    public static boolean effectVisible;
    public static int effectTimer;
    public static boolean effectLoop;
    public static boolean effectDone;
    public static byte[] animFrames;
    public static byte[] animDelays;
    public static byte[] animLoops;
    public static byte[] animTypes;
    public static int dialogId;
    public static int lastRecord;
    public static int bonusAmount;
    public static int lastSound;
    public static int leaveTime;
    public static int countdown;
    public static boolean leaving;
    public static int stageIndex;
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
    public static int moveSpeed;
    public static int moveAmount;
    public static boolean moving;
    public static int direction;
    public static int keyCount1;
    public static int keyCount2;
    public static int holdCount;
    public static int clickCount;
    public static int bitset;
    public static int[] spanStarts;
    public static int spanCount;
    public static int[] spanEnds;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static int pendingSound;
    public static int introStart;
    public static short[] sinTable;
    public static String[] messageLines = new String[30];
    public static String messageText;
    public static int[] messageX;
    public static int[] messageY;
    public static int messageCount;
    public static int pendingOffset;
    public static boolean textDirty;
    public static boolean blinkState;
    public static int textWidth;
    public static int marginX;
    public static int blinkTimer;
    public static int baseDistance;
    public static int bestScore;
    public static int maxDistance;
    public static int activeBody;
    public static int levelHeight;
    public static int levelSize;
    public static int mapWidth;
    public static int boardWidth;
    public static short[] frameTable;
    public static short[] meshVertices;
    public static int[] groupOffsets;
    public static int groupBase;
    public static short[] meshSizes;
    public static boolean[] activeFlags;
    public static int[] boundsBuffer;
    public static int[] boundsTemp;
    public static int[] bodyOffsetX;
    public static int cellCursor;
    public static int[] cellValues;
    public static byte[] cellFlags;
    public static int[] boundsPolys;
    public static byte[] bodyTypes;
    public static byte[] bodyStates;
    public static int[] frameData;
    public static byte[] frameKinds;
    public static short[] bodyPosX;
    public static byte[] bodyFlags;
    public static short[] bodyIndex;
    public static int[] bodyValues;
    public static short[] rangeBounds;
    public static byte[] angleTable;
    public static int scrollDirection;
    public static int blinkTimer2;
    public static int scrollPosition;
    public static int swipeStreak;
    public static boolean gameOver;
    public static int chainLength;
    public static int[] chainCells;
    public static int chainRows;
    public static int chainCols;
    public static int chainIndex;
    public static int[] cameraConfig;
    public static int[] cameraLimits;
    public static int hitType;
    public static int[] hitPoint;
    public static byte[] hitFlags;
    public static int[] hitList;
    public static int hitListCount;
    public static int hitCellRow;
    public static int hitCellCol;
    public static int currentIndex;
    public static int[] entityHealth;
    public static int nextGameState;
    public static int attemptCount;
    public static int cameraTargetX;
    public static boolean cameraSnap;
    public static int cameraX;
    public static int cameraY;
    public static boolean scrollLocked;
    public static boolean allowScroll;
    public static boolean scrollReset;
    public static boolean exitFlag;
    public static int fuelLevel;
    public static int bonusAwards;
    public static int lastInputTick;
    public static int clockMs;
    public static int ammoReserve;
    public static byte[] rotationSteps;
    public static int[] rotationValues;
    public static boolean rotating;
    public static boolean rotationDone;
    public static int timeLeft;
    public static int introPhase;
    public static boolean fadeOutStarted;
    public static int fadeCounter;
    public static int lastEvent;
    public static int countdown3;
    public static boolean lightingEnabled;
    public static short[] lightBuffer;
    public static short[] shadeBuffer;
    public static short[] pixelBuffer;
    public static short[] shadeTable;
    public static boolean lightingReady = false;
    public static int cameraX2;
    public static int cameraY2;
    public static int checkpointTime;
    public static boolean checkpointReached;

    private static void initCrcTable() {
        pixels = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            pixels[index] = value;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (pixels == null) {
            initCrcTable();
        }
        for (int k = 0; k < length; k++) {
            crc = pixels[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }

    private static void appendBytes(byte[] data, int length) {
        for (int k = 0; k < length; k++) {
            imageBuffer[frameCounter++] = data[k];
        }
    }

    private static void appendInt(int value) {
        imageBuffer[frameCounter++] = (byte) (value >>> 24);
        imageBuffer[frameCounter++] = (byte) (value >>> 16);
        imageBuffer[frameCounter++] = (byte) (value >>> 8);
        imageBuffer[frameCounter++] = (byte) value;
    }

    // writes one PNG chunk: length, type, data from chunkBuffer, CRC
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // builds an indexed PNG at the start of imageBuffer from the pixels at pos,
    // using uncompressed deflate blocks
    private static int encodePng(int pos) throws Exception {
        frameCounter = 0;
        byte[] signature;
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = flipped ? cursorSlot : cameraY3;
        int height = flipped ? cameraY3 : cursorSlot;
        int paletteIndex = GameScreen.cursorX2;
        putInt(0, width);
        putInt(4, height);
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        // palette entries are stored as RGB565
        for (int idx = 1; idx < palettes[paletteIndex].length; idx++) {
            short entry;
            int red = (entry = palettes[paletteIndex][idx]) >> 11 & 0x1f;
            chunkBuffer[idx * 3] = (byte) ((red << 3) + (red >> 2));
            int green = entry >> 5 & 0x3f;
            chunkBuffer[idx * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = entry & 0x1f;
            chunkBuffer[idx * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteType, palettes[paletteIndex].length * 3 + 3);
        writeChunk(trnsType, 1);
        colorIndex2 = pos - angleCache;
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 of the raw scanlines
        int adler1 = 1;
        int adler2 = 0;
        int rowBytes = (width + 1) * height;
        int column = 0;
        do {
            int remaining = rowBytes;
            if (rowBytes > 4087) {
                remaining = 4087;
            }
            rowBytes -= remaining;
            for (int k = 0; k < remaining; k++) {
                int value = 0;
                // first byte of each scanline is the filter type (none)
                if (column % (width + 1) != 0) {
                    value = imageBuffer[pos];
                    pos++;
                }
                column++;
                chunkBuffer[k + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sum1 = adler1 + value;
                int sum2 = adler2 + sum1;
                adler1 = sum1 % 65521;
                adler2 = sum2 % 65521;
            }
            if (rowBytes == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (remaining & 0xff);
            chunkBuffer[2] = (byte) (remaining >>> 8 & 0xff);
            chunkBuffer[3] = (byte) (65535 - remaining & 0xff);
            chunkBuffer[4] = (byte) (65535 - remaining >>> 8 & 0xff);
            writeChunk(idatType, remaining + 5);
        } while (rowBytes > 0);
        putInt(0, (adler2 << 16) + adler1);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        channelCount = frameCounter;
        return pos;
    }

    private static void loadPaletteTable() {
        if (flushPending) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            if ((paletteCount = resourceStream.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int palette = 0; palette < paletteCount; palette++) {
                int entryCount;
                if ((entryCount = resourceStream.readByte()) < 0) {
                    entryCount += 256;
                }
                palettes[palette] = new short[entryCount];
                for (int entry = 1; entry < entryCount; entry++) {
                    palettes[palette][entry] = resourceStream.readShort();
                }
            }
            flushPending = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        Image image;
        return image = Image.createImage(data, offset, length);
    }

    private static void stageBuffer(int offset, int count) {
        GameScreen.angleCache = offset;
        for (int index = 0; index < count; index++) {
            bufferB[index] = imageBuffer[index + offset];
        }
    }

    private static void blitFlipped(boolean flipX, boolean flipY) {
        flipped = false;
        int step = 1;
        int skip = 0;
        int dst = angleCache + GameScreen.colorIndex2;
        int src = GameScreen.colorIndex2;
        if (flipX) {
            step = -1;
            dst += cameraY3 - 1;
            if (!flipY) {
                skip = cameraY3 * 2;
            }
        }
        if (flipY) {
            dst += cameraY3 * (cursorSlot - 1);
            if (!flipX) {
                skip = -cameraY3 * 2;
            }
        }
        for (int row = 0; row < cursorSlot; row++) {
            for (int col = 0; col < cameraY3; col++) {
                imageBuffer[dst] = bufferB[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    private static void blitRotated(boolean flipX, boolean flipY) {
        flipped = true;
        // swap the stored width and height
        imageBuffer[angleCache] = bufferB[2];
        imageBuffer[angleCache + 1] = bufferB[3];
        imageBuffer[angleCache + 2] = bufferB[0];
        imageBuffer[angleCache + 3] = bufferB[1];
        int stepX = GameScreen.cursorSlot;
        int stepY = -cameraY3 * GameScreen.cursorSlot + 1;
        int dst = angleCache + GameScreen.colorIndex2;
        int src = GameScreen.colorIndex2;
        if (flipX && flipY) {
            stepX = -GameScreen.cursorSlot;
            stepY = GameScreen.cursorSlot * cameraY3 - 1;
            dst += cameraY3 * GameScreen.cursorSlot - 1;
        } else if (flipX) {
            stepY = -GameScreen.cursorSlot * cameraY3 - 1;
            dst += GameScreen.cursorSlot - 1;
        } else if (flipY) {
            stepY = GameScreen.cursorSlot * cameraY3 + 1;
            stepX = -GameScreen.cursorSlot;
            dst += GameScreen.cursorSlot * (cameraY3 - 1);
        }
        for (int row = 0; row < GameScreen.cursorSlot; row++) {
            for (int col = 0; col < cameraY3; col++) {
                imageBuffer[dst] = bufferB[src];
                dst += stepX;
                src++;
            }
            dst += stepY;
        }
    }

    private static void transformFrame(int transform) throws Exception {
        int index = 0;
        while (true) {
            if (index >= colorIndex2) {
                switch (transform) {
                    case 1:
                        blitRotated(true, false);
                        break;
                    case 2:
                        blitFlipped(true, true);
                        break;
                    case 3:
                        blitRotated(false, true);
                        break;
                    case 4:
                        blitFlipped(true, false);
                        break;
                    case 5:
                        blitFlipped(false, true);
                        break;
                    case 6:
                        blitRotated(false, false);
                        break;
                    case 7:
                        blitRotated(true, true);
                        break;
                    default:
                        break;
                }
                encodePng(angleCache);
                return;
            }
            imageBuffer[index + angleCache] = bufferB[index];
            index++;
        }
    }

    // 15 marks the end of a sprite's transformed frames
    private static int findFrameIndex(int sprite, int transform) {
        int frame = frameOffsets[61 + sprite];
        if (transform != 0) {
            int flag;
            do {
                if ((flag = frameFlags[frame]) == 15) {
                    return frame;
                }
                frame++;
            } while (flag != transform);
            return frame;
        }
        return frame;
    }

    private static int getSpriteHeight(int index) {
        int frame = findFrameIndex(index, 0);
        return images[frame].getHeight();
    }

    private static int getSpriteWidth(int index) {
        int frame = findFrameIndex(index, 0);
        return images[frame].getWidth();
    }

    private static void loadSprite(int index) {
        int start = frameOffsets[47 + index];
        loadPaletteTable();
        if (images[start] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(index).toString(), 0L);
            for (; start < frameOffsets[47 + (index + 1)]; start = readFrame(start)) {
                updateFrame(2, start);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int readFrame(int index) {
        try {
            cameraY3 = resourceStream.readUnsignedShort();
            cursorSlot = resourceStream.readUnsignedShort();
            cursorX2 = resourceStream.readUnsignedByte();
            int size = (cursorX2 == 255 ? cameraY3 * 4 : cameraY3) * cursorSlot;
            int offset;
            readFully(offset = 17786 - size - 1, size, imageBuffer);
            flipped = false;
            stageBuffer(offset, size);
            encodePng(offset);
            images[index] = createImage(imageBuffer, 0, channelCount);
            byte header;
            int count;
            if ((count = (header = resourceStream.readByte()) & 0xf) > 0) {
                int[] codes = new int[count];
                for (int k = 0; k < count; k++) {
                    codes[k] = resourceStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    transformFrame(codes[k]);
                    images[index + 1] = createImage(imageBuffer, 0, channelCount);
                    frameFlags[index] = codes[k];
                    index++;
                }
                frameFlags[index] = 15;
            }
        } catch (Exception e) {
        }
        return index + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = getSpriteWidth(sprite);
        int height = getSpriteHeight(sprite);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - horizontalAnchorOffset(anchor, width);
        int drawY = y - verticalAnchorOffset(anchor, height);
        int frameIndex = findFrameIndex(sprite, transform);
        graphics.drawImage(images[frameIndex], drawX, drawY, 0);
    }

    private static void setVolume(int level) {
        if (sounds != null) {
            int gain;
            if ((gain = level << 2) > 255) {
                gain = 255;
            }
            for (int index = 0; index < 27; index++) {
                if (sounds[index] != null) {
                    sounds[index].setGain(gain);
                }
            }
        }
        if (coins != -1) {
            applyVolume(level, frameOffsets[148 + coins]);
        }
    }

    private static void applyVolume(int level, int index) {
        if (players != null && players[index] != null) {
            int vol;
            if ((vol = (level * 100 >> 6) * 128 >> 8) > 100) {
                vol = 100;
            } else if (vol < 0) {
                vol = 0;
            }
            try {
                volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
                volumeControl.setLevel(vol);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void initSound() {
        itemVisible = new boolean[2];
        players = new Player[10];
        coins = -1;
        sounds = new Sound[27];
        menuSelection = -1;
        for (int index = 0; index < 2; index++) {
            itemVisible[index] = false;
        }
        initialized = true;
    }
}
