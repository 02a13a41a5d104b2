/*
 * Finishes level 7 with a ranked score and types a name on the result screen. It checks that the
 * name, score and stats land in GameMain's tables and that the records page of level 7 opens.
 * After exit and restart, the name and score must read back from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NameEntryTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Names are stored as character codes, eight per rank in the level's row. Reading stops after
     * eight or at the first code of 31 or less; for rank 2 it reads indices 16 to 23.
     */
    private static String name(int level, int rank) throws Exception {
        int[] row = ((int[][]) GameDriver.get("GameMain", "highScoreNames"))[level - 1];
        StringBuilder name = new StringBuilder();
        for (int i = rank * 8; i < rank * 8 + 8 && row[i] > 31; i++) {
            name.append((char) row[i]);
        }
        return name.toString();
    }

    @Test
    public void rankedScoreTakesANameAndIsSaved() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot());
        Object game = GameDriver.playLevel(7);
        GameDriver.typeKeys((String) GameDriver.get(game, "factText"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameDriver.waitForResult(5000));
        // bestScore holds the index of the rank the new score took, used below for the name, table
        // and stats.
        int rank = GameDriver.intOf(game, "bestScore");
        int score = GameDriver.intOf(game, "score");
        // Pauses 1.2 seconds on the result screen before sending it keys.
        Thread.sleep(1200);
        // "annx", then left, then "a" must give "anna": the doubled n stays two letters and left
        // erases the x.
        GameDriver.typeKeys("annx");
        GameDriver.press(GameDriver.LEFT);
        GameDriver.typeKeys("a");
        assertEquals("a letter typed twice stays two letters", "anna", new String((byte[]) GameDriver.get(game, "playerName")).trim());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the score table follows", 20, GameDriver.intOf("GameMain", "difficulty"));
        assertEquals("anna", name(7, rank));
        assertEquals(score, ((int[][]) GameDriver.get("GameMain", "levelTable"))[6][rank]);
        // For level 7, row 0 of stats takes the score and row 1 the rank counted from one.
        int[][] stats = (int[][]) GameDriver.get("GameMain", "stats");
        assertEquals(score, stats[0][6]);
        assertEquals(rank + 1, stats[1][6]);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForNewTitle(null);
        Object menu = GameDriver.scene();
        // Down twice and fire open the records pages; two lefts must land on selection 6, level
        // 7's page.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("the records page of level 7", 6, GameDriver.intOf(menu, "selection"));
        assertEquals(62, GameDriver.intOf(menu, "state"));

        // Soft right leaves the records, the next soft right opens the exit question, and fire
        // confirms it, ending the MIDlet at once.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.ended());
        GameDriver.start(home.getRoot());
        GameDriver.waitForTitle();
        // The name must come back after a restart on the same home folder.
        assertEquals("kept in record store c", "anna", name(7, rank));
        assertEquals(score, ((int[][]) GameDriver.get("GameMain", "levelTable"))[6][rank]);
    }
}
