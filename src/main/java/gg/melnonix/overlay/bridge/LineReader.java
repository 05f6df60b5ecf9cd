package gg.melnonix.overlay.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Newline framing: {@link #readLine} returns one frame - trailing newline spent,
 * one trailing {@code \r} dropped - or null at end of stream. The size cap turns
 * a misbehaving peer into an error, not an unbounded allocation.
 */
final class LineReader {
	private final InputStream in;
	private final int maxBytes;
	private final byte[] buffer = new byte[8192];
	private final ByteArrayOutputStream line = new ByteArrayOutputStream(512);
	private int pos;
	private int len;

	LineReader(InputStream in, int maxBytes) {
		this.in = in;
		this.maxBytes = maxBytes;
	}

	String readLine() throws IOException {
		line.reset();
		while (true) {
			if (pos == len) {
				// A read of 0 or -1 ends the stream; a partial unterminated frame is dropped.
				len = in.read(buffer);
				pos = 0;
				if (len <= 0) {
					len = 0;
					return null;
				}
			}

			int start = pos;
			while (pos < len && buffer[pos] != '\n') {
				pos++;
			}

			int chunk = pos - start;
			// Checked before writing, so the cap counts frame content without the newline; a
			// trailing \r still counts.
			if (line.size() + chunk > maxBytes) {
				throw new IOException("frame longer than " + maxBytes + " bytes");
			}

			line.write(buffer, start, chunk);
			// A newline was found; step past it so the next call starts after it.
			if (pos < len) {
				pos++;
				break;
			}
		}

		int size = line.size();
		byte[] bytes = line.toByteArray();
		if (size > 0 && bytes[size - 1] == '\r') {
			size--;
		}

		// Malformed UTF-8 is replaced, not rejected.
		return new String(bytes, 0, size, StandardCharsets.UTF_8);
	}
}
