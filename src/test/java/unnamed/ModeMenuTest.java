/*
 * Opens the mode menu from the main menu's first item, which sets subState 18, checks that its
 * three choices wrap under UP and DOWN, and that FIRE on the third choice sets subState 16 with
 * screen 0 still on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeMenuTest {

    @Test
    public void upAndDownChooseAndBackReturns() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.integer("GameScreen", "subState"));
        Phone.pressTimes(Phone.DOWN, 2);
        assertEquals(2, Phone.selected("modeMenu"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.selected("modeMenu"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.selected("modeMenu"));
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.integer("GameScreen", "subState"));
        assertEquals(0, Phone.top());
    }
}
