package game2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static int[] workInts;
  public static final byte[] chunkTrns = "tRNS".getBytes();
  public static final byte[] chunkIend = "IEND".getBytes();
  public static final byte[] chunkIdat = "IDAT".getBytes();
  public static byte[] chunkBuffer = new byte[ 4096 ];
  public static int chunkLength;
  public static byte[] dataBuffer = new byte[ 17786 ];
  public static int dataLength;
  public static int loadIndex = 0;
  public static Font smallBoldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
  public static int viewX = 0;
  public static int viewY = 0;
  public static int viewWidth = 240;
  public static int cursorY;
  public static boolean highlightEnabled;
  public static int lives;
  public static short[] frameOffsets;
  public static String[] strings = new String[ 144 ];
  public static boolean[] unlockFlags = new boolean[ 110 ];
  public static boolean[] stateFlags = new boolean[ 20 ];
  public static Graphics graphics;
  public static GameScreen instance;
  public static boolean demoMode;
  public static boolean backdropReady;
  public static int labelIndex;
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  public static int loadStep;
  public static int lineIndex;
  public static int activeCount;
  public static int arcCount;
  public static int phase;
  public static int phase2;
  public static int crashTime;
  public static int angleCache;
  public static boolean effectsEnabled;
  public static int menuIndex;
  public static int lastSound;
  public static int leaveTime;
  public static int[] spanTable;
  public static int spanCount;
  public static int[] starTable;
  public static boolean starsReady;
  public static boolean sceneEnabled;
  public static boolean flashDone;
  public static boolean outroSoundQueued;
  public static boolean introSoundQueued;
  public static int pendingSound;
  public static int introStart;
  public static short[] sinTable;
  public static int gameState;
  public static int clockMs;
  public static int maxScroll;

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

  private static void debugDraw(int X, int Y)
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

    if(maxScroll > cursorY) maxScroll = cursorY;
    if(maxScroll == -1)
    {
      gradTop = 0;
      gradBot = 0;
      n1 = 0;
    }
    else
    {
      gradBot = gradTop = (cursorY-maxScroll)/10;
      getFontHeight(0);
      fade = n1 = (((cursorY-maxScroll)/4) - ((getFontHeight(0)+4)-gradTop));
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
      introStart = cursorY;
      return;
    }
    else
    {
      t = cursorY-introStart;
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
    clearScene();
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
    int n7 = (cursorY>>1) & 0x1FF;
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
      int x = (((cursorY<<3)%8192)+n0*8192)>>5;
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
    int d2 = ((cursorY>>6)%wi);
    graphics.setColor(0);
    graphics.fillRect(120-wi/2-1, 160-h2/2+6, d2, 1);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(120-wi/2, 160-h2/2+5, d2, 1);
    drawText(512, strings[52], 120, 160-h2/2, Graphics.HCENTER|Graphics.BOTTOM);

  }
}
