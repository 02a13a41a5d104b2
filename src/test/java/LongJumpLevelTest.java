/*
 * Plays level 6 until a result screen opens, pressing fire whenever the lure falls near the
 * ground. It checks that the full distance was reached and that fewer ticks rank higher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LongJumpLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void fireNearTheGroundJumpsOnToTheDistance() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(6);
        int speed = GameDriver.intOf(game, "speedStep");
        while (GameDriver.intOf("GameMain", "difficulty") < 20) {
            // lurePos is 16.16 fixed point, so height is in whole units. Fire is sent only while
            // timerTicks is negative, velocity is falling and height lies strictly between -20 and
            // 14.
            int height = GameDriver.intOf(game, "lurePos") >> 16;
            if (GameDriver.intOf(game, "timerTicks") < 0 && GameDriver.intOf(game, "velocity") < 0 && height < 14 && height > -20) {
                GameDriver.press(GameDriver.FIRE);
            }
            Thread.sleep(5);
        }
        assertEquals(10000000, GameDriver.intOf(game, "depthScore"));
        assertEquals(6, GameDriver.intOf(game, "returnState"));
        int ticks = GameDriver.intOf(game, "score");
        // At the starting speedStep alone, 10000000 would take 10000000 / speed ticks; well-timed
        // jumps must beat that.
        assertTrue("good jumps speed it up", ticks < 10000000 / speed);
        // 2100 ticks or fewer gives result 21; more gives 23.
        assertEquals("fewer ticks rank higher", ticks <= 2100 ? 21 : 23, GameDriver.intOf("GameMain", "difficulty"));
    }
}
