/*
 * Reads a whole asset into memory through the application's asset manager and decodes it as UTF-8.
 */
package com.ixtalor.core.util;

import com.ixtalor.core.provider.ApplicationWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    /**
     * The UTF-8 text of an asset; null when the asset is missing.
     */
    public static String getAssetsFileContent(String name) {
        try (InputStream in = ApplicationWrapper.context().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at the end of the stream. The
            // try-with-resources then closes the asset.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
