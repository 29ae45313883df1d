package game2;

import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] colorTable;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] tRNS = "tRNS".getBytes();
    public static final byte[] IEND = "IEND".getBytes();
    public static final byte[] IDAT = "IDAT".getBytes();
    public static byte[] pngData = new byte[17786];
    public static byte[] pngScratch = new byte[17786];
    public static int pngLength;
    public static int loadProgress = 0;
    public static Sound[] sounds;
    public static int keyStates = 0;
    public static int keyLatch = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int frameDelay;
    public static byte fadeLevel;
    public static int frameCount;
    public static String[] strings = new String[144];
    public static boolean[] unlockFlags = new boolean[110];
    public static int menuIndex = 0;
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int menuTop;
    public static int menuSize;
    public static int scrollOffset;
    public static int scrollLimit;
    public static String[] menuItems;
    public static int stageState;
    public static int stageTimer;
    public static String[] messages = new String[100];
    public static int introTimer;
    public static int messageTimer;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int score;
    public static int bestScore;
    public static int bonus;
    public static int saveSlot;
    public static int baseDistance;
    public static int activeBody;
    public static int levelWidth;
    public static int levelHeight;
    public static int mapWidth;
    public static int boardWidth;
    public static short[] vertexCoords;
    public static short[] meshVertices;
    public static int[] groupOffsets;
    public static int groupBase;
    public static short[] meshSizes;
    public static boolean[] activeFlags;
    public static int[] boundsBuffer;
    public static int[] groupPositions;
    public static int[] bodyOffsetX;
    public static int cellCursor;
    public static int[] lookupTable;
    public static byte[] flags;
    public static byte[] unitModes;
    public static byte[] unitStates;
    public static byte[] spriteIds;
    public static short[] bodyIndex;
    public static short[] rangeBounds;
    public static int scrollDirection;
    public static int bombTimer;
    public static int blinkTimer2;
    public static int swipeStreak;
    public static boolean gameOver;
    public static int chainLength;
    public static int[] cameraConfig;
    public static int hitType;
    public static int hitCellRow;
    public static int hitCellCol;
    public static int[] hitPoint;
    public static int[] hitList;
    public static int hitListCount;
    public static int[] entityHealth;
    public static byte[] entityFlags;
    public static int[] dropIds;
    public static int gameState;
    public static int[] counters;
    public static int attemptCount;
    public static int ammo2;
    public static byte[] tileStates;
    public static int[] slotTable;
    public static int introPhase;
    public static boolean fadeOutStarted;
    public static int fadeCounter;
    public static int lastEvent;
    public static int countdown3;
    public static boolean launchReady;
    public static int checkpointTime;

    private static void setSpriteFrame(int n, int t) { bodyIndex[2 + n * 5] = (short)t; }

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

    private static void finishLaunch(int i, int a) {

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
        slotTable = new int[8];
        counters = new int[2];
        tileStates = new byte[148];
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

}
