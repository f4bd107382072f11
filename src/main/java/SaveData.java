/*
 * Persists the player's progress as two ints, level and unlocked, in record 1 of a record store
 * named "exit", which is created if missing. The constructor opens the store and loads both
 * values. When the store has no record yet, getRecord throws InvalidRecordIDException and
 * initRecord adds one holding the defaults 0 and 1. save overwrites record 1 with the current
 * fields, and unlockUpTo sets unlocked and saves at once. Failures are printed or ignored, which
 * leaves the fields at their last values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveData {

    /**
     * Stays null if opening fails, and then save does nothing and progress lasts only for the
     * session.
     */
    private RecordStore recordStore;
    public int level = 0;
    /**
     * These defaults match what initRecord writes, so a fresh store and a failed load give the
     * same starting state.
     */
    public int unlocked = 1;

    public SaveData() {
        try {
            this.recordStore = RecordStore.openRecordStore("exit", true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        if (this.recordStore == null) {
            // Nothing can be read or saved; play starts from the defaults.
            return;
        }
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // The record holds level then unlocked, each a 4-byte big-endian int, 8 bytes in
                // all. If the record is shorter, readInt throws EOFException and any field not yet
                // read keeps its default.
                this.level = dataInputStream.readInt();
                this.unlocked = dataInputStream.readInt();
            } catch (EOFException ex2) {
                ex2.printStackTrace();
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            try {
                byteArrayInputStream.close();
            } catch (IOException ex4) {
                ex4.printStackTrace();
            }
            try {
                dataInputStream.close();
            } catch (IOException ex5) {
                ex5.printStackTrace();
            }
        } catch (RecordStoreNotOpenException ex6) {} catch (InvalidRecordIDException ex7) {
            this.initRecord();
        } catch (RecordStoreException ex8) {}
    }

    public void initRecord() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(1);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            // The constructor calls this only after getRecord(1) failed with
            // InvalidRecordIDException, which is why it adds a record instead of setting one.
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
        } catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException ex3) {
            ex3.printStackTrace();
        }
        try {
            dataOutputStream.close();
        } catch (IOException ex4) {
            ex4.printStackTrace();
        }
    }

    public void save() {
        if (this.recordStore == null) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(this.level);
            dataOutputStream.writeInt(this.unlocked);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            // setRecord needs record 1 to exist. If it does not, the RecordStoreException is
            // printed and nothing is stored.
            this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
        try {
            byteArrayOutputStream.close();
        } catch (IOException ex3) {
            ex3.printStackTrace();
        }
        try {
            dataOutputStream.close();
        } catch (IOException ex4) {
            ex4.printStackTrace();
        }
    }

    // stores n rounded up to the next odd number
    public void unlockUpTo(final int n) {
        // Integer division drops the low bit, so 4 and 5 both give 5. Because it truncates toward
        // zero, -1 gives 1. The new value is saved at once.
        this.unlocked = n / 2 * 2 + 1;
        this.save();
    }
}
