/*
 * Exercises the level select on screen 15 with a stored highest level of 2: it opens at that
 * level, left and right wrap over levels 0 to 2 and change the target board shown, the right soft
 * key goes back, and STAR starts the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void opensAtHighestLevelWrapsAndStarts() throws Exception {
        Phone.startToMenu();
        Phone.reachLevel(2);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForTop(15);
        assertEquals(2, Phone.integer("GameScreen", "levelIndex"));
        assertEquals(4, Phone.cells(Phone.board("puzzle")));
        // RIGHT from the highest reached level wraps to 0, and LEFT from 0 wraps back to 2.
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.integer("GameScreen", "levelIndex"));
        assertEquals(2, Phone.cells(Phone.board("puzzle")));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.integer("GameScreen", "levelIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(3, Phone.cells(Phone.board("puzzle")));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(0);
        assertEquals(18, Phone.integer("GameScreen", "subState"));

        Phone.press(Phone.FIRE);
        Phone.waitForTop(15);
        Phone.press(Phone.STAR);
        Phone.waitForTop(9);
        assertEquals(0, Phone.integer("GameScreen", "mode"));
        // Starting from select index 2 gives levelIndex 3, one past the selected index.
        assertEquals(3, Phone.integer("GameScreen", "levelIndex"));
        Phone.press(Phone.ZERO);
        Phone.waitForTop(4);
        assertEquals(4, Phone.cells(Phone.board("puzzle")));
    }
}
