/*
 * Plays level 7, where the player types the shown fact. Left deletes the last letter, fire before
 * the whole fact is typed changes nothing, and fire after the full fact ends the level on the
 * ranked result 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FactTypingLevelTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void typedFactAndFireEndTheLevel() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(7);
        String fact = (String) GameDriver.get(game, "factText");
        assertEquals("the top row shows the record pace", "record pace", GameDriver.text("GameMain", "texts", 25));
        assertEquals("the bottom row shows the typing", "your typing", GameDriver.text("GameMain", "texts", 27));
        // "the razp" followed by left leaves "the raz", seven characters, so typing resumes at
        // index 7 of the fact.
        GameDriver.typeKeys("the razp");
        GameDriver.press(GameDriver.LEFT);
        assertEquals("left deletes", "the raz", new String((byte[]) GameDriver.get(game, "typedText")).trim());
        GameDriver.typeKeys(fact.substring(7, 40));
        GameDriver.press(GameDriver.FIRE);
        // Difficulty still reads 7, so the level is running and no result screen has opened.
        assertEquals("fire counts only at the end", 7, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.typeKeys(fact.substring(40));
        assertEquals(fact, new String((byte[]) GameDriver.get(game, "typedText")).trim());
        GameDriver.press(GameDriver.FIRE);
        // Typed at the driver's pace, the level finishes within five seconds and ranks.
        assertEquals("a fast typist ranks", 21, GameDriver.waitForResult(5000));
        assertEquals(7, GameDriver.intOf(game, "returnState"));
        assertTrue(GameDriver.intOf(game, "score") > 0);
    }
}
