/*
 * Keeps key/value byte records in a MIDP RecordStore. Record 1 holds an index of record ID and key
 * pairs, and each value lives in its own record. The constructor opens the store, creating it if
 * needed, and loads the index into the parallel Vectors keys and recordIds, which must stay in
 * step. Every read and write reopens the store and closes it in a finally block. Strings are
 * stored as UTF-8, ints go through AppUtils, and keys compare case-insensitively.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class PreferenceStore {

    private String storeName;
    /**
     * recordIds[i] is the record holding the value for keys[i].
     */
    private Vector recordIds;
    private Vector keys;

    public PreferenceStore(String storeName) throws Exception {
        this.storeName = storeName;
        this.keys = new Vector();
        this.recordIds = new Vector();
        this.loadIndex();
    }

    public final byte[] readRecord(String key) throws Exception {
        int index = this.indexOf(key);
        if(index == -1) return null;
        // Opened without create because the constructor already created the store.
        RecordStore store = RecordStore.openRecordStore(this.storeName, false);
        try {
            int recId = this.recordId(index);
            return store.getRecord(recId);
        }
        finally {
            store.closeRecordStore();
        }
    }

    public final String getString(String key) throws Exception {
        byte[] data = this.readRecord(key);
        // Null for an unknown key. It is also null for a value written as null, since
        // RecordStore.getRecord returns null for a record with no data.
        return data != null ? new String(data, "UTF-8") : null;
    }

    public final int getInt(String key) throws Exception {
        return AppUtils.bytesToInt(this.readRecord(key));
    }

    public final void writeRecord(String key, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(this.storeName, false);
        try {
            int leng = data != null ? data.length : 0;
            int index = this.indexOf(key);
            // A new key adds a record, appends it to both Vectors and rewrites the index. An
            // existing key is overwritten in place and the index is unchanged.
            if(index == -1) {
                int recId = store.addRecord(data, 0, leng);
                this.keys.addElement(key);
                this.recordIds.addElement(new Integer(recId));
                this.saveIndex(store);
            }
            else {
                store.setRecord(this.recordId(index), data, 0, leng);
            }
        }
        finally { store.closeRecordStore(); }
    }

    public final void putString(String key, String string) throws Exception {
        this.writeRecord(key, string != null ? string.getBytes("UTF-8") : null);
    }

    public final void putInt(String key, int num) throws Exception {
        this.writeRecord(key, AppUtils.intToBytes(num));
    }

    private final int recordId(int index) {
        return ((Integer)this.recordIds.elementAt(index)).intValue();
    }

    private final int indexOf(String key) {
        if(key != null) {
            for(int i = 0; i < this.keys.size(); i++) {
                // First case-insensitive match, so "Lang" finds "lang".
                if(key.equalsIgnoreCase((String)this.keys.elementAt(i)))
                    return i;
            }
        }
        return -1;
    }

    private final void saveIndex(RecordStore store) throws Exception {
        if(store == null) return;

        ByteArrayOutputStream boutput = new ByteArrayOutputStream();
        DataOutputStream doutput = new DataOutputStream(boutput);
        try {
            for(int i = 0; i < this.keys.size(); i++) {
                String key = (String)this.keys.elementAt(i);
                // Each entry is a 4-byte ID followed by writeUTF's 2-byte length and the key
                // bytes. ID 2 with key "lang" takes 10 bytes.
                doutput.writeInt(((Integer)this.recordIds.elementAt(i)).intValue());
                doutput.writeUTF(key);
            }
        }
        finally { AppUtils.closeQuietly(boutput); }

        byte[] data = boutput.toByteArray();
        // Record 1 is the index because loadIndex adds an empty record to a new store before any
        // value is written.
        if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        }
        else {
            store.addRecord(data, 0, data.length);
        }
    }

    private final void loadIndex() throws Exception {
        RecordStore store = RecordStore.openRecordStore(this.storeName, true);
        try {
            if(store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                if(data != null && data.length > 0) {
                    ByteArrayInputStream binput = new ByteArrayInputStream(data);
                    DataInputStream dinput = new DataInputStream(binput);
                    try {
                        int left;
                        // A do-while is enough because the data was checked as non-empty; it reads
                        // pairs until no bytes remain.
                        do {
                            int recId = dinput.readInt();
                            String key = dinput.readUTF();
                            this.keys.addElement(key);
                            this.recordIds.addElement(new Integer(recId));
                            left = dinput.available();
                        }
                        while(left > 0);
                    }
                    finally { AppUtils.closeQuietly(binput); }
                }
            }
            else {
                // Reserves record 1 for the index, so the first stored value gets a later ID.
                store.addRecord(null, 0, 0);
            }
        }
        finally { store.closeRecordStore(); }
    }
}
