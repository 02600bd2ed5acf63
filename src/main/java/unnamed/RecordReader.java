/*
 * Decodes one typed record from a stream. A record is a 2-byte little-endian id, a type byte, a
 * 4-byte little-endian length, then the payload. By type, the payload becomes a Boolean, Byte,
 * Short, Integer, Long, String or byte array. Each read subtracts its byte count from the shared
 * bytesLeft counter. On failure the result is null, and an absent stream gives an empty DataField.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {

	public static int bytesLeft = 0;

	private RecordReader() {
	}

	/**
	 * Loops because read() may return fewer bytes than asked; returns -1 if the stream ends first.
	 */
	private static int readFully(final InputStream in, final byte[] b) throws IOException {
		int n = 0;
		int count;
		do {
			count = in.read(b, n, b.length - n);
			n += count;
		} while (count >= 0 && n < b.length);
		if (count < 0)
			return count;	//value for EOF returned
		else
			return b.length;	//success
	}

	public static DataField readRecord(final InputStream i) {

		final DataField input = new DataField();

		if (i == null) return input; // no stream: empty field

		try {
			final byte[] idBytes = new byte[2];
			int len;
			len = readFully(i, idBytes);
			bytesLeft = bytesLeft - len;

			// End of stream before the id means no more records, so bytesLeft is zeroed.
			if (len == -1) {
				bytesLeft = 0;
				return null;
			}
			// Little-endian: bytes 0x34, 0x12 give id 0x1234.
			input.id = (idBytes[0] & 0xff) | ((idBytes[1] & 0xff) << 8);

			final byte[] typeBytes = new byte[1];
			len = readFully(i, typeBytes);
			bytesLeft = bytesLeft - len;

			input.type = (typeBytes[0] & 0xff);
			//Get length
			final byte[] lengthBytes = new byte[4];

			len = readFully(i, lengthBytes);
			bytesLeft = bytesLeft - len;
			input.length = ((lengthBytes[0] & 0xff) | ((lengthBytes[1] & 0xff) << 8) |
					((lengthBytes[2] & 0xff) << 16) | ((lengthBytes[3] & 0xff) << 24));

			// Fixed-size types must declare their exact size; others are capped at 512 KiB. A
			// negative length passes the cap, but the allocation below then throws, and the outer
			// catch returns null.
			switch (input.type) {
			case 1: // Boolean
				if (input.length != 1) return null;
				break;

			case 2: // Byte
				if (input.length != 1) return null;
				break;

			case 3: // Short
				if (input.length != 2) return null;
				break;

			case 4: // Integer
				if (input.length != 4) return null;
				break;

			case 5: // Long
				if (input.length != 8) return null;
				break;
			default:
				if (input.length > 512 * 1024) {
					return null;
				}

			}

			final byte[] buff = new byte[input.length];

			len = readFully(i, buff);
			bytesLeft = bytesLeft - len;

			switch (input.type) {
			case 1: // Boolean
				// Only the byte 0x01 reads as true.
				input.value = buff[0] == (byte) 0x01 ? new Boolean(true) : new Boolean(
						false);
				break;

			case 2: // Byte
				input.value = new Byte(buff[0]);
				break;

			case 3: // Short
				input.value = new Short((short) ((buff[0] & 0xff) |
						((buff[1] & 0xff) << 8)));
				break;

			case 4: // Integer
				input.value = new Integer((buff[0] & 0xff) | ((buff[1] & 0xff) << 8) |
						((buff[2] & 0xff) << 16) | ((buff[3] & 0xff) << 24));
				break;

			case 5: // Long
				long temp = buff[0] & 0xff;
				for (int j = 1; j < 8; j++) {
					temp |= (buff[j] & 0xffL) << j * 8;
				}
				input.value = new Long(temp);
				break;

			case 6: // String
				try {
					input.value = DataUtils.fromBytes(buff);
				} catch (IOException e) {
					System.out.println("Array->string" + e.toString());
					e.printStackTrace();
					return null;
				}
				break;

			case 7: // Bytes[]
				input.value = buff;
				break;

			// Types 8 and above return null only after their payload has been consumed.
			default:
				return null; // unknown type
			}

			return input;

		} catch (Exception e) {
			return null; // record could not be read correctly
		}
	}
}
