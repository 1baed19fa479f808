/*
 * Checks FileDownloader against the base class's loopback server through the broadcasts it sends
 * and the files it writes. Every request carries source, target, an audio Accept header, text/html
 * as unacceptable and timestamp 5. The tests cover a download into a folder, cancels weighed by
 * timestamp, and a refused content type.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;

/** FileDownloader with DownloadUtils against the loopback server. */
public class DownloadTest extends CacheTestBase {

    /**
     * Timestamp 5 lies between the cancels' 4 and 6 in the cancel test, which decides which cancel
     * counts.
     */
    private Intent request(String path, File target) {
        return new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url(path))
                .putExtra(X + "TO_PATH", target.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Collections.singletonList("text/html")))
                .putExtra(X + "TIMESTAMP", 5L);
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        File dir = new File(app.getCacheDir(), "music");
        dir.mkdirs();
        // The target is a folder; the test expects the file named after the URL's last segment,
        // a.mp3.
        app.startService(request("/a.mp3", dir));

        Intent done = await(FD + "DOWNLOADED");
        File file = new File(dir, "a.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body(), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(file.getAbsolutePath(), find(FD + "DOWNLOADING").getStringExtra(X + "TO_PATH"));
        Intent progress = find(FD + "PROGRESS");
        // The total matches the Content-Length the server always sends, 300,000.
        assertEquals(SIZE, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotANewerOne() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        // one instance takes every intent, as it does until the system stops it
        FileDownloader downloader = service(FileDownloader.class);
        // Calling onStartCommand directly skips dispatch, so this instance keeps receiving intents
        // even if it stops itself.
        downloader.onStartCommand(request("/slow.mp3", file), 0, 1);
        // PROGRESS can arrive because the server flushes the first third before /slow stalls.
        await(FD + "PROGRESS");

        // a cancel older than the request is ignored, a newer one is honoured
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url("/slow.mp3"));
        // Timestamp 4 is older than the request's 5.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 4L), 0, 2);
        dispatch();
        assertNull(find(FD + "CANCELLED"));
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 6L), 0, 3);
        await(FD + "CANCELLED");
        // a request that reaches the service before it stops runs in full
        File next = new File(app.getCacheDir(), "next.mp3");
        downloader.onStartCommand(request("/a.mp3", next), 0, 4);
        // Lets the stalled /slow body finish; clearing broadcasts then makes the awaits below see
        // only what arrives from here on.
        slowRelease.countDown();
        broadcasts.clear();

        assertEquals(url("/slow.mp3"), await(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(next.getAbsolutePath(), await(FD + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // the queued cancels download nothing and report no error
        assertNull(find(FD + "ERROR"));
        // The cancelled download leaves nothing at its target.
        assertFalse(file.exists());

        // a cancel without extras cancels whatever runs
        broadcasts.clear();
        // The intent carries neither FROM_URI nor TIMESTAMP.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 5);
        await(FD + "CANCELLED");
    }

    @Test
    public void anUnacceptableTypeIsAnErrorAndWritesNothing() throws Exception {
        File file = new File(app.getCacheDir(), "page.mp3");
        // /page paths are served as text/html, which the request lists as unacceptable.
        app.startService(request("/page.mp3", file));

        Intent error = await(FD + "ERROR");
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertNull(find(FD + "DOWNLOADED"));
        assertFalse(file.exists());
    }
}
