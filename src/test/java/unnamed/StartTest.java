package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loaderThenSoundYesOpensMainMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForTop(0);
        assertEquals(1, Phone.settings()[0]);
    }
}
