/*
 * Wraps an HTTP entity so its content is read through a GZIPInputStream; HttpSession installs it
 * on gzip-encoded replies.
 */
package com.talbevan.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipEntity extends HttpEntityWrapper {
	public GzipEntity(final HttpEntity entity) {
		super(entity);
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new GZIPInputStream(wrappedEntity.getContent());
	}

	/**
	 * -1 marks the length as unknown, since the decompressed size differs from the wrapped
	 * entity's length.
	 */
	@Override
	public long getContentLength() {
		return -1;
	}
}
