package com.dorvonix.util;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads the app's assets and files, and places the compiled effects of each device.
 */
public class FileUtils {

    /**
     * The asset's text, or null when it is missing.
     */
    public String readFileFromAssets(Context context, String path) {
        byte[] bytes = readFileBinaryFromAssets(context, path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The asset's bytes, or null when it is missing.
     */
    public byte[] readFileBinaryFromAssets(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            return IOUtils.toByteArray(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public String readFile(Context context, File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The folder under the app's files dir that holds one device's compiled effects, created when
     * missing.
     */
    public static String getFolderCompiledEffects(Context context, String bssid) {
        File folder = new File(context.getFilesDir(), "compiled-effects/" + bssid);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
