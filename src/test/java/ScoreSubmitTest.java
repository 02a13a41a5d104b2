/*
 * Finishes level 7 with the submission server and retailer properties set, then follows the submit
 * flow. After the name is typed, GameMain.difficulty steps through 24 (offer), 25 (digit entry)
 * and 26. The final FIRE must record one request and end the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScoreSubmitTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void savedNameOffersSubmissionThenRequestsTheUrlAndExits() throws Exception {
        GameDriver.startAtMainMenu(home.getRoot(), "HSServer: http://localhost:8080/score", "HSRetailer: 7");
        Object game = GameDriver.playLevel(7);
        // Typing factText back exactly is what finishes level 7.
        GameDriver.typeKeys((String) GameDriver.get(game, "factText"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(1200);
        GameDriver.typeKeys("kim");
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the submission offer", 24, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(25, GameDriver.intOf("GameMain", "difficulty"));
        // Six digits leave the state at 25, and the seventh digit moves it on to 26.
        GameDriver.typeKeys("012345");
        GameDriver.press(GameDriver.FIRE);
        assertEquals("more than six digits are needed", 25, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.typeKeys("6");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(26, GameDriver.intOf("GameMain", "difficulty"));
        GameDriver.press(GameDriver.FIRE);
        String url = GameDriver.requests.get(GameDriver.requests.size() - 1);
        // Only the start and end of the URL are checked. The end must carry the entered name and
        // the retailer value 7.
        assertTrue(url, url.startsWith("http://localhost:8080/score?x="));
        assertTrue(url, url.endsWith("7&n=kim&y=7"));
        assertTrue("without HSExit the game ends after the request", GameDriver.ended());
    }
}
