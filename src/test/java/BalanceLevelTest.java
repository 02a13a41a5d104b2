/*
 * Plays level 5 through GameDriver. One test steers the swing with left and right until a
 * five-second window closes, then lets it fall to the unranked result. The other presses nothing
 * for a hundred ticks and checks that the tilt step has worn off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class BalanceLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void leftAndRightKeepTheSwingUprightUntilTheFall() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(5);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Steering lasts five seconds of wall clock; after that no key is sent, and the level is
        // left to end by itself.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The angle is 16.16 fixed point, so the shift keeps whole degrees; the assertion
            // allows 35 degrees either side of 90.
            int degrees = GameDriver.intOf(game, "angle") >> 16;
            assertTrue("still upright", degrees >= 55 && degrees <= 125);
            // A reading of 100 presses right; a reading of 80 or exactly 90 presses left.
            int key = degrees > 90 ? GameDriver.RIGHT : GameDriver.LEFT;
            display.keyPressed(key);
            Thread.sleep(35);
            display.keyReleased(key);
        }
        assertEquals("balanced", 0, GameDriver.intOf(game, "subState"));
        int balanced = GameDriver.intOf(game, "score");
        assertTrue(balanced > 100);
        // Once the keys stop, the fall ends the level on result 23 within 30 seconds, and the
        // score must not drop below what balancing earned.
        assertEquals(23, GameDriver.waitForResult(30000));
        assertEquals(5, GameDriver.intOf(game, "returnState"));
        assertTrue(GameDriver.intOf(game, "score") >= balanced);
    }

    @Test
    public void theTiltStepWearsOffToZeroWithoutAKey() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        final Object game = GameDriver.playLevel(5);
        // With no key sent, more than 100 ticks give the tilt step time to decay.
        GameDriver.waitUntil(30000, "100 ticks without a key", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.intOf(game, "tickCounter") > 100;
            }
        });
        assertEquals(0, GameDriver.intOf(game, "swingStep"));
    }
}
