/*
 * Plays level 5 to its result, then uses the score table. FIRE replays the same level from a reset
 * state. After the second result, the right soft key must bring up a new title scene at state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScoreTableTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void fireReplaysTheLevelAndRightSoftKeyReturnsToTheMenu() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(5);
        GameDriver.waitForResult(30000);
        Thread.sleep(1200);
        GameDriver.press(GameDriver.FIRE);
        // FIRE on the result screen leads to the score table, difficulty 20.
        assertEquals(20, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the same level again", 5, GameDriver.intOf("GameMain", "difficulty"));
        // subState -1 and score 0 show that the level restarted from scratch, not resumed.
        assertEquals(-1, GameDriver.intOf(game, "subState"));
        assertEquals(0, GameDriver.intOf(game, "score"));
        // waitForResult returns the result code, and the replay must finish with 23.
        assertEquals(23, GameDriver.waitForResult(30000));
        Thread.sleep(1200);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForNewTitle(game);
        assertEquals(0, GameDriver.intOf(GameDriver.scene(), "state"));
    }
}
