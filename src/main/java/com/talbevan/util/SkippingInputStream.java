package com.talbevan.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decorator {@code InputStream} that ensures a non-zero
 * number of bytes have been skipped unless the end of the stream
 * has been reached.
 * 
 * {@link #skip(long)}
 */
public class SkippingInputStream extends FilterInputStream {

	public SkippingInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * Guarantee skipping a nonzero number of bytes unless the end-of-file has been reached. Byte at the next position
	 * will be consumed.
	 * 
	 * @param n maximum number of bytes to skip.
	 */
	@Override
	public long skip(final long n) throws IOException {
		// Returns less than n only at end of stream. Zero or negative n returns 0.
		long total = 0;
		long count = 0;
		while (total < n) {
			count = in.skip(n - total);
			// When the wrapped stream skips nothing, one byte is read to tell end of stream from a
			// stalled skip. That byte counts as skipped.
			if (count == 0) {
				if (read() < 0) {
					break;
				} else {
					count = 1;
				}
			}
			total += count;
		}
		return total;
	}
}
