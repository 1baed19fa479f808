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
        app.startService(request("/a.mp3", dir));

        Intent done = await(FD + "DOWNLOADED");
        File file = new File(dir, "a.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body(), Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(file.getAbsolutePath(), find(FD + "DOWNLOADING").getStringExtra(X + "TO_PATH"));
        Intent progress = find(FD + "PROGRESS");
        assertEquals(SIZE, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotANewerOne() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        app.startService(request("/slow.mp3", file));
        await(FD + "PROGRESS");

        // a cancel older than the request is ignored, a newer one is honoured
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url("/slow.mp3"));
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 4L));
        dispatch();
        assertNull(find(FD + "CANCELLED"));
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 6L));
        await(FD + "CANCELLED");
        slowRelease.countDown();
        broadcasts.clear();

        assertEquals(url("/slow.mp3"), await(FD + "CANCELLED").getStringExtra(X + "FROM_URI"));
        assertNull(find(FD + "DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void anUnacceptableTypeIsAnErrorAndWritesNothing() throws Exception {
        File file = new File(app.getCacheDir(), "page.mp3");
        app.startService(request("/page.mp3", file));

        Intent error = await(FD + "ERROR");
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertNull(find(FD + "DOWNLOADED"));
        assertFalse(file.exists());
    }
}
