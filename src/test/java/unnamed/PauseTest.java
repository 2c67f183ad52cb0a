/*
 * Hides the canvas during a time attack game, which puts the pause screen 12 on top, and keeps it
 * paused for over three seconds after showNotify; after FIRE resumes the board, the clock must
 * have lost at most one second, so the paused time is not counted.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hiddenBoardPausesAndTheClockSkipsThePause() throws Exception {
        Phone.startToMenu();
        Phone.playTimeAttack();
        int before = Phone.integer("GameScreen", "seconds");
        Phone.call(Phone.game, "hideNotify");
        Phone.waitForTop(12);
        Phone.call(Phone.game, "showNotify");
        final long resumed = System.currentTimeMillis();
        Phone.waitFor("three paused seconds", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Long) Phone.get("GameScreen2", "currentTime")).longValue() > resumed + 3000;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitForTop(4);
        Phone.press(Phone.LEFT);
        assertTrue(Phone.integer("GameScreen", "seconds") >= before - 1);
    }
}
