package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings live in the "Settings" store, one record per value. Record ids come from the order in
 * which initStore adds them.
 */
public final class SettingsStore implements CommandHandler {

    /**
     * Constants for recordstore IDs
     */
    private static final int VERSION = 1;
    /**
     * These ids must match the addRecord order in initStore: 1 version, 2 vibration, 3 level, 4
     * flip, 5 locale, 6 difficulty.
     */
    private static final int VIBRATION = 2;
    private static final int FLIP = 4;
    private static final int LEVEL = 3;
    private static final int DIFFICULTY = 6;
    // 'T' and 'F' markers for the switches, then the default level and difficulty
    private static final byte[] header = {84, 70, 3, 0};
    private static byte[] localeRecord = null;
    private static RecordStore recordStore = null;

    /**
     * Opens the "Settings" record store.
     * <p>
     * If the store is empty it will be initialized by
     * <code>initStore</code>.
     * </p>
     * <p>
     * If the version stored in the record store differs from the current
     * version, or cannot be read, the record store will be deleted
     * and a new one will be created with <code>initStore</code>.
     * </p>
     */
    private static void openStore()
            throws RecordStoreException, Exception {
        // An open store is reused; every public accessor closes it again.
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("Settings", true);
        }
        // An empty store gets its defaults before the version check, so record 1 exists to be
        // read.
        if (recordStore.getNumRecords() == 0) {
            initStore();
        }
        try {
            // Deleting and reopening gives a fresh store whose ids restart at 1, which initStore
            // relies on. A rebuild drops all stored settings.
            if (getVersion(recordStore) != VERSION) {
                closeStore();
                RecordStore.deleteRecordStore("Settings");
                recordStore = RecordStore.openRecordStore("Settings", true);
                initStore();
            }
        } catch (Exception exception) {
            closeStore();
            RecordStore.deleteRecordStore("Settings");
            recordStore = RecordStore.openRecordStore("Settings", true);
            initStore();
        }
    }

    /**
     * To avoid unneccesary memory usage the <code>recordStore</code> will
     * be closed if it is not needed anymore.
     *
     */
    private static void closeStore()
            throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * Fill the records with their default values.<br><br>
     *
     * <code>Version</code>1<br>
     * <code>Vibration</code>true<br>
     * <code>Level</code>3<br>
     * <code>Flip</code>false<br>
     * <code>Locale</code>device locale<br>
     * <code>Difficulty</code>0
     *
     */
    private static void initStore() throws Exception {
        // The add order fixes the ids: version 1, vibration 'T' 2, level 3, flip 'F' 4, locale 5,
        // difficulty 6.
        writeHeaderByte(recordStore, VERSION, false);
        recordStore.addRecord(header, 0, 1);
        recordStore.addRecord(header, 2, 1);
        recordStore.addRecord(header, 1, 1);

        localeRecord = getLocaleBytes();
        recordStore.addRecord(localeRecord, 0, localeRecord.length);

        recordStore.addRecord(header, 3, 1);
    }

    private static byte[] getLocaleBytes() {
        String locale = System.getProperty("microedition.locale");
        // Only the language part is kept, so "en-US" gives "en". A missing property gives "ru".
        locale = locale != null ? locale.substring(0, 2) : "ru";
        return locale.getBytes();
    }

    public static boolean isVibrationEnabled() {
        boolean b = false;
        try {
            int value = getValue(VIBRATION);
            // Only the 'T' byte means on. Any other value, or a read error, means off.
            if (value == header[0]) {
                return true;
            }
        } catch (Exception e) {
        }
        return b;
    }

    public static boolean isFlipEnabled() {
        boolean b = false;
        try {
            int value = getValue(FLIP);
            if (value == header[0]) {
                return true;
            }
        } catch (Exception e) {
        }
        return b;
    }

    public static int getLevel() {
        try {
            return getValue(LEVEL);
        } catch (Exception e) {
            // A read failure gives 0 here, while getValue returns 1 for a malformed record.
            return 0;
        }
    }

    public static String getLocale() {
        String ret = "ru";
        try {
            openStore();
            // Record 5 holds the locale bytes; any failure leaves "ru".
            byte[] buf = recordStore.getRecord(5);
            if (buf != null && buf.length > 0) {
                ret = new String(buf);
            }
            closeStore();
        } catch (RecordStoreException rse) {
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return ret;
    }

    public static void setVibrationEnabled(boolean on) {
        try {
            setValue(VIBRATION, on, 1);
        } catch (Exception e) {
        }
    }

    public static void setFlipEnabled(boolean on) {
        try {
            setValue(FLIP, on, 1);
        } catch (Exception e) {
        }
    }

    public static void setLevel(int lv) {
        try {
            setValue(LEVEL, false, lv);
        } catch (Exception e) {
        }
    }

    public static int getDifficulty() {
        try {
            return getValue(DIFFICULTY);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setDifficulty(int difficulty) {
        try {
            setValue(DIFFICULTY, false, difficulty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setValue(int recordId, boolean b, int val)
            throws RecordStoreException, Exception {
        openStore();
        switch (recordId) {
            case VIBRATION:
            case FLIP:
                // b matters only for the switches, and val only for level and difficulty.
                if (b) {
                    recordStore.setRecord(recordId, header, 0, 1);
                } else {
                    recordStore.setRecord(recordId, header, 1, 1);
                }
                break;
            case LEVEL:
                // This writes through header, so a store rebuilt later in the same run takes the
                // new value as its default.
                header[2] = (byte) val;
                recordStore.setRecord(recordId, header, 2, 1);
                break;
            case DIFFICULTY:
                header[3] = (byte) val;
                recordStore.setRecord(recordId, header, 3, 1);
                break;
            default:
                // Closed before throwing, so an invalid id does not leave the store open.
                closeStore();
                throw new IllegalArgumentException(
                        "SettingsStore.setValue invalid id: " + recordId);
        }
        closeStore();
    }

    private static int getValue(int recordId)
            throws RecordStoreException, Exception {
        openStore();
        int val;
        switch (recordId) {
            case DIFFICULTY:
            case LEVEL:
            case VIBRATION:
            case FLIP:
                byte[] buf = recordStore.getRecord(recordId);
                // A record that is not exactly one byte reads as 1. Values come back as signed
                // bytes, so stored numbers above 127 read as negative.
                val = 1;
                if (buf != null && buf.length == 1) {
                    val = buf[0];
                }
                break;
            default:
                closeStore();
                throw new IllegalArgumentException(
                        "SettingsStore.getValue invalid id: " + recordId);
        }
        closeStore();
        return val;
    }

    /**
     * Obtain the version byte stored at record 1 of the
     * given <code>recordStore</code>.
     *
     * @param recordStore The record store
     */
    public static int getVersion(RecordStore recordStore)
            throws Exception {
        // Throws when record 1 is missing or empty, which openStore treats like a version
        // mismatch.
        return recordStore.getRecord(1)[0];
    }

    /**
     * Writes the integer as a single byte to the <code>recordStore</code>,
     * replacing record 1 if <code>update</code> is set, else adding a
     * new record.
     */
    public static void writeHeaderByte(
            RecordStore recordStore, int integer, boolean update)
            throws Exception {
        byte[] buffer = new byte[]{(byte) integer};
        // With update set, the byte always replaces record 1, whatever record the caller meant.
        if (update) {
            recordStore.setRecord(1, buffer, 0, buffer.length);
        } else {
            recordStore.addRecord(buffer, 0, buffer.length);
        }
    }

    /**
     * Reads an unsigned (short) integer from the <code>recordStore</code>
     * at the position specified by <code>recordId</code>.
     */
    public static int readShort(RecordStore recordStore, int recordId)
            throws Exception {
        int id = recordId;
        byte[] buffer = recordStore.getRecord(id);
        // Little-endian: bytes 0x34 and 0x12 give 0x1234, which is 4660. The result lies between 0
        // and 65535.
        return (buffer[0] & 0xFF)
                | ((buffer[1] << 8) & 0xFF00);
    }

    /**
     * Writes the <code>short</code> to the <code>recordStore</code>
     * at the position specified by <code>recordId</code>, or adds it as a
     * new record if <code>update</code> is not set.
     */
    public static void writeShort(
            RecordStore recordStore, int integer, boolean update,
            int recordId)
            throws Exception {
        // Low byte first, matching readShort. Bits above the lowest 16 are dropped.
        byte[] buffer = new byte[]{
            (byte) (integer),
            (byte) (integer >>> 8)};
        if (update) {
            recordStore.setRecord(recordId, buffer, 0, buffer.length);
        } else {
            recordStore.addRecord(buffer, 0, buffer.length);
        }
    }
}
