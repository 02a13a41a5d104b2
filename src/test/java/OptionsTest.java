/*
 * Walks the options screen. The sound row flips the music mode between 0 and 1, with its label
 * between "off" and "on". The reset row asks first, in state 41, before restoring the records. The
 * level table and stats arrays are fetched from GameMain and changed in place. Later assertions
 * then show whether reset overwrote them and whether loadRecord reads back what reset saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void soundTogglesAndResetAsksBeforeRestoringTheRecords() throws Exception {
        Object menu = GameDriver.startAtMainMenu(home.getRoot());
        // DOWN then FIRE from the first main-menu row opens the options screen, state 1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.intOf(menu, "state"));
        Object music = GameDriver.get("GameMain", "music");
        StringBuffer[] values = (StringBuffer[]) GameDriver.get(menu, "optionValues");
        assertEquals("off", values[0].toString());
        // RIGHT and FIRE both flip the sound row. waitForInt lets the music object's mode catch up
        // before the label is checked.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitForInt(music, "mode", 1);
        assertEquals("on", values[0].toString());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForInt(music, "mode", 0);
        assertEquals("off", values[0].toString());

        int[][] table = (int[][]) GameDriver.get("GameMain", "levelTable");
        int[][] stats = (int[][]) GameDriver.get("GameMain", "stats");
        // Marker values: a confirmed reset is expected to put table[0][0] back to 8 and
        // stats[0][2] back to 0.
        table[0][0] = 99;
        stats[0][2] = 7;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("reset asks first", 41, GameDriver.intOf(menu, "state"));
        // FIRE on the reset question cancels: 99 stays in place and the cursor returns to row 0.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fire cancels", 1, GameDriver.intOf(menu, "state"));
        assertEquals(99, table[0][0]);
        assertEquals("the cursor is back on the first row", 0, GameDriver.intOf(menu, "selection"));
        // UP from row 0 reaches the reset row again, so it is the last of the options rows.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("back cancels", 1, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // SOFT_LEFT is the key here that confirms the reset; FIRE and SOFT_RIGHT both cancel.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.intOf(menu, "state"));
        assertEquals(8, table[0][0]);
        assertEquals(0, stats[0][2]);

        // what was saved comes back on a load
        table[0][0] = 55;
        // loadRecord is invoked with a null target, so it is static. It must overwrite the 55 with
        // the 8 that the reset stored.
        GameDriver.type("GameMain").getMethod("loadRecord").invoke(null);
        assertEquals(8, table[0][0]);
    }
}
