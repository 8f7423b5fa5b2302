/*
 * Reads a whole stream into a String and closes streams while ignoring errors.
 */
package com.zenletia.sdk.base.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
	/**
	 * The stream is read to its end but not closed, so the caller still owns it.
	 */
	public String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Decoding only after every byte is collected keeps a UTF-8 character intact when it is
		// split across two 4096-byte reads.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				// A failure on close is dropped, and a null argument is skipped.
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}
