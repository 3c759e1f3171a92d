package com.quavenor.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * IO helper methods.
 *
 */
public final class IOUtil {
    /**
     * Static helpers only; no instances.
     */
    private IOUtil() {
    }

    /**
     * Reads the whole file with the given file name into
     * an array of strings and returns the array.
     *
     * Each element of the array is one line of text in
     * the file.
     *
     * @param filename
     * @return whole file as array of strings
     * @throws IOException
     */
    public static String[] getLines(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        // Both bounds are negative, so every line is returned.
        return getLines(reader, -1, -1);
    }

    private static String[] getLines(BufferedReader reader, int start, int end) throws IOException {
        String line = null;
        List<String> lineList = new ArrayList<String>();

        int currentLineIndex = -1;

        try {
            while ((line = reader.readLine()) != null) {
                currentLineIndex++;
                if (start >= 0 && currentLineIndex < start) {
                    continue;
                }
                if (end >= 0 && currentLineIndex >= end)
                    break;
                lineList.add(line);
            }
        } finally {
            reader.close();
        }
        // Empty input yields an empty array, never null.
        return lineList.toArray(new String[lineList.size()]);
    }

    /**
     * Reads the whole file with the given file name into
     * an array of strings and returns the array.
     * <p/>
     * Each element of the array is one line of text in
     * the file.
     *
     * @param filename
     * @return whole file as array of strings
     * @throws IOException
     */

    public static String[] getLinesFromSystemResource(String filename) throws IOException {
        // The lookup goes through the system class loader, so the name is a classpath path, not a
        // file system path.
        InputStream in = ClassLoader.getSystemResourceAsStream(filename);
        if (in == null) {
            throw new FileNotFoundException("No resource on the classpath: " + filename);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        return getLines(reader, -1, -1);
    }

    /**
     * Reads the whole file from startLine to endLine with the given file name into
     * an array of strings and returns the array.
     * <p/>
     * Each element of the array is one line of text in
     * the file.
     *
     * @param filename
     * @param startLine
     * @param endLine
     * @return Array of strings of the lines of the given file
     * @throws IOException
     */
    public static String[] getLinesFromSystemResource(String filename, int startLine, int endLine) throws IOException {
        InputStream in = ClassLoader.getSystemResourceAsStream(filename);
        // A missing resource surfaces as an unchecked exception naming the file.
        if (in == null) {
            throw new RuntimeException("Could not find resource with filename " + filename);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        return getLines(reader, startLine, endLine);
    }

}
