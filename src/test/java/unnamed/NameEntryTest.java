/*
 * Sets a time attack score of 300, lets the clock run out and follows the result screens into name
 * entry on screen 14, where a two-letter name is typed and confirmed before the records screen
 * opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void recordScoreEntersNameAndStoresItAtItsRank() throws Exception {
        Phone.startToMenu();
        Phone.playTimeAttack();
        Phone.set("GameScreen", "score", Integer.valueOf(300));
        Phone.runOutOfTime();
        Phone.press(Phone.FIRE);
        Phone.waitForTop(11);
        Phone.press(Phone.FIRE);
        Phone.waitForTop(14);

        // Six steps down stop at the last row, 4.
        Phone.pressTimes(Phone.DOWN, 6);
        assertEquals(4, Phone.integer("GameScreen", "inputRow"));
        Phone.pressTimes(Phone.UP, 4);
        // Rows are ten letters wide: from row 0, column 0, one step right and one down select
        // letters 1 and 11 of the alphabet.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        String alphabet = ((String[]) Phone.get("GameScreen2", "texts"))[4];
        assertEquals(alphabet.substring(1, 2) + alphabet.substring(11, 12), Phone.get("GameScreen", "nameInput"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(13);
        Object store = Phone.get("GameScreen2", "dataCache");
        // The default table 512, 256, 128, 64, 32 takes 300 in second place and drops 32.
        assertArrayEquals(new int[] {512, 300, 256, 128, 64}, (int[]) Phone.field(store, "scores"));
        assertArrayEquals(new byte[] {1, 11}, ((byte[][]) Phone.field(store, "slots"))[1]);
    }
}
