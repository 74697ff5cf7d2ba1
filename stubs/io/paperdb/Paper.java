/*
 * Stand-in for the Paper storage library (io.paperdb), which no registry here serves. It has only
 * the members this app calls. It really stores: each value is serialized into a file of its own
 * under the app's files directory, so the widgets read what the weather screen wrote, also in a
 * later process.
 */
package io.paperdb;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Paper {

    private static File sDirectory;

    /**
     * Must be called before book(); the values live in the files directory of the context's app.
     */
    public static void init(Context context) {
        sDirectory = new File(context.getFilesDir(), "io.paperdb");
        sDirectory.mkdirs();
    }

    public static Book book() {
        return new Book(sDirectory);
    }

    public static class Book {

        private final File mDirectory;

        Book(File directory) {
            mDirectory = directory;
        }

        public <T> Book write(String key, T value) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDirectory, key)))) {
                // Values go through Java serialization here, so they must be Serializable; the
                // real Paper library serializes with Kryo and has no such requirement.
                out.writeObject(value);
            } catch (IOException e) {
                throw new RuntimeException("Couldn't write " + key, e);
            }
            return this;
        }

        public <T> T read(String key) {
            return read(key, null);
        }

        /**
         * Returns defaultValue when nothing was written under key.
         */
        @SuppressWarnings("unchecked")
        public <T> T read(String key, T defaultValue) {
            File file = new File(mDirectory, key);
            if (!file.exists()) {
                return defaultValue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (T) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException("Couldn't read " + key, e);
            }
        }
    }
}
