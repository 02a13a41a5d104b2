/*
 * Two runs that must leave no record. Level 5, left alone, falls to result 23. Level 7, typed with
 * a wrong first letter, ends on the mistakes screen 22 with one mistake, an unchanged level 7
 * table and a zero score stat; fire on either result moves on to the score table (20).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoRankTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void lowScoreAndTypingMistakesRankNothing() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(5);
        assertEquals("the fall ends it without a rank", 23, GameDriver.waitForResult(30000));
        Thread.sleep(1200);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForNewTitle(null);

        // A copy of level 7's table row, taken before play so it can be compared afterwards.
        int[] before = ((int[][]) GameDriver.get("GameMain", "levelTable"))[6].clone();
        game = GameDriver.playLevel(7);
        String fact = (String) GameDriver.get(game, "factText");
        // Replacing only the first letter with x gives exactly one mistake.
        GameDriver.typeKeys("x" + fact.substring(1));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the mistakes screen", 22, GameDriver.waitForResult(5000));
        assertEquals(1, GameDriver.intOf(game, "mistakeCount"));
        assertTrue(Arrays.equals(before, ((int[][]) GameDriver.get("GameMain", "levelTable"))[6]));
        // With no rank, the level 7 score stat stays at 0.
        assertEquals(0, ((int[][]) GameDriver.get("GameMain", "stats"))[0][6]);
        Thread.sleep(1200);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.intOf("GameMain", "difficulty"));
    }
}
