/*
 * Chooses French on the first run and checks that menu labels and texts load in French. It exits
 * with soft right and fire, then restarts on the same home. The saved language must skip the
 * language screen and open the menu in French.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguageTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void chosenLanguageReloadsTextsAndIsKeptForTheNextStart() throws Exception {
        Object menu = GameDriver.startInFrench(home.getRoot());
        assertEquals("jouer", GameDriver.text(menu, "labels", 0));
        assertEquals("non", GameDriver.text("GameMain", "texts", 7));
        assertTrue(GameDriver.get("GameBase", "dialogText").toString().startsWith("utilise les fl\u00e8ches"));
        assertTrue(GameDriver.get("GameBase", "labelText").toString().endsWith("version 1.0.0"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForEnd();

        // The same home folder means the file record store written before the exit is read again.
        GameDriver.start(home.getRoot());
        GameDriver.waitForTitle();
        menu = GameDriver.scene();
        assertEquals("the saved language skips the language screen", 0, GameDriver.intOf(menu, "state"));
        // Index 1 is the second row of the language screen, the row startInFrench picked with one
        // down press.
        assertEquals(1, GameDriver.intOf("GameBase", "language"));
        assertEquals("jouer", GameDriver.text(menu, "labels", 0));
    }
}
