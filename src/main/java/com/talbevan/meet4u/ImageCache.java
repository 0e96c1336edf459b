package com.talbevan.meet4u;

import android.view.View;

import com.talbevan.BitmapLruCache;
import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.net.ImageDownloadQueue;
import com.talbevan.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-level image cache: decoded bitmaps are kept in memory and raw bytes in files in the app
 * cache directory's Images folder. It also tracks the views waiting for each link's download.
 */
public class ImageCache {

	private final BitmapLruCache memoryCache;
	private final ImageDownloadQueue downloadQueue;

	private Map<String, List<View>> pendingViews = new HashMap<String, List<View>>();
	private Map<String, List<Integer>> pendingPositions = new HashMap<String, List<Integer>>();
	private long cacheSize;
	private File cacheDir;

	public ImageCache(int maxMemory, int threadCount) {
		memoryCache = new BitmapLruCache(maxMemory);
		downloadQueue = new ImageDownloadQueue(this, threadCount);
	}

	private File fileFor(String link) {
		// The file name is the link's hashCode in hex, so a hash of 255 gives "ff". Links with
		// equal hashes share one file.
		String fileName = Integer.toHexString(link.hashCode());
		return new File(cacheDir, fileName);
	}

	private File createCacheDir(String path) {
		MeetApp meetApp = MeetApp.getInstance();
		File cacheDir = new File(meetApp.getCacheDir(), path);
		FileUtils.ensureDirectory(cacheDir);
		return cacheDir;
	}

	/**
	 * Returns -1 when the view has no position tag.
	 */
	private Integer positionOf(View view) {
		Object result = view.getTag(R.id.position_tag);
		return result instanceof Integer ? (Integer) result : Integer
				.valueOf(-1);
	}

	private void addSize(long fileSize) {
		cacheSize += fileSize;
	}

	private void writeFile(File cacheFile, byte[] bytes) {
		OutputStream cacheStream = null;
		try {
			cacheStream = new BufferedOutputStream(new FileOutputStream(
					cacheFile));
			cacheStream.write(bytes);
			cacheStream.flush();
		} catch (IOException e) {
		} finally {
			if (cacheStream != null) {
				try {
					cacheStream.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Reads up to file.length() bytes. On an early end of stream or an IOException the rest of the
	 * array stays zero, and the array is still returned.
	 */
	private byte[] readFile(File file) {
		InputStream is = null;
		byte[] buffer = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			buffer = new byte[(int) file.length()];
			int read = 0;
			while (read < buffer.length && (read != -1)) {
				int readed = is.read(buffer, read, buffer.length - read);
				if (readed != -1) {
					read += readed;
				} else {
					read = -1;
				}
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return buffer;
	}

	private void checkCacheSize() {
		// A size of 0 means the directory has not been counted yet, so it is summed on the first
		// write. Past the limit, the whole directory is deleted and recreated, not trimmed.
		if (cacheSize == 0) {
			for (File file : this.cacheDir.listFiles()) {
				cacheSize += file.length();
			}
		}
		// 10 MB
		if (cacheSize > 10485760L) {
			FileUtils.deleteRecursively(cacheDir);
			cacheDir = createCacheDir("Images");
			cacheSize = 0;
		}

	}

	public RecyclingBitmapDrawable get(String link) {
		return link == null ? null : memoryCache
				.get(link);
	}

	public void init() {
		cacheDir = createCacheDir("Images");
	}

	/**
	 * Loads the image for the link into the view. Shows it at once if it is
	 * in the memory cache, otherwise remembers the view and starts a download
	 * for the first request of the link.
	 */
	public void load(String link, View view, boolean animate) {
		RecyclingBitmapDrawable drawable = memoryCache
				.get(link);
		if (drawable != null) {
			UiUtils.setDrawable(view, drawable);
		} else {
			List<View> views = pendingViews.get(link);
			List<Integer> positions = pendingPositions.get(link);
			boolean add;
			boolean newLink;
			if (views == null) {
				views = new ArrayList<View>(2);
				pendingViews.put(link, views);
				positions = new ArrayList<Integer>(2);
				pendingPositions.put(link, positions);

				add = true;
				newLink = true;
			} else {
				// A view is listed only once per link. Its position is recorded at request time
				// for the check in onImageLoaded.
				add = !views.contains(view);
				newLink = false;
			}
			if (add) {
				views.add(view);
				positions.add(positionOf(view));
			}

			// a link already waiting for its download is not queued again
			if (newLink) {
				downloadQueue.enqueue(link, animate);
			}
		}
	}

	/**
	 * When the drawable is null and handleNull is set, the link is queued again and its waiting
	 * views stay registered; without handleNull they are dropped, so a later load tries again. On
	 * success, a waiting view gets the image only if its position tag still matches the one stored
	 * at request time, so a recycled row does not show another row's image.
	 */
	public void onImageLoaded(String link, RecyclingBitmapDrawable drawable,
			boolean animate, boolean handleNull) {
		if (drawable == null) {
			if (handleNull) {
				downloadQueue.enqueue(link, animate);
			} else {
				pendingViews.remove(link);
				pendingPositions.remove(link);
			}
		} else {
			memoryCache.put(link, drawable);
			List<View> imageViews = pendingViews.remove(link);
			List<Integer> positions = pendingPositions.remove(link);
			for (int i = 0; i < imageViews.size(); i++) {
				View imageView = imageViews.get(i);
				if (positions.get(i).equals(positionOf(imageView))) {
					UiUtils.setDrawable(imageView, drawable, animate);
				}
			}
		}
	}

	/**
	 * The size is checked before this write is counted, so the directory can pass the limit by one
	 * file until the next put.
	 */
	public synchronized void put(String imgUrl, byte[] imageBuffer) {
		checkCacheSize();
		File cacheFile = fileFor(imgUrl);
		writeFile(cacheFile, imageBuffer);
		addSize(imageBuffer.length);
	}

	/**
	 * Returns null when the file is missing or empty.
	 */
	public synchronized byte[] readBytes(String imgUrl) {
		byte[] buffer = null;
		File cacheFile = fileFor(imgUrl);
		if (cacheFile.exists() && cacheFile.length() > 0) {
			buffer = readFile(cacheFile);
		}
		return buffer;
	}

	public void clear() {
		memoryCache.evictAll();
	}

	/**
	 * Removes the image from memory and disk only; views still waiting for the link stay
	 * registered.
	 */
	public void remove(String link) {
		memoryCache.remove(link);
		fileFor(link).delete();
	}
}
