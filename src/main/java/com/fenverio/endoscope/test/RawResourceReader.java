/*
 * Loads a raw resource as text, such as shader source, by reading it line by line, and returns the
 * whole content, or null if a read fails.
 */
package com.fenverio.endoscope.test;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {

    public static String readRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources()
                .openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder builder = new StringBuilder();

        try {
            String nextLine;
            // readLine strips line endings, so a '\n' is appended after each line; the result ends
            // with a newline unless the resource is empty, which gives "".
            while ((nextLine = bufferedReader.readLine()) != null) {
                builder.append(nextLine);
                builder.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and the resource
                // stream.
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        return builder.toString();
    }
}
