package com.alrilia.talktome.cloud.tts;

/**
 * One row of the speech cache: the request key, the path of the audio file and its size.
 */
public class CacheEntry {

	private String url;

	private String path;

	private int size;

	public CacheEntry(String url, String path, int size) {
		this.url = url;
		this.path = path;
		this.size = size;
	}

	public String getPath() {
		return path;
	}
}
