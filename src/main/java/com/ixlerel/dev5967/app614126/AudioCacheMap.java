/*
 * Per-URI cache records (path, downloaded flag, status, progress) kept in an access-ordered
 * LinkedHashMap, so reads count as use and eviction removes the least recently touched id.
 * Accessors synchronize on the map object. setStatus calls its StatusListener outside the lock,
 * and only on a real change. load and save stream the records as a count followed by fixed-order
 * fields per entry; save writes through a temporary file.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of audio items, keyed by the item's id (its URI). Holds at most maxSize
 * entries: when one more is added, the least recently used entry is dropped and its file deleted,
 * and the outcome is reported through the {@link DeleteCallback}. The records are loaded from and
 * saved to a file in the app's files directory.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String id, String path, boolean success);
    }

    /**
     * A shared placeholder that stands for "no map yet".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because setStatus and deleteFile read them without relying on the caller's lock.
     * Each is copied to a local before the null check.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        // accessOrder true moves an id to the end on get and put, so the eldest entry is the least
        // recently used. With maxSize 2: put a, put b, get a, put c removes b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs inside each put, under the caller's lock, so put, obtain, mergeFrom and
                // load can all evict and delete a file here.
                if (size() > AudioCacheMap.this.maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String id, CacheItem item) {
        // An empty path means no file was recorded. A missing file is not reported, so the
        // callback hears only of attempted deletions.
        if (item.filePath.length() > 0) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(id, item.filePath, success);
                }
            }
        }
    }

    /**
     * Returns the item of the id, adding a new one when the id is not tracked yet.
     */
    private CacheItem obtain(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String id) {
        return id != null && items.containsKey(id);
    }

    /**
     * @return true when the item is marked as downloaded to a known file path
     */
    public synchronized boolean isCached(String id) {
        CacheItem item = items.get(id);
        // An entry marked downloaded but with an empty path does not count as cached.
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /**
     * @return the item, or {@link CacheItem#empty()} when the id is not tracked
     */
    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // Returning the empty item spares callers null checks, and a lookup for an untracked id
        // adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String id) {
        return getItem(id).status;
    }

    public synchronized String getFilePath(String id) {
        return getItem(id).filePath;
    }

    public synchronized String getFileName(String id) {
        return getItem(id).fileName;
    }

    /**
     * The app's own music folder on external storage, where downloaded files are kept.
     */
    public String getDirectory() {
        // Needs no Context: the path is built from the external storage root, e.g.
        // <root>/Android/data/<package>/files/Music.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in {@link #getDirectory()} for the id's file: a hash of the id keeps two URIs ending
     * in the same name apart, e.g. "1a2b3c4d_track.mp3".
     */
    public String generateFilePath(String id) {
        // %08x prints the hash as eight hex digits, and a negative hash in two's complement, e.g.
        // -1 gives "ffffffff". guessFileName derives a file name from the URI.
        String name = String.format("%08x_%s", id.hashCode(), URLUtil.guessFileName(id, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setFilePath(String id, String filePath) {
        CacheItem item = obtain(id);
        // null is stored as "" so the length checks elsewhere never meet null. fileName is the
        // path's last component, "" for an empty path.
        item.filePath = filePath != null ? filePath : "";
        item.fileName = new File(item.filePath).getName();
    }

    public synchronized void setDownloaded(String id, boolean downloaded) {
        obtain(id).downloaded = downloaded;
    }

    public synchronized void setProgress(String id, int progress) {
        obtain(id).progress = progress;
    }

    public void setStatus(String id, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(id);
            // The change is detected under the lock, but the listener is called after the lock is
            // released, so it runs without holding this map.
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    public void setProgressAndStatus(String id, int progress, CacheItem.Status status) {
        // Two separately locked steps: another thread may see the new progress before the new
        // status.
        setProgress(id, progress);
        setStatus(id, status);
    }

    /**
     * Copies every entry of the other map into this one; where both hold an id, the other map's
     * entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under the other map's lock and then put under this one, so the two
        // locks are never held together. The CacheItem objects are shared, so later changes
        // through either map show in both.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the entries saved in the app's file fileName. Ids this map already tracks keep their
     * entries, as they are newer than the file. Stops early when the token is cancelled.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public void load(Context context, String fileName, CancellationToken token) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing; AudioCacheLoader
        // reports that as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !token.isCancelled(); i++) {
                String id = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.fileName = new File(item.filePath).getName();
                item.downloaded = in.readBoolean();
                // The status is stored by enum name, so renaming a Status constant makes valueOf
                // throw for older files.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Locked per entry rather than for the whole read, so other threads can use the
                // map while the file streams in.
                synchronized (this) {
                    if (!items.containsKey(id)) {
                        items.put(id, item);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes all entries to the app's file fileName. The data goes to a temporary file first, so a
     * cancelled or failed save leaves the previous file as it was.
     */
    public void save(Context context, String fileName, CancellationToken token) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        File file = context.getFileStreamPath(fileName);
        File tmpFile = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
        try {
            // The count comes first. A cancelled save stops mid-list, but its temporary file is
            // discarded below, so no short file replaces the old one.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (token.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (token.isCancelled()) {
            tmpFile.delete();
        } else if (!tmpFile.renameTo(file)) {
            tmpFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
