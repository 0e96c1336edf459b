package com.talbevan.meet4u;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a cached file's name to its key, persisted in "meta_cachedFiles" in the app storage dir.
 * The file is read once, on the first matches call, and rewritten in full on every put.
 */
public class FileStringCache {
	private final Map<String, String> cache = new HashMap<String, String>();	
	
	private boolean loaded = false;
	
	// file format: entry count as a short, then key/value pairs as UTF strings
	private void loadFromFile() {
		final File dir = MeetApp.getInstance().getPermanentDir();
		// Without a storage dir nothing is loaded, and the cache lives only in memory.
		if(dir == null) {
			return;
		}
		final File cacheFile = new File(dir, "meta_cachedFiles");
		if(!cacheFile.exists()) {
			return;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(cacheFile));
			final int count = in.readShort();
			// A truncated file ends the loop with an IOException, and the entries read so far are
			// kept.
			for(int i = 0; i < count; i++) {
				final String key = in.readUTF();
				final String value = in.readUTF();
				cache.put(key, value);
			}
		} catch (IOException e) {
			Log.e("MeetApp", "Exception", e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}		
	}

	private void saveToFile() {
		final File dir = MeetApp.getInstance().getPermanentDir();
		if(dir == null) {
			return;
		}
		final File cacheFile = new File(dir, "meta_cachedFiles");			
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new FileOutputStream(cacheFile));
				out.writeShort(cache.size());
				for(Map.Entry<String, String> entry : cache.entrySet()) {
					out.writeUTF(entry.getKey());
					out.writeUTF(entry.getValue());
				}
			} catch (IOException e) {
				Log.e("MeetApp", "Exception", e);
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {

					}
				}
			}		

	}	
	
	public synchronized boolean matches(String name, String key) {
		if(!loaded) {
			loadFromFile();
			// Set even when the file is missing or unreadable, so the load is attempted only once.
			loaded = true;
		}
		String cacheValue = cache.get(name);
		if(cacheValue == null) {
			return false;
		}
		return cacheValue.equals(key);
	}
	
	public synchronized void put(String name, String key) {
		cache.put(name, key);
		saveToFile();
	}
}
