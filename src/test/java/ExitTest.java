/*
 * Exits from the main menu with music playing. The first soft right opens the exit question (state
 * 42), a second one backs out, and fire on the question saves, stops the music and ends the
 * MIDlet. A restart on the same home then shows the saved table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExitTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void backAsksThenSelectSavesStopsTheMusicAndEnds() throws Exception {
        Object menu = GameDriver.startWithMusic(home.getRoot());
        Object music = GameDriver.get("GameMain", "music");
        // waitForInt also waits a few frames, because opening the player can hold the loop.
        GameDriver.waitForInt(music, "trackIndex", 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(42, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("back keeps the game", 0, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // The table is changed in place just before the exit, so the restart proves that the exit
        // wrote it to storage.
        int[][] table = (int[][]) GameDriver.get("GameMain", "levelTable");
        table[2][1] = 23;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForEnd();
        // After the exit the player reference is cleared and the track index is reset to -1.
        assertNull(GameDriver.get(music, "player"));
        assertEquals(-1, GameDriver.intOf(music, "trackIndex"));

        GameDriver.start(home.getRoot());
        GameDriver.waitForTitle();
        assertEquals("saved on exit", 23, ((int[][]) GameDriver.get("GameMain", "levelTable"))[2][1]);
    }
}
