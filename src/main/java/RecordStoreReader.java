/*
 * Reads records one after another from a MIDP record store, which is opened by name and created if
 * it is absent. advance takes the next id from an enumeration, loads that record's bytes and wraps
 * them in a DataInputStream. readInt and readString then decode fields in the order they were
 * written. Check hasNext before each advance, and call close when finished.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class RecordStoreReader {
    public RecordStoreReader(String storeName) throws Exception {
        recordStore = RecordStore.openRecordStore(storeName, true);
        // A null filter and comparator enumerate every record in no defined order; false means
        // later store changes are not tracked.
        recordEnumeration = recordStore.enumerateRecords(null, null, false);
    }

    /** ストリームとレコードストアを閉じる(ignore error) */
    final public void close() {
        try {
            if (recordData != null) {
                recordData.close();
            }
            if (recordBytes != null) {
                recordBytes.close();
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** 次のレコードを読む(同時にID返却) */
    final public int advance() throws Exception {
        // nextRecordId throws when no records remain, which is why callers test hasNext first.
        int recordId = recordEnumeration.nextRecordId();
        loadRecord(recordId);
        return recordId;
    }

    final public void loadRecord(int id) throws Exception {
        recordBuffer = recordStore.getRecord(id);
        recordBytes = new ByteArrayInputStream(recordBuffer);
        recordData = new DataInputStream(recordBytes);
    }

    final public boolean hasNext() throws Exception {
        return recordEnumeration.hasNextElement();
    }

    final public int readInt() throws Exception {
        return recordData.readInt();
    }

    final public String readString() throws Exception {
        // readUTF expects a two-byte length followed by modified UTF-8, as
        // DataOutputStream.writeUTF produces.
        return recordData.readUTF();
    }

    private RecordStore recordStore;
    private RecordEnumeration recordEnumeration = null;
    private ByteArrayInputStream recordBytes = null;
    private DataInputStream recordData = null;
    private byte[] recordBuffer = null;
}
