package game2;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean initialized = false;
    
    public static int cameraX3 = 0;
    public static int scrollOffset = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int bitset;
    
    public static GameScreen instance;
    public static Graphics backBuffer = null;
    public static int cachedFontFrame = -1;
    public static int lastKey2 = -1;
    public static int cameraX4;
    public static int cameraY4;
    public static int level;
    public static int fuel;
    public static int lives;
    public static int columnCount;
    public static int[] digitBuffer = new int[4];
    public static int averageDelta;
    public static int frameDelta;
    public static int busyTime;
    public static boolean paused;
    public static boolean blink;
    public static int cursorY2;
    public static boolean flagN;
    public static boolean flagO;
    public static boolean flagP;
    public static boolean flagB;
    
    public static int[] colorTable;
    public static short[] frameOffsets;
    public static byte[] byteBuffer2;
    public static short[][] palettes;
    
    public static byte[] settings;
    public static boolean inGame;
    public static byte[] bufferB = new byte[17786];
    public static int menuIndex2 = 0;
    public static int frameDelay2 = 0;
    public static int colorIndex;
    public static int lastKey = 0;
    public static int mode = 1;
    public static boolean[] itemVisible;
    public static Player[] players;
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static int frameCounter;
    public static int channelCount;
    public static Hashtable cache = null;
    public static String[] strings = new String[144];
    public static boolean[] unlockFlags = new boolean[110];
    public static Graphics graphics;
    public static boolean demoMode;
    public static boolean backdropReady;
    public static boolean animating;
    public static int activeIndex;
    public static int activeCount;
    public static int cameraY3;
    public static boolean soundEnabled;
    public static int menuIndex = 0;
    public static int menuSelection;
    public static int cardCount;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int[] pixels;
    public static int coins;
    public static boolean flagB5 = false;
    public static byte lastSetting;
    public static Sound[] sounds;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object obj) {
        }
    };
    public static Font boldFont8 = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldFont16 = Font.getFont(64, 1, 16);
    public static Font font = Font.getFont(0, 0, 8);
    public static int level2;
    public static DataInputStream resourceStream;
    public static boolean flagB3;
    
    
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
        menuIndex = 0;
        for (int i = 0; i < 110; ++i) {
            unlockFlags[i] = false;
        }
    }

}
