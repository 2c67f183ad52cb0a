/*
 * Plays time attack: the first level starts with 30 seconds and 2 marks, a solved level turns its
 * remaining seconds into score, the next level gets 40 seconds, and running out of time leads
 * through result screen 11 to records screen 13.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TimeAttackTest {

    @Test
    public void clockRunsSolvingScoresAndTimeOutEndsTheGame() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitForTop(9);
        assertEquals(1, Phone.integer("GameScreen", "mode"));
        assertEquals(30, Phone.integer("GameScreen", "seconds"));
        assertEquals(2, Phone.cells(Phone.board("puzzle")));
        Phone.press(Phone.FIRE);
        Phone.waitForTop(4);
        Phone.waitFor("the clock to tick", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.integer("GameScreen", "seconds") == 29;
            }
        });
        Phone.solveWithLastMark();
        assertEquals(1, Phone.integer("GameScreen", "gameState"));
        // while solved, each frame moves a second from the clock to the score; a key moves the rest
        int score, left;
        // Score and seconds change together each frame, so the pair is read again until the score
        // has not moved between the reads, giving a sum from one frame.
        do {
            score = Phone.integer("GameScreen", "score");
            left = score + Phone.integer("GameScreen", "seconds");
        } while (score != Phone.integer("GameScreen", "score"));
        // At most 29 because the clock had reached 29 before the solve.
        assertTrue(left > 20 && left <= 29);
        Phone.press(Phone.FIRE);
        Phone.waitForTop(9);
        // FIRE moves the rest of the seconds, so the score equals the whole sum.
        assertEquals(left, Phone.integer("GameScreen", "score"));
        assertEquals(2, Phone.integer("GameScreen", "levelIndex"));
        assertEquals(40, Phone.integer("GameScreen", "seconds"));
        assertEquals(3, Phone.cells(Phone.board("puzzle")));

        Phone.press(Phone.FIRE);
        Phone.waitForTop(4);
        Phone.runOutOfTime();
        Phone.press(Phone.FIRE);
        Phone.waitForTop(11);
        // below the fifth record, 32: no name entry
        Phone.press(Phone.FIRE);
        Phone.waitForTop(13);
    }
}
