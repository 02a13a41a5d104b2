/*
 * Checks how each operator-link mode behaves when the extra main-menu row is chosen. openLink
 * builds the property lines and starts at the main menu. It checks that the row count grew to 6,
 * then moves the cursor down three rows and fires. The tests then read the menu's state, its panel
 * texts and the last entry of GameDriver.requests. quit presses the right soft key, then fire, and
 * asserts that the game ended, so each test must leave the menu where that pair ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OperatorLinkTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Modes one and two are expected to leave this exact string as the last entry in
     * GameDriver.requests.
     */
    private static final String URL = "http://localhost:8080/more";

    private Object openLink(String mode, String... more) throws Exception {
        // The three fixed lines (mode, URL and English menu label) come first, and the extra lines
        // are copied in after them. With one extra prompt line the array holds 4 entries.
        String[] properties = new String[3 + more.length];
        properties[0] = "Operator-Mode: " + mode;
        properties[1] = "Operator-URL: " + URL;
        properties[2] = "Operator-Menu-EN: more games";
        System.arraycopy(more, 0, properties, 3, more.length);
        Object menu = GameDriver.startAtMainMenu(home.newFolder(), properties);
        // menuLayout[0][1] is read as the main menu's row count: 5 without the full set of
        // operator properties, 6 with it.
        assertEquals("the extra row", 6, ((int[][]) GameDriver.get(menu, "menuLayout"))[0][1]);
        // Three DOWN presses from the first row reach the row that these tests treat as the
        // operator link.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        return menu;
    }

    private static void quit() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.ended());
    }

    @Test
    public void extraRowOnlyWithTheProperties() throws Exception {
        // Only the URL line is given, with no mode or menu label, so the menu is expected to keep
        // its 5 rows.
        Object menu = GameDriver.startAtMainMenu(home.newFolder(), "Operator-URL: " + URL);
        assertEquals(5, ((int[][]) GameDriver.get(menu, "menuLayout"))[0][1]);
        // UP from the top row is expected to land on the last row, which must still open the about
        // screen, state 61.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("row 4 stays about", 61, GameDriver.intOf(menu, "state"));
        // Leaves the about screen so that quit starts from the main menu.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        quit();
    }

    @Test
    public void withoutATitleTheRowsKeepTheirLabels() throws Exception {
        // Mode and URL are given but no Operator-Menu line, so no extra row is added.
        final Object menu = GameDriver.startAtMainMenu(home.newFolder(), "Operator-Mode: 1", "Operator-URL: " + URL);
        int[] layout = ((int[][]) GameDriver.get(menu, "menuLayout"))[0];
        assertEquals(5, layout[1]);
        // layout[2] is used as the offset of this menu's first label in labels, so adding 4 picks
        // the label of the fifth and last row.
        final String last = ((StringBuffer[]) GameDriver.get(menu, "labels"))[layout[2] + 4].toString();
        // The last row's text must show up in textBuffer, instead of an operator title, before the
        // wait runs out.
        GameDriver.waitUntil(5000, "the last row's own label", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.get(menu, "textBuffer").toString().equals(last);
            }
        });
        quit();
    }

    @Test
    public void aLanguageChosenWithAPromptAsksFirst() throws Exception {
        // Only French menu and prompt lines are given, so the prompt shown must come from the
        // language chosen at start.
        Object menu = GameDriver.startInFrench(home.newFolder(), "Operator-Mode: 1", "Operator-URL: " + URL,
                "Operator-Menu-FR: plus de jeux", "Operator-Prompt-FR: voir le site");
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        // State 42 is the prompt screen, and its text sits at panelTexts index 9.
        assertEquals(42, GameDriver.intOf(menu, "state"));
        assertEquals("voir le site", GameDriver.text(menu, "panelTexts", 9));
        GameDriver.press(GameDriver.FIRE);
        quit();
    }

    @Test
    public void modeOneAsksThenRequestsAndStays() throws Exception {
        Object menu = openLink("1", "Operator-Prompt-EN: visit the site?");
        assertEquals(42, GameDriver.intOf(menu, "state"));
        assertEquals("visit the site?", GameDriver.text(menu, "panelTexts", 9));
        // Firing on the prompt must record a request for URL and return the menu to state 0, so
        // mode 1 keeps the game running.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(URL, GameDriver.requests.get(GameDriver.requests.size() - 1));
        assertEquals(0, GameDriver.intOf(menu, "state"));
        quit();
    }

    @Test
    public void modeTwoRequestsAndExits() throws Exception {
        // Mode 2 shows no prompt: the game is expected to end on its own, and only then is the
        // request checked.
        openLink("2");
        GameDriver.waitUntil(5000, "the exit", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.ended();
            }
        });
        assertEquals(URL, GameDriver.requests.get(GameDriver.requests.size() - 1));
    }

    @Test
    public void modeThreeShowsTheBannerUntilBack() throws Exception {
        // Mode 3 opens state 127 and no request is checked. SOFT_RIGHT must lead to a new title
        // scene whose state is 0.
        Object menu = openLink("3");
        assertEquals(127, GameDriver.intOf(menu, "state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForNewTitle(menu);
        assertEquals(0, GameDriver.intOf(GameDriver.scene(), "state"));
        quit();
    }
}
