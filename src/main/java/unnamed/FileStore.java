package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Key/value files kept in RMS record stores. Each key is one record: a type tag byte ('S' text,
 * 'N' number as text, 'I' binary; see FirstByteFilter), the key (writeUTF), then the payload as
 * given. Each store stays open here once used. Errors are printed, never thrown, except by
 * getHashtable.
 */
public final class FileStore {
    private static FileStore instance;

    // store name -> open RecordStore
    private Hashtable stores;
    // store name -> (key -> Integer record id), built on the first scan of a store
    private Hashtable indexes;

    private FileStore() {
        this.stores = new Hashtable();
        this.indexes = new Hashtable();
    }

    public static FileStore getInstance() {
        if (instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

    /** A handle of the caller's own, which the caller closes; null on failure. */
    public static RecordStore openRecordStore(String store) {
        try {
            return RecordStore.openRecordStore(store, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearStore(String store) {
        synchronized (getInstance()) {
            instance.indexes.remove(store);
            RecordStore rs = (RecordStore) instance.stores.remove(store);
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
        }
    }

    public final synchronized String getString(String store, String key, String def) {
        byte[] data = getFile(store, key, true);
        return data == null ? def : new String(data);
    }

    /** Same as the 3-argument form; the caller's handle is left as it is. */
    public final synchronized String getString(String store, String key, String def, RecordStore rs) {
        return getString(store, key, def);
    }

    /** The payload as it was put (or the whole record when payloadOnly is false), null if absent. */
    public final synchronized byte[] getFile(String store, String key, boolean payloadOnly) {
        try {
            RecordStore rs = open(store);
            Integer id = (Integer) getIndex(store, rs).get(key);
            if (id == null) {
                return null;
            }
            byte[] record = rs.getRecord(id.intValue());
            if (!payloadOnly) {
                return record;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readByte();
            in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            this.indexes.remove(store);
            e.printStackTrace();
            return null;
        }
    }

    public final synchronized void putBytes(String store, String key, byte[] data, char type) {
        try {
            RecordStore rs = open(store);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeUTF(key);
            out.write(data);
            out.flush();
            byte[] record = bytes.toByteArray();
            Hashtable index = getIndex(store, rs);
            Integer id = (Integer) index.get(key);
            if (id != null) {
                rs.setRecord(id.intValue(), record, 0, record.length);
            } else {
                index.put(key, new Integer(rs.addRecord(record, 0, record.length)));
            }
        } catch (Exception e) {
            this.indexes.remove(store);
            e.printStackTrace();
        }
    }

    /** Every record of the store as key -> payload bytes. */
    public final synchronized Hashtable getHashtable(String store) throws RecordStoreException {
        Hashtable table = new Hashtable();
        RecordEnumeration e = open(store).enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            byte[] record = e.nextRecord();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                in.readByte();
                String key = in.readUTF();
                byte[] data = new byte[in.available()];
                in.readFully(data);
                table.put(key, data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        e.destroy();
        return table;
    }

    public final synchronized void deleteRecord(String store, String key) {
        deleteRecord(store, new String[] { key });
    }

    public final synchronized void deleteRecord(String store, String[] keys) {
        try {
            RecordStore rs = open(store);
            Hashtable index = getIndex(store, rs);
            for (int i = 0; i < keys.length; i++) {
                Integer id = (Integer) index.remove(keys[i]);
                if (id != null) {
                    rs.deleteRecord(id.intValue());
                }
            }
        } catch (Exception e) {
            this.indexes.remove(store);
            e.printStackTrace();
        }
    }

    /** The store's handle, opened again if a caller has closed it. */
    private RecordStore open(String store) throws RecordStoreException {
        RecordStore rs = (RecordStore) this.stores.get(store);
        if (rs != null) {
            try {
                rs.getName();
                return rs;
            } catch (RecordStoreNotOpenException e) {
            }
        }
        rs = RecordStore.openRecordStore(store, true);
        this.stores.put(store, rs);
        return rs;
    }

    private Hashtable getIndex(String store, RecordStore rs) throws RecordStoreException, IOException {
        Hashtable index = (Hashtable) this.indexes.get(store);
        if (index == null) {
            index = new Hashtable();
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                in.readByte();
                index.put(in.readUTF(), new Integer(id));
            }
            e.destroy();
            this.indexes.put(store, index);
        }
        return index;
    }
}
