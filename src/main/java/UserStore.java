import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store of the user details, one record a detail.
 */
public class UserStore {

    private RecordStore recordStore;
    private RecordEnumeration recordEnumeration;

    /**
     * Creates the record store if it does not exist.
     */
    public void create(String name) throws RecordStoreException {
        RecordStore.openRecordStore(name, true).closeRecordStore();
    }

    /**
     * Opens the record store.
     */
    public void open(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
    }

    /**
     * Starts going through the records.
     */
    public void enumerateRecords() throws RecordStoreException {
        recordEnumeration = recordStore.enumerateRecords(null, null, false);
    }

    /**
     * @return the next record, or null when there is none
     */
    public byte[] nextRecord() throws RecordStoreException {
        return recordEnumeration.hasNextElement() ? recordEnumeration.nextRecord() : null;
    }

    /**
     * @return the record with the given id
     */
    public byte[] getRecord(int key) throws RecordStoreException {
        return recordStore.getRecord(key);
    }

    /**
     * Adds the string as a new record.
     */
    public void addRecord(String str) {
        try {
            recordStore.addRecord(str.getBytes(), 0, str.getBytes().length);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Closes the record store.
     */
    public void close() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
