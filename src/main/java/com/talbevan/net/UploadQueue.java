package com.talbevan.net;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.ImageCache;
import com.talbevan.meet4u.UiUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs at most maxConcurrent uploads at once. The rest wait in the order they were enqueued.
 */
public class UploadQueue {
	
	private final ImageCache cache;

	private final int maxConcurrent;
	
	private int activeCount;
	
	private final ConcurrentLinkedQueue<PendingUpload> pending = new ConcurrentLinkedQueue<PendingUpload>();
	
	public UploadQueue(ImageCache cache, int maxConcurrent) {
		this.cache = cache;
		this.maxConcurrent = maxConcurrent;
    }
	
	/**
	 * Starts at most one upload per call. It is called once per enqueue and once per finish.
	 */
	private void startNext() {
		if (activeCount < maxConcurrent) {
			PendingUpload upload = pending.poll();
			if (upload != null) {
				UiUtils.executeTask(upload, new Void[0]);
				activeCount++;
			}
		}
	}
	
	public void finish(PendingUpload upload, RecyclingBitmapDrawable original, boolean isProtected) {
		String key = upload.getKey();
		// The slot is freed and the next upload started before the result is cached.
		activeCount--;
		startNext();
		cache.onImageLoaded(key, original, upload.getResult(), isProtected);
	}
	
	public void enqueue(String path, boolean full) {
		PendingUpload upload = new PendingUpload(this, path);
		upload.setFull(full);
		pending.add(upload);
		startNext();
	}
}
