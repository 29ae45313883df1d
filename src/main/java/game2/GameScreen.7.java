package game2;

import com.nokia.mid.sound.Sound;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixels;

    public static int pixelCount;

    public static final byte[] idatType = "IDAT".getBytes();

    public static byte[] imageBuffer = new byte[17786];

    public static int channelCount;

    public static int readOffset = 0;

    public static int angleCache;

    public static Sound[] sounds;

    public static Font font = Font.getFont(0, 0, 8);

    public static int lastCharTime;

    public static int sndLastActionIndex = -1;

    public static int sndLastPlayTime = -1;

    public static int sndID = 0;

    public static int menuIndex2 = 0;

    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public static int screenWidth2;

    public static int screenHeight2;

    public static int lastKey;

    public static boolean inGame;

    public static int scrollOffset;

    public static int maxScroll;

    public static int menuIndex;

    public static int[] digitBuffer = new int[4];

    public static int[] colorTable;

    public static Hashtable cache = null;

    public static String[] strings = new String[144];

    public static int rowIndex = 0;

    public static boolean blink;

    public static int rowH;

    public static int editMode;

    public static int editScroll;

    public static int editIndex;

    public static int cameraX4;

    public static int cameraY4;

    public static String[] hintLines;

    public static int columnCount;

    public static String[] messages2 = new String[100];

    public static int level;

    public static boolean bulletActive;

    public static int ammoCount;

    public static boolean autoPlay;

    public static byte[] slotStates;

    public static boolean busy;

    public static int enemyCount;

    public static int fuelLevel;

    public static short[] cardIndices;

    public static int cardCount;

    public static int phase;

    public static boolean leftDone;

    public static boolean rightDone;

    public static int effectX;

    public static int effectY;

    public static int bgType;

    public static int bgTimer;

    public static int lastTime;

    public static boolean fastClearAwarded;

    public static int hintCost;

    public static boolean resetPending;

    public static byte[] animFrames;

    public static int lastRecord;

    public static int bonusAmount;

    public static int countdown;

    public static boolean dirty;

    public static int countdown2;

    public static int bonusFlag;

    public static int bonusMode;

    public static int beatTime;

    public static int beatDelay;

    public static int dragFromX;

    public static int dragFromY;

    public static int dragToX;

    public static int dragToY;

    public static int dragCurrentY;

    public static int dragY;

    public static boolean dragging;

    public static int moveDir;

    public static int dragSpeed;

    public static boolean bonusRoundActive;

    public static int busyTime;

    public static byte[] flags;

    public static boolean gameOver;

    public static int chainLength;

    // object table, 9 ints per slot
    public static int[] cameraConfig;

    public static int bonusAwards;

    public static int clockMs;

    public static boolean hintShown;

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
                        enemyCount = clockMs;
                        fuelLevel = 0;
                        cardCount = countCellsOfState(6, 0);
                        int count = 0;

                        for (int idx = 0; idx < 5; ++idx) {
                            if ((flags[(114 + idx)] == 0)) {
                                cardIndices[count++] = ((short)(114 + idx));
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
                            addObjectWithMode(slot, 12160, 52352, 2500, 1500, addMessage(strings[102], 1450, -1), false, 18);
                            actionId = 26;
                            paramSource = 1;
                        } else {
                            addObjectWithMode(slot, 12160, 52352, 2500, 1500, addMessage(strings[96], 1450, -1), false, 18);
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
                        dragCurrentY = dragFromY;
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
                    lastRecord = clockMs;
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
                            slotStates[8]=(slotStates[9]=0);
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
            writeCode(19, animFrames[1]);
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

}
