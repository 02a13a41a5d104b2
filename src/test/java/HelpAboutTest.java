/*
 * From the main menu, up twice and fire open help (state 60). Holding a key scrolls its pages
 * through selection, and soft right returns to the menu. The next row down opens about (state 61),
 * whose label ends with the JAD version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpAboutTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void helpAndAboutShowTheirTextsAndScroll() throws Exception {
        // The HSServer property goes into the JAD; with it set, GameMain.ready must read true at
        // the main menu.
        Object menu = GameDriver.startAtMainMenu(home.getRoot(), "HSServer: http://localhost:8080/score");
        assertTrue((Boolean) GameDriver.get("GameMain", "ready"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(60, GameDriver.intOf(menu, "state"));
        Object font = GameDriver.get("GameMain", "whiteText");
        // Gives the font time to wrap the help text before its line count is read.
        Thread.sleep(200);
        int lines = GameDriver.intOf(font, "wrappedLines");
        // A 1.5 second hold is taken to reach the last page; the wrapped line count must not
        // change while scrolling.
        GameDriver.hold(GameDriver.DOWN, 1500);
        int last = GameDriver.intOf(menu, "selection");
        assertTrue("help scrolls down to its last page", last > 0);
        assertEquals(lines, GameDriver.intOf(font, "wrappedLines"));
        // A short hold up moves back at least one page, and a long one reaches page 0.
        GameDriver.hold(GameDriver.UP, 200);
        assertTrue(GameDriver.intOf(menu, "selection") < last);
        GameDriver.hold(GameDriver.UP, 1500);
        assertEquals(0, GameDriver.intOf(menu, "selection"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.intOf(menu, "state"));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(61, GameDriver.intOf(menu, "state"));
        // The version comes from MIDlet-Version in the JAD that GameDriver.start writes.
        assertTrue(GameDriver.get("GameBase", "labelText").toString().endsWith("version 1.0.0"));
    }
}
