package biz.brarorex.ricohmfd.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Stream helpers and Java serialization of objects to files.
 */
public class IOUtils {
    private static final Logger logger = Logger.getLogger(IOUtils.class);

    /**
     * Closes the stream if not null; errors are logged, not thrown.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            logger.debug("Error closing stream. " + e.getMessage(), e);
        }
    }

    /**
     * Writes the object (and all it refers to, which must be Serializable) to the file,
     * replacing what the file held.
     */
    public static void serializeObjectToFile(File file, Object obj) throws IOException {
        // Truncates an existing file before writing.
        OutputStream out = new FileOutputStream(file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(out));
            oos.writeObject(obj);
            // Needed because only the raw FileOutputStream is closed below. Without this flush,
            // bytes left in the BufferedOutputStream would be lost.
            oos.flush();
        } finally {
            // Closes the file even if creating or writing the ObjectOutputStream throws.
            closeQuietly(out);
        }
    }

    /**
     * Reads back an object written by serializeObjectToFile.
     */
    public static Object deserializeObjectFromFile(File file) throws IOException, ClassNotFoundException {
        InputStream in = new FileInputStream(file);
        try {
            // Only the raw stream is closed; the wrapping streams hold nothing to release on read.
            return new ObjectInputStream(new BufferedInputStream(in)).readObject();
        } finally {
            closeQuietly(in);
        }
    }
}
