package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Data by id: read-only resources packed in the jar as /res/<id>, and the game's own records, one
 * RecordStore named "r" + id holding a single record.
 */
public final class ResourceLoader {

    /** Resources are separate jar entries, opened as streams. */
    public static boolean isBundled() {
        return false;
    }

    /** Returns null when the resource does not exist. */
    public static InputStream openStream(int id) {
        return ResourceLoader.class.getResourceAsStream("/res/" + id);
    }

    /** The whole resource, or null when it does not exist or cannot be read. */
    public static byte[] readBytes(int id) {
        InputStream in = openStream(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** The saved record with this id if there is one, else the resource with this id, else null. */
    public static byte[] loadRecord(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("r" + id, false);
            if (store.getNumRecords() > 0) {
                return store.getRecord(1);
            }
        } catch (Exception missing) {
        } finally {
            closeStore(store);
        }
        return readBytes(id);
    }

    /** Saves data as the record with this id; null deletes the record. */
    public static void writeRecord(int id, byte[] data) {
        if (data == null) {
            try {
                RecordStore.deleteRecordStore("r" + id);
            } catch (Exception missing) {
            }
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("r" + id, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }
}
