/*
 * Drives the main menu's exit item, whose question is screen 6: it is refused once and then
 * accepted, and the test checks that accepting destroys the MIDlet and stores the sound setting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThenNoStaysAndYesSavesAndDestroys() throws Exception {
        Phone.startToMenu();
        // sound off from the menu, which only the exit saves
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, Phone.settings()[0]);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForTop(6);
        // The right soft key answers no and returns to the menu with item 5 still selected, so the
        // next FIRE asks again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForTop(0);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet to be destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        });
        RecordStore store = RecordStore.openRecordStore("hackhack", false);
        assertEquals(0, store.getRecord(8)[0]);
    }
}
