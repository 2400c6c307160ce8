package zallatia.pos;

/**
 * One frame of the reader's protocol, the same layout both ways: a 10-byte header (ViVOtech2 and
 * a zero byte), the command at byte 10, the sub-command (command frame) or status (response frame)
 * at byte 11, the data length at bytes 12-13 high byte first, the data, then a CRC-16 over every
 * byte before it, low byte first.
 */
public class VivoProtocol2 {
	private static final byte[] HEADER = { 'V', 'i', 'V', 'O', 't', 'e', 'c', 'h', '2', 0 };

	private byte[] rawData;

	private VivoProtocol2(byte[] rawData) {
		this.rawData = rawData;
	}

	/**
	 * A null data means a frame with no data.
	 */
	public static VivoProtocol2 BuildCommand(byte command, byte subCommand, byte[] data) {
		int len = (data == null) ? 0 : data.length;
		byte[] frame = new byte[16 + len];
		System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
		frame[10] = command;
		frame[11] = subCommand;
		frame[12] = (byte) (len >> 8);
		frame[13] = (byte) len;
		if (len > 0) {
			System.arraycopy(data, 0, frame, 14, len);
		}
		int crc = crc16(frame, 0, 14 + len);
		frame[14 + len] = (byte) crc;
		frame[15 + len] = (byte) (crc >> 8);
		return new VivoProtocol2(frame);
	}

	/**
	 * The whole frame, header to CRC.
	 */
	public byte[] GetRawData() {
		return rawData;
	}

	/**
	 * Byte 11 of a response frame, 0 to 255.
	 */
	public int GetStatus() {
		return rawData[11] & 0xFF;
	}

	/**
	 * Finds the first header in buf and returns the frame it starts; bytes past the frame's
	 * declared end are ignored. Null when no header is found, when buf ends before the declared
	 * frame does, or when the CRC does not match.
	 */
	public static VivoProtocol2 ScanResponse(byte[] buf) {
		if (buf == null) {
			return null;
		}
		for (int start = 0; start + 14 <= buf.length; start++) {
			if (!isHeaderAt(buf, start)) {
				continue;
			}
			int len = ((buf[start + 12] & 0xFF) << 8) + (buf[start + 13] & 0xFF);
			if (start + 16 + len > buf.length) {
				return null;
			}
			int crc = crc16(buf, start, 14 + len);
			if ((buf[start + 14 + len] & 0xFF) != (crc & 0xFF)
					|| (buf[start + 15 + len] & 0xFF) != (crc >> 8)) {
				return null;
			}
			byte[] frame = new byte[16 + len];
			System.arraycopy(buf, start, frame, 0, frame.length);
			return new VivoProtocol2(frame);
		}
		return null;
	}

	private static boolean isHeaderAt(byte[] buf, int start) {
		for (int i = 0; i < HEADER.length; i++) {
			if (buf[start + i] != HEADER[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CRC-16 with polynomial 0x1021 and initial value 0xFFFF, not reflected, no final xor.
	 */
	private static int crc16(byte[] buf, int offset, int count) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + count; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
		}
		return crc & 0xFFFF;
	}
}
