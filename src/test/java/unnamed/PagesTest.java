/*
 * Opens the rules and the about page, both shown on screen 1 by the same page object: the rules
 * scroll one line per key and stop at 0 and at the last full page, and the about page holds
 * texts[3] split as the painter splits it at width 200.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PagesTest {

    private static int scroll() throws Exception {
        return ((Integer) Phone.field(Phone.get("GameScreen2", "statePage"), "scrollOffset")).intValue();
    }

    @Test
    public void rulesScrollBetweenBothEndsAndAboutGoesBack() throws Exception {
        Phone.startToMenu();
        final Object page = Phone.get("GameScreen2", "statePage");
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitForTop(1);
        // The test reads visibleLines only after it turns positive, since end is computed from it.
        Phone.waitFor("the page drawn", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Phone.field(page, "visibleLines")).intValue() > 0;
            }
        });
        int lines = ((byte[][]) Phone.field(page, "textLines")).length;
        int end = lines - ((Integer) Phone.field(page, "visibleLines")).intValue();
        assertTrue("the rules are longer than a page", end > 0);
        Phone.press(Phone.UP);
        assertEquals(0, scroll());
        // Two extra presses show that scrolling stops at the last full page instead of passing it.
        Phone.pressTimes(Phone.DOWN, end + 2);
        assertEquals(end, scroll());
        Phone.press(Phone.UP);
        assertEquals(end - 1, scroll());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(0);

        // The menu keeps item 1 selected, so three steps right reach item 4, the about page.
        Phone.pressTimes(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForTop(1);
        String[] texts = (String[]) Phone.get("GameScreen2", "texts");
        Object painter = Phone.get("GameScreen", "painter");
        byte[][] about = (byte[][]) Phone.call(painter, "encodeLines", texts[3], Integer.valueOf(200));
        assertEquals(about.length, ((byte[][]) Phone.field(page, "textLines")).length);
        Phone.press(Phone.POUND);
        Phone.waitForTop(0);
    }
}
