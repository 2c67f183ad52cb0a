/*
 * Walks the main menu: its six items wrap at both ends, and FIRE on item 3 switches the sound flag
 * in settings[0] and the player's volume between 0 and 60, changing that item's label while the
 * menu stays on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    /**
     * Reads the text of the selected main menu item through the menu's items vector.
     */
    private static String label() throws Exception {
        Object menu = Phone.get("GameScreen", "mainMenu");
        Object item = ((java.util.Vector<?>) Phone.field(menu, "items")).elementAt(Phone.selected("mainMenu"));
        return (String) Phone.call(item, "getText");
    }

    @Test
    public void itemsWrapAndSoundItemToggles() throws Exception {
        Phone.startToMenu();
        String[] texts = (String[]) Phone.get("GameScreen2", "texts");
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.selected("mainMenu"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.selected("mainMenu"));
        Phone.pressTimes(Phone.RIGHT, 3);
        assertEquals(texts[8] + texts[17], label());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.settings()[0]);
        assertEquals(0, Phone.integer("SoundPlayer", "volume"));
        assertEquals(texts[8] + texts[18], label());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.settings()[0]);
        assertEquals(60, Phone.integer("SoundPlayer", "volume"));
        assertEquals(0, Phone.top());
    }
}
