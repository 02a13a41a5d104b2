/*
 * Drives the code entry screen (menu state 33), reached from the options list (state 1). Digit
 * keys fill up to six cells and left erases the last one. Fire checks only a full code, and a
 * wrong code shows its message (state 34) while GameMain.unlocked stays false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeEntryTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * codeDigits is a byte buffer, and trim drops blank or zero padding from empty cells, so "123"
     * compares directly.
     */
    private static String code(Object menu) throws Exception {
        return new String((byte[]) GameDriver.get(menu, "codeDigits")).trim();
    }

    @Test
    public void digitsFillTheCellsAndAWrongCodeLeavesTheGamesLocked() throws Exception {
        Object menu = GameDriver.startAtMainMenu(home.getRoot());
        // Down and fire open the options list; down and fire again open its code entry row.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(33, GameDriver.intOf(menu, "state"));
        GameDriver.press('1');
        GameDriver.press('2');
        GameDriver.press('3');
        assertEquals("123", code(menu));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("12", code(menu));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fewer than six digits are not checked", 33, GameDriver.intOf(menu, "state"));
        // After "12" only four cells are free: "0000" makes "120000". Each later digit replaces
        // the sixth cell, so 0, 0, then 9 leave "120009".
        for (char digit : "0000009".toCharArray()) {
            GameDriver.press(digit);
        }
        assertEquals("six cells at most", "120009", code(menu));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(34, GameDriver.intOf(menu, "state"));
        assertFalse((Boolean) GameDriver.get("GameMain", "unlocked"));
        assertEquals("wrong code", GameDriver.text("GameMain", "texts", 29));
        // Fire on the wrong-code message returns to the options rather than the main menu.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("back to the options", 1, GameDriver.intOf(menu, "state"));

        // A second entry starts with empty cells, and soft right leaves it without a check.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(33, GameDriver.intOf(menu, "state"));
        assertEquals("a new entry starts empty", "", code(menu));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.intOf(menu, "state"));
    }
}
