/*
 * Plays level 3 by polling the game's fields every 5 ms until GameMain.difficulty reaches 20 or
 * more. It then checks the score, the return state and the result code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PowerLeapLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void fireStartsTheMeterAndFireAgainJudgesIt() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(3);
        boolean judged = false;
        while (GameDriver.intOf("GameMain", "difficulty") < 20) {
            int sub = GameDriver.intOf(game, "subState");
            // bgScroll holds 16 fraction bits, so the shift gives whole pixels. Once it reaches 36
            // in subState 0, FIRE must start the meter.
            if (sub == 0 && (GameDriver.intOf(game, "bgScroll") >> 16) >= 36) {
                GameDriver.press(GameDriver.FIRE);
                assertEquals("the meter runs", 1, GameDriver.intOf(game, "subState"));
            } else if (sub == 1) {
                int meter = GameDriver.intOf(game, "meter");
                // FIRE is pressed only while the meter is within 62 to 72, the band this test
                // treats as good. judged records that this happened at least once.
                if (meter >= 62 && meter <= 72) {
                    GameDriver.press(GameDriver.FIRE);
                    judged = true;
                }
            }
            Thread.sleep(5);
        }
        assertTrue(judged);
        int score = GameDriver.intOf(game, "score");
        assertTrue("a good meter scores", score > 0);
        assertEquals(3, GameDriver.intOf(game, "returnState"));
        // A score of 16 or more must give result 21, anything less 23. For example, 20 gives 21
        // and 10 gives 23.
        assertEquals(score >= 16 ? 21 : 23, GameDriver.intOf("GameMain", "difficulty"));
    }
}
