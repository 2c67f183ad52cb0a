/*
 * Starts the MIDlet, checks that the loader has filled every slot of the image array before it
 * asks about sound, and that yes stores sound flag 1 and opens the main menu, whose frames reach
 * the offscreen buffer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void loaderFillsImagesThenSoundYesOpensMainMenu() throws Exception {
        Phone.start();
        for (Image image : (Image[]) Phone.get("GameScreen2", "images")) {
            assertTrue(image != null);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForTop(0);
        assertEquals(1, Phone.settings()[0]);
        // the frames reach the canvas: the title bar's colour, not a white screen
        Phone.waitFor("the menu on the screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The pixel at (200, 5) is read from the offscreen buffer with its alpha byte
                // masked off.
                int[] pixel = new int[1];
                ((Image) Phone.field(Phone.game, "offscreenBuffer")).getRGB(pixel, 0, 1, 200, 5, 1, 1);
                return (pixel[0] & 0xFFFFFF) == 0x202630;
            }
        });
    }
}
