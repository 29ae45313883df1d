package game2;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import host.Host;

// Runs game2 in the host and drives it with the large device's keys.
class Game {
    /**
     * These match the large device's buttons through Host.hold.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    // Starts game2 as the host does; on a phone with no saved records when fresh.
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            // With file record stores, the saved settings and records live here, so deleting it
            // gives a first-run phone.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Host.start("game2.MainMidlet", false);
        // Both fields are non-null only once the game thread has loaded them.
        until("the game thread runs", () -> Screen.get("strings") != null && Screen.get("settings") != null);
    }

    // Starts game2, answers the sound prompt (SOFT1 yes, SOFT2 no) and skips the intro to the main menu.
    static void toMainMenu(boolean fresh, int answer) throws Exception {
        start(fresh);
        until("the sound prompt", () -> Screen.get("confirmShown").equals(Boolean.TRUE));
        key(answer);
        until("the intro", () -> Screen.get("introStarted").equals(Boolean.TRUE));
        // Menu 14 is the main menu.
        Callable<Boolean> mainMenu = () -> Screen.get("introMode").equals(Boolean.FALSE) && menu() == 14;
        for (int i = 0; i < 3; i++) {
            key(SOFT1); // skips the intro; pressed again if the screen was not ready for it
            // Three tries of 2 s each, then until() allows a final 10 s before failing.
            if (within(2000, mainMenu)) {
                break;
            }
        }
        until("the main menu", mainMenu);
    }

    // Closes the MIDlet as the phone does (destroyApp, which saves) and waits for its loop to end.
    static void quit() throws Exception {
        Thread thread = (Thread) Screen.get("gameThread");
        if (thread == null) {
            return;
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Method destroy = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
        destroy.invoke(midlet, Boolean.TRUE);
        // Wakes the loop if it waits on this lock, so it sees the quit. join gives up after 10 s
        // without failing.
        Object lock = Screen.get("lock");
        synchronized (lock) {
            lock.notifyAll();
        }
        thread.join(10000);
    }

    // Presses and releases a key, as a player does once the screen is up, then gives the loop time to act.
    static void key(int code) throws Exception {
        // The first pause lets the screen settle before the press. The second lets the loop act on
        // it.
        Thread.sleep(200);
        Host.pressKey(code);
        Thread.sleep(200);
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        if (!within(10000, condition)) {
            fail(what);
        }
    }

    /**
     * The condition is checked first, so one already true returns at once, even for ms 0. It is
     * polled every 20 ms and can overrun ms by one poll.
     */
    static boolean within(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    // Calls a MIDlet life-cycle method (pauseApp, startApp) as the host does.
    static void host(String method) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Method m = midlet.getClass().getDeclaredMethod(method);
        m.invoke(midlet);
    }

    // From the main menu: New game, then start with the default player.
    static void newGame() throws Exception {
        key(SOFT1);
        until("player names", () -> menu() == 20);
        key(SOFT1);
        until("the game", () -> Screen.get("inGame").equals(Boolean.TRUE));
    }

    static int number(String field) throws Exception {
        return ((Number) Screen.get(field)).intValue();
    }

    static int[] ball() throws Exception {
        return (int[]) Screen.get("balls");
    }

    // Puts the ball at (x, y) px on the playfield, moving at (vx, vy).
    static void place(int x, int y, int vx, int vy) throws Exception {
        // Positions have 8 fraction bits, so x = 128 px is stored as 32768.
        int[] ball = ball();
        ball[4] = 0;
        ball[2] = vx;
        ball[3] = vy;
        ball[0] = x << 8;
        ball[1] = y << 8;
    }

    // Pulls the plunger all the way with 5, lets go, and waits until the ball is up in the table.
    static void launch() throws Exception {
        for (int i = 0; i < 3; i++) {
            Host.hold('5', true); // pressed again if the game was not ready for the key
            if (within(2000, () -> number("gameState") == 2)) {
                break;
            }
            Host.hold('5', false);
            Thread.sleep(200);
        }
        until("play", () -> number("gameState") == 2);
        // Letting go only at the full pull of 8400 gives every launch the same strength.
        until("the plunger pulled back", () -> number("plungerPull") == 8400);
        Host.hold('5', false);
        // The ball rests at y 414 px before launch.
        until("the ball goes up the lane", () -> ball()[1] >> 8 < 300);
    }

    // Keeps the ball in play until the ball save (7.5 s of play) is over.
    static void pastBallSave() throws Exception {
        // Holding the ball still at (128, 300) every 10 ms keeps it from draining until clockMs
        // passes 8000.
        while (number("clockMs") < 8000) {
            place(128, 300, 0, 0);
            Thread.sleep(10);
        }
    }

    static int menu() throws Exception {
        // The id of the open menu is the one at the top of menuStack.
        return ((int[]) Screen.get("menuStack"))[((Integer) Screen.get("menuLevel")).intValue()];
    }

    /**
     * Children go first, since a non-empty folder is not deleted. listFiles gives null for a plain
     * or missing file.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
