package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeMenuTest {

    private static int selected() throws Exception {
        return ((Integer) Phone.field(Phone.get("GameScreen", "shopMenu"), "selected")).intValue();
    }

    @Test
    public void upAndDownChooseAndBackReturns() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.integer("GameScreen", "subState"));
        Phone.pressTimes(Phone.DOWN, 2);
        assertEquals(2, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals(2, selected());
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.integer("GameScreen", "subState"));
        assertEquals(0, Phone.top());
    }
}
