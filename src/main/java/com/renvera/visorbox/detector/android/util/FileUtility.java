/*
 * Loads a JSON object from either a file on disk or a raw app resource, by reading the whole
 * content into a string and parsing it with org.json. Both read methods are static synchronized
 * and share the class lock, so at most one read runs at a time. Resource reads need
 * LibraryInstance to have been created, because they take the resources from its context.
 */
package com.renvera.visorbox.detector.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtility {

    public static JSONObject readJsonObjectFromTextFile(File file) throws IOException, JSONException {
        return new JSONObject(readStringFromTextFile(file));
    }

    /**
     * Reads line by line with FileReader's default charset and appends "\n" after every line. Any
     * line ending therefore becomes "\n", and a non-empty result always ends with one.
     */
    private static synchronized String readStringFromTextFile(File file) throws IOException {

        IOException ioSavedException = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            String string;
            while ((string = bufferedReader.readLine()) != null)
                stringBuilder.append(string + "\n");

        } catch (IOException ioe) { // file not there or not readable
            // The exception from opening or reading is held until the reader has been closed, then
            // rethrown below. An exception from close itself is dropped.
            ioSavedException = ioe;
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        if (ioSavedException != null)
            throw ioSavedException;
        else
            return stringBuilder.toString();
    }


    public static JSONObject readJsonObjectFromResourcesFile(int resourceFileId) throws IOException, JSONException {
        return new JSONObject(readStringFromResourcesFile(resourceFileId));
    }


    private static synchronized String readStringFromResourcesFile(int resourceFileId) throws IOException {

        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int readBytes;
        int bufferSize = 4096;

        try {
            inputStream = LibraryInstance.getLibraryContext().getResources().openRawResource(resourceFileId);
            byte[] buffer = new byte[bufferSize];
            // Copies in 4096-byte chunks until read returns -1, writing only the number of bytes
            // actually read each time.
            while ((readBytes = inputStream.read(buffer, 0, bufferSize)) != -1)
                byteArrayOutputStream.write(buffer, 0, readBytes);

            // Decodes all the bytes at once as UTF-8, so a multibyte character split across a
            // chunk boundary stays intact.
            return new String(byteArrayOutputStream.toByteArray(), Charset.forName("UTF-8"));

        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
