import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void hidingTheCanvasPausesAndTheNextKeyOnlyUnlocks() throws Exception {
        Object menu = GameDriver.startWithMusic(home.getRoot());
        Object world = GameDriver.get("GameMain", "world");
        assertEquals(0, GameDriver.intOf(world, "trackIndex"));

        // another screen, as an incoming call would, hides the game's canvas
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        assertTrue((Boolean) GameDriver.get("GameMain", "paused"));
        assertEquals("the music stops", -1, GameDriver.intOf(world, "trackIndex"));
        long clock = (Long) GameDriver.get("GameMain", "nowMillis");
        Thread.sleep(400);
        assertEquals("the loop waits", clock, ((Long) GameDriver.get("GameMain", "nowMillis")).longValue());

        display.setCurrent(canvas);
        Thread.sleep(500);
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("GameMain", "paused"));
        assertEquals("the unlocking key does not select", 0, GameDriver.intOf(menu, "state"));
        assertEquals("the music is back", 0, GameDriver.intOf(world, "trackIndex"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.intOf(menu, "selection"));
    }
}
