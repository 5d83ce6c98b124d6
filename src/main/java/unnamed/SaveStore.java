package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store whose logical record n is RMS record n + 1, each holding one byte. Every write
 * reaches the store at once.
 */
public final class SaveStore {
    /**
     * Null when opening failed or after close. Only isOpen and getByte cope with that.
     */
    private RecordStore store;

    private SaveStore(RecordStore store) {
        this.store = store;
    }

    /** Never null; isOpen is false when there is no store and create is false. */
    public static SaveStore open(String name, boolean create) {
        try {
            return new SaveStore(RecordStore.openRecordStore(name, create));
        } catch (RecordStoreException e) {
            return new SaveStore(null);
        }
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    public boolean isOpen() {
        return store != null;
    }

    /** Adds blank records until logical record n exists. */
    public void addRecord(int n) {
        try {
            // RMS record ids start at 1, so logical record n needs more than n records. For
            // example, addRecord(4) adds records until there are five.
            while (store.getNumRecords() <= n) {
                store.addRecord(new byte[1], 0, 1);
            }
        } catch (RecordStoreException e) {
        }
    }

    public byte getByte(int n) {
        try {
            return store.getRecord(n + 1)[0];
        } catch (Exception e) {
            return 0;
        }
    }

    public void setByte(int n, byte value) {
        try {
            // Writes only to a record that already exists, so call addRecord first.
            store.setRecord(n + 1, new byte[] {value}, 0, 1);
        } catch (RecordStoreException e) {
        }
    }

    public boolean getBoolean(int n) {
        return getByte(n) != 0;
    }

    public void setBoolean(int n, boolean value) {
        setByte(n, (byte) (value ? 1 : 0));
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        // Cleared even when closing fails, so isOpen turns false either way.
        store = null;
    }
}
