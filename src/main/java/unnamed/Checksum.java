/*
 * Helpers for a 16-bit checksum and a character rotation.
 */
package unnamed;

public final class Checksum {

	/**
	 * Bitwise CRC from 0xFFFF, shifting right with polynomial 0xA001; each byte is sign-extended
	 * before the XOR.
	 */
	public final static int crc16(final byte[] data) {
		int crc = 0xffff;
		final int poly = 0xa001;
		for (int i = 0; i < data.length; i++) {
			crc = (crc ^ data[i]);
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x01) == 0x01)
					crc = (crc >>> 1) ^ poly;
				else
					crc = (crc >>> 1);
			}
		}

		return crc & 0xffff;
	}

	public static String shiftChars(final String s) {
		final StringBuffer resultBuff = new StringBuffer();
		for (int i = 0; i < s.length(); ++i) {
			char tempChar = s.charAt(i);
			// Characters other than space move 47 places within '!'..'~': 'A' becomes 'p', and
			// rotating twice restores the text.
			if (tempChar != ' ') {
				// shift char
				tempChar += 47;
				if (tempChar > '~')
					tempChar -= 94;
			}
			resultBuff.append(tempChar);
		}
		return resultBuff.toString();
	}
}
