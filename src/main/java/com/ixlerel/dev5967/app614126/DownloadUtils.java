/*
 * Streams an HTTP response body into a file in a single blocking call. The caller's
 * DownloadCallback chooses the buffer size, learns the expected length, hears progress after each
 * write and can stop the loop. Status and content type are checked before the file is created, so
 * a refused response leaves no file behind. The call blocks on network I/O, so Android requires it
 * to run off the main thread.
 */
package com.ixlerel.dev5967.app614126;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Transfers the content of a URL into a local file.
 */
public final class DownloadUtils {

    /**
     * Sizes the transfer buffer, hears the progress and asks for cancellation.
     */
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @param bytes the number of bytes written so far
         * @return true to cancel the transfer
         */
        boolean onProgress(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads uri into outFile. A response whose content type (parameters aside) is one of
     * unacceptableMimeTypes aborts before anything is written. A cancelled or failed transfer
     * deletes the partly written file.
     *
     * @throws IOException on a failed connection, an error status, an unacceptable content type
     *                     or a failed write
     */
    public static void download(String uri, File outFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any status outside 200 to 299, such as 404 or
            // 304, ends the call with an IOException before a file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded: "Text/HTML; charset=utf-8"
                // becomes "text/html" before it is compared.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type: " + mimeType);
                    }
                }
            }
            // The length is -1 when the server gives none, so the callback must cope with an
            // unknown total.
            callback.setTotalBytes(connection.getContentLengthLong());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long written = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    // Example: three full reads into a 4096-byte buffer report 4096, 8192 and
                    // 12288; returning true at any of them stops the loop with the file
                    // incomplete.
                    if (callback.onProgress(written)) {
                        break;
                    }
                }
                // Only reaching the end of the stream counts as complete. After a cancel, read
                // still holds a positive count, and after an exception this line is never reached,
                // so in both cases the file is deleted.
                complete = read == -1;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    outFile.delete();
                }
            }
        } finally {
            // Runs on every path, including the errors thrown above.
            connection.disconnect();
        }
    }
}
