/*
 * Keeps five byte-array save slots with five scores, plus settings and flags, in one record store
 * at fixed ids: 1 holds the marker 5, 2 to 6 the slots, 7 the scores at two bytes each, 8 the
 * settings and 9 the flags. load reads them all and rebuilds defaults when the marker is wrong or
 * reading fails; insert ranks a score in descending order and calls save, which rewrites every
 * record.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
    public RecordStore store=null;
    public byte[][] slots=new byte[5][7];
    public int[] scores=new int[5];
    public byte[] settings=new byte[4];
    public byte[] flags=new byte[10];

    public SaveStore(){            
        try{
            store=RecordStore.openRecordStore("hackhack",true);
            RecordEnumeration en=store.enumerateRecords(null, null, false);
            // A new store gets one record holding 0, so record 1 exists but lacks the marker 5 and
            // the first load rebuilds the store with defaults.
            if(en.numRecords()==0){
                byte[] data=new byte[1];
                data[0]=0;
                store.addRecord(data, 0, data.length);
            }
            en.destroy();
            store.closeRecordStore();
        }catch(Exception ex){
        }
    }
    public final void insert(int score,byte[] data){
        int placeOfNew=-1;
        // Finds the lowest-ranked entry above the new score, searching from index 3 upward;
        // because the test is strictly greater, a tie goes ahead of the existing equal score. With
        // scores 512,256,128,64,32 and a new 100, index 2 matches, 64 moves to 4 and 100 lands at
        // 3.
        for (int i=scores.length-2;i>=0; i--) {
            if(scores[i]>score){
                placeOfNew=i;
                break;
            }
        }
        // Shifts the lower entries down by one and drops the last one; position 4 is not searched,
        // so a score lower than every entry still overwrites it.
        for (int i=scores.length-1; i>placeOfNew+1;i--) {
            if(i>0)scores[i]=scores[i-1];
            if(i>0)slots[i]=slots[i-1];
        }
        // placeOfNew stays -1 when no searched entry beats the score, putting it at index 0.
        scores[placeOfNew+1]=score;
        slots[placeOfNew+1]=data;
        save();
    }
    public final void load(){
        try{
            RecordStore store=RecordStore.openRecordStore("hackhack",false);
            byte[] data=store.getRecord(1);
            if(data[0]!=5)resetStore();
            for (int i=0; i<5; i++) {
                slots[i]=store.getRecord(2+i);
            }
            data=store.getRecord(7);
            for (int i=0;i<scores.length; i++) {
                // Inverse of the encoding in save: high byte times 128 plus a low byte of 0 to
                // 127.
                scores[i]=data[i*2]*128+data[i*2+1];
            }
            settings=store.getRecord(8);
            flags=store.getRecord(9);
            
            store.closeRecordStore();
        }catch(Exception ex){
            System.out.println("load all: "+ex);
            resetStore();
        }
    }
    public final void save(){
        try{
            RecordStore store=RecordStore.openRecordStore("hackhack",false);            
            byte[] data=new byte[1];
            data[0]=(byte)5;
            store.setRecord(1,data,0, data.length);
            store.setRecord(2, slots[0], 0, slots[0].length);
            store.setRecord(3, slots[1], 0, slots[1].length);
            store.setRecord(4, slots[2], 0, slots[2].length);
            store.setRecord(5, slots[3], 0, slots[3].length);
            store.setRecord(6, slots[4], 0, slots[4].length);
            data=new byte[scores.length*2];
            for (int i=0;i<scores.length; i++) {
                // Splits each score into score/128 and the remainder 0 to 127, e.g. 300 becomes 2
                // and 44; the high part fits a byte only up to 127, so scores above 16383 do not
                // round-trip.
                byte b=(byte)(scores[i]/128);
                data[i*2]=b;
                b=(byte)(scores[i]-b*128);
                data[i*2+1]=b;
            }
            store.setRecord(7, data, 0, data.length);
            store.setRecord(8, settings, 0, settings.length);
            store.setRecord(9, flags, 0,flags.length);
            
            store.closeRecordStore();
        }catch(Exception ex){
            System.out.println("save all: "+ex);
        }
    }
    private void resetStore(){
        try{
            RecordStore.deleteRecordStore("hackhack");
        }catch(Exception ex){
        }
        try{
            RecordStore store=RecordStore.openRecordStore("hackhack",true);
            // Nine empty records create ids 1 to 9, which setRecord needs since it only replaces
            // existing records.
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            store.addRecord(null, 0, 0);
            int i=0;
            byte[] data=new byte[1];
            data[0]=5;
            store.setRecord(1,data, 0, data.length);
            
            data=GameScreen.stringToBytes(GameScreen2.texts[30]);
            store.setRecord(2, data, 0, data.length);
            data=GameScreen.stringToBytes(GameScreen2.texts[31]);
            store.setRecord(3, data, 0, data.length);
            data=GameScreen.stringToBytes(GameScreen2.texts[32]);
            store.setRecord(4, data, 0, data.length);
            data=GameScreen.stringToBytes(GameScreen2.texts[33]);
            store.setRecord(5, data, 0, data.length);
            data=GameScreen.stringToBytes(GameScreen2.texts[34]);
            store.setRecord(6, data, 0, data.length);
            data=new byte[scores.length*2];
            // These high/low pairs decode below to 512, 256, 128, 64 and 32, a descending table as
            // insert expects.
            data[0]=4;data[2]=2;data[4]=1;data[7]=64;data[9]=32;
            for (i=0;i<scores.length; i++) {
                scores[i]=data[i*2]*128+data[i*2+1];
            }
            store.setRecord(7, data, 0, data.length);
            settings[0]=60;
            settings[1]=1;
            settings[2]=0;
            settings[3]=0;
            store.setRecord(8, settings, 0, settings.length);
            store.setRecord(9, flags, 0,flags.length);
            store.closeRecordStore();
        }catch(Exception ex){
            System.out.println("reset rms: "+ex);
        }
    }
}
