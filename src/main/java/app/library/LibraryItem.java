package app.library;

import android.content.Context;

import com.valrezo.tools.DeviceStates.DeviceState;

import velvetec.ErrorReporter;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

import app.settings.SyncSettings;

/**
 * Items parsed from a host's byte buffer. Scalar fields are read eagerly in parse, and most
 * strings are decoded lazily from the same buffer.
 */
public class LibraryItem {
    /**
     * Keyed by the first long of the buffer. It is shared by all hosts and grows until clearCache.
     */
    private static final Map<Long, LibraryItem> cache = new HashMap<>();

    // Item statuses are cached per storage location.
    private static Map<StorageLocation, Map<Long, StatusResult>> accountStatuses = new HashMap<>();

    /**
     * parse reads a field only when the host version is strictly greater than its threshold, so a
     * host at exactly 1.3.4 has no fromItunesLp byte.
     */
    private static final int VERSION_1_3_4 = SyncStorage.parseVersionCode("1.3.4");
    private static final int VERSION_1_4_2 = SyncStorage.parseVersionCode("1.4.2");
    private static final int VERSION_2_9_9 = SyncStorage.parseVersionCode("2.9.9");
    private static final int VERSION_5_0_0 = SyncStorage.parseVersionCode("5.0.0");

    public Long key = 0L;
    private final byte[] data;
    public boolean audible = false;
    public boolean hasCover = false;
    public boolean isSample = false;
    public boolean isLocked = false;
    public boolean hidden = false;
    private HostInfo host;
    public Long playCount = 0L;

    private Long playlistId = 0L;
    public Long modifiedAtMillis = 0L;

    public Long updatedAt = 0L, sequence = 0L, collectionId = 0L, bitrate = 0L;

    public Long validUntil = 0L, revision = 0L, sourceType = 0L;

    public Long expiresAt = 0L;

    public boolean isDownloaded = false;

    public boolean drm = false;

    public boolean fromItunesLp;

    public Long lastCheckedAt = 0L;

    public Long lastVerifiedAt = 0L;

    public Long sizeBytes = 0L;
    private Long hostId;
    public Long catalogId = 0L;

    private String title = "";
    private String author = "";
    private String narrator = "";
    private String filePath = "";
    private String album = "";
    private String genre = "";
    private String url = "";
    private String sortKey = "";

    private String fileName = null;

    public LibraryItem(byte[] data) {
        this.data = data;
    }

    public static synchronized void clearAccountStatuses() {
        accountStatuses = new HashMap<>();
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Reads the third string after the three leading longs, the same slot parse skips just before
     * hostId. A read failure is swallowed and leads to the path fallback.
     */
    private void loadFileName() {
        if (fileName == null || fileName.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(this.data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.readLong();
                        br.readLong();
                        br.readLong();
                        br.skipField();
                        br.skipField();
                        fileName = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                    // Fall back to the last segment of the file path.
                    if (fileName == null) {
                        // Splits on a single backslash, so "Books\Series\part1.mp3" gives
                        // "part1.mp3". A path with no backslash is returned whole.
                        String[] parts = getFilePath().split("\\\\");
                        fileName = parts[parts.length - 1];
                    }
                }
            }
        }
    }

    /**
     * Buffer layout: key; url, narrator, author, title, genre, sortKey; catalogId, playlistId,
     * sizeBytes; filePath, album, fileName; hostId; flags; then version-dependent fields. The
     * reads must follow this order exactly.
     */
    public static LibraryItem parse(byte[] data, HostInfo host) throws CharacterCodingException {
        ByteReader br = new ByteReader(data);

        Long itemKey = br.readLong();

        // Reuse an already parsed item.
        if (cache.containsKey(itemKey)) {
            return cache.get(itemKey);
        }
        // Create a new item and remember it.
        LibraryItem item = new LibraryItem(data);
        item.key = itemKey;
        item.host = host;

        // String fields are read lazily by their getters.
        br.skipField();
        br.skipField();
        br.skipField();
        br.skipField();
        br.skipField();
        br.skipField();
        item.catalogId = br.readLong();
        item.playlistId = br.readLong();
        item.sizeBytes = br.readLong();

        br.skipField();
        br.skipField();
        br.skipField();
        item.hostId = br.readLong();
        item.audible = br.readBoolean();
        item.hasCover = br.readBoolean();
        item.isSample = br.readBoolean();
        item.drm = br.readBoolean();
        // The optional field sits between drm and hidden, so skipping this check would shift every
        // later read.
        if (host.getVersionCode() > VERSION_1_3_4) {
            item.fromItunesLp = br.readBoolean();
        }
        item.hidden = br.readBoolean();
        item.isDownloaded = br.readBoolean();
        item.revision = br.readLong();
        item.lastCheckedAt = SyncStorage.normalizeMillis(br.readLong());
        item.lastVerifiedAt = SyncStorage.normalizeMillis(br.readLong());
        item.expiresAt = SyncStorage.normalizeMillis(br.readLong());
        // Later fields exist only in newer host versions.
        if (host.getVersionCode() > VERSION_1_4_2) {
            // The stored value is scaled by 1000, so 1500 becomes 1,500,000.
            item.modifiedAtMillis = 1000L * br.readLong();

            // Each nested check adds fields that follow the previous group, so the version checks
            // must stay nested in this order.
            if (host.getVersionCode() > VERSION_2_9_9) {
                item.updatedAt = br.readLong();
                item.sequence = br.readLong();
                item.collectionId = br.readLong();
                item.playCount = br.readLong();
                item.bitrate = br.readLong();
                item.isLocked = br.readBoolean();
                item.validUntil = SyncStorage.normalizeMillis(br.readLong());
                if (host.getVersionCode() > VERSION_5_0_0) {
                    item.sourceType = br.readLong();
                }
            }
        }
        // Cached only after a full read, so a buffer that throws part way through is not
        // remembered.
        cache.put(itemKey, item);
        return item;
    }

    public String getTitle() {
        // An empty string counts as not loaded, so setting "" makes the next call decode from the
        // buffer again. A decode failure leaves the old value in place.
        if (title == null || title.length() == 0) {
            if (data != null) {
                // Serializes decoding of one buffer across the getters. parse does not take this
                // lock.
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        title = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        return title;
    }

    /**
     * Identity is the key alone, matching the parse cache, so items from different hosts with the
     * same key are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof LibraryItem)) return false;
        LibraryItem other = (LibraryItem)obj;
        return key.equals(other.key);
    }

    public String getAuthor() {
        if (author == null || author.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        author = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        return author;
    }

    public String getNarrator() {
        if (narrator == null || narrator.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    ByteReader br = new ByteReader(data);
                    br.skipHeader();
                    br.skipField();
                    try {
                        narrator = br.readString();
                    } catch (CharacterCodingException e) {
                        // Ignore
                    }
                }
            }
        }
        return narrator;
    }

    public String getFilePath() {
        if (filePath == null || filePath.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    ByteReader br = new ByteReader(data);
                    br.skipHeader();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipHeader();
                    br.skipHeader();
                    br.skipHeader();
                    try {
                        filePath = br.readString();
                    } catch (CharacterCodingException e) {
                        // Ignore
                    }
                }
            }
        }
        return filePath;
    }

    @Override
    public int hashCode() {
        // Truncating the key to int keeps equal keys at equal hashes.
        return key.intValue();
    }

    /**
     * Re-reads only when null. parse always sets a value, so a stored 0 is returned as it is.
     */
    public Long getHostId() {
        if (hostId == null) {
            if (data != null) {
                synchronized (data) {
                    ByteReader br = new ByteReader(data);
                    br.skipHeader();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipHeader();
                    br.skipHeader();
                    br.skipHeader();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    hostId = br.readLong();
                }
            }
        }
        return hostId;
    }

    public String getAlbum() {
        if (album == null || album.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.readLong();
                        br.readLong();
                        br.readLong();
                        br.skipField();
                        album = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        return album;
    }

    public String getGenre() {
        if (genre == null || genre.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        genre = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        return genre;
    }

    /**
     * A null or Default location resolves to the concrete default storage, so both share one cache
     * entry. The flag checks below take precedence in order, and only the final branch asks
     * SyncStorage.
     */
    public synchronized StatusResult getStatus(Context context, StorageLocation sl, boolean refresh, DeviceState deviceState) throws ProtocolException {
        StatusResult result;
        if (sl == null || sl == StorageLocation.Default) {
            sl = SyncSettings.getDefaultStorage(context, deviceState);
        }
        Map<Long, StatusResult> statusCache;
        boolean cached;
        StatusResult previous;
        synchronized (LibraryItem.class) {
            if (!accountStatuses.containsKey(sl)) {
                accountStatuses.put(sl, new HashMap<>());
            }
            statusCache = accountStatuses.get(sl);
            cached = statusCache.containsKey(key);
            previous = statusCache.get(key);
        }
        if (!cached) {
            if (audible) {
                result = new StatusResult(ItemStatus.Audible, 0L);
            } else if (drm) {
                result = new StatusResult(ItemStatus.DRM, 0L);
            } else if (sourceType == 4) { // Url.
                result = new StatusResult(ItemStatus.Url, 0L);
            } else if (sourceType == 5) { // Remote.
                result = new StatusResult(ItemStatus.Remote, 0L);
            } else if (fromItunesLp) {
                result = new StatusResult(ItemStatus.ITLP, 0L);
            } else if (hostId == 0) {
                result = new StatusResult(ItemStatus.NotFoundOnHost, 0L);
            } else {
                result = SyncStorage.getFileStatus(this, sl, deviceState);
            }
        } else {
            // Reuse the cached status unless a refresh is requested.
            result = previous;
            if (refresh) {
                if (audible) {
                    result = new StatusResult(ItemStatus.Audible, 0L);
                } else if (drm) {
                    result = new StatusResult(ItemStatus.DRM, 0L);
                } else if (sourceType == 4) { // Url.
                    result = new StatusResult(ItemStatus.Url, 0L);
                } else if (sourceType == 5) { // Remote.
                    result = new StatusResult(ItemStatus.Remote, 0L);
                } else if (fromItunesLp) {
                    result = new StatusResult(ItemStatus.ITLP, 0L);
                } else if (hostId == 0) {
                    result = new StatusResult(ItemStatus.NotFoundOnHost, 0L);
                } else if (result.status != ItemStatus.InProgress
                        && result.status != ItemStatus.LiteLimited) {
                    result = SyncStorage.getFileStatus(this, sl, deviceState);
                }
            }
        }
        synchronized (LibraryItem.class) {
            statusCache.remove(key);
            statusCache.put(key, result);
        }
        return result;
    }

    public String getUrl() {
        if (url == null || url.length() == 0) {
            if (data != null) {
                ByteReader br = new ByteReader(data);
                br.skipHeader();
                try {
                    url = br.readString();
                } catch (CharacterCodingException e) {
                    // Ignore
                }
            }
        }
        return url;
    }

    public Long getPlaylistId() {
        if (playlistId == null) {
            if (data != null) {
                synchronized (data) {
                    ByteReader br = new ByteReader(data);
                    br.skipHeader();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipField();
                    br.skipHeader();
                    playlistId = br.readLong();
                }
            }
        }
        return playlistId;
    }

    public String getEncodedFileName() {
        // The file name is decoded or derived on first use, then reused.
        loadFileName();
        return ErrorReporter.encodeName(fileName);
    }
    public String getFileName() {
        loadFileName();
        return fileName;
    }

    public String getSortKey() {
        if (sortKey == null || sortKey.length() == 0) {
            if (data != null) {
                synchronized (data) {
                    try {
                        ByteReader br = new ByteReader(data);
                        br.skipHeader();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        br.skipField();
                        sortKey = br.readString();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
        return sortKey;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setNarrator(String value) {
        narrator = value;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public void setHostId(long value) {
        hostId = value;
    }

    public void setAlbum(String value) {
        album = value;
    }

    /**
     * Overwrites the cached status for this key under the resolved location. Later getStatus calls
     * return it until refresh recomputes it.
     */
    public synchronized void putStatus(Context context, StatusResult status, StorageLocation storage, DeviceState deviceState) {
        StorageLocation sl;
        if (storage == null || storage == StorageLocation.Default) {
            sl = SyncSettings.getDefaultStorage(context, deviceState);
        } else {
            sl = storage;
        }
        synchronized (LibraryItem.class) {
            if (!accountStatuses.containsKey(sl)) {
                accountStatuses.put(sl, new HashMap<>());
            }
            Map<Long, StatusResult> statusCache = accountStatuses.get(sl);
            if (statusCache.containsKey(key)) { statusCache.remove(key); }
            statusCache.put(key, status);
        }
    }

    public void setUrl(String value) {
        url = value;
    }
}
