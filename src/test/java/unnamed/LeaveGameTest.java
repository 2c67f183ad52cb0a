/*
 * Leaves a level game and a time attack game through the question on screen 6: in levels, no
 * returns to the board and yes to the menu with level 1 kept; in time attack, it leads to screen
 * 11.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeaveGameTest {

    @Test
    public void leavingAsksKeepsLevelProgressAndEndsTimeAttack() throws Exception {
        Phone.startToMenu();
        Phone.reachLevel(1);
        Phone.playLevels();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(4);
        // POUND opens the same question as the right soft key.
        Phone.press(Phone.POUND);
        Phone.waitForTop(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForTop(0);
        assertEquals(1, Phone.settings()[2]);

        Phone.playTimeAttack();
        Phone.press(Phone.POUND);
        Phone.waitForTop(6);
        Phone.press(Phone.STAR);
        Phone.waitForTop(11);
    }
}
