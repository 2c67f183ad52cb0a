package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    }
}
