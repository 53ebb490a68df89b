package gg.miletec.launcher.install;

import gg.miletec.launcher.util.Hashing;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the user's Downloads folder for jars that match pending
 * CurseForge-disabled-download entries, so the user can drop files in any
 * normal way (drag / browser save dialog) and get them installed automatically.
 * <p>
 * Matching priority (first-match-wins, per pending entry):
 * <ol>
 *   <li>SHA-256</li>
 *   <li>SHA-1</li>
 *   <li>Exact filename + expectedSize (last-resort fallback)</li>
 * </ol>
 * <p>
 * Hashing is cached per {@code (path, size, mtime)} so a jar that's already on
 * disk isn't re-hashed every tick, and only hashed once when the cache misses.
 * Size is consulted before any hash work.
 * <p>
 * {@code start()} launches a single background daemon thread that runs an
 * initial directory scan and then subscribes to a
 * {@link java.nio.file.WatchService} for directory events ({@code ENTRY_CREATE},
 * {@code ENTRY_MODIFY}). A partially-written jar produces a stream of modify
 * events; the watcher only hashes once a file's size has stayed unchanged for
 * at least {@link #STABLE_GAP_MS}.
 */
public final class DownloadWatcher implements AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(DownloadWatcher.class);

	/** Minimum gap between two stability probes before we consider a file fully written. */
	private static final long STABLE_GAP_MS = 750L;

	/**
	 * isJar already requires a ".jar" ending, so these suffixes only take effect for names that
	 * pass that filter.
	 */
	private static final Set<String> PARTIAL_EXT = Set.of(".part", ".crdownload", ".tmp", ".download");

	public interface Listener {
		/** Called once a pending entry has been installed. */
		void onSatisfied(PendingManualDownload entry);

		/** Called when installing a matched or chosen file fails, including hash verification. */
		void onFailedHash(PendingManualDownload entry);
	}

	private final Path downloadsDir;
	private final Path installRoot;
	private final List<PendingManualDownload> pending = new CopyOnWriteArrayList<>();
	private final Listener listener;
	private final Map<CacheKey, HashPair> hashCache = new HashMap<>();
	/**
	 * A null value means "seen an event, no size probe yet". HashMap permits null values, and
	 * isStable treats null as a first sighting.
	 */
	private final Map<Path, StableProbe> probes = new HashMap<>();
	private final AtomicBoolean running = new AtomicBoolean(false);
	private volatile Thread thread;
	private volatile WatchService watchService;

	public DownloadWatcher(Path downloadsDir, Path installRoot, List<PendingManualDownload> pending, Listener listener) {
		this.downloadsDir = downloadsDir;
		this.installRoot = installRoot;
		this.pending.addAll(pending);
		this.listener = listener;
	}

	/** Starts the scan + watch loop on a daemon thread. Safe to call once. */
	public synchronized void start() {
		// A second call while running is ignored.
		if (running.getAndSet(true)) return;
		thread = new Thread(this::run, "manual-download-watcher");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the background thread and closes the watch service. */
	@Override
	public synchronized void close() {
		// Cleared first so the loop condition fails. Closing the service then makes a blocked poll
		// throw ClosedWatchServiceException, and the interrupt covers the thread being anywhere
		// else.
		running.set(false);
		WatchService ws = watchService;
		if (ws != null) {
			try { ws.close(); } catch (IOException e) { LOG.debug("closing watch service: {}", e.getMessage()); }
		}
		Thread t = thread;
		if (t != null) t.interrupt();
	}

	private void run() {
		try {
			if (!Files.isDirectory(downloadsDir)) {
				LOG.info("Downloads dir {} does not exist; watcher will idle", downloadsDir);
			} else {
				scanExisting();
			}
			if (allSatisfied() || !running.get()) return;
			watchLoop();
		} catch (Throwable t) {
			LOG.error("Download watcher stopped unexpectedly", t);
		}
	}

	/** Scans existing files once (used by tests). Returns count of pending entries still unsatisfied. */
	public int scanOnceForTest() {
		running.set(true);
		scanExisting();
		int remaining = 0;
		for (PendingManualDownload p : pending) if (!isSatisfied(p)) remaining++;
		return remaining;
	}

	private void scanExisting() {
		List<Path> jars = new ArrayList<>();
		try (Stream<Path> s = Files.list(downloadsDir)) {
			s.filter(path -> Files.isRegularFile(path))
			 .filter(p -> isJar(p.getFileName().toString()))
			 .forEach(jars::add);
		} catch (IOException e) {
			LOG.debug("initial scan of {} failed: {}", downloadsDir, e.getMessage());
			return;
		}
		for (Path jar : jars) {
			if (!running.get()) return;
			// Files already present at start are assumed fully written and go straight to matching
			// without the stability wait.
			tryMatch(jar, true);
		}
	}

	private void watchLoop() {
		try {
			watchService = downloadsDir.getFileSystem().newWatchService();
			downloadsDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			LOG.warn("Cannot watch {}: {}. Manual downloads must use Choose file.", downloadsDir, e.getMessage());
			return;
		}
		while (running.get() && !allSatisfied()) {
			WatchKey key;
			try {
				// The timeout equals STABLE_GAP_MS, so probes are rechecked at least this often
				// even when no events arrive.
				key = watchService.poll(STABLE_GAP_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (ClosedWatchServiceException e) {
				return;
			}
			// Known candidates are re-checked on every pass, also when the poll timed out
			// without events, so a file that stopped changing still gets matched.
			if (key != null) {
				for (WatchEvent<?> event : key.pollEvents()) {
					Object ctx = event.context();
					if (ctx instanceof Path name && isJar(name.toString())) {
						probes.putIfAbsent(downloadsDir.resolve(name), null);
					}
				}
				// A false reset means the key is no longer valid (for example, the directory is
				// gone), so watching ends.
				if (!key.reset()) return;
			}
			recheckProbes();
		}
	}

	/**
	 * For each file we've seen events for, compare its current size to the previous probe.
	 * If the size has stayed the same for at least STABLE_GAP_MS, try matching.
	 */
	private void recheckProbes() {
		List<Path> ready = new ArrayList<>();
		// This iterates a copy because entries are removed inside the loop.
		for (Path p : new ArrayList<>(probes.keySet())) {
			if (!Files.exists(p)) { probes.remove(p); continue; }
			if (isStable(p)) ready.add(p);
		}
		for (Path p : ready) {
			// Removed before matching, so a later event for the same file starts a fresh stability
			// cycle.
			probes.remove(p);
			tryMatch(p, true);
		}
	}

	private boolean isStable(Path p) {
		if (isPartialName(p.getFileName().toString())) return false;
		long size, mtime;
		try {
			size = Files.size(p);
			mtime = Files.getLastModifiedTime(p).toMillis();
		} catch (IOException e) {
			return false;
		}
		StableProbe prev = probes.get(p);
		long now = System.currentTimeMillis();
		// A first sighting or any size change restarts the clock. Example: 10 MB at t=0, then 10
		// MB at t=800 ms is stable, while 12 MB at t=800 ms restarts at t=800. mtime is only
		// logged.
		if (prev == null || prev.size != size) {
			probes.put(p, new StableProbe(size, now));
			return false;
		}
		boolean stable = stableAcrossChecks(prev.size, size, now - prev.firstSeenMs);
		if (stable) LOG.debug("{} stable at {} bytes (mtime {})", p.getFileName(), size, mtime);
		return stable;
	}

	/** Attempts to match the candidate against all pending entries and accept/reject accordingly. */
	private void tryMatch(Path candidate, boolean assumeStable) {
		if (!assumeStable && !isStable(candidate)) {
			probes.putIfAbsent(candidate, null);
			return;
		}
		long size, mtime;
		try {
			size = Files.size(candidate);
			mtime = Files.getLastModifiedTime(candidate).toMillis();
		} catch (IOException e) {
			return;
		}
		// Cheap gate: if every unsatisfied pending entry has an expectedSize and none of them
		// matches, skip the hash work entirely.
		if (!anyPendingSizeMatches(size)) return;

		HashPair hashes = hashCached(candidate, size, mtime);
		// Entries are tried in list order. One candidate satisfies at most one entry.
		for (PendingManualDownload p : pending) {
			if (isSatisfied(p)) continue;
			if (!matches(p, candidate, size, hashes)) continue;
			acceptMatch(p, candidate);
			return;
		}
	}

	private boolean matches(PendingManualDownload p, Path candidate, long size, HashPair hashes) {
		// When both sides have a SHA-256, that comparison alone decides, so a name match cannot
		// override a hash mismatch. SHA-1 and then name+size apply only when the stronger hash is
		// unavailable on either side (null if it was never computed or hashing failed).
		if (notBlank(p.getSha256()) && hashes.sha256 != null) {
			return hashes.sha256.equalsIgnoreCase(p.getSha256().trim());
		}
		if (notBlank(p.getSha1()) && hashes.sha1 != null) {
			return hashes.sha1.equalsIgnoreCase(p.getSha1().trim());
		}
		// Filename + size fallback. Require filename to match displayName (case-insensitive so
		// Windows filesystems don't cause false negatives). A zero/unknown expectedSize
		// accepts any size.
		boolean nameOk = candidate.getFileName().toString().equalsIgnoreCase(p.getDisplayName());
		boolean sizeOk = p.getExpectedSize() <= 0 || p.getExpectedSize() == size;
		return nameOk && sizeOk;
	}

	private void acceptMatch(PendingManualDownload p, Path candidate) {
		Path dest;
		try {
			// An unsafe target path is reported through onFailedHash, the listener's single
			// failure callback.
			dest = PathSafety.resolveInside(installRoot, p.getTargetPath());
		} catch (PathSafety.UnsafePathException e) {
			LOG.error("Refusing manual download to unsafe path {}: {}", p.getTargetPath(), e.getMessage());
			listener.onFailedHash(p);
			return;
		}
		try {
			Files.createDirectories(dest.getParent());
			// Copy to a temp name in the destination dir, verify hash, then move into place.
			Path tmp = dest.resolveSibling(dest.getFileName().toString() + ".manual.part");
			Files.copy(candidate, tmp, StandardCopyOption.REPLACE_EXISTING);
			// The copy is hashed again here, so a name+size match must still pass the entry's hash
			// if it has one.
			if (!verify(p, tmp)) {
				Files.deleteIfExists(tmp);
				LOG.warn("Manual download for {} failed hash verification", p.getDisplayName());
				listener.onFailedHash(p);
				return;
			}
			Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
			markSatisfied(p);
			LOG.info("Collected manual download {} -> {}", candidate.getFileName(), p.getTargetPath());
			listener.onSatisfied(p);
		} catch (IOException e) {
			LOG.error("Failed copying manual download {}: {}", p.getDisplayName(), e.getMessage());
			listener.onFailedHash(p);
		}
	}

	private boolean verify(PendingManualDownload p, Path file) throws IOException {
		if (notBlank(p.getSha256())) {
			return Hashing.matches(file, p.getSha256(), "SHA-256");
		}
		if (notBlank(p.getSha1())) {
			return Hashing.matches(file, p.getSha1(), "SHA-1");
		}
		// An entry with neither hash accepts any file that reached this point.
		return true;
	}

	/**
	 * Verifies a user-chosen file against the entry, then copies it to the install destination.
	 * Returns true on success; on hash mismatch deletes the temp file and calls {@code listener.onFailedHash}.
	 */
	public boolean submitChosenFile(PendingManualDownload p, Path chosen) {
		// These early rejections return false without calling the listener.
		if (p == null || chosen == null || !Files.isRegularFile(chosen)) return false;
		Path dest;
		try {
			dest = PathSafety.resolveInside(installRoot, p.getTargetPath());
		} catch (PathSafety.UnsafePathException e) {
			listener.onFailedHash(p);
			return false;
		}
		try {
			Files.createDirectories(dest.getParent());
			// A temp name of its own, so a download the watcher installs at the same time is not
			// overwritten or deleted under it.
			Path tmp = dest.resolveSibling(dest.getFileName().toString() + ".chosen.part");
			Files.copy(chosen, tmp, StandardCopyOption.REPLACE_EXISTING);
			if (!verify(p, tmp)) {
				Files.deleteIfExists(tmp);
				listener.onFailedHash(p);
				return false;
			}
			Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
			markSatisfied(p);
			listener.onSatisfied(p);
			return true;
		} catch (IOException e) {
			LOG.error("Failed copying chosen file for {}: {}", p.getDisplayName(), e.getMessage());
			listener.onFailedHash(p);
			return false;
		}
	}

	private HashPair hashCached(Path file, long size, long mtime) {
		// Size and mtime are part of the key, so a rewritten file at the same path is hashed
		// again.
		CacheKey key = new CacheKey(file.toAbsolutePath().toString(), size, mtime);
		HashPair cached = hashCache.get(key);
		if (cached != null) return cached;
		String sha1 = null, sha256 = null;
		try {
			// Only hashes that some unsatisfied entry needs are computed. A failure is cached as
			// nulls and is not retried until the size or mtime changes.
			if (anyPendingWantsSha256()) sha256 = Hashing.sha256(file);
			if (anyPendingWantsSha1()) sha1 = Hashing.sha1(file);
		} catch (IOException e) {
			LOG.debug("hashing {} failed: {}", file, e.getMessage());
		}
		HashPair pair = new HashPair(sha1, sha256);
		hashCache.put(key, pair);
		return pair;
	}

	private boolean anyPendingSizeMatches(long size) {
		boolean allHaveSize = true;
		for (PendingManualDownload p : pending) {
			if (isSatisfied(p)) continue;
			long want = p.getExpectedSize();
			if (want <= 0) { allHaveSize = false; continue; }
			if (want == size) return true;
		}
		// If every pending entry has a known expectedSize but none matches, skip. Otherwise
		// at least one entry has no size hint and we can't discard the candidate.
		return !allHaveSize;
	}

	private boolean anyPendingWantsSha256() {
		for (PendingManualDownload p : pending) if (!isSatisfied(p) && notBlank(p.getSha256())) return true;
		return false;
	}

	private boolean anyPendingWantsSha1() {
		for (PendingManualDownload p : pending) if (!isSatisfied(p) && notBlank(p.getSha1())) return true;
		return false;
	}

	/**
	 * This is a concurrent set because submitChosenFile can mark entries from a thread other than
	 * the watcher.
	 */
	private final Set<PendingManualDownload> satisfied = Collections.newSetFromMap(new ConcurrentHashMap<>());

	private boolean isSatisfied(PendingManualDownload p) { return satisfied.contains(p); }

	private boolean allSatisfied() {
		for (PendingManualDownload p : pending) if (!isSatisfied(p)) return false;
		return true;
	}

	private void markSatisfied(PendingManualDownload p) { satisfied.add(p); }

	/** Size-stable check: same size and at least STABLE_GAP_MS elapsed. */
	public static boolean stableAcrossChecks(Long prevSize, long curSize, long elapsedMs) {
		// curSize is primitive, so prevSize is unboxed and compared by value. A null prevSize
		// means never probed and is never stable.
		return prevSize != null && prevSize == curSize && elapsedMs >= STABLE_GAP_MS;
	}

	public static boolean isJar(String name) {
		return name.toLowerCase(Locale.ROOT).endsWith(".jar");
	}

	public static boolean isPartialName(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : PARTIAL_EXT) if (lower.endsWith(ext)) return true;
		return false;
	}

	private static boolean notBlank(String s) { return s != null && !s.isBlank(); }

	private static final class CacheKey {
		/**
		 * path is the absolute path string, so relative and absolute forms of one file share an
		 * entry.
		 */
		final String path; final long size; final long mtime;
		CacheKey(String path, long size, long mtime) { this.path = path; this.size = size; this.mtime = mtime; }
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CacheKey k)) return false;
			return size == k.size && mtime == k.mtime && path.equals(k.path);
		}
		@Override public int hashCode() {
			int h = path.hashCode();
			h = 31 * h + Long.hashCode(size);
			h = 31 * h + Long.hashCode(mtime);
			return h;
		}
	}

	private static final class HashPair {
		final String sha1; final String sha256;
		HashPair(String sha1, String sha256) { this.sha1 = sha1; this.sha256 = sha256; }
	}

	private static final class StableProbe {
		final long size; final long firstSeenMs;
		StableProbe(long size, long firstSeenMs) { this.size = size; this.firstSeenMs = firstSeenMs; }
	}
}
