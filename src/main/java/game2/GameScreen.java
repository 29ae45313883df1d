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
    public static int[] crcTable;
    public static int crc;
    // write position in imageBuffer while a PNG is being built
    public static int pngWritePos;
    // length of the last PNG built
    public static int pngSize;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] trnsType = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int framePalette;
    public static boolean frameRotated;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] frameCopy = new byte[17786];
    public static int frameStart;
    public static Image[] images = new Image[93];
    public static int[] frameFlags = new int[93];
    public static int pixelOffset;
    public static int pendingTrack = 0;
    public static int trackPosition = 0;
    public static int trackLoops = 0;
    public static int trackVolume = 1;
    public static boolean[] soundGroupLoaded;
    public static VolumeControl volumeControl;
    public static Player[] players;
    // Listener that ignores all player events
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int currentPlayerSound;
    public static Sound[] sounds;
    public static int currentNokiaSound = 0;
    public static boolean initialized = false;
    public static Font boldFont8 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont16 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int cachedFontFlags = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedFontGraphics = null;
    public static int clipRectX = 0;
    public static int clipRectY = 0;
    public static int clipRectWidth = 240;
    public static int clipRectHeight = 320;
    public static int frameNumber;
    public static int frameClock;
    public static int busyTime;
    public static int frameDelta;
    public static boolean blink;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int rawClock;
    public static int previousClock;
    public static int sampleCount;
    public static int averageDelta;
    public static int clockStartMillis;
    public static int[] rawClockSamples = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] headerShorts;
    public static int[] headerInts;
    public static boolean setupDone;
    public static byte savedVolume;
    public static boolean pendingAction;
    public static int loadingDotStep;
    public static DataInputStream resourceStream;
    public static Hashtable cache = null;
    public static String[] strings = new String[144];
    public static int[] keyQueueCodes = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyActivity;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean recordDirty;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean gameUnderway;
    public static boolean inGame;
    public static boolean paintingProgress;
    public static boolean hintShown;
    public static boolean menuVisible;
    public static boolean loadingDone;
    public static MainMidlet app;
    public static Thread thread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object lock = new Object();
    public static boolean drawPending;
    public static boolean exitRequested;
    public static boolean introMode;
    public static boolean confirmShown;
    public static boolean resumePending;
    public static boolean screenLocked;
    public static int confirmItem;
    public static String confirmText;
    public static int[] slotValues = new int[5];
    public static int[] slotTargets = new int[5];
    public static int[] keyStates = new int[8];
    public static int menuLevel;
    public static int cursorIndex;
    public static int menuItemCount;
    public static int menuKind;
    public static int labelIndex;
    public static int menuScroll;
    public static int pendingMainMenu;
    public static int pendingPauseMenu;
    public static int rowCount;
    public static int visibleRows;
    public static String[] playerNames;
    public static int editIndex;
    public static int editMode;
    public static int lastTapDigit;
    public static int lastCharTime;
    public static byte tapLetterIndex;
    public static int editScroll;
    public static int editVisible;
    public static int chosenPlayerCount;
    public static int maxPlayers;
    public static byte[] levelData;
    public static byte[] levelState;
    public static int confirmPage;
    public static int recordMode;
    public static int[] scoreTable;
    // Record texts, 10 entries per column: name, extra text
    public static String[] recordTexts;
    public static int pageSize;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] lineAnchors = new int[100];
    public static String[] messages = new String[100];
    public static String[] rightColumnTexts = new String[100];
    public static int[] lineMarks = new int[100];
    public static boolean dialogOpen;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textLeft;
    public static int textTop;
    public static int maxLineWidth;
    public static int textBoxFont;
    public static int lineIndex;
    public static int wrapWidth;
    public static int pendingFontType;
    public static int pendingWidth;
    public static int pendingHeight;
    public static String pendingText;
    public static Random random;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 240;
    public static int clipHeight = 320;
    public static boolean clipSet;
    public static int offsetX;
    public static int offsetY;
    public static int[] sparkData;
    public static boolean sparksActive;
    public static int sparksTimeLeft;
    public static boolean superBonusLit;
    public static int superBonusStart;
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
    public static int modeChoiceCount;
    public static int phase = 0;
    public static int modeTimeLeft;
    public static int modePoints;
    public static int modeTimeStart;
    public static boolean leftKickbackArmed;
    public static boolean rightKickbackArmed;
    public static int leftOutlaneTime;
    public static int rightOutlaneTime;
    public static int skillShotLane;
    public static int skillShotTime;
    public static int launchTime;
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
    public static int gameOverStartTime = -1;
    public static int leaveTime;
    public static int countdown;
    public static boolean leaving;
    public static int stageIndex;
    public static int bonusMultiplierTimer;
    public static int bonusMultiplier;
    public static int spinnerDirection;
    public static int beatIndex;
    public static int beatTime;
    public static int beatDelay;
    public static int dragFromX;
    public static int dragFromY;
    public static int dragToX;
    public static int dragToY;
    public static int dragPosY;
    public static int dragStartTime;
    public static boolean dragging;
    public static int moveDir;
    public static int moveSpeed;
    public static int moveAmount;
    public static boolean moving;
    public static int direction;
    public static int savedCode9;
    public static int savedCode10;
    public static int huntShot;
    public static int clickCount;
    public static int modeNameId;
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
    public static int[] messageTimes;
    public static int[] messageStyles;
    public static int messageCount;
    public static int messageElapsed;
    public static boolean textDirty;
    public static boolean blinkState;
    public static int textWidth;
    public static int marginX;
    public static int blinkTimer;
    public static int playerScore;
    public static int ballBonus;
    public static int superBonus;
    public static int activeBody;
    public static int levelHeight;
    public static int playerCount;
    public static int mapWidth;
    public static int boardHeight;
    public static short[] vertexTable;
    public static short[] segmentTable;
    public static int[] groupOffsets;
    public static int groupCount;
    public static short[] groupLayers;
    public static boolean[] activeFlags;
    public static int[] boundsBuffer;
    public static int[] boundsTemp;
    public static int[] entryOffsets;
    public static int entryListLength;
    public static int[] cellValues;
    public static byte[] cellFlags;
    public static int[] boundsPolys;
    public static byte[] bodyTypes;
    public static byte[] bodyStates;
    public static int[] blinkPatterns;
    public static byte[] frameKinds;
    public static short[] bodyOrigins;
    public static byte[] bodyFlags;
    public static short[] bodyIndex;
    public static int[] bodyValues;
    public static short[] rangeBounds;
    public static byte[] kickProfile;
    public static int nudgeDirection;
    public static int tiltMeter;
    public static int scrollPosition;
    public static int nudgeStreak;
    public static boolean tilted;
    public static int ballCount;
    public static int[] chainCells;
    public static int chainRows;
    public static int chainCols;
    public static int chainIndex;
    // object table, 9 ints per slot
    public static int[] balls;
    public static int[] cameraLimits;
    public static int hitType;
    public static int[] hitPoint;
    public static byte[] hitFlags;
    public static int[] hitList;
    public static int hitListCount;
    public static int hitSegment;
    public static int hitGroup;
    public static int currentIndex;
    public static int[] ballHoldTimes;
    public static int nextGameState;
    public static int attemptCount;
    public static int viewCenterX;
    public static boolean cameraSnap;
    public static int cameraX;
    public static int cameraY;
    public static boolean scrollLocked;
    public static boolean allowScroll;
    public static boolean scrollReset;
    public static boolean exitFlag;
    public static int fuelLevel;
    public static int extraBalls;
    public static int lastInputTick;
    public static int clockMs;
    public static int ammoReserve;
    public static byte[] rotationSteps;
    public static int[] rotationValues;
    public static boolean rotating;
    public static boolean rotationDone;
    public static int timeLeft;
    public static int ballOnPlunger;
    public static boolean plungerPulling;
    public static int plungerPull;
    public static int launchCount;
    public static int launchSpeed;
    public static boolean lightingEnabled;
    public static short[] lightBuffer;
    public static short[] shadeBuffer;
    public static short[] pixelBuffer;
    public static short[] shadeTable;
    public static boolean lightingReady = false;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int checkpointTime;
    public static boolean checkpointReached;
    public static volatile boolean appHidden;
    public static boolean repaintNeeded;
    public static boolean flagP;
    public static boolean loadingBoxPending;
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoops = 1;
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
    public static boolean introStarted;
    public static boolean checkpointLoaded;
    public static int[] menuStack = new int[5];
    public static int[] menuCursorStack = new int[5];
    public static int[] menuItemIds = new int[8];
    public static int listIndex;
    public static byte[] tapLetterStarts;
    public static byte[] tapLetters;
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
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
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
    public static int[] recordTable;
    public static boolean textLaidOut;
    public static int flashStart;
    public static int flashDuration;
    public static int flashStep;
    public static int flashMode = 0;
    public static boolean flashing;
    public static int tourTime;
    public static int sparkCount;
    public static int[] shotPoints;
    public static byte[] savedLampCounts;
    public static int savedModeLamps;
    public static boolean flagF2;
    public static int powerLevel;
    public static int[] pixelData;
    public static int imageCount;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static int pressedKeys;
    public static int releasedKeys;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
    public static int pendingShot;
    public static int lastShotTime;
    public static short[] comboEnds;
    public static int[] history1;
    public static short[] comboTable;
    public static byte[] recentShots;
    public static byte[] history3;
    public static short[] modeChoices;
    public static int flaggedCount;
    public static int score2;
    public static byte[] decimals;
    public static int hitsRemaining;
    public static int lastSide;
    public static boolean targetArmed;
    public static int borderStartX;
    public static int xPosOffset;
    public static int borderStartY;
    public static int huntHits;
    public static int score;
    public static int lastBonus;
    public static short[] itemHistory;
    public static int[] counters;
    public static int milestoneCount;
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
    public static boolean ballSaveUsed;
    public static boolean resetPending;
    public static boolean ballHidden;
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
    public static byte[] idleChase;
    public static byte[] pickChase;
    public static byte[] modeChase;
    public static int firstPick;
    public static int secondPick;
    public static int dialogState;
    public static boolean bonusActive;
    public static int savedCode11;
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
    public static int nudgeTimer;
    public static byte[] ballHoldFlags;
    public static int[] releaseSounds;
    public static int recordTableId;
    public static byte[] tileStates;
    public static int[] slotTable;
    public static boolean launchReady;
    public static int currentTime;
    public static boolean frameUpdated;
    public static int[] animatedCells;
    public static byte[] unitGroups;
    public static int viewCenterY;
    public static boolean cameraFixed;
    public static boolean roundFinished;
    public static int rotationAngle;
    public static int[] playerScores;
    public static boolean frozen;
    public static boolean skipIntro;
    static {
		imageBuffer = new byte[17786];
		images = new Image[93];
		soundStartTime = 0;
		boldFont16 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		cachedFontFrame = -1;
		clipRectY = 0;
		cache = null;
		strings = new String[144];
		keyQueueCodes = new int[20];
		keyQueueLength = 0;
		messages = new String[100];
		rightColumnTexts = new String[100];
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

    /**
     * This fills the table for the reflected CRC-32 polynomial 0xEDB88320 that PNG chunks use, one
     * entry per byte value.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[index] = value;
        }
    }

    /**
     * This runs CRC-32 over data[0..length) into crc; the caller sets crc = -1 first. XOR with a
     * signed byte also sets high bits, but & 0xff keeps only the index bits.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int k = 0; k < length; k++) {
            crc = crcTable[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Writes big-endian, as PNG needs for sizes. This writes chunkBuffer, not the output.
     */
    private static void putInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Callers must keep pngWritePos + length within imageBuffer's 17786 bytes.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int k = 0; k < length; k++) {
            imageBuffer[pngWritePos++] = data[k];
        }
    }

    private static void appendInt(int value) {
        imageBuffer[pngWritePos++] = (byte) (value >>> 24);
        imageBuffer[pngWritePos++] = (byte) (value >>> 16);
        imageBuffer[pngWritePos++] = (byte) (value >>> 8);
        imageBuffer[pngWritePos++] = (byte) value;
    }

    // writes one PNG chunk: length, type, data from chunkBuffer, CRC
    private static void writeChunk(byte[] type, int length) {
        // CRC-32 starts at all ones and covers the type and data, not the length field.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        // The stored CRC is the complement of the running value.
        appendInt(~crc);
    }

    // builds an indexed PNG at the start of imageBuffer from the pixels at pos,
    // using uncompressed deflate blocks
    private static int encodePng(int pos) throws Exception {
        // The PNG is written from index 0 of imageBuffer while the pixels are read from pos
        // further along the same buffer. readFrame puts them in the tail so the output can grow
        // from the front.
        pngWritePos = 0;
        // These eight bytes are the fixed PNG file signature.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = frameRotated ? frameHeight : frameWidth;
        int height = frameRotated ? frameWidth : frameHeight;
        int paletteIndex = GameScreen.framePalette;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8, colour type 3 (palette indices), then compression, filter and
        // interlace method 0.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        // palette entries are stored as RGB565
        for (int idx = 1; idx < palettes[paletteIndex].length; idx++) {
            short entry;
            // The 5-bit red is widened to 8 bits by repeating its top bits: 31 gives 248 + 7 =
            // 255, 16 gives 128 + 4 = 132. Green has 6 bits: 63 gives 252 + 3 = 255.
            int red = (entry = palettes[paletteIndex][idx]) >> 11 & 0x1f;
            chunkBuffer[idx * 3] = (byte) ((red << 3) + (red >> 2));
            int green = entry >> 5 & 0x3f;
            chunkBuffer[idx * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = entry & 0x1f;
            chunkBuffer[idx * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteType, palettes[paletteIndex].length * 3 + 3);
        // The single tRNS byte is chunkBuffer[0], still the width's top byte from putInt(0,
        // width). It is 0 for any width below 2^24, so palette index 0 is fully transparent.
        writeChunk(trnsType, 1);
        // This is the number of header bytes between the staged frame start and its first pixel.
        // The transform blits start writing at this offset.
        pixelOffset = pos - frameStart;
        // The zlib header 0x78 0xDA goes in its own IDAT chunk. Decoders join all IDAT data into
        // one stream, so the deflate blocks can follow in later chunks. 0x78DA = 30938 = 31 * 998,
        // which passes zlib's header check.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 of the raw scanlines
        int adler1 = 1;
        int adler2 = 0;
        // Every scanline gets one extra leading byte, filter type 0. A 10 by 4 frame gives (10 +
        // 1) * 4 = 44 bytes.
        int rowBytes = (width + 1) * height;
        int column = 0;
        do {
            int remaining = rowBytes;
            // Each stored block's data goes at chunkBuffer[5..] after a 5-byte block header. 4087
            // + 5 = 4092 bytes stays within the 4096-byte chunkBuffer.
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
                // Java bytes are signed; Adler-32 sums the unsigned value 0..255.
                if (value < 0) {
                    value += 256;
                }
                int sum1 = adler1 + value;
                int sum2 = adler2 + sum1;
                // Both sums are reduced on every byte, so they stay far below int overflow.
                adler1 = sum1 % 65521;
                adler2 = sum2 % 65521;
            }
            // This is the block header byte: BFINAL is set only on the last block, and BTYPE is 00
            // (stored).
            if (rowBytes == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is written little-endian, then NLEN as its one's complement: 4087 gives 0xF7
            // 0x0F and then 0x08 0xF0.
            chunkBuffer[1] = (byte) (remaining & 0xff);
            chunkBuffer[2] = (byte) (remaining >>> 8 & 0xff);
            chunkBuffer[3] = (byte) (65535 - remaining & 0xff);
            chunkBuffer[4] = (byte) (65535 - remaining >>> 8 & 0xff);
            writeChunk(idatType, remaining + 5);
        } while (rowBytes > 0);
        // The Adler-32 trailer is big-endian with adler2 as the high half. Like the zlib header,
        // it sits in its own IDAT chunk.
        putInt(0, (adler2 << 16) + adler1);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        pngSize = pngWritePos;
        // This returns the read position after the last pixel; pngSize holds the PNG length from
        // index 0.
        return pos;
    }

    /**
     * This reads resource "p": a palette count, then for each palette an entry count and entries
     * 1..count-1 as RGB565 shorts. Entry 0 is never read and stays 0, and counts are unsigned
     * bytes. On failure palettesLoaded stays false, so the next loadSprite tries again.
     */
    private static void loadPaletteTable() {
        if (palettesLoaded) {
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
            palettesLoaded = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * This keeps an untouched copy of the raw frame in frameCopy, because encoding and transforms
     * overwrite imageBuffer. Every transform is rebuilt from this copy.
     */
    private static void stageBuffer(int offset, int count) {
        GameScreen.frameStart = offset;
        for (int index = 0; index < count; index++) {
            frameCopy[index] = imageBuffer[index + offset];
        }
    }

    /**
     * This writes the staged pixels mirrored. With flipX alone, dst starts at the row's end and
     * steps back, ending one before the row start; skip = 2 * width then reaches the next row's
     * end (width 4: starts at 3, ends at -1, jumps to 7). With flipY alone, rows go forward from
     * the last row and skip = -2 * width moves up. With both flags, it is one reverse walk with
     * skip 0.
     */
    private static void blitFlipped(boolean flipX, boolean flipY) {
        frameRotated = false;
        int step = 1;
        int skip = 0;
        int dst = frameStart + GameScreen.pixelOffset;
        int src = GameScreen.pixelOffset;
        if (flipX) {
            step = -1;
            dst += frameWidth - 1;
            if (!flipY) {
                skip = frameWidth * 2;
            }
        }
        if (flipY) {
            dst += frameWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -frameWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[dst] = frameCopy[src];
                dst += step;
                src++;
            }
            dst += skip;
        }
    }

    /**
     * This writes the staged pixels column by column, so each source row becomes a destination
     * column of a frameHeight-wide image. stepX = frameHeight moves down one row, and after each
     * source row stepY returns to the top of the next column. frameRotated makes encodePng swap
     * width and height.
     */
    private static void blitRotated(boolean flipX, boolean flipY) {
        frameRotated = true;
        // swap the stored width and height
        imageBuffer[frameStart] = frameCopy[2];
        imageBuffer[frameStart + 1] = frameCopy[3];
        imageBuffer[frameStart + 2] = frameCopy[0];
        imageBuffer[frameStart + 3] = frameCopy[1];
        int stepX = GameScreen.frameHeight;
        int stepY = -frameWidth * GameScreen.frameHeight + 1;
        int dst = frameStart + GameScreen.pixelOffset;
        int src = GameScreen.pixelOffset;
        if (flipX && flipY) {
            stepX = -GameScreen.frameHeight;
            stepY = GameScreen.frameHeight * frameWidth - 1;
            dst += frameWidth * GameScreen.frameHeight - 1;
        } else if (flipX) {
            stepY = -GameScreen.frameHeight * frameWidth - 1;
            dst += GameScreen.frameHeight - 1;
        } else if (flipY) {
            stepY = GameScreen.frameHeight * frameWidth + 1;
            stepX = -GameScreen.frameHeight;
            dst += GameScreen.frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < GameScreen.frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[dst] = frameCopy[src];
                dst += stepX;
                src++;
            }
            dst += stepY;
        }
    }

    /**
     * This copies the pixelOffset header bytes, writes the pixels for the transform code, and
     * encodes the result. Codes 1, 3, 6 and 7 rotate; codes 2, 4 and 5 only mirror.
     */
    private static void transformFrame(int transform) throws Exception {
        int index = 0;
        while (true) {
            if (index >= pixelOffset) {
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
                encodePng(frameStart);
                return;
            }
            imageBuffer[index + frameStart] = frameCopy[index];
            index++;
        }
    }

    // 15 marks the end of a sprite's transformed frames
    private static int findFrameIndex(int sprite, int transform) {
        // headerShorts[61 + sprite] is the sprite's base image. frameFlags[i] holds the transform
        // code of image i + 1, so a match at frame i returns i + 1. Reaching the 15 marker returns
        // that last image instead.
        int frame = headerShorts[61 + sprite];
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

    /**
     * headerShorts[47 + index] and [48 + index] bound the sprite's image slots; a non-null first
     * slot means it is already loaded. Each frame read also ticks the loading screen.
     */
    private static void loadSprite(int index) {
        int start = headerShorts[47 + index];
        loadPaletteTable();
        if (images[start] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(index).toString(), 0L);
            for (; start < headerShorts[47 + (index + 1)]; start = readFrame(start)) {
                tickLoadingScreen(2, start);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One frame is: width and height as unsigned shorts, a palette byte (255 means 4 bytes per
     * pixel), the pixels, then a byte whose low 4 bits count transform codes. Each code adds a
     * transformed copy in the next image slot. This returns the next free slot, and still advances
     * one slot after a read error.
     */
    private static int readFrame(int index) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            framePalette = resourceStream.readUnsignedByte();
            int size = (framePalette == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            int offset;
            // The pixels go to the tail of imageBuffer so the PNG can be built from index 0 of the
            // same buffer.
            readFully(offset = 17786 - size - 1, size, imageBuffer);
            frameRotated = false;
            stageBuffer(offset, size);
            encodePng(offset);
            images[index] = createImage(imageBuffer, 0, pngSize);
            int count;
            if ((count = resourceStream.readByte() & 0xf) > 0) {
                int[] codes = new int[count];
                for (int k = 0; k < count; k++) {
                    codes[k] = resourceStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    transformFrame(codes[k]);
                    images[index + 1] = createImage(imageBuffer, 0, pngSize);
                    frameFlags[index] = codes[k];
                    index++;
                }
                // This is the terminator findFrameIndex stops at.
                frameFlags[index] = 15;
            }
        } catch (Exception e) {
        }
        return index + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = getSpriteWidth(sprite);
        int height = getSpriteHeight(sprite);
        // Codes 1, 3, 6 and 7 are rotations, so width and height are swapped before anchoring.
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

    /**
     * level runs from 0 to 64. Nokia Sound gain is level * 4 capped at 255, so 64 gives 255 and 32
     * gives 128.
     */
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
        if (currentPlayerSound != -1) {
            applyVolume(level, headerShorts[148 + currentPlayerSound]);
        }
    }

    private static void applyVolume(int level, int index) {
        if (players != null && players[index] != null) {
            int vol;
            // This maps 0..64 onto at most half of VolumeControl's 0..100: 64 gives (6400 >> 6) *
            // 128 >> 8 = 50, and 32 gives 25.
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

    /**
     * Two sound groups, ten Player slots and 27 Nokia Sound slots; -1 means nothing is playing.
     */
    private static void initSound() {
        soundGroupLoaded = new boolean[2];
        players = new Player[10];
        currentPlayerSound = -1;
        sounds = new Sound[27];
        currentNokiaSound = -1;
        for (int index = 0; index < 2; index++) {
            soundGroupLoaded[index] = false;
        }
        initialized = true;
    }

    private static void loadSoundGroup(int soundGroup) {
        if (!initialized) {
            initSound();
        }
        if (soundGroupLoaded[soundGroup]) {
            return;
        }
        // headerShorts[146 + g] is the group's first sound and [144 + g] its count. headerInts[5 +
        // first] is the group's byte offset in resource "s", headerInts[81 + j] each sound's size,
        // and headerShorts[148 + j] its slot.
        short firstSound = headerShorts[146 + soundGroup];
        short soundCount = headerShorts[144 + soundGroup];
        openResource("s", headerInts[5 + firstSound]);
        for (int j = firstSound; j < firstSound + soundCount; j++) {
            tickLoadingScreen(3, j);
            byte soundType = soundTypes[j];
            int soundSize = headerInts[81 + j];
            short slot = headerShorts[148 + j];
            // Types 1, 3, 4, 9, 15 and 16 go to a Player and type 2 to a Nokia Sound; a slot
            // already filled for that kind is not loaded again. Sounds of any other type are read
            // and dropped.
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
                        // Prefetching at load time means starting the sound later needs no further
                        // loading.
                        players[slot] = Manager.createPlayer(new ByteArrayInputStream(array, 0, soundSize), mimeType);
                        players[slot].prefetch();
                        players[slot].addPlayerListener(playerListener);
                    }
                }
                catch (Exception ex) {}
            }
        }
        // The group is marked loaded even when single sounds failed; playSound then meets a null
        // slot, and the exception is swallowed.
        soundGroupLoaded[soundGroup] = true;
    }

    private static void stopGroupIfReady(int groupIndex) {
        if (!initialized) {
            return;
        }
        stopSoundGroup(groupIndex);
    }

    private static void playSound(int soundIndex, int priority, int loops) {
        byte soundType = soundTypes[soundIndex];
        // settings[0] is the sound on/off option; type 0 marks a silent sound.
        if (settings[0] == 0 || soundType == 0) {
            return;
        }
        // A lower-priority sound is dropped while the current one is still within loops * duration
        // of its start. loops <= 0 (endless) blocks lower priorities until stopSound resets
        // soundPriority. For example, a priority 128 sound of 800 ms played once from 1000 keeps
        // out priority 100 until frameClock 1800.
        if (priority < soundPriority && 
                (soundLoops <= 0 || frameClock < soundStartTime + soundLoops * soundDuration)) {
            return;
        }
        // Every loaded sound is stopped first, so only one plays at a time.
        stopAllGroups();
        soundStartTime = frameClock;
        soundPriority = priority;
        // headerInts[43 + i] is the sound's play time in ms, used by the priority check.
        soundDuration = headerInts[43 + soundIndex];
        soundLoops = loops;
        short slot = headerShorts[148 + soundIndex];
        if (soundType == 1 || soundType == 4 || soundType == 3 || 
                soundType == 9 || soundType == 16 || soundType == 15) {
            if (currentPlayerSound != -1) {
                stopSound(currentPlayerSound);
            }
            try {
                applyVolume(settings[1], slot);
                if (loops != 1) {
                    // loops 0 means endless, which Player.setLoopCount takes as -1. A count of 1
                    // is the Player default and is not set.
                    if (loops == 0) {
                        loops = -1;
                    }
                    players[slot].setLoopCount(loops);
                }
                players[slot].setMediaTime(0L);
                players[slot].start();
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
            currentPlayerSound = soundIndex;
        }
        if (soundType == 2) {
            if (currentNokiaSound != -1) {
                stopSound(currentNokiaSound);
            }
            try {
                sounds[slot].play(loops);
            }
            catch (Exception ex2) {}
            currentNokiaSound = soundIndex;
        }
    }

    /**
     * This acts only on the sound currently playing in its kind, and resets the priority window so
     * any next sound may start.
     */
    private static void stopSound(int soundToStop) {
        short slot = headerShorts[148 + soundToStop];
        byte soundType;
        if ((soundType = soundTypes[soundToStop]) == 1 || soundType == 4 || 
                soundType == 3 || soundType == 9 || soundType == 16 || 
                soundType == 15) {
            if (soundToStop == currentPlayerSound) {
                soundStartTime = 0;
                soundPriority = 0;
                soundDuration = 0;
                currentPlayerSound = -1;
                try {
                    players[slot].stop();
                }
                catch (Exception ex) {}
            }
        }
        if (soundType == 2 && soundToStop == currentNokiaSound) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            currentNokiaSound = -1;
            try {
                sounds[slot].stop();
            }
            catch (Exception ex2) {}
        }
    }

    private static void stopSoundGroup(int groupIndex) {
        if (soundGroupLoaded[groupIndex]) {
            short groupStart = headerShorts[146 + groupIndex];
            short groupSoundCount = headerShorts[144 + groupIndex];
            for (int j = groupStart; j < groupStart + groupSoundCount; j++) {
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

    private static int horizontalAnchorOffset(int hAnchor, int drawWidth) {
        if ((hAnchor & Graphics.HCENTER) != 0x0) {
            return drawWidth >> 1;
        }
        if ((hAnchor & Graphics.RIGHT) != 0x0) {
            return drawWidth;
        }
        return 0;
    }

    private static int verticalAnchorOffset(int vAnchor, int drawHeight) {
        if ((vAnchor & Graphics.VCENTER) != 0x0) {
            return drawHeight >> 1;
        }
        if ((vAnchor & Graphics.BOTTOM) != 0x0) {
            return drawHeight;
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
        // Shadow and outline are drawn in outlineColor; the caller's colour is restored for the
        // main text.
        graphics.setColor(outlineColor);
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

    /**
     * Only the low 7 bits choose the font: 0, 1 and 2 are small, medium and large bold, and 0x10
     * is the plain system font. 512 and 8192 have no low bits, so they select the small bold font;
     * their other bits only choose shadow or upper case in drawText.
     */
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
        // paint resets cachedFontFlags to -1, so the font is set at least once per paint. Within a
        // frame, a repeat call with the same Graphics and flags is skipped.
        if (cachedFontGraphics == g && cachedFontFrame == frameNumber && cachedFontFlags == flags) {
            return;
        }
        cachedFontGraphics = g;
        cachedFontFrame = frameNumber;
        cachedFontFlags = flags;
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
        clipRectX = x;
        clipRectY = y;
        clipRectWidth = w;
        clipRectHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipRectX, clipRectY, clipRectWidth, clipRectHeight);
    }

    /**
     * This fills [x1, x2) after ordering the ends; equal ends draw nothing.
     */
    private static void drawHorizontalLine(int x1, int y, int x2) {
        int tmp;
        if (x2 < x1) {
            tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * This is a scanline fill with slopes in 24.8 fixed point. After the three compare-and-swaps,
     * y0 <= y1 <= y2. Rows y0..y1-1 span edges 0-1 and 0-2, rows y1..y2-1 span edges 1-2 and 0-2,
     * and row y2 itself is not drawn. Triangles wholly above row 0 or below row 320 are skipped.
     */
    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        // sort the vertices by y
        if (y1 < y0) {
            int oldY0 = y0;
            y0 = y1;
            y1 = oldY0;
            int oldX0 = x0;
            x0 = x1;
            x1 = oldX0;
        }
        if (y2 < y1) {
            int oldY1 = y1;
            y1 = y2;
            y2 = oldY1;
            int oldX2 = x2;
            x2 = x1;
            x1 = oldX2;
        }
        if (y1 < y0) {
            int oldY0 = y0;
            y0 = y1;
            y1 = oldY0;
            int oldX0 = x0;
            x0 = x1;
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
            // The slope is in 1/256 pixel per row: x going from 10 to 20 over 5 rows gives (10 <<
            // 8) / 5 = 512, two pixels per row.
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
        clockStartMillis = (int)System.currentTimeMillis();
        frameClock = 0;
        rawClock = 0;
        previousClock = 0;
        resetFrameTimer();
    }

    private static void resetFrameTimer() {
        frameNumber = 0;
        sampleCount = 0;
        frameDelta = 0;
        busyTime = 0;
        paused = false;
        frameClock = (int)System.currentTimeMillis() - clockStartMillis;
        for (int i = 0; i < 4; ++i) {
            rawClockSamples[i] = 0;
        }
        blink = true;
        lastBlinkTime = 0;
    }

    /**
     * Each frame, frameClock follows the wall clock, smoothed by averaging the last four raw
     * readings and then closing a quarter of the remaining gap. frameDelta is the smoothed step.
     */
    private static void updateFrameTimer() {
        frameNumber++;
        previousClock = frameClock;
        rawClock = (int)System.currentTimeMillis() - clockStartMillis;
        final int elapsed = rawClock - previousClock;
        for (int i = 0; i < 3; ++i) {
            rawClockSamples[i] = rawClockSamples[i + 1];
        }
        rawClockSamples[3] = rawClock;
        if (sampleCount < 4) {
            ++sampleCount;
        }
        // This is the average step over the stored samples. Readings 100, 133, 166, 200 give (200
        // - 100) / 4 = 25 ms.
        averageDelta = (rawClock - rawClockSamples[4 - sampleCount]) / sampleCount;
        frameDelta = frameClock;
        frameClock += averageDelta;
        // This pulls frameClock a quarter of the way towards the raw clock, so the two cannot
        // drift apart.
        frameClock += (rawClock - frameClock >> 2);
        frameDelta = frameClock - frameDelta;
        // A jump of over one second counts as a 10 ms frame.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // busyTime only grows during unpaused play.
        if (inGame && !paused) {
            busyTime += frameDelta;
        }
        // blink toggles every 300 ms of frameClock.
        if (frameClock - lastBlinkTime >  300) {
            blink = !blink;
            lastBlinkTime = frameClock;
        }
    }

    /**
     * ropt holds three bytes: [0] sound on and [1] volume 0..64. A missing or wrongly sized record
     * gives sound on with volume 0. The saved volume is parked in savedVolume, and volume starts
     * at 0 until command 23 restores it.
     */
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
        savedVolume = settings[1];
        settings[1] = 0;
    }

    private static void saveOptions() {
        putCachedResource("ropt", settings);
    }

    /**
     * Resource "i" holds 38 sound type bytes, 457 shorts and 119 ints. The rest of the class reads
     * headerShorts and headerInts at fixed offsets: strings at 41, sprites at 47 and 61, menus at
     * 186 and 305, menu items at 329, sounds at 144..148.
     */
    private static void loadHeader() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[38];
            readFully(0, 38, soundTypes);
            headerShorts = new short[457];
            for (int i = 0; i < 457; ++i) {
                headerShorts[i] = resourceStream.readShort();
            }
            headerInts = new int[119];
            for (int i = 0; i < 119; ++i) {
                headerInts[i] = resourceStream.readInt();
            }
            closeResource();
        }
        catch (IOException ex) {}
    }

    /**
     * There are three paint modes: the loading box or progress bar while paintingProgress is set,
     * the menu screens outside a game, and the playfield otherwise.
     */
    private static void renderScreen() {
        if (paintingProgress) {
            if (loadingBoxPending) {
                String loadingLabel = strings[52];
                for (int i = 0; i < 1 + loadingDotStep % 3; ++i) {
                    loadingLabel = new StringBuffer().append(loadingLabel).append('.').toString();
                }
                ++loadingDotStep;
                final int baseWidth;
                // The box is as wide as the label with three dots plus a quarter, so the growing
                // dots never reach the edge.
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
                drawText(512, loadingLabel, 120 - (measureText(512, new StringBuffer().append(strings[52]).append("...").toString()) >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
                loadingBoxPending = false;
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

    /**
     * This repaints the loading screen between resource reads, but does nothing until initOnce has
     * set setupDone.
     */
    private static void tickLoadingScreen(int loadKind, int loadPos) {
        if (!setupDone) {
            return;
        }
        updateFrameTimer();
        repaintAndWait();
        flagP = true;
    }

    private static void showProgressDialog() {
        loadingBoxPending = true;
        waitForPaint();
    }

    /**
     * During the intro, hiding or showing acts like a press of key code headerShorts[4]; the -50
     * undoes the +50 that keyPressed adds. A hidden game goes to the pause menu, and run() sleeps
     * while appHidden is set.
     */
    public final void hideNotify() {
        if (introMode && !confirmShown) {
            instance.keyPressed(headerShorts[4] - 50);
        }
        flagP = true;
        stopAllGroups();
        if (inGame) {
            openPauseMenu();
        }
        appHidden = true;
    }

    public final void showNotify() {
        resetKeys();
        flagP = true;
        repaintNeeded = true;
        if (introMode && !confirmShown) {
            instance.keyPressed(headerShorts[4] - 50);
        }
        appHidden = false;
    }

    /**
     * Record 1 of the store is an index of name-to-record-id pairs ended by Integer.MAX_VALUE.
     * writeRecordIndex writes no terminator; reading then stops when readInt runs past the end and
     * throws, keeping the entries read so far.
     */
    private static Hashtable readRecordIndex(RecordStore recordStore) {
        final Hashtable hashtable = new Hashtable();
        try {
            final byte[] record;
            if ((record = recordStore.getRecord(1)) != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                int recordId;
                while ((recordId = dataInputStream.readInt()) != Integer.MAX_VALUE) {
                    hashtable.put(dataInputStream.readUTF(), new Integer(recordId));
                }
            }
            return hashtable;
        }
        catch (InvalidRecordIDException ex) {
            // An empty store gets an index record holding only the terminator. As the first record
            // added, it gets id 1.
            try {
                ByteArrayOutputStream byteArrayOutputStream;
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
                dataOutputStream.writeInt(Integer.MAX_VALUE);
                dataOutputStream.writeUTF("foo");
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(byteArray, 0, byteArray.length);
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
            // The first write adds record 1; later writes replace it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * This returns null when the store, the name or the record cannot be read.
     */
    private static byte[] loadRecord(String recordName) {
        byte[] recordData = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("amrg_rms", true);
            final Hashtable recordIndex = readRecordIndex(openRecordStore);
            final Integer recordId;
            if ((recordId = (Integer) recordIndex.get(recordName)) != null) {
                recordData = openRecordStore.getRecord(recordId.intValue());
            }
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return recordData;
    }

    /**
     * On the first save the record is added and its id put in the index; later saves overwrite it.
     * The index is rewritten every time, and any store error returns false.
     */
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

    /**
     * This opens /a/<name> and skips skipBytes, looping because skip may skip less than asked.
     * Errors leave resourceStream null.
     */
    private static void openResource(String resourceName, long skipBytes) {
        try {
            tickLoadingScreen(4, (int)skipBytes);
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(resourceName).toString()));
            while (skipBytes > 0L) {
                skipBytes -= dataInputStream.skip(skipBytes);
            }
            GameScreen.resourceStream = dataInputStream;
        }
        catch (Exception ex) {}
    }

    /**
     * read may return fewer bytes than asked, so this loops until bytesLeft is 0.
     */
    private static void readFully(int readAt, int bytesLeft, byte[] readBuffer) throws IOException {
        while (bytesLeft > 0) {
            int bytesRead = resourceStream.read(readBuffer, readAt, bytesLeft);
            readAt += bytesRead;
            bytesLeft -= bytesRead;
        }
    }

    /**
     * This reads size bytes at offset from resource b<id>. It reuses array when that is large
     * enough, otherwise allocates a new one. On an error the array is returned as far as it was
     * filled.
     */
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

    /**
     * size is in bytes; size >> 2 big-endian ints are read.
     */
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

    /**
     * size is in bytes; size >> 1 big-endian shorts are read.
     */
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

    /**
     * All cached resources live in one record, "mrg_rms": repeated int length, bytes, UTF name.
     * The cache is read once. A missing record throws when the stream is built and leaves an empty
     * cache, because the Hashtable is created before the read. Reading stops at Integer.MAX_VALUE
     * or when it runs past the end.
     */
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

    /**
     * Changes stay in memory until saveResourceCache at shutdown. The cache must already be loaded
     * by an earlier getCachedResource.
     */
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
            // A zero length ends the data. The reader then fails on the missing name and stops,
            // keeping what it has read.
            os.writeInt(0);
            saveRecord("mrg_rms", stream.toByteArray());
        } catch (Exception ex) {}
    }

    /**
     * String group id covers strings[headerShorts[41 + id]] up to headerShorts[42 + id], read as
     * UTF from resource "l" at offset headerInts[id]. A group counts as loaded when its first
     * string is set.
     */
    private static void loadStrings(int id) {
        if (strings[headerShorts[41 + id]] != null) {
            return;
        }
        try {
            openResource("l", headerInts[id]);
            for (int i = headerShorts[41 + id]; i < headerShorts[41 + (id + 1)]; ++i) {
                strings[i] = resourceStream.readUTF();
            }
            closeResource();
        }
        catch (Exception ex) {}
    }

    /**
     * This replaces only the first "%n". Cutting two characters allows a one-digit n only.
     */
    private static String replacePlaceholder(String text, String str, int number) {
        int i;
        if ((i = text.indexOf(new StringBuffer().append("%").append(number).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, i)).append(str)
                .append(text.substring(i + 2, text.length())).toString();
    }

    private static String replacePlaceholders(String string, String[] array) {
        for (int i = 0; i < array.length; ++i) {
            string = replacePlaceholder(string, array[i], i + 1);
        }
        return string;
    }

    private static void resetKeys() {
        synchronized (lock) {
            keyQueueLength = 0;
            for (int i = 0; i < 110; ++i) {
                keysDown[i] = false;
            }
        }
    }

    /**
     * Key codes are stored +50, so raw codes -50..59 index keysDown[0..109]; other codes are
     * dropped. The Canvas digit keys 48..57 become 98..107. Each press wakes run() from its idle
     * wait.
     */
    public final void keyPressed(int value) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }

        boolean skip = false;
        if (value + 50 >= 110) skip = true;
        if (value < -50) skip = true;
        if (skip) return;

        keyActivity = true;
        synchronized (lock) {
            // A queue that reaches 19 entries is dropped whole, together with the held-key state.
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            value += 50;
            keyQueueCodes[keyQueueLength] = value;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    public final void keyReleased(int value) {
        boolean skip = false;
        if (value + 50 >= 110) skip = true;
        if (value < -50) skip = true;
        if (skip) return;

        keyActivity = true;
        synchronized (lock) {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            value += 50;
            keyQueueCodes[keyQueueLength] = value;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    // Takes each key from the queue under lock (keyPressed fills it on the UI thread), and
    // empties the queue under the same lock once no key is left, so no key comes in between.
    private static void dispatchKeys() {
        for (int i = 0; ; i++) {
            int value;
            boolean held;
            synchronized (lock) {
                if (i >= keyQueueLength) {
                    keyQueueLength = 0;
                    break;
                }
                value = keyQueueCodes[i];
                held = keyQueuePressed[i];
            }
            if (held) {
                keysDown[value] = true;
                if (!inGame) {
                    handleKey(value);
                } else {
                    handleInput(value);
                }
            } else if (keysDown[value]) {
                keysDown[value] = false;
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
        // For example, 262148 = (4 << 16) | 4 checks headerShorts[4..7] and 131072 checks
        // headerShorts[0..1]. 43 is the single stored code 43, which is raw key -7.
        int count = setRef >> 16;
        int offset = setRef & 0xFFFF;
        for (int i = 0; i < count; i++) {
            if (headerShorts[offset + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored codes 98..107 are the digit keys 0..9 (Canvas.KEY_NUM0..KEY_NUM9 plus 50); any other
     * code gives -1.
     */
    private static int keyToDigit(int key) {
        int digit = key - 98;
        if (digit >= 0 && digit <= 9) return digit;
        return -1;
    }

    /**
     * paint only draws when repaintRequested is set, so a repaint the system issues on its own
     * does not redraw. serviceRepaints waits until the paint has run.
     */
    private void requestRepaint() {
        painted = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        cachedFontFlags = -1;
        if (!repaintRequested) return;
        repaintRequested = false;
        graphics = g;
        renderScreen();
        painted = true;
    }

    /**
     * This paints the loading screen synchronously. It returns at once if a paint is still
     * pending; otherwise it requests one and yields until paint has run.
     */
    private static void waitForPaint() {
        if (!painted) return;
        repaintNeeded = false;
        paintingProgress = true;
        instance.requestRepaint();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (painted) break;
        }
        paintingProgress = false;
        flagP = true;
    }

    private static void initOnce() {
        if (setupDone) return;
        startFrameTimer();
        loadOptions();
        loadStrings(1);
        setupDone = true;
        resetFlags();
        initPlayfield();
    }

    /**
     * This is the game thread. Each pass advances the clock, dispatches keys, and updates either
     * the game or the menus. updateFrame returning false leaves the game for the menu. updateView
     * returning false enters the game, starting a new one unless one is already underway.
     */
    public final void run() {
        setupDone = false;
        recordMode = -1;
        painted = true;
        loadHeader();
        initOnce();
        gameUnderway = false;
        inGame = false;
        paintingProgress = false;
        repaintNeeded = false;
        flagP = true;
        loadingBoxPending = false;
        appHidden = false;
        openMenu();
        resetKeys();

        while (true) {
            if (gameThread == null) break;
            flagQ = false;
            while (appHidden) {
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
                    gameUnderway = false;
                    inGame = false;
                    flagP = true;
                    repaintNeeded = false;
                    openMenu();
                    resetKeys();
                }
            } else if (!updateView()) {
                if (gameThread == null) break;
                repaintNeeded = false;
                flagP = true;
                inGame = true;
                if (!gameUnderway) {
                    clearMessage();
                    resetFrameTimer();
                    gameUnderway = true;
                    initNewGame();
                } else if (pendingText != null) {
                    layoutWrappedText(pendingFontType, pendingText, pendingWidth, pendingHeight, false);
                }
                resetKeys();
            }
            if (gameThread == null) break;
            if (!repaintNeeded) {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
                // Outside a game, after ten seconds with no key, the thread waits on lock for up
                // to ten seconds; keyPressed wakes it.
                boolean readyForSleep = (!inGame & flagQ);
                boolean idleLong = (lastKeyTime + 10000) < (int) System.currentTimeMillis();
                if (readyForSleep & idleLong) {
                    synchronized (lock) {
                        try {
                            lock.wait(10000L);
                        } catch (Exception e) {
                            lastKeyTime = (int) System.currentTimeMillis();
                        }
                    }
                }
                continue;
            }
            instance.requestRepaint();
            // Repaints repeat until a paint completes with no key arriving during it.
            while (true) {
                keyActivity = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
                if (painted && (!keyActivity)) break;
            }
            repaintNeeded = false;
            boolean readyForSleep = (!inGame & flagQ);
            boolean idleLong = (lastKeyTime + 10000) < (int) System.currentTimeMillis();
            if (readyForSleep & idleLong) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread ends run() at its next check. Options and the resource cache are written
     * to the record store only here.
     */
    public static void shutdown() {
        gameThread = null;
        stopAllGroups();
        saveOptions();
        saveResourceCache();
    }

    private static void quitApp() {
        app.quit();
    }

    private static void openPauseMenu() {
        stopAllGroups();
        inGame = false;
        flagP = true;
        openMenu();
    }

    private static void resetFlags() {
        introMode = true;
        pendingMainMenu = -1;
        introStarted = false;
        checkpointLoaded = false;
        labelIndex = -1;
        pendingPauseMenu = -1;
        confirmShown = false;
        chosenPlayerCount = 1;
    }

    /**
     * In the intro, the sound question (item 23) is asked with sound off. Otherwise the root menu
     * is 14 outside a game, or 16 (or a pending menu) during a paused game.
     */
    private static void openMenu() {
        if (introMode) {
            loadSprite(10);
            loadStrings(3);
            settings[0] = 0;
            confirmIfNeeded(23);
            return;
        }
        // These are the rows between the title strip (font 0 height + 8) and the soft-key row
        // (font 512 height + 12). With both heights 14, (320 - 26 - 22) / 14 = 19 rows.
        visibleRows = (320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
        exitRequested = false;
        resetMenuDepth();
        if (gameUnderway) {
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);
                pendingPauseMenu = -1;
            } else {
                pushMenu(16);
            }
            stopAllGroups();
            return;
        }
        loadStrings(0);
        if (!checkpointLoaded) {
            loadCheckpoint();
            checkpointLoaded = true;
        }
        pushMenu(14);
        if (pendingMainMenu != -1) {
            pushMenu(pendingMainMenu);
            pendingMainMenu = -1;
        }
    }

    private static void clearMessage() {
        confirmText = null;
    }

    /**
     * This returns false only when exitRequested is set, which makes run() enter the game. It also
     * keeps the cursor row within the visible rows.
     */
    private static boolean updateView() {
        if (introMode) {
            if (!confirmShown) {
                if (!introStarted) {
                    resetIntro();
                    introStarted = true;
                }
                flushPendingSound();
            }
            repaintNeeded = true;
            return true;
        }
        if (exitRequested) return false;
        while (menuScroll > cursorIndex) {
            menuScroll--;
        }
        while (menuScroll + visibleRows <= cursorIndex) {
            menuScroll++;
        }
        if (menuKind == 0) {
            getFontHeight(512);
            getFontHeight(0);
        } else if (menuKind == 3) {
            while (editScroll > editIndex) {
                editScroll--;
            }
            while ((editScroll + editVisible) <= editIndex) {
                editScroll++;
            }
            getFontHeight(0);
            getFontHeight(512);
        }
        repaintNeeded = true;
        return true;
    }

    private static boolean confirmIfNeeded(int itemIndex) {
        // Menu item i uses headerShorts[329 + 4i .. +3]: type, parameter, state and label string.
        // The parameter field also serves as the ask-first flag: 1 shows a confirmation before the
        // item runs.
        short askFirst = headerShorts[329 + (itemIndex << 2) + 1];
        if ((!confirmShown) && (askFirst == 1)) {
            confirmShown = true;
            confirmItem = itemIndex;
            confirmText = replacePlaceholder(strings[37], strings[headerShorts[329 + (itemIndex << 2) + 3]], 1);
            layoutWrappedText(512, confirmText, 236, 320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4), false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Item types: 1 opens menu param, 4 toggles settings[param], 5 changes the volume (option 1
     * toggles, 2 raises, 3 lowers), 2 runs a command and 3 a game action. Types 2 and 3 may ask
     * for confirmation first.
     */
    private static void activateItem(int itemIndex, int option) {
        short type = headerShorts[329 + (itemIndex << 2)];
        short itemParam = headerShorts[329 + (itemIndex << 2) + 1];
        if (type == 1 && option == 1) pushMenu(itemParam);
        if (type == 4 && option == 1) {
            settings[itemParam] = (byte) (1 - settings[itemParam]);
            saveOptions();
            if (itemParam == 0) stopAllGroups();
        }
        if (type == 5) {
            if (option == 1) adjustVolume(itemParam, 100);
            if (option == 2) adjustVolume(itemParam, 1);
            if (option == 3) adjustVolume(itemParam, -1);
            if (itemParam == 0) {
                if (settings[itemParam] == 0) stopAllGroups();
            }
            saveOptions();
        }
        if (type == 2 && option == 1) {
            if (!confirmIfNeeded(itemIndex)) return;
            handleCommand(itemIndex);
        }
        if (type == 3 && option == 1) {
            if (!confirmIfNeeded(itemIndex)) return;
            handleKeyAction(itemIndex);
        }
    }

    /**
     * Command 24 leaves the menu for the game, 19 quits, and 26 goes back a level. 27 and 28
     * answer the confirmation, and 27 then runs the confirmed item. 21 resets the high scores, and
     * 23 turns sound on with the saved volume or 32.
     */
    private static void handleCommand(int command) {
        if (command == 24) exitRequested = true;
        if (command == 19) quitApp();
        if (command == 26) popMenu();
        if (command == 27) {
            activateItem(confirmItem, 1);
            confirmShown = false;
        }
        if (command == 28) confirmShown = false;
        if (command == 21) initRecords();
        if (command == 23) {
            settings[1] = savedVolume;
            if (settings[1] == 0) settings[1] = 32;
            settings[0] = 1;
            setVolume(settings[1]);
        }
    }

    /**
     * While a confirmation is shown, only yes, no and paging apply. In the intro only the skip
     * keys work, once the intro has started.
     */
    private static void handleKey(int key) {
        if (confirmShown) {
            if (isKeyInSet(key, 262148)) {
                activateItem(27, 1);
            }
            if (isKeyInSet(key, 43)) {
                activateItem(28, 1);
            }
            if (isKeyInSet(key, 131072)) {
                if (--confirmPage < 0) confirmPage = 0;
            }
            if (isKeyInSet(key, 131074)) {
                if (++confirmPage >= pageCount - 1) confirmPage = pageCount - 1;
            }
            return;
        }
        if (introMode) {
            if (introStarted && isKeyInSet(key, 327690)) {
                introMode = false;
                openMenu();
                resetKeys();
            }
            return;
        }
        switch (menuKind) {
            case 0: {
                int dir = 0;
                if (isKeyInSet(key, 131072)) dir = -1;
                if (isKeyInSet(key, 131074)) dir = 1;
                // The cursor moves on until it reaches an item with state 0; state 1 items are
                // shown but skipped. At least one state-0 item must exist.
                while (dir != 0) {
                    blink = true;
                    lastBlinkTime = frameClock;
                    cursorIndex += dir;
                    if (cursorIndex < 0) cursorIndex = menuItemCount - 1;
                    if (cursorIndex >= menuItemCount) cursorIndex = 0;
                    short itemFlag = headerShorts[329 + (menuItemIds[cursorIndex] << 2) + 2];
                    if (itemFlag == 0) dir = 0;
                }
                int item = menuItemIds[cursorIndex];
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
                // Edit mode 1 moves between rows: -2 is the confirm row, -1 the player count row,
                // and 0 and up the names.
                if (editMode == 1) {
                    if (isKeyInSet(key, 43)) {
                        activateItem(26, 1);
                        return;
                    }
                    if (isKeyInSet(key, 131072)) {
                        editIndex--;
                        if (editIndex < -2) editIndex = chosenPlayerCount - 1;
                        blink = true;
                    } else if (isKeyInSet(key, 131074)) {
                        editIndex++;
                        if (editIndex == chosenPlayerCount) editIndex = -2;
                        blink = true;
                    } else if (editIndex == -1) {
                        if (isKeyInSet(key, 131089)) {
                            --chosenPlayerCount;
                            if (chosenPlayerCount == 0) chosenPlayerCount = maxPlayers;
                            blink = true;
                        } else if ((isKeyInSet(key, 131087)) || (isKeyInSet(key, 262148))) {
                            ++chosenPlayerCount;
                            if (chosenPlayerCount > maxPlayers) chosenPlayerCount = 1;
                            blink = true;
                        }
                    } else if (isKeyInSet(key, 262148)) {
                        if (editIndex == -2) {
                            // Confirming saves the count and the names to "mrgdefnames", with
                            // empty names replaced by string 61 plus the number. It then activates
                            // the menu's first item.
                            try {
                                byteOut = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteOut);
                                dataOut.writeByte(chosenPlayerCount);
                                for (int i = 0; i < chosenPlayerCount; i++) {
                                    String name = playerNames[i];
                                    if (name.equals("")) name = new StringBuffer().append(strings[61]).append(i + 1).toString();
                                    dataOut.writeUTF(name);
                                }
                                byte[] data = byteOut.toByteArray();
                                byteOut = null;
                                dataOut = null;
                                putCachedResource("mrgdefnames", data);
                            } catch (Exception e) {
                            }
                            tapLetters = null;
                            tapLetterStarts = null;
                            activateItem(menuItemIds[0], 1);
                            return;
                        }
                        if (editIndex >= 0) {
                            if (playerNames[editIndex].startsWith(strings[61])) playerNames[editIndex] = "";
                            editMode = 2;
                            tapLetterIndex = 0;
                        }
                    }
                    return;
                }
                if (isKeyInSet(key, 46)) {
                    lastTapDigit = -1;
                    return;
                }
                int digit = keyToDigit(key);
                if (digit != -1) {
                    String name = playerNames[editIndex];
                    // Multi-tap: the same digit within 1000 ms replaces the last letter with the
                    // next one, cycling through tapLetters[tapLetterStarts[d] .. tapLetterStarts[d
                    // + 1] - 1].
                    if (lastTapDigit == digit && (frameClock - lastCharTime) < 1000) {
                        tapLetterIndex++;
                        if (tapLetterIndex == tapLetterStarts[digit + 1] - tapLetterStarts[digit]) tapLetterIndex = 0;
                        if (name.length() > 0) name = name.substring(0, name.length() - 1);
                        name = new StringBuffer().append(name).append((char) tapLetters[tapLetterStarts[digit] + tapLetterIndex]).toString();
                    } else if (lastTapDigit != digit || (frameClock - lastCharTime) >= 1000) {
                        tapLetterIndex = 0;
                        // A new letter at the 8-letter limit replaces the last one.
                        if (name.length() == 8) name = name.substring(0, name.length() - 1);
                        name = new StringBuffer().append(name).append((char) tapLetters[tapLetterStarts[digit] + tapLetterIndex]).toString();
                    }
                    lastCharTime = frameClock;
                    lastTapDigit = digit;
                    playerNames[editIndex] = name;
                    return;
                }
                if (isKeyInSet(key, 262148)) {
                    if (playerNames[editIndex].length() == 0) playerNames[editIndex] = new StringBuffer().append(strings[61]).append(editIndex + 1).toString();
                    editMode = 1;
                    blink = true;
                    return;
                } else if (isKeyInSet(key, 131091)) {
                    if (playerNames[editIndex].length() > 0) {
                        playerNames[editIndex] = playerNames[editIndex].substring(0, playerNames[editIndex].length() - 1);
                        tapLetterIndex = 0;
                        blink = true;
                    }
                    lastCharTime = frameClock;
                    lastTapDigit = -1;
                    return;
                }
                return;
            }
        }
        // The back key leaves the game menu or quits at the root; otherwise it goes up a level.
        if (isKeyInSet(key, 43)) {
            if (menuLevel == 0) {
                if (gameUnderway) {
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
        menuLevel = -1;
    }

    /**
     * headerShorts[305 + menuId] points at the menu record at 186 + offset: kind, title label,
     * then the kind's own data. Kind 0 lists items, leaving out state 2 items. Kind 1 shows a text
     * from strings or the high scores. Kind 3 edits player names.
     */
    private static void loadMenu() {
        int menuId = menuStack[menuLevel];
        short offset = headerShorts[305 + menuId];
        menuKind = headerShorts[186 + offset];
        labelIndex = headerShorts[186 + offset + 1];
        menuItemCount = 0;
        menuScroll = 0;
        if (menuKind == 0) {
            for (int i = 3; i < headerShorts[186 + offset + 2] + 3; i++) {
                short item = headerShorts[186 + offset + i];
                if ((item != -1) && (headerShorts[329 + (item << 2) + 2] != 2)) {
                    menuItemIds[menuItemCount] = item;
                    menuItemCount++;
                }
            }
            return;
        }
        if (menuKind == 1) {
            String text = "";
            short textSource = headerShorts[186 + offset + 2];
            short textId = headerShorts[186 + offset + 3];
            switch (textSource) {
                case 1:
                    text = strings[textId];
                    if (menuId == 17) text = new StringBuffer().append(text).append("\n\n").append(strings[2]).toString();
                    break;
                case 2:
                    if (textId < 256) text = serializeRecords(textId);
                    break;
            }
            layoutWrappedText(512, text, 236, 320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4), false);
            listIndex = 0;
            menuItemCount++;
            return;
        }
        if (menuKind == 3) {
            maxPlayers = headerShorts[186 + offset + 2];
            menuItemIds[menuItemCount] = headerShorts[186 + offset + 4];
            if (playerNames == null) playerNames = new String[8];
            editIndex = -2;
            editMode = 1;
            lastTapDigit = -1;
            lastCharTime = frameClock;
            editScroll = -2;
            editVisible = (320 - (getFontHeight(512) + 4 + 8) - (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
            // This loads 51 tap letters and 11 start offsets (digits 0..9 plus an end) from b0.
            tapLetters = loadByteBlock(0, 0, 51, null);
            tapLetterStarts = loadByteBlock(0, 51, 11, null);
            byte i = 0;
            byte[] data;
            if ((data = getCachedResource("mrgdefnames")) != null) {
                try {
                    byteIn = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(byteIn);
                    i = dataIn.readByte();
                    for (int j = 0; j < i; j++) {
                        playerNames[j] = dataIn.readUTF();
                    }
                    byteIn = null;
                    dataIn = null;
                } catch (Exception e) {
                }
            }
            // Names missing from the saved list get string 61 plus the number.
            for (int j = i; j < 8; j++) {
                playerNames[j] = new StringBuffer().append(strings[61]).append(j + 1).toString();
            }
            return;
        }
    }

    /**
     * menuStack holds five levels; the cursor of the level being left is kept for popMenu.
     */
    private static void pushMenu(int menuId) {
        if (menuLevel >= 0) menuCursorStack[menuLevel] = cursorIndex;
        menuLevel++;
        menuStack[menuLevel] = menuId;
        cursorIndex = 0;
        loadMenu();
    }

    private static void popMenu() {
        if (menuKind == 3) {
            tapLetters = null;
            tapLetterStarts = null;
        }
        menuLevel--;
        cursorIndex = menuCursorStack[menuLevel];
        loadMenu();
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        if (loadingBoxPending) return;
        int cx = 120;
        int cy = 319 - getFontHeight(512) + (getFontHeight(512) >> 1);
        int size = getFontHeight(512) >> 1;
        // The black copy is drawn first, then the white one a pixel up and right, as a drop
        // shadow.
        graphics.setColor(0);
        if (up) fillTriangle(cx - size, cy - 1, cx, cy - size - 1, cx + size, cy - 1);
        if (down) fillTriangle(cx - size, cy + 1, cx, cy + size + 1, cx + size, cy + 1);
        cy--;
        graphics.setColor(16777215);
        if (up) fillTriangle(cx + 1 - size, cy - 1, cx + 1, cy - size - 1, cx + 1 + size, cy - 1);
        if (down) fillTriangle(cx + 1 - size, cy + 1, cx + 1, cy + size + 1, cx + 1 + size, cy + 1);
    }

    private static void drawHorizontalArrows(boolean left, boolean right) {
        if (loadingBoxPending) return;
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
        if (loadingBoxPending) return;
        outlineColor = 0;
        graphics.setColor(16777215);
        if (leftIndex != -1) drawText(512, strings[leftIndex], 3, 319 - getFontHeight(512), Graphics.TOP | Graphics.LEFT);
        if (rightIndex != -1) drawText(512, strings[rightIndex], 237, 319 - getFontHeight(512), Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawCurrentView() {
        setClipRect(0, 0, 240, 320);
        if (confirmShown) {
            int textY;
            drawLabelPanel();
            textY = 4 + (4 + getFontHeight(0));
            graphics.setColor(16777215);
            drawTextLines(512, 2, textY, confirmPage * pageSize);
            boolean upArrow = false;
            if (confirmPage > 0) {
                upArrow = true;
            }
            boolean downArrow = false;
            if (confirmPage < pageCount - 1) {
                downArrow = true;
            }
            drawVerticalArrows(upArrow, downArrow);
            drawSoftKeys(35, 36);
            return;
        }
        if (introMode) {
            updateIntro();
            drawSoftKeys(121, -1);
            return;
        }
        tilted = true;
        drawLabelPanel();
        int y = 4 + (4 + getFontHeight(0));
        int rightKey = -1;
        boolean upArrow = false;
        boolean downArrow = false;
        int proposedRight;
        if (menuLevel > 0) {
            proposedRight = 39;
        } else if (gameUnderway) {
            proposedRight = 42;
        } else {
            proposedRight = 41;
        }
        switch (menuKind) {
            case 0:
                for (int i = menuScroll;
                        i < menuItemCount && i - menuScroll < visibleRows;
                        i++) {
                    int base = menuItemIds[i] * 4;
                    short type = headerShorts[329 + base];
                    short value = headerShorts[329 + base + 1];
                    short state = headerShorts[329 + base + 2];
                    short labelIndex = headerShorts[329 + base + 3];
                    String text = strings[labelIndex];
                    int fontType = 512;
                    int fontColor = 16777215;
                    int fontAnchor = Graphics.TOP | Graphics.HCENTER;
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
                        int barX = 120 - (textW + getVolumeBarWidth() >> 1) + textW;
                        x = barX - (textW >> 1);
                        if (value == 0) {
                            drawVolumeBar(barX, y, getVolumeBarWidth(),
                                    getFontHeight(512), settings[1]);
                        } else {
                            drawVolumeBar(barX, y, getVolumeBarWidth(),
                                    getFontHeight(512), settings[value]);
                        }
                        if (i == cursorIndex) {
                            drawHorizontalArrows(true, true);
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
                    outlineColor = 0;
                    graphics.setColor(fontColor);
                    drawText(fontType, text, x, y, fontAnchor);
                    y += getFontHeight(fontType);
                }
                if (menuScroll > 0) {
                    upArrow = true;
                }
                if (menuScroll < menuItemCount - visibleRows) {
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
                            strings[headerShorts[329 + menuItemIds[0] * 4 + 3]],
                            120, y, Graphics.TOP | Graphics.HCENTER);
                    y += getFontHeight(512);
                    line++;
                }
                if (editScroll <= -1) {
                    if (editIndex == -1) {
                        graphics.setColor(16414719);
                    } else {
                        graphics.setColor(16777215);
                    }
                    drawText(512, replacePlaceholder(strings[8],
                            new StringBuffer().append(chosenPlayerCount).toString(), 1), 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += getFontHeight(512);
                    line++;
                }
                if (line < 0) {
                    line = 0;
                }
                int lineEnd = editScroll + editVisible;
                while (line < maxPlayers && line < lineEnd
                        && y < 320 - (getFontHeight(512) + 4 + 8)) {
                    String t;
                    if (line < chosenPlayerCount) {
                        t = playerNames[line];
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
                    drawText(512, t, 120, y, Graphics.TOP | Graphics.HCENTER);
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

    /**
     * Volume runs 0..64 in eight steps of 8, wrapping from 64 to 0 and from 0 to 64; step 100
     * toggles between 0 and 64. Volume 0 also turns sound off.
     */
    private static void adjustVolume(int op, int volumeStep) {
        if (op == 0) {
            if (volumeStep == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (volumeStep > 0) {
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

    private static int getVolumeBarWidth() {
        return 60;
    }

    /**
     * There are eight bars, and bar j is lit while level * 8 >> 6 > j: 64 lights all eight, 24
     * lights three. Width 60 gives 7-pixel slots with 6-pixel bars, and heights rise as (j + 1) /
     * 9 of the inner height.
     */
    private static void drawVolumeBar(int x, int y, int width, int height,
            int volumeLevel) {
        int elemWidth = (width << 8) / 8;
        for (int j = 0; j < 8; j++) {
            if (volumeLevel * 8 >> 6 > j) {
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

    /**
     * recordTable has five columns of 10: score, rank, extra, time, id. recordTexts has two: name
     * and extra text. An id of 0 always inserts a new row and pushes the last one out. A non-zero
     * id keeps one row per id: an existing row already ranked higher wins and nothing changes; a
     * lower one is overwritten by shifting the rows in between down over it. Returns the row, or
     * -1.
     */
    private static int insertRecord(int mode, String name, int score, int extraValue,
            int entryId, String extraText) {
        if (recordMode != mode || recordTable == null) {
            loadRecords(mode);
        }
        int i = 0;
        int position = -1;
        while (i < 10) {
            if (score > recordTable[i]) {
                if (entryId == 0) {
                    for (int j = 10 - 2;
                            j >= i;
                            j--) {
                        for (int c = 0; c < 5; c++) {
                            recordTable[j + 1 + 10 * c] = recordTable[j + 10 * c];
                        }
                        for (int c = 0; c < 2; c++) {
                            recordTexts[j + 1 + 10 * c] = recordTexts[j + 10 * c];
                        }
                    }
                } else {
                    int found = -1;
                    for (int c = 0; c < 10; c++) {
                        if (recordTable[c + 10 * 4] == entryId) {
                            found = c;
                        }
                    }
                    if (found == -1) {
                        for (int j = 10 - 2;
                                j >= i;
                                j--) {
                            for (int c = 0; c < 5; c++) {
                                recordTable[j + 1 + 10 * c] = recordTable[j + 10 * c];
                            }
                            for (int c = 0; c < 2; c++) {
                                recordTexts[j + 1 + 10 * c] = recordTexts[j + 10
                                        * c];
                            }
                        }
                    } else if (found < i) {
                        break;
                    } else if (found > i) {
                        for (int j = found - 1; j >= i; j--) {
                            for (int c = 0; c < 5; c++) {
                                recordTable[j + 1 + 10 * c] = recordTable[j + 10 * c];
                            }
                            for (int c = 0; c < 2; c++) {
                                recordTexts[j + 1 + 10 * c] = recordTexts[j + 10
                                        * c];
                            }
                        }
                    }
                }
                recordTable[i] = score;
                recordTable[i + 10 * 1] = i;
                recordTable[i + 10 * 2] = extraValue;
                recordTable[i + 10 * 3] = (int) (System.currentTimeMillis()
                        / 1000L);
                recordTable[i + 10 * 4] = entryId;
                recordTexts[i] = name;
                recordTexts[i + 10] = extraText == null ? "" : extraText;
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
        int rankScore = -1;
        // Scores 900, 800, 800 with non-zero ids get ranks 1, 2, 2; if the second 800 has id 0 it
        // gets rank 3.
        for (int r = 0; r < 10; r++) {
            if (recordTable[r] == rankScore && recordTable[r + 10 * 4] != 0) {
                recordTable[r + 10 * 1] = previousPos;
            } else {
                recordTable[r + 10 * 1] = r + 1;
                previousPos = r + 1;
                rankScore = recordTable[r];
            }
        }
        saveRecords();
        return position;
    }

    /**
     * Records are stored under key "420" + mode as 50 ints, then 20 UTF strings. When none are
     * stored, this writes the defaults and returns false.
     */
    private static boolean loadRecords(int mode) {
        if (recordTable == null) {
            recordTable = new int[10 * 5];
            recordTexts = new String[10 * 2];
        }
        recordMode = mode;
        byte[] bytes = getCachedResource(new StringBuffer().append("420")
                .append(recordMode).toString());
        if (bytes != null) {
            try {
                byteIn = new ByteArrayInputStream(bytes);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < recordTable.length; i++) {
                    recordTable[i] = dataIn.readInt();
                }
                for (int i = 0; i < recordTexts.length; i++) {
                    recordTexts[i] = dataIn.readUTF();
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
        if (recordMode < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < recordTable.length; i++) {
                dataOut.writeInt(recordTable[i]);
            }
            for (int i = 0; i < recordTexts.length; i++) {
                dataOut.writeUTF(recordTexts[i]);
            }
            byte[] buffer = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saved = putCachedResource(new StringBuffer().append("420")
                    .append(recordMode).toString(), buffer);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void initRecords() {
        int currentRecordCategory = recordMode;
        for (int i = 0; i < 1; i++) {
            createDefaultRecords(i);
        }
        recordMode = currentRecordCategory;
    }

    /**
     * The defaults are scores 10000 down to 1000, name MRG, and ranks 1..10.
     */
    private static void createDefaultRecords(int mode) {
        if (recordTable == null) {
            recordTable = new int[10 * 5];
            recordTexts = new String[10 * 2];
        }
        recordMode = mode;
        for (int i = 0; i < 10; i++) {
            recordTable[i + 10 * 1] = i + 1;
            recordTable[i] = defaultHighScore(i);
            recordTable[i + 10 * 2] = noValue();
            recordTexts[i] = defaultHighScoreName();
            recordTable[i + 10 * 4] = 0;
            recordTable[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
            recordTexts[i + 10] = "";
        }
        saveRecords();
    }

    /**
     * This builds the score list text: char 20 starts a left-aligned line, and char 21 moves the
     * score to the right column (see layoutWrappedText).
     */
    private static String serializeRecords(int mode) {
        if (recordMode != mode) {
            loadRecords(mode);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append((char) 20);
            sb.append(recordTable[i + 10 * 1]);
            sb.append(' ');
            sb.append(recordTexts[i]);
            sb.append((char) 21);
            sb.append(recordTable[i + 0]);
        }
        return sb.toString();
    }

    /**
     * This splits text into at most 100 lines of width pixels in messages[], with anchors in
     * lineAnchors. Control chars: 20 left-aligns and 22 centres. 21 right-aligns, or on a
     * left-aligned line splits it into a left and a right column (anchor -65535). 24 marks a
     * highlighted entry. A word wider than the line is cut. storeParams keeps the arguments so
     * run() can lay the text out again on return to the game.
     */
    private static void layoutWrappedText(int fontType, String text, int width,
            int height, boolean storeParams) {
        if (storeParams) {
            pendingFontType = fontType;
            pendingText = text;
            pendingWidth = width;
            pendingHeight = height;
        }
        int currentNewLinePos = -1;
        int lastSpacePos = -1;
        int lastAnchor = Graphics.TOP | Graphics.HCENTER;
        for (int i = 0; i < 100; i++) {
            messages[i] = null;
            rightColumnTexts[i] = null;
        }
        System.gc();
        wrapWidth = width;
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
        textLaidOut = false;
        int i = 0;
        while (i < text.length()) {
            // Long layouts outside play repaint the loading box every 250 ms.
            if ((!gameUnderway || !inGame && gameUnderway)
                    && (int) (System.currentTimeMillis() - lastTimeStamp) > 250) {
                showProgressDialog();
                lastTimeStamp = (int) System.currentTimeMillis();
            }
            boolean splitLine = true;
            boolean decalage = false;
            int endLine = i;
            int newAnchor = -1;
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
                newAnchor = Graphics.TOP | Graphics.LEFT;
            } else if (c == (char) 22) {
                newAnchor = Graphics.TOP | Graphics.HCENTER;
            } else if (c == (char) 21) {
                if (lastAnchor == (Graphics.TOP | Graphics.LEFT) && enterPos < 0) {
                    enterStr = text.substring(currentNewLinePos + 1, i);
                    enterPos = i;
                    splitLine = false;
                    c = ' ';
                } else {
                    newAnchor = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                hasText = true;
                splitLine = false;
            }
            if (!hasText && newAnchor != -1) {
                lastAnchor = newAnchor;
                splitLine = false;
                newAnchor = -1;
                currentNewLinePos++;
            } else if (!splitLine && measureText(fontType,
                    text.substring(currentNewLinePos + 1, i + 1)) >= wrapWidth) {
                splitLine = true;
                if (enterPos >= 0) {
                    endLine = enterPos;
                    enterPos = -1;
                    newAnchor = Graphics.TOP | Graphics.RIGHT;
                } else if (lastSpacePos != -1) {
                    endLine = lastSpacePos;
                } else {
                    // With no space on the line, it breaks before this character and steps back
                    // one, so the character starts the next line.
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
                    rightColumnTexts[lineCount] = text.substring(enterPos + 1, endLine);
                    lineAnchors[lineCount] = -65535;
                    enterPos = -1;
                } else {
                    messages[lineCount] = text.substring(
                            currentNewLinePos + 1, endLine);
                    lineAnchors[lineCount] = lastAnchor;
                }
                currentNewLinePos = endLine;
                i = endLine;
                if (decalage) {
                    currentNewLinePos--;
                }
                // Char 24 is removed, and lineCount stays the same, so the next line takes this
                // slot. At the next newline, the lines from that slot on get lineMarks set, and
                // drawTextLines highlights them.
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
                if (newAnchor != -1) {
                    lastAnchor = newAnchor;
                }
                int currentWidth = measureText(fontType,
                        messages[lineCount - 1]);
                if (currentWidth > maxLineWidth) {
                    maxLineWidth = currentWidth;
                }
            }
            i++;
        }
        // pageCount is lineCount / pageSize rounded up; maxScroll is negative for texts shorter
        // than a page.
        pageCount = 0;
        while (pageCount * pageSize < lineCount) {
            pageCount++;
        }
        maxScroll = lineCount - pageSize;
        textLaidOut = true;
        System.gc();
    }

    private static void drawTextLines(int fontType, int x, int y,
            int startLine) {
        if (!textLaidOut) {
            return;
        }
        for (int i = startLine;
                i < startLine + pageSize && i < lineCount; i++) {
            if (i >= 0 && i < 100) {
                int lineAnchor = lineAnchors[i];
                int lineX = x;
                boolean multi = false;
                // Two-column line: label on the left, value on the right
                if (lineAnchor == -65535) {
                    lineAnchor = Graphics.TOP | Graphics.LEFT;
                    multi = true;
                }
                if ((lineAnchor & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((lineAnchor & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                int h = getFontHeight(fontType);
                if (lineMarks[i] != -1) {
                    drawHighlight(y, h);
                }
                drawText(fontType, messages[i], lineX, y, lineAnchor);
                if (multi) {
                    drawText(fontType, rightColumnTexts[i], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += getFontHeight(fontType);
            }
        }
    }

    /**
     * This lays text out inside the padding and centres it vertically. Anchor bits 4 and 8 shrink
     * a one-page box to its text: bottom, top, or centred if both are set. Bits 1 and 2 shrink it
     * horizontally to the widest line. Finally the box coordinates grow back by the padding.
     */
    private static void layoutTextBox(int fontType, String text, int x, int y,
            int width, int height, int paddingX, int paddingY, int anchor,
            boolean storeParams) {
        layoutWrappedText(fontType, text, width - (paddingX << 1),
                height - (paddingY << 1), storeParams);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = width - (paddingX << 1);
        boxHeight = height - (paddingY << 1);
        textLeft = boxX;
        textTop = boxY;
        int fullHeight = lineCount * getFontHeight(fontType);
        if (fullHeight < boxHeight) {
            textTop += (boxHeight >> 1) - (fullHeight >> 1);
        }
        if (anchor != 0) {
            if (pageCount == 1) {
                int offset = height - (paddingY << 1) - fullHeight;
                if ((anchor & 4) != 0 && (anchor & 8) != 0) {
                    boxY += offset >> 1;
                    boxHeight -= offset;
                } else if ((anchor & 4) != 0) {
                    textTop = boxY + boxHeight - fullHeight;
                    boxY = textTop;
                    boxHeight = fullHeight;
                } else if ((anchor & 8) != 0) {
                    textTop = boxY;
                    boxHeight = fullHeight;
                }
            }
            int offset = width - (paddingX << 1) - maxLineWidth;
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
        textBoxFont = fontType;
        lineIndex = 0;
    }

    /**
     * Key 2 scrolls down and 4 up; the result is false at the limit.
     */
    private static boolean scrollText(int key) {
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

    private static void startBackdropFlash(int startMs, int lengthMs,
            int stepMs, int kind) {
        flashStart = startMs;
        flashDuration = lengthMs;
        flashStep = stepMs;
        flashMode = kind;
        flashing = true;
    }

    private static void stopBackdropFlash() {
        flashStart = -1;
        flashDuration = -1;
        flashStep = -1;
        flashMode = -1;
        flashing = false;
        setSpriteTable(true, true);
    }

    /**
     * While a flash runs, the display alternates every stepMs * 2 between the flash's sprite set
     * and the normal one. Step 125 gives the flash set for 0..249 ms and the normal set for
     * 250..499 ms.
     */
    private static void updateBackdropFlash() {
        if (clockMs - flashStart < flashDuration) {
            if (((clockMs - flashStart) / (flashStep * 2)) % 2 == 0) {
                if (flashMode == 0) {
                    setSpriteTable(false, true);
                } else if (flashMode == 1) {
                    setSpriteTable(true, false);
                } else if (flashMode == 2) {
                    setSpriteTable(false, false);
                } else {
                    setSpriteTable(true, true);
                }
            } else {
                setSpriteTable(true, true);
            }
        } else {
            stopBackdropFlash();
            if (flagQ) {
                setSpriteTable(false, true);
            }
        }
    }

	/**
	 * bodyIndex[2 + 5n] is the sprite of entry n, so [2] and [22] are entries 0 and 4. Checking
	 * them tells which set is active and avoids rewriting it.
	 */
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
		tourTime = -1;
	}

	/**
	 * Advances the 16-stage demo cycle and shows the entries of its current stage.
	 */
	private static void tickAnimation(int delta) {
		// Stages last 5800 ms each, so a cycle takes 92.8 s. Stage 0 lights every feature for
		// 11600 ms, and later pairs of stages each show one feature with its message.
		int delay = 1450;
		boolean runSweep = true;
		// Entries within 1/48 of the board height of the sweep row (9 px for 464) light for 200
		// ms.
		int sweepRange = boardHeight / 48;
		tourTime += delta;
		setSpriteTable(false, true);
		if (tourTime / 5800 % 16 == 0 && isMessageQueueEmpty()) {
			addMessage(new StringBuffer()
					.append(strings[64]).append(' ').append(strings[65]).append('\n')
					.append(replacePlaceholder(strings[73], new StringBuffer().append(skillShotLane + 1).toString(), 1)).toString(),
				1450, 0);
			addEntryPlain(84 + skillShotLane, 0, 4194303);
			addEntryPlain(125 + skillShotLane, 0, 4194303);
		}
		if (tourTime / 5800 % 16 == 0 || tourTime / 5800 % 16 == 2 || tourTime / 5800 % 16 == 3) {
			if (countCellsOfState(5, 3) == 0) {
				if (tourTime / 5800 % 16 != 0) {
					delay = 1450 + addMessage(strings[71], 1450, -1);
				} else delay = 11600;
				placeTileRange(5, 12, 1, delay, 0);
				placeTileRange(3, 0, 0, delay, 0);
				placeTileRange(0, 0, 0, delay, 0);
			}

			// This cycles the shown digit through decimals[1..8], one step every 150 ms.
			writeCode(19, decimals[1 + tourTime / 150 % 8]);
			runSweep = false;
			flagF2 = true;
		}

		if (tourTime / 5800 % 16 == 0 || tourTime / 5800 % 16 == 5 || tourTime / 5800 % 16 == 6) {
			if (countCellsOfState(9, 3) == 0) {
				if (tourTime / 5800 % 16 != 0) {
					delay += addMessage(strings[70], 1450, -1);
				} else delay = 11600;
				placeTileRange(9, 12, 1, delay, 0);
				placeTileRange(10, 12, 1, delay, 0);
				placeTileRange(11, 12, 1, delay, 0);
			}
			runSweep = false;
			flagF2 = true;
		}

		if (tourTime / 5800 % 16 == 0 || tourTime / 5800 % 16 == 8 || tourTime / 5800 % 16 == 9) {
			if (countCellsOfState(23, 3) == 0) {
				if (tourTime / 5800 % 16 != 0) {
					delay += addMessage(strings[69], 1450, -1);
				} else delay = 11600;
				placeTileRange(23, 0, 0, delay, 0);

				placeTileRange(2, 0, 0, delay, 0);
				placeTileRange(13, 10, -1, delay, 0);
				placeTileRange(14, 10, -1, delay, 0);
				placeTileRange(15, 10, -1, delay, 0);
				placeTileRange(16, 10, -1, delay, 0);
			}
			runSweep = false;
			flagF2 = true;
		}

		if (tourTime / 5800 % 16 == 0 || tourTime / 5800 % 16 == 11 || tourTime / 5800 % 16 == 12) {
			if (countCellsOfState(12, 3) == 0) {
				int tileDelay;
				if (tourTime / 5800 % 16 != 0) {
					tileDelay = delay + addMessage(strings[68], 1450, -1);
				} else tileDelay = 11600;
				placeTileRange(4, 11, -1, tileDelay, 0);
				addEntry(20, 8, tileDelay, false);
				placeTileRange(12, 8, 1, tileDelay, 0);
			}
			runSweep = false;
			flagF2 = true;
		}

		if (tourTime / 5800 % 16 == 0 || tourTime / 5800 % 16 == 14 || tourTime / 5800 % 16 == 15) {
			if (tourTime / 5800 % 16 != 0 && isMessageQueueEmpty()) {
				addMessage(strings[67], 1450, -1);
			}
			if (tourTime / 750 % 4 == 0) {
				hideEntry(14);
				showEntry(13);
				hideEntry(16);
				showEntry(15);
				hideEntry(18);
				hideEntry(110);
			} else if (tourTime / 750 % 4 == 1) {
				showEntry(14);
				hideEntry(13);
				if ((flags[17] & 2) != 2) {
					addEntry(17, 0, 4194303, true);
				}
				showEntry(109);
			} else if (tourTime / 750 % 4 == 2) {
				showEntry(16);
				hideEntry(15);
				if ((flags[18] & 2) != 2) {
					addEntry(18, 0, 4194303, true);
				}

				showEntry(110);
			} else if (tourTime / 750 % 4 == 3) {
				showEntry(16);
				hideEntry(15);
				hideEntry(14);
				showEntry(13);
				hideEntry(17);
				hideEntry(109);
			}
			runSweep = false;
			flagF2 = true;
		}

		if (runSweep) {
			refreshScreen();
			if (isMessageQueueEmpty()) addMessage(new StringBuffer()
					.append(strings[64]).append(' ').append(strings[65]).append('\n')
					.append(strings[91]).toString(), 1450, 0);
			// sweep position bounces back and forth across the board
			int sweep = tourTime / 10 % (boardHeight * 2);
			if (sweep > boardHeight) sweep = boardHeight * 2 - sweep;
			for (int i = 0; i < codeLength(31); ++i) {
				int body = i + rangeBounds[62];
				if (bodyIndex[2 + body * 5 + 2] - sweepRange < sweep && bodyIndex[2 + body * 5 + 2] + sweepRange > sweep) {
					addEntry(body, 0, 200, false);
				}
			}
		}
	}

	private static void stopSparks() {
		sparksActive = false;
		sparksTimeLeft = -1;
	}

	/**
	 * This subtracts the elapsed time from each spark's life in bits 2 and up, keeps the two flag
	 * bits, and removes expired sparks without changing the order.
	 */
	private static void pruneSparks(int elapsedMs) {
		for(int i = 0; i < sparkCount; ) {
			int lifeLeft = (sparkData[3*i] >> 2) - elapsedMs;

			if(lifeLeft < 0) {
				for(int j = i + 1; j < sparkCount; j++) {
					System.arraycopy(sparkData, 3*j, sparkData, 3*(j - 1), 3);
				}

				sparkCount--;
			} else {
				sparkData[3*i] &= 3;
				sparkData[3*i] |= (lifeLeft << 2);

				i++;
			}
		}
	}

	private static void sparks(int x, int y) {
		addSpark(x, y, true, true);
	}

	/**
	 * sparkData holds 3 ints per spark, at most 24 sparks; when full, the oldest is dropped.
	 */
	private static void addSpark(int x, int y, boolean passiveEmission, boolean activeEmission) {
		while(sparkCount >= 24) {
			// Take out the oldest spark
			for(int i = 1; i < sparkCount; i++) {
				System.arraycopy(sparkData, 3*i, sparkData, 3*(i - 1), 3);
			}

			sparkCount--;
		}

		if(sparkCount < 24) {
			int i = sparkCount++;

			// low two bits hold the emission flags, the rest the remaining life
			sparkData[3*i] = (passiveEmission?1:0) | (activeEmission?2:0)
			               | 0x4b0;
			// 0x4b0 >> 2 gives 300 ms of life. The position goes from 24.8 to pixels: (x << 8) >>
			// 16 is x >> 8 with the bits above 24 dropped.
			sparkData[3*i + 1] = (x << 8) >> 16;
			sparkData[3*i + 2] = (y << 8) >> 16;
		}
	}

	private static void drawSparkLinks(int x, int y) {
		for(int i = 0; i < sparkCount; i++) {
			drawBurst(x + sparkData[3*i + 1], y + sparkData[3*i + 2]);
		}

		for(int i = 1; i < sparkCount; i++) {
			// A link joins two neighbouring sparks when the older has the active bit (2) and the
			// newer the passive bit (1).
			if((sparkData[3*(i-1)] & 2) != 0 && (sparkData[3*i] & 1) != 0) {
				drawJaggedLine(x + sparkData[3*(i-1) + 1], y + sparkData[3*(i-1) + 2],
				               x + sparkData[3*i + 1],     y + sparkData[3*i + 2]);
			}
		}
	}

	private static void drawBurst(int x, int y) {
		int rays = 2;
		for(int ray = 0; ray < rays; ray++) {
			int angle = (ray * 360) / rays + nextRandom() % 180;
			int radius = 2 + (nextRandom() % 6);
			// sinTable is scaled by 16384, so >> 15 gives half the radius: radius 2..7 draws rays
			// of 1..3 pixels.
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
			// Each pass draws two segments through the jittered midpoint; the offsets run from -3
			// to 4.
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
		// Mode points shrink with the time used: the value is modePoints minus the time gone from
		// modeTimeLeft. Phase 2 starts at 84311 left with 70999 points, so ending with 50000 left
		// scores 50000 - 13312 = 36688.
		int modeScore = modeTimeLeft - (modeTimeStart - modePoints);
		stopAllGroups();
		addSuperBonus(modeScore);
		addScore(modeScore);
		String rowSummary = replacePlaceholder(strings[117], new StringBuffer().append(modeScore).toString(), 1);
		if (allCellsMatch(6, 1)) {
			dialogId = addMessage(new StringBuffer().append(strings[109]).append('\n').append(rowSummary).toString(), 1450, 0);
			playSound(8, 500, 1);
			superBonusLit = true;
			placeTileRange(6, 12, 1, 4194303, 0);
			placeTileRange(1, 12, 1, 4194303, 0);
			addEntry(19, 17, 4194303, true);
			placeTileRange(24, 12, 1, 0, 0);
			placeTileRange(27, 12, 1, 0, 0);
			placeTileRange(25, 13, 1, 0, 0);
			placeTileRange(28, 13, 1, 0, 0);
			placeTileRange(26, 14, 1, 0, 0);
			placeTileRange(29, 14, 1, 0, 0);
			startBackdropFlash(clockMs, 500, 125, 2);
			return;
		}
		dialogId = addMessage(new StringBuffer().append(strings[107]).append('\n').append(rowSummary).toString(), 1450, 0);
		startBackdropFlash(clockMs, 250, 125, 2);
		playSound(6, 500, 1);
	}

		/**
		 * @return the delay used for the score screen's tile animations
		 */
		private static int awardSuperBonus() {
			int delayMs = 1000;
			if (tilted) {
				return delayMs;
			} else {
				superBonusStart = clockMs;
				String columnInfo = "\n";
				String rowSummary;
				String footer;
				if (superBonus < 1000000) superBonus = 1000000;
				int steps;
				// superBonus is at least 1000000 here, so steps is always 10 (1234567 / 123456 =
				// 10) and the count-up list has 11 lines.
				if ((steps = superBonus / (superBonus / 10)) == 0) steps = 1;
				for (int i2 = 0; i2 <= steps; ++i2) {
					columnInfo = new StringBuffer().append(columnInfo).append(replacePlaceholder(strings[90], new StringBuffer().append(playerScore + i2 * (superBonus / steps)).toString(),  1)).append('\n').toString();
				}
				// The list counts up from the score before the award; the footer shows the score
				// after it.
				awardPoints(superBonus);
				String firstDistance = replacePlaceholder(strings[89], new StringBuffer().append(playerScore).toString(), 1);
				String secondDistance = replacePlaceholder(strings[89], new StringBuffer().append(playerScore).toString(), 1);
				footer = new StringBuffer().append(firstDistance).append('\n').append(secondDistance).toString();
				rowSummary = replacePlaceholder(strings[110], new StringBuffer().append(superBonus).toString(), 1);
				delayMs += addMessage(new StringBuffer().append(rowSummary).append(columnInfo).append(footer).toString(), 1450, 0);

				superBonus = 1000000;
				superBonusLit = false;
				stopAllGroups();
				playSound(7, 500, 1);
				placeTileRange(6, 0, 0, delayMs, 0);
				placeTileRange(1, 0, 0, delayMs, 0);
				addEntry(20, 0, delayMs, false);
				addEntry(19, 0, delayMs, false);
				placeTileRange(17, 8, 1, delayMs, 0);
				placeTileRange(18, 8, 1, delayMs, 0);
				placeTileRange(24, 8, 0, delayMs, 0);
				placeTileRange(27, 8, 0, delayMs, 0);
				placeTileRange(25, 9, 0, delayMs, 0);
				placeTileRange(28, 9, 0, delayMs, 0);
				placeTileRange(26, 10, 0, delayMs, 0);
				placeTileRange(29, 10, 0, delayMs, 0);
				placeTileRange(9, 12, 1, delayMs, 0);
				placeTileRange(10, 12, 1, delayMs, 0);
				placeTileRange(11, 12, 1, delayMs, 0);
				startBackdropFlash(superBonusStart, delayMs, 125, 2);
				return delayMs;
			}
		}

		private static void updateMultipliers() {
			if (allCellsMatch(13, 1)) {
				// Each shot is worth 775, times powerLevel while its lamp row (13..16) is full.
				// Only shots 0, 1, 2 and 4 are affected.
				shotPoints[0] = 775 * powerLevel;
			} else {
				shotPoints[0] = 775;
			}

			if (allCellsMatch(14, 1)) {
				shotPoints[1] = 775 * powerLevel;
			} else {
				shotPoints[1] = 775;
			}

			if (allCellsMatch(15, 1)) {
				shotPoints[2] = 775 * powerLevel;
			} else {
				shotPoints[2] = 775;
			}

			if (allCellsMatch(16, 1)) {
				shotPoints[4] = 775 * powerLevel;
			} else {
				shotPoints[4] = 775;
			}
		}

		/**
		 * Applies an upgrade.
		 * @param offset an offset representing which upgrade to apply
		 */
		private static void hitTarget(int offset) {
			// This only runs outside modes. It lights the next lamp of the row, and a full row
			// raises powerLevel up to 5. Rows have three lamps, as string 79 counts 3 minus the
			// lit ones.
			if (phase != -1) {
				return;
			}
			int toneVolume = 0, sound = 0, amount = 0;

			if (countCellsOfState(offset, 2) > 0) {
				lightNextCell(offset);
				if (allCellsMatch(offset, 1)) {
					powerLevel++;
					if (powerLevel > 4) {
						powerLevel = 5;
						addMessage(strings[80], 1450, 0);
					} else {
						addMessage(replacePlaceholder(strings[78], new StringBuffer().append(powerLevel).toString(), 1), 1450, 0);
					}
					updateMultipliers();
					placeTileRange(offset, 10, -1, 1000, 1);
					sound = 12;
					toneVolume = 128;
				} else {
					amount = countCellsOfState(offset, 1);
					addMessage(replacePlaceholder(strings[79], new StringBuffer().append(3 - amount).toString(), 1), 1450, 0);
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

				if (!tilted) {
					if (sound >= 0) {
						playSound(sound, toneVolume, 1);
					}
				}
			}
		}

	/**
	 * savedLampCounts holds (steady, blinking) count pairs saved at mode start. The row's three
	 * lamps come back as that many steady, then blinking, then dark.
	 */
	private static void restoreSavedLights(int cell, int baseRow) {
		for (int i = 0; i < 3; i++) {
			if (savedLampCounts[cell] > 0) {
				showEntry(baseRow + i);
				savedLampCounts[cell]--;
			} else if (savedLampCounts[cell + 1] > 0) {
				addEntryPlain(baseRow + i, 0, 4194303);
				savedLampCounts[cell + 1]--;
			} else {
				hideEntry(baseRow + i);
			}
		}
	}

	/**
	 * This ends the running mode (phase 0..4). It shows the result or the failure message,
	 * restores the mode lamps and the rows saved at its start, and sets phase and the mode timers
	 * back to -1.
	 */
	private static void endMode(boolean showResult) {
		writeCode(6, savedModeLamps);
		writeCode(1, savedModeLamps);
		if (showResult) {
			showEntry(phase + 114);
			showEntry(phase + 131);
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
		restoreSavedLights(0, 90);
		restoreSavedLights(2, 93);
		restoreSavedLights(4, 96);
		restoreSavedLights(6, 99);
		restoreSavedLights(8, 87);
		if (!tilted)
			applyFlagEffects();
		if (allCellsMatch(4, 3)) {
			placeTile(4, 11, -1);
			addEntry(20, 8, 4194303, true);
		}
		phase = -1;
		modeTimeLeft = -1;
		modePoints = -1;
		modeTimeStart = -1;
		modeNameId = -1;
	}

	private static void extendModeTime() {
		// This adds 8312 ms to the time left and 1312 to the start, so the mode result grows by
		// 7000 if the added time goes unused. The message says 8 seconds.
		modeTimeLeft += 8312;
		modeTimeStart += 1312;
		addMessage(replacePlaceholder(strings[115], "8", 1), 1450, 0);
	}

 /**
  * This handles a completed shot 0..8. Mode 0 wants shots 0 and 1 alternately, mode 1 wants the
  * shot in huntShot, and otherwise shots 0, 1, 2 and 4 build lamp rows 13..16. Every shot then
  * scores shotPoints and may complete a combo.
  */
 private static void handleShot(int shot) {
  int sound = -1;
  int priority = 128;
  if (shot == 0 || shot == 1 || shot == 2 || shot == 4) {
   maybePowerDown();
  }
  switch (shot) {
   case 0:
    if (phase == 0) {
     // The same side twice in a row does nothing in mode 0. lastSide is 1 after shot 0 and -1
     // after shot 1.
     if (lastSide != 1) {
      lastSide = 1;
      writeCodeTiles(22, decimals[0], 4, 1000, 0);
      writeCodeTiles(21, decimals[10], 4, 1000, 0);
      writeCodeTiles(20, decimals[10], 4, 1000, 0);
      lightNextCell(13);
      sound = 21;
      priority = 70;
      if (countCellsOfState(14, 2) == 0) {
       placeItem(14, 0, 4194303, true);
      }
      if (allCellsMatch(14, 1) && allCellsMatch(13, 1)) {
       endMode(true);
       break;
      }
      extendModeTime();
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
      lightNextCell(14);
      sound = 21;
      priority = 70;
      if (countCellsOfState(13, 2) == 0) {
       placeItem(13, 0, 4194303, true);
      }
      if (allCellsMatch(14, 1) && allCellsMatch(13, 1)) {
       endMode(true);
       break;
      }
      extendModeTime();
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
  awardPoints(shotPoints[shot]);
  // recentShots keeps the last ten shots, newest at index 9.
  for (int k = 0; k < 9; k++) {
   recentShots[k] = recentShots[k + 1];
  }
  recentShots[9] = (byte) shot;

  // find the stored sequence whose end matches the latest keys
  int matched = -1;
  // comboTable holds each combo as -2, its shots, -1, its points, and comboEnds[c] is the index of
  // its last shot, so the points sit at comboEnds[c] + 2. Shots are compared backwards against
  // recentShots, and the last matching combo wins.
  for (int c = 0; c < comboEnds.length; c++) {
   short pos = comboEnds[c];
   short step = 9;
   int mismatches = 0;
   for (; pos >= 0 && comboTable[pos] != -2; pos--) {
    if (comboTable[pos] != recentShots[step]) {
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
   short pos = comboEnds[matched];
   awardPoints(comboTable[pos + 2]);
   switch (matched) {
    case 0:
     if (phase == 3) {
      if (!allCellsMatch(17, 1)) {
       lightNextCell(17);
      } else if (!allCellsMatch(18, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[140 + n] != 1) {
         showEntry(140 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endMode(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      extendModeTime();
     }
     break;
    case 1:
     if (phase == 3) {
      if (!allCellsMatch(18, 1)) {
       lightNextCell(18);
      } else if (!allCellsMatch(17, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[136 + n] != 1) {
         showEntry(136 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endMode(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      extendModeTime();
     }
     break;
    case 2:
     if (countCellsOfState(12, 2) == 1 && targetArmed) {
      hitsRemaining--;
      if (hitsRemaining == 0) {
       lightNextCell(12);
       if (!allCellsMatch(12, 3)) {
        flagRange(4, 0);
        hideEntry(20);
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
       priority = 270;
       break;
      }
      addMessage(replacePlaceholder(strings[103], String.valueOf(hitsRemaining), 1), 1450, 0);
      sound = 13;
      priority = 160;
      break;
     }
     if (phase == 3) {
      if (!allCellsMatch(17, 1)) {
       lightNextCell(17);
      } else if (!allCellsMatch(18, 1)) {
       for (int n = 3; n >= 0; n--) {
        if (flags[140 + n] != 1) {
         showEntry(140 + n);
         break;
        }
       }
      }
      if (allCellsMatch(18, 1) && allCellsMatch(17, 1)) {
       endMode(true);
       placeTileRange(18, 8, 1, 2000, 0);
       placeTileRange(17, 8, 1, 2000, 0);
       break;
      }
      extendModeTime();
     }
     break;
    default:
     break;
   }
  }
  if (!tilted && sound >= 0) {
   playSound(sound, priority, 1);
  }
 }

 private static void finishAction(int index) {
  if (pendingShot == index) {
   handleShot(index);
   lastShotTime = clockMs;
  }
  pendingShot = -1;
 }

 /**
  * A shot counts only if its entry event is followed by the exit event of the same index
  * (finishAction); any other exit clears it. After 30 s without a shot the combo history is
  * cleared.
  */
 private static void setPendingAction(int index) {
  pendingShot = index;

  if (clockMs - lastShotTime > 30 * 1000) {
   resetHistory();
  }
 }

 /**
  * This loads 36 shorts of combo data from b0 at 8095. Each (short) 65535, that is -1, ends a
  * combo's shot list.
  */
 private static void initTables() {
  comboTable = loadShortBlock(0, 8095, 3 * 12, null);

  shotPoints = new int[3 * 3];
  recentShots = new byte[3 * 3 + 1];
  savedLampCounts = new byte[3 * 3 + 1];

  int count = 0;
  for (int i = 0; i < comboTable.length; i++)
   if (comboTable[i] == (short) 65535)
    count++;

  comboEnds = new short[count];
  int c = 0;
  for (int i = 0; i < comboTable.length; i++)
   if (comboTable[i] == (short) 65535)
    comboEnds[c++] = (short) (i - 1);

  resetShotValues();
 }

 private static void resetShotValues() {

  for (int i = 0; i < 3 * 3; i++)
   shotPoints[i] = 775;
 }

 /**
  * 100 is not a shot index, so no combo matches until new shots arrive.
  */
 private static void resetHistory() {
  for (int i = 0; i < 3 * 3 + 1; i++)
   recentShots[i] = 100;
 }

 /**
  * In mode 1 the lit shot scores, adds 8312 ms and picks the next target; the fifth hit ends the
  * mode.
  */
 private static void checkBonus(int index, int targetRange) {
  if (countCellsOfState(targetRange, 2) > 0 && huntShot == index && phase == 1) {
   flagRange(targetRange, 0);
   pickRandomBonus();
   modeTimeLeft += 8312;
   huntHits++;

   if (huntHits < 5) {
    addMessage(replacePlaceholder(strings[116], String.valueOf(5 - huntHits), 1), 1450, 0);

    playSound(21, 128, 1);
   } else if (huntHits == 5)
    endMode(true);
  }
 }

 /**
  * Candidates are read from 0x124 one nibble at a time: 4, 2, 1, then 0. The current target is
  * passed over, so with a target already set the new one is one of the other three. For example,
  * with target 2 and skip 1: 4 uses up the skip, 2 is passed, and 1 is chosen.
  */
 private static void pickRandomBonus() {
  int skipCount = 0;
  if (huntShot == -1)
   skipCount = nextRandom() % 4;
  else
   skipCount = nextRandom() % 3;

  int candidates = 0x124;
  int i = -1;

  while (skipCount >= 0) {
   i = candidates & 0x0F;
   candidates = candidates >> 4;

   if (i != huntShot)
    skipCount--;
  }
  huntShot = i;

  // Rows 13, 14 and 15 belong to shots 0, 1 and 2, and row 16 to shot 4.
  if (huntShot == 0)
   placeTile(0 + 13, 9 + 1, -1);

  else if (huntShot == 1)
   placeTile(1 + 13, 9 + 1, -1);

  else if (huntShot == 2)
   placeTile(2 + 13, 9 + 1, -1);

  else if (huntShot == 4)
   placeTile(4 + 12, 9 + 1, -1);
 }

 /**
  * This picks the (clock / 8 mod count + 1)-th dark mode lamp and lights it together with its
  * partner 17 entries on (131..135 for 114..118). It needs at least one dark lamp.
  */
 private static void lightRandomMode() {
  int locked = 0;
  for (int i = 0; i < modeChoiceCount; i++) {
   if (flags[modeChoices[i]] == 0) {
    locked++;
   }
  }
  int pick = ((clockMs >> 3) % locked) + 1;
  int j = 0;
  for (int i = 0; i < modeChoiceCount; i++) {
   if (flags[modeChoices[i]] == 0) j++;
   if (j == pick) {
    showEntry(modeChoices[i]);
    showEntry(17 + 114 + (modeChoices[i] - 114));
    break;
   }
  }
 }

 /**
  * The same for a lit lamp, which it turns off; it needs at least one lit lamp.
  */
 private static void unlightRandomMode() {
  int unlocked = 0;
  for (int i = 0; i < modeChoiceCount; i++) {
   if (flags[modeChoices[i]] == 1) {
    unlocked++;
   }
  }
  int pick = ((clockMs >> 3) % unlocked) + 1;
  int j = 0;
  for (int i = 0; i < modeChoiceCount; i++) {
   if (flags[modeChoices[i]] == 1) j++;
   if (j == pick) {
    hideEntry(modeChoices[i]);
    hideEntry(17 + 114 + (modeChoices[i] - 114));
    break;
   }
  }
 }

 /**
  * The chance per shot out of 1000 is 30, 50, 70 or 200 at levels 2..5 (rnd <= chance, so level 3
  * hits 51 times in 1000). It drops all rows and powerLevel back to 1.
  */
 private static void maybePowerDown() {
  if (powerLevel == 1) {
   return;
  }
  if (phase != -1) {
   return;
  }
  int rnd = 0;
  int chance = 0;

  if (powerLevel == 2)
   chance = 30;
  if (powerLevel == 3)
   chance = 50;
  if (powerLevel == 4)
   chance = 70;
  if (powerLevel == 5)
   chance = 200;

  rnd = nextRandom() % 1000;

  if (rnd > chance)
   return;

  flagRange(13, 0);
  flagRange(14, 0);
  flagRange(16, 0);
  flagRange(15, 0);
  flagRange(23, 0);
  powerLevel = 1;

  updateMultipliers();
  int messageMs = addMessage(strings[81], 1450, 0);
  startBackdropFlash(clockMs, messageMs, 100, 1);
  stopAllGroups();
  playSound(27, 200, 1);
 }

 /**
  * This restarts the blink of every blinking lamp in the three-lamp groups 90, 96, 93 and 99 with
  * patterns 8, 9, 10 and 11.
  */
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

 /**
  * Nothing is scored while tilted. The first time the score passes 2,000,000 * counters[0],
  * counters[0] moves past the score and the next target is announced; milestoneCount allows this
  * only once.
  */
 private static void awardPoints(int value) {
  if (tilted) return;
  addScore(value);

  if (playerScore >= 2000000 * counters[0] && milestoneCount < 1) {
   milestoneCount++;
   counters[0]++;
   int next = 2000000 * counters[0];
   while (playerScore >= next) {
    counters[0]++;
    next = 2000000 * counters[0];
   }
   addMessage(replacePlaceholder(strings[66], String.valueOf(next), 1), 1450, 0);
  }
 }

 private static void endRound() {
  if (phase != -1)
   endMode(false);

  resetKickbacks();
  refreshItems();
 }

 /**
  * Skill shot: hitting lit lane 84 + skillShotLane within 7.5 s of launch scores 10000 times the
  * skill-shot count. Hitting any other top lane in that time ends the chance.
  */
 private static void handleTopLane(int index, int laneLamp) {
  int sound = 23;
  int priority = 100;

  if (((clockMs - skillShotTime) < 7500) && (skillShotTime != -1) && !tilted) {
   if ((33 + 51 + skillShotLane) == index && (flags[index] & 2) == 2) {
    counters[1]++;
    awardPoints(10000 * (counters[1]));
    addMessage(strings[72], 1450, -1);
    sound = 5;
    priority = 200;
    placeTileRange(1 + 2, 1 + 1, 0, 500, 0);
    placeTileRange(0 + 2, 1 + 1, 0, 500, 0);
    startBackdropFlash(clockMs, 500, 125, 1);
   } else if (skillShotTime != -1 && index != (33 + 51 + skillShotLane)) {
    hideEntry(33 + 51 + skillShotLane);
    hideEntry(125 + skillShotLane);
   }
   skillShotTime = -1;
  }

  if (flags[index] == 0 && !tilted) {
   awardPoints(500);
   addEntry(index, 0, 500, true);
   addEntry(laneLamp, 0, 500, true);

   priority = 150;
   sound = 22;

   if (allCellsMatch(1 + 2, 3)) {
    int blinkMs = 0;
    awardPoints(1000);
    if (!allCellsMatch(2 + 3, 3)) {
     lightNextCell(2 + 3);
     writeCode(11 + 8, decimals[countCellsOfState(2 + 3, 1) + 1]);
    }
    int laneLevel = countCellsOfState(2 + 3, 1);
    sound = 4;
    if (!allCellsMatch(2 + 3, 3)) {
     addMessage(replacePlaceholder(strings[83], (countCellsOfState(2 + 3, 1) + 1) + "", 1), 1450, 0);
     if (phase != 3) {
      placeTileRange(3 + 14, 1 + 7, 1, 0, 0);
      placeTileRange(0 + 18, 1 + 7, 1, 0, 0);
     }
     blinkMs = 500 + 250 + laneLevel * 100;
    } else {
     awardPoints(1000);
     addMessage(strings[84], 1450, 0);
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
     blinkMs = 3000;
    }
    placeTileRange(3, 1 - 1, 0, blinkMs, 0);
    placeTileRange(0, 1 - 1, 0, blinkMs, 0);
   }
  }
  if (!tilted && sound >= 0) {
   playSound(sound, priority, 1);
  }
 }

 /**
  * Targets 81..83 light themselves and lamps 128..130. All three lit starts lamps blinking on rows
  * 13..16.
  */
 private static void triggerEvent(int index) {
  int sound = -1;
  if (flags[index] != 0 || phase != -1 || tilted) return;
  awardPoints(1250);

  addEntry(index, 0, 500, true);
  addEntry(index - 81 + 128, 0, 500, true);
  sound = 21;
  if (allCellsMatch(23, 3)) {
   awardPoints(2000);
   placeTileRange(23, 1 - 1, 0, 1000, 1);
   placeTileRange(1 + 1, 1 - 1, 0, 1000, 1);
   tryPlaceItem(13, 0, 4194303, true, false);
   tryPlaceItem(14, 0, 4194303, true, false);
   tryPlaceItem(15, 0, 4194303, true, false);
   tryPlaceItem(16, 0, 4194303, true, false);
   applyFlagEffects();

   addMessage(strings[77], 1450, -1);

   stopAllGroups();
   sound = 33;
  } else {

   int remain = 3 - countCellsOfState(23, 3);
   addMessage(replacePlaceholder(strings[82], String.valueOf(remain), 1), 1450, -1);
  }
  if (!tilted && sound >= 0) {
   playSound(sound, 150, 1);
  }
 }

 /**
  * A full row raises bonusMultiplier outside modes, or adds time in mode 2. Every hit adds 125 *
  * multiplier to both score and ball bonus.
  */
 private static void handleStage(int index) {
  int multiplierBefore = bonusMultiplier;
  int sound = -1;
  int rowRewarded = 0;
  if (!allCellsMatch(index, 2)) {
   lightNextCell(index);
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
     flashStep = 30999;
     bonusMultiplier += 1;

     addMessage(replacePlaceholder(strings[76], String.valueOf(bonusMultiplier), 1), 1450, 0);
     rowRewarded = 1;
    } else if (phase == 2) {
     placeTile(index, 9 + 3, 1);
     extendModeTime();
     rowRewarded = 1;
    } else {
     placeTileRange(index, 1 - 1, 0, 500, 1);
    }
    startBackdropFlash(clockMs, 200, 100, 1);
    sound = 13;
   } else {
    sound = 18;
   }
  } else {
   sound = 18;
  }
  awardPoints(125 * bonusMultiplier);
  addBallBonus(125 * bonusMultiplier);
  if (bonusMultiplier == multiplierBefore && rowRewarded == 0) {
   addMessage(replacePlaceholder(strings[133], String.valueOf(ballBonus), 1), 1450, -1);
  }
  if (allCellsMatch(9, 2) && allCellsMatch(10, 2) && allCellsMatch(11, 2) && phase == 2) {
   restoreRowCode(9, savedCode9);
   restoreRowCode(10, savedCode10);
   restoreRowCode(11, savedCode11);
   endMode(true);
  }
  if (!tilted && sound >= 0) {
   playSound(sound, 130, 1);
  }
 }

 private static void restoreRowCode(int cell, int value) {
  if (value == -1)
   placeTile(cell, 9 + 3, 1);
  else
   writeCode(cell, value);
 }

 /**
  * Targets 87..89 light row 4. A full row lights entry 20 and announces the first of lamps
  * 111..113 still dark.
  */
 private static void handleReward(int index) {
  int sound = -1;
  if (allCellsMatch(3 + 1, 3) || phase != -1 || tilted) return;
  if (flags[index] == 0) {
   awardPoints(500);

   addEntry(index, 0, 750, true);

   if (!allCellsMatch(0 + 4, 3)) {
    addMessage(replacePlaceholder(strings[95], String.valueOf(countCellsOfState(0 + 4, 0)), 1), 1450, 0);
   }

   sound = 21;
  }
  if (allCellsMatch(0 + 4, 3)) {
   awardPoints(1000);

   placeTile(0 + 4, 9 + 2, -1);

   addEntry(20, 8, 4194303, true);

   if (flags[111] == 0) {
    addMessage(strings[98], 1450, -1);
    sound = 12;
   } else if (flags[112] == 0) {
    addMessage(strings[99], 1450, -1);
    sound = 12;
   } else if (flags[0 + 113] == 0) {
    addMessage(strings[100], 1450, -1);
    sound = 12;
   }
  }
  if (!tilted && sound >= 0) {
   playSound(sound, 160, 1);
  }
 }

 /**
  * Lamps 110 and 109 arm the right or left kickback. In group 1 or 0 this turns off the segments
  * tagged 2 and turns on those tagged 1.
  */
 private static boolean tryRevealPair(int index) {
  if (flags[index] != 0 || tilted) return false;
  addEntry(index, 0, 750, true);

  if (index == 0 + 6 + 104) {
   addEntry(0 + 18, 0, 750, true);
   showEntry(16);
   hideEntry(15);
   disableSegments(0 + 1, 0 + 2);
   enableSegments(0 + 1, 1);
   rightKickbackArmed = true;
   addMessage(strings[94], 1450, 0 + 2 + 1);
  } else {
   addEntry(17, 0, 750, true);
   showEntry(14);
   hideEntry(13);
   disableSegments(0, 0 + 2);
   enableSegments(0, 1);
   leftKickbackArmed = true;
   addMessage(strings[93], 1450, 0 + 2 + 1);
  }

  awardPoints(750);
  if (!tilted)
   playSound(2, 140, 1);
  return true;
 }

 /**
  * This shows three digits, ones in range 22, tens in 21 and hundreds in 20, as lamp patterns from
  * decimals. Values above 999 show their last three digits.
  */
 private static void showNumber(int shownValue) {
  int digit = shownValue % 10;
  writeCode(22, decimals[digit]);

  digit = shownValue / 10;
  digit %= 10;
  writeCode(21, decimals[digit]);

  digit = shownValue / 100;
  digit %= 10;
  writeCode(20, decimals[digit]);
 }

 /**
  * Mode 4: this lights the lamps of a digit row whose bits are set in codeBits, the top bit on the
  * first lamp. All three rows full ends the mode; otherwise the mode gets more time.
  */
 private static void addCodeBits(int digitRow, int codeBits) {
  short a = rangeBounds[digitRow * 2];
  short b = rangeBounds[digitRow * 2 + 1];

  int dir = 0;
  int entryId;

  if (a < b) {
   entryId = a;
   dir = 1;
  } else {
   entryId = b;
   dir = -1;
  }
  int shift = codeLength(digitRow) - 1;

  for (int i = 0; i < codeLength(digitRow); i++) {
   int n = (codeBits >> shift) & 1;

   if (n == 1) {
    if (flags[entryId] == 0) {
     addEntry(entryId, 0, 1000, true);
    }
   }
   shift--;
   entryId += dir;
  }

  if (allCellsMatch(0 + 8 + 12, 3) && allCellsMatch(1 + 8 + 12, 3) && allCellsMatch(2 + 8 + 12, 3)) {
   endMode(true);
  } else
   extendModeTime();
 }

    /**
     * This handles an event from segment group type (the group hit), with the segment's tag as
     * event. It returns false when the ball was removed or moved, so findHits stops handling
     * further hits of this move. Events are ignored while a mode is being picked.
     */
    private static boolean handleEvent(int slot, int type, int event) {
        int eventSound = -1;
        int eventPriority = 128;
        int forceSound = 0;
        boolean result = true;
        int stopSoundsFirst = 0;
        if (busy) {
            return true;
        }
        switch (type) {
            case 0:
                if(event==3) {
                    // The kickback fires when armed, its lamp lit and the outlane passed within 2
                    // s. It then disarms and swaps the lane segments back.
                    if((leftKickbackArmed==true)&&(flags[14]==1)
                            &&clockMs-leftOutlaneTime<2000) {
                        leftKickbackArmed = false;
                        disableSegments(0, 1);
                        enableSegments(0, 2);
                        hideEntry(109);
                        hideEntry(14);
                        showEntry(13);
                        addEntry(17, 0, 500, false);
                        eventSound = 3;
                    }
                }
                break;
            case 1:
                if(event==3) {
                    if((rightKickbackArmed==true)&&(flags[16]==1)
                            &&clockMs-rightOutlaneTime<2000) {
                        rightKickbackArmed = false;
                        disableSegments(1, 1);
                        enableSegments(1, 2);
                        hideEntry(110);
                        hideEntry(16);
                        showEntry(15);
                        addEntry(18, 0, 500, false);
                        eventSound = 3;
                    }
                }
                break;
            case 2:
                // Event 4 is the drain. Within 7.5 s of launch, the first drain gives the ball
                // back once. Extra balls are just removed; the last ball ends the round.
                if (event == 4) {
                    setSpriteTable(false,true);
                    if(clockMs-launchTime< 7500 && ballSaveUsed ==false && tilted==false) {
                        extraBalls++;
                        ballSaveUsed = true;
                    }
                    if (ballCount > 1) {
                        removeEntity(slot);
                        result = false;
                    } else {
                        ballHidden = true;
                        endRound();
                        onBallDrained();
                        result = false;
                    }
                    break;
                } if(event == 11) {
                    // balls[slot * 9 + 4] is the ball's layer; only groups on the same layer touch
                    // it.
                    balls[slot * 9 + 4] = 2;
                    ballHidden = true;
                    if (skillShotTime == -1) {
                        addEntryPlain(84 + skillShotLane, 0, 0x3fffff);
                        addEntryPlain(125+ skillShotLane, 0, 0x3fffff);
                        skillShotTime = clockMs;
                        launchTime = clockMs;
                    }
                    if(hintShown == false) {
                        hintShown = true;
                        addMessage(strings[85], 1450, 3);
                    }
                } else if(event==1) {
                    balls[slot * 9 + 4] = 1;
                    setPendingAction(0);
                } else if(event==9) {
                    balls[slot * 9 + 4] = 3;
                    setPendingAction(4);
                } else if(event==10) {
                    balls[slot * 9 + 4] = 2;
                    setPendingAction(6);
                    finishAction(6);
                } else if(event==6) {
                    tryRevealPair(110);
                }
                break;

            case 3:
                if(tilted) {
                    eventSound = 18;
                    forceSound = 1;
                }
                else {
                    handleStage(9);
                }
                break;
            case 4:
                if(tilted) {
                    eventSound = 18;
                    forceSound = 1;
                }
                else {
                    handleStage(10);
                }
                break;
            case 5:
                if(tilted) {
                    eventSound = 18;
                    forceSound = 1;
                }
                else {
                    handleStage(11);
                }
                break;

            case 6:
                if(event==4) {
                    balls[slot * 9 + 4] = 1;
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
                    handleTopLane(84,125);
                } else if(event==2) {
                    handleTopLane(85,126);
                } else if(event==3) {
                    handleTopLane(86,127);
                }
                break;
            case 16:
                // This adds 15 to the speed in each moving axis, away from zero.
                if (balls[slot * 9 + 2] > 0) {
                    balls[slot * 9 + 2] += 15;
                }
                if (balls[slot * 9 + 2] < 0) {
                    balls[slot * 9 + 2] -= 15;
                }
                if (balls[slot * 9 + 3] > 0) {
                    balls[slot * 9 + 3] += 15;
                }
                if (balls[slot * 9 + 3] < 0) {
                    balls[slot * 9 + 3] -= 15;
                }
                break;

            case 17:
                if(event==2) {
                    if(superBonusLit) {
                        // With the super bonus lit, the saucer holds the ball while paying it.
                        // Otherwise, outside modes and with the mode lamps not all lit, it starts
                        // the 100 ms mode pick in updateGame and holds the ball for 30 s.
                        addObject(slot, 23680, 37248, 2500, 0, awardSuperBonus(), false);
                    } else if((!allCellsMatch(6, 1)&&phase==-1)&&(busy==false)&&tilted==false) {
                        addObject(slot, 23680, 37248, 2500, 0, 30000, false);
                        savedModeLamps = readCode(6);
                        busy = true;
                        leaveTime = clockMs;
                        dialogId = 0;
                        modeChoiceCount = countCellsOfState(6, 0);
                        int count = 0;

                        for (int idx = 0; idx < 5; ++idx) {
                            if ((flags[(114 + idx)] == 0)) {
                                modeChoices[count++] = ((short)(114 + idx));
                            }
                        }

                        if(bonusMultiplierTimer!=-1) {
                            if(countCellsOfState(9, 1)<=0) placeTileRange(9,2,0,1000,0);
                            if(countCellsOfState(10, 1)<=0) placeTileRange(10,2,0,1000,0);
                            if(countCellsOfState(11, 1)<=0) placeTileRange(11,2,0,1000,0);
                            bonusMultiplier = 1;
                            bonusMultiplierTimer = -1;
                        }
                        stopSoundsFirst = 1;
                        eventSound = 8;
                    } else if(phase==4&&dragging==false) {
                        if(phase==4) {
                            if(flags[171]==0) addCodeBits(20,108);
                            else if(flags[178]==0) addCodeBits(21,108);
                            else if(flags[185]==0) addCodeBits(22,108);
                        }
                        // Mode 4 carries the ball from 23680, 37120 to 12160, 52352 in
                        // updateGame's one-second eased move.
                        moveDir = 1;
                        balls[slot * 9 + 3] = (balls[slot * 9 + 2] = 0);
                        ballHidden = true;
                        dragFromX = 23680;
                        dragFromY = 37120;
                        dragToX = 12160;
                        dragToY = 52352;
                        dragging = true;
                        dragStartTime = clockMs;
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
                        } else if(allCellsMatch(4, 3)&&!bonusRoundActive&&!tilted) {
                            int tier = countCellsOfState(12, 1);
                            awardPoints(750 * (1 + tier));
                            if(tier==0) {
                                countdown = 2;
                                eventPriority = 260;
                                msgTime = addMessage(replacePlaceholder(strings[112], countdown +"", 1), 1450, 0);
                                stopSoundsFirst = 1;
                                eventSound = 14;
                                bonusRoundActive = true;
                                addEntryPlain(111, 0, 0x3fffff);
                            } else if(tier==1) {
                                countdown = 4;
                                eventPriority = 260;
                                msgTime = addMessage(replacePlaceholder(strings[113], countdown +"", 1), 1450, 0);
                                stopSoundsFirst = 1;
                                eventSound = 14;
                                bonusRoundActive = true;
                                addEntryPlain(112, 0, 0x3fffff);
                            } else if(tier==2) {
                                countdown = 6;
                                eventPriority = 260;
                                stopSoundsFirst = 1;
                                eventSound = 14;
                                msgTime = addMessage(replacePlaceholder(strings[114], countdown +"", 1), 1450, 0);
                                bonusRoundActive = true;
                                addEntryPlain(113, 0, 0x3fffff);
                            }
                            startBackdropFlash(clockMs, msgTime, 125, 0);
                            placeTileRange(4, 0, 0, msgTime, 1);
                            addEntry(20, 0, msgTime, true);
                            addObject(slot, 12160, 52352, 2500, 1500, msgTime, false);
                        } else if(bonusRoundActive) {
                            addObjectTyped(slot, 12160, 52352, 2500, 1500, addMessage(strings[102], 1450, -1), false, 18);
                            eventSound = 26;
                            forceSound = 1;
                        } else {
                            addObjectTyped(slot, 12160, 52352, 2500, 1500, addMessage(strings[96], 1450, -1), false, 18);
                            eventSound = 26;
                            forceSound = 1;
                        }
                    } else {
                        if(phase==4) {
                            if(flags[173]==0) addCodeBits(20,51);
                            else if(flags[180]==0) addCodeBits(21,51);
                            else if(flags[187]==0) addCodeBits(22,51);
                        } else {
                            addMessage(strings[111], 1450, 3);
                            addEntry(20, 0, 0x3fffff, true);
                            if(!superBonusLit) {
                                addEntry(19, 1, 1000, false);
                            }
                            awardPoints(3000);
                        }
                        // The ball is carried back up at its own vertical speed, at least 2000.
                        moveDir = -1;
                        dragSpeed = absoluteValue(balls[slot * 9 + 3]);
                        if(dragSpeed < 2000) {
                            dragSpeed = 2000;
                        }
                        balls[slot * 9 + 3] = (balls[slot * 9 + 2] = 0);
                        ballHidden = true;
                        dragToX = 23680;
                        dragToY = 37120;
                        dragFromX = 12160;
                        dragFromY = 52352;
                        dragPosY = dragFromY;
                        dragging = true;
                        dragStartTime = clockMs;
                    }
                    result = false;
                }
                break;
            case 18:
                if(event==2&&!tilted) {
                    if(!placeItem(7,0,500,true)&&!allCellsMatch(7, 3)) {
                        awardPoints(750);
                        eventSound = 21;
                    } else {
                        placeTileRange(7, 0, 0, 1000, 1);
                        awardPoints(1000);
                        eventSound = 12;
                    }
                } if(event==1) {
                    if(sparksActive) {
                        sparksActive = false;
                        sparksTimeLeft = -1;
                    }
                    if(!tilted) {
                        if(!placeItem(8,0,500,true)&&!allCellsMatch(8, 3)) {
                            awardPoints(750);
                            eventSound = 21;
                        } else {
                            placeTileRange(8, 0, 0, 1000, 1);
                            awardPoints(1000);
                            eventSound = 12;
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
                if(tilted==false) {
                    if(event==2) {
                        leftOutlaneTime = clockMs;
                    }
                    if(event==1) {
                        rightOutlaneTime= clockMs;
                    }
                }
                break;
            case 23:
                if(event==2) {
                    balls[slot * 9 + 4] = 0;
                }
                else if(event==1) {
                    balls[slot * 9 + 4] = 0;
                }
                break;
            case 24:
                if(event==1) {
                    balls[slot * 9 + 4] = 0;
                    finishAction(1);
                }
                else if(event==2) {
                    balls[slot * 9 + 4] = 0;
                    finishAction(0);
                }
                break;

            case 25:
                if(event==1) {
                    balls[slot * 9 + 4] = 0;
                    finishAction(5);
                }
                else if(event==2) {
                    balls[slot * 9 + 4] = 0;
                    finishAction(4);
                }
                break;
            case 26:
                if(event==2) {
                    finishAction(7);
                    balls[slot* 9 + 4] = 0;
                }
                else if(event==1) {
                    finishAction(8);
                    balls[slot * 9 + 4] = 0;
                }
                break;
            case 27:
                if(event==2) {
                    setPendingAction(7);
                    balls[slot * 9 + 4] = 3;
                } else if(event==1) {
                    setPendingAction(8);
                    balls[slot * 9 + 4] = 3;
                }
                break;
            case 28:
                if(event==1) {
                    balls[slot * 9 + 4] = 3;
                    setPendingAction(5);
                }
                break;
            case 29:
                if(event==3) {
                    sparksActive = true;
                    sparksTimeLeft = 3000;
                }
                if(event==4) {
                    sparksActive = false;
                    sparksTimeLeft = -1;
                }
                if(event==5) {
                    sparksActive = false;
                    sparksTimeLeft = -1;
                }
                break;
            case 31:
                if(event==1) {
                    eventPriority = 60;
                    eventSound = 17;
                    forceSound = 1;
                    if(!tilted) { awardPoints(200); addBallBonus(200); }
                    addEntry(11,24,250,false);
                }
                break;

            case 32:
                if(event==1) {
                    eventPriority = 60;
                    eventSound = 17;
                    forceSound = 1;
                    if(!tilted) { awardPoints(200); addBallBonus(200); }
                    addEntry(12,24,250,false);
                }
                break;
            case 33:
                balls[slot * 9 + 2] += 250;
                break;
            case 34:
                if(event==1) {
                    // The speed, capped at 8500 up or 6000 down, sets the first beat delay to 100
                    // - speed / 120 ms (8500 gives 30 ms); updateGame then slows the beat.
                    int upSpeed = absoluteValue(balls[slot * 9 + 3]);
                    spinnerDirection = 1;
                    if (upSpeed > 8500)  upSpeed = 8500;
                    beatDelay = 100 - upSpeed / 120;
                    beatTime = clockMs;
                    eventSound = 16;
                    forceSound = 1;
                    int spinPoints;
                    if (countCellsOfState(12, 3) == 3) {
                        spinPoints = (upSpeed/2);
                        bonusAmount=upSpeed/10;
                    } else if (countCellsOfState(12, 3) == 2) {
                        spinPoints = (upSpeed/3);
                        bonusAmount=upSpeed/70;
                    } else if (countCellsOfState(12, 3) == 1) {
                        spinPoints = (upSpeed/4);
                        bonusAmount=upSpeed/25;
                    } else {
                        spinPoints = (upSpeed/10);
                        bonusAmount=upSpeed/20;
                    }
                    awardPoints(spinPoints);
                    if (countCellsOfState(12, 3) > 0 &&
                            countCellsOfState(12, 1) !=3) {
                        addMessage(replacePlaceholder(strings[101], bonusAmount +"", 1)+'\n'+
                                replacePlaceholder(strings[90], spinPoints+"", 1),1450,3);
                    }
                    flashTime = clockMs;
                }

                if(event==2) {
                    int downSpeed = absoluteValue(balls[slot * 9 + 3]);
                    spinnerDirection = -1;
                    if (downSpeed > 6000)  downSpeed  = 6000;
                    beatDelay = 100 - downSpeed / 120;
                    beatTime = clockMs;
                    eventSound = 16;
                }
                break;
            case 35:
                if(event==1) {
                    ballHidden = true;
                    if(bonusRoundActive) {
                        if(countdown==0){
                            bonusRoundActive = false;
                        }
                        if (phase != -1) {
                            savedLampCounts[8]=(savedLampCounts[9]=0);
                        }
                        addObject(slot,(balls[0 + slot * 9]), (balls[1 + slot * 9]), 0, 0, 2900, false);
                    }
                } else if(event==2) {
                    if(balls[slot * 9 + 3]>0) {
                        addObject(slot,(balls[0 + slot * 9]), (balls[1 + slot * 9]), 0, 0, 100, false);
                        sparksActive = true;
                        sparksTimeLeft = 4000;
                    }
                    ballHidden = false;
                }
                break;
            case 36:
                if(event==1) {
                    if(!tilted) {
                        triggerEvent(81);
                    }
                } else if(event==2) {
                    if(!tilted) {
                        triggerEvent(82);
                    }
                } else if(event==3) {
                    if(!tilted) {
                        triggerEvent(83);
                    }
                }
                break;
            default:
                break;
        }
        // While tilted, only sounds marked forceSound play.
        if (stopSoundsFirst !=0) {
            stopAllGroups();
        }
        if (((tilted) || (eventSound < 0))
                && (forceSound == 0)) {}
        else {
            playSound(eventSound, eventPriority, 1);
        }
        return result;

    }

    /**
     * This turns both kickbacks off: each lane group goes back to its tag 2 segments and the lamps
     * go dark.
     */
    private static void resetKickbacks() {
        leftKickbackArmed = (rightKickbackArmed = false);
        enableSegments(0, 2);
        disableSegments(0, 1);
        enableSegments(1, 2);
        disableSegments(1, 1);
        hideEntry(109);
        hideEntry(110);
        hideEntry(17);
        hideEntry(18);
        hideEntry(16);
        showEntry(15);
        hideEntry(14);
        showEntry(13);
    }

    private static void refreshScreen() {
        if(resetPending) {
            resetPending = false;
            clearMessages();
            resetKickbacks();
            flagRange(31, 0);
            writeCode(19, decimals[1]);
            flagRange(9, 0);
            flagRange(10, 0);
            flagRange(11, 0);
        }

        flagRange(6, 0);
        flagRange(1, 0);
        startBackdropFlash(clockMs, 1500, 100, 0);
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
        hideEntry(20);
        hideEntry(19);
        for(int idx = 90; idx <= 101; ++idx) {
            if((flags[idx]&2)==2) hideEntry(idx);
        }

    }

    private static void showTimedMessage(int msLeft, int blinkStyle) {
        if (isMessageQueueEmpty()) {
            addMessage(replacePlaceholder(strings[86], msLeft/1000 +"", 1), 1000, blinkStyle);
        }
    }

    private static void showTimedMessageWithHint(int timeLeftMs, int hintId) {

        if (isMessageQueueEmpty()) {

            if (hintId > 0) {
                addMessage(replacePlaceholder(strings[86], timeLeftMs/1000 +"", 1)+ ("\n" + strings[hintId]), 1000, -1);
                return;
            }
            addMessage(replacePlaceholder(strings[86], timeLeftMs/1000 +"", 1), 1000, -1);
        }

    }

    private static int getBallSprite() {
        if(ballHidden) {
            return -1;
        }
        else { return 62;}
    }

    /**
     * Chase lights: the three digit rows are cleared and one of lamps 163.. is lit per 100 ms step
     * of the pattern.
     */
    private static void refreshSlots(byte[] chasePattern) {
        byte id = chasePattern[clockMs/100%chasePattern.length];
        flagRange(20, 0);
        flagRange(21, 0);
        flagRange(22, 0);
        showEntry(163+id);
    }

    /**
     * This is one game tick of delta ms: effects, ball recovery, lane lights, carried balls, chase
     * lights, spinner beat, mode and multiplier timers, the mode pick and the plunger. The attract
     * tour (state 1500) runs only tickAnimation.
     */
    private static void updateGame(int delta) {
        if (gameState == 1500) {
            tickAnimation(delta);
            return;
        }
        if (pendingMainMenu > 0) refreshScreen();
        pendingMainMenu = -1;
        firstUpdate = false;
        if (flashing) updateBackdropFlash();
        if (sparksTimeLeft >= 0) sparksTimeLeft -= delta;
        if (sparksActive && sparksTimeLeft < 0) {
            sparksActive = false;
            sparksTimeLeft = -1;
        }
        if (sparksActive) pruneSparks(delta);
        if (clockMs - skillShotTime > 7500 && skillShotTime != -1) {
            hideEntry(84 + skillShotLane);
            hideEntry(125 + skillShotLane);
            skillShotTime = -1;
        }
        // A ball outside the table area goes back on the plunger: 62208 and 105984 are pixels 243
        // and 414 in 24.8.
        if (
            balls[0] < -10000
            || balls[0] > 75536
            || balls[1] < -10000
            || balls[1] > 128784
        ) {
            balls[0] = 62208;
            balls[1] = 105984;
            balls[2] = 0;
            balls[3] = 0;
            balls[4] = 0;
            resetLaunch();
        }
        // For a ball in a side lane (x above 232 px or below 24 px), the lamps level with it fire
        // a short ripple of 101, 201 and 401 ms.
        if (balls[0] > 59392) {
            int py = balls[1] * 256 >> 8;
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
        if (balls[0] < 6144) {
            int py = balls[1] * 256 >> 8;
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
                if (balls[1] > dragToY) {
                    dragPosY -= (dragSpeed * 256 + 0 >> 8) * delta / 100;
                    balls[1] = dragPosY;
                    balls[3] = 0;
                    balls[2] = 0;
                } else {
                    balls[0] = dragToX;
                    balls[1] = dragToY;
                    balls[3] = 0;
                    balls[2] = 0;
                    ballHidden = false;
                    dragging = false;
                    addObject(0, dragToX, dragToY, 2500, 1, 101, false);
                }
            } else if (clockMs - dragStartTime < 1000) {
                // eased move from the drag start to its target over one second
                int t = ((clockMs - dragStartTime) << 8) / 1000;
                int angle = t - 128;
                int sign;
                if (angle >= 0) {
                    sign = 1;
                } else {
                    sign = -1;
                }
                int amp = absoluteValue(angle);
                // 2a - a * a / 128 for a = |t - 128| eases in and out. t = 0, 64 and 128 give
                // shaped = 0, 32 and 128, so the ball is 12.5 % of the way there at a quarter of
                // the time.
                int base = amp - ((amp * amp >> 7) - amp);
                int shaped = base * sign;
                shaped += 128;
                int nx = ((dragToX - dragFromX) * shaped >> 8) + dragFromX;
                int ny = ((dragToY - dragFromY) * shaped >> 8) + dragFromY;
                balls[0] = nx;
                balls[1] = ny;
                balls[3] = 0;
                balls[2] = 0;
            } else {
                balls[0] = dragToX;
                balls[1] = dragToY;
                balls[3] = 0;
                balls[2] = 0;
                ballHidden = false;
                dragging = false;
                addObject(0, dragToX, dragToY, 2500, 1, 101, false);
            }
        }
        if (busyTime < 0) {
            if (busy)
                refreshSlots(pickChase);
            else {
                if (phase == 1 || phase == 3)
                    refreshSlots(modeChase);
                else if (phase == -1) refreshSlots(idleChase);
            }
            busyTime = -1;
        } else {
            busyTime -= delta;
        }
        // The spinner beat slows by 300/256 per step. Once it is over 350 ms with the beat at lamp
        // 0, it stops (delay 50000 ms).
        if (beatDelay > 350 && beatIndex == 0) {
            beatDelay = 50000;
            beatTime = clockMs;
        } else {
            if (phase == -1 && spinnerDirection == 1 && bonusActive) {
                if (clockMs - bonusAmount > 600)
                    showNumber(gameOverStartTime);
                else {
                    int frac = ((clockMs - bonusAmount) << 8) / 600;
                    showNumber(gameOverStartTime * frac >> 8);
                }
            }
            int elapsed;
            // Keeping the remainder stops the beats drifting. The beat lamp 166 + beatIndex moves
            // in spinnerDirection.
            if ((elapsed = clockMs - beatTime) > beatDelay) {
                beatIndex = beatIndex + spinnerDirection & 3;
                beatTime = clockMs - elapsed % beatDelay;
                beatDelay = beatDelay * 300 >> 8;
            }
            int slot = 166;
            for (int k = 0; k < 4; k++) {
                if (beatIndex == k)
                    showEntry(slot);
                else
                    hideEntry(slot);
                slot++;
            }
        }
        if (phase != -1) {
            modeTimeLeft -= delta;
            if (modeTimeLeft < 0) {
                stopAllGroups();
                if (phase == 2) {
                    restoreRowCode(9, savedCode9);
                    restoreRowCode(10, savedCode10);
                    restoreRowCode(11, savedCode11);
                }
                endMode(false);
            } else {
                // Above 11 s the message alternates every 4 s with the mode's hint; in the last 11
                // s it blinks.
                if (modeTimeLeft / 4000 % 2 == 0 && modeTimeLeft > 11000)
                    showTimedMessageWithHint(modeTimeLeft, modeNameId);
                else if (modeTimeLeft <= 11000) {
                    showTimedMessage(modeTimeLeft, 0);
                } else
                    showTimedMessage(modeTimeLeft, -1);
            }
        } else {
            if (bonusMultiplierTimer != -1) {
                bonusMultiplierTimer -= delta;
                showNumber(bonusMultiplierTimer / 1000);
                if (bonusMultiplierTimer < 0) {
                    if (countCellsOfState(9, 1) <= 0)
                        placeTileRange(9, 2, 0, 500, 0);
                    if (countCellsOfState(10, 1) <= 0)
                        placeTileRange(10, 2, 0, 500, 0);
                    if (countCellsOfState(11, 1) <= 0)
                        placeTileRange(11, 2, 0, 500, 0);
                    bonusMultiplier = 1;
                    bonusMultiplierTimer = -1;
                    if (!tilted && isMessageQueueEmpty())
                        addMessage(replacePlaceholder(strings[75], new StringBuffer().append(ballBonus).toString(),
                                                      1),
                                   1450, 0);
                }
            }
        }
        if (busy) {
            // Mode pick: every 100 ms one lamp toggles, lighting and dimming random lamps in
            // rounds of modeChoiceCount. After the last round, the lit lamp decides the mode.
            while (clockMs > leaveTime + 100) {
                dialogId++;
                leaveTime += 100;
                if (isMessageQueueEmpty()) addMessage(strings[118], 1450, 0);

                if (dialogId <= modeChoiceCount) {
                    lightRandomMode();
                    continue;
                }
                if (dialogId <= modeChoiceCount * 2) {
                    unlightRandomMode();
                    continue;
                }
                if (dialogId <= modeChoiceCount * 3) {
                    lightRandomMode();
                    continue;
                }
                if (dialogId <= modeChoiceCount * 4) {
                    unlightRandomMode();
                    continue;
                }
                if (dialogId <= modeChoiceCount * 5) {
                    lightRandomMode();
                    continue;
                }
                if (dialogId <= modeChoiceCount * 6 - 1) {
                    unlightRandomMode();
                    continue;
                }
                int soundId = -1, extra = 1000;
                for (int slot = 0; slot < codeLength(6); slot++) {
                    if (flags[114 + slot] == 1) {
                        for (int idx = 0; idx < modeChoiceCount; idx++) {
                            if (modeChoices[idx] == 114 + slot) {
                                clearMessages();

                                phase = slot;
                                addEntryPlain(114 + slot, 0, 4194303);
                                addEntryPlain(131 + slot, 0, 4194303);

                                int byteIndex = 0;
                                for (int cell = 13; cell <= 16; cell++) {
                                    savedLampCounts[byteIndex++] = (byte) countCellsOfState(cell, 1);
                                    savedLampCounts[byteIndex++] = (byte) countCellsOfState(cell, 2);
                                    flagRange(cell, 0);
                                }
                                savedLampCounts[8] = (byte) countCellsOfState(4, 1);
                                savedLampCounts[9] = (byte) countCellsOfState(4, 2);
                                hideEntry(20);
                                flagRange(4, 0);

                                if (phase == 2) {
                                    savedCode9 = takeRowCode(9);
                                    savedCode10 = takeRowCode(10);
                                    savedCode11 = takeRowCode(11);
                                    writeCodeTiles(20, decimals[8 - countCellsOfState(9, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(21, decimals[8 - countCellsOfState(11, 3)], 4,
                                                   1000, 1);
                                    writeCodeTiles(22, decimals[8 - countCellsOfState(10, 3)], 4,
                                                   1000, 1);
                                    modeTimeLeft = 84311;
                                    modeTimeStart = 84311;
                                    modePoints = 70999;
                                    soundId = 29;
                                    modeNameId = 140;
                                } else if (phase == 0) {
                                    flagRange(20, 0);
                                    flagRange(21, 0);
                                    flagRange(22, 0);
                                    placeItem(13, 6, 4194303, true);
                                    placeItem(14, 7, 4194303, true);
                                    lastSide = 0;
                                    modeTimeLeft = 108061;
                                    modeTimeStart = 108061;
                                    modePoints = 90999;
                                    soundId = 30;
                                    modeNameId = 139;
                                } else if (phase == 4) {
                                    flagRange(20, 0);
                                    flagRange(21, 0);
                                    flagRange(22, 0);
                                    addEntry(20, 6, 4194303, true);
                                    addEntry(19, 7, 4194303, true);
                                    modeTimeLeft = 84311;
                                    modeTimeStart = 84311;
                                    modePoints = 70999;
                                    soundId = 32;
                                    modeNameId = 141;
                                } else if (phase == 3) {
                                    modeTimeLeft = 108061;
                                    modeTimeStart = 108061;
                                    modePoints = 90999;
                                    placeTileRange(17, 8, 1, 4194303, 0);
                                    placeTileRange(18, 11, -1, 4194303, 0);
                                    placeTileRange(15, 10, -1, 4194303, 0);
                                    placeTileRange(16, 10, -1, 4194303, 0);
                                    soundId = 28;
                                    modeNameId = 143;
                                } else if (phase == 1) {
                                    huntShot = -1;
                                    huntHits = 0;
                                    pickRandomBonus();
                                    modeTimeLeft = 60561;
                                    modeTimeStart = 60561;
                                    modePoints = 50999;
                                    soundId = 31;
                                    modeNameId = 142;
                                }
                                if (modeNameId != -1) {
                                    extra += addMessage(
                                        new StringBuffer()
                                            .append(strings[119])
                                            .append('\n')
                                            .append(strings[modeNameId])
                                            .toString(), 1450,
                                        -1);

                                    // The start message's length is added to time, start and
                                    // points alike, so the mode result is unchanged.
                                    modeTimeLeft += extra;
                                    modePoints += extra;
                                    modeTimeStart += extra;
                                    startBackdropFlash(clockMs, extra, 125, 2);
                                }
                                busy = false;
                                if (!tilted && soundId != -1) {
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
        updatePlunger(delta);
    }

    /**
     * This saves a row's lamps as a code, or -1 if all were blinking, and then clears the row;
     * restoreRowCode reverses it.
     */
    private static int takeRowCode(int i) {
        int rowCode;
        if (allCellsMatch(i, 2))
            rowCode = -1;
        else
            rowCode = readCode(i);

        flagRange(i, 0);
        return rowCode;
    }

    /**
     * On a tilt this ends any mode, clears held and timed features, flashes and plays the tilt
     * sound.
     */
    private static void stopStage() {
        if (phase != -1 || busy) endMode(false);
        if (ballHoldTimes[0] > 0) ballHoldTimes[0] = -1;

        busy = false;
        if (bonusActive) {
            bonusActive = false;
            for (int flagIndex = 111; flagIndex <= 113; flagIndex++)
                if ((flags[flagIndex] & 2) == 2) hideEntry(flagIndex);
        }
        bonusMultiplierTimer = -1;
        flagRange(9, 0);
        flagRange(10, 0);
        flagRange(11, 0);
        resetKickbacks();
        stopAllGroups();
        startBackdropFlash(clockMs, 1000, 50, 2);
        stopSparks();
        refreshItems();
        playSound(25, 500, 1);
    }

    private static void drawLayerEffects(int drawLayer, int x, int y) {
        if (drawLayer == 7) {
            if (clockMs < flashTime + 100 + 1) {
                graphics.setColor(16777215);
                graphics.fillRect(marginX, getFontHeight(8192) + 4, levelWidth, 320);
            }
            return;
        }
        if (drawLayer < 3 && sparksActive) drawSparkLinks(x, y);
    }

    private static void startTableMusic() {
        stopAllGroups();
        playSound(0, 200, 0);
    }

    private static void playFlipperSound(boolean hitBall) {
        if (hitBall)
            playSound(19, 50, 1);
        else
            playSound(20, 50, 1);
    }

    /**
     * This loads the game data kept between balls: the combo table, the digit patterns (11 bytes
     * at 8131) and the three chase patterns from b0.
     */
    private static void initGame() {
        loadStrings(4);
        loadSoundGroup(1);
        loadStrings(2);
        resetTimer();
        stopBackdropFlash();
        sparkData = new int[72];
        stopSparks();
        resetLaunch();
        firstUpdate = true;
        ballHidden = false;
        powerLevel = 1;
        bonusMultiplier = 1;
        bonusMultiplierTimer = -1;
        counters[1] = 0;
        counters[0] = 1;
        initTables();
        decimals = loadByteBlock(0, 8131, 11, null);
        idleChase = loadByteBlock(0, 8142, 10, null);
        pickChase = loadByteBlock(0, 8152, 16, null);
        modeChase = loadByteBlock(0, 8168, 10, null);
        modeChoices = new short[5];
        beatIndex = 0;
        spinnerDirection = 1;
        beatDelay = 50000;
        beatTime = clockMs - 1;
    }

    /**
     * This stops sounds 0..7 and group 1, then loads group 0 and starts the table music.
     */
    private static void resetState() {
        firstPick = -1;
        secondPick = -1;
        modeChoiceCount = 0;
        busy = false;
        dragging = false;
        dialogHeight = 0;
        stopSoundIfPlaying(7);
        stopSoundIfPlaying(6);
        stopSoundIfPlaying(5);
        stopSoundIfPlaying(4);
        stopSoundIfPlaying(3);
        stopSoundIfPlaying(2);
        stopSoundIfPlaying(1);
        stopSoundIfPlaying(0);
        stopGroupIfReady(1);
        loadSoundGroup(0);
        startTableMusic();
    }

    private static void initMenu() {
        stopGroupIfReady(0);
    }

    /**
     * Key 103 (digit 5) pulls the plunger, and keys 99 and 101 also shift the top lane lamps. The
     * four nudge keys push the balls only while the super bonus is lit.
     */
    private static void handleKeys(int keys) {
        if (gameState == 4) {
            gameState = 2;
            releasePlunger(-1, 1);
        }
        if (gameState == 3 && resultsShown && isKeyInSet(keys, 103)) {
            resultsShown = false;
            clearMessages();
            return;
        }
        if (isKeyInSet(keys, 103)) startPlungerPull();
        if (isKeyInSet(keys, 99)) {
            shiftRange(3, -1);
            shiftRange(0, -1);
        } else if (isKeyInSet(keys, 101)) {
            shiftRange(3, 1);
            shiftRange(0, 1);
        }
        if (isKeyInSet(keys, 131095)) {
            if (superBonusLit) applyNudge(0);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131097)) {
            if (superBonusLit) applyNudge(1);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131099)) {
            if (superBonusLit) applyNudge(2);
            playSound(24, 128, 1);
        }
        if (isKeyInSet(keys, 131101)) {
            if (superBonusLit) applyNudge(3);
            playSound(24, 128, 1);
        }
    }

    private static void handleFire(int keys) {
        if (isKeyInSet(keys, 103))
            if (gameState != 3) releasePlunger(-1, 1);
    }

    /**
     * skillShotLane is one of 0..2 for the next launch.
     */
    private static void resetBalls() {
        ballHidden = false;
        counters[0] = 1;
        for (int slot = 0; slot < ballCount; slot++) {
            balls[slot * 9] = 62208;
            balls[slot * 9 + 1] = 105984;
            balls[slot * 9 + 3] = 0;
            balls[slot * 9 + 2] = 0;
            balls[slot * 9 + 4] = 0;
        }
        ballCount = 1;
        dirty2 = true;
        flashTime = -1;
        resetLaunch();
        tilted = false;
        skillShotLane = (nextRandom() >> 8) % 3;
        skillShotTime = -1;
    }

    /**
     * A player's slot holds at most 18 bytes: the lit count of row 12, the mode lamp code (all
     * blinking counts as all lit), the lit counts of rows 13..16, powerLevel and counters[0..1].
     * That is 1 + 4 + 4 + 3 = 12 bytes.
     */
    private static void saveGame() {
        try {
            writeByteValue(12);
            if (allCellsMatch(6, 3)) flagRange(6, 1);
            dataOut.writeInt(readCode(6));
            for (int slot = 13; slot <= 16; slot++) writeByteValue(slot);
            dataOut.writeByte(powerLevel);
            dataOut.writeByte(counters[0]);
            dataOut.writeByte(counters[1]);
        } catch (Exception ex) {
        }
    }

    /**
     * fresh resets score and bonuses; otherwise the slot is read from dataIn in saveGame's order.
     */
    private static void restoreGame(boolean fresh) {
        try {
            resetLevel();
            setCurrentBody(0);
            resetBalls();
            if (!fresh) {
                readLevelRow(12);
                if (allCellsMatch(12, 1)) {
                    flagRange(4, 1);
                    addEntry(20, 0, 4194303, true);
                }
                int modeCode = dataIn.readInt();
                writeCode(6, modeCode);
                writeCode(1, modeCode);
                for (int slot = 13; slot <= 16; slot++) readLevelRow(slot);
                if (allCellsMatch(13, 1) && allCellsMatch(14, 1) && allCellsMatch(15, 1) && allCellsMatch(
                        16, 1)) {
                    flagRange(23, 1);
                    flagRange(2, 1);
                }
                powerLevel = dataIn.readByte();
                counters[0] = dataIn.readByte();
                counters[1] = dataIn.readByte();
                updateMultipliers();
            } else {
                playerScore = 0;
                superBonus = 1000000;
                ballBonus = 0;
                recordSet = false;
                powerLevel = 1;
            }
            resetKickbacks();
            stopBackdropFlash();
            writeCode(19, 5);
            phase = -1;
            bonusActive = false;

            if (allCellsMatch(6, 1)) {
                superBonusLit = true;
                placeTileRange(6, 12, 1, 4194303, 0);
                placeTileRange(1, 12, 1, 4194303, 0);
                addEntry(19, 17, 4194303, true);

            } else {
                superBonusLit = false;
            }
            modeNameId = -1;
            dialogState = -1;
            bonusMultiplier = 1;
            bonusMultiplierTimer = -1;
            beatIndex = 0;
            spinnerDirection = 1;
            beatDelay = 50000;
            beatTime = clockMs - 1;
            busyTime = -1;
            resultsShown = false;

        } catch (Exception ex) {
        }
    }

    /**
     * The end-of-ball bonus is ballBonus times 1 plus the lit count of row 5, shown with the
     * player's score and the total.
     */
    private static void showResults() {
        int factor = 1 + countCellsOfState(5, 3);
        String text;
        int total;
        if (countCellsOfState(5, 3) == 0) {
            text = new StringBuffer()
                .append('\n')
                .append(replacePlaceholder(strings[133],
                                           new StringBuffer().append(ballBonus).toString(), 1))
                .append('\n')
                .toString();
            total = ballBonus;

        } else {
            total = ballBonus * factor;
            text = new StringBuffer()
                .append('\n')
                .append(replacePlaceholder(strings[133],
                                           new StringBuffer().append(ballBonus).toString(), 1))
                .append('\n')
                .append(replacePlaceholder(strings[74], new StringBuffer().append(factor).toString(),
                                           1))
                .append('\n')
                .append(replacePlaceholder(strings[133], new StringBuffer().append(total).toString(),
                                           1))
                .append('\n')
                .toString();
        }
        ballBonus = 0;
        flagRange(5, 0);

        String suffix;
        if (extraBalls > 0)
            suffix = new StringBuffer().append(text).append(strings[88]).append('\n').toString();
        else
            suffix = text;
        stopAllGroups();
        // The last ball of the last player plays sound 10, otherwise sound 9.
        if (attemptCount <= 1 && extraBalls <= 0) {
            if (currentIndex >= playerCount - 1)
                playSound(10, 200, 1);
            else
                playSound(9, 200, 1);
            addMessage(new StringBuffer()
                           .append(strings[87])
                           .append('\n')
                           .append(playerNames[currentIndex])
                           .append('\n')
                           .append(replacePlaceholder(strings[90],
                                                      new StringBuffer()
                                                          .append(playerScore)
                                                          .toString(), 1))
                           .append(suffix)
                           .append(replacePlaceholder(strings[89],
                                                      new StringBuffer()
                                                          .append(total + playerScore)
                                                          .toString(), 1))
                           .toString(), 1450,
                       0);
        } else {
            playSound(9, 200, 1);
            if (extraBalls > 0)
                addMessage(new StringBuffer()
                               .append(strings[88])
                               .append('\n')
                               .append(playerNames[currentIndex])
                               .append('\n')
                               .append(replacePlaceholder(strings[90],
                                                          new StringBuffer()
                                                              .append(playerScore)
                                                              .toString(), 1))
                               .append(suffix)
                               .append(replacePlaceholder(strings[89],
                                                          new StringBuffer()
                                                              .append(total + playerScore)
                                                              .toString(), 1))
                               .toString(), 1450,
                           0);
            else
                addMessage(new StringBuffer()
                               .append(strings[92])
                               .append('\n')
                               .append(playerNames[currentIndex])
                               .append('\n')
                               .append(replacePlaceholder(strings[90],
                                                          new StringBuffer()
                                                              .append(playerScore)
                                                              .toString(), 1))
                               .append(suffix)
                               .append(replacePlaceholder(strings[89],
                                                          new StringBuffer()
                                                              .append(total + playerScore)
                                                              .toString(), 1))
                               .toString(), 1450,
                           0);
        }
        addScore(total);
        resultsShown = true;
    }

  /**
   * This wipes the backdrop in from below the strip over 1500 ms, and returns true once done so
   * the text can be drawn.
   */
  private static boolean drawGameOverScreen()
  {
    if ( gameOverStartTime == -1 )
    {
      gameOverStartTime = clockMs;
    }
    int wipeElapsed = clockMs - gameOverStartTime;
    int wipeHeight = ( 320 * wipeElapsed / 1500 ) - ( getFontHeight( 8192 )+ 4 );
    int wipeFade = ( 256 * wipeElapsed / 1500 );
    if ( wipeFade > 256 )
    {
      wipeFade = 256;
    }
    int wipeLineWidth = ( gameOverStartTime == -1 ? 0 : ( wipeElapsed / 3 ) );
    if( wipeLineWidth > 240 )
    {
      wipeLineWidth = 240;
    }
    if( wipeHeight > 320 )
    {
      wipeHeight = 320;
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
    graphics.fillRect(0, getFontHeight( 8192 ) + 4, 240, wipeHeight);
    int wipeShade = ( 256 - wipeFade ) / 3 + 171;
    int wipeGradHeight = wipeHeight;
    if(wipeHeight > 15)
    {
      wipeGradHeight = 15;
    }
    fillGradient(0, getFontHeight( 8192 ) + 4, 240, wipeGradHeight, blendColor( 0, 169<<8 | 227, wipeShade), 169<<8 | 227, 15);
    drawScenery(128, 169<<8 | 227, getFontHeight( 8192 ) + 4);
    graphics.setColor(0xffffff);
    graphics.fillRect(240-wipeLineWidth, getFontHeight( 8192 )+4, 240, 1);
    graphics.setColor(0);
    graphics.fillRect(240-wipeLineWidth, getFontHeight( 8192 )+4+1, 240, 1);
    if ( ( gameOverStartTime + 1500 ) < clockMs )
    {
      return true;
    }
    return false;
  }

  private static void maybeDrawSparks(int sparkX, int sparkY)
  {
    if(effectsEnabled)
    {
      sparks(sparkX, sparkY);
    }
  }

  private static void onBallDrained()
  {
    finishBall();
  }

  private static void drawHighlight(int highlightY, int highlightHeight)
  {
    if(highlightEnabled)
    {
      int c = graphics.getColor();
      graphics.setColor(0x44AAFF);
      graphics.fillRect(2, highlightY, 238-2, highlightHeight*2);
      graphics.setColor(c);
    }
  }

  // Mixes two RGB colours; amt runs from 0 (all c1) to 256 (all c2).
  private static int blendColor(int c1, int c2, int amt)
  {
    // Red and blue are mixed in one multiply and green on its own. Blending 0x000000 and 0xFFFFFF
    // at 128 gives 0x7F7F7F.
    return(( ( (c2&0xFF00FF)*amt + (c1&0xFF00FF)*(256-amt) ) & 0xFF00FF00 ) | ( ( (c2&0xFF00)*amt + (c1&0xFF00)*(256-amt) ) & 0xFF0000 )) >> 8;
  }

  /**
   * This draws steps bands from c1 to c2, with the channels kept in 8.8 fixed point. Each band is
   * one pixel taller than its step, so no gaps appear.
   */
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
    int rowY = spanTable[0]>>16;
    int spanEndFx = rowY<<16;
    int cr = 0, cg = 0, cb = 0;
    int rowFx = rowY<<16;
    int prev = -1;
    int startY = rowY;
    spans:
    for(int n = 0; n < spanCount; n++)
    {
      int spanStartFx = spanEndFx;
      spanEndFx = spanTable[n+n];
      int c = spanTable[n+n+1]; int rr = (c>>16)&0xFF; int rg = (c>>8)&0xFF; int rb = c&0xFF;
      boolean spanContinues = true;
      while(spanContinues)
      {
        int coverage = 65536;
        if(spanStartFx > rowFx) coverage -= spanStartFx-rowFx;
        if(spanEndFx < rowFx + 65536) coverage -= rowFx + 65536 - spanEndFx;
        if(coverage != 65536)
        {
          cr += rr*coverage;
          cg += rg*coverage;
          cb += rb*coverage;
        }
        if(spanEndFx >= rowFx + 65536)
        {
          int rowColor;
          if(coverage == 65536) rowColor = c;
          else rowColor = (cb>>16) + ((cg>>8)&0xFF00) + (cr&0xFF0000);
          if(rowColor != prev)
          {
            if( prev != -1 )
            {
              graphics.setColor(prev);
              graphics.fillRect(0, startY, 240, rowY - startY);
            }
            startY = rowY;
            prev = rowColor;
          }
          if( rowY >= 320 ) break spans;
          rowY++;
          rowFx += 65536;
          cr = cg = cb = 0;
        }
        else spanContinues = false;
      }
    }
    graphics.setColor(prev);
    graphics.fillRect(0, startY, 240, rowY - startY);
  }

  private static void drawLabelPanel()
  {
    int gradTop = 0;
    int gradBot = 0;
    int edgeLineWidth = 0;
    int fade = 0;
    if(confirmShown && introMode)
    {
      drawScene(0, 0xFFFFFF);
    }
    else
    {
      graphics.setColor((169<<8)|227);
      graphics.fillRect(0,0,240,320);
    }

    if(maxScroll > frameClock) maxScroll = frameClock;
    if(maxScroll == -1)
    {
      gradTop = 0;
      gradBot = 0;
      edgeLineWidth = 0;
    }
    else
    {
      gradBot = gradTop = (frameClock-maxScroll)/10;
      fade = edgeLineWidth = (((frameClock-maxScroll)/4) - ((getFontHeight(0)+4)-gradTop));
      if(gradTop > getFontHeight( 0)+4) gradTop = getFontHeight( 0)+4;
      if(gradBot > getFontHeight( 512)+4) gradBot = getFontHeight( 512)+4;
      if(edgeLineWidth > 240) edgeLineWidth = 240;
      if(fade > 256) fade = 256;
    }
    fillGradient(0, 0, 240, gradTop, 0x3588C0, 0x9CEBFD, 32);
    fillGradient(0, 320-gradBot, 240, gradBot, 0x9CEBFD, 0x3588C0, 32);
    if(!confirmShown || !introMode)
    {
      if(strings[labelIndex] != null)
      {
        if(gradTop >= getFontHeight(0)+4)
        {
          fillGradient(0, gradTop+1, 240, 15, blendColor(0, 169<<8 | 227, 171 + (256-fade)/3), 169<<8 | 227, 15);
          fillGradient(0, 320-gradBot-15, 240, 15, 169<<8 | 227, blendColor(169<<8 | 227, 169<<8 | 227, 256-fade), 15);
          graphics.setColor(0);
          graphics.fillRect(240-edgeLineWidth, gradTop, 240, 1);
          graphics.fillRect(0, 320-gradBot-1, edgeLineWidth, 1);
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 320-gradBot, edgeLineWidth, 1);
          graphics.fillRect(240-edgeLineWidth, gradTop-1, 240, 1);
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
    int brightness = absoluteValue(y0+y1+y2) >> 7;
    if(brightness > 256) brightness = 256;
    if(brightness < 0) brightness = 0;
    brightness = brightness*brightness/256;
    // shadow first, then the rotor itself
    graphics.setColor(blendColor(c1, 275760, 64));
    fillTriangle(120+((x0+offset)>>0x8), 160+((y0+offset+depthOffset)>>0x8), 120+((x1+offset)>>0x8), 160+((y1+offset+depthOffset)>>0x8), 120+((x2+offset)>>0x8), 160+((y2+offset+depthOffset)>>0x8));
    graphics.setColor(blendColor(c1, c2, brightness));
    fillTriangle(120+((x0)>>0x8), 160+((y0+depthOffset)>>0x8), 120+((x1)>>0x8), 160+((y1+depthOffset)>>0x8), 120+((x2)>>0x8), 160+((y2+depthOffset)>>0x8));

  }

  /**
   * Intro timeline in ms from introStart: logo sprites 59..61 rise and swap until 6000, then from
   * 6024 the rotor scene runs with sprites 57 and 58. At 6024 + 9024 a key press is sent to leave
   * the intro. Fades last 128 or 1024 ms.
   */
  private static void updateIntro()
  {
    int t = 0;
    int logoY = 120;
    int leavingLogoX = 120;
    int leavingLogoBaseY = 124;
    int arrivingLogoX = 120;
    int aph = 0;
    if(introStart == -1)
    {
      introStart = frameClock;
      return;
    }
    else
    {
      t = frameClock-introStart;
    }
    if(t-6024 >= 9024)
    {
      sceneEnabled = false;
      instance.keyPressed(headerShorts[4]-50);
    }
    int fadeColor = 0xFFFFFF;

    if(t >= 5896 && t < 5896+128)
    {
      aph = (t-5896)*2;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      fadeColor = blendColor(0, 0xFFFFFF, aph);
    }
    else if(t-6024 >= 0 && t-6024 < 1024)
    {
      aph = 256-(t-6024)/4;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      fadeColor = blendColor(0, 0xFFFFFF, aph);
    }
    else if(t-6024 >= 8000 && t-6024 < 9024)
    {
      aph = (t-6024-8000)/4;
      if(aph > 256) aph = 256;
      if(aph < 0) aph = 0;
      fadeColor = blendColor(0xFFFFFF, 1206442, aph);
    }
    if(t-6024 >= 2000 && t-6024 < 3024)
    {
      aph = 256-(t-6024-2000)/4;
    }
    if(aph > 256) aph = 256;
    if(aph < 0) aph = 0;
    if(sceneEnabled)
    {
      drawScene(aph, fadeColor);
    }
    else
    {
      graphics.setColor(blendColor(1206442, fadeColor, aph));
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
        logoY = 440;leavingLogoBaseY = 444;
      }
      else if(t > 500 && t < 2500)
      {
        int d = (t-500);
        int riseOffset = (2000-d)*320/2000;
        logoY = 120+riseOffset;leavingLogoBaseY = 124+riseOffset;
      }
      else if(t > 3500 && t < 4075)
      {
        if(t > 3550 && t < 3800)leavingLogoX = 120-((t-3550)*240/250);
        int arrivingOffset = 0;
        if(t < 3600)arrivingOffset = (100-(t-3500))*(240)/100;
        else if(t >= 3600)
        {
          int sway = sinTable[((t-3600)/2)%360]*12;
          arrivingOffset = (((12+sway)>>14)*(475-(t-3600)))/475;
        }
        else arrivingOffset = 240;
        arrivingLogoX = 120 + arrivingOffset;
        if(t > 3575 && t < 4075)
        {
          int bob = sinTable[((t-3575)*2)%360]*5;
          int bobOffset = (((5-bob)>>14)*(500-(t-3575)))/500;
          logoY = 120+bobOffset;
        }
      }
      else if(t > 4200 && t < 6000)
      {
        int arrivingOffset;
        if(t < 5200)
        {
          int sway = sinTable[((t-3600)/4)%360]*24;
          arrivingOffset = (((24+sway)>>14)*(t-4200))/1000;
        }
        else
        {
          int liftTime = (t-5200)*400/500;
          logoY = 120-((liftTime*liftTime)/320);
          arrivingOffset = 24-(t-5200)*360/500;
        }
        arrivingLogoX = 120 + arrivingOffset;
      }

      if(t >= 500 && t < 6000)
      {
        drawSprite(59, 116, logoY, Graphics.HCENTER | Graphics.VCENTER, 0);
        if(t < 3800)drawSprite(60, leavingLogoX, leavingLogoBaseY+67, Graphics.TOP | Graphics.HCENTER, 0);
        if(t > 3500)drawSprite(61, arrivingLogoX, 189, Graphics.TOP | Graphics.HCENTER, 0);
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
          drawSprite(58, 99, y4, Graphics.TOP | Graphics.LEFT, 0);
          drawSprite(57, 106, y3, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
      }
    }
  }

  private static void startIntro()
  {
    starsReady = false;sceneEnabled = true;flashDone = false;
    allocSpans();
  }

  private static void repaintAndWait()
  {
    waitForPaint();
  }

  /**
   * There are 30 stars, with x in 0..239 and y in the upper half, 0..159.
   */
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

  private static void drawStars(int baseColor, int cs, int tintAmount)
  {
    if(!starsReady)
    {
      initStars();
    }
    for(int rr = 0; rr < 30; rr++)
    {
      int c = blendColor(baseColor, 0xFFFFFF, 32*(rr % 8));
      graphics.setColor(blendColor(c, cs, tintAmount));
      graphics.fillRect(starTable[rr+rr], starTable[rr+rr+1], 0x1, 0x1);
    }
  }

  private static void drawScene(int aph, int cs)
  {
    drawScenery(aph, cs, 0);
  }

  private static void drawScenery(int aph, int cs, int clipTop)
  {
    int shade = blendColor(15770335, cs, aph);
    int darkShade = blendColor(1206442, cs, aph);
    int glow = (frameClock>>1) & 0x1FF;
    if((glow = (glow*glow)/512) > 256)
    {
      glow = 512-glow;
    }
    int skyColor = blendColor(275760, cs, aph);
    int bcg = blendColor(darkShade, blendColor(1254211, cs, aph), 128);
    int fcg = darkShade;

    graphics.setColor(bcg);
    graphics.fillRect(0, 0, 240, 320);
    fillGradient(0, 0x9F, 240, 40, fcg, bcg, 32);
    fillGradient(0, 0x8C, 240, 19, fcg, shade, 32);
    fillGradient(0, 0, 240, 0x8C, skyColor, fcg, 32);
    drawStars(fcg, cs, aph);
    // nine pairs of pillars scrolling towards the viewer
    for(int n0 = 0; n0 <= 8; n0++)
    {
      int x = (((frameClock<<3)%8192)+n0*8192)>>5;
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
      graphics.setColor(blendColor(fcg, blendColor(fcg, blendColor(16725610, cs, aph), asx), glow));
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
      setClipRect(xl+4, clipTop, xw-8, 320-clipTop);
      drawSpans();
      setClipRect(xr+4, clipTop, xw-8, 320-clipTop);
      drawSpans();
      setClipRect(0, clipTop, 240, 320-clipTop);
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

    int labelWidth = measureText(512, strings[52]);
    int labelHeight = getFontHeight(512);
    int barLength = ((frameClock>>6)%labelWidth);
    graphics.setColor(0);
    graphics.fillRect(120-labelWidth/2-1, 160-labelHeight/2+6, barLength, 1);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(120-labelWidth/2, 160-labelHeight/2+5, barLength, 1);
    drawText(512, strings[52], 120, 160-labelHeight/2, Graphics.HCENTER|Graphics.BOTTOM);

  }

  /**
   * This raises one flipper unit. Each ball on the unit's layer inside its quad is kicked from the
   * kick profile. If the new path leaves through the far edge, the ball is put on that edge. The
   * unit then switches to its raised lamp and collision group. It returns true if a ball was hit,
   * and does nothing while already raised or while its rest lamp has a position offset.
   */
  private static boolean updateUnit(int unit) {
    int temp, tempU;
    int dist, step, radialIndex, tangentIndex, dx, dy, dx2, dy2;
    boolean isHit = false;

    if (unitStates[unit] > 0) return false;

    // The unitData layout is 2 header ints, then 9 per unit: x, y (24.8), rest group, raised
    // group, rest lamp, raised lamp, edge tag in each group, strength.
    if (entryOffsets[(unitData[(2 + (unit * 9) + 4)]) * 2] != 0
        || entryOffsets[((unitData[(2 + (unit * 9) + 4)]) * 2) + 1] != 0) return false;

    for (int i = 0; i < ballCount; i++) {
      if (groupLayers[unitData[2 + (unit * 9) + 2]] == balls[(i * 9) + 4]
          && isPointInQuad(balls[(i * 9)], balls[(i * 9) + 1], unit)) {
        dx = balls[(i * 9)] - unitData[2 + (unit * 9)];
        dy = balls[(i * 9) + 1] - unitData[2 + (unit * 9) + 1];
        dist = isqrt(((dx * dx) + (dy * dy)) >> 8);
        // This is the unit vector from the pivot to the ball in 8.8: (dx, dy) points along it and
        // (dx2, dy2) at right angles.
        dx = (dx << 8) / dist;
        dy = dx2 = (dy << 8) / dist;
        dy2 = -dx;

        // Distance relative to the quad's radius selects the table entry and the blend fraction
        temp = (dist << 11) / boundsPolys[(unit * 15) + 14];
        // dist * 2048 / radius gives 8 steps over the radius plus a 1/256 fraction. At 60 % of the
        // radius temp = 1228, so step 4 and fraction 204.
        step = temp >> 8;
        dist = temp - (step << 8);

        if (step < 0) step = 0;
        else if (step > 7) step = 7;
        radialIndex = step << 1;
        tangentIndex = radialIndex + 1;

        // kickProfile holds 8 (radial, tangential) pairs. Three neighbouring samples are weighted
        // by (step + 7..9) / 8, so outer points kick harder, and interpolate blends them.
        dx = (kickProfile[radialIndex] * (step + 7)) >> 3;
        dy = 0;
        if (step <= 6) dy = (kickProfile[radialIndex + 2] * (step + 8)) >> 3;
        temp = 0;
        if (step < 6) temp = (kickProfile[radialIndex + 4] * (step + 9)) >> 3;
        dx = interpolate(dx, dy, temp, dist);

        dy = (kickProfile[tangentIndex] * (step + 7)) >> 3;
        temp = 0;
        if (step <= 6) temp = (kickProfile[tangentIndex + 2] * (step + 8)) >> 3;
        tempU = 0;
        if (step < 6) tempU = (kickProfile[tangentIndex + 4] * (step + 9)) >> 3;
        dy = interpolate(dy, temp, tempU, dist);

        if (unitSides[unit] == 0) dy2 = -dy2;

        // This turns the profile vector from the pivot's frame into screen axes; side 1 then
        // mirrors x.
        dist = ((dy2 * dx) - (dx2 * dy)) >> 8;
        dy = ((dx2 * dx) + (dy2 * dy)) >> 8;
        dx = dist;

        if (unitSides[unit] == 1) dx = -dx;
        // Velocity = profile * strength / 8. The strength was already scaled by 230/256 in
        // buildBoundingBoxes.
        balls[(i * 9) + 2] = (dx * unitData[(2 + (unit * 9) + 8)]) >> 3;
        balls[(i * 9) + 3] = (dy * unitData[(2 + (unit * 9) + 8)]) >> 3;
        if (intersectLines(
            hitPoint,
            balls[(i * 9)],
            balls[(i * 9) + 1],
            balls[(i * 9)] + balls[(i * 9) + 2],
            balls[(i * 9) + 1] + balls[(i * 9) + 3],
            boundsPolys[(unit * 15) + 8],
            boundsPolys[(unit * 15) + 8 + 1],
            boundsPolys[(unit * 15) + 10],
            boundsPolys[(unit * 15) + 10 + 1])) {
          dx = hitPoint[0];
          dy = hitPoint[1];

          if (crossProduct(
                      boundsPolys[(unit * 15) + 6],
                      boundsPolys[(unit * 15) + 6 + 1],
                      boundsPolys[(unit * 15) + 8],
                      boundsPolys[(unit * 15) + 8 + 1],
                      dx,
                      dy)
                  < 0
              || crossProduct(
                      boundsPolys[(unit * 15) + 10],
                      boundsPolys[(unit * 15) + 10 + 1],
                      boundsPolys[(unit * 15) + 12],
                      boundsPolys[(unit * 15) + 12 + 1],
                      dx,
                      dy)
                  < 0) {
            if (unitSides[unit] == 0)
              intersectLines(
                  hitPoint,
                  balls[(i * 9)],
                  balls[(i * 9) + 1],
                  balls[(i * 9)] + balls[(i * 9) + 2],
                  balls[(i * 9) + 1] + balls[(i * 9) + 3],
                  boundsPolys[(unit * 15) + 6],
                  boundsPolys[(unit * 15) + 6 + 1],
                  boundsPolys[(unit * 15) + 8],
                  boundsPolys[(unit * 15) + 8 + 1]);
            else
              intersectLines(
                  hitPoint,
                  balls[(i * 9)],
                  balls[(i * 9) + 1],
                  balls[(i * 9)] + balls[(i * 9) + 2],
                  balls[(i * 9) + 1] + balls[(i * 9) + 3],
                  boundsPolys[(unit * 15) + 10],
                  boundsPolys[(unit * 15) + 10 + 1],
                  boundsPolys[(unit * 15) + 12],
                  boundsPolys[(unit * 15) + 12 + 1]);
            dx = hitPoint[0];
            dy = hitPoint[1];
          }
          balls[(i * 9)] = dx;
          balls[(i * 9) + 1] = dy;
        }
        isHit = true;
      }
    }
    // 1 means raised. finishInput's resetUnit lowers the unit again, or marks it 2 while a ball is
    // still inside.
    unitStates[unit] = 1;

    hideEntry(unitData[(2 + (unit * 9) + 4)]);
    showEntry(unitData[(2 + (unit * 9) + 5)]);
    activeFlags[unitData[(2 + (unit * 9) + 2)]] = false;
    activeFlags[unitData[(2 + (unit * 9) + 3)]] = true;
    return isHit;
  }

  /**
   * For each flipper unit this builds the quad it sweeps: the longest edge with the unit's tag in
   * its rest and raised groups, pushed out to cover both groups. Each unit takes 15 ints of
   * boundsPolys: [0..3] box min x, min y, max x, max y; [4..11] four corners; [12..13] the first
   * corner again; [14] the largest pivot-to-corner distance.
   */
  private static void buildBoundingBoxes() {
    int poly1, poly2;
    int edge1, edge2;
    int lengthSq, len2, len1;
    int ux, uy, vx2, vy2;
    int dvx1, dvy1, poly;
    int k, extentU, extentV;
    int a1x, a1y, a2x, a2y, b1x, b1y, b2x, b2y;
    int base, centerX, centerY, radius;

    for (int i = 2; i < 2 + sideLists[0]; i++) unitSides[sideLists[i]] = 0;
    for (int i = 2 + sideLists[0]; i < 2 + sideLists[0] + sideLists[1]; i++)
      unitSides[sideLists[i]] = 1;

    // Positions to 24.8 fixed point, field 8 scaled by 230/256
    for (k = 0; k < 4; k++) {
      // Shifting left 8 converts the position to 24.8 fixed point, and the +128 puts it at the
      // pixel centre.
      unitData[2 + (k * 9)] = (unitData[2 + (k * 9)] << 8) + 128;
      unitData[2 + (k * 9) + 1] = (unitData[2 + (k * 9) + 1] << 8) + 128;
      // For example, 256 becomes 230.
      unitData[2 + (k * 9) + 8] = (230 * unitData[2 + (k * 9) + 8]) >> 8;
    }
    boundsPolys = new int[4 * 15];
    for (k = 0; k < 4; k++) {
      poly1 = unitData[2 + (k * 9) + 2];
      poly2 = unitData[2 + (k * 9) + 3];

      // Longest edge with the wanted tag in each of the two groups
      edge1 = 0;
      edge2 = 0;
      len1 = 0;
      for (int j = 0; j < groupOffsets[groupCount + poly1]; j++) {
        if ((segmentTable[groupOffsets[poly1] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 6]) {
          dvx1 =
              ((vertexTable[(segmentTable[groupOffsets[poly1] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly1 * 2)])
                  - ((vertexTable[(segmentTable[groupOffsets[poly1] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly1 * 2)]);
          dvy1 =
              ((vertexTable[((segmentTable[groupOffsets[poly1] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1])
                  - ((vertexTable[((segmentTable[groupOffsets[poly1] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
          lengthSq = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (lengthSq >= len1) {
            len1 = lengthSq;
            edge1 = j;
          }
        }
      }

      len2 = 0;
      for (int j = 0; j < groupOffsets[groupCount + poly2]; j++) {
        if ((segmentTable[groupOffsets[poly2] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 7]) {
          dvx1 =
              ((vertexTable[(segmentTable[groupOffsets[poly2] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly2 * 2)])
                  - ((vertexTable[(segmentTable[groupOffsets[poly2] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly2 * 2)]);
          dvy1 =
              ((vertexTable[((segmentTable[groupOffsets[poly2] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1])
                  - ((vertexTable[((segmentTable[groupOffsets[poly2] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
          lengthSq = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (lengthSq >= len2) {
            len2 = lengthSq;
            edge2 = j;
          }
        }
      }

      // Unit normals of the two sides joining the chosen edges
      dvx1 =
          -((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly2 * 2) + 1])
              + ((vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
      dvy1 =
          (vertexTable[(segmentTable[groupOffsets[poly2] + edge2 * 5] << 1)] << 4)
              + groupPositions[poly2 * 2]
              - ((vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly1 * 2]);
      lengthSq = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(lengthSq >> 8);
      ux = (dvx1 << 8) / len1;
      uy = (dvy1 << 8) / len1;

      dvx1 =
          -((vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly1 * 2) + 1])
              + ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
      dvy1 =
          (vertexTable[(segmentTable[groupOffsets[poly1] + edge1 * 5] << 1)] << 4)
              + groupPositions[poly1 * 2]
              - ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly2 * 2]);
      lengthSq = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(lengthSq >> 8);
      vx2 = (dvx1 << 8) / len1;
      vy2 = (dvy1 << 8) / len1;

      // Farthest vertex of both groups along each normal
      extentU = 0;
      for (int z = 0; z < 2; z++) {
        poly = poly1;
        if (z == 1) poly = poly2;
        for (int j = 0; j < groupOffsets[groupCount + poly]; j++) {
          dvx1 =
              ((vertexTable[(segmentTable[groupOffsets[poly] + (j * 5)] << 1)] << 4)
                      + groupPositions[poly * 2])
                  - ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((vertexTable[(segmentTable[groupOffsets[poly] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(poly * 2) + 1])
                  - ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * ux + dvy1 * uy) >> 8) > extentU) {
            extentU = len1;
          }
        }
      }

      extentV = 0;
      for (int z = 0; z < 2; z++) {
        poly = poly1;
        if (z == 1) poly = poly2;
        for (int j = 0; j < groupOffsets[groupCount + poly]; j++) {
          dvx1 =
              ((vertexTable[(segmentTable[groupOffsets[poly] + (j * 5)] << 1)] << 4)
                      + groupPositions[poly * 2])
                  - ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((vertexTable[(segmentTable[groupOffsets[poly] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(poly * 2) + 1])
                  - ((vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)
                          + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * vx2 + dvy1 * vy2) >> 8) > extentV) {
            extentV = len1;
          }
        }
      }

      // The two sides pushed out to the farthest vertices
      a1x = (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((extentU * ux) >> 8);
      a1y = (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((extentU * uy) >> 8);
      a2x = (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((extentU * ux) >> 8);
      a2y = (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((extentU * uy) >> 8);
      b1x = (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((extentV * vx2) >> 8);
      b1y = (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((extentV * vy2) >> 8);
      b2x = (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((extentV * vx2) >> 8);
      b2y = (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((extentV * vy2) >> 8);

      base = (k * 15);
      intersectLines(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 4] = hitPoint[0];
      boundsPolys[base + 4 + 1] = hitPoint[1];

      intersectLines(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 6] = hitPoint[0];
      boundsPolys[base + 6 + 1] = hitPoint[1];

      intersectLines(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1]);
      boundsPolys[base + 8] = hitPoint[0];
      boundsPolys[base + 8 + 1] = hitPoint[1];

      intersectLines(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (vertexTable[(segmentTable[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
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
  private static boolean isPointInQuad(int dotX, int dotY, int quadBase) {
    quadBase *= 15;
    if (dotX < boundsPolys[quadBase]
        || dotX >= boundsPolys[quadBase + 2]
        || dotY < boundsPolys[quadBase + 1]
        || dotY >= boundsPolys[quadBase + 2 + 1]) return false;

    // The edges run corner 4-6, 6-8, 8-10 and 10-12; the copy of the first corner at 12 closes the
    // loop. A point exactly on an edge counts as inside.
    for (int j = 3; j < 7; j++)
      if (crossProduct(
              boundsPolys[quadBase + (j - 1) * 2],
              boundsPolys[quadBase + (j - 1) * 2 + 1],
              boundsPolys[quadBase + j * 2],
              boundsPolys[quadBase + j * 2 + 1],
              dotX,
              dotY)
          < 0) return false;
    return true;
  }

  private static int crossProduct(int dotX1, int dotY1, int dotX2, int dotY2, int dotX3, int dotY3) {
    return ((dotX3 - dotX1) * (dotY2 - dotY1)) - ((dotX2 - dotX1) * (dotY3 - dotY1));
  }

  /**
   * This lowers a unit unless a ball is still inside its quad. In that case the unit is marked 2,
   * and updateFrame retries it each frame.
   */
  private static void resetUnit(int unit) {
    unitStates[unit] = 0;

    for (int i = 0; i < ballCount; i++) {
      if (isPointInQuad(balls[(i * 9)], balls[(i * 9) + 1], unit))
        unitStates[unit] = 2;
    }

    if (unitStates[unit] == 0) {
      showEntry(unitData[(2 + (unit * 9) + 4)]);
      hideEntry(unitData[(2 + (unit * 9) + 5)]);
      activeFlags[unitData[(2 + (unit * 9) + 2)]] = true;
      activeFlags[unitData[(2 + (unit * 9) + 3)]] = false;
    }
  }

  /**
   * flags[id] is 0 for dark, 1 for lit, and 2 or 3 for blinking (bit 1 set, bit 0 the current
   * phase). Showing or hiding a blinking entry first takes it out of entryList, keeping the rest
   * in order.
   */
  private static void showEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < entryListLength; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < entryListLength; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          entryListLength--;
          break;
        }
    flags[id] = 1;
  }

  private static void hideEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < entryListLength; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < entryListLength; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          entryListLength--;
          break;
        }
    flags[id] = 0;
  }

  /**
   * This starts a blink. entryList pairs are id << 20 (elapsed time and step start at 0) and
   * litAfter << 31 | pattern << 22 | duration. Duration 4194303 (0x3FFFFF) blinks until replaced,
   * 0 runs the pattern once (step count * step ms), and a negative value does nothing. When 128
   * blinks are already running, the entry is only turned off.
   */
  private static void addEntry(int id, int blinkPattern, int durationMs, boolean litAfter) {
    if (durationMs < 0) return;

    hideEntry(id);

    if (entryListLength < 128) {
      if (durationMs == 0)
        durationMs = (blinkPatterns[(blinkPattern << 1)] & 63) * (blinkPatterns[(blinkPattern << 1)] >> 6);

      entryList[(entryListLength << 1)] = id << 20;
      entryList[(entryListLength << 1) + 1] =
          (litAfter ? 0x80000000 : 0x00000000) | (blinkPattern << 22) | durationMs;
      entryListLength++;
      flags[id] = 2;
    }
  }

  private static void addEntryPlain(int id, int blinkPattern, int durationMs) {
    addEntry(id, blinkPattern, durationMs, false);
  }

  /**
   * entryOffsets holds an (x, y) draw offset per entry in 24.8; plunger entry 10 uses indices 20
   * and 21.
   */
  private static void shiftPosition(int entryId, int dotX, int dotY) {
    entryOffsets[(entryId) * 2] += dotX;
    entryOffsets[((entryId) * 2) + 1] += dotY;
  }

  private static void resetPosition(int entryId) {
    shiftPosition(entryId, -entryOffsets[(entryId) * 2], -entryOffsets[((entryId) * 2) + 1]);
  }

    private static void setBodySprite(int n, int t) { bodyIndex[2 + n * 5] = (short)t; }

    /**
     * segmentTable has 5 shorts per segment: vertex a, vertex b, normal x, normal y, flags. The
     * flags keep the tag in the high byte, bit 0 as enabled, 0xc0 as solid, and 0x80 as kicker
     * with its strength in 0x7e.
     */
    private static void disableSegments(int segmentGroup, int segmentTag)
    {
          for (int z = 0; z < groupOffsets[groupCount+segmentGroup]; z++)
          {
              if (segmentTable[groupOffsets[segmentGroup]+z*5+4]>>8 == segmentTag)
                segmentTable[groupOffsets[segmentGroup]+z*5+4] = (short)(segmentTable[groupOffsets[segmentGroup]+z*5+4]& ~1);
          }
    }

    private static void enableSegments(int segmentGroup, int segmentTag)
    {
          for (int z = 0; z < groupOffsets[groupCount+segmentGroup]; z++)
          {
              if (segmentTable[groupOffsets[segmentGroup]+z*5+4]>>8 == segmentTag)
                segmentTable[groupOffsets[segmentGroup]+z*5+4] = (short)(segmentTable[groupOffsets[segmentGroup]+z*5+4]|1);
          }
    }

    /**
     * This pushes free balls by 768..1279 in the nudge direction. The first nudge after tiltMeter
     * has run out sets it to 1024, and each further nudge adds 128 * (7 + streak); updateFrame
     * drains 1 per ms. Two quick nudges give 1024 + 1152 = 2176 > 2048, a tilt unless at least 128
     * ms passed between them. Above 1536 the player gets a warning.
     */
    private static void applyNudge(int dir)
    {
          int speed = 768+(nextRandom()>>22);
          int delt = (speed<<8)>>8;

          for (int i = 0; i < ballCount; i++)
          {
              if (ballHoldTimes[i]<0) {
                  if (dir == 0) balls[i*9+2]  -= delt;
                  else if (dir == 1) balls[i*9+2] += delt;
                  else if (dir == 2) balls[i*9+3] += delt;
                  else if (dir == 3) balls[i*9+3] -= delt;
              }
          }
          nudgeDirection = dir;
          nudgeTimer = 16;

          if (tiltMeter < 0)
          {
              nudgeStreak=1;
              tiltMeter = 1024;
          }
          else
          {
              nudgeStreak++;
              tiltMeter += 128*(7+nudgeStreak);
          }
              if (tilted) {
                  if (tiltMeter > 2048) tiltMeter = 2048;
                  return;
                  }
              // A tilt ends the running features, saves the player's slot, and blocks scoring and
              // lamps until the next ball.
              if (tiltMeter > 2048) {
                  addMessage(strings[127], 0);
                  stopStage();
                  tiltMeter = -1;
                  saveState();
                  tilted = true;
            }
            else if (tiltMeter > 1536)
              {
                addMessage(strings[128], 0);
            }
    }

    /**
     * This collects the crossings of the move with enabled segments. Only active groups whose box,
     * offset by groupPositions, the move touches are tested, and hits are sorted nearest first.
     * Hits on groups of the ball's layer then go to handleEvent in that order; a false result
     * stops with hitType -2. The first solid segment (flags & 0xc0) ends the walk and becomes the
     * hit, and hits beyond it fire no events. hitType -1 means no solid hit.
     */
    private static void findHits(int i, int fromX, int fromY, int toX, int toY)
    {
          hitListCount=0;
          for (int i6 = 0; i6 < groupCount; i6++)
          {
              int boundsIndex = i6*4;
              int positionIndex=i6*2;
              if (
              activeFlags[i6] && !(
              (fromX < boundsBuffer[boundsIndex]+groupPositions[positionIndex] && toX < boundsBuffer[boundsIndex]+groupPositions[positionIndex]) ||
              (fromX > boundsBuffer[boundsIndex+2]+groupPositions[positionIndex] && toX > boundsBuffer[boundsIndex+2]+groupPositions[positionIndex]) ||
              (fromY < boundsBuffer[boundsIndex+1]+groupPositions[positionIndex+1] && toY < boundsBuffer[boundsIndex+1]+groupPositions[positionIndex+1]) ||
              (fromY > boundsBuffer[boundsIndex+3]+groupPositions[positionIndex+1] && toY > boundsBuffer[boundsIndex+3]+groupPositions[positionIndex+1])
            ))
              {
                for (int z = 0; z < groupOffsets[groupCount+i6]; z++)
                {
                    if ((segmentTable[groupOffsets[i6] + z*5+4]&1)!=1) continue;
                    addHit(fromX, fromY, toX, toY, i6, z);
                }
            }
        }
        for (int k = 0; k < hitListCount; k++){
        if (groupLayers[hitList[k*3+1]] != balls[i*9+4]) continue;
        if (!handleEvent(i, hitList[k*3+1], segmentTable[groupOffsets[hitList[k*3+1]]+hitList[k*3+2]*5+4]>>8)) {
              hitType=-2;
              return;
            }
            if((segmentTable[groupOffsets[hitList[k*3+1]]+hitList[k*3+2]*5+4]&0xc0)!=0)
            {
                hitType=hitList[k*3];
                hitGroup=hitList[k*3+1];
                hitSegment=hitList[k*3+2];
                return;
          }
        }
    hitType=-1;
  }

    // Inserts the hit of the movement segment with segment z of group segmentGroupId into the hit list, sorted by distance.
    private static void addHit(int pathX1, int pathY1, int pathX2, int pathY2, int segmentGroupId, int z) {
        int segX1 = (vertexCoords[segmentTable[groupOffsets[segmentGroupId]+z*5]<<1]<<4)+groupPositions[segmentGroupId*2];
        int segY1 = (vertexCoords[(segmentTable[groupOffsets[segmentGroupId]+z*5]<<1)+1]<<4)+groupPositions[segmentGroupId*2+1];
        int segX2 = (vertexCoords[segmentTable[groupOffsets[segmentGroupId]+z*5+1]<<1]<<4)+groupPositions[segmentGroupId*2];
        int segY2 = (vertexCoords[(segmentTable[groupOffsets[segmentGroupId]+z*5+1]<<1)+1]<<4)+groupPositions[segmentGroupId*2+1];
        if (!segmentsIntersect(pathX1, pathY1, pathX2, pathY2, segX1, segY1, segX2, segY2)|| !intersectLines(hitPoint, pathX1, pathY1, pathX2, pathY2, segX1, segY1, segX2, segY2)) return;
        // The squared distance >> 8 is only used to order the hits. hitList holds 32 hits of 3
        // ints: distance, group, segment.
        int dist=(hitPoint[0]-pathX1)*(hitPoint[0]-pathX1)+(hitPoint[1]-pathY1)*(hitPoint[1]-pathY1)>>8;
        boolean inserted=false;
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
                hitList[k*3+1]=segmentGroupId;
                hitList[k*3+2]=z;
                inserted=true;
                break;
            }
          }
          if (!inserted) {
                hitList[hitListCount*3]=dist;
                hitList[hitListCount*3+1]=segmentGroupId;
                hitList[hitListCount*3+2]=z;
            }
            hitListCount++;
    }

  // Moves object i along its velocity scaled by elapsedMs, bouncing and sliding along the segments it hits.
  private static boolean moveObject(int i, int elapsedMs)
  {
    // This is the part of this frame's move still to do, out of 256. Each bounce uses up the part
    // the ball walked.
    int remainingStep = 256;
    while (remainingStep>0)
    {
      // Speed is in 24.8 fixed point per 64 ms at the full fraction of 256. Speed 2500 over 16 ms
      // moves 625, about 2.4 pixels.
      int moveX = (elapsedMs*balls[i*9+2]*remainingStep)>>14;
      int moveY = (elapsedMs*balls[i*9+3]*remainingStep)>>14;
      // Gravity adds 280 per 64 ms, so 16 ms adds 70 to the y speed. There is no gravity while the
      // ball sits on the plunger.
      int gravityStep = (elapsedMs*(ballOnPlunger>0?0:20*14  )*remainingStep)>>14;
      int stepLength;
      // With no movement left, only gravity applies.
      if ((stepLength=isqrt((moveX*moveX+moveY*moveY)>>8))==0)
      {
        balls[i*9+3]+=gravityStep;
        return true;
      }
    findHits(i, balls[i*9], balls[i*9+1], balls[i*9]+moveX, balls[i*9+1]+moveY);
      if (hitType<0)
      {
        if (hitType==-1)
        {
          balls[i*9]+=moveX;
          balls[i*9+1]+=moveY;
          balls[i*9+3]+=gravityStep;
          return true;
        }
        return false;
      }
      int normalX=segmentTable[groupOffsets[hitGroup]+hitSegment*5+2];
      int normalY=segmentTable[groupOffsets[hitGroup]+hitSegment*5+3];
      int dot;
      // A positive dot product with the normal means the ball is moving away from the segment, so
      // it gets no bounce.
      if ((dot=normalX*balls[i*9+2]+normalY*balls[i*9+3]>>6)>0)
      {
        balls[i*9+3]+=gravityStep;
        return true;
      }
      // For normals of length 16384, this removes 1.25 times the speed along the normal, so a
      // quarter of that component is reflected back.
      int bounceX=((((dot>>6)*(normalX>>6))>>10)*320)>>8;
      int bounceY=((((dot>>6)*(normalY>>6))>>10)*320)>>8;
      balls[i*9+2]-=bounceX;
     balls[i*9+3]-=bounceY;
     // A kicker segment adds 216 * (flags & 0x7e) / 4 plus 0..255 along its normal. Flags 0x40
     // give 3456 plus the random part.
     if ((segmentTable[groupOffsets[hitGroup]+hitSegment*5+4]&0x80)!=0)
      {
        int kick=216*(segmentTable[groupOffsets[hitGroup]+hitSegment*5+4]&0x7e)  >>2;
        kick+=(nextRandom()>>23);
        balls[i*9+2]+=((kick*normalX)>>6>>8);
        balls[i*9+3]+=((kick*normalY)>>6>>8);
      }
      int dirX=(moveX<<8)/stepLength;
      int dirY=(moveY<<8)/stepLength;
      int walkX=balls[i*9];
      int walkY=balls[i*9+1];
      int hitX1=(vertexCoords[segmentTable[groupOffsets[hitGroup]+hitSegment*5]<<1]<<4)+0+groupPositions[hitGroup*2];
      int hitY1=(vertexCoords[(segmentTable[groupOffsets[hitGroup]+hitSegment*5]<<1)+1]<<4)+0+groupPositions[hitGroup*2+1];
      int hitX2=(vertexCoords[segmentTable[groupOffsets[hitGroup]+hitSegment*5+1]<<1]<<4)+0+groupPositions[hitGroup*2];
      int hitY2=(vertexCoords[(segmentTable[groupOffsets[hitGroup]+hitSegment*5+1]<<1)+1]<<4)+0+groupPositions[hitGroup*2+1];
      if (intersectLines(hitPoint, hitX1,hitY1,hitX2,hitY2, balls[i*9], balls[i*9+1], balls[i*9]+moveX, balls[i*9+1]+moveY))
      {
          maybeDrawSparks(hitPoint[0], hitPoint[1]);
      }
      int walked = 0;
      // The ball walks in unit-vector steps (256 = 1 px) until it is past the segment line, then
      // backs off two steps so it rests on the near side.
      if ((normalX*dirX+normalY*dirY)<=0  )
      {
      do
      {
        walkX+=dirX;
        walkY+=dirY;
        walked+=256;
      }
      while (crossFromPoint(hitX1,hitY1,hitX2,hitY2, walkX,walkY)>=0);
      walkX-=dirX<<1;
     walkY-=dirY<<1;
      }
      balls[i*9]=walkX;
      balls[i*9+1]=walkY;
      // The +1 makes sure each pass uses up part of the move, so the loop always ends.
      remainingStep-=((walked<<8)/stepLength+1);
    }
    return true;
  }

  /**
   * The test checks box overlap in x and y first, then a one-sided crossing. The move must start
   * strictly on the positive side of the segment and end on or past it, so a segment only stops
   * balls coming from that side.
   */
  private static boolean segmentsIntersect(int moveX1, int moveY1, int moveX2,int moveY2,int lineX1,int lineY1,int lineX2,int lineY2)
  {
    if (moveX2-moveX1>=0)
    {
      if (lineX2-lineX1>=0)
      {
        if ((lineX2<moveX1)||(lineX1>moveX2))
          return false;
      }
      else if ((lineX1<moveX1)||(lineX2>moveX2))
        return false;
    }
   else if (lineX2-lineX1>=0)
    {
     if ((lineX2<moveX2)||(lineX1>moveX1))
        return false;
    }
    else if ((lineX1<moveX2)||(lineX2>moveX1))
      return false;
    if (moveY2-moveY1>=0)
    {
      if (lineY2-lineY1>=0)
      {
        if ((lineY2<moveY1)||(lineY1>moveY2))
        return false;
      }
      else if ((lineY1<moveY1)||(lineY2>moveY2))
        return false;
    }
    else if (lineY2-lineY1>=0)
    {
      if ((lineY2<moveY2)||(lineY1>moveY1))
      return false;
    }
  else if ((lineY1<moveY2)||(lineY2>moveY1))
      return false;
    boolean crosses = false;
    if ((crossFromPoint(lineX1,lineY1,lineX2,lineY2, moveX1,moveY1)>0)&&(crossFromPoint(lineX1,lineY1,lineX2,lineY2,  moveX2,moveY2)<=0)&&(crossFromPoint(moveX1,moveY1,moveX2,moveY2,  lineX2,lineY2)>=0)&&(crossFromPoint(moveX1,moveY1,moveX2,moveY2,  lineX1,lineY1)<=0))  crosses = true;
    return crosses;
  }

  // Cross product of the vectors from the point (pointX, pointY) to both ends of the segment.
  private static int crossFromPoint(int edgeX1,int edgeY1,int edgeX2,int edgeY2, int pointX,int pointY)
  {
    return (pointX-edgeX1)*(pointY-edgeY2) - (pointX-edgeX2)*(pointY-edgeY1);
  }

  private static void addObject(int z, int x, int y, int dx, int dy, int holdTime, boolean hideWhileHeld) {
        addObjectTyped(z, x, y, dx, dy, holdTime, hideWhileHeld, -1);
    }

    private static void addObjectTyped(int z, int x, int y, int dx, int dy, int holdTime, boolean hideWhileHeld, int releaseSound) {
        addObjectFull(z, x, y, dx, dy, holdTime, hideWhileHeld, releaseSound, false);
    }

    /**
     * This puts object z at x, y with speed dx, dy and holds it for holdTime ms. Flag bit 1 hides
     * it until the last 200 ms of the hold; bit 2 counts the hold in raw frameDelta. releaseSound
     * plays when the hold ends.
     */
    private static void addObjectFull(int z, int x, int y, int dx, int dy, int holdTime, boolean hideWhileHeld, int releaseSound, boolean extraFlag) {
        balls[z*9]   = x;
        balls[z*9+1] = y;
        balls[z*9+2] = dx;
        balls[z*9+3] = dy;
        ballHoldTimes[z]  = holdTime;
        releaseSounds[z]    = releaseSound;
        ballHoldFlags[z] = 0;
        if (hideWhileHeld)       ballHoldFlags[z] |= 1;
        if (extraFlag)  ballHoldFlags[z] |= 2;
    }

    private static void resetLaunch() {
        launchCount=0;
        ballOnPlunger=1;
        plungerPulling=false;
        launchReady=false;
        resetPlungerPull();
    }

    /**
     * The pull grows by 8 per ms up to 8400 (1050 ms) and moves plunger entry 10 down by that
     * amount. A ball right of 232 px, below the plunger top and not rising, snaps onto it.
     */
    private static void updatePlunger(int delta) {
        if (plungerPulling){
            plungerPull+=delta<<3;
            if (plungerPull>8400) plungerPull=8400;
            resetPosition(10);
            shiftPosition(10, 0, plungerPull);
        }
        else resetPlungerPull();

        int pullOffset = entryOffsets[21];
        // bodyIndex[54] = bodyIndex[2 + 10 * 5 + 2] is entry 10's y. The value used is 10 pixels
        // above it, in 24.8.
        int y = (((bodyIndex[56-2]-10)<<8)<<8)/256;
        y += pullOffset;
        if (ballOnPlunger==0 && balls[0]>(232<<8) && balls[1]>y && balls[3]>= 0) {
            ballOnPlunger=1;
            balls[2]=0;
            balls[3]=0;
        }
        if (ballOnPlunger == 1) {
            balls[1]=y;
            balls[2]=0;
            balls[3]=0;
            }
    }

    private static void resetPlungerPull() {
            launchSpeed = 0;
            plungerPull=0;
            resetPosition(10);
    }

    private static void startPlungerPull() {
        plungerPulling = true;
        if (gameState != 2) {
            gameState=2;
        }
    }

    private static void releasePlunger(int stringIndex, int launchSound) {

        if (!plungerPulling) return;
        int pullDistance = entryOffsets[21];
        int y = bodyIndex[56-2];
        y=(y-10)<<8;
        y = ((y<<8)/256);
        // Launch speed is pull * 11500 / 8400 + 500: a full pull gives 12000 upwards, a half pull
        // (4200) gives 6250.
        if (balls[0]>(232<<8) && balls[1]>y) {
            launchSpeed = pullDistance*11500/8400;
            launchSpeed += 500;
            balls[3] = -launchSpeed;
            launchReady=false;
         }
        if (launchCount==0) {
            if (attemptCount == 3) {
                if (stringIndex != -1) {
                   showMessage(strings[stringIndex]);
                }

            } else
                if (stringIndex != -1) {
                    showMessage(String.valueOf(playerScore));
            }
        }

        if (launchCount==0) {
            stopAllGroups();
            if (launchSound!=-1) playSound(launchSound, 0xa0, 1);
        }
        launchCount++;
        plungerPulling=false;
        ballOnPlunger=0;
    }

    /**
     * One-time table setup: sprites, the table from b0 (5292 bytes at 2787), the flipper units and
     * their quads, the message queue and the game data.
     */
    private static void initPlayfield() {

        levelWidth  = 256;
        levelHeight = 464;
        mapWidth   = 256;
        boardHeight  = 464;
        recordTableId = 0;
        checkpointTime  = -1;
        activeBody  = -1;
        nudgeDirection = 0;
        tiltMeter = -1;
        nudgeTimer = -1;
        nudgeStreak=0;
        tilted=false;
        startIntro();
        loadSprite(10);
        loadSprite(11);
        loadFrameData(loadShortBlock(0, 2787, 5292, null));
        loadSpriteTables();
        playerScores = new int[8];
        counters = new int[2];
        saveData = new byte[148];
        ballHoldTimes = new int[10];
        ballHoldFlags = new byte[10];
        releaseSounds = new int[10];
        hitList = new int[96];
        // balls holds 10 objects of 9 ints: x, y, speed x, speed y, layer, and at 6..8 the time
        // and position the camera falls back to.
        balls = new int[90];
        hitPoint = new int[2];
        lookupTable = new int[256];

        for (int i1 = 2; i1 < spriteIds.length; i1++)
            loadSprite(spriteIds[i1]);
        activeFlags  = new boolean[groupCount];
        unitStates = new byte[4];
        flags  = new byte[221];
        unitModes = new byte[4];
        buildBoundingBoxes();
        resetMessages();
        initGame();
    }

    /**
     * Each entry's lit state comes from bit 0 of its flags short. All segments are enabled and all
     * offsets cleared.
     */
    private static void resetLevel() {
        for (int i = 0; i < 37; i++)
        activeFlags[i] = true;
        for (int i = 0; i < 221; i++)
        flags[i] = (byte)((bodyIndex[2+i*5+4]&1)==1 ? 1 : 0);
        for (int i = 0; i < 4; i++)
        resetUnit(i);
        for (int i = 0; i < groupCount; i++)
        for (int z = 0; z < groupOffsets[groupCount+i]; z++)
            segmentTable[groupOffsets[i]+z*5+4] |= 1;
        for (int i = 0; i < 74; i++)
            groupPositions[i]=0;
        for (int i = 0; i < 442; i++)
            entryOffsets[i]=0;
        entryListLength = 0;
        ballHoldTimes[0]  = -1;
        ballCount  = 1;
        for (int i = 0; i < 4; i++)
            resetUnit(i);
        tilted=false;
    }

    /**
     * This reads a lamp range as bits, with the first lamp as the highest bit and a steady lit
     * lamp as 1.
     */
    private static int readCode(int rangeId) {
        int codeValue = 0;
        int i1 = rangeBounds[rangeId*2];
        int ry = rangeBounds[rangeId*2+1];
        int dy;
        if (i1<ry) {dy=1; }
        else {dy=-1; i1 = ry; }
        for (int i = 0; i < codeLength(rangeId); i++) {
            codeValue <<= 1;
            if (flags[i1] == 1 && (flags[i1]&2)!= 2) codeValue|=1;
            i1+=dy;
        }
        return codeValue;
    }

    /**
     * This is the inverse of readCode: a set bit shows the lamp, a clear bit hides it.
     */
    private static void writeCode(int rangeId, int code) {
        int i1 = rangeBounds[rangeId*2];
        int ry = rangeBounds[rangeId*2+1];
        int dy;
        if (i1<ry) {dy=1; }
        else {dy=-1; i1 = ry; }
        int bit = codeLength(rangeId)-1;
        for (int i = 0; i < codeLength(rangeId); i++) {
            if (((code>>bit)&1)==1)
            showEntry(i1);
        else
            hideEntry(i1);
        bit--;
        i1+=dy;
    }
    }

    /**
     * This works like writeCode, but set bits blink with blinkPattern for durationMs. litAfterMode
     * 0 ends dark, 1 ends lit, and 2 ends as the lamp was.
     */
    private static void writeCodeTiles(int rangeId, int code, int blinkPattern, int durationMs, int litAfterMode) {
        int i1 = rangeBounds[rangeId*2];
        int ry = rangeBounds[rangeId*2+1];
        int dy;
        if (i1<ry) {dy=1;   }
        else {dy=-1; i1 = ry;  }
        int bit = codeLength(rangeId)-1;
        for (int i = 0; i < codeLength(rangeId); i++) {
            if (((code>>bit)&1)==1) {
                if (durationMs==4194303) {
                    addEntryPlain(i1,blinkPattern,4194303);
                } else if (litAfterMode==0) {
                    addEntry(i1,blinkPattern,durationMs,false);
                } else if (litAfterMode==1) {
                    addEntry(i1,blinkPattern,durationMs,true);
                } else if (litAfterMode==2 && flags[i1] == 1) {
                    addEntry(i1,blinkPattern,durationMs,true);
                } else if (litAfterMode==2 && flags[i1] != 1) {
                    addEntry(i1,blinkPattern,durationMs,false);
                }
            }
            else
                hideEntry(i1);
            bit--;
            i1+=dy;
        }
    }

    private static void readLevelRow(int rangeId) {
       try {
            byte litCount = dataIn.readByte();
            int i1 = rangeBounds[rangeId*2];
            int ry = rangeBounds[rangeId*2+1];
            int dy;
            if (ry>i1) {dy=1;   }
            else {dy=-1;  }
            int i = 0;
            for (i1=i1; i < codeLength(rangeId); i++) {
                if (i < litCount)
                    showEntry(i1);
                else
                    hideEntry(i1);
                i1+=dy;
            }
    } catch (Exception e) {}
    }

    private static void writeByteValue(int rangeId) {
       try {
           int litCount = countCellsOfState(rangeId, 1);
           dataOut.writeByte(litCount);

    } catch (Exception e) {}
        }

    /**
     * Ranges are entry ids [a, b] in either order, so the length is |b - a| + 1.
     */
    private static int codeLength(int rangeId) {
        int i1 = rangeBounds[rangeId*2];
        int ry = rangeBounds[rangeId*2+1];
        return absoluteValue(ry - i1)+1;
    }

    private static void placeTile(int rangeId, int firstPattern, int patternStep) {
        placeTileRange(rangeId,firstPattern,patternStep,4194303,0);
    }

    private static void placeTileRange(int range, int firstPattern, int patternStep, int durationMs, int litAfterMode) {
        blinkRange(range, firstPattern, patternStep, -1, durationMs, litAfterMode);
    }

	/**
	 * This blinks every lamp of the range. The pattern number starts at index and moves by dir for
	 * each lamp.
	 */
	private static void blinkRange(int ofs, int index, int dir, int wrapLength, int durationMs, int litAfterMode) {
		int a = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int start = index;

		int entryDir = b > a ? 1 : -1;

		for (int i = 0; i < codeLength(ofs); i += 1) {
			if (durationMs == 4194303) {
				addEntryPlain(a, index, 4194303);
			} else if (litAfterMode == 0) {
				addEntry(a, index, durationMs, false);
			} else if (litAfterMode == 1) {
				addEntry(a, index, durationMs, true);
			} else if (litAfterMode == 2 && flags[a] == 1) {
				addEntry(a, index, durationMs, true);
			} else {
				addEntry(a, index, durationMs, false);
			}

			index += dir;

			if (wrapLength > 0) {
				if (dir != 0) {
					if (absoluteValue(index - start) >= wrapLength) {
						index -= (wrapLength + 1) * dir;
					}
				}
			}

			a += entryDir;
		}
	}

	/**
	 * Going from the first lamp, this turns the first dark or blinking one steady. It returns
	 * whether the row is then all lit.
	 */
	private static boolean lightNextCell(int range) {
		int k = rangeBounds[range * 2];
		int b = rangeBounds[range * 2 + 1];

		int dir = b > k ? 1 : -1;

		for (int j = 0; j < codeLength(range); j += 1) {
			if (flags[k] == 0 || (flags[k] & 2) == 2) {
				showEntry(k);
				break;
			}

			k += dir;
		}

		return allCellsMatch(range, 1);
	}

	private static boolean placeItem(int ofs, int index, int durationMs, boolean highlight) {
		return tryPlaceItem(ofs, index, durationMs, highlight, true);
	}

	/**
	 * This starts blinking the first dark lamp, or a blinking one too when takeBlinking is set. It
	 * returns whether all lamps are lit or blinking.
	 */
	private static boolean tryPlaceItem(int ofs, int index, int durationMs, boolean highlight, boolean takeBlinking) {
		int a = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int i = a;

		int dir = b > a ? 1 : -1;

		for (int j = 0; j < codeLength(ofs); j += 1) {
			if (takeBlinking) {
				if (flags[i] == 0 || (flags[i] & 2) == 2) {
					if (durationMs == 4194303) {
						addEntryPlain(i, index, 4194303);
					} else {
						addEntry(i, index, durationMs, highlight);
					}
					break;
				}
			} else {
				if (flags[i] == 0) {
					if (durationMs == 4194303) {
						addEntryPlain(i, index, 4194303);
					} else {
						addEntry(i, index, durationMs, highlight);
					}
					break;
				}
			}

			i += dir;
		}

		return allCellsMatch(ofs, 3);
	}

	/**
	 * This rotates the lamp states one place: -1 moves each state to the lower id and wraps the
	 * first to the last. It is refused while any lamp blinks.
	 */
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

	/**
	 * State 0 or 1 counts steady dark or lit lamps, 2 counts blinking ones, and 3 counts lit or
	 * blinking ones.
	 */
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

	private static void flagRange(int ofs, int litState) {
		int j = rangeBounds[ofs * 2];
		int b = rangeBounds[ofs * 2 + 1];

		int dir = b > j ? 1 : -1;

		for (int l = 0; l < codeLength(ofs); l += 1) {
			if (litState == 1) {
				showEntry(j);
			} else {
				hideEntry(j);
			}

			j += dir;
		}
	}

	private static boolean allCellsMatch(int ofs, int state) {
		if (countCellsOfState(ofs, state) == codeLength(ofs)) {
			return true;
		}

		return false;
	}

	/**
	 * rotationAngle 69120 is 270 degrees in 24.8 for the attract camera. A new game starts fresh
	 * with the tour (state 1500); a continued one restores its slot and waits for a key.
	 */
	private static void initNewGame() {
		initSinTableAndReset();

		rotationAngle = 69120;
		clockMs = lastInputTick = 0;

		resumeGame();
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

	/**
	 * Keys during play: the pause key opens the menu, keys scroll or advance on result screens,
	 * key 131093 starts play from the tour or the launch wait, and keys 99 and 101 (digits 1 and
	 * 3) raise the left and right flippers.
	 */
	private static void handleInput(int keys) {
		if (gameState == 4) {
			clearMessages();
			gameState = nextGameState;
		}

		if (isKeyInSet(keys, 43)) {
			openPauseMenu();
			return;
		}

		int i;
		if (gameState == 5 || gameState == 6) {
			if (isKeyInSet(keys, 131103)) {
				scrollText(4);
				return;
			}

			if (isKeyInSet(keys, 131105)) {
				scrollText(2);
				return;
			}

			if (isKeyInSet(keys, 327690)) {
				resetKeys();

				if (gameState == 5) {
					gameState = 6;

					showRoundResults();

					i = 0;

					for (int j = 0; j < playerCount; j += 1) {
						if (recordTable[0] == playerScores[j]) {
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

		if (isKeyInSet(keys, 99) && !frozen && !tilted) {
			i = 0;

			for (int k = 2; k < unitGroups[0] + 2; k += 1) {
				if (updateUnit(unitGroups[k])) {
					i = 1;
				}
			}

			// lastInputTick packs clock << 1 | hit. The flipper sound plays once 500 ms have
			// passed since the last one, or at once when this press hits a ball and the last did
			// not.
			if (clockMs - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | clockMs << 1;
				playFlipperSound(i != 0);
			}
		}

		if (isKeyInSet(keys, 101) && !frozen && !tilted) {
			i = 0;

			for (int l = 2 + unitGroups[0]; l < 2 + unitGroups[0] + unitGroups[1]; l += 1) {
				if (updateUnit(unitGroups[l])) {
					i = 1;
				}
			}

			if (clockMs - (lastInputTick >> 1) > 500 || i != 0 && (lastInputTick & 1) == 0) {
				lastInputTick = i | clockMs << 1;
				playFlipperSound(i != 0);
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

	/**
	 * gameState values: 1 waits for a start key, 2 is play, 3 shows the end-of-ball message, 4 is
	 * frozen after the menu until a key, 5 and 6 are the final scores and the high scores, and
	 * 1500 is the attract tour.
	 */
	private static boolean updateFrame() {
		int delta = GameScreen.frameDelta;
		// Frame time is clamped to 1..100 ms, so after a long stall balls move at most 100 ms
		// worth.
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
				for (int i = 0; i < ballCount; i += 1) {
					// A held ball counts down and its release sound plays on the frame the hold
					// ends. Free balls move, and a hold that reached 0 keeps counting below it.
					if (ballHoldTimes[i] > 0) {
						if ((ballHoldFlags[i] & 2) != 0) {
							ballHoldTimes[i] -= GameScreen.frameDelta;
						} else {
							ballHoldTimes[i] -= delta;
						}

						if (ballHoldTimes[i] <= 0) {
							if (releaseSounds[i] >= 0) {
								playSound(releaseSounds[i], 128, 1);
							}
						}
					} else {
						if (ballHoldTimes[i] >= 0) {
							if ((ballHoldFlags[i] & 2) != 0) {
								ballHoldTimes[i] -= GameScreen.frameDelta;
							} else {
								ballHoldTimes[i] -= delta;
							}
						}

						int k = ballCount;

						moveObject(i, delta);

						// moveObject may drain and remove this ball, which shifts the next one
						// into slot i.
						if (ballCount < k) {
							i -= 1;
						}
					}
				}

				updateSprites(delta);

				// Units marked 2 still had a ball inside when lowered; they are retried each
				// frame.
				for (int j = 0; j < 4; j += 1) {
					if (unitStates[j] == 2) {
						resetUnit(j);
					}
				}
			} else {
				timeLeft -= delta;
				if (timeLeft <= 0) {
					resumeGame();
				}
			}

			if (roundFinished) {
				gameState = 3;
				clearMessages();
				showResults();
			}

			updateCamera(delta);

			if (nudgeTimer >= 0) {
				nudgeTimer -= (delta >> 5) + 1;
			}

			if (tiltMeter >= 0) {
				tiltMeter -= delta;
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

		repaintNeeded = true;

		return !exitFlag;
	}

	/**
	 * This stores the score, then uses an extra ball or passes to the next player; after the last
	 * player attemptCount drops. While attemptCount is still 3 (the first round), the next player
	 * starts fresh; later players get their saved slot. At 0 the scores go to the high-score table
	 * and the saved continue is deleted.
	 */
	private static void advanceRound() {
		roundFinished = false;

		if (!tilted) {
			saveState();
		}

		playerScores[currentIndex] = playerScore;

		boolean wrapped = false;
		if (extraBalls-- <= 0) {
			currentIndex += 1;

			if (currentIndex >= playerCount) {
				currentIndex = 0;
				attemptCount -= 1;
			}

			extraBalls = 0;

			if (attemptCount == 3) {
				wrapped = true;
			}
		}

		if (attemptCount <= 0) {
			for (int j = 0; j < playerCount; j += 1) {
				insertRecord(recordTableId, playerNames[j], playerScores[j], 0, 0, null);
			}

			resetSave();
			// headerShorts[387] = 329 + 4 * 14 + 2 is the state of menu item 14: 2 hides it and 0
			// shows it (see saveAllData).
			headerShorts[387] = 2;

			gameState = 5;
			showRoundResults();

			return;
		}

		resetLevel();
		loadState(wrapped);
		saveAllData();

		playerScore = playerScores[currentIndex];

		startTableMusic();
	}

	/**
	 * Insertion sort of the players by score, highest first.
	 */
	private static void showRoundResults() {
		byte[] order = new byte[playerCount];

		int extra = 0;

		for (int i = 0; i < playerCount; i += 1) {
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

			for (int i = 0; i < playerCount; i += 1) {
				byte rank = order[i];

				String s1 = new StringBuffer().append(i + 1).toString();
				String s2 = new StringBuffer().append(playerScores[rank]).toString();
				String[] replacements = {s1, playerNames[rank], s2};

				sb.append(replacePlaceholders(strings[58], replacements));

				if (i + 1 < playerCount) {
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
				String s1 = new StringBuffer().append(recordTable[i + 10]).toString();
				String s2 = new StringBuffer().append(recordTable[i]).toString();
				String[] replacements = {s1, recordTexts[i], s2};

				for (int j = 0; j < playerCount; j += 1) {
					if (recordTexts[i].equals(playerNames[j])) {
						if (recordTable[i] == playerScores[j]) {
							found = true;
							// Char 24 makes layoutWrappedText highlight this entry.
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

		// This scrolls so that the first entry of this game is in view.
		for (; extra > 0; extra -= 1) {
			scrollText(2);
		}
	}

	private static void updateSprites(int delta) {
		// Each animated cell is packed into two ints: cell, elapsed time and frame in the first;
		// removal flag, animation id and remaining time in the second.
		for (int i = 0; i < entryListLength; i += 1) {
			// entryList and animatedCells are the same array (see loadFrameData).
			int slot = animatedCells[i << 1] >> 20;
			int patternId = animatedCells[(i << 1) + 1] >> 22 & 255;
			int stepElapsed = animatedCells[i << 1] >> 6 & 16383;
			int stepIndex = animatedCells[i << 1] & 63;
			int remaining = animatedCells[(i << 1) + 1] & 4194303;
			boolean remove = false;
			if ((animatedCells[(i << 1) + 1] & Integer.MIN_VALUE) != 0) {
				remove = true;
			}

			int patternBits = blinkPatterns[(patternId << 1) + 1];
			int stepCount = blinkPatterns[patternId << 1] & 63;
			int stepMs = blinkPatterns[patternId << 1] >> 6;

			// A remaining time of 4194303 never counts down.
			if (remaining >= 4194303 || (remaining -= delta) >= 0) {
				for (stepElapsed += delta; stepElapsed >= stepMs; stepElapsed -= stepMs) {
					stepIndex += 1;
				}

				// This reduces stepIndex modulo stepCount.
				for (; stepIndex >= stepCount; stepIndex -= stepCount) {
				}

				// blinkPatterns[2p] packs the step count (low 6 bits) and the step ms; [2p + 1] is
				// a bit mask with step 0 on its top bit. A set bit gives flags 3 (blinking, lit),
				// otherwise 2.
				flags[slot] = (byte) (((patternBits & 1L << stepCount - 1 - stepIndex) <= 0L ? 0 : 1) + 2);

				animatedCells[i << 1] = slot << 20 | stepElapsed << 6 | stepIndex;
				animatedCells[(i << 1) + 1] = (remove ? Integer.MIN_VALUE : 0) | patternId << 22 | remaining;
			} else {
				// When the time is up, bit 31 (litAfter) leaves the entry lit, otherwise dark.
				// Either call removes entry i and shifts the rest down, hence i -= 1.
				if (remove) {
					showEntry(slot);
				} else {
					hideEntry(slot);
				}

				i -= 1;
			}
		}
	}

	/**
	 * The camera follows the ball, or, once the ball has stayed within 3 px for a second, its
	 * lowest recent point (balls[6..8], kept by renderFrame). It clamps to the table and eases
	 * towards the target.
	 */
	private static void updateCamera(int delta) {
		int tx;
		int ty;

		if (cameraFixed) {
			tx = GameScreen.cameraX;
			ty = GameScreen.cameraY;
		} else {
			if (clockMs - balls[6] > 1000) {
				tx = 256 * balls[7] >> 8;
				ty = 256 * balls[8] >> 8;
			} else {
				tx = 256 * balls[0] >> 8;
				ty = 256 * balls[1] >> 8;
			}
		}

		if (!cameraFixed || allowScroll) {
			if (240 > mapWidth) {
				if (-((tx >> 8) - mapOriginX) + mapWidth > 120) {
					tx = mapOriginX + mapWidth - 120 << 8;
				} else {
					if (120 - ((tx >> 8) - mapOriginX) < 0) {
						tx = 120 + mapOriginX << 8;
					}
				}
			} else {
				if (240 < mapWidth) {
					if (-((tx >> 8) - mapOriginX) + mapWidth < 120) {
						tx = mapOriginX + mapWidth - 120 << 8;
					} else {
						if (120 - ((tx >> 8) - mapOriginX) > 0) {
							tx = 120 + mapOriginX << 8;
						}
					}
				}
			}

			if (320 - (getFontHeight(8192) + 4) > boardHeight) {
				if (-((ty >> 8) - mapOriginY) + boardHeight > 320 - (getFontHeight(8192) + 4) >> 1) {
					ty = mapOriginY + boardHeight - (320 - (getFontHeight(8192) + 4) >> 1) << 8;
				} else {
					if ((320 - (getFontHeight(8192) + 4) >> 1) - ((ty >> 8) - mapOriginY) < 0) {
						ty = (320 - (getFontHeight(8192) + 4) >> 1) + mapOriginY << 8;
					}
				}
			} else {
				if (320 - (getFontHeight(8192) + 4) < boardHeight) {
					if (-((ty >> 8) - mapOriginY) + boardHeight < 320 - (getFontHeight(8192) + 4) >> 1) {
						ty = mapOriginY + boardHeight - (320 - (getFontHeight(8192) + 4) >> 1) << 8;
					} else {
						if ((320 - (getFontHeight(8192) + 4) >> 1) - ((ty >> 8) - mapOriginY) > 0) {
							ty = (320 - (getFontHeight(8192) + 4) >> 1) + mapOriginY << 8;
						}
					}
				}
			}

			GameScreen.cameraX = tx;
			GameScreen.cameraY = ty;
		}

		if (cameraSnap) {
			if (gameState == 1500) {
				// In the attract tour, x swings across the table at twice the y rate with an ease.
				// rotationAngle is degrees in 24.8 and wraps at 360 << 8 = 92160.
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
				viewCenterX = 120 << 8;
				viewCenterX += (result + 16384 >> 7) * (mapWidth - 240);

				short sin2 = sinTable[rotationAngle >> 8];
				viewCenterY = 320 - (getFontHeight(8192) + 4) << 7;
				viewCenterY += (sin2 + 16384 >> 7) * (boardHeight - 320 + (getFontHeight(8192) + 4));

				rotationAngle += delta << 3;
				rotationAngle %= 92160;
			} else {
				viewCenterX = tx;
				viewCenterY = ty;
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
				viewCenterX = 120 << 8;
				viewCenterX += (result + 16384 >> 7) * (mapWidth - 240);

				final short sin2 = sinTable[rotationAngle >> 8];
				viewCenterY = 320 - (getFontHeight(8192) + 4) << 7;
				viewCenterY += (sin2 + 16384 >> 7) * (boardHeight - 320 + (getFontHeight(8192) + 4));

				rotationAngle += delta << 3;
				rotationAngle %= 92160;
			} else {
				// Each frame closes delta * 325 / 65536 of the gap: about 7.9 % at 16 ms.
				viewCenterX += ((tx - viewCenterX) * delta >> 8) * 325 >> 8;
				viewCenterY += ((ty - viewCenterY) * delta >> 8) * 325 >> 8;
			}
		}
	}

    private static void setMapOrigin(int x, int y) {
        mapOriginX = (x << 8) >> 8;
        mapOriginY = (y << 8) >> 8;
    }

    private static void setCurrentBody(int index) {
        if (activeBody == index) {
            return;
        }
        setMapOrigin(bodyOrigins[index * 2], bodyOrigins[index * 2 + 1]);
        activeBody = index;
    }

    private static void removeEntity(int index) {
        for (int j = index; j < ballCount - 1; j++) {
            balls[j * 9] = balls[(j + 1) * 9];
            balls[j * 9 + 1] = balls[(j + 1) * 9 + 1];
            balls[j * 9 + 2] = balls[(j + 1) * 9 + 2];
            balls[j * 9 + 3] = balls[(j + 1) * 9 + 3];
            balls[j * 9 + 4] = balls[(j + 1) * 9 + 4];
            ballHoldTimes[j] = ballHoldTimes[j + 1];
            ballHoldFlags[j] = ballHoldFlags[j + 1];
        }

        ballCount--;
    }

    private static void pauseGame() {
        frozen = true;
    }

    private static void resumeGame() {
        frozen = false;
    }

    private static void loadState(boolean startFresh) {
        try {
            if (startFresh) {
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

    /**
     * This writes the current player's slot at bytes 4 + 18 * currentIndex, at most 18 bytes.
     */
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

    /**
     * saveData is 148 bytes: player count, current player, attempts, extra balls, then eight
     * 18-byte slots (4 + 8 * 18 = 148). It is stored as "flicontinue" followed by the eight names
     * and scores.
     */
    private static void saveAllData() {
        try {
            saveData[0] = (byte) playerCount;
            saveData[1] = (byte) currentIndex;
            saveData[2] = (byte) attemptCount;
            saveData[3] = (byte) extraBalls;
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(saveData.length);
            for (int i = 0; i < saveData.length; i++) {
                dataOut.writeByte(saveData[i]);
            }
            for (int i = 0; i < 8; i++) {
                dataOut.writeUTF(playerNames[i]);
                dataOut.writeInt(playerScores[i]);
            }
            putCachedResource("flicontinue", byteOut.toByteArray());
            byteOut = null;
            dataOut = null;
            headerShorts[387] = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * Missing continue data hides menu item 14 (headerShorts[387] = 2).
     */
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
                playerCount = saveData[0];
                currentIndex = saveData[1];
                attemptCount = saveData[2];
                extraBalls = saveData[3];
                if (playerNames == null) {
                    playerNames = new String[8];
                }
                for (int i = 0; i < 8; i++) {
                    playerNames[i] = dataIn.readUTF();
                    playerScores[i] = dataIn.readInt();
                }
                byteIn = null;
                dataIn = null;
                headerShorts[387] = 0;
            } else {
                headerShorts[387] = 2;
            }
        } catch (Exception ex) {
        }
    }

    private static void resetSave() {
        removeCachedResource("flicontinue");
        headerShorts[387] = 2;
    }

    private static void loadCheckpoint() {
        checkpointTime = pngWritePos;
        loadAllData();
    }

    /**
     * Command 25 ends the game, 24 resumes and waits for a key (state 4), 14 continues the saved
     * game, and 29 starts a new game with chosenPlayerCount players and three balls each.
     */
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
            playerScore = playerScores[currentIndex];
            gameActive = true;
            exitRequested = true;
        }
        if (command == 29) {
            skipIntro = false;
            playerCount = chosenPlayerCount;
            currentIndex = 0;
            attemptCount = 3;
            extraBalls = 0;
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
                // Points within radius² 86 (about 9.3 px) are in the disc. Below radius² 10 the
                // sprite pixel is kept. The rest looks up the backdrop 4 * d² / 86 times further
                // out, clamped to the 38 x 38 grab. For example, x2 = 5, y2 = 0 gives 19 + 500 /
                // 86 = 24.
                if (distanceSqr > 86) {
                    shadeTable[i] = -1;
                } else if (distanceSqr < 10) {
                    shadeTable[i] = -2;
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
                    // Below radius² 26 the index is stored negated to mark the inner ring, which
                    // gets half the backdrop tint of the outer ring.
                    if (distanceSqr < 26) {
                        shadeTable[i] = (short) -shadeTable[i];
                    }
                }
                i++;
            }
        }
    }

    /**
     * This tints the 19 x 19 ball sprite with the backdrop under it, in 4444 ARGB. The inner ring
     * adds (backdrop - 7) / 4 per channel and the outer ring (backdrop - 7) / 2, clamped to 0..15.
     */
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
                // Near the screen edge the grab is replaced by 0x7777, which adds 7 - 7 = 0 to
                // each channel.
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
                        int innerRing = 0;
                        if (pixel < 0) {
                            pixel = (short) -pixel;
                            innerRing = 1;
                        }

                        int r, g, b;
                        if (innerRing != 0) {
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

    /**
     * The thread is created here but not started.
     */
    public GameScreen(MainMidlet midlet) {
        super(false);
        app = midlet;
        instance = this;

        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Result screens draw their text only after the wipe. The playfield is drawn below the message
     * strip: the inactive body first, then the active body's entries by layer 0..7, each layer
     * followed by its effects and the balls on it.
     */
    private static void renderFrame() {
        if (gameState == 5 || gameState == 6) {
            if (drawGameOverScreen()) {
                graphics.setColor(0xffffff);
                drawTextLines(textBoxFont, textLeft, textTop, lineIndex);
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
            drawLayerEffects(0x10000000, 0, 0);
            if (!overlayPassThrough) {
                return;
            }
        }
        int cameraX = (240 >> 1) - (viewCenterX >> 8);
        int cameraY = (320 - (getFontHeight(8192) + 4) >> 1) - (viewCenterY >> 8) + (getFontHeight(8192) + 4);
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
        if (240 >= mapWidth || 320 - (getFontHeight(8192) + 4) >= boardHeight) {
            graphics.setColor(0);
            graphics.fillRect(0, getFontHeight(8192) + 4, 240, 320 - (getFontHeight(8192) + 4));
        }
        setClipRect(0, getFontHeight(8192) + 4, 240, 320 - (getFontHeight(8192) + 4));
        if (nudgeTimer > 0) {
            // The nudge shake is 0..3 px, taken from the timer's low bits.
            int pulse = (nudgeTimer & 7) >> 1;
            if (nudgeDirection == 0) {
                cameraX += -pulse;
            } else if (nudgeDirection == 1) {
                cameraX += pulse;
            }
            if (nudgeDirection == 2) {
                cameraY += -pulse;
            } else if (nudgeDirection == 3) {
                cameraY += pulse;
            }
        }
        drawLayerEffects(-1, cameraX, cameraY);
        for (int bodyId = 0; bodyId >= 0; bodyId--) {
            if (bodyId == activeBody) {
                continue;
            }
            for (int i = bodyIndex[bodyId]; i < bodyIndex[bodyId] + bodyIndex[1 + bodyId]; i++) {
                if (bodyIndex[2 + i * 5] < 0 || (flags[i] & 1) != 1) {
                    continue;
                }
                int x = cameraX + bodyIndex[2 + i * 5 + 1] + (256 * entryOffsets[i * 2] >> 16);
                int y = cameraY + bodyIndex[2 + i * 5 + 2] + (256 * entryOffsets[i * 2 + 1] >> 16);
                if (x < 240 && y < 320 && x + getSpriteWidth(bodyIndex[2 + i * 5]) > 0 && y + getSpriteHeight(bodyIndex[2 + i * 5]) > 0) {
                    drawSprite(bodyIndex[2 + i * 5], x, y, Graphics.TOP | Graphics.LEFT, bodyIndex[2 + i * 5 + 3]);
                }
            }
        }
        int i = bodyIndex[activeBody];
        int zLayer;
        for (zLayer = 0; zLayer <= 7; zLayer++) {
            for (; i < bodyIndex[activeBody] + bodyIndex[activeBody + 1]; i++) {
                // Entries must be sorted by layer (flags short >> 1); the inner loop leaves at the
                // first entry of a higher layer.
                if (zLayer != bodyIndex[2 + i * 5 + 4] >> 1) {
                    break;
                }
                if (bodyIndex[2 + i * 5] < 0 || (flags[i] & 1) != 1) {
                    continue;
                }
                int x = cameraX + bodyIndex[2 + i * 5 + 1] + (256 * entryOffsets[i * 2] >> 16);
                int y = cameraY + bodyIndex[2 + i * 5 + 2] + (256 * entryOffsets[i * 2 + 1] >> 16);
                if (x < 240 && y < 320 && x + getSpriteWidth(bodyIndex[2 + i * 5]) > 0 && y + getSpriteHeight(bodyIndex[2 + i * 5]) > 0) {
                    drawSprite(bodyIndex[2 + i * 5], x, y, Graphics.TOP | Graphics.LEFT, bodyIndex[2 + i * 5 + 3]);
                }
            }
            drawLayerEffects(zLayer, cameraX, cameraY);
            if (gameState != 3 && gameState != 1500) {
                for (int j = 0; j < ballCount; j++) {
                    if (balls[j * 9 + 4] != zLayer) {
                        continue;
                    }
                    int spriteId = getBallSprite();
                    if (ballHoldTimes[j] < 200 || (ballHoldFlags[j] & 1) == 0) {
                        // a large jump resets the remembered position and its timestamp
                        if (absoluteValue(balls[j * 9] - balls[j * 9 + 7]) > 16 * 3 * 16
                                || absoluteValue(balls[j * 9 + 1] - balls[j * 9 + 8]) > 16 * 3 * 16
                                ) {
                            // 16 * 3 * 16 = 768 is 3 px in 24.8. Smaller moves only update the
                            // remembered point when it goes lower, and keep its time.
                            balls[j * 9 + 6] = clockMs;
                            balls[j * 9 + 7] = balls[j * 9];
                            balls[j * 9 + 8] = balls[j * 9 + 1];
                        } else if (balls[j * 9 + 1] > balls[j * 9 + 8]) {
                            balls[j * 9 + 7] = balls[j * 9];
                            balls[j * 9 + 8] = balls[j * 9 + 1];
                        }

                        int px, py;
                        // When the remembered point is older than 1000 ms, the ball is drawn
                        // there.
                        if (clockMs - balls[j * 9 + 6] > 50 * 20) {
                            px = balls[j * 9 + 7];
                            py = balls[j * 9 + 8];
                        } else {
                            px = balls[j * 9];
                            py = balls[j * 9 + 1];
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
        bodyOrigins = nextTableShorts(table);
        rangeBounds = nextTableShorts(table);
        vertexTable = vertexCoords = nextTableShorts(table);
        groupLayers = nextTableShorts(table);
        short[] counts = nextTableShorts(table);
        segmentTable = nextTableShorts(table);

        groupCount = counts.length;
        groupOffsets = new int[groupCount * 2];
        boundsBuffer = new int[groupCount * 4];
        int offset = 0;
        for (int g = 0; g < groupCount; g++) {
            groupOffsets[g] = offset;
            groupOffsets[groupCount + g] = counts[g];
            for (int z = 0; z < counts[g] * 2; z++) {
                int v = segmentTable[offset + (z >> 1) * 5 + (z & 1)] << 1;
                int x = vertexCoords[v] << 4;
                int y = vertexCoords[v + 1] << 4;
                if (z == 0 || x < boundsBuffer[g * 4]) boundsBuffer[g * 4] = x;
                if (z == 0 || y < boundsBuffer[g * 4 + 1]) boundsBuffer[g * 4 + 1] = y;
                if (z == 0 || x > boundsBuffer[g * 4 + 2]) boundsBuffer[g * 4 + 2] = x;
                if (z == 0 || y > boundsBuffer[g * 4 + 3]) boundsBuffer[g * 4 + 3] = y;
            }
            offset += counts[g] * 5;
        }

        groupPositions = new int[groupCount * 2];
        entryOffsets = new int[((bodyIndex.length - 2) / 5) * 2];
        entryList = animatedCells = new int[128 * 2];
        unitSides = new byte[4];
    }

    // Reads the flipper units, their velocity profile, side and key lists, the blink
    // patterns and the sprite sheets of the table from b0 at 8178.
    private static void loadSpriteTables() {
        byte[] head = loadByteBlock(0, 8178, 2, null);
        int patterns = head[0] & 255;
        unitData = loadIntBlock(0, 8180, (2 + 4 * 9) * 4, null);
        kickProfile = loadByteBlock(0, 8332, 16, null);
        sideLists = loadByteBlock(0, 8348, 2 + 4, null);
        unitGroups = loadByteBlock(0, 8354, 2 + 4, null);
        blinkPatterns = loadIntBlock(0, 8360, patterns * 2 * 4, null);
        spriteIds = loadByteBlock(0, 8360 + patterns * 2 * 4, head[1] & 255, null);
    }

    // ---- In-game message queue: the one-line strip at the top of the screen
    // (0..getFontHeight(8192)+4, above the playfield clip). Queue = strip lines:
    // messageLines[i] text, messageTimes[i] ms to show it, messageStyles[i] style; head is index 0.
    // Style: -1 steady, 0 blinks the whole time, n > 0 blinks n times then stays.

    // Queues text with the default time (1450 ms per line); returns ms until it has been shown.
    private static int addMessage(String text, int style) {
        return addMessage(text, 1450, style);
    }

    // Queues text (split at '\n', wrapped to the strip) at time ms per line; returns wait + own time.
    private static int addMessage(String text, int time, int style) {
        if (messageTimes == null) resetMessages();
        int wait = -messageElapsed;
        for (int i = 0; i < messageCount; i++) wait += messageTimes[i];
        // Text equal to the last queued text is not queued again while anything is queued; its
        // wait is still returned.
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
                messageTimes[messageCount] = time;
                messageStyles[messageCount++] = style;
                wait += time;
            }
            if (end >= text.length()) break;
            // A break at a space or newline drops that character; a hard break inside a word keeps
            // it for the next line.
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
        messageElapsed = 0;
        messageText = null;
        blinkState = false;
        messageVisible = false;
        messagePending = true;
    }

    // Allocates the queue's tables and empties it (level start).
    private static void resetMessages() {
        messageTimes = new int[30];
        messageStyles = new int[30];
        clearMessages();
    }

    // Advances the head line by delta ms, sets its blink phase, and moves on when its time is up.
    private static void updateMessageTimer(int delta) {
        if (messageCount == 0) return;
        messageElapsed += delta;
        if (messageElapsed >= messageTimes[0]) {
            messageElapsed = 0;
            System.arraycopy(messageLines, 1, messageLines, 0, --messageCount);
            System.arraycopy(messageTimes, 1, messageTimes, 0, messageCount);
            System.arraycopy(messageStyles, 1, messageStyles, 0, messageCount);
            messageLines[messageCount] = null;
            if (messageCount == 0) messageText = null;
            messagePending = true;
        }
        int style = messageCount > 0 ? messageStyles[0] : -1;
        // Style n > 0 blinks for n * 400 ms in 200 ms phases (n = 3 gives three blinks over 1200
        // ms); style 0 blinks while shown, and -1 never blinks.
        blinkState = style >= 0 && (style == 0 || messageElapsed < style * 400) && (messageElapsed / 200 & 1) != 0;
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
        // For example, v = 100 << 8 (100.0) gives n = 100 << 16 and r = 10 << 8 (10.0). This is a
        // bit-by-bit integer square root of n.
        long n = (long) v << 8, r = 0, b = 1L << 40;
        while (b > n) b >>= 2;
        for (; b != 0; b >>= 2) {
            if (n >= r + b) { n -= r + b; r = (r >> 1) + b; } else r >>= 1;
        }
        return (int) r;
    }

    // Quadratic blend of the table samples a, b, c (at 0, 1, 2) at fraction t/256 past a.
    private static int interpolate(int a, int b, int c, int t) {
        // t = 0 gives a and t = 256 gives b; the t * (t - 256) term vanishes at both ends.
        return a + (((b - a) * t * 512 + t * (t - 256) * (c - 2 * b + a)) >> 17);
    }

    // Intersection of line (x1,y1)-(x2,y2) with line (x3,y3)-(x4,y4) into out[0..1]; false if parallel.
    private static boolean intersectLines(int[] out, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The products use 64 bits because 24.8 coordinates multiplied in int would overflow.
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
    private static void stopSoundIfPlaying(int i) {
        stopSound(i);
    }

    // The ball drained: updateFrame shows the end-of-ball results and passes to the next player.
    private static void finishBall() {
        roundFinished = true;
    }

    // Adds points to the current player's score.
    private static void addScore(int points) {
        playerScore += points;
    }

    // Adds to the end-of-ball bonus that showResults multiplies and pays.
    private static void addBallBonus(int value) {
        ballBonus += value;
    }

    // Adds the points of a finished mode to the jackpot that awardSuperBonus pays (starts at 1000000).
    private static void addSuperBonus(int value) {
        superBonus += value;
    }

    // Default high score of rank i (0 = best).
    private static int defaultHighScore(int i) {
        return (10 - i) * 1000;
    }

    // Default high-score name.
    private static String defaultHighScoreName() {
        return "MRG";
    }

    // Default extra value of a high-score entry (insertRecord stores 0 there).
    private static int noValue() {
        return 0;
    }
}
