/*
 * Builds binary records in a memory buffer through a DataOutputStream and stores them in a MIDP
 * RecordStore. Callers write ints and strings, then call saveNewRecord to append a record or
 * overwriteRecord to replace one, and both copy the buffer and then reset it so the next record
 * starts empty. The constructor opens the store, deleting it first when asked, and close releases
 * it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordWriter {
  private RecordStore store = null;
  private ByteArrayOutputStream buf = null;
  private DataOutputStream dos = null;
  
  public static void deleteStore(String storeName) {
    try { // ignore any failure, e.g. when the store does not exist
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception ee) { }
  }
  
  public RecordWriter(String storeName, boolean overwrite) throws Exception {
    if (overwrite) { deleteStore(storeName); }
    store = RecordStore.openRecordStore(storeName, true); // create if necessary
    buf = new ByteArrayOutputStream();
    dos = new DataOutputStream(buf);
  }
  
  public final void close() {
    try {
      if (buf != null) { buf.close(); }
      if (dos != null) { dos.close(); }
      if (store != null) { store.closeRecordStore(); }
    } catch (Exception e) {
    }
  }
  
  public final void writeInt(int n) throws Exception { dos.writeInt(n); }
  
  public final void writeUTF(String str) throws Exception {
      if (str == null) { str = ""; } // writeUTF() will never receive a "null" value
      dos.writeUTF(str);
  }
  
  public final int saveNewRecord() throws Exception {
    // Flushed so every value written so far is in buf before it is copied.
    dos.flush();
    byte[] bs = buf.toByteArray();
    // Read before addRecord so the returned id is the one the new record receives.
    int id = store.getNextRecordID();
    store.addRecord(bs, 0, bs.length);
    // If addRecord throws, this reset is skipped and the buffer keeps its bytes.
    buf.reset();
    return id;
  }
  
  public final void overwriteRecord(int id) throws Exception {
    dos.flush();
    byte[] bs = buf.toByteArray();
    store.setRecord(id, bs, 0, bs.length);
    buf.reset();
  }
  
  public final void deleteRecord(int id) throws Exception { store.deleteRecord(id); }
} // RecordWriter
