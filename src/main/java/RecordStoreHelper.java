/*
 * Saves and loads one byte array per numbered record in a javax.microedition.rms RecordStore named
 * at construction. Each call opens the store, does its single read or write, and closes it before
 * returning, so the store field holds no open handle between calls.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Lightweight helper for RecordStore persistence.
 */
public final class RecordStoreHelper {
    private RecordStore store;
    String storeName;

    public RecordStoreHelper(String name) {
        storeName = name;
    }

    /**
     * Returns false only when the store cannot be opened or created. A RecordStoreException during
     * the write is caught, and the method still returns true.
     */
    public boolean saveRecord(int recordId, byte[] data) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            store = null;
        }
        if (store == null) {
            return false;
        }
        try {
            // Any id above the current record count appends a record instead of using that exact
            // id: with 2 records, saving id 7 adds one new record.
            if (recordId > store.getNumRecords()) {
                store.addRecord(data, 0, data.length);
            } else {
                // Ids from 1 up to the count overwrite in place, and an id of 0 or below matches
                // no i, so nothing is written.
                for (int i = 1; i <= store.getNumRecords(); i++) {
                    if (i == recordId) {
                        store.setRecord(i, data, 0, data.length);
                    }
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }
        return true;
    }

    public byte[] loadRecord(int recordId) {
        boolean found = false;
        try {
            // Passing false means a missing store is not created, and the method then returns
            // null.
            store = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreException e) {
            store = null;
        }
        if (store == null) {
            return null;
        }
        byte[] data = null;
        try {
            for (int i = 1; i <= store.getNumRecords(); i++) {
                if (i == recordId) {
                    data = store.getRecord(i);
                    found = true;
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }
        // found stays false when recordId is outside 1 to getNumRecords or when the read threw, so
        // those cases also give null.
        if (!found) {
            return null;
        }
        return data;
    }
}
