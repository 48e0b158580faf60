package ru.meldaria.android.app;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the application.
 */
public class FileTools {

    private static final String TAG = FileTools.class.getName();

    private final MeldariaApplication a;

    public FileTools(MeldariaApplication a) {
        this.a = a;
    }

    /**
     * Writes the bytes into the named file of the application's files folder; errors are logged.
     */
    public boolean safetySaveBufferIntoFile(byte[] buffer, String fileName) {
        // An existing file of that name is overwritten, not appended to. The stream is closed on
        // failure too.
        try (FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), fileName))) {
            out.write(buffer);
            return true;
        } catch (IOException e) {
            // On failure the method returns false, and the file may be left partly written.
            Log.wtf(TAG, e);
            return false;
        }
    }
}
