package com.quaronia.main.gpuimagefilter.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads resource files for the filters.
 */
public class FileUtils {

    /**
     * Returns the whole text of a raw resource (a GLSL shader), read as UTF-8.
     */
    public static String getRawFileString(int rawId, Context context) {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        try (InputStream in = context.getResources().openRawResource(rawId);
             Reader reader = new InputStreamReader(in, "UTF-8")) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return text.toString();
    }
}
