/*
 * Opens the records screen 13 from main menu item 2 and checks that it reloads the score table
 * from the record store, dropping the changes made only in memory, with slot i matching record 2 +
 * i; DOWN then returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void recordsShowTheStoredTableAndAnyKeyReturns() throws Exception {
        Phone.startToMenu();
        Object store = Phone.get("GameScreen2", "dataCache");
        int[] scores = (int[]) Phone.field(store, "scores");
        byte[][] slots = (byte[][]) Phone.field(store, "slots");
        // changed only in memory: the records screen reads the table back from the record store
        scores[0] = 1;
        slots[0] = new byte[] {3};
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForTop(13);
        RecordStore records = RecordStore.openRecordStore("hackhack", false);
        scores = (int[]) Phone.field(store, "scores");
        slots = (byte[][]) Phone.field(store, "slots");
        // 512 down to 32, each half the one before, is the stored table.
        assertArrayEquals(new int[] {512, 256, 128, 64, 32}, scores);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(records.getRecord(2 + i), slots[i]);
        }
        Phone.press(Phone.DOWN);
        Phone.waitForTop(0);
    }
}
