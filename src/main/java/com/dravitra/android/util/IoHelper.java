/*
 * Small file helpers: a path under one folder of external storage, and reading a whole stream into
 * memory.
 */
package com.dravitra.android.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IoHelper {

    /**
     * A file of the given name in the folder "dravitra" of external storage; the folder is
     * created if missing.
     */
    public static File getExternalPath(String pName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "dravitra");
        // mkdirs also returns false when the folder already exists; the File is returned either
        // way, and the file itself is not created.
        dir.mkdirs();
        return new File(dir, pName);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readByteArrayFromStream(InputStream pStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read gives -1 at the end; only the n bytes it filled are copied.
        for (int n; (n = pStream.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        pStream.close();
        return out.toByteArray();
    }
}
