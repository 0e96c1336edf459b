/*
 * Throttles image downloads. enqueue puts a task on the pending queue and tries to start it.
 * finish, called from each task's onPostExecute, frees a slot, starts the next waiting task and
 * then hands the drawable to the cache. activeCount counts tasks started but not yet finished.
 */
package com.talbevan.net;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.ImageCache;
import com.talbevan.meet4u.UiUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs at most maxConcurrent downloads at once. The rest wait in the order they were enqueued.
 */
public class ImageDownloadQueue {
	
	private final ImageCache cache;

	private final int maxConcurrent;
	
	private int activeCount;
	
	private final ConcurrentLinkedQueue<ImageDownloadTask> pending = new ConcurrentLinkedQueue<ImageDownloadTask>();
	
	public ImageDownloadQueue(ImageCache cache, int maxConcurrent) {
		this.cache = cache;
		this.maxConcurrent = maxConcurrent;
    }
	
	/**
	 * Starts at most one download per call. It is called once per enqueue and once per finish.
	 */
	private void startNext() {
		// Example with maxConcurrent 2: enqueuing A, B and C starts A and B, while C stays in
		// pending. When A finishes, activeCount drops to 1 and C starts.
		if (activeCount < maxConcurrent) {
			ImageDownloadTask download = pending.poll();
			if (download != null) {
				UiUtils.executeTask(download, new Void[0]);
				activeCount++;
			}
		}
	}
	
	public void finish(ImageDownloadTask download, RecyclingBitmapDrawable drawable, boolean retry) {
		String key = download.getKey();
		// The slot is freed and the next download started before the result is cached.
		activeCount--;
		startNext();
		cache.onImageLoaded(key, drawable, download.isAnimate(), retry);
	}
	
	public void enqueue(String url, boolean animate) {
		// Each task holds this queue so that its onPostExecute can report back through finish.
		ImageDownloadTask download = new ImageDownloadTask(this, url);
		download.setAnimate(animate);
		pending.add(download);
		startNext();
	}
}
