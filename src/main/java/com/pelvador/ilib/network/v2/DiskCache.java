/*
 * Stores byte streams on disk under string keys, in a directory per instance beneath the app cache
 * directory, and starts each file with a small JSON header holding the key and an optional tag. A
 * writer gets a buffered stream from openPut that fills a numbered "buffer" temp file. Closing
 * that stream renames the temp file to the key's file name, unless clear ran after the write
 * began, and then queues one background trim. Trim evicts the entries with the oldest modification
 * time until both the byte limit and the count limit hold. getStream touches the modification
 * time, so reads also count as use.
 */
package com.pelvador.ilib.network.v2;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.utils.TeeInputStream;

public final class DiskCache {
	private static final String TAG = "a";

	/**
	 * Static and atomic, so every temp name handed out in this process is a distinct "bufferN",
	 * even across several caches or concurrent writers.
	 */
	private static final AtomicLong fileCounter = new AtomicLong();

	// Object lock protects trimScheduled and trimming.
	private final Object lock = new Object();
	/**
	 * True while a trim task is queued but not yet started, so a burst of commits queues only one
	 * pending trim.
	 */
	private boolean trimScheduled;
	/**
	 * True while trim runs; it is cleared under the lock together with notifyAll when trim ends.
	 */
	private boolean trimming;

	private final File directory;
	private final CacheLimits limits;

	/**
	 * Time of the latest clear; writes that started before it are deleted at commit instead of
	 * being renamed into place.
	 */
	private AtomicLong lastClear = new AtomicLong(0);

	public DiskCache(String path) {
		this(path, new CacheLimits());
	}

	public DiskCache(String path, CacheLimits limits) {
		this.limits = limits;
		directory = new File(NetworkInit.getCacheDir(), path);
		// Any "buffer" file still present was never committed, so it is removed once the directory
		// exists.
		if (directory.mkdirs() || directory.isDirectory()) {
			CacheFiles.deleteTempFiles(directory);
		}
	}

	/**
	 * If the rename fails, the temp file is deleted and the key simply has no entry; a trim is
	 * queued either way.
	 */
	private void commitFile(String key, File file) {
		File target = new File(directory, DeviceInfo.toFileName(key));
		if (file.renameTo(target) == false) {
			file.delete();
		}

		scheduleTrim();
	}

	/**
	 * With no executor no trim runs. The flag is cleared at the start of trim, so a commit that
	 * arrives during a trim queues another one.
	 */
	private void scheduleTrim() {
		Executor ex = NetworkInit.getExecutor();
		if (ex == null) {
			return;
		}

		synchronized (lock) {
			if (trimScheduled) {
				return;
			}
			trimScheduled = true;
		}

		ex.execute(new Runnable() {
			@Override
			public void run() {
				trim();
			}
		});
	}

	private void trim() {
		synchronized (lock) {
			trimScheduled = false;
			trimming = true;
		}

		try {
			// FileEntry ordering puts the oldest modification time at the head, so remove() yields
			// the least recently written or read file.
			PriorityQueue<FileEntry> lru = new PriorityQueue<FileEntry>();
			long cacheSize = 0;
			long cacheCount = 0;
			// Uncommitted "buffer" files count toward neither the size nor the count.
			File[] files = directory.listFiles(CacheFiles.nonBufferFilter);
			if (files != null) {
				for (File file : files) {
					cacheCount++;
					cacheSize += file.length();
					lru.add(new FileEntry(file));
				}
			}

			// Example: with the default 1 MiB and 1024 limits, 1030 files totalling 800 KiB lose
			// their six oldest and then stop. Sizes include the header bytes.
			while (cacheSize > limits.getMaxSize() || cacheCount > limits.getMaxCount()) {
				File removeFile = lru.remove().getFile();
				cacheSize -= removeFile.length();
				cacheCount--;
				removeFile.delete();
			}
		} catch (Exception e) {
			// Trimming failed; ignore
		} finally {
			// Runs even when listing or deleting throws, so trimming is always reset and waiters
			// are woken.
			synchronized (lock) {
				trimming = false;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Each byte read from the returned stream is also written to a new untagged entry for key, and
	 * the entry appears only once its output stream is closed.
	 */
	public InputStream cacheStream(String key, InputStream stream) throws IOException {
		OutputStream output = openPut(key);
		return new TeeInputStream(stream, output, true);
	}

	/**
	 * Returns null when the file is missing, the header is unreadable, or the stored key differs
	 * from key. The tag must match exactly, and a null requestTag accepts only entries written
	 * without a tag. The caller must close the returned stream, which is positioned just after the
	 * header.
	 */
	public InputStream getStream(String key, String requestTag) throws IOException {
		final File fle = new File(directory, DeviceInfo.toFileName(key));
		FileInputStream fileStream;
		try {
			fileStream = new FileInputStream(fle);
		} catch (IOException e) {
			return null;
		}

		BufferedInputStream buffer = new BufferedInputStream(fileStream, 8 * 1024);
		try {
			JSONObject header = EntryHeader.readHeader(buffer);
			if (header == null) {
				buffer.close();
				return null;
			}

			final String keyResponse = header.optString("key");
			if (keyResponse == null || !keyResponse.equals(key)) {
				buffer.close();
				return null;
			}
			final String tag = header.optString("tag", null);
			if ((requestTag == null && tag != null) || (requestTag != null && !requestTag.equals(tag))) {
				buffer.close();
				return null;
			}
			// Marks the entry as recently used so trim evicts it later.
			fle.setLastModified(System.currentTimeMillis());
			return buffer;
		} catch (Throwable e) {
			buffer.close();
			throw e;
		}
	}

	/**
	 * lastClear is set before deletion so writes in flight are dropped at commit. Only the files
	 * listed here are deleted, later, on the executor.
	 */
	public void clear() {
		final File[] files = directory.listFiles(CacheFiles.nonBufferFilter);
		lastClear.set(System.currentTimeMillis());
		if (files == null) {
			return;
		}

		Executor executor = NetworkInit.getExecutor();
		if (executor != null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					for (File file : files) {
						file.delete();
					}
				}
			});
		}
	}

	/**
	 * Checks only that the file exists; unlike getStream it compares neither the stored key nor
	 * the tag.
	 */
	public boolean contains(String key) {
		File fle = new File(directory, DeviceInfo.toFileName(key));
		return fle.exists();
	}

	public InputStream get(String key) throws IOException {
		return getStream(key, null);
	}

	/**
	 * Closing the returned stream flushes the buffer, closes the file and then commits through the
	 * listener. If the header cannot be written, the stream is closed and the error is rethrown.
	 */
	public OutputStream openPut(String key, String tag) throws IOException {
		final File tmpFile = CacheFiles.createTempFile(directory);

		// Deleting first lets createNewFile succeed even if a file with this counter number is
		// already there.
		tmpFile.delete(); // Ignore if the file didn't exist before
		if (tmpFile.createNewFile() == false) {
			throw new IOException(String.format("openPutStream, Could not create file at '%s'", tmpFile.getAbsolutePath()));
		}

		FileOutputStream fileStream;
		try {
			fileStream = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			throw new IOException(String.format("openPutStream, Creating buffer output stream error=%s", e.getMessage()));
		}

		final long startTime = System.currentTimeMillis();
		final String key2 = key;
		final CommitListener listener = new CommitListener() {
			@Override
			public void onCommit() {
				// A write that began before the latest clear is discarded, so cleared data does
				// not reappear.
				if (startTime < lastClear.get()) {
					tmpFile.delete();
				} else {
					commitFile(key2, tmpFile);
				}
			}
		};
		CommitOutputStream commitStream = new CommitOutputStream(fileStream, listener);
		final BufferedOutputStream output = new BufferedOutputStream(commitStream, 8 * 1024);

		try {
			try {
				JSONObject header = new JSONObject();
				header.put("key", key);
				// Null and empty tags are both left out, so getStream sees either as untagged.
				if (!TextUtils.isEmpty(tag)) {
					header.put("tag", tag);
				}

				EntryHeader.writeHeader(output, header);
				return output;
			} catch (JSONException e) {
				String.format("openPutStream, creating JSON header error=%s", e.getMessage());
				throw new IOException(e.getMessage());
			}
		} catch (Throwable e) {
			// Closing here also runs the commit listener, just as a normal close does.
			output.close();
			throw e;
		}
	}

	public OutputStream openPut(String key) throws IOException {
		return openPut(key, null);
	}

	@Override
	public String toString() {
		return String.format("{cacheDir='%s'}", directory.getPath());
	}

	/**
	 * Default limits of 1 MiB in total and 1024 files; nothing here changes them.
	 */
	public static final class CacheLimits {
		private int maxSize = 1024 * 1024;
		private int maxCount = 1024;

		int getMaxSize() {
			return maxSize;
		}

		int getMaxCount() {
			return maxCount;
		}
	}

	/**
	 * Orders files by modification time and breaks ties by path, so two distinct files never
	 * compare equal and the queue keeps both.
	 */
	private static final class FileEntry implements Comparable<FileEntry> {
		private final File file;
		private final long lastModified;

		FileEntry(File file) {
			this.file = file;
			this.lastModified = file.lastModified();
		}

		File getFile() {
			return file;
		}

		long getLastModified() {
			return lastModified;
		}

		@Override
		public boolean equals(Object that) {
			return (that instanceof FileEntry) && compareWith((FileEntry) that) == 0;
		}

		@Override
		public int hashCode() {
			int result = 29;
			result = (result * 37 + this.file.hashCode());
			// Folds the 64-bit time into the int hash by taking the remainder modulo 2^31 - 1.
			result = (result * 37 + (int) (this.lastModified % 2147483647L));
			return result;
		}

		@Override
		public int compareTo(FileEntry that) {
			return compareWith(that);
		}

		public int compareWith(FileEntry that) {
			if (this.getLastModified() < that.getLastModified()) {
				return -1;
			}
			if (this.getLastModified() > that.getLastModified()) {
				return 1;
			}
			return this.getFile().compareTo(that.getFile());
		}
	}

	private interface CommitListener {
		abstract void onCommit();
	}

	private static class CommitOutputStream extends OutputStream {
		final OutputStream out;
		final CommitListener callback;

		CommitOutputStream(OutputStream out, CommitListener callback) {
			this.out = out;
			this.callback = callback;
		}

		@Override
		public void close() throws IOException {
			// The finally block makes the commit callback run even when closing the file throws.
			try {
				out.close();
			} finally {
				callback.onCommit();
			}
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			out.write(buffer);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
		}
	}

	private static final class EntryHeader {
		/**
		 * Format: a version byte of 0, a 3-byte big-endian length, then that many bytes of JSON
		 * text. Returns null for any other version or a short read.
		 */
		static JSONObject readHeader(InputStream stream) throws IOException {
			int version = stream.read(); // Fetch the version
			if (version != 0) {
				return null;
			}

			int length = 0;
			for (int i = 0; i < 3; i++) {
				final int octet = stream.read();
				if (octet == -1) {
					return null;
				}
				// Builds the length big-endian; for example, bytes 0x00, 0x01, 0x2C give 300.
				length = (length << 8) + (octet & 0xff);
			}

			int readCount = 0;
			byte[] headerBytes = new byte[length];
			while (readCount < headerBytes.length) {
				int count = stream.read(headerBytes, readCount, headerBytes.length - readCount);
				if (count < 1) {
					return null;
				}
				readCount += count;
			}

			// Uses the platform default charset, as writeHeader does, so both sides agree.
			String headerString = new String(headerBytes);
			try {
				return new JSONObject(headerString);
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
		}

		static void writeHeader(OutputStream output, JSONObject header) throws IOException {
			final byte[] headerBytes = header.toString().getBytes();
			output.write(0); // version
			// Only the low 24 bits of the length are written, so headers must stay below 16 MiB.
			output.write((headerBytes.length >> 16) & 0xff);
			output.write((headerBytes.length >> 8) & 0xff);
			output.write((headerBytes.length >> 0) & 0xff);
			output.write(headerBytes);
		}
	}

	private static class CacheFiles {
		// Filters to identify buffer files.
		static final FilenameFilter bufferFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("buffer");
			}
		};
		private static final FilenameFilter nonBufferFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.startsWith("buffer");
			}
		};

		// Creates a uniquely numbered buffer file in the given parent directory.
		static File createTempFile(File parent) {
			String fileName = "buffer" + Long.valueOf(fileCounter.incrementAndGet()).toString();
			return new File(parent, fileName);
		}

		static void deleteTempFiles(File directory) {
			File[] files = directory.listFiles(bufferFilter);
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

}
