/*
 * Collects serialized DataField records in a growable byte array and writes them out in one call.
 */
package unnamed;

import java.io.OutputStream;

public final class RecordBuffer {

	private int capacity = 512; // initial capacity (bytes)
	public int count = 0; // number of bytes in this buffer
	private byte[] buffer = null;

	public RecordBuffer() {
		buffer = new byte[capacity];
		count = 0;
	}

	private void grow(final int minCapacity) {
		final byte[] oldbuffer = buffer;
		buffer = new byte[minCapacity];
		System.arraycopy(oldbuffer, 0, buffer, 0, count);
		capacity = minCapacity;
	}

	private synchronized void appendBytes(final byte[] b) {
		if (count + b.length > capacity)
			grow(count + b.length + 64); // offset
		System.arraycopy(b, 0, buffer, count, b.length);
		count += b.length;
	}

	public final void appendRecord(final DataField rec) {
		appendBytes(rec.toBytes());
	}

	public final synchronized void flushTo(final OutputStream output) throws Exception {

		output.write(buffer, 0, count);
		// Only the count resets; the capacity is kept.
		count = 0;
	}
}
