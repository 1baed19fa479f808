/*
 * doInBackground runs off the main thread. It stores which URL was asked and, on failure, why, in
 * the fields. onPostExecute later runs on the main thread and reads those fields. A null result
 * always comes with a status, because every return of null follows an assignment to status.
 */
package com.ixlerel.dev5967.app614126;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's Shoutcast server for its /7.html page (same host and port as the stream),
 * whose line is
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>},
 * and reports it as a ResultItem. When the server gives no answer the callback gets
 * onStatus(url, -1), when the answer is not a Shoutcast one onStatus(url, -3); either way it then
 * gets ResultItem.empty(), which ends the wait so the dialog shows what it can.
 */
final class ShoutcastMetadataTask extends MetadataTask<String, ResultItem> {

    static final int STATUS_NO_ANSWER = -1;
    static final int STATUS_NOT_SHOUTCAST = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final DataLoader.ResultCallback callback;
    private String url;
    private int status;

    ShoutcastMetadataTask(DataLoader.ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        // Expects at least one URL and uses only the first.
        url = urls[0];
        String line;
        try {
            URL stream = new URL(url);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // A Shoutcast server sends its stats page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Up to 10 s to connect and up to 10 s for each blocking read.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any other response code means the host answered but is not a Shoutcast stats
                // page, hence -3 rather than -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_NOT_SHOUTCAST;
                    return null;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is read, since the stats come on one line.
                line = reader.readLine();
                reader.close();
            } finally {
                // Runs on the early return for a bad code as well as after a normal read.
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_NO_ANSWER;
            return null;
        }
        ResultItem result = parse(line);
        if (result == null) {
            status = STATUS_NOT_SHOUTCAST;
        }
        return result;
    }

    /**
     * The seven values between body tags; null when the line is not of that form. The song title
     * is last and may itself hold commas.
     */
    private static ResultItem parse(String line) {
        if (line == null) {
            return null;
        }
        // Only the tag search uses the lowered copy. The values are cut from the original line, so
        // the title keeps its case.
        String lower = line.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Also rejects a closing tag placed before the opening one. An empty body passes here and
        // fails the count below.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth inside the title. For example,
        // "5,1,9,50,4,128,Hello, World" gives the title "Hello, World".
        String[] values = line.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven values, as in an ordinary HTML page, means the answer is not Shoutcast.
        if (values.length < 7) {
            return null;
        }
        // A non-number in any of the first six fields also yields null, and so the status -3.
        try {
            return new ResultItem(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        // On failure the status is reported first and then the sentinel, so a caller waiting on
        // onResult is always called.
        if (result == null) {
            callback.onStatus(url, status);
            result = ResultItem.empty();
        }
        callback.onResult(result);
    }
}
