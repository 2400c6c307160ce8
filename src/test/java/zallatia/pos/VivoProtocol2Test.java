/*
 * Checks VivoProtocol2 frames byte for byte: building them with and without data, and ScanResponse
 * finding a frame in padded input while refusing one without a header, one cut short or one with a
 * wrong CRC.
 */
package zallatia.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pos.Hex.bytes;

import java.util.Arrays;

import org.junit.Test;

public class VivoProtocol2Test {
	private static final String PING = "56 69 56 4F 74 65 63 68 32 00 18 01 00 00 B3 CD";
	/**
	 * 14 bytes of header, command 12, sub-command 02 and length 00 03, then three data bytes, then
	 * the CRC as 1E B0, low byte first: 19 bytes in all.
	 */
	private static final String WITH_DATA = "56 69 56 4F 74 65 63 68 32 00 12 02 00 03 41 42 43 1E B0";

	@Test
	public void buildsFramesWithAndWithoutData() {
		assertArrayEquals(bytes(PING), VivoProtocol2.BuildCommand((byte) 0x18, (byte) 0x01, null).GetRawData());
		assertArrayEquals(bytes(WITH_DATA),
				VivoProtocol2.BuildCommand((byte) 0x12, (byte) 0x02, bytes("41 42 43")).GetRawData());
	}

	@Test
	public void scanResponseIgnoresReportPadding() {
		byte[] padded = Arrays.copyOf(bytes(WITH_DATA), 63);
		VivoProtocol2 r = VivoProtocol2.ScanResponse(padded);
		assertArrayEquals(bytes(WITH_DATA), r.GetRawData());
		assertEquals(0x02, r.GetStatus());
		// Status 0xFF comes back as 255, not -1.
		assertEquals(0xFF, VivoProtocol2.ScanResponse(
				VivoProtocol2.BuildCommand((byte) 0x60, (byte) 0xFF, null).GetRawData()).GetStatus());
	}

	@Test
	public void scanResponseRejectsMissingHeaderShortBufferAndBadCrc() {
		byte[] noHeader = bytes(PING);
		noHeader[1] = 'I';
		assertNull(VivoProtocol2.ScanResponse(noHeader));
		// Keeping 18 of the 19 bytes leaves the CRC incomplete.
		assertNull(VivoProtocol2.ScanResponse(Arrays.copyOf(bytes(WITH_DATA), 18)));
		byte[] badCrc = bytes(WITH_DATA);
		// Changing data byte 15 breaks the CRC match.
		badCrc[15] = 'X';
		assertNull(VivoProtocol2.ScanResponse(badCrc));
	}
}
