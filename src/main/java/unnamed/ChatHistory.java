/*
 * Keeps a per-contact message log in the device's record store and reads it back for display.
 * append writes each message as direction, sender name, time and text, and get must read these
 * fields in exactly that order. Every call opens the contact's store, creating it if absent, and
 * closes it again before returning.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The chat log: one RecordStore a contact, one record a message.
 */
public final class ChatHistory {
    private static String storeName(String id) {
        String name = "log-" + id;
        // Record store names are limited to 32 characters, so a 40-character id keeps only its
        // first 28 characters after "log-"; ids that share those characters share one log.
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    public static void append(String id, String text, byte direction, String name, long time) {
        // Failures are dropped: a message that cannot be stored is simply not logged.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(direction);
            out.writeUTF(name);
            out.writeLong(time);
            out.writeUTF(text);
            RecordStore store = RecordStore.openRecordStore(storeName(id), true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    public static int count(String id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    /**
     * The i-th logged message, counted from 0.
     */
    public static HistoryEntry get(String id, int i) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), true);
            // Record ids start at 1, so message i is record i + 1; the record's bytes are read
            // before the store is closed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
            store.closeRecordStore();
            byte direction = in.readByte();
            // The sender name is skipped; the entry keeps only direction, date, time and text.
            in.readUTF();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(in.readLong()));
            // Calendar months count from 0, hence the + 1: month 2 is written as "03".
            String date = calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-" + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
            return new HistoryEntry(date, clock(calendar), direction, in.readUTF());
        } catch (IOException e) {
            return null;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    static String clock(Calendar calendar) {
        return twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }
}
