/*
 * Static wrapper of the game's RMS record store. Records are addressed by their 1-based record id:
 * a new store is given size empty records, so ids 1..size exist. Ints take 4 bytes, bytes one,
 * and byte arrays are stored as they are. An empty record reads back as 0 (or an empty array).
 * Nothing here throws: RMS failures are printed and the call does nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveStore {
    static RecordStore store;
    /** Name of the last store opened; a put or get made while it is closed opens it for that call. */
    static String lastName;

    /** Opens (or creates) the store; returns 1 when it was created and filled with size records. */
    static int open(String name, int size) {
        close();
        lastName = name;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < size; i++) {
                    store.addRecord(null, 0, 0);
                }
                return 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    static void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            store = null;
        }
    }

    static void putBytes(byte[] values, int index) {
        boolean opened = reopen();
        if (store == null) {
            return;
        }
        try {
            store.setRecord(index, values, 0, values.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (opened) {
            close();
        }
    }

    static byte[] getBytes(int index) {
        boolean opened = reopen();
        byte[] data = null;
        if (store == null) {
            return new byte[0];
        }
        try {
            data = store.getRecord(index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (opened) {
            close();
        }
        return data == null ? new byte[0] : data;
    }

    static void putByte(byte value, int index) {
        putBytes(new byte[] { value }, index);
    }

    static byte getByte(int index) {
        byte[] data = getBytes(index);
        return data.length > 0 ? data[0] : (byte) 0;
    }

    static void putInt(int value, int index) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.close();
            putBytes(bytes.toByteArray(), index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static int getInt(int index) {
        byte[] data = getBytes(index);
        if (data.length < 4) {
            return 0;
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readInt();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /** Opens the last store again when nothing is open; returns true if it did. */
    private static boolean reopen() {
        if (store != null || lastName == null) {
            return false;
        }
        try {
            store = RecordStore.openRecordStore(lastName, false);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
