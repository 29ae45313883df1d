package game2;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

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
public final class GameScreen extends GameCanvas implements Runnable {
 public static int[] pixelData;
 public static int imageCount;
 public static final byte[] IEND_TAG = "IEND".getBytes();
 public static final byte[] IDAT_TAG = "IDAT".getBytes();
 public static byte[] pngData = new byte[17786];
 public static int pngLength = 0;
 public static int loadStep = 1;
 public static int pressedKeys;
 public static int releasedKeys;
 public static Font smallFont = Font.getFont(0, 0, 8);
 public static int fontHeight;
 public static int selectedItem = -1;
 public static int hoverItem = -1;
 public static int scrollX = 0;
 public static int scrollY = 0;
 public static int screenWidth = 240;
 public static int screenHeight = 320;
 public static int viewX;
 public static int viewY;
 public static int viewWidth;
 public static int viewHeight;
 public static int menuIndex;
 public static int menuSize;
 public static int menuOffset;
 public static boolean paused;
 public static Hashtable resourceTable = null;
 public static String[] strings = new String[144];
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
 public static int cameraY;
 public static int targetCameraY;
 public static int ballsLeft;
 public static int ballNumber;
 public static String[] menuItems;
 public static String[] textLines = new String[100];
 public static int secondCollisionIndex;
 public static int secondCollisionTime;
 public static short[] historyFirst;
 public static int[] history1;
 public static short[] recorded;
 public static byte[] history2;
 public static byte[] history3;
 public static short[] flagList;
 public static int flaggedCount;
 public static int phase;
 public static int score2;
 public static boolean leftDone;
 public static boolean rightDone;
 public static int bgType;
 public static int bgTimer;
 public static byte[] decimals;
 public static int hitsRemaining;
 public static int difficulty2;
 public static int bonusTimer;
 public static int bonusFlag;
 public static int lastSide;
 public static boolean targetArmed;
 public static int borderStartX;
 public static int xPosOffset;
 public static int borderStartY;
 public static int ammo;
 public static int reserved;
 public static int score;
 public static int lastBonus;
 public static byte[] flags;
 public static short[] itemHistory;
 public static boolean gameOver;
 public static int[] counters;
 public static int multiplierCount;
 public static int time;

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
  addScore2(history1[key]);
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
   secondCollisionTime = time;
  }
  secondCollisionIndex = -1;
 }
 private static void setPendingAction(int index) {
  secondCollisionIndex = index;


  if (time - secondCollisionTime > 30 * 1000) {
   resetHistory();
  }
 }
 private static void initTables() {
  recorded = loadShortBlock(0, 8095, 3 * 12, null);

  history1 = new int[3 * 3];
  history2 = new byte[3 * 3 + 1];
  history3 = new byte[3 * 3 + 1];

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
   history1[i] = 775;
 }
 private static void resetHistory() {
  for (int i = 0; i < 3 * 3 + 1; i++)
   history2[i] = 100;
 }
 private static void checkBonus(int index, int value) {
  if (countCellsOfState(value, 2) > 0 && ammo == index && phase == 1) {
   flagRange(value, 0);
   pickRandomBonus();
   score2 += 8312;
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
  if (ammo == -1)
   numLeds = nextRandom() % 4;
  else
   numLeds = nextRandom() % 3;

  int a = 0x124;
  int i = -1;

  while (numLeds >= 0) {
   i = a & 0x0F;
   a = a >> 4;

   if (i != ammo)
    numLeds--;
  }
  ammo = i;

  if (ammo == 0)
   placeTile(0 + 13, 9 + 1, -1);

  else if (ammo == 1)
   placeTile(1 + 13, 9 + 1, -1);

  else if (ammo == 2)
   placeTile(2 + 13, 9 + 1, -1);

  else if (ammo == 4)
   placeTile(4 + 12, 9 + 1, -1);
 }
 private static void pickLockedItem() {
  int locked = 0;
  for (int i = 0; i < flaggedCount; i++) {
   if (flags[flagList[i]] == 0) {
    locked++;
   }
  }
  int pick = ((time >> 3) % locked) + 1;
  int j = 0;
  for (int i = 0; i < flaggedCount; i++) {
   if (flags[flagList[i]] == 0) j++;
   if (j == pick) {
    releaseEntry(flagList[i]);
    releaseEntry(17 + 114 + (flagList[i] - 114));
    break;
   }
  }
 }
 private static void pickUnlockedItem() {
  int unlocked = 0;
  for (int i = 0; i < flaggedCount; i++) {
   if (flags[flagList[i]] == 1) {
    unlocked++;
   }
  }
  int pick = ((time >> 3) % unlocked) + 1;
  int j = 0;
  for (int i = 0; i < flaggedCount; i++) {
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
  startShake(time, l, 100, 1);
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

  if (score >= 2000000 * counters[0] && multiplierCount < 1) {
   multiplierCount++;
   counters[0]++;
   int next = 2000000 * counters[0];
   while (score >= next) {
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

  if (((time - bgTimer) < 7500) && (bgTimer != -1) && !gameOver) {
   if ((33 + 51 + bgType) == index && (flags[index] & 2) == 2) {
    counters[1]++;
    addScore2(10000 * (counters[1]));
    String me = strings[72];
    addMessage(me, 1450, -1);
    sound = 5;
    length = 200;
    placeTileRange(1 + 2, 1 + 1, 0, 500, 0);
    placeTileRange(0 + 2, 1 + 1, 0, 500, 0);
    startShake(time, 500, 125, 1);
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
 private static void handleRestricted(int index) {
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
    startShake(time, 200, 100, 1);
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
   String message = replacePlaceholder(strings[133], String.valueOf(lastBonus), 1);
   addMessage(message, 1450, -1);
  }
  if (allCellsMatch(9, 2) && allCellsMatch(10, 2) && allCellsMatch(11, 2) && phase == 2) {
   applyStageBonus(9, borderStartX);
   applyStageBonus(10, xPosOffset);
   applyStageBonus(11, borderStartY);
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
  short a = itemHistory[yPos1 * 2];
  short b = itemHistory[yPos1 * 2 + 1];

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
}
