/*
 * With an empty home folder, the first run opens the title in state 2, the language choice. FIRE
 * accepts the highlighted language and moves to the sound question, state 40. There SOFT_RIGHT
 * answers and leads to the main menu, whose row labels must come out in English.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void firstRunChoosesEnglishAndSoundThenShowsTheMainMenu() throws Exception {
        GameDriver.start(home.getRoot());
        GameDriver.waitForTitle();
        Object menu = GameDriver.scene();
        assertEquals("the first run asks for the language", 2, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the sound question follows", 40, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(0);
        assertEquals("play", GameDriver.text(menu, "labels", 0));
        assertEquals("about", GameDriver.text(menu, "labels", 4));
    }
}
