/*
 * Opens the records screen, state 62, from the third main-menu row and pages through it with LEFT
 * and RIGHT. With later levels locked, the selection runs from 1 to 6 and wraps at both ends. It
 * then reads the default names and scores from GameMain and checks that back returns to the
 * records row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordsTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void pagesMoveAndWrapOverLevelsTwoToSevenWhileLocked() throws Exception {
        Object menu = GameDriver.startAtMainMenu(home.getRoot());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(62, GameDriver.intOf(menu, "state"));
        // The records screen opens on selection 2, so RIGHT gives 3 and two LEFT presses give 1.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, GameDriver.intOf(menu, "selection"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameDriver.intOf(menu, "selection"));
        // LEFT from 1 skips 0 and wraps to 6, the page whose label at index 14 is "fact typing".
        GameDriver.press(GameDriver.LEFT);
        assertEquals("level 1 stays hidden: wraps to the special page", 6, GameDriver.intOf(menu, "selection"));
        assertEquals("fact typing", GameDriver.text(menu, "labels", 14));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.intOf(menu, "selection"));

        // the page's rows are the saved names and scores of that level, best first from the top
        int[][] names = (int[][]) GameDriver.get("GameMain", "highScoreNames");
        int[][] scores = (int[][]) GameDriver.get("GameMain", "levelTable");
        // Names are stored as one int code per character. A fresh start must hold "barr" in row 1
        // and 90 in scores[1][3].
        assertEquals("barr", new String(new char[] {(char) names[1][0], (char) names[1][1], (char) names[1][2], (char) names[1][3]}));
        assertEquals(90, scores[1][3]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.intOf(menu, "state"));
        // Back returns to state 0 with selection 2, the row that opened the records.
        assertEquals("back returns to the records row", 2, GameDriver.intOf(menu, "selection"));
    }
}
