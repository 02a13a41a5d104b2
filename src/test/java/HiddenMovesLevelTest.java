/*
 * Plays level 4 until a result screen opens. In sub-state 0 fire stops the meter; in sub-state 1
 * the driver presses the next key of the hidden sequence. Once the score passes 2, one deliberate
 * wrong key must end that attempt with sub-state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiddenMovesLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void fireStopsTheMeterThenTheHiddenMovesScore() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(4);
        // sequence steps 0..3 are the up, right, down and left keys
        int[] keyOf = {GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT};
        boolean wrong = false;
        while (GameDriver.intOf("GameMain", "difficulty") < 20) {
            int sub = GameDriver.intOf(game, "subState");
            if (sub == 0) {
                GameDriver.press(GameDriver.FIRE);
            } else if (sub == 1) {
                // stepsLeft counts down, so the next move is sequence[stepsLeft - 1]; with 3 steps
                // left the key comes from sequence[2].
                int steps = GameDriver.intOf(game, "stepsLeft");
                byte[] sequence = (byte[]) GameDriver.get(game, "sequence");
                if (steps > 0 && !wrong && GameDriver.intOf(game, "score") > 2) {
                    // one wrong move ends the attempt
                    wrong = true;
                    // Adding one modulo 4 always picks a different key: step 3 (left) becomes 0
                    // (up).
                    GameDriver.press(keyOf[(sequence[steps - 1] + 1) % 4]);
                    assertEquals(3, GameDriver.intOf(game, "subState"));
                } else if (steps > 0) {
                    GameDriver.press(keyOf[sequence[steps - 1]]);
                }
            }
            Thread.sleep(5);
        }
        int score = GameDriver.intOf(game, "score");
        assertTrue(score > 2);
        assertEquals(4, GameDriver.intOf(game, "returnState"));
        // A final score of 12 or more ranks (21); anything less ends on 23.
        assertEquals(score >= 12 ? 21 : 23, GameDriver.intOf("GameMain", "difficulty"));
    }
}
