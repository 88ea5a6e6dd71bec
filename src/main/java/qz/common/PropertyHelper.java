package qz.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings bound to one file: loaded from it when it exists and written back by {@link #save()}.
 */
public class PropertyHelper extends Properties {

    private final File file;

    public PropertyHelper(File file) {
        this.file = file;
        // A missing file leaves the settings empty; a read error is printed and may leave them
        // partly loaded.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (IOException e) {
                System.err.println("Cannot read " + file + ": " + e.getMessage());
            }
        }
    }

    /** Writes the settings to the file; false when it can't be written. */
    public synchronized boolean save() {
        // Rewrites the whole file; a missing parent folder makes this fail, so save() returns
        // false.
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
