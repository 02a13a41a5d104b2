/*
 * Checks the pause that follows when another Displayable replaces the game's canvas, using
 * MicroEmulator's display access. The test waits for the loop object's paused flag. It then checks
 * that the music stopped and that GameMain.ticks stays put for 400 ms. After the canvas is
 * restored, the first key press only ends the pause and restarts the music, leaving the menu in
 * state 0. The next key moves the cursor as usual.
 */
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
        Object music = GameDriver.get("GameMain", "music");
        // Music must already be playing before the canvas is hidden, so that the later -1 proves
        // the pause stopped it.
        GameDriver.waitForInt(music, "trackIndex", 0);

        // another screen, as an incoming call would, hides the game's canvas
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The game's own canvas is kept so the same Displayable can be made current again.
        Displayable canvas = display.getCurrent();
        final Object loop = GameDriver.get("GameMain", "loop");
        display.setCurrent(new Form("call"));
        GameDriver.waitUntil(10000, "the pause", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return (Boolean) GameDriver.get(loop, "paused");
            }
        });
        assertTrue((Boolean) GameDriver.get("GameMain", "paused"));
        assertEquals("the music stops", -1, GameDriver.intOf(music, "trackIndex"));
        // ticks is read as a Long and must not advance while the loop is paused.
        long clock = (Long) GameDriver.get("GameMain", "ticks");
        Thread.sleep(400);
        assertEquals("the loop waits", clock, ((Long) GameDriver.get("GameMain", "ticks")).longValue());

        display.setCurrent(canvas);
        GameDriver.waitUntil(10000, "the loop to resume", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return !(Boolean) GameDriver.get(loop, "paused");
            }
        });
        // Once the loop runs again, FIRE is the unlocking key. Music back at trackIndex 0 marks
        // that it took effect.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForInt(music, "trackIndex", 0);
        assertFalse((Boolean) GameDriver.get("GameMain", "paused"));
        // State 0 shows that FIRE did not activate the selected row. The following DOWN then moves
        // the selection from 0 to 1 as usual.
        assertEquals("the unlocking key does not select", 0, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.intOf(menu, "selection"));
    }
}
