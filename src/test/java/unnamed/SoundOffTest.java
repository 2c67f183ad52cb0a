/*
 * Answers no to the loader's sound question with POUND and checks that the main menu opens with
 * the sound flag and the player's volume both 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void soundNoStoresZeroAndMutes() throws Exception {
        Phone.start();
        Phone.press(Phone.POUND);
        Phone.waitForTop(0);
        assertEquals(0, Phone.settings()[0]);
        assertEquals(0, Phone.integer("SoundPlayer", "volume"));
    }
}
