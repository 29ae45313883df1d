package game2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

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
    // Player events are ignored.
    // Listener that ignores all player events
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int coins;
    public static Sound[] sounds;
    public static int menuSelection = 0;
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
    public static MainMidlet app;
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
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 240;
    public static int clipHeight = 320;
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
    public static int phase = 0;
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
    public static int lastSound = -1;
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
    // object table, 9 ints per slot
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
    public static volatile boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean flagB;
    public static int menuIndex2 = 0;
    public static int frameDelay2 = 0;
    public static int lastKey = 0;
    public static int mode = 1;
    public static boolean flagB5 = false;
    public static boolean flagB3;
    public static int[] workInts;
    public static int readPos;
    public static int readLength;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] pngData = new byte[17786];
    public static int pngLength = 0;
    public static int pngOffset;
    public static int chunkLength;
    public static byte[] pngWork = new byte[17786];
    public static int loadedCount = 0;
    public static int loadTotal = 0;
    public static int scale = 1;
    public static boolean[] slotFlags;
    public static int soundIndex;
    public static int frameCount;
    public static int posX;
    public static int posY;
    public static int startTime;
    public static int elapsedTime;
    public static int pauseTime;
    public static int lastTick;
    public static boolean painted;
    public static volatile Thread gameThread;
    public static boolean flagQ;
    public static boolean flagU;
    public static boolean flagV;
    public static int[] fStats = new int[5];
    public static int[] gStats = new int[5];
    public static int[] hStats = new int[8];
    public static int listIndex;
    public static byte[] byteTableK;
    public static byte[] byteTableL;
    public static String[] textLines = new String[100];
    public static int introStep;
    public static int introTimer;
    public static int startupStage;
    public static int gameMode;
    public static int levelId;
    public static int checkpointId;
    public static int scoreValue;
    public static int[] sharedValues;
    public static int mainState;
    public static int subState;
    public static int readOffset = 0;
    public static int readIndex;
    public static int musicIndex;
    public static int musicState;
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static int textEffect;
    public static Graphics screenGraphics = null;
    public static int screenIndex = 0;
    public static int tickCount;
    public static boolean refreshNeeded;
    public static int viewX = 0;
    public static int viewY = 0;
    public static byte[] flags;
    public static int menuDepth;
    public static int listScroll;
    // Record table, 10 entries per column: score, rank, extra value, timestamp, id
    public static int[] intTable;
    public static boolean flagW;
    public static int animPhase;
    public static int frameTime;
    public static int bonusTimer;
    public static int frameDelay = 0;
    public static boolean flagX;
    public static int fadeLevel;
    public static int sparkCount;
    public static int[] intTableM;
    public static byte[] byteTableN;
    public static int hintCost;
    public static boolean flagF2;
    public static int difficulty2;
    public static int[] pixelData;
    public static int imageCount;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static int pressedKeys;
    public static int releasedKeys;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fontHeight;
    public static int selectedItem = -1;
    public static int hoverItem = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int viewWidth = 240;
    public static int viewHeight;
    public static int menuSize;
    public static int menuOffset;
    public static Hashtable resourceTable = null;
    public static boolean[] switchStates = new boolean[110];
    public static int gameState = 0;
    public static boolean soundOn;
    public static int ballX;
    public static int ballY;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int ballAngle;
    public static int ballSpin;
    public static int plungerPower;
    public static int tiltLevel;
    public static int flipperLeft;
    public static int flipperRight;
    public static int targetCameraY;
    public static int ballsLeft;
    public static int ballNumber;
    public static String[] menuItems;
    public static int secondCollisionIndex;
    public static int secondCollisionTime;
    public static short[] historyFirst;
    public static int[] history1;
    public static short[] recorded;
    public static byte[] history2;
    public static byte[] history3;
    public static short[] flagList;
    public static int flaggedCount;
    public static int score2;
    public static byte[] decimals;
    public static int hitsRemaining;
    public static int lastSide;
    public static boolean targetArmed;
    public static int borderStartX;
    public static int xPosOffset;
    public static int borderStartY;
    public static int reserved;
    public static int score;
    public static int lastBonus;
    public static short[] itemHistory;
    public static int[] counters;
    public static int multiplierCount;
    public static int time;
    public static int pixelCount;
    public static int sndLastActionIndex = -1;
    public static int sndLastPlayTime = -1;
    public static int sndID = 0;
    public static int screenWidth2;
    public static int screenHeight2;
    public static int rowIndex = 0;
    public static int rowH;
    public static String[] hintLines;
    public static String[] messages2 = new String[100];
    public static byte[] slotStates;
    public static boolean fastClearAwarded;
    public static boolean resetPending;
    public static boolean dirty;
    public static int dragCurrentY;
    public static int dragSpeed;
    public static boolean bonusRoundActive;
    public static int idleTime;
    public static boolean musicEnabled;
    public static int itemCount;
    public static int rowStep;
    public static int columnStep;
    public static int actionLimit;
    public static boolean shakeActive;
    public static int dialogHeight;
    public static boolean allUnlocked;
    public static int flashTime;
    public static boolean recordSet;
    public static boolean resultsShown;
    public static boolean firstUpdate;
    public static byte[] byteTableP;
    public static byte[] byteTableQ;
    public static byte[] byteTableR;
    public static int firstPick;
    public static int secondPick;
    public static int dialogState;
    public static boolean bonusActive;
    public static int keyCount3;
    public static boolean dirty2;
    public static int levelWidth;
    public static int levelCount;
    public static int playCount;
    public static int penaltyCount;
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static byte[] dataBuffer = new byte[ 17786 ];
    public static int dataLength;
    public static int loadIndex = 0;
    public static Font smallBoldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
    public static boolean highlightEnabled;
    public static boolean[] stateFlags = new boolean[ 20 ];
    public static int phase2;
    public static int crashTime;
    public static boolean effectsEnabled;
    public static int[] spanTable;
    public static int[] starTable;
    public static boolean starsReady;
    public static boolean sceneEnabled;
    public static boolean flashDone;
    public static boolean outroSoundQueued;
    public static boolean introSoundQueued;
    public static int ScreenWidth;
    public static int[] groupPositions;
    public static byte[] unitSides;
    public static byte[] unitStates;
    public static byte[] sideLists;
    public static int[] entryList;
    public static int[] unitData;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] tRNS = "tRNS".getBytes();
    public static final byte[] IEND = "IEND".getBytes();
    public static final byte[] IDAT = "IDAT".getBytes();
    public static byte[] pngScratch = new byte[17786];
    public static int loadProgress = 0;
    public static int keyLatch = 0;
    public static int originX;
    public static int originY;
    public static boolean vibraEnabled;
    public static int menuTop;
    public static int scrollLimit;
    public static int stageState;
    public static int stageTimer;
    public static int messageTimer;
    public static int bonus;
    public static int saveSlot;
    public static short[] vertexCoords;
    public static int[] lookupTable;
    public static byte[] unitModes;
    public static byte[] spriteIds;
    public static int bombTimer;
    public static byte[] entityFlags;
    public static int[] dropIds;
    public static int ammo2;
    public static byte[] tileStates;
    public static int[] slotTable;
    public static boolean launchReady;
    public static int currentTime;
    public static boolean frameUpdated;
    public static int[] animatedCells;
    public static byte[] unitGroups;
    public static int cameraTargetY;
    public static boolean cameraFixed;
    public static boolean roundFinished;
    public static int rotationAngle;
    public static int[] playerScores;
    public static boolean frozen;
    public static boolean skipIntro;
    static {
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
    public static int bitDepth;
    public static boolean messagePending;
    public static boolean menuClosed;
    public static int firstLevel;
    public static int pendingKey;
    public static int statusTimer;
    public static boolean gameActive;
    public static boolean messageVisible;
    public static int currentScore;
    public static int previousGameState;
    public static boolean refreshPending;
    public static boolean refreshEnabled;
    public static byte[] saveData;
    public static int[] levelScores;
    public static boolean overlayActive;
    public static boolean overlayPassThrough;
    public static boolean shadeTablesReady = false;
    public static boolean resumingGame;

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

    private static void loadSoundGroup(int i) {
        if (!initialized) {
            initSound();
        }
        if (itemVisible[i]) {
            return;
        }
        short sd2idxValue = frameOffsets[146 + i];
        short sd2idxComp = frameOffsets[144 + i];
        openResource("s", colorTable[5 + sd2idxValue]);
        for (int j = sd2idxValue; j < sd2idxValue + sd2idxComp; j++) {
            updateFrame(3, j);
            byte soundType = byteBuffer2[j];
            int soundSize = colorTable[81 + j];
            short slot = frameOffsets[148 + j];
            if ((soundType != 1 && soundType != 4 && 
                    soundType != 3 && soundType != 9 && soundType != 16 && 
                    soundType != 15 || players[slot] == null) && 
                    (soundType != 2 || sounds[slot] == null)) {
                byte[] array = new byte[soundSize];
                try {
                    readFully(0, soundSize, array);
                    boolean isPlayer = false;
                    String mimeType = null;
                    switch (soundType) {
                        case 1: {
                            isPlayer = true;
                            mimeType = "audio/midi";
                            break;
                        }
                        case 2: {
                            sounds[slot] = new Sound(array, 1);
                            break;
                        }
                        case 3: {
                            isPlayer = true;
                            mimeType = "audio/x-wav";
                            break;
                        }
                        case 4: {
                            isPlayer = true;
                            mimeType = "audio/amr";
                            break;
                        }
                        case 9: {
                            isPlayer = true;
                            mimeType = "audio/mpeg";
                            break;
                        }
                        case 15: {
                            isPlayer = true;
                            mimeType = "audio/aac";
                            break;
                        }
                        case 16: {
                            isPlayer = true;
                            mimeType = "audio/mp4";
                            break;
                        }
                    }
                    if (isPlayer) {
                        players[slot] = Manager.createPlayer(new ByteArrayInputStream(array, 0, soundSize), mimeType);
                        players[slot].prefetch();
                        players[slot].addPlayerListener(playerListener);
                    }
                }
                catch (Exception ex) {}
            }
        }
        itemVisible[i] = true;
    }

    private static void stopGroupIfReady(int groupIndex) {
        if (!initialized) {
            return;
        }
        stopSoundGroup(groupIndex);
    }

    private static void playSound(int soundIndex, int newFrameDelay, int newMode) {
        byte soundType = byteBuffer2[soundIndex];
        if (settings[0] == 0 || soundType == 0) {
            return;
        }
        if (newFrameDelay < frameDelay2 && 
                (mode <= 0 || cameraY4 < menuIndex2 + mode * lastKey)) {
            return;
        }
        stopAllGroups();
        menuIndex2 = cameraY4;
        frameDelay2 = newFrameDelay;
        lastKey = colorTable[43 + soundIndex];
        mode = newMode;
        short slot = frameOffsets[148 + soundIndex];
        if (soundType == 1 || soundType == 4 || soundType == 3 || 
                soundType == 9 || soundType == 16 || soundType == 15) {
            if (coins != -1) {
                stopSound(coins);
            }
            try {
                applyVolume(settings[1], slot);
                if (newMode != 1) {
                    if (newMode == 0) {
                        newMode = -1;
                    }
                    players[slot].setLoopCount(newMode);
                }
                players[slot].setMediaTime(0L);
                players[slot].start();
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
            coins = soundIndex;
        }
        if (soundType == 2) {
            if (menuSelection != -1) {
                stopSound(menuSelection);
            }
            try {
                sounds[slot].play(newMode);
            }
            catch (Exception ex2) {}
            menuSelection = soundIndex;
        }
    }

    private static void stopSound(int i) {
        short slot = frameOffsets[148 + i];
        byte soundType;
        if ((soundType = byteBuffer2[i]) == 1 || soundType == 4 || 
                soundType == 3 || soundType == 9 || soundType == 16 || 
                soundType == 15) {
            if (i == coins) {
                menuIndex2 = 0;
                frameDelay2 = 0;
                lastKey = 0;
                coins = -1;
                try {
                    players[slot].stop();
                }
                catch (Exception ex) {}
            }
        }
        if (soundType == 2 && i == menuSelection) {
            menuIndex2 = 0;
            frameDelay2 = 0;
            lastKey = 0;
            menuSelection = -1;
            try {
                sounds[slot].stop();
            }
            catch (Exception ex2) {}
        }
    }

    private static void stopSoundGroup(int groupIndex) {
        if (itemVisible[groupIndex]) {
            short sv = frameOffsets[146 + groupIndex];
            short sc = frameOffsets[144 + groupIndex];
            for (int j = sv; j < sv + sc; j++) {
                stopSound(j);
            }
        }
    }

    private static void stopAllGroups() {
        if (!initialized) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            stopSoundGroup(i);
        }
    }

    private static int horizontalAnchorOffset(int value, int value2) {
        if ((value & 0x1) != 0x0) {
            return value2 >> 1;
        }
        if ((value & 0x8) != 0x0) {
            return value2;
        }
        return 0;
    }

    private static int verticalAnchorOffset(int value, int value2) {
        if ((value & 0x2) != 0x0) {
            return value2 >> 1;
        }
        if ((value & 0x20) != 0x0) {
            return value2;
        }
        return 0;
    }

    // flags: 0x2000 upper case, 0x4000 lower case, 0x200 shadow, 0x400 outline, low bits select the font
    private static void drawText(int flags, String s, int x, int y, int anchor)
    {
        if((flags&0x2000)!=0)
        {
            s=s.toUpperCase();
        }
        if((flags&0x4000)!=0)
        {
            s=s.toLowerCase();
        }
        applyFont(graphics, flags&0x7F);
        int tmpColor=graphics.getColor();
        graphics.setColor(level2);
        if((flags&0x200)!=0)
        {
            graphics.drawString(s,x-1,y+1,anchor);
        }
        if((flags&0x400)!=0)
        {
            graphics.drawString(s,x-1,y  ,anchor);
            graphics.drawString(s,x  ,y-1,anchor);
            graphics.drawString(s,x+1,y  ,anchor);
            graphics.drawString(s,x  ,y+1,anchor);
        }
        graphics.setColor(tmpColor);
        graphics.drawString(s, x, y, anchor);
    }

    private static int measureText(int flags, String str) {
        return getFont(flags).stringWidth(str);
    }

    private static Font getFont(int flags) {
        switch (flags & 0x7F) {
            case 0x0: {
                return boldFont8;
            }
            case 0x1: {
                return boldFont;
            }
            case 0x2: {
                return boldFont16;
            }
            case 0x10: {
                return font;
            }
            default: {
                return null;
            }
        }
    }

    private static void applyFont(Graphics g, int fontFlags) {
        final int flags = fontFlags & 0x7F;
        if (backBuffer == g && cachedFontFrame == cameraX4 && lastKey2 == flags) {
            return;
        }
        backBuffer = g;
        cachedFontFrame = cameraX4;
        lastKey2 = flags;
        g.setFont(getFont(flags));
    }

    private static int getFontHeight(int flags) {
        switch (flags & 0x7F) {
            case 0x0: {
                return boldFont8.getHeight();
            }
            case 0x1: {
                return boldFont.getHeight();
            }
            case 0x2: {
                return boldFont16.getHeight();
            }
            case 0x10: {
                return font.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        cameraX3 = x;
        scrollOffset = y;
        screenWidth = w;
        screenHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(cameraX3, scrollOffset, screenWidth, screenHeight);
    }

    private static void drawHorizontalLine(int x1, int y, int x2) {
        int tmp;
        if (x2 < x1) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        // sort the vertices by y
        if (y1 < y0) {
            int oldY0 = y0;
            int oldY1 = y1;
            y0 = oldY1;
            y1 = oldY0;
            int oldX0 = x0;
            final int oldX1 = x1;
            x0 = oldX1;
            x1 = oldX0;
        }
        if (y2 < y1) {
            int oldY1 = y1;
            int oldY2 = y2;
            y1 = oldY2;
            y2 = oldY1;
            int oldX2 = x2;
            x2 = x1;
            x1 = oldX2;
        }
        if (y1 < y0) {
            int oldY0 = y0;
            int oldY1 = y1;
            y0 = oldY1;
            y1 = oldY0;
            int oldX0 = x0;
            final int oldX1 = x1;
            x0 = oldX1;
            x1 = oldX0;
        }
        if (y2 < 0 || y0 > 320) {
            return;
        }
        final int dy01 = y1 - y0;
        int slope01 = 0;
        final int dy02 = y2 - y0;
        int slope02 = 0;
        final int dy12 = y2 - y1;
        int slope12 = 0;
        if (dy01 != 0) {
            slope01 = ((x1 - x0 << 8) / dy01);
        }
        if (dy02 != 0) {
            slope02 = ((x2 - x0 << 8) / dy02);
        }
        if (dy12 != 0) {
            slope12 = ((x2 - x1 << 8) / dy12);
        }
        int offset01 = 0;
        int offset02 = 0;
        for (int i = y0; i < y1; ++i) {
            drawHorizontalLine(x0 + (offset01 >> 8), i, x0 + (offset02 >> 8));
            offset01 += slope01;
            offset02 += slope02;
        }
        int offset12 = 0;
        for (int i = y1; i < y2; ++i) {
            drawHorizontalLine(x1 + (offset12 >> 8), i, x0 + (offset02 >> 8));
            offset12 += slope12;
            offset02 += slope02;
        }
    }

    private static void startFrameTimer() {
        level = (int)System.currentTimeMillis();
        cameraY4 = 0;
        fuel = 0;
        lives = 0;
        resetFrameTimer();
    }

    private static void resetFrameTimer() {
        cameraX4 = 0;
        columnCount = 0;
        frameDelta = 0;
        busyTime = 0;
        paused = false;
        cameraY4 = (int)System.currentTimeMillis() - level;
        for (int i = 0; i < 4; ++i) {
            digitBuffer[i] = 0;
        }
        blink = true;
        cursorY2 = 0;
    }

    private static void updateFrameTimer() {
        cameraX4++;
        lives = cameraY4;
        fuel = (int)System.currentTimeMillis() - level;
        final int elapsed = fuel - lives;
        for (int i = 0; i < 3; ++i) {
            digitBuffer[i] = digitBuffer[i + 1];
        }
        digitBuffer[3] = fuel;
        if (columnCount < 4) {
            ++columnCount;
        }
        averageDelta = (fuel - digitBuffer[4 - columnCount]) / columnCount;
        frameDelta = cameraY4;
        cameraY4 += averageDelta;
        cameraY4 += (fuel - cameraY4 >> 2);
        frameDelta = cameraY4 - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !paused) {
            busyTime += frameDelta;
        }
        if (cameraY4 - cursorY2 >  300) {
            blink = !blink;
            cursorY2 = cameraY4;
        }
    }

    private static void loadOptions() {
        settings = getCachedResource("ropt");
        if (settings == null || settings.length != 3) {
            settings = new byte[3];
            for (int i = 0; i < 3; ++i) {
                settings[i] = 0;
            }
            settings[0] = 1;
            settings[1] = 0;
        }
        lastSetting = settings[1];
        settings[1] = 0;
    }

    private static void saveOptions() {
        putCachedResource("ropt", settings);
    }

    private static void loadSoundHeader() {
        try {
            openResource("i", 0L);
            byteBuffer2 = new byte[38];
            readFully(0, 38, byteBuffer2);
            frameOffsets = new short[457];
            for (int i = 0; i < 457; ++i) {
                frameOffsets[i] = resourceStream.readShort();
            }
            colorTable = new int[119];
            for (int i = 0; i < 119; ++i) {
                colorTable[i] = resourceStream.readInt();
            }
            closeResource();
        }
        catch (IOException ex) {}
    }

    private static void renderScreen() {
        if (soundEnabled) {
            if (flagB) {
                String string = strings[52];
                for (int i = 0; i < 1 + colorIndex % 3; ++i) {
                    string = new StringBuffer().append(string).append('.').toString();
                }
                ++colorIndex;
                final int baseWidth;
                int textWidth = (baseWidth = measureText(512, new StringBuffer().append(strings[52]).append("...").toString())) + (baseWidth >> 2);
                int fontHeight = boldFont8.getHeight();
                final int boxY = 160 - (fontHeight >> 1) - fontHeight;
                graphics.setColor(0);
                graphics.fillRect(120 - (textWidth >> 1) - 1, boxY + 2, textWidth, fontHeight << 1);
                graphics.setColor(43491);
                graphics.fillRect(120 - (textWidth >> 1), boxY, textWidth, fontHeight << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (textWidth >> 1), boxY, textWidth, fontHeight << 1);
                graphics.setColor(16777215);
                drawText(512, string, 120 - (measureText(512, new StringBuffer().append(strings[52]).append("...").toString()) >> 1), 160, 36);
                flagB = false;
            } else {
                drawProgressBar();
            }
            return;
        }
        if (!inGame) {
            drawCurrentView();
            return;
        }
        renderFrame();
    }

    private static void updateFrame(int one, int two) {
        if (!animating) {
            return;
        }
        updateFrameTimer();
        resetScene();
        flagP = true;
    }

    private static void showProgressDialog() {
        flagB = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (demoMode && !backdropReady) {
            instance.keyPressed(frameOffsets[4] - 50);
        }
        flagP = true;
        stopAllGroups();
        if (inGame) {
            resetState2();
        }
        flagN = true;
    }

    public final void showNotify() {
        resetItemFlags();
        flagP = true;
        flagO = true;
        if (demoMode && !backdropReady) {
            instance.keyPressed(frameOffsets[4] - 50);
        }
        flagN = false;
    }

    private static Hashtable readRecordIndex(RecordStore recordStore) {
        RecordStore recordStore2 = recordStore;
        final Hashtable hashtable = new Hashtable();
        try {
            final byte[] record;
            if ((record = recordStore2.getRecord(1)) != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                int recordId;
                while ((recordId = dataInputStream.readInt()) != Integer.MAX_VALUE) {
                    hashtable.put(dataInputStream.readUTF(), new Integer(recordId));
                }
            }
            return hashtable;
        }
        catch (InvalidRecordIDException ex) {
            try {
                ByteArrayOutputStream byteArrayOutputStream;
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
                dataOutputStream.writeInt(Integer.MAX_VALUE);
                dataOutputStream.writeUTF("foo");
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore2.addRecord(byteArray, 0, byteArray.length);
            }
            catch (Exception ex2) {}
        }
        catch (Exception ex3) {}
        return hashtable;
    }

    private static void writeRecordIndex(RecordStore recordStore, Hashtable hashtable) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (final Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();) {
                final String s = (String) enumeration.nextElement();
                final int intValue = ((Integer) hashtable.get(s)).intValue();
                dataOutputStream.writeInt(intValue);
                dataOutputStream.writeUTF(s);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {}
    }

    private static byte[] loadRecord(String string) {
        byte[] query = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("amrg_rms", true);
            final Hashtable recordIndex = readRecordIndex(openRecordStore);
            final Integer recordId;
            if ((recordId = (Integer) recordIndex.get(string)) != null) {
                query = openRecordStore.getRecord(recordId.intValue());
            }
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return query;
    }

    private static boolean saveRecord(String key, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("amrg_rms", true);
            Hashtable index = readRecordIndex(store);
            Integer recordId;
            if ((recordId = (Integer)index.get(key)) == null)
            {
                recordId = new Integer(store.addRecord(data, 0, data.length));
                index.put(key, recordId);
            }
            else
            {
                store.setRecord(recordId.intValue(), data, 0, data.length);
            }
            writeRecordIndex(store, index);
            if (store != null) {
                store.closeRecordStore();
            }
            saved = true;
        }
        catch (Exception ex)
        {
            ex.getMessage();
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
        return saved;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            }
            catch (Exception ex) {}
            resourceStream = null;
        }
    }

    private static void openResource(String string, long l) {
        try {
            updateFrame(4, (int)l);
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(string).toString()));
            while (l > 0L) {
                l -= dataInputStream.skip(l);
            }
            GameScreen.resourceStream = dataInputStream;
        }
        catch (Exception ex) {}
    }

    private static void readFully(int i, int j, byte[] bs) throws IOException {
        while (j > 0) {
            int k = resourceStream.read(bs, i, j);
            i += k;
            j -= k;
        }
    }

    private static byte[] loadByteBlock(int id, int offset, int size, byte[] array) {
        if (array == null || array.length < size) {
            array = new byte[size];
        }
        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            readFully(0, size, array);
            closeResource();
        }
        catch (IOException ex) {}
        return array;
    }

    private static int[] loadIntBlock(int id, int offset, int size, int[] array) {
        if (array == null || array.length < size >> 2) {
            array = new int[size >> 2];
        }
        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            for (int i = 0; i < size >> 2; ++i) {
                array[i] = resourceStream.readInt();
            }
            closeResource();
        }
        catch (IOException ex) {}
        return array;
    }

    private static short[] loadShortBlock(int id, int offset, int size, short[] array) {
        if (array == null || array.length < size >> 1) {
            array = new short[size >> 1];
        }
        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            for (int i = 0; i < size >> 1; ++i) {
                array[i] = resourceStream.readShort();
            }
            closeResource();
        } catch (Exception ex) {}
        
        return array;
    }

    private static byte[] getCachedResource(String key) {
        if (cache == null) {
            try {
                byte[] data = loadRecord("mrg_rms");
                cache = new Hashtable();
                DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                int len;
                while ((len = is.readInt()) != Integer.MAX_VALUE) {
                    byte[] tmp = new byte[len];
                    is.read(tmp, 0, tmp.length);
                    String name = is.readUTF();
                    cache.put(name, tmp);
                }
            } catch (Exception ex) {}
        }
        return (byte[]) cache.get(key);
    }

    private static boolean putCachedResource(String key, byte[] data) {
        cache.put(key, data);
        return true;
    }

    private static void removeCachedResource(String key) {
        cache.remove(key);
    }

    private static void saveResourceCache() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(stream);
            for (Enumeration en = cache.keys(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                byte[] tmp = (byte[]) cache.get(name);
                os.writeInt(tmp.length);
                os.write(tmp, 0, tmp.length);
                os.writeUTF(name);
            }
            os.writeInt(0);
            saveRecord("mrg_rms", stream.toByteArray());
        } catch (Exception ex) {}
    }

    private static void loadStrings(int id) {
        final int id2 = frameOffsets[41 + id];
        if (strings[id2] != null) {
            return;
        }
        try {
            openResource("l", colorTable[id]);
            for (int i = frameOffsets[41 + id]; i < frameOffsets[41 + (id + 1)]; ++i) {
                strings[i] = resourceStream.readUTF();
            }
            closeResource();
        }
        catch (Exception ex) {}
    }

    private static String replacePlaceholder(String text, String str, int number) {
        int i;
        if ((i = text.indexOf(new StringBuffer().append("%").append(number).toString())) == -1) {
            return text;
        }
        return text = new StringBuffer().append(text.substring(0, i)).append(str)
                .append(text.substring(i + 2, text.length())).toString();
    }

    private static String replacePlaceholders(String string, String[] array) {
        for (int i = 0; i < array.length; ++i) {
            string = replacePlaceholder(string, array[i], i + 1);
        }
        return string;
    }

    private static void resetItemFlags() {
        synchronized (lock) {
            menuIndex = 0;
            for (int i = 0; i < 110; ++i) {
                unlockFlags[i] = false;
            }
        }
    }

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
        synchronized (lock) {
            if (menuIndex >= 19) {
                resetItemFlags();
            }
            value += 50;
            intStats[menuIndex] = value;
            buttonHeld[menuIndex] = true;
            menuIndex++;
        }
    }

    public final void keyReleased(int value) {
        boolean skip = false;
        if (value + 50 >= 110) skip = true;
        if (value < -50) skip = true;
        if (skip) return;

        keyActivity = true;
        synchronized (lock) {
            if (menuIndex >= 19) {
                resetItemFlags();
            }
            value += 50;
            intStats[menuIndex] = value;
            buttonHeld[menuIndex] = false;
            menuIndex++;
        }
    }

    // Takes each key from the queue under lock (keyPressed fills it on the UI thread), and
    // empties the queue under the same lock once no key is left, so no key comes in between.
    private static void dispatchKeys() {
        for (int i = 0; ; i++) {
            int value;
            boolean held;
            synchronized (lock) {
                if (i >= menuIndex) {
                    menuIndex = 0;
                    break;
                }
                value = intStats[i];
                held = buttonHeld[i];
            }
            if (held) {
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

    private static void drawCurrentView() {
        setClipRect(0, 0, 240, 320);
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
        if (difficulty > 0) {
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
                    level2 = 0;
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
                drawTextLines(512, 2, 4 + (4 + getFontHeight(0)), listIndex);
                if (listIndex > 0) {
                    upArrow = true;
                }
                if (listIndex < maxScroll) {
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

	private static void resetTimer() {
		fadeLevel = -1;
	}

	/**
	 * Advances the 16-stage demo cycle and shows the entries of its current stage.
	 */
	private static void tickAnimation(int delta) {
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

			writeCode(19, decimals[1 + fadeLevel / 150 % 8]);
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

	private static void sparks(int x, int y) {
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
		private static void hitTarget(int offset) {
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

    // This file holds part of the game screen class: the round flow, tile and card handling,
    // scoring, and sound cues. Some members used here are declared in other parts of the class:
    //   private static void playSound(int soundId, int soundLength, int volume)
    //   private static void stopAllGroups()
    //   private static void addEntryPlain(int index, int value, int flags)
    //   private static void placeTileRange(int from, int to, int a, int b, int c)
    //   private static void writeCodeTiles(int cell, int value, int a, int b, int c)
    //   private static void startShake(int clock, int id, int amount, int duration)
    //   private static void addCombo(int value)
    //   private static void addScore(int points)
    //   private static void placeTile(int cell, int row, int value)
    //   private static void writeCode(int index, int value)
    //   private static void setCellFlag(int index, int value)
    //   private static void clearCellFlag(int index, int value)
    //   private static void releaseEntry(int index)
    //   private static void detachEntry(int index)
    //   private static void flagRange(int cell, int value)
    //   private static void hitTarget(int cell)
    //   private static void updateMultipliers()
    //   private static void resetProgress()
    //   private static void refreshItems()
    //   private static void advanceLevel()
    //   private static void endLevel(boolean won)
    //   private static boolean tryClearRange(int index)
    //   private static boolean placeItem(int cell, int value, int mask, boolean flag)
    //   private static int countCellsOfState(int cell, int state)
    //   private static boolean allCellsMatch(int cell, int state)
    //   private static int codeLength(int pair)
    //   private static int nextRandom()
    //   addEntry, tryPlaceItem, addMessage, replacePlaceholder, loadShortBlock

 private static void maybeTriggerEvent2(int key) {
  int sound = -1;
  int length = 128;
  if (key == 0 || key == 1 || key == 2 || key == 4) {
   maybeTriggerEvent();
  }
  switch (key) {
   case 0:
    if (phase == 0) {
     if (lastSide != 1) {
      lastSide = 1;
      writeCodeTiles(22, decimals[0], 4, 1000, 0);
      writeCodeTiles(21, decimals[10], 4, 1000, 0);
      writeCodeTiles(20, decimals[10], 4, 1000, 0);
      tryClearRange(13);
      sound = 21;
      length = 70;
      if (countCellsOfState(14, 2) == 0) {
       placeItem(14, 0, 4194303, true);
      }
      if (allCellsMatch(14, 1) && allCellsMatch(13, 1)) {
       endLevel(true);
       break;
      }
      advanceLevel();
     }
     break;
    }
    if (phase == 1) {
     checkBonus(0, 13);
     break;
    }
    hitTarget(13);
    break;
   case 1:
    if (phase == 0) {
     if (lastSide != -1) {
      lastSide = -1;
      writeCodeTiles(22, decimals[10], 4, 1000, 0);
      writeCodeTiles(21, decimals[10], 4, 1000, 0);
      writeCodeTiles(20, decimals[0], 4, 1000, 0);
      tryClearRange(14);
      sound = 21;
      length = 70;
      if (countCellsOfState(13, 2) == 0) {
       placeItem(13, 0, 4194303, true);
      }
      if (allCellsMatch(14, 1) && allCellsMatch(13, 1)) {
       endLevel(true);
       break;
      }
      advanceLevel();
     }
     break;
    }
    if (phase == 1) {
     checkBonus(1, 14);
     break;
    }
    hitTarget(14);
    break;
   case 2:
    if (phase == 1) {
     checkBonus(2, 15);
     break;
    }
    hitTarget(15);
    break;
   case 4:
    if (phase == 1) {
     checkBonus(4, 16);
     break;
    }
    hitTarget(16);
    break;
   default:
    break;
  }
  addScore2(intTableM[key]);
  for (int k = 0; k < 9; k++) {
   history2[k] = history2[k + 1];
  }
  history2[9] = (byte) key;

  // find the stored sequence whose end matches the latest keys
  int matched = -1;
  for (int c = 0; c < historyFirst.length; c++) {
   short pos = historyFirst[c];
   short step = 9;
   int mismatches = 0;
   for (; pos >= 0 && recorded[pos] != -2; pos--) {
    if (recorded[pos] != history2[step]) {
     mismatches++;
     break;
    }
    step--;
   }
   if (mismatches == 0) {
    matched = c;
   }
  }
  if (matched != -1) {
   short pos = historyFirst[matched];
   addScore2(recorded[pos + 2]);
   switch (matched) {
    case 0:
     if (phase == 3) {
      if (!allCellsMatch(17, 1)) {
       tryClearRange(17);
      } else if (!allCellsMatch(18, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[140 + n] != 1) {
         releaseEntry(140 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endLevel(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      advanceLevel();
     }
     break;
    case 1:
     if (phase == 3) {
      if (!allCellsMatch(18, 1)) {
       tryClearRange(18);
      } else if (!allCellsMatch(17, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[136 + n] != 1) {
         releaseEntry(136 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endLevel(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      advanceLevel();
     }
     break;
    case 2:
     if (countCellsOfState(12, 2) == 1 && targetArmed) {
      hitsRemaining--;
      if (hitsRemaining == 0) {
       tryClearRange(12);
       if (!allCellsMatch(12, 3)) {
        flagRange(4, 0);
        detachEntry(20);
        if (countCellsOfState(12, 1) == 1) {
         addMessage(strings[104], 1450, 0);
        } else {
         addMessage(strings[105], 1450, 0);
        }
       } else {
        addMessage(strings[106], 1450, 0);
        addEntry(20, 0, 4194303, true);
       }
       sound = 15;
       length = 270;
       break;
      }
      addMessage(replacePlaceholder(strings[103], String.valueOf(hitsRemaining), 1), 1450, 0);
      sound = 13;
      length = 160;
      break;
     }
     if (phase == 3) {
      if (!allCellsMatch(17, 1)) {
       tryClearRange(17);
      } else if (!allCellsMatch(18, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[140 + n] != 1) {
         releaseEntry(140 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endLevel(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      advanceLevel();
     }
     break;
    default:
     break;
   }
  }
  if (!gameOver && sound >= 0) {
   playSound(sound, length, 1);
  }
 }

 private static void finishAction(int index) {
  if (secondCollisionIndex == index) {
   maybeTriggerEvent2(index);
   secondCollisionTime = clockMs;
  }
  secondCollisionIndex = -1;
 }

 private static void setPendingAction(int index) {
  secondCollisionIndex = index;

  if (clockMs - secondCollisionTime > 30 * 1000) {
   resetHistory();
  }
 }

 private static void initTables() {
  recorded = loadShortBlock(0, 8095, 3 * 12, null);

  intTableM = new int[3 * 3];
  history2 = new byte[3 * 3 + 1];
  byteTableN = new byte[3 * 3 + 1];

  int count = 0;
  for (int i = 0; i < recorded.length; i++)
   if (recorded[i] == (short) 65535)
    count++;

  historyFirst = new short[count];
  int c = 0;
  for (int i = 0; i < recorded.length; i++)
   if (recorded[i] == (short) 65535)
    historyFirst[c++] = (short) (i - 1);

  resetTimers();
 }

 private static void resetTimers() {

  for (int i = 0; i < 3 * 3; i++)
   intTableM[i] = 775;
 }

 private static void resetHistory() {
  for (int i = 0; i < 3 * 3 + 1; i++)
   history2[i] = 100;
 }

 private static void checkBonus(int index, int value) {
  if (countCellsOfState(value, 2) > 0 && holdCount == index && phase == 1) {
   flagRange(value, 0);
   pickRandomBonus();
   baseScore += 8312;
   reserved++;

   if (reserved < 5) {
    addMessage(replacePlaceholder(strings[116], String.valueOf(5 - reserved), 1), 1450, 0);

    playSound(21, 128, 1);
   } else if (reserved == 5)
    endLevel(true);
  }
 }

 private static void pickRandomBonus() {
  int numLeds = 0;
  if (holdCount == -1)
   numLeds = nextRandom() % 4;
  else
   numLeds = nextRandom() % 3;

  int a = 0x124;
  int i = -1;

  while (numLeds >= 0) {
   i = a & 0x0F;
   a = a >> 4;

   if (i != holdCount)
    numLeds--;
  }
  holdCount = i;

  if (holdCount == 0)
   placeTile(0 + 13, 9 + 1, -1);

  else if (holdCount == 1)
   placeTile(1 + 13, 9 + 1, -1);

  else if (holdCount == 2)
   placeTile(2 + 13, 9 + 1, -1);

  else if (holdCount == 4)
   placeTile(4 + 12, 9 + 1, -1);
 }

 private static void pickLockedItem() {
  int locked = 0;
  for (int i = 0; i < cardCount; i++) {
   if (flags[flagList[i]] == 0) {
    locked++;
   }
  }
  int pick = ((clockMs >> 3) % locked) + 1;
  int j = 0;
  for (int i = 0; i < cardCount; i++) {
   if (flags[flagList[i]] == 0) j++;
   if (j == pick) {
    releaseEntry(flagList[i]);
    releaseEntry(17 + 114 + (flagList[i] - 114));
    break;
   }
  }
 }

 private static void flipRow() {
  int unlocked = 0;
  for (int i = 0; i < cardCount; i++) {
   if (flags[flagList[i]] == 1) {
    unlocked++;
   }
  }
  int pick = ((clockMs >> 3) % unlocked) + 1;
  int j = 0;
  for (int i = 0; i < cardCount; i++) {
   if (flags[flagList[i]] == 1) j++;
   if (j == pick) {
    detachEntry(flagList[i]);
    detachEntry(17 + 114 + (flagList[i] - 114));
    break;
   }
  }
 }

 private static void maybeTriggerEvent() {
  if (difficulty2 == 1) {
   return;
  }
  if (phase != -1) {
   return;
  }
  int rnd = 0;
  int chance = 0;

  if (difficulty2 == 2)
   chance = 30;
  if (difficulty2 == 3)
   chance = 50;
  if (difficulty2 == 4)
   chance = 70;
  if (difficulty2 == 5)
   chance = 200;

  rnd = nextRandom() % 1000;

  if (rnd > chance)
   return;

  flagRange(13, 0);
  flagRange(14, 0);
  flagRange(16, 0);
  flagRange(15, 0);
  flagRange(23, 0);
  difficulty2 = 1;

  updateMultipliers();
  String message = strings[81];
  int l = addMessage(message, 1450, 0);
  startShake(clockMs, l, 100, 1);
  stopAllGroups();
  playSound(27, 200, 1);
 }

 private static void applyFlagEffects() {
  for (int i = 0; i < 3; i++) {
   if ((flags[90 + i] & 2) == 2)
    addEntryPlain((90 + i), 8, 4194303);

   if ((flags[96 + i] & 2) == 2)
    addEntryPlain((96 + i), 9, 4194303);

   if ((flags[93 + i] & 2) == 2)
    addEntryPlain((93 + i), 10, 4194303);

   if ((flags[99 + i] & 2) == 2)
    addEntryPlain((99 + i), 11, 4194303);
  }
 }

 private static void addScore2(int value) {
  if (gameOver) return;
  addScore(value);

  if (baseDistance >= 2000000 * counters[0] && multiplierCount < 1) {
   multiplierCount++;
   counters[0]++;
   int next = 2000000 * counters[0];
   while (baseDistance >= next) {
    counters[0]++;
    next = 2000000 * counters[0];
   }
   String message = replacePlaceholder(strings[66], String.valueOf(next), 1);
   addMessage(message, 1450, 0);
  }
 }

 private static void endRound() {
  if (phase != -1)
   endLevel(false);

  resetProgress();
  refreshItems();
 }

 private static void handleSelection(int index, int i) {
  int sound = 23;
  int length = 100;

  if (((clockMs - bgTimer) < 7500) && (bgTimer != -1) && !gameOver) {
   if ((33 + 51 + bgType) == index && (flags[index] & 2) == 2) {
    counters[1]++;
    addScore2(10000 * (counters[1]));
    String me = strings[72];
    addMessage(me, 1450, -1);
    sound = 5;
    length = 200;
    placeTileRange(1 + 2, 1 + 1, 0, 500, 0);
    placeTileRange(0 + 2, 1 + 1, 0, 500, 0);
    startShake(clockMs, 500, 125, 1);
   } else if (bgTimer != -1 && index != (33 + 51 + bgType)) {
    detachEntry(33 + 51 + bgType);
    detachEntry(125 + bgType);
   }
   bgTimer = -1;
  }

  if (flags[index] == 0 && !gameOver) {
   addScore2(500);
   addEntry(index, 0, 500, true);
   addEntry(i, 0, 500, true);

   length = 150;
   sound = 22;

   if (allCellsMatch(1 + 2, 3)) {
    int da = 0;
    addScore2(1000);
    if (!allCellsMatch(2 + 3, 3)) {
     tryClearRange(2 + 3);
     writeCode(11 + 8, decimals[countCellsOfState(2 + 3, 1) + 1]);
    }
    int pass = countCellsOfState(2 + 3, 1);
    sound = 4;
    if (!allCellsMatch(2 + 3, 3)) {
     String me = strings[83];
     String name = replacePlaceholder(me, (countCellsOfState(2 + 3, 1) + 1) + "", 1);
     addMessage(name, 1450, 0);
     if (phase != 3) {
      placeTileRange(3 + 14, 1 + 7, 1, 0, 0);
      placeTileRange(0 + 18, 1 + 7, 1, 0, 0);
     }
     da = 500 + 250 + pass * 100;
    } else {
     addScore2(1000);
     String message = strings[84];
     addMessage(message, 1450, 0);
     placeTile(2 + 3, 9 + 3, 1);
     if (phase != 3) {
      placeTileRange(3 + 14, 1 + 7, 1, 0, 0);
      placeTileRange(0 + 18, 1 + 7, 1, 0, 0);
     }
     placeTileRange(4 + 20, 1 + 11, 1, 0, 0);
     placeTileRange(0 + 27, 1 + 11, 1, 0, 0);
     placeTileRange(5 + 20, 1 + 12, 1, 0, 0);
     placeTileRange(1 + 27, 1 + 12, 1, 0, 0);
     placeTileRange(6 + 20, 1 + 13, 1, 0, 0);
     placeTileRange(2 + 27, 1 + 13, 1, 0, 0);
     da = 3000;
    }
    placeTileRange(3, 1 - 1, 0, da, 0);
    placeTileRange(0, 1 - 1, 0, da, 0);
   }
  }
  if (!gameOver && sound >= 0) {
   playSound(sound, length, 1);
  }
 }

 private static void triggerEvent(int index) {
  int sound = -1;
  if (flags[index] != 0 || phase != -1 || gameOver) return;
  addScore2(1250);

  addEntry(index, 0, 500, true);
  addEntry(index - 81 + 128, 0, 500, true);
  sound = 21;
  if (allCellsMatch(23, 3)) {
   addScore2(2000);
   placeTileRange(23, 1 - 1, 0, 1000, 1);
   placeTileRange(1 + 1, 1 - 1, 0, 1000, 1);
   tryPlaceItem(13, 0, 4194303, true, false);
   tryPlaceItem(14, 0, 4194303, true, false);
   tryPlaceItem(15, 0, 4194303, true, false);
   tryPlaceItem(16, 0, 4194303, true, false);
   applyFlagEffects();

   String message = strings[77];
   addMessage(message, 1450, -1);

   stopAllGroups();
   sound = 33;
  } else {

   int remain = 3 - countCellsOfState(23, 3);
   String message = replacePlaceholder(strings[82], String.valueOf(remain), 1);
   addMessage(message, 1450, -1);
  }
  if (!gameOver && sound >= 0) {
   playSound(sound, 150, 1);
  }
 }

 private static void handleStage(int index) {
  int blink = bonusFlag;
  int sound = -1;
  int mult = 0;
  if (!allCellsMatch(index, 2)) {
   tryClearRange(index);
   if (phase == 2) {
    if (index == 9) {
     writeCodeTiles(20, decimals[8 - countCellsOfState(9, 3)], 4, 1000, 1);
    } else if (index == 11) {
     writeCodeTiles(21, decimals[8 - countCellsOfState(11, 3)], 4, 1000, 1);
    } else if (index == 10) {
     writeCodeTiles(22, decimals[8 - countCellsOfState(10, 3)], 4, 1000, 1);
    }
   }
   if (allCellsMatch(index, 1)) {
    if (phase == -1) {
     placeTile(index, 9 + 3, 1);
     bonusTimer = 30999;
     bonusFlag += 1;

     String message = replacePlaceholder(strings[76], String.valueOf(bonusFlag), 1);
     addMessage(message, 1450, 0);
     mult = 1;
    } else if (phase == 2) {
     placeTile(index, 9 + 3, 1);
     advanceLevel();
     mult = 1;
    } else {
     placeTileRange(index, 1 - 1, 0, 500, 1);
    }
    startShake(clockMs, 200, 100, 1);
    sound = 13;
   } else {
    sound = 18;
   }
  } else {
   sound = 18;
  }
  addScore2(125 * bonusFlag);
  addCombo(125 * bonusFlag);
  if (bonusFlag == blink && mult == 0) {
   String message = replacePlaceholder(strings[133], String.valueOf(bestScore), 1);
   addMessage(message, 1450, -1);
  }
  if (allCellsMatch(9, 2) && allCellsMatch(10, 2) && allCellsMatch(11, 2) && phase == 2) {
   applyStageBonus(9, keyCount1);
   applyStageBonus(10, keyCount2);
   applyStageBonus(11, keyCount3);
   endLevel(true);
  }
  if (!gameOver && sound >= 0) {
   playSound(sound, 130, 1);
  }
 }

 private static void applyStageBonus(int cell, int value) {
  if (value == -1)
   placeTile(cell, 9 + 3, 1);
  else
   writeCode(cell, value);
 }

 private static void handleReward(int index) {
  int sound = -1;
  if (allCellsMatch(3 + 1, 3) || phase != -1 || gameOver) return;
  if (flags[index] == 0) {
   addScore2(500);

   addEntry(index, 0, 750, true);

   if (!allCellsMatch(0 + 4, 3)) {
    String message = strings[95];

    message = replacePlaceholder(message, String.valueOf(countCellsOfState(0 + 4, 0)), 1);
    addMessage(message, 1450, 0);
   }

   sound = 21;
  }
  if (allCellsMatch(0 + 4, 3)) {
   addScore2(1000);

   placeTile(0 + 4, 9 + 2, -1);

   addEntry(20, 8, 4194303, true);

   if (flags[111] == 0) {
    String message = strings[98];
    addMessage(message, 1450, -1);
    sound = 12;
   } else if (flags[112] == 0) {
    String message = strings[99];
    addMessage(message, 1450, -1);
    sound = 12;
   } else if (flags[0 + 113] == 0) {
    String message = strings[100];
    addMessage(message, 1450, -1);
    sound = 12;
   }
  }
  if (!gameOver && sound >= 0) {
   playSound(sound, 160, 1);
  }
 }

 private static boolean tryRevealPair(int index) {
  if (flags[index] != 0 || gameOver) return false;
  addEntry(index, 0, 750, true);

  if (index == 0 + 6 + 104) {
   addEntry(0 + 18, 0, 750, true);
   releaseEntry(16);
   detachEntry(15);
   clearCellFlag(0 + 1, 0 + 2);
   setCellFlag(0 + 1, 1);
   rightDone = true;
   addMessage(strings[94], 1450, 0 + 2 + 1);
  } else {
   addEntry(17, 0, 750, true);
   releaseEntry(14);
   detachEntry(13);
   clearCellFlag(0, 0 + 2);
   setCellFlag(0, 1);
   leftDone = true;
   addMessage(strings[93], 1450, 0 + 2 + 1);
  }

  addScore2(750);
  if (!gameOver)
   playSound(2, 140, 1);
  return true;
 }

 private static void showNumber(int index) {
  int digit = index % 10;
  writeCode(22, decimals[digit]);

  digit = index / 10;
  digit %= 10;
  writeCode(21, decimals[digit]);

  digit = index / 100;
  digit %= 10;
  writeCode(20, decimals[digit]);
 }

 private static void matchPair(int yPos1, int yPos2) {
  short a = rangeBounds[yPos1 * 2];
  short b = rangeBounds[yPos1 * 2 + 1];

  int dir = 0;
  int xi;

  if (a < b) {
   xi = a;
   dir = 1;
  } else {
   xi = b;
   dir = -1;
  }
  int shift = codeLength(yPos1) - 1;

  for (int i = 0; i < codeLength(yPos1); i++) {
   int n = (yPos2 >> shift) & 1;

   if (n == 1) {
    if (flags[xi] == 0) {
     addEntry(xi, 0, 1000, true);
    }
   }
   shift--;
   xi += dir;
  }

  if (allCellsMatch(0 + 8 + 12, 3) && allCellsMatch(1 + 8 + 12, 3) && allCellsMatch(2 + 8 + 12, 3)) {
   endLevel(true);
  } else
   advanceLevel();
 }

    private static boolean handleEvent(int slot, int type, int event) {
        int actionId = -1;
        int param = 128;
        int paramSource = 0;
        boolean result = true;
        int runUpdate = 0;
        if (busy) {
            return true;
        }
        switch (type) {
            case 0:
                if(event==3) {
                    if((leftDone==true)&&(flags[14]==1)
                            &&clockMs-effectX<2000) {
                        leftDone = false;
                        clearCellFlag(0, 1);
                        setCellFlag(0, 2);
                        detachEntry(109);
                        detachEntry(14);
                        releaseEntry(13);
                        addEntry(17, 0, 500, false);
                        actionId = 3;
                    }
                }
                break;
            case 1:
                if(event==3) {
                    if((rightDone==true)&&(flags[16]==1)
                            &&clockMs-effectY<2000) {
                        rightDone = false;
                        clearCellFlag(1, 1);
                        setCellFlag(1, 2);
                        detachEntry(110);
                        detachEntry(16);
                        releaseEntry(15);
                        addEntry(18, 0, 500, false);
                        actionId = 3;
                    }
                }
                break;
            case 2:
                if (event == 4) {
                    setSpriteTable(false,true);
                    if(clockMs-lastTime< 7500 && fastClearAwarded ==false && gameOver==false) {
                        bonusAwards++;
                        fastClearAwarded = true;
                    }
                    if (chainLength > 1) {
                        removeEntity(slot);
                        result = false;
                    } else {
                        dirty = true;
                        endRound();
                        updateMenu();
                        result = false;
                    }
                    break;
                } if(event == 11) {
                    cameraConfig[slot * 9 + 4] = 2;
                    dirty = true;
                    if (bgTimer == -1) {
                        addEntryPlain(84 + bgType, 0, 0x3fffff);
                        addEntryPlain(125+ bgType, 0, 0x3fffff);
                        bgTimer = clockMs;
                        lastTime = clockMs;
                    }
                    if(hintShown == false) {
                        hintShown = true;
                        addMessage(strings[85], 1450, 3);
                    }
                } else if(event==1) {
                    cameraConfig[slot * 9 + 4] = 1;
                    setPendingAction(0);
                } else if(event==9) {
                    cameraConfig[slot * 9 + 4] = 3;
                    setPendingAction(4);
                } else if(event==10) {
                    cameraConfig[slot * 9 + 4] = 2;
                    setPendingAction(6);
                    finishAction(6);
                } else if(event==6) {
                    tryRevealPair(110);
                }
                break;

            case 3:
                if(gameOver) {
                    actionId = 18;
                    paramSource = 1;
                }
                else {
                    handleStage(9);
                }
                break;
            case 4:
                if(gameOver) {
                    actionId = 18;
                    paramSource = 1;
                }
                else {
                    handleStage(10);
                }
                break;
            case 5:
                if(gameOver) {
                    actionId = 18;
                    paramSource = 1;
                }
                else {
                    handleStage(11);
                }
                break;

            case 6:
                if(event==4) {
                    cameraConfig[slot * 9 + 4] = 1;
                    setPendingAction(1);
                } else if(event==5) {
                    handleReward(87);
                } else if(event==6) {
                    handleReward(88);
                } else if(event==7) {
                    handleReward(89);
                } else if(event==3) {
                    tryRevealPair(109);
                }
                break;
            case 15:
                if(event==1) {
                    handleSelection(84,125);
                } else if(event==2) {
                    handleSelection(85,126);
                } else if(event==3) {
                    handleSelection(86,127);
                }
                break;
            case 16:
                if (cameraConfig[slot * 9 + 2] > 0) {
                    cameraConfig[slot * 9 + 2] += 15;
                }
                if (cameraConfig[slot * 9 + 2] < 0) {
                    cameraConfig[slot * 9 + 2] -= 15;
                }
                if (cameraConfig[slot * 9 + 3] > 0) {
                    cameraConfig[slot * 9 + 3] += 15;
                }
                if (cameraConfig[slot * 9 + 3] < 0) {
                    cameraConfig[slot * 9 + 3] -= 15;
                }
                break;

            case 17:
                if(event==2) {
                    if(autoPlay) {
                        addObject(slot, 23680, 37248, 2500, 0, showScoreScreen(), false);
                    } else if((!allCellsMatch(6, 1)&&phase==-1)&&(busy==false)&&gameOver==false) {
                        addObject(slot, 23680, 37248, 2500, 0, 30000, false);
                        hintCost = readCode(6);
                        busy = true;
                        leaveTime = clockMs;
                        dialogId = 0;
                        cardCount = countCellsOfState(6, 0);
                        int count = 0;

                        for (int idx = 0; idx < 5; ++idx) {
                            if ((flags[(114 + idx)] == 0)) {
                                flagList[count++] = ((short)(114 + idx));
                            }
                        }

                        if(countdown2!=-1) {
                            if(countCellsOfState(9, 1)<=0) placeTileRange(9,2,0,1000,0);
                            if(countCellsOfState(10, 1)<=0) placeTileRange(10,2,0,1000,0);
                            if(countCellsOfState(11, 1)<=0) placeTileRange(11,2,0,1000,0);
                            bonusFlag = 1;
                            countdown2 = -1;
                        }
                        runUpdate = 1;
                        actionId = 8;
                    } else if(phase==4&&dragging==false) {
                        if(phase==4) {
                            if(flags[171]==0) matchPair(20,108);
                            else if(flags[178]==0) matchPair(21,108);
                            else if(flags[185]==0) matchPair(22,108);
                        }
                        moveDir = 1;
                        cameraConfig[slot * 9 + 3] = (cameraConfig[slot * 9 + 2] = 0);
                        dirty = true;
                        dragFromX = 23680;
                        dragFromY = 37120;
                        dragToX = 12160;
                        dragToY = 52352;
                        dragging = true;
                        dragY = clockMs;
                    } else {
                        addObject(slot, 23680, 37248, 2500, 0, 500, false);
                    }
                    result = false;
                    break;
                }
                if(event==1) {
                    int msgTime = 0;
                    if(phase!=4&&!allCellsMatch(12, 1)||dragging) {
                        if(phase!=-1) {
                            addObject(slot, 12160, 52352, 2500, 1500, 500, false);
                        } else if(allCellsMatch(4, 3)&&!bonusRoundActive&&!gameOver) {
                            int tier = countCellsOfState(12, 1);
                            addScore2(750 * (1 + tier));
                            if(tier==0) {
                                countdown = 2;
                                param = 260;
                                msgTime = addMessage(replacePlaceholder(strings[112], countdown +"", 1), 1450, 0);
                                runUpdate = 1;
                                actionId = 14;
                                bonusRoundActive = true;
                                addEntryPlain(111, 0, 0x3fffff);
                            } else if(tier==1) {
                                countdown = 4;
                                param = 260;
                                msgTime = addMessage(replacePlaceholder(strings[113], countdown +"", 1), 1450, 0);
                                runUpdate = 1;
                                actionId = 14;
                                bonusRoundActive = true;
                                addEntryPlain(112, 0, 0x3fffff);
                            } else if(tier==2) {
                                countdown = 6;
                                param = 260;
                                runUpdate = 1;
                                actionId = 14;
                                msgTime = addMessage(replacePlaceholder(strings[114], countdown +"", 1), 1450, 0);
                                bonusRoundActive = true;
                                addEntryPlain(113, 0, 0x3fffff);
                            }
                            startShake(clockMs, msgTime, 125, 0);
                            placeTileRange(4, 0, 0, msgTime, 1);
                            addEntry(20, 0, msgTime, true);
                            addObject(slot, 12160, 52352, 2500, 1500, msgTime, false);
                        } else if(bonusRoundActive) {
                            addObjectTyped(slot, 12160, 52352, 2500, 1500, addMessage(strings[102], 1450, -1), false, 18);
                            actionId = 26;
                            paramSource = 1;
                        } else {
                            addObjectTyped(slot, 12160, 52352, 2500, 1500, addMessage(strings[96], 1450, -1), false, 18);
                            actionId = 26;
                            paramSource = 1;
                        }
                    } else {
                        if(phase==4) {
                            if(flags[173]==0) matchPair(20,51);
                            else if(flags[180]==0) matchPair(21,51);
                            else if(flags[187]==0) matchPair(22,51);
                        } else {
                            addMessage(strings[111], 1450, 3);
                            addEntry(20, 0, 0x3fffff, true);
                            if(!autoPlay) {
                                addEntry(19, 1, 1000, false);
                            }
                            addScore2(3000);
                        }
                        moveDir = -1;
                        dragSpeed = absoluteValue(cameraConfig[slot * 9 + 3]);
                        if(dragSpeed < 2000) {
                            dragSpeed = 2000;
                        }
                        cameraConfig[slot * 9 + 3] = (cameraConfig[slot * 9 + 2] = 0);
                        dirty = true;
                        dragToX = 23680;
                        dragToY = 37120;
                        dragFromX = 12160;
                        dragFromY = 52352;
                        bonusY = dragFromY;
                        dragging = true;
                        dragY = clockMs;
                    }
                    result = false;
                }
                break;
            case 18:
                if(event==2&&!gameOver) {
                    if(!placeItem(7,0,500,true)&&!allCellsMatch(7, 3)) {
                        addScore2(750);
                        actionId = 21;
                    } else {
                        placeTileRange(7, 0, 0, 1000, 1);
                        addScore2(1000);
                        actionId = 12;
                    }
                } if(event==1) {
                    if(bulletActive) {
                        bulletActive = false;
                        ammoCount = -1;
                    }
                    if(!gameOver) {
                        if(!placeItem(8,0,500,true)&&!allCellsMatch(8, 3)) {
                            addScore2(750);
                            actionId = 21;
                        } else {
                            placeTileRange(8, 0, 0, 1000, 1);
                            addScore2(1000);
                            actionId = 12;
                        }
                    }
                }
                break;
            case 20:
                if(event==4) {
                    setPendingAction(2);
                } else if(event==1) {
                    setPendingAction(3);
                } else if(event==3) {
                    finishAction(3);
                }
                else if(event==2) {
                    finishAction(2);
                }
                break;
            case 22:
                if(gameOver==false) {
                    if(event==2) {
                        effectX = clockMs;
                    }
                    if(event==1) {
                        effectY= clockMs;
                    }
                }
                break;
            case 23:
                if(event==2) {
                    cameraConfig[slot * 9 + 4] = 0;
                }
                else if(event==1) {
                    cameraConfig[slot * 9 + 4] = 0;
                }
                break;
            case 24:
                if(event==1) {
                    cameraConfig[slot * 9 + 4] = 0;
                    finishAction(1);
                }
                else if(event==2) {
                    cameraConfig[slot * 9 + 4] = 0;
                    finishAction(0);
                }
                break;

            case 25:
                if(event==1) {
                    cameraConfig[slot * 9 + 4] = 0;
                    finishAction(5);
                }
                else if(event==2) {
                    cameraConfig[slot * 9 + 4] = 0;
                    finishAction(4);
                }
                break;
            case 26:
                if(event==2) {
                    finishAction(7);
                    cameraConfig[slot* 9 + 4] = 0;
                }
                else if(event==1) {
                    finishAction(8);
                    cameraConfig[slot * 9 + 4] = 0;
                }
                break;
            case 27:
                if(event==2) {
                    setPendingAction(7);
                    cameraConfig[slot * 9 + 4] = 3;
                } else if(event==1) {
                    setPendingAction(8);
                    cameraConfig[slot * 9 + 4] = 3;
                }
                break;
            case 28:
                if(event==1) {
                    cameraConfig[slot * 9 + 4] = 3;
                    setPendingAction(5);
                }
                break;
            case 29:
                if(event==3) {
                    bulletActive = true;
                    ammoCount = 3000;
                }
                if(event==4) {
                    bulletActive = false;
                    ammoCount = -1;
                }
                if(event==5) {
                    bulletActive = false;
                    ammoCount = -1;
                }
                break;
            case 31:
                if(event==1) {
                    param = 60;
                    actionId = 17;
                    paramSource = 1;
                    if(!gameOver) { addScore2(200); addCombo(200); }
                    addEntry(11,24,250,false);
                }
                break;

            case 32:
                if(event==1) {
                    param = 60;
                    actionId = 17;
                    paramSource = 1;
                    if(!gameOver) { addScore2(200); addCombo(200); }
                    addEntry(12,24,250,false);
                }
                break;
            case 33:
                cameraConfig[slot * 9 + 2] += 250;
                break;
            case 34:
                if(event==1) {
                    int state2 = absoluteValue(cameraConfig[slot * 9 + 3]);
                    bonusMode = 1;
                    if (state2 > 8500)  state2 = 8500;
                    beatDelay = 100 - state2 / 120;
                    beatTime = clockMs;
                    actionId = 16;
                    paramSource = 1;
                    int bonusScore;
                    if (countCellsOfState(12, 3) == 3) {
                        bonusScore = (state2/2);
                        bonusAmount=state2/10;
                    } else if (countCellsOfState(12, 3) == 2) {
                        bonusScore = (state2/3);
                        bonusAmount=state2/70;
                    } else if (countCellsOfState(12, 3) == 1) {
                        bonusScore = (state2/4);
                        bonusAmount=state2/25;
                    } else {
                        bonusScore = (state2/10);
                        bonusAmount=state2/20;
                    }
                    addScore2(bonusScore);
                    if (countCellsOfState(12, 3) > 0 &&
                            countCellsOfState(12, 1) !=3) {
                        addMessage(replacePlaceholder(strings[101], bonusAmount +"", 1)+'\n'+
                                replacePlaceholder(strings[90], bonusScore+"", 1),1450,3);
                    }
                    flashTime = clockMs;
                }

                if(event==2) {
                    int s3 = absoluteValue(cameraConfig[slot * 9 + 3]);
                    bonusMode = -1;
                    if (s3 > 6000)  s3  = 6000;
                    beatDelay = 100 - s3 / 120;
                    beatTime = clockMs;
                    actionId = 16;
                }
                break;
            case 35:
                if(event==1) {
                    dirty = true;
                    if(bonusRoundActive) {
                        if(countdown==0){
                            bonusRoundActive = false;
                        }
                        if (phase != -1) {
                            byteTableN[8]=(byteTableN[9]=0);
                        }
                        addObject(slot,(cameraConfig[0 + slot * 9]), (cameraConfig[1 + slot * 9]), 0, 0, 2900, false);
                    }
                } else if(event==2) {
                    if(cameraConfig[slot * 9 + 3]>0) {
                        addObject(slot,(cameraConfig[0 + slot * 9]), (cameraConfig[1 + slot * 9]), 0, 0, 100, false);
                        bulletActive = true;
                        ammoCount = 4000;
                    }
                    dirty = false;
                }
                break;
            case 36:
                if(event==1) {
                    if(!gameOver) {
                        triggerEvent(81);
                    }
                } else if(event==2) {
                    if(!gameOver) {
                        triggerEvent(82);
                    }
                } else if(event==3) {
                    if(!gameOver) {
                        triggerEvent(83);
                    }
                }
                break;
            default:
                break;
        }
        if (runUpdate !=0) {
            stopAllGroups();
        }
        if (((gameOver) || (actionId < 0))
                && (paramSource == 0)) {}
        else {
            playSound(actionId, param, 1);
        }
        return result;

    }

    private static void resetProgress() {
        leftDone = (rightDone = false);
        setCellFlag(0, 2);
        clearCellFlag(0, 1);
        setCellFlag(1, 2);
        clearCellFlag(1, 1);
        detachEntry(109);
        detachEntry(110);
        detachEntry(17);
        detachEntry(18);
        detachEntry(16);
        releaseEntry(15);
        detachEntry(14);
        releaseEntry(13);
    }

    private static void refreshScreen() {
        if(resetPending) {
            resetPending = false;
            clearMessages();
            resetProgress();
            flagRange(31, 0);
            writeCode(19, decimals[1]);
            flagRange(9, 0);
            flagRange(10, 0);
            flagRange(11, 0);
        }

        flagRange(6, 0);
        flagRange(1, 0);
        startShake(clockMs, 1500, 100, 0);
    }

    private static void refreshItems() {
        flagRange(7, 0);
        flagRange(8, 0);
        flagRange(3, 0);
        flagRange(0, 0);
        flagRange(17, 0);
        flagRange(18, 0);
        flagRange(24, 0);
        flagRange(27, 0);
        flagRange(25, 0);
        flagRange(26, 0);
        flagRange(28, 0);
        flagRange(29, 0);
        flagRange(23, 0);
        flagRange(4, 0);
        detachEntry(20);
        detachEntry(19);
        for(int idx = 90; idx <= 101; ++idx) {
            if((flags[idx]&2)==2) detachEntry(idx);
        }

    }

    private static void showTimedMessage(int c, int col) {
        if (isMessageQueueEmpty()) {
            addMessage(replacePlaceholder(strings[86], c/1000 +"", 1), 1000, col);
        }
    }

    private static void showTimedMessageWithHint(int c, int g) {

        if (isMessageQueueEmpty()) {

            if (g > 0) {
                addMessage(replacePlaceholder(strings[86], c/1000 +"", 1)+ ("\n" + strings[g]), 1000, -1);
                return;
            }
            addMessage(replacePlaceholder(strings[86], c/1000 +"", 1), 1000, -1);
        }

    }

    private static int getMenuKey() {
        if(dirty) {
            return -1;
        }
        else { return 62;}
    }

    private static void refreshSlots(byte[] event) {
        byte id = event[clockMs/100%event.length];
        flagRange(20, 0);
        flagRange(21, 0);
        flagRange(22, 0);
        releaseEntry(163+id);
    }

    private static void updateGame(int delta) {
        if (gameState == 1500) {
            tickAnimation(delta);
            return;
        }
        if (ammo > 0) refreshScreen();
        ammo = -1;
        firstUpdate = false;
        if (flagX) updateShake();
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
                    bonusY -= (dragSpeed * 256 + 0 >> 8) * delta / 100;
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
                            if (flagList[idx] == 114 + slot) {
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
                                    writeCodeTiles(20, decimals[8 - countCellsOfState(9, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(21, decimals[8 - countCellsOfState(11, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(22, decimals[8 - countCellsOfState(10, 3)], 4,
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
                                    lastSide = 0;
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
                                    reserved = 0;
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
        decimals = loadByteBlock(0, 8131, 11, (byte[]) null);
        byteTableP = loadByteBlock(0, 8142, 10, (byte[]) null);
        byteTableQ = loadByteBlock(0, 8152, 16, (byte[]) null);
        byteTableR = loadByteBlock(0, 8168, 10, (byte[]) null);
        flagList = new short[5];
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
        for (int slot = 0; slot < chainLength; slot++) {
            cameraConfig[slot * 9] = 62208;
            cameraConfig[slot * 9 + 1] = 105984;
            int[] CONFIG = cameraConfig;
            cameraConfig[slot * 9 + 3] = 0;
            CONFIG[slot * 9 + 2] = 0;
            cameraConfig[slot * 9 + 4] = 0;
        }
        chainLength = 1;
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
                autoPlay = true;
                placeTileRange(6, 12, 1, 4194303, 0);
                placeTileRange(1, 12, 1, 4194303, 0);
                addEntry(19, 17, 4194303, true);

            } else {
                autoPlay = false;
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
        if (bonusAwards > 0)
            suffix = new StringBuffer().append(text).append(strings[88]).append('\n').toString();
        else
            suffix = text;
        stopAllGroups();
        if (attemptCount <= 1 && bonusAwards <= 0) {
            if (currentIndex >= levelSize - 1)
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
            if (bonusAwards > 0)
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

  private static boolean drawSplashScreen()
  {
    if ( lastSound == -1 )
    {
      lastSound = clockMs;
    }
    int t0 = clockMs - lastSound;
    int n0 = ( 320 * t0 / 1500 ) - ( getFontHeight( 8192 )+ 4 );
    int n3 = ( 256 * t0 / 1500 );
    if ( n3 > 256 )
    {
      n3 = 256;
    }
    int n2 = ( lastSound == -1 ? 0 : ( t0 / 3 ) );
    if( n2 > 240 )
    {
      n2 = 240;
    }
    if( n0 > 320 )
    {
      n0 = 320;
    }
    if ( gameState == 5 )
    {
      addMessage(strings[87], 1450, 0 );
    }
    else if ( gameState == 6 )
    {
      if ( leaveTime == -1 )
      {
        leaveTime = clockMs;
      }
      addMessage(strings[62], 1450, 0 );
    }
    updateMessageTimer(1);
    drawMessageBox( false );
    setClipRect(0, getFontHeight( 8192 ) + 4, 240, 320 - ( getFontHeight( 8192 ) + 4 ) );
    graphics.setColor(169<<8 | 227);
    graphics.fillRect(0, getFontHeight( 8192 ) + 4, 240, n0);
    int iVar2 = ( 256 - n3 ) / 3 + 171;
    int hh = n0;
    if(n0 > 15)
    {
      hh = 15;
    }
    fillGradient(0, getFontHeight( 8192 ) + 4, 240, hh, blendColor( 0, 169<<8 | 227, iVar2), 169<<8 | 227, 15);
    drawScenery(128, 169<<8 | 227, getFontHeight( 8192 ) + 4);
    graphics.setColor(0xffffff);
    graphics.fillRect(240-n2, getFontHeight( 8192 )+4, 240, 1);
    graphics.setColor(0);
    graphics.fillRect(240-n2, getFontHeight( 8192 )+4+1, 240, 1);
    if ( ( lastSound + 1500 ) < clockMs )
    {
      return true;
    }
    return false;
  }

  private static void maybeDrawDebug(int X, int Y)
  {
    if(effectsEnabled)
    {
      sparks(X, Y);
    }
  }

  private static void updateMenu()
  {
    handleMenu();
  }

  private static void drawHighlight(int Y, int Height)
  {
    if(highlightEnabled)
    {
      int c = graphics.getColor();
      graphics.setColor(0x44AAFF);
      graphics.fillRect(2, Y, 238-2, Height*2);
      graphics.setColor(c);
    }
  }

  // Mixes two RGB colours; amt runs from 0 (all c1) to 256 (all c2).
  private static int blendColor(int c1, int c2, int amt)
  {
    return(( ( (c2&0xFF00FF)*amt + (c1&0xFF00FF)*(256-amt) ) & 0xFF00FF00 ) | ( ( (c2&0xFF00)*amt + (c1&0xFF00)*(256-amt) ) & 0xFF0000 )) >> 8;
  }

  private static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps)
  {
    if(x >= 240 || x+w < 0 || y >= 320 || y+h < 0 || w < 0 || h < 0) return;
    int step = (h<<8)/steps;
    int drawH = (step>>8)+1;
    int cr = (c1>>16)&0xFF;
    int cg = (c1>>8)&0xFF;
    int cb = c1&0xFF;
    int dR = (((c2>>16)&0xFF)-(cr))<<8;
    dR /= steps;
    int dG = (((c2>>8)&0xFF)-(cg))<<8;
    dG /= steps;
    int dB = (((c2)&0xFF)-(cb))<<8;
    dB /= steps;
    cr <<= 8;
    cg <<= 8;
    cb <<= 8;
    for(int cy = y<<8; cy < (y+h)<<8; cy += step)
    {
      if((cy>>8) >= 320) break;
      graphics.setColor((0xFF0000&(cr<<8))|(0xFF00&cg)|(0xFF&(cb>>8)));
      graphics.fillRect(x, cy>>8, w, drawH);
      cr += dR;
      cg += dG;
      cb += dB;
    }
  }

  private static void allocSpans()
  {
    spanTable = new int[ 100 ];
  }

  // Fills full-width rows from the (16.16 y, colour) pairs in spanTable,
  // averaging the colours that share a row.
  private static void drawSpans()
  {
    int yDiff = spanTable[0]>>16;
    int yfxm = yDiff<<16;
    int cr = 0, cg = 0, cb = 0;
    int rowFx = yDiff<<16;
    int prev = -1;
    int startY = yDiff;
    spans:
    for(int n = 0; n < spanCount; n++)
    {
      int lastY = yfxm;
      yfxm = spanTable[n+n];
      int c = spanTable[n+n+1]; int rr = (c>>16)&0xFF; int rg = (c>>8)&0xFF; int rb = c&0xFF;
      boolean flUp = true;
      while(flUp)
      {
        int val = 65536;
        if(lastY > rowFx) val -= lastY-rowFx;
        if(yfxm < rowFx + 65536) val -= rowFx + 65536 - yfxm;
        if(val != 65536)
        {
          cr += rr*val;
          cg += rg*val;
          cb += rb*val;
        }
        if(yfxm >= rowFx + 65536)
        {
          int rowColor;
          if(val == 65536) rowColor = c;
          else rowColor = (cb>>16) + ((cg>>8)&0xFF00) + (cr&0xFF0000);
          if(rowColor != prev)
          {
            if( prev != -1 )
            {
              graphics.setColor(prev);
              graphics.fillRect(0, startY, 240, yDiff - startY);
            }
            startY = yDiff;
            prev = rowColor;
          }
          if( yDiff >= 320 ) break spans;
          yDiff++;
          rowFx += 65536;
          cr = cg = cb = 0;
        }
        else flUp = false;
      }
    }
    graphics.setColor(prev);
    graphics.fillRect(0, startY, 240, yDiff - startY);
  }

  private static void drawLabelPanel()
  {
    int gradTop = 0;
    int gradBot = 0;
    int n1 = 0;
    int fade = 0;
    if(backdropReady && demoMode)
    {
      drawScene(0, 0xFFFFFF);
    }
    else
    {
      graphics.setColor((169<<8)|227);
      graphics.fillRect(0,0,240,320);
    }

    if(maxScroll > cameraY4) maxScroll = cameraY4;
    if(maxScroll == -1)
    {
      gradTop = 0;
      gradBot = 0;
      n1 = 0;
    }
    else
    {
      gradBot = gradTop = (cameraY4-maxScroll)/10;
      getFontHeight(0);
      fade = n1 = (((cameraY4-maxScroll)/4) - ((getFontHeight(0)+4)-gradTop));
      if(gradTop > getFontHeight( 0)+4) gradTop = getFontHeight( 0)+4;
      if(gradBot > getFontHeight( 512)+4) gradBot = getFontHeight( 512)+4;
      if(n1 > 240) n1 = 240;
      if(fade > 256) fade = 256;
    }
    fillGradient(0, 0, 240, gradTop, 0x3588C0, 0x9CEBFD, 32);
    fillGradient(0, 320-gradBot, 240, gradBot, 0x9CEBFD, 0x3588C0, 32);
    if(!backdropReady || !demoMode)
    {
      if(strings[labelIndex] != null)
      {
        if(gradTop >= getFontHeight(0)+4)
        {
          fillGradient(0, gradTop+1, 240, 15, blendColor(0, 169<<8 | 227, 171 + (256-fade)/3), 169<<8 | 227, 15);
          fillGradient(0, 320-gradBot-15, 240, 15, 169<<8 | 227, blendColor(169<<8 | 227, 169<<8 | 227, 256-fade), 15);
          graphics.setColor(0);
          graphics.fillRect(240-n1, gradTop, 240, 1);
          graphics.fillRect(0, 320-gradBot-1, n1, 1);
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 320-gradBot, n1, 1);
          graphics.fillRect(240-n1, gradTop-1, 240, 1);
          graphics.setColor(0xFFFFFF);
          drawText(512, strings[labelIndex], 120, 2, Graphics.TOP|Graphics.HCENTER);
        }
      }
    }
  }

  private static void resetIntro()
  {
    introStart = -1;
    outroSoundQueued = introSoundQueued = false;
    pendingSound = -1;
    loadSprite(10);
    initSinTable();
  }

  private static void flushPendingSound()
  {
    if( pendingSound >= 0 )
    {
      stopAllGroups();
      playSound( pendingSound, 128, 1);
      pendingSound = -1;
    }
  }

  private static void drawRotor(int t, int c1, int c2)
  {
    int prog = 2000;
    int rot = 0;
    int depth = 0;
    if(t < 2000)
    {
      rot = prog = t*1300/1000;
    }
    else if(t >= 2000 && t < 6000)
    {
      prog = rot = 2600;
    }
    else if(t >= 6000)
    {
      prog = 2600;
      int travel = (t-6000)*1024;
      rot = (2662400+travel)/1024;
      depth = travel>>13;
    }
    int offset = (t > 6000 ? 1850 : (rot-750));
    int size = (prog*117/75);
    int depthOffset = depth*320;
    if(offset < 0)
    {
      offset = 0;
    }
    int x0 = (sinTable[(rot>>3)%360]*((320*size)>>8))>>12;
    int y0 = (sinTable[(rot>>2)%360]*((320*size)>>8))>>12;
    int y1 = (sinTable[((rot>>2)+35)%360]*((320*size)>>8))>>12;
    int x1 = (sinTable[((rot>>2)+197)%360]*((320*size)>>8))>>12;
    int y2 = (sinTable[((rot>>3)+124)%360]*((320*size)>>8))>>12;
    int x2 = (sinTable[((rot>>3)+230)%360]*((320*size)>>8))>>12;
    int cgrv = absoluteValue(y0+y1+y2) >> 7;
    if(cgrv > 256) cgrv = 256;
    if(cgrv < 0) cgrv = 0;
    cgrv = cgrv*cgrv/256;
    // shadow first, then the rotor itself
    graphics.setColor(blendColor(c1, 275760, 64));
    fillTriangle(120+((x0+offset)>>0x8), 160+((y0+offset+depthOffset)>>0x8), 120+((x1+offset)>>0x8), 160+((y1+offset+depthOffset)>>0x8), 120+((x2+offset)>>0x8), 160+((y2+offset+depthOffset)>>0x8));
    graphics.setColor(blendColor(c1, c2, cgrv));
    fillTriangle(120+((x0)>>0x8), 160+((y0+depthOffset)>>0x8), 120+((x1)>>0x8), 160+((y1+depthOffset)>>0x8), 120+((x2)>>0x8), 160+((y2+depthOffset)>>0x8));

  }

  private static void updateIntro()
  {
    int t = 0;
    int s = 120;
    int s1 = 120;
    int s2 = 124;
    int x3 = 120;
    int aph = 0;
    if(introStart == -1)
    {
      introStart = cameraY4;
      return;
    }
    else
    {
      t = cameraY4-introStart;
    }
    if(t-6024 >= 9024)
    {
      sceneEnabled = false;
      instance.keyPressed(frameOffsets[4]-50);
    }
    int v3 = 0xFFFFFF;

    int bcg = 1206442;

    if(t >= 5896 && t < 5896+128)
    {
      aph = (t-5896)*2;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      v3 = blendColor(0, 0xFFFFFF, aph);
    }
    else if(t-6024 >= 0 && t-6024 < 1024)
    {
      aph = 256-(t-6024)/4;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      v3 = blendColor(0, 0xFFFFFF, aph);
    }
    else if(t-6024 >= 8000 && t-6024 < 9024)
    {
      aph = (t-6024-8000)/4;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      v3 = blendColor(0xFFFFFF, bcg, aph);
    }
    if(t-6024 >= 2000 && t-6024 < 3024)
    {
      aph = 256-(t-6024-2000)/4;
    }
    if(aph > 256) aph = 256;
    if(aph < 0) aph = 0;
    if(sceneEnabled)
    {
      drawScene(aph, v3);
    }
    else
    {
      graphics.setColor(blendColor(1206442, v3, aph));
      graphics.fillRect(0, 0, 240, 320);
    }
    if(t >= 0 && t < 6024)
    {
      if( introSoundQueued == false )
      {
        pendingSound = 35;
        introSoundQueued = true;
      }
      if(t < 500)
      {
        s = 440;s2 = 444;
      }
      else if(t > 500 && t < 2500)
      {
        int d = (t-500);
        int n2 = (2000-d)*320/2000;
        s = 120+n2;s2 = 124+n2;
      }
      else if(t > 3500 && t < 4075)
      {
        if(t > 3550 && t < 3800)s1 = 120-((t-3550)*240/250);
        int q4 = 0;
        if(t < 3600)q4 = (100-(t-3500))*(240)/100;
        else if(t >= 3600)
        {
          int nq = sinTable[((t-3600)/2)%360]*12;
          q4 = (((12+nq)>>14)*(475-(t-3600)))/475;
        }
        else q4 = 240;
        x3 = 120 + q4;
        if(t > 3575 && t < 4075)
        {
          int nq2 = sinTable[((t-3575)*2)%360]*5;
          int n4 = (((5-nq2)>>14)*(500-(t-3575)))/500;
          s = 120+n4;
        }
      }
      else if(t > 4200 && t < 6000)
      {
        int q4;
        if(t < 5200)
        {
          int nq = sinTable[((t-3600)/4)%360]*24;
          q4 = (((24+nq)>>14)*(t-4200))/1000;
        }
        else
        {
          int yOv = (t-5200)*400/500;
          s = 120-((yOv*yOv)/320);
          q4 = 24-(t-5200)*360/500;
        }
        x3 = 120 + q4;
      }

      if(t >= 500 && t < 6000)
      {
        drawSprite(59, 116, s, 3, 0);
        if(t < 3800)drawSprite(60, s1, s2+67, 17, 0);
        if(t > 3500)drawSprite(61, x3, 189, 17, 0);
      }
    }
    else
    {
      if( outroSoundQueued == false )
      {
        pendingSound = 36;
        outroSoundQueued = true;
      }
      int off = 0;
      if(t-6024 < 2000)drawRotor(t-6024, 0xFF99E3, 0xFFFFFF);
      else if(t-6024 >= 2000)
      {
        if( t-6024 >= 6000 )
        {
          off = ( 320 * ( t - 6024 - 6000 ) / 2000 );
        }
        int y3 = 150 - off;
        int y4 = y3 + 13;
        drawRotor(t-6024, 0xFF99E3, 0xFFFFFF);
        if(flashDone == false)
        {
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 0, 240, 320);
          flashDone = true;
        }
        else
        {
          drawSprite(58, 99, y4, 20, 0);
          drawSprite(57, 106, y3, 3, 0);
        }
      }
    }
  }

  private static void startIntro()
  {
    starsReady = false;sceneEnabled = true;flashDone = false;
    allocSpans();
  }

  private static void resetScene()
  {
    waitForPaint();
  }

  private static void initStars()
  {
    starTable = new int[ 60 ];
    for(int n0 = 0; n0 < 30; n0++)
    {
      starTable[n0+n0] = (nextRandom()>>23)%240;
      starTable[n0+n0+1] = (nextRandom()>>21)%(320/2);
    }
    starsReady = true;
  }

  private static void drawStars(int cb, int cs, int asc)
  {
    if(!starsReady)
    {
      initStars();
    }
    for(int rr = 0; rr < 30; rr++)
    {
      int c = blendColor(cb, 0xFFFFFF, 32*(rr % 8));
      graphics.setColor(blendColor(c, cs, asc));
      graphics.fillRect(starTable[rr+rr], starTable[rr+rr+1], 0x1, 0x1);
    }
  }

  private static void drawScene(int aph, int cs)
  {
    drawScenery(aph, cs, 0);
  }

  private static void drawScenery(int aph, int cs, int bnd)
  {
    int shade = blendColor(15770335, cs, aph);
    int darkShade = blendColor(1206442, cs, aph);
    int n7 = (cameraY4>>1) & 0x1FF;
    if((n7 = (n7*n7)/512) > 256)
    {
      n7 = 512-n7;
    }
    int path = blendColor(275760, cs, aph);
    int bcg = blendColor(darkShade, blendColor(1254211, cs, aph), 128);
    int fcg = darkShade;

    graphics.setColor(bcg);
    graphics.fillRect(0, 0, 240, 320);
    fillGradient(0, 0x9F, 240, 40, fcg, bcg, 32);
    fillGradient(0, 0x8C, 240, 19, fcg, shade, 32);
    fillGradient(0, 0, 240, 0x8C, path, fcg, 32);
    drawStars(fcg, cs, aph);
    // nine pairs of pillars scrolling towards the viewer
    for(int n0 = 0; n0 <= 8; n0++)
    {
      int x = (((cameraY4<<3)%8192)+n0*8192)>>5;
      int dist = (((x*x)>>3)*x)>>6;
      int x2 = dist>>8;
      int asx = x2>>3;
      if( asx > 256 )
      {
        asx = 256;
      }
      if( asx < 32 )
      {
        asx = 32;
      }
      int asx2 = 256-(x2>>7);
      if( asx2 > 256 )
      {
        asx2 = 256;
      }
      if( asx2 < 0 )
      {
        asx2 = 0;
      }
      int xl = 120-(((x2+2816+x2/2)*240)>>16);
      int xr = 120+((x2*240)>>16);
      int top = 10485760-(2816+x2)*240;
      int height = (2816+x2+x2/3)*240;
      int xw = ((1408+x2/2)*240)>>16;
      int lc = x2*240/8;
      int ydpLR = (top+lc)>>16;
      int ydpBot = (top+lc+height-x2*240/6)>>16;
      int lx = lc>>16;
      int yh = ydpBot-ydpLR;
      int ydp = ydpLR+yh;
      int yTop = top>>16;
      int hTop = height>>16;
      int lcg = 1130598;
      lcg = blendColor(lcg, cs, aph);
      lcg = blendColor(lcg, fcg, asx2);
      graphics.setColor(lcg);
      graphics.fillRect(xl+lx, ydpLR, xw, yh);
      graphics.fillRect(xr-lx, ydpLR, xw, yh);
      if( lx > 0 )
      {
        if( lx > 0 )
        {
          fillTriangle(xl+xw, ydp, xl+xw+lx, ydp, xl+xw, yTop + hTop);
          fillTriangle(xr, ydp, xr-lx, ydp, xr, yTop + hTop);
          fillTriangle(xl+xw, yTop, xl+xw+lx, ydpLR, xl+xw, yTop+lx);
          fillTriangle(xr, yTop, xr-lx, ydpLR, xr, ydpLR);

        }
      }
      lcg = 1386828;
      lcg = blendColor(lcg, cs, aph);
      lcg = blendColor(lcg, fcg, asx2);
      graphics.setColor(lcg);
      graphics.fillRect(xl, yTop, xw, hTop);
      graphics.fillRect(xr, yTop, xw, hTop);
      graphics.setColor(blendColor(fcg, blendColor(fcg, blendColor(16725610, cs, aph), asx), n7));
      graphics.fillRect(xl, yTop, 1, 1);
      graphics.fillRect(xl+xw-1, yTop, 1, 1);
      graphics.fillRect(xl+xw+lx-1, ydpLR, 1, 1);
      graphics.fillRect(xr, yTop, 1, 1);
      graphics.fillRect(xr+xw-1, yTop, 1, 1);
      graphics.fillRect(xr-lx, ydpLR, 1, 1);
      spanCount = 27;
      int s2 = ((2816+((dist+dist/3)>>8))*240)>>8;

      for( int n1 = 1; n1 < 15; n1++ )
      {
        spanTable[n1*4-4] = ((((yTop<<8)+n1*s2/16)<<8)+(dist>>8));
        spanTable[n1*4-3] = (blendColor(blendColor(275760, cs, aph), fcg, (65536-x2*2)>>8));
        if( n1 == 1 )
        {
          spanTable[n1*4-3] = (blendColor(blendColor(0, cs, aph), fcg, asx2));
        }
        spanTable[n1*4-2] = ((((yTop<<8)+n1*s2/16+s2/24)<<8)+(dist>>8));
        spanTable[n1*4-1] = (blendColor(blendColor(0, cs, aph), fcg, asx2));
      }
      setClipRect(xl+4, bnd, xw-8, 320-bnd);
      drawSpans();
      setClipRect(xr+4, bnd, xw-8, 320-bnd);
      drawSpans();
      setClipRect(0, bnd, 240, 320-bnd);
    }
  }

  private static void drawProgressBar()
  {
    if( sceneEnabled )
    {
      drawScene( 0, 0xFFFFFF);
    }
    else
    {
      graphics.setColor((169<<8)|227);
      graphics.fillRect(0,0,240,320);
    }

    int wi = measureText(512, strings[52]);
    int h2 = getFontHeight(512);
    int d2 = ((cameraY4>>6)%wi);
    graphics.setColor(0);
    graphics.fillRect(120-wi/2-1, 160-h2/2+6, d2, 1);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(120-wi/2, 160-h2/2+5, d2, 1);
    drawText(512, strings[52], 120, 160-h2/2, Graphics.HCENTER|Graphics.BOTTOM);

  }

  private static boolean updateUnit(int unit) {
    int temp, tempU;
    int dist, step, frame1, frame2, dx, dy, dx2, dy2;
    boolean isHit = false;

    if (unitStates[unit] > 0) return false;

    if (bodyOffsetX[(unitData[(2 + (unit * 9) + 4)]) * 2] != 0
        || bodyOffsetX[((unitData[(2 + (unit * 9) + 4)]) * 2) + 1] != 0) return false;

    for (int i = 0; i < chainLength; i++) {
      if (meshSizes[unitData[2 + (unit * 9) + 2]] == cameraConfig[(i * 9) + 4]
          && isPointInQuad(cameraConfig[(i * 9)], cameraConfig[(i * 9) + 1], unit)) {
        tempU = unit;

        dx = cameraConfig[(i * 9)] - unitData[2 + (tempU * 9)];
        dy = cameraConfig[(i * 9) + 1] - unitData[2 + (tempU * 9) + 1];
        dist = isqrt(((dx * dx) + (dy * dy)) >> 8);
        dx = (dx << 8) / dist;
        dy = dx2 = (dy << 8) / dist;
        dy2 = -dx;

        // Distance relative to the quad's radius selects the table entry and the blend fraction
        temp = (dist << 11) / boundsPolys[(unit * 15) + 14];
        step = temp >> 8;
        dist = temp - (step << 8);

        if (step < 0) step = 0;
        else if (step > 7) step = 7;
        frame1 = step << 1;
        frame2 = frame1 + 1;

        dx = (angleTable[frame1] * (step + 7)) >> 3;
        dy = 0;
        if (step <= 6) dy = (angleTable[frame1 + 2] * (step + 8)) >> 3;
        temp = 0;
        if (step < 6) temp = (angleTable[frame1 + 4] * (step + 9)) >> 3;
        dx = interpolate(dx, dy, temp, dist);

        dy = (angleTable[frame2] * (step + 7)) >> 3;
        temp = 0;
        if (step <= 6) temp = (angleTable[frame2 + 2] * (step + 8)) >> 3;
        tempU = 0;
        if (step < 6) tempU = (angleTable[frame2 + 4] * (step + 9)) >> 3;
        dy = interpolate(dy, temp, tempU, dist);

        if (unitSides[unit] == 0) dy2 = -dy2;

        dist = ((dy2 * dx) - (dx2 * dy)) >> 8;
        dy = ((dx2 * dx) + (dy2 * dy)) >> 8;
        dx = dist;

        if (unitSides[unit] == 1) dx = -dx;
        cameraConfig[(i * 9) + 2] = (dx * unitData[(2 + (unit * 9) + 8)]) >> 3;
        cameraConfig[(i * 9) + 3] = (dy * unitData[(2 + (unit * 9) + 8)]) >> 3;
        tempU = unit;
        if (computeAffine(
            hitPoint,
            cameraConfig[(i * 9)],
            cameraConfig[(i * 9) + 1],
            cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
            cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
            boundsPolys[(tempU * 15) + 8],
            boundsPolys[(tempU * 15) + 8 + 1],
            boundsPolys[(tempU * 15) + 10],
            boundsPolys[(tempU * 15) + 10 + 1])) {
          dx = hitPoint[0];
          dy = hitPoint[1];

          if (crossProduct(
                      boundsPolys[(tempU * 15) + 6],
                      boundsPolys[(tempU * 15) + 6 + 1],
                      boundsPolys[(tempU * 15) + 8],
                      boundsPolys[(tempU * 15) + 8 + 1],
                      dx,
                      dy)
                  < 0
              || crossProduct(
                      boundsPolys[(tempU * 15) + 10],
                      boundsPolys[(tempU * 15) + 10 + 1],
                      boundsPolys[(tempU * 15) + 12],
                      boundsPolys[(tempU * 15) + 12 + 1],
                      dx,
                      dy)
                  < 0) {
            if (unitSides[unit] == 0)
              computeAffine(
                  hitPoint,
                  cameraConfig[(i * 9)],
                  cameraConfig[(i * 9) + 1],
                  cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
                  cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
                  boundsPolys[(tempU * 15) + 6],
                  boundsPolys[(tempU * 15) + 6 + 1],
                  boundsPolys[(tempU * 15) + 8],
                  boundsPolys[(tempU * 15) + 8 + 1]);
            else
              computeAffine(
                  hitPoint,
                  cameraConfig[(i * 9)],
                  cameraConfig[(i * 9) + 1],
                  cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
                  cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
                  boundsPolys[(tempU * 15) + 10],
                  boundsPolys[(tempU * 15) + 10 + 1],
                  boundsPolys[(tempU * 15) + 12],
                  boundsPolys[(tempU * 15) + 12 + 1]);
            dx = hitPoint[0];
            dy = hitPoint[1];
          }
          cameraConfig[(i * 9)] = dx;
          cameraConfig[(i * 9) + 1] = dy;
        }
        isHit = true;
      }
    }
    unitStates[unit] = 1;

    temp = unit;

    detachEntry(unitData[(2 + (temp * 9) + 4)]);
    releaseEntry(unitData[(2 + (temp * 9) + 5)]);
    activeFlags[unitData[(2 + (temp * 9) + 2)]] = false;
    activeFlags[unitData[(2 + (temp * 9) + 3)]] = true;
    return isHit;
  }

  private static void buildBoundingBoxes() {
    int poly1, poly2;
    int edge1, edge2;
    int vx, len2, len1;
    int ux, uy, vx2, vy2;
    int dvx1, dvy1, tempU;
    int k, v3OffsetX, v3OffsetY;
    int a1x, a1y, a2x, a2y, b1x, b1y, b2x, b2y;
    int base, centerX, centerY, radius;

    for (int i = 2; i < 2 + sideLists[0]; i++) unitSides[sideLists[i]] = 0;
    for (int i = 2 + sideLists[0]; i < 2 + sideLists[0] + sideLists[1]; i++)
      unitSides[sideLists[i]] = 1;

    // Positions to 24.8 fixed point, field 8 scaled by 230/256
    for (k = 0; k < 4; k++) {
      int temp = k;

      unitData[2 + (temp * 9)] = (unitData[2 + (temp * 9)] << 8) + 128;
      unitData[2 + (temp * 9) + 1] = (unitData[2 + (temp * 9) + 1] << 8) + 128;
      unitData[2 + (temp * 9) + 8] = (230 * unitData[2 + (temp * 9) + 8]) >> 8;
    }
    boundsPolys = new int[4 * 15];
    for (k = 0; k < 4; k++) {
      poly1 = unitData[2 + (k * 9) + 2];
      poly2 = unitData[2 + (k * 9) + 3];

      // Longest edge with the wanted tag in each of the two groups
      edge1 = 0;
      edge2 = 0;
      len1 = 0;
      for (int j = 0; j < groupOffsets[groupBase + poly1]; j++) {
        if ((meshVertices[groupOffsets[poly1] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 6]) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[poly1] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly1 * 2)])
                  - ((frameTable[(meshVertices[groupOffsets[poly1] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly1 * 2)]);
          dvy1 =
              ((frameTable[((meshVertices[groupOffsets[poly1] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1])
                  - ((frameTable[((meshVertices[groupOffsets[poly1] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
          vx = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (vx >= len1) {
            len1 = vx;
            edge1 = j;
          }
        }
      }

      len2 = 0;
      for (int j = 0; j < groupOffsets[groupBase + poly2]; j++) {
        if ((meshVertices[groupOffsets[poly2] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 7]) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[poly2] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly2 * 2)])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly2 * 2)]);
          dvy1 =
              ((frameTable[((meshVertices[groupOffsets[poly2] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1])
                  - ((frameTable[((meshVertices[groupOffsets[poly2] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
          vx = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (vx >= len2) {
            len2 = vx;
            edge2 = j;
          }
        }
      }

      // Unit normals of the two sides joining the chosen edges
      dvx1 =
          -((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly2 * 2) + 1])
              + ((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
      dvy1 =
          (frameTable[(meshVertices[groupOffsets[poly2] + edge2 * 5] << 1)] << 4)
              + groupPositions[poly2 * 2]
              - ((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly1 * 2]);
      vx = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(vx >> 8);
      ux = (dvx1 << 8) / len1;
      uy = (dvy1 << 8) / len1;

      dvx1 =
          -((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly1 * 2) + 1])
              + ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
      dvy1 =
          (frameTable[(meshVertices[groupOffsets[poly1] + edge1 * 5] << 1)] << 4)
              + groupPositions[poly1 * 2]
              - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly2 * 2]);
      vx = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(vx >> 8);
      vx2 = (dvx1 << 8) / len1;
      vy2 = (dvy1 << 8) / len1;

      // Farthest vertex of both groups along each normal
      v3OffsetX = 0;
      for (int z = 0; z < 2; z++) {
        tempU = poly1;
        if (z == 1) tempU = poly2;
        for (int j = 0; j < groupOffsets[groupBase + tempU]; j++) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1)] << 4)
                      + groupPositions[tempU * 2])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(tempU * 2) + 1])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * ux + dvy1 * uy) >> 8) > v3OffsetX) {
            v3OffsetX = len1;
          }
        }
      }

      v3OffsetY = 0;
      for (int z = 0; z < 2; z++) {
        tempU = poly1;
        if (z == 1) tempU = poly2;
        for (int j = 0; j < groupOffsets[groupBase + tempU]; j++) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1)] << 4)
                      + groupPositions[tempU * 2])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(tempU * 2) + 1])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)
                          + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * vx2 + dvy1 * vy2) >> 8) > v3OffsetY) {
            v3OffsetY = len1;
          }
        }
      }

      // The two sides pushed out to the farthest vertices
      a1x = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((v3OffsetX * ux) >> 8);
      a1y = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((v3OffsetX * uy) >> 8);
      a2x = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((v3OffsetX * ux) >> 8);
      a2y = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((v3OffsetX * uy) >> 8);
      b1x = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((v3OffsetY * vx2) >> 8);
      b1y = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((v3OffsetY * vy2) >> 8);
      b2x = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((v3OffsetY * vx2) >> 8);
      b2y = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((v3OffsetY * vy2) >> 8);

      base = (k * 15);
      computeAffine(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 4] = hitPoint[0];
      boundsPolys[base + 4 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 6] = hitPoint[0];
      boundsPolys[base + 6 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1]);
      boundsPolys[base + 8] = hitPoint[0];
      boundsPolys[base + 8 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1]);
      boundsPolys[base + 10] = hitPoint[0];
      boundsPolys[base + 10 + 1] = hitPoint[1];

      boundsPolys[base + 12] = boundsPolys[base + 2] = boundsPolys[base] =
          boundsPolys[base + 4];
      boundsPolys[base + 12 + 1] =
          boundsPolys[base + 2 + 1] =
              boundsPolys[base + 1] = boundsPolys[base + 4 + 1];

      // Bounding box of the quad corners
      for (int i = 3; i < 7; i++) {
        if (boundsPolys[base + i * 2] < boundsPolys[base])
          boundsPolys[base] = boundsPolys[base + i * 2];
        if (boundsPolys[base + i * 2] > boundsPolys[base + 2])
          boundsPolys[base + 2] = boundsPolys[base + i * 2];

        if (boundsPolys[base + i * 2 + 1] < boundsPolys[base + 1])
          boundsPolys[base + 1] = boundsPolys[base + i * 2 + 1];
        if (boundsPolys[base + i * 2 + 1] > boundsPolys[base + 2 + 1])
          boundsPolys[base + 2 + 1] = boundsPolys[base + i * 2 + 1];
      }

      // Largest distance from the unit position to a corner
      centerX = unitData[2 + (k * 9)];
      centerY = unitData[2 + (k * 9) + 1];
      radius = 0;
      for (int i = 2; i < 6; i++) {
        dvx1 = (boundsPolys[base + i * 2] - centerX);
        dvy1 = (boundsPolys[base + i * 2 + 1] - centerY);
        if ((len1 = isqrt((dvx1 * dvx1 + dvy1 * dvy1) >> 8)) > radius) {
          radius = len1;
          boundsPolys[base + 14] = radius;
        }
      }
    }
  }

  // Inside the bounding box and not outside any of the quad's edges
  private static boolean isPointInQuad(int dotX, int dotY, int tempU) {
    tempU *= 15;
    if (dotX < boundsPolys[tempU]
        || dotX >= boundsPolys[tempU + 2]
        || dotY < boundsPolys[tempU + 1]
        || dotY >= boundsPolys[tempU + 2 + 1]) return false;

    for (int j = 3; j < 7; j++)
      if (crossProduct(
              boundsPolys[tempU + (j - 1) * 2],
              boundsPolys[tempU + (j - 1) * 2 + 1],
              boundsPolys[tempU + j * 2],
              boundsPolys[tempU + j * 2 + 1],
              dotX,
              dotY)
          < 0) return false;
    return true;
  }

  private static int crossProduct(int dotX1, int dotY1, int dotX2, int dotY2, int dotX3, int dotY3) {
    return ((dotX3 - dotX1) * (dotY2 - dotY1)) - ((dotX2 - dotX1) * (dotY3 - dotY1));
  }

  private static void resetUnit(int unit) {
    unitStates[unit] = 0;

    for (int i = 0; i < chainLength; i++) {
      if (isPointInQuad(cameraConfig[(i * 9)], cameraConfig[(i * 9) + 1], unit))
        unitStates[unit] = 2;
    }

    int temp = unit;
    if (unitStates[(temp)] == 0) {
      releaseEntry(unitData[(2 + (temp * 9) + 4)]);
      detachEntry(unitData[(2 + (temp * 9) + 5)]);
      activeFlags[unitData[(2 + (temp * 9) + 2)]] = true;
      activeFlags[unitData[(2 + (temp * 9) + 3)]] = false;
    }
  }

  private static void releaseEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < cellCursor; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < cellCursor; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          cellCursor--;
          break;
        }
    flags[id] = 1;
  }

  private static void detachEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < cellCursor; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < cellCursor; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          cellCursor--;
          break;
        }
    flags[id] = 0;
  }

  private static void addEntry(int id, int group, int size, boolean interactive) {
    if (size < 0) return;

    detachEntry(id);

    if (cellCursor < 128) {
      if (size == 0)
        size = (frameData[(group << 1)] & 63) * (frameData[(group << 1)] >> 6);

      entryList[(cellCursor << 1)] = id << 20;
      entryList[(cellCursor << 1) + 1] =
          (interactive ? 0x80000000 : 0x00000000) | (group << 22) | size;
      cellCursor++;
      flags[id] = 2;
    }
  }

  private static void addEntryPlain(int id, int group, int size) {
    addEntry(id, group, size, false);
  }

  private static void shiftPosition(int unit, int dotX, int dotY) {
    bodyOffsetX[(unit) * 2] += dotX;
    bodyOffsetX[((unit) * 2) + 1] += dotY;
  }

  private static void resetPosition(int unit) {
    shiftPosition(unit, -bodyOffsetX[(unit) * 2], -bodyOffsetX[((unit) * 2) + 1]);
  }

    private static void setBodySprite(int n, int t) { bodyIndex[2 + n * 5] = (short)t; }

    private static void clearCellFlag(int t, int i)
    {
          for (int z = 0; z < groupOffsets[groupBase+t]; z++)
          {
              if (meshVertices[groupOffsets[t]+z*5+4]>>8 == i)
                meshVertices[groupOffsets[t]+z*5+4] = (short)(meshVertices[groupOffsets[t]+z*5+4]& ~1);
          }
    }

    private static void setCellFlag(int t, int i)
    {
          for (int z = 0; z < groupOffsets[groupBase+t]; z++)
          {
              if (meshVertices[groupOffsets[t]+z*5+4]>>8 == i)
                meshVertices[groupOffsets[t]+z*5+4] = (short)(meshVertices[groupOffsets[t]+z*5+4]|1);
          }
    }

    private static void applySwipe(int dir)
    {
          int speed = 768+(nextRandom()>>22);
          int delt = (speed<<8)>>8;

          for (int i = 0; i < chainLength; i++)
          {
              if (entityHealth[i]<0) {
                  if (dir == 0) cameraConfig[i*9+2]  -= delt;
                  else if (dir == 1) cameraConfig[i*9+2] += delt;
                  else if (dir == 2) cameraConfig[i*9+3] += delt;
                  else if (dir == 3) cameraConfig[i*9+3] -= delt;
              }
          }
          scrollDirection = dir;
          bombTimer = 16;

          if (blinkTimer2 < 0)
          {
              swipeStreak=1;
              blinkTimer2 = 1024;
          }
          else
          {
              swipeStreak++;
              blinkTimer2 += 128*(7+swipeStreak);
          }
              if (gameOver) {
                  if (blinkTimer2 > 2048) blinkTimer2 = 2048;
                  return;
                  }
              if (blinkTimer2 > 2048) {
                  addMessage(strings[127], 0);
                  stopStage();
                  blinkTimer2 = -1;
                  saveState();
                  gameOver = true;
            }
            else if (blinkTimer2 > 1536)
              {
                addMessage(strings[128], 0);
            }
    }

    private static void findHits(int i, int C, int C1, int C2, int C3)
    {
          hitListCount=0;
          for (int i6 = 0; i6 < groupBase; i6++)
          {
              int i4 = i6*4;
              int i2=i6*2;
              if (
              activeFlags[i6] && !(
              (C < boundsBuffer[i4]+groupPositions[i2] && C2 < boundsBuffer[i4]+groupPositions[i2]) ||
              (C > boundsBuffer[i4+2]+groupPositions[i2] && C2 > boundsBuffer[i4+2]+groupPositions[i2]) ||
              (C1 < boundsBuffer[i4+1]+groupPositions[i2+1] && C3 < boundsBuffer[i4+1]+groupPositions[i2+1]) ||
              (C1 > boundsBuffer[i4+3]+groupPositions[i2+1] && C3 > boundsBuffer[i4+3]+groupPositions[i2+1])
            ))
              {
                for (int z = 0; z < groupOffsets[groupBase+i6]; z++)
                {
                    if ((meshVertices[groupOffsets[i6] + z*5+4]&1)!=1) continue;
                    addHit(C, C1, C2, C3, i6, z);
                }
            }
        }
        for (int k = 0; k < hitListCount; k++){
        if (meshSizes[hitList[k*3+1]] != cameraConfig[i*9+4]) continue;
        if (!handleEvent(i, hitList[k*3+1], meshVertices[groupOffsets[hitList[k*3+1]]+hitList[k*3+2]*5+4]>>8)) {
              hitType=-2;
              return;
            }
            if((meshVertices[groupOffsets[hitList[k*3+1]]+hitList[k*3+2]*5+4]&0xc0)!=0)
            {
                hitType=hitList[k*3];
                hitCellCol=hitList[k*3+1];
                hitCellRow=hitList[k*3+2];
                return;
          }
        }
    hitType=-1;
  }

    // Inserts the hit of the movement segment with segment z of group i5 into the hit list, sorted by distance.
    private static void addHit(int i, int i2, int i3, int i4, int i5, int z) {
        int C1 = (vertexCoords[meshVertices[groupOffsets[i5]+z*5]<<1]<<4)+groupPositions[i5*2];
        int C5 = (vertexCoords[(meshVertices[groupOffsets[i5]+z*5]<<1)+1]<<4)+groupPositions[i5*2+1];
        int C2 = (vertexCoords[meshVertices[groupOffsets[i5]+z*5+1]<<1]<<4)+groupPositions[i5*2];
        int C6 = (vertexCoords[(meshVertices[groupOffsets[i5]+z*5+1]<<1)+1]<<4)+groupPositions[i5*2+1];
        if (!segmentsIntersect(i, i2, i3, i4, C1, C5, C2, C6)|| !computeAffine(hitPoint, i, i2, i3, i4, C1, C5, C2, C6)) return;
        int dist=(hitPoint[0]-i)*(hitPoint[0]-i)+(hitPoint[1]-i2)*(hitPoint[1]-i2)>>8;
        boolean b=false;
        for (int k=0; k< hitListCount; k++)
        {
          if (hitList[k*3]> dist) {
                for (int k6 = hitListCount; k6 > k; k6--)
                {
                    hitList[k6*3]=hitList[(k6-1)*3];
                    hitList[k6*3+1]=hitList[(k6-1)*3+1];
                    hitList[k6*3+2]=hitList[(k6-1)*3+2];
                }
                hitList[k*3]=dist;
                hitList[k*3+1]=i5;
                hitList[k*3+2]=z;
                b=true;
                break;
            }
          }
          if (!b) {
                hitList[hitListCount*3]=dist;
                hitList[hitListCount*3+1]=i5;
                hitList[hitListCount*3+2]=z;
            }
            hitListCount++;
    }

  // Moves object i along its velocity scaled by i2, bouncing and sliding along the segments it hits.
  private static boolean moveObject(int i, int i2)
  {
    int i3 = 256;
    while (i3>0)
    {
      int i4 = (i2*cameraConfig[i*9+2]*i3)>>14;
      int i5 = (i2*cameraConfig[i*9+3]*i3)>>14;
      int i6 = (i2*(introPhase>0?0:20*14  )*i3)>>14;
      int i7;
      if ((i7=isqrt((i4*i4+i5*i5)>>8))==0)
      {
        cameraConfig[i*9+3]+=i6;
        return true;
      }
    findHits(i, cameraConfig[i*9], cameraConfig[i*9+1], cameraConfig[i*9]+i4, cameraConfig[i*9+1]+i5);
      if (hitType<0)
      {
        if (hitType==-1)
        {
          cameraConfig[i*9]+=i4;
          cameraConfig[i*9+1]+=i5;
          cameraConfig[i*9+3]+=i6;
          return true;
        }
        return false;
      }
      int j4=meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+2];
      int k4=meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+3];
      int dot;
      if ((dot=j4*cameraConfig[i*9+2]+k4*cameraConfig[i*9+3]>>6)>0)
      {
        cameraConfig[i*9+3]+=i6;
        return true;
      }
      int i8=((((dot>>6)*(j4>>6))>>10)*320)>>8;
      int j8=((((dot>>6)*(k4>>6))>>10)*320)>>8;
      cameraConfig[i*9+2]-=i8;
     cameraConfig[i*9+3]-=j8;
     if ((meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+4]&0x80)!=0)
      {
        int k8=216*(meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+4]&0x7e)  >>2;
        k8+=(nextRandom()>>23);
        cameraConfig[i*9+2]+=((k8*j4)>>6>>8);
        cameraConfig[i*9+3]+=((k8*k4)>>6>>8);
      }
      int l8=(i4<<8)/i7;
      int i9=(i5<<8)/i7;
      int j9=cameraConfig[i*9];
      int k9=cameraConfig[i*9+1];
      int l9=(vertexCoords[meshVertices[groupOffsets[hitCellCol]+hitCellRow*5]<<1]<<4)+0+groupPositions[hitCellCol*2];
      int i10=(vertexCoords[(meshVertices[groupOffsets[hitCellCol]+hitCellRow*5]<<1)+1]<<4)+0+groupPositions[hitCellCol*2+1];
      int j10=(vertexCoords[meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+1]<<1]<<4)+0+groupPositions[hitCellCol*2];
      int k10=(vertexCoords[(meshVertices[groupOffsets[hitCellCol]+hitCellRow*5+1]<<1)+1]<<4)+0+groupPositions[hitCellCol*2+1];
      if (computeAffine(hitPoint, l9,i10,j10,k10, cameraConfig[i*9], cameraConfig[i*9+1], cameraConfig[i*9]+i4, cameraConfig[i*9+1]+i5))
      {
          maybeDrawDebug(hitPoint[0], hitPoint[1]);
      }
      int l6 = 0;
      if ((j4*l8+k4*i9)<=0  )
      {
      do
      {
        j9+=l8;
        k9+=i9;
        l6+=256;
      }
      while (crossProduct2(l9,i10,j10,k10, j9,k9)>=0);
      j9-=l8<<1;
     k9-=i9<<1;
      }
      cameraConfig[i*9]=j9;
      cameraConfig[i*9+1]=k9;
      i3-=((l6<<8)/i7+1);
    }
    return true;
  }

  private static boolean segmentsIntersect(int i, int i1, int j1,int k1,int l1,int i2,int j2,int k2)
  {
    if (j1-i>=0)
    {
      if (j2-l1>=0)
      {
        if ((j2<i)||(l1>j1))
          return false;
      }
      else if ((l1<i)||(j2>j1))
        return false;
    }
   else if (j2-l1>=0)
    {
     if ((j2<j1)||(l1>i))
        return false;
    }
    else if ((l1<j1)||(j2>i))
      return false;
    if (k1-i1>=0)
    {
      if (k2-i2>=0)
      {
        if ((k2<i1)||(i2>k1))
        return false;
      }
      else if ((i2<i1)||(k2>k1))
        return false;
    }
    else if (k2-i2>=0)
    {
      if ((k2<k1)||(i2>i1))
      return false;
    }
  else if ((i2<k1)||(k2>i1))
      return false;
    boolean flag = false;
    if ((crossProduct2(l1,i2,j2,k2, i,i1)>0)&&(crossProduct2(l1,i2,j2,k2,  j1,k1)<=0)&&(crossProduct2(i,i1,j1,k1,  j2,k2)>=0)&&(crossProduct2(i,i1,j1,k1,  l1,i2)<=0))  flag = true;
    return flag;
  }

  // Cross product of the vectors from the point (k, i1) to both ends of the segment.
  private static int crossProduct2(int j2,int k2,int l2,int i3, int k,int i1)
  {
    return (k-j2)*(i1-i3) - (k-l2)*(i1-k2);
  }

  private static void addObject(int z, int x, int y, int dx, int dy, int i, boolean flag) {
        addObjectTyped(z, x, y, dx, dy, i, flag, -1);
    }

    private static void addObjectTyped(int z, int x, int y, int dx, int dy, int i, boolean flag, int type) {
        addObjectFull(z, x, y, dx, dy, i, flag, type, false);
    }

    private static void addObjectFull(int z, int x, int y, int dx, int dy, int i, boolean flag, int type, boolean extraFlag) {
        cameraConfig[z*9]   = x;
        cameraConfig[z*9+1] = y;
        cameraConfig[z*9+2] = dx;
        cameraConfig[z*9+3] = dy;
        entityHealth[z]  = i;
        dropIds[z]    = type;
        entityFlags[z] = 0;
        if (flag)       entityFlags[z] |= 1;
        if (extraFlag)  entityFlags[z] |= 2;
    }

    private static void resetIntroState() {
        lastEvent=0;
        introPhase=1;
        fadeOutStarted=false;
        launchReady=false;
        resetCountdown();
    }

    private static void updateScroll(int delta) {
        if (fadeOutStarted){
            fadeCounter+=delta<<3;
            if (fadeCounter>8400) fadeCounter=8400;
            resetPosition(10);
            shiftPosition(10, 0, fadeCounter);
        }
        else resetCountdown();

        int x = bodyOffsetX[21];
        int i = bodyIndex[56-2];
        i=(i-10);
        int y = ((i<<8)<<8)/256;
        y += x;
        if (introPhase==0 && cameraConfig[0]>(232<<8) && cameraConfig[1]>y && cameraConfig[3]>= 0) {
            introPhase=1;
            cameraConfig[2]=0;
            cameraConfig[3]=0;
        }
        if (introPhase == 1) {
            cameraConfig[1]=y;
            cameraConfig[2]=0;
            cameraConfig[3]=0;
            }
    }

    private static void resetCountdown() {
            countdown3 = 0;
            fadeCounter=0;
            resetPosition(10);
    }

    private static void startFadeOut() {
        fadeOutStarted = true;
        if (gameState != 2) {
            gameState=2;
        }
    }

    private static void showMessage(int i, int a) {

        if (!fadeOutStarted) return;
        int x = bodyOffsetX[21];
        int y = bodyIndex[56-2];
        y=(y-10)<<8;
        y = ((y<<8)/256);
        if (cameraConfig[0]>(232<<8) && cameraConfig[1]>y) {
            countdown3 = x*11500/8400;
            countdown3 += 500;
            cameraConfig[3] = -countdown3;
            launchReady=false;
         }
        if (lastEvent==0) {
            if (attemptCount == 3) {
                if (i != -1) {
                   showMessage(strings[i]);
                }

            } else
                if (i != -1) {
                    showMessage(String.valueOf(baseDistance));
            }
        }

        if (lastEvent==0) {
            stopAllGroups();
            if (a!=-1) playSound(a, 0xa0, 1);
        }
        lastEvent++;
        fadeOutStarted=false;
        introPhase=0;
    }

    private static void initGame2() {

        levelWidth  = 256;
        levelHeight = 464;
        mapWidth   = 256;
        boardWidth  = 464;
        ammo2 = 0;
        checkpointTime  = -1;
        activeBody  = -1;
        scrollDirection = 0;
        blinkTimer2 = -1;
        bombTimer = -1;
        swipeStreak=0;
        gameOver=false;
        startIntro();
        loadSprite(10);
        loadSprite(11);
        loadFrameData(loadShortBlock(0, 2787, 5292, (short[]) null));
        loadSpriteTables();
        playerScores = new int[8];
        counters = new int[2];
        saveData = new byte[148];
        entityHealth = new int[10];
        entityFlags = new byte[10];
        dropIds = new int[10];
        hitList = new int[96];
        cameraConfig = new int[90];
        hitPoint = new int[2];
        lookupTable = new int[256];

        for (int i1 = 2; i1 < spriteIds.length; i1++)
            loadSprite(spriteIds[i1]);
        activeFlags  = new boolean[groupBase];
        unitStates = new byte[4];
        flags  = new byte[221];
        unitModes = new byte[4];
        buildBoundingBoxes();
        resetMessages();
        initGame();
    }

    private static void resetLevel() {
        for (int i = 0; i < 37; i++)
        activeFlags[i] = true;
        for (int i = 0; i < 221; i++)
        flags[i] = (byte)((bodyIndex[2+i*5+4]&1)==1 ? 1 : 0);
        for (int i = 0; i < 4; i++)
        resetUnit(i);
        for (int i = 0; i < groupBase; i++)
        for (int z = 0; z < groupOffsets[groupBase+i]; z++)
            meshVertices[groupOffsets[i]+z*5+4] |= 1;
        for (int i = 0; i < 74; i++)
            groupPositions[i]=0;
        for (int i = 0; i < 442; i++)
            bodyOffsetX[i]=0;
        cellCursor = 0;
        entityHealth[0]  = -1;
        chainLength  = 1;
        for (int i = 0; i < 4; i++)
            resetUnit(i);
        gameOver=false;
    }

    private static int readCode(int y) {
        int c1 = 0;
        int i1 = rangeBounds[y*2];
        int ry = rangeBounds[y*2+1];
        int dy;
        if (i1<ry) {dy=1; }
        else {dy=-1; i1 = ry; }
        for (int i = 0; i < codeLength(y); i++) {
            c1 <<= 1;
            if (flags[i1] == 1 && (flags[i1]&2)!= 2) c1|=1;
            i1+=dy;
        }
        return c1;
    }

    private static void writeCode(int y, int code) {
        int i1 = rangeBounds[y*2];
        int ry = rangeBounds[y*2+1];
        int dy;
        if (i1<ry) {dy=1; }
        else {dy=-1; i1 = ry; }
        int bit = codeLength(y)-1;
        for (int i = 0; i < codeLength(y); i++) {
            if (((code>>bit)&1)==1)
            releaseEntry(i1);
        else
            detachEntry(i1);
        bit--;
        i1+=dy;
    }
    }

    private static void writeCodeTiles(int y, int code, int fromSource, int tileType, int flipMode) {
        int i1 = rangeBounds[y*2];
        int ry = rangeBounds[y*2+1];
        int dy;
        if (i1<ry) {dy=1;   }
        else {dy=-1; i1 = ry;  }
        int bit = codeLength(y)-1;
        for (int i = 0; i < codeLength(y); i++) {
            if (((code>>bit)&1)==1) {
                if (tileType==4194303) {
                    addEntryPlain(i1,fromSource,4194303);
                } else if (flipMode==0) {
                    addEntry(i1,fromSource,tileType,false);
                } else if (flipMode==1) {
                    addEntry(i1,fromSource,tileType,true);
                } else if (flipMode==2 && flags[i1] == 1) {
                    addEntry(i1,fromSource,tileType,true);
                } else if (flipMode==2 && flags[i1] != 1) {
                    addEntry(i1,fromSource,tileType,false);
                }
            }
            else
                detachEntry(i1);
            bit--;
            i1+=dy;
        }
    }

    private static void readLevelRow(int y) {
       try {
            byte c1 = dataIn.readByte();
            int i1 = rangeBounds[y*2];
            int ry = rangeBounds[y*2+1];
            int dy;
            if (ry>i1) {dy=1;   }
            else {dy=-1;  }
            int i = 0;
            for (i1=i1; i < codeLength(y); i++) {
                if (i < c1)
                    releaseEntry(i1);
                else
                    detachEntry(i1);
                i1+=dy;
            }
    } catch (Exception e) {}
    }

    private static void writeByteValue(int i1) {
       try {
           int o = countCellsOfState(i1, 1);
           dataOut.writeByte((byte)o);

    } catch (Exception e) {}
        }

    private static int codeLength(int y) {
        int i1 = rangeBounds[y*2];
        int ry = rangeBounds[y*2+1];
        return absoluteValue(ry - i1)+1;
    }

    private static void placeTile(int anim, int y, int targetY) {
        placeTileRange(anim,y,targetY,4194303,0);
    }

    private static void placeTileRange(int anim, int y, int targetY, int tileType, int flipMode) {
        drawRow(anim, y, targetY, -1, tileType, flipMode);
    }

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

			if (clockMs - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | clockMs << 1;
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

			if (clockMs - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | clockMs << 1;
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

		flagO = true;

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
			if (clockMs - cameraConfig[6] > 1000) {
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

    private static void pauseGame() {
        frozen = true;
    }

    private static void disableRefresh() {
        frozen = false;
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
                dataOut.writeInt(playerScores[i]);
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
                    playerScores[i] = dataIn.readInt();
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

    private static void handleKeyAction(int command) {
        if (command == 25) {
            exitRequested = true;
            gameActive = false;
            requestExit();
        }
        if (command == 24) {
            if (gameState == 2) {
                nextGameState = gameState;
                pauseGame();
                gameState = 4;
            }
            gameActive = true;
            exitRequested = true;
        }
        if (command == 14) {
            skipIntro = true;
            baseDistance = playerScores[currentIndex];
            gameActive = true;
            exitRequested = true;
        }
        if (command == 29) {
            skipIntro = false;
            levelSize = editCount;
            currentIndex = 0;
            attemptCount = 3;
            bonusAwards = 0;
            for (int i = 0; i < 8; i++) {
                playerScores[i] = 0;
            }
            gameActive = true;
            exitRequested = true;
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
        if (frozen) {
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
            if (gameState != 3 && gameState != 1500) {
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
                            cameraConfig[j * 9 + 6] = clockMs;
                            cameraConfig[j * 9 + 7] = cameraConfig[j * 9];
                            cameraConfig[j * 9 + 8] = cameraConfig[j * 9 + 1];
                        } else if (cameraConfig[j * 9 + 1] > cameraConfig[j * 9 + 8]) {
                            cameraConfig[j * 9 + 7] = cameraConfig[j * 9];
                            cameraConfig[j * 9 + 8] = cameraConfig[j * 9 + 1];
                        }

                        int px, py;
                        if (clockMs - cameraConfig[j * 9 + 6] > 50 * 20) {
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

    // Pinball table loaders (layout: data/TABLE.md)

    // Read position in the short table handed to loadFrameData.
    private static int tableCursor;

    // Next part of the short table: a length n followed by n shorts.
    private static short[] nextTableShorts(short[] table) {
        int n = table[tableCursor++];
        short[] part = new short[n];
        System.arraycopy(table, tableCursor, part, 0, n);
        tableCursor += n;
        return part;
    }

    // Splits the table (b0 at 2787, 2646 shorts) into sprite entries, ranges, vertices and
    // collision groups; derives the group offsets and boxes and allocates the per-game state.
    private static void loadFrameData(short[] table) {
        tableCursor = 0;
        bodyIndex = nextTableShorts(table);
        bodyPosX = nextTableShorts(table);
        rangeBounds = nextTableShorts(table);
        frameTable = vertexCoords = nextTableShorts(table);
        meshSizes = nextTableShorts(table);
        short[] counts = nextTableShorts(table);
        meshVertices = nextTableShorts(table);

        groupBase = counts.length;
        groupOffsets = new int[groupBase * 2];
        boundsBuffer = new int[groupBase * 4];
        int offset = 0;
        for (int g = 0; g < groupBase; g++) {
            groupOffsets[g] = offset;
            groupOffsets[groupBase + g] = counts[g];
            for (int z = 0; z < counts[g] * 2; z++) {
                int v = meshVertices[offset + (z >> 1) * 5 + (z & 1)] << 1;
                int x = vertexCoords[v] << 4;
                int y = vertexCoords[v + 1] << 4;
                if (z == 0 || x < boundsBuffer[g * 4]) boundsBuffer[g * 4] = x;
                if (z == 0 || y < boundsBuffer[g * 4 + 1]) boundsBuffer[g * 4 + 1] = y;
                if (z == 0 || x > boundsBuffer[g * 4 + 2]) boundsBuffer[g * 4 + 2] = x;
                if (z == 0 || y > boundsBuffer[g * 4 + 3]) boundsBuffer[g * 4 + 3] = y;
            }
            offset += counts[g] * 5;
        }

        groupPositions = new int[groupBase * 2];
        bodyOffsetX = new int[((bodyIndex.length - 2) / 5) * 2];
        entryList = animatedCells = new int[128 * 2];
        unitSides = new byte[4];
    }

    // Reads the flipper units, their velocity profile, side and key lists, the blink
    // patterns and the sprite sheets of the table from b0 at 8178.
    private static void loadSpriteTables() {
        byte[] head = loadByteBlock(0, 8178, 2, (byte[]) null);
        int patterns = head[0] & 255;
        unitData = loadIntBlock(0, 8180, (2 + 4 * 9) * 4, (int[]) null);
        angleTable = loadByteBlock(0, 8332, 16, (byte[]) null);
        sideLists = loadByteBlock(0, 8348, 2 + 4, (byte[]) null);
        unitGroups = loadByteBlock(0, 8354, 2 + 4, (byte[]) null);
        frameData = loadIntBlock(0, 8360, patterns * 2 * 4, (int[]) null);
        spriteIds = loadByteBlock(0, 8360 + patterns * 2 * 4, head[1] & 255, (byte[]) null);
    }

    // ---- In-game message queue: the one-line strip at the top of the screen
    // (0..getFontHeight(8192)+4, above the playfield clip). Queue = strip lines:
    // messageLines[i] text, messageX[i] ms to show it, messageY[i] style; head is index 0.
    // Style: -1 steady, 0 blinks the whole time, n > 0 blinks n times then stays.

    // Queues text with the default time (1450 ms per line); returns ms until it has been shown.
    private static int addMessage(String text, int style) {
        return addMessage(text, 1450, style);
    }

    // Queues text (split at '\n', wrapped to the strip) at time ms per line; returns wait + own time.
    private static int addMessage(String text, int time, int style) {
        if (messageX == null) resetMessages();
        int wait = -pendingOffset;
        for (int i = 0; i < messageCount; i++) wait += messageX[i];
        if (text == null || messageCount > 0 && text.equals(messageText)) return wait;
        messageText = text;
        text = text.toUpperCase();
        int start = 0, space = -1;
        for (int i = 0; i <= text.length() && messageCount < 30; i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            int end = -1;
            if (c == '\n') end = i;
            else if (measureText(8192, text.substring(start, i + 1)) > 232) end = space > start ? space : i;
            else if (c == ' ') space = i;
            if (end < 0) continue;
            if (end > start) {
                messageLines[messageCount] = text.substring(start, end);
                messageX[messageCount] = time;
                messageY[messageCount++] = style;
                wait += time;
            }
            if (end >= text.length()) break;
            start = text.charAt(end) <= ' ' ? end + 1 : end;
            i = start - 1;
            space = -1;
        }
        messageVisible = messageCount > 0;
        return wait;
    }

    // Drops the queue and shows text now.
    private static void showMessage(String text) {
        clearMessages();
        addMessage(text, 1450, -1);
    }

    // True when no message is queued or showing.
    private static boolean isMessageQueueEmpty() {
        return messageCount == 0;
    }

    // Empties the queue; the strip is repainted blank on the next frame.
    private static void clearMessages() {
        while (messageCount > 0) messageLines[--messageCount] = null;
        pendingOffset = 0;
        messageText = null;
        blinkState = false;
        messageVisible = false;
        messagePending = true;
    }

    // Allocates the queue's tables and empties it (level start).
    private static void resetMessages() {
        messageX = new int[30];
        messageY = new int[30];
        clearMessages();
    }

    // Advances the head line by delta ms, sets its blink phase, and moves on when its time is up.
    private static void updateMessageTimer(int delta) {
        if (messageCount == 0) return;
        pendingOffset += delta;
        if (pendingOffset >= messageX[0]) {
            pendingOffset = 0;
            System.arraycopy(messageLines, 1, messageLines, 0, --messageCount);
            System.arraycopy(messageX, 1, messageX, 0, messageCount);
            System.arraycopy(messageY, 1, messageY, 0, messageCount);
            messageLines[messageCount] = null;
            if (messageCount == 0) messageText = null;
            messagePending = true;
        }
        int style = messageCount > 0 ? messageY[0] : -1;
        blinkState = style >= 0 && (style == 0 || pendingOffset < style * 400) && (pendingOffset / 200 & 1) != 0;
        messageVisible = messageCount > 0;
    }

    // Paints the top strip and the head line centred in it; hide = blink phase with the text off.
    private static void drawMessageBox(boolean hide) {
        int h = getFontHeight(8192) + 4;
        setClipRect(0, 0, 240, h);
        fillGradient(0, 0, 240, h, 0x3588C0, 0x9CEBFD, 32);
        if (messageCount > 0 && !hide) {
            graphics.setColor(0xFFFFFF);
            drawText(8192 | 512, messageLines[0], 120, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Square root of a 24.8 fixed-point value, as 24.8 (callers pass (dx*dx+dy*dy)>>8 and get a length).
    private static int isqrt(int v) {
        if (v <= 0) return 0;
        long n = (long) v << 8, r = 0, b = 1L << 40;
        while (b > n) b >>= 2;
        for (; b != 0; b >>= 2) {
            if (n >= r + b) { n -= r + b; r = (r >> 1) + b; } else r >>= 1;
        }
        return (int) r;
    }

    // Quadratic blend of the table samples a, b, c (at 0, 1, 2) at fraction t/256 past a.
    private static int interpolate(int a, int b, int c, int t) {
        return a + (((b - a) * t * 512 + t * (t - 256) * (c - 2 * b + a)) >> 17);
    }

    // Intersection of line (x1,y1)-(x2,y2) with line (x3,y3)-(x4,y4) into out[0..1]; false if parallel.
    private static boolean computeAffine(int[] out, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) return false;
        long n = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        out[0] = x1 + (int) ((x2 - x1) * n / d);
        out[1] = y1 + (int) ((y2 - y1) * n / d);
        return true;
    }

    // Sine of 0..359 degrees scaled by 16384 (cosine is sinTable[(a + 90) % 360]).
    private static void initSinTable() {
        if (sinTable != null) return;
        sinTable = new short[360];
        for (int i = 0; i < 360; i++) sinTable[i] = (short) (Math.sin(i * Math.PI / 180) * 16384);
    }

    // Sine table for a new game (releaseLevel frees it) and a camera that jumps to its first target.
    private static void initSinTableAndReset() {
        initSinTable();
        cameraSnap = true;
    }

    // Stops sound i if it is the one playing (resetState clears 7..0 before switching sound groups).
    private static void fadeOutLayer(int i) {
        stopSound(i);
    }

    // The ball drained: updateFrame shows the end-of-ball results and passes to the next player.
    private static void handleMenu() {
        roundFinished = true;
    }

    // Adds points to the current player's score.
    private static void addScore(int points) {
        baseDistance += points;
    }

    // Adds to the end-of-ball bonus that showResults multiplies and pays.
    private static void addCombo(int value) {
        bestScore += value;
    }

    // Adds the points of a finished mode to the jackpot that showScoreScreen pays (starts at 1000000).
    private static void addTime(int value) {
        maxDistance += value;
    }

    // Default high score of rank i (0 = best).
    private static int getClockSpeed(int i) {
        return (10 - i) * 1000;
    }

    // Default high-score name.
    private static String getCreditName() {
        return "MRG";
    }

    // Default extra value of a high-score entry (insertRecord stores 0 there).
    private static int noValue() {
        return 0;
    }
}
