/*
 * Plays the shared MIDlet through its screens with emulated keys and the hand-driven clock, and
 * checks screenState and private fields read by reflection. The tests run in name order on one
 * game, so each relies on the state the one before leaves. For example, j01 sees the logo only
 * because start() has just run, and j06 goes on with the play that j05 begins. Saved levels go to
 * the record store, which the emulator keeps in memory.
 */
package crisis;

import static crisis.Game.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job, played through the keys in order: each starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Values of screenState that the tests expect on each screen.
     */
    static final int MENU = 2, PLAY = 0, FAILED = 1, ABOUT = 3, HELP = 7, PAUSE = 13, BRIEFING = 15, COMPLETE = 17, LOGO = 18;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Counts the pickup slots in use: pickupData holds 14 slots of 7 ints, and a slot counts when
     * its first int is non-zero. Level one gives 8, then 7 once the health is taken in j06.
     */
    static int items() throws Exception {
        int[] items = (int[]) get("pickupData");
        int n = 0;
        for (int i = 0; i != 14; i++) {
            if (items[i * 7] != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Within these tests, index 1 reads 4 once the enemy is dead, index 0 reads 0 while its body
     * is carried, and index 9 holds x in the same 8.8 form as playerX.
     */
    static int[] objects() throws Exception {
        return (int[]) get("objectData");
    }

    /** Goes into Help and back, so that the menu reads the saved level again. */
    static void reenterMenu() throws Exception {
        // Label code 1 is Help, as j03 checks, and 5 leaves it.
        choose(1);
        key(KEY_5);
    }

    /**
     * From play, 7 opens the pause screen, DOWN moves to its second option and 5 confirms it.
     */
    static void backToMenu() throws Exception {
        key(KEY_7);
        key(DOWN);
        key(KEY_5);
        assertEquals(MENU, state());
    }

    @Test
    public void j01StartShowsTheLogoThenTheMenu() throws Exception {
        // One press of RIGHT from 0, then LEFT twice, wraps round to the fourth option.
        assertEquals(LOGO, state());
        play(7000);
        assertEquals(MENU, state());
        assertArrayEquals(new byte[]{0, 1, 3, 4}, (byte[]) get("menuOptions"));
    }

    @Test
    public void j02MenuCyclesAndOffersContinueOnceALevelIsSaved() throws Exception {
        key(RIGHT);
        assertEquals(1, get("menuIndex"));
        key(LEFT);
        key(LEFT);
        assertEquals(3, get("menuIndex"));
        key(RIGHT);
        assertEquals(0, get("menuIndex"));

        // A non-zero saved level puts continue (11) first. The menu only sees the change once it
        // is entered again.
        SettingsStore.saveLevelIndex((byte) 3);
        reenterMenu();
        assertArrayEquals(new byte[]{11, 0, 1, 3, 4}, (byte[]) get("menuOptions"));
        SettingsStore.saveLevelIndex((byte) 0);
        reenterMenu();
        assertArrayEquals(new byte[]{0, 1, 3, 4}, (byte[]) get("menuOptions"));
    }

    @Test
    public void j03HelpScrollsAndGoesBackAboutGoesBack() throws Exception {
        choose(1);
        assertEquals(HELP, state());
        key(DOWN);
        assertEquals(1, get("helpScroll"));
        // Two presses from 1 leave the scroll at 2, so it stops there.
        key(DOWN);
        key(DOWN);
        assertEquals(2, get("helpScroll"));
        key(UP);
        assertEquals(1, get("helpScroll"));
        key(KEY_5);
        assertEquals(MENU, state());

        choose(3);
        assertEquals(ABOUT, state());
        key(KEY_5);
        assertEquals(MENU, state());
    }

    @Test
    public void j05NewGameLoadsLevelOneThenTheBriefingThenPlay() throws Exception {
        // Level index 0 has a 40-tile map of 8-pixel tiles, so its width is 320 pixels and is
        // stored shifted left by 8, as 81920.
        choose(0);
        assertEquals(BRIEFING, state());
        assertEquals(0, screen.levelIndex);
        PixelBuffer map = (PixelBuffer) get("collisionMap");
        assertEquals(40, map.width);
        assertEquals(8, map.tileSize);
        assertEquals(40 * 8 << 8, get("mapWidthPx"));
        Level level = (Level) get("level");
        assertNotNull(level.tileSet);
        assertEquals(9, level.tileData.length);
        assertEquals(9, level.flagData.length);
        assertEquals(12, level.mapData.length);
        assertEquals(8, items());

        key(DOWN);
        assertEquals(1, screen.messageScroll);
        key(KEY_5);
        assertEquals(PLAY, state());
    }

    @Test
    public void j06PlayMovesFightsPicksUpCarriesAndChangesWeapon() throws Exception {
        // This goes on from j05's play, and 500 ms is enough to take the pickup beside the start.
        play(500);
        assertEquals("the health beside the start is picked up", 7, items());

        hold(UP, 3000);
        assertEquals("the top border stops the player", 8, playerY());
        walk(11, 40);

        // After the tables are emptied, one enemy is placed at map point 50,40, in the same
        // argument slots where j08 passes the player's position.
        synchronized (screen) {
            screen.resetTables();
            screen.spawnEnemy(1, 4, 0, 50, 40, 0, 0, 0);
        }
        play(50);
        key(RIGHT);
        // Four shots are fired, each followed by 650 ms of game time.
        for (int shot = 0; shot != 4; shot++) {
            key(KEY_5);
            play(650);
        }
        assertEquals("the enemy is dead", 4, objects()[1]);

        // This walks to the body's x. Pressing # takes it up, and pressing # again at x 30 puts it
        // down at the player's x.
        walk(objects()[9] >> 8, 40);
        key(POUND);
        assertTrue(((Boolean) get("carryingBody")).booleanValue());
        assertEquals(0, objects()[0]);
        walk(30, 40);
        key(POUND);
        assertFalse(((Boolean) get("carryingBody")).booleanValue());
        assertEquals(4, objects()[1]);
        assertEquals("dropped where the player stands", playerX(), objects()[9] >> 8);

        // With nothing else taken, two presses of * bring the mode back to 0.
        key(STAR);
        assertEquals(1, get("playerMode"));
        key(STAR);
        assertEquals(0, get("playerMode"));
    }

    @Test
    public void j07PauseGoesBackToTheGameOrToTheMenu() throws Exception {
        play(2100);
        key(KEY_7);
        assertEquals(PAUSE, state());
        key(KEY_5);
        assertEquals(PLAY, state());

        // This calls the same pause and start that a phone would send. flush() then lets the
        // queued display events run before the current screen is read.
        MIDletAccess app = MIDletBridge.getMIDletAccess(Crisis.getInstance());
        app.pauseApp();
        app.startApp();
        flush();
        assertSame("the phone's resume goes on with the same game", screen, display.getCurrent());
        assertEquals(PLAY, state());
        play(2100);
        backToMenu();
    }

    @Test
    public void j08DeathBringsTheFailedMenuAndRestart() throws Exception {
        choose(0);
        key(KEY_5);
        // The only enemy is placed 5 pixels below the player; after 3 s the player's health is 0.
        synchronized (screen) {
            screen.resetTables();
            screen.spawnEnemy(2, 4, 0, playerX(), playerY() + 5, 0, 0, 0);
        }
        play(3000);
        assertEquals(0, get("health"));
        assertEquals(FAILED, state());
        // From the failed screen, 5 goes back to the briefing with health restored to 100.
        key(KEY_5);
        assertEquals(BRIEFING, state());
        assertEquals(100, get("health"));
        key(KEY_5);
        play(2100);
        backToMenu();
    }

    /**
     * Starts the expected level from its briefing, then empties the tables as j06 and j08 do
     * before spawning.
     */
    static void startClearedLevel(int index) throws Exception {
        assertEquals(BRIEFING, state());
        assertEquals(index, screen.levelIndex);
        key(KEY_5);
        synchronized (screen) {
            screen.resetTables();
        }
    }

    static void complete() throws Exception {
        assertEquals(COMPLETE, state());
        key(KEY_5);
    }

    @Test
    public void j09EachObjectiveCompletesItsMissionToTheEndOfTheGame() throws Exception {
        // The briefings come in the order 0, 1, 3, 4, 5. Each block walks fixed map points, works
        // the objective and lets the clock run to the complete screen.
        choose(0);
        startClearedLevel(0);
        walk(11, 12);
        walk(182, 12);
        key(KEY_5);
        play(3000);
        complete();

        // The officer is shot facing down, and the key taken sets mode 2. Then # is held for 10 s
        // at 452,311.
        startClearedLevel(1);
        walk(433, 300);
        key(DOWN);
        key(KEY_5);
        assertFalse("the officer is shot", screen.bunkerOfficerAlive);
        walk(433, 366);
        key(POUND);
        assertEquals("the key is taken", 2, get("playerMode"));
        walk(452, 311);
        press(POUND);
        play(10000);
        release(POUND);
        play(5500);
        complete();

        startClearedLevel(3);
        walk(72, 70);
        mode(4);
        key(KEY_5);
        walk(72, 120);
        play(8500);
        complete();

        startClearedLevel(4);
        walk(285, 200);
        walk(38, 200);
        key(UP);
        key(KEY_5);
        walk(38, 150);
        key(POUND);
        assertEquals(2, get("playerMode"));
        walk(40, 222);
        press(POUND);
        play(10000);
        release(POUND);
        play(7500);
        complete();

        // # enters the tank, and driving it to 376,101 ends the last mission. That returns to the
        // menu with the saved level reset to 0.
        startClearedLevel(5);
        walk(120, 376);
        walk(90, 376);
        key(POUND);
        assertTrue("in the tank", ((Boolean) get("inTank")).booleanValue());
        walk(376, 101);
        play(4000);
        complete();
        assertEquals(MENU, state());
        assertEquals(0, SettingsStore.loadLevelIndex());
    }

    @Test
    public void j10ContinueOpensTheSavedLevel() throws Exception {
        // Level 3 is saved, then opened through continue; its collision map is 50 rows tall.
        SettingsStore.saveLevelIndex((byte) 3);
        reenterMenu();
        choose(11);
        assertEquals(BRIEFING, state());
        assertEquals(3, screen.levelIndex);
        assertEquals(50, ((PixelBuffer) get("collisionMap")).height);
    }
}
