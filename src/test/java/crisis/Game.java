package crisis;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet started once in MicroEmulator, headless and in-process, as a player
 * starts it; keys go through the emulator's display, and the game's clock is driven by hand.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY_5 = 53, KEY_7 = 55, STAR = 42, POUND = 35;

    static GameScreen screen;
    static DisplayAccess display;
    static Graphics graphics;

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "crisis.Crisis"});
            display = MIDletBridge.getMIDletAccess(Crisis.getInstance()).getDisplayAccess();
            for (int i = 0; i != 100 && !(display.getCurrent() instanceof GameScreen); i++) {
                Thread.sleep(50);
            }
            screen = (GameScreen) display.getCurrent();
            // the tests drive the clock alone: the game's own thread ends at its next frame
            screen.running = false;
            graphics = Image.createImage(128, 128).getGraphics();
        }
        return screen;
    }

    /** Waits until the emulator's event thread has handled every event sent before. */
    static void flush() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display d = display.getDisplay();
        synchronized (done) {
            d.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            for (int i = 0; i != 100 && !ran[0]; i++) {
                done.wait(100);
            }
        }
    }

    static void press(int code) throws InterruptedException {
        display.keyPressed(code);
        flush();
    }

    static void release(int code) throws InterruptedException {
        display.keyReleased(code);
        flush();
    }

    static void key(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    /** Moves the game's clock on by ms, in steps of 50 ms, each a tick and a frame. */
    static void play(int ms) {
        for (int t = 0; t < ms; t += 50) {
            GameScreen.gameTime += 50;
            screen.tick();
            screen.paint(graphics);
        }
    }

    /** Holds a key for ms of game time. */
    static void hold(int code, int ms) throws InterruptedException {
        press(code);
        play(ms);
        release(code);
    }

    /** Walks to a map point, first along x then along y, a quarter second of game time a step. */
    static void walk(int x, int y) throws Exception {
        for (int n = 0; n != 400 && state() == 0; n++) {
            int dx = x - playerX(), dy = y - playerY();
            if (Math.abs(dx) < 3 && Math.abs(dy) < 3) {
                return;
            }
            int dir = Math.abs(dx) >= 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            int dist = Math.abs(dx) >= 3 ? Math.abs(dx) : Math.abs(dy);
            hold(dir, Math.max(50, Math.min(250, dist * 64)));
        }
    }

    /** Presses * until the player's mode is the one asked for. */
    static void mode(int wanted) throws Exception {
        for (int k = 0; k != 5 && ((Integer) get("playerMode")).intValue() != wanted; k++) {
            key(STAR);
        }
    }

    /** From the main menu, chooses the option shown by that label's code (0 new game, 11 continue...). */
    static void choose(int option) throws Exception {
        byte[] options = (byte[]) get("menuOptions");
        for (int k = 0; k != options.length && options[((Integer) get("menuIndex")).intValue()] != option; k++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    static int playerX() throws Exception {
        return ((Integer) get("playerX")).intValue() >> 8;
    }

    static int playerY() throws Exception {
        return ((Integer) get("playerY")).intValue() >> 8;
    }

    static int state() throws Exception {
        return ((Number) get("screenState")).intValue();
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }
}
