package com.ixnovia.util.ptable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent table of Serializable keys and values, kept in memory and in a file under the
 * working directory. The file is a log of puts, each one a serialized key and value appended
 * when put is called; creating the cache replays the log, so the last value put for a key wins.
 */
public class PTableCache {

    private final File file;

    private final Map table;

    public PTableCache(PTableCacheConfig config) {
        // Resolved once, against user.dir as it is when the cache is made.
        file = new File(System.getProperty("user.dir"), config.getRelName());
        // Only the initial capacity: the table grows past limit. A negative limit fails here.
        table = new HashMap(config.getLimit());
        if (file.exists())
            load();
    }

    private void load() {
        try {
            // Record layout: a 4-byte length, then that many bytes holding one object stream with
            // the key and then the value.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                while (true) {
                    byte[] record;
                    try {
                        // An end of file here, before a length, is the normal end of the log.
                        record = new byte[in.readInt()];
                    } catch (EOFException e) {
                        break;
                    }
                    // A record cut short fails here instead, and creating the cache fails with it.
                    in.readFully(record);
                    // put writes each record as a separate object stream with its own header, so
                    // each needs its own ObjectInputStream.
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(record));
                    Object key = ois.readObject();
                    // Later records overwrite earlier ones, so replay ends with the last value
                    // put.
                    table.put(key, ois.readObject());
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    public Object get(Object key) {
        return table.get(key);
    }

    public boolean containsKey(Object key) {
        return table.containsKey(key);
    }

    /**
     * The value is written to the file at once, so later changes to it are kept only by
     * putting it again.
     */
    public void put(Object key, Object value) {
        // The memory table changes before the write, so after a write failure get returns a value
        // the file lacks.
        table.put(key, value);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(key);
            oos.writeObject(value);
            // Closed before bos.size() so all object data is in bos and the length is exact.
            oos.close();
            // Opened in append mode for each put. The file grows with every put, even for keys
            // already present.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true));
            try {
                out.writeInt(bos.size());
                bos.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
