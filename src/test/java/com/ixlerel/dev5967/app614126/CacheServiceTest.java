/*
 * Exercises AudioCacheService end to end under Robolectric: downloads, deletion, saving and
 * loading its cache file, switching and merging cache files, cancelling AudioCacheUpdater, and
 * eviction in AudioCacheMap. Services are driven by calling onStartCommand or their methods
 * directly. Results are read from recorded broadcasts, either awaited or polled with until.
 * HeldUpdater pauses an updater at a chosen file access, so a cancel can arrive while a load or
 * save is in progress.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.ixlerel.dev5967.app614126.CacheItem.Status;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService with its downloader, saver, loader and updater. */
public class CacheServiceTest extends CacheTestBase {

    /**
     * An explicit intent to AudioCacheService for the named action, with no data URI.
     */
    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @Test
    public void downloadCachesTheItemThenDeleteRemovesItsFile() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = url("/a.mp3");
        // The DOWNLOAD request leaves the URI pending, so the direct download(uri) call right
        // after finds it already queued.
        cache.onStartCommand(action("DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        // a pending id is not started twice
        assertTrue(cache.download(uri));
        // Counts started FileDownloader intents; exactly one means the second request started
        // nothing new.
        assertEquals(1, shadowOf(app).getAllStartedServices().stream().filter(i ->
                FileDownloader.class.getName().equals(i.getComponent().getClassName())).count());

        Intent done = await(AC + "DOWNLOADED");
        String path = cache.getFilePath(uri);
        // The broadcast path matches getFilePath, and the file sits in the service's cache
        // directory.
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isCached(uri));
        assertEquals(Status.DOWNLOADED, cache.getItem(uri).status);
        // The downloaded bytes must equal body() exactly.
        assertArrayEquals(body(), Files.readAllBytes(new File(path).toPath()));
        // each change of the item's status is broadcast
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts.stream()
                .filter(i -> i.getAction().equals(AC + "STATUS_CHANGE")
                        && uri.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()));

        // already in cache with its file present: no new download
        broadcasts.clear();
        // download returns true also when the file is already cached.
        assertTrue(cache.download(uri));
        assertEquals(path, await(AC + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No DOWNLOADING broadcast after the clear means nothing was fetched again.
        assertNull(find(FD + "DOWNLOADING"));
        // no download started, so the service does not stay in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE, with start id 2, removes both the file and its cached state.
        cache.onStartCommand(action("DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        assertEquals(path, await(AC + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aCachedRecordWithoutItsFileIsDownloadedAgain() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = url("/a.mp3");
        cache.download(uri);
        await(AC + "DOWNLOADED");
        // Deleting only the file leaves a record that still says DOWNLOADED.
        new File(cache.getFilePath(uri)).delete();
        broadcasts.clear();

        cache.download(uri);
        await(AC + "DOWNLOADED");
        // download checks the file as well as the record, so it fetches again instead of answering
        // ALREADY_IN_CACHE.
        assertNull(find(AC + "ALREADY_IN_CACHE"));
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() throws Exception {
        AudioCacheService first = service(AudioCacheService.class);
        // Names the file that SAVE_CACHE writes.
        first.changeCurrentFile("round.dat");
        // Progress 42 and READY are the values the second service must read back.
        first.setProgressAndStatus("http://h/x.mp3", 42, Status.READY);
        first.onStartCommand(action("SAVE_CACHE"), 0, 1);
        assertEquals("round.dat", await(AC + "SAVED").getStringExtra(X + "FILENAME"));

        // another service, with nothing in memory, reads the file back
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap("round.dat", null);
        broadcasts.clear();
        AudioCacheService second = service(AudioCacheService.class);
        second.onStartCommand(action("LOAD_CACHE").putExtra(X + "FILENAME", "round.dat"), 0, 2);
        // The loader's LOADED must arrive before the values are read.
        await(P + "AudioCacheLoader.broadcast.LOADED");
        second.changeCurrentFile("round.dat");
        assertEquals(42, second.getItem("http://h/x.mp3").progress);
        assertEquals(Status.READY, second.getItem("http://h/x.mp3").status);
    }

    @Test
    public void changeOfFileAndLoadAndMergeKeepEveryEntry() throws Exception {
        // Capacity 10 and no eviction listener, which is ample for these few entries.
        AudioCacheMap screen = new AudioCacheMap(10, null);
        screen.setStatus("screen", Status.DOWNLOADED);
        screen.setStatus("both", Status.ERROR);
        screen.save(app, "screen.dat", new SimpleCancellationToken());
        AudioCacheMap main = new AudioCacheMap(10, null);
        main.setStatus("main", Status.READY);
        main.save(app, "main.dat", new SimpleCancellationToken());

        AudioCacheService cache = service(AudioCacheService.class);
        cache.setStatus("memory", Status.QUEUED);
        cache.setStatus("both", Status.QUEUED);
        // Switching to main.dat loads it into a map that already holds "memory" and "both".
        cache.changeCurrentFile("main.dat");
        await(AC + "LOADED");
        broadcasts.clear();
        // Merges screen.dat on top of what is now in memory.
        cache.loadAndMerge("screen.dat");
        await(AC + "LOADED");

        // Entries found in only one source are all kept. For "both", the in-memory QUEUED wins
        // over the file's ERROR.
        assertEquals(Status.READY, cache.getItem("main").status);
        assertEquals(Status.QUEUED, cache.getItem("memory").status);
        assertEquals(Status.DOWNLOADED, cache.getItem("screen").status);
        assertEquals(Status.QUEUED, cache.getItem("both").status);
        // the merged file is deleted and not loaded again
        until(() -> !app.getFileStreamPath("screen.dat").exists());
        cache.loadAndMerge("screen.dat");
        // A second merge of the same name starts no service, since its file is gone.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        cache.changeCurrentFile("old.dat");
        // FileDownloader is held back here, so the download is still pending when the current file
        // changes to new.dat.
        runnable.remove(FileDownloader.class.getName());
        String uri = url("/a.mp3");
        cache.download(uri);
        cache.changeCurrentFile("new.dat");
        // Letting FileDownloader run again finishes a download that was requested while old.dat
        // was current.
        runnable.add(FileDownloader.class.getName());

        Intent done = await(AC + "DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        // The result goes through AudioCacheUpdater into old.dat, not into the now-current map.
        assertNotNull(find(P + "AudioCacheUpdater.broadcast.SAVED"));
        assertFalse(cache.isTracked(uri));
        // Reads old.dat directly to check the record the updater wrote there.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.load(app, "old.dat", new SimpleCancellationToken());
        assertTrue(old.isCached(uri));
        assertEquals(Status.DOWNLOADED, old.getStatus(uri));
        assertEquals(done.getStringExtra(X + "TO_PATH"), old.getFilePath(uri));
    }

    /** An updater whose load, or its save, waits at the file's opening until the test lets it go on. */
    public static class HeldUpdater extends AudioCacheUpdater {
        /**
         * Static, because Robolectric builds the service itself; all three are set before each
         * build. true holds at the save's getFileStreamPath, false at the load's openFileInput.
         */
        static boolean holdSave;
        static CountDownLatch reading;
        static CountDownLatch release;

        /**
         * Blocks only at the chosen step: it counts down reading, then waits up to 10 s on
         * release.
         */
        private void hold(boolean atSave) {
            if (atSave != holdSave) {
                return;
            }
            reading.countDown();
            try {
                // The timeout keeps a stuck run from hanging forever. The await result is ignored,
                // so the worker goes on either way.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hold(false);
            return super.openFileInput(name);
        }

        @Override
        public File getFileStreamPath(String name) {
            hold(true);
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void cancelStopsTheUpdaterAndItsRunningLoadOrSaveLeavesTheFileAsItWas() throws Exception {
        // other.dat starts empty in both rounds and must still lack "k" after each cancel.
        new AudioCacheMap(10, null).save(app, "other.dat", new SimpleCancellationToken());
        // The first round holds the load, the second holds the save.
        for (boolean atSave : new boolean[]{false, true}) {
            HeldUpdater.holdSave = atSave;
            HeldUpdater.reading = new CountDownLatch(1);
            HeldUpdater.release = new CountDownLatch(1);
            broadcasts.clear();
            ServiceController<HeldUpdater> controller = Robolectric.buildService(HeldUpdater.class).create();
            HeldUpdater updater = controller.get();
            updater.onStartCommand(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "KEY", "k")
                    .putExtra(X + "PATH", "/k.mp3"), 0, 1);
            // Once reading fires, the worker is blocked inside the chosen file access.
            assertTrue(HeldUpdater.reading.await(10, TimeUnit.SECONDS));

            // CANCEL arrives while the worker is still blocked.
            updater.onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            assertTrue(shadowOf(updater).isStoppedBySelf());
            assertTrue(shadowOf(updater).isForegroundStopped());
            // the service stopped itself, so Android destroys it while the worker still runs
            controller.destroy();
            // Released only after destroy, so the worker resumes inside a destroyed service.
            HeldUpdater.release.countDown();
            // The cancel is reported with the key that was being set.
            assertEquals("k", await(P + "AudioCacheUpdater.broadcast.CANCELLED").getStringExtra(X + "KEY"));
            AudioCacheMap other = new AudioCacheMap(10, null);
            other.load(app, "other.dat", new SimpleCancellationToken());
            // In neither round did "k" reach the file.
            assertFalse(other.isTracked("k"));
        }
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        File old = new File(app.getCacheDir(), "old.mp3");
        Files.write(old.toPath(), new byte[]{1});
        StringBuilder deleted = new StringBuilder();
        // Capacity 2. The listener appends each evicted id followed by whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (id, path, ok) -> deleted.append(id).append(ok));
        map.setFilePath("old", old.getPath());
        map.setStatus("mid", Status.READY);
        // Reading "old" makes it more recent than "mid", so "mid" becomes the eldest.
        map.getItem("old");
        // The third entry evicts "mid", which has no file path, and the listener is not called.
        map.setStatus("new", Status.READY);
        assertEquals("", deleted.toString());
        assertFalse(map.isTracked("mid"));

        // The order is now old, new. "newest" evicts "old", whose file is deleted and reported as
        // "old" with true.
        map.setStatus("newest", Status.READY);
        assertEquals("oldtrue", deleted.toString());
        assertFalse(old.exists());
    }
}
