package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stream, file and HTTP helpers.
 */
public class IOUtils {

    /**
     * Copies everything from in to out, bufferSize bytes at a time. Neither stream is closed.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Reads the stream to its end and decodes it with the named charset. The stream is not closed.
     */
    public static String inputStreamAsString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeInputToOutput(in, bytes, 8192);
        return bytes.toString(charset);
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is no error.
     */
    public static void deleteRecursive(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File eachChild : children) {
                deleteRecursive(eachChild);
            }
        }
        if (file.exists() && !file.delete())
            throw new IOException("Could not delete " + file);
    }

    /**
     * POSTs the text, UTF-8 encoded, as the body of the request.
     */
    public static void postDataToUrlConnection(String data, HttpURLConnection connection) throws IOException {
        byte[] body = data.getBytes("utf-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * The first of java.io.tmpdir and user.home that exists and can be written to.
     */
    public static File findWriteableTempDirectory() throws IOException {
        for (String property : new String[]{"java.io.tmpdir", "user.home"}) {
            File dir = new File(System.getProperty(property));
            if (dir.isDirectory() && dir.canWrite())
                return dir;
        }
        throw new IOException("No writeable temp directory found");
    }

    /**
     * A file beside the given one that does not exist yet: "app.log" becomes "app-1.log",
     * "app-2.log" and so on. A file that does not exist is returned as it is.
     */
    public static File ensureUniqueFilename(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File result = file;
        for (int n = 1; result.exists(); n++) {
            result = new File(file.getParentFile(), base + "-" + n + extension);
        }
        return result;
    }
}
