/*
 * Plays level 2 and checks the pause menu that the right soft key opens. The timer freezes while
 * paused, row 1 toggles sound, row 2 opens scrollable help, row 0 resumes and row 3 returns to the
 * title. Rows are reached by counting DOWN and UP presses from wherever the cursor sits after each
 * action. Any change in row order, or in where the cursor stays after fire, therefore breaks the
 * later steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PauseMenuTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void rightSoftKeyPausesWithResumeSoundHelpAndMainMenu() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        final Object game = GameDriver.playLevel(2);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue((Boolean) GameDriver.get(game, "paused"));
        // timeLeft is sampled once, then compared after 300 ms of sleep: it must be unchanged
        // while paused and lower after resuming.
        int time = GameDriver.intOf(game, "timeLeft");
        Thread.sleep(300);
        assertEquals("the timer stops", time, GameDriver.intOf(game, "timeLeft"));

        final Object music = GameDriver.get("GameMain", "music");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Sound on shows as trackIndex 0 with mode 3, and sound off as trackIndex -1 with mode 0.
        GameDriver.waitForInt(music, "trackIndex", 0);
        assertEquals("sound on", 3, GameDriver.intOf(music, "mode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForInt(music, "trackIndex", -1);
        assertEquals("sound off", 0, GameDriver.intOf(music, "mode"));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help", (Boolean) GameDriver.get(game, "inOptions"));
        // Holding DOWN for 400 ms must move scrollOffset above 0.
        GameDriver.hold(GameDriver.DOWN, 400);
        assertTrue("help scrolls", GameDriver.intOf(game, "scrollOffset") > 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.get(game, "inOptions"));

        // The cursor is still on the help row, row 2, so two UP presses reach resume on row 0.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertFalse("resumed", (Boolean) GameDriver.get(game, "paused"));
        Thread.sleep(300);
        assertTrue(GameDriver.intOf(game, "timeLeft") < time);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        // After a new pause the cursor starts on row 0, so UP wraps to row 3, the main-menu row.
        GameDriver.press(GameDriver.UP);
        assertEquals("the selection wraps", 3, GameDriver.intOf(game, "menuSelection"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForNewTitle(null);
        assertEquals(0, GameDriver.intOf(GameDriver.scene(), "state"));
    }
}
