/*
 * Plays the first level from the select: FIRE places a mark and steps a marked neighbour one
 * further in the cycle 1 to 4, ZERO takes a mark back, the left soft key empties the board, and
 * solving unlocks the next level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayLevelTest {

    @Test
    public void marksUndoClearAndSolvingUnlocksNextLevel() throws Exception {
        Phone.startToMenu();
        Phone.playLevels();

        Phone.pressTimes(Phone.LEFT, 4);
        Phone.pressTimes(Phone.UP, 4);
        assertEquals(0, Phone.integer("GameScreen", "cursorX"));
        assertEquals(0, Phone.integer("GameScreen", "cursorY"));
        // the middle mark steps 1, 2, 3, 4 and back to 1 as its four neighbours are placed
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // Marks went to (1,1), (0,1) and (2,1), so the middle has had two neighbours placed and
        // stands at 3.
        assertEquals(3, Phone.board("board")[1][1]);
        assertEquals(1, Phone.board("board")[2][1]);
        // The marks at (1,0) and (1,2) take the middle to 4 and round to 1.
        Phone.press(Phone.LEFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.board("board")[1][1]);
        // After the two ZERO presses only the last mark, at (1,2), is gone, and the middle is
        // stepped back from 1 to 4.
        Phone.press(Phone.ZERO, Phone.ZERO);
        assertEquals(0, Phone.board("board")[1][2]);
        assertEquals(4, Phone.board("board")[1][1]);
        assertEquals(4, Phone.cells(Phone.board("board")));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.cells(Phone.board("board")));

        Phone.solveWithLastMark();
        assertEquals(1, Phone.integer("GameScreen", "gameState"));
        Phone.press(Phone.FIRE);
        Phone.waitForTop(9);
        assertEquals(2, Phone.integer("GameScreen", "levelIndex"));
        assertEquals(1, Phone.settings()[2]);
        assertEquals(3, Phone.cells(Phone.board("puzzle")));
    }
}
