/*
 * Saves a String-keyed map to a file and reads it back with Java object serialization. Neither
 * method throws: readMap returns null on any failure, and writeMap logs its error and returns.
 */
package com.talradex.helpers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class MapSerializer {

    /**
     * A missing file returns null with no log entry, since logging is guarded by file.exists(); a
     * file that exists but holds no readable serialized object is logged and also gives null.
     */
    public static <T> Map<String, T> readMap(File file) {
        Map<String, T> map = null;
        ObjectInputStream in = null;
        FileInputStream fileIn = null;

        try {
            fileIn = new FileInputStream(file);
            in = new ObjectInputStream(fileIn);
            // The cast is unchecked: a stored object that is not a Map throws here and is caught,
            // but values of the wrong type pass and fail only where a caller uses them as T.
            map = (Map<String, T>) in.readObject();
        } catch (Exception e) {
            if(file.exists()) {
                Log.e("MapSerialization", "Deserialization error", e);
            }
        } finally {
            try {
                if(in != null) {
                    // Closing the object stream also closes the file stream it wraps.
                    in.close();
                } else if(fileIn != null) {
                    // The stream header could not be read, so only the file is open.
                    fileIn.close();
                }
            } catch (Throwable e) {
                Log.e("MapSerialization", "Deserialization error", e);
            }
        }

        return map;
    }

    /**
     * Opening the file truncates any earlier content. Every key and value must be Serializable, or
     * writeObject throws NotSerializableException, which is logged.
     */
    public static void writeMap(Map<String, ?> map, File file) {
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(map);
            out.flush();
        } catch (Exception e) {
            Log.e("MapSerialization", "Serialization error", e);
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch (Throwable e) {
                Log.e("MapSerialization", "Serialization error", e);
            }
        }
    }
}
