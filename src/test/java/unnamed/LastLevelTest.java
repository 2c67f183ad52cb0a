/*
 * Plays the last level from a stored highest level of 24, and checks that solving it leads to
 * screen 11 in game state 4 rather than to a further level, and then back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

    @Test
    public void solvingLevel25ShowsResultAndKeeps24() throws Exception {
        Phone.startToMenu();
        Phone.reachLevel(24);
        Phone.playLevels();
        assertEquals(26, Phone.cells(Phone.board("puzzle")));
        Phone.solveWithLastMark();
        assertEquals(1, Phone.integer("GameScreen", "gameState"));
        Phone.press(Phone.FIRE);
        Phone.waitForTop(11);
        assertEquals(4, Phone.integer("GameScreen", "gameState"));
        assertEquals(24, Phone.settings()[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForTop(0);
    }
}
