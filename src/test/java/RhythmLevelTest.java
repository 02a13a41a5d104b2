/*
 * Plays level 2 by polling its fields every 5 ms until GameMain.difficulty reaches 20 or more.
 * Each time a column reaches the hit zone, the test presses the direction key that the column's
 * state names, then checks the score and the result code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RhythmLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void directionOfTheColumnInTheHitZoneScoresUntilTimeRunsOut() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(2);
        // columns are s_1 frame 0 wide plus 15 apart; the hit zone is 68 px ahead of the scroll
        int spacing = 24 + 15;
        int[] keyOf = {0, GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT};
        int pressed = -1;
        while (GameDriver.intOf("GameMain", "difficulty") < 20) {
            // scrollPos holds 16 fraction bits. Adding 68 gives the pixel position under the hit
            // zone.
            int ahead = (GameDriver.intOf(game, "scrollPos") >> 16) + 68;
            byte[] columns = (byte[]) GameDriver.get(game, "columnState");
            // For example, ahead 80 gives column 2 with remainder 2, which is within the 3-pixel
            // window, so that column is pressed.
            int column = ahead / spacing;
            // pressed stops a second press on the same column. States 1 to 4 index keyOf, whose
            // entry 0 is never used.
            if (column != pressed && ahead % spacing <= 3 && columns[column] >= 1 && columns[column] <= 4) {
                pressed = column;
                GameDriver.press(keyOf[columns[column]]);
            }
            Thread.sleep(5);
        }
        int score = GameDriver.intOf(game, "score");
        assertTrue(score > 0);
        assertEquals(2, GameDriver.intOf(game, "returnState"));
        // Here the threshold is 50: 50 or more must give result 21, less gives 23.
        assertEquals(score >= 50 ? 21 : 23, GameDriver.intOf("GameMain", "difficulty"));
    }
}
