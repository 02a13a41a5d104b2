/*
 * Walks from the main menu into level selection while later levels are locked. FIRE opens the play
 * screen, state 3, and FIRE again opens the level list, state 4. From there the test visits the
 * code-entry row and comes back, then starts the first listed level. It waits until the scene is a
 * PiranhaGame with GameMain.difficulty at 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlayScreenTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void lockedLevelListOffersLevelsTwoToSixAndTheCodeRow() throws Exception {
        Object menu = GameDriver.startAtMainMenu(home.getRoot());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the play screen with its best-score table", 3, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.intOf(menu, "state"));
        // UP from the list's first row wraps to row 5, the code-entry row.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.intOf(menu, "selection"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the last row opens code entry", 33, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, GameDriver.intOf(menu, "state"));
        // DOWN from the last row is expected to wrap to the first row, which must start level 2.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(10000, "level 2", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.scene().getClass().getName().equals("PiranhaGame");
            }
        });
        assertEquals("the first row is level 2", 2, GameDriver.intOf("GameMain", "difficulty"));
    }
}
