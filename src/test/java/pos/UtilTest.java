/*
 * Checks util's static helpers: hex formatting, counting TLV items, and parsing a card-swipe block
 * whose fields are read back through getters that keep the result of the last parse. cat joins
 * arrays, fill repeats one byte value, and msrBlock wraps a body in the DF EE 23 framing with
 * zeroed LRC and checksum. Because the getters keep state between calls, each test parses before
 * it reads, and one test checks that a failed parse clears what the last good one stored.
 */
package pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pos.Hex.bytes;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class UtilTest {
	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private static byte[] fill(int n, int value) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** A DF EE 23 block: STX, the body's length low byte first, the body, LRC, checksum, ETX. */
	private static byte[] msrBlock(byte[] body) {
		// The byte after 0x81 counts the body plus six framing bytes (STX, two length bytes, LRC,
		// checksum, ETX), so a 12-byte body gives 18. It is a single byte, so bodies must stay
		// under 250 bytes.
		return cat(bytes("DF EE 23"), new byte[] { (byte) 0x81, (byte) (body.length + 6), 0x02,
				(byte) body.length, (byte) (body.length >> 8) }, body, bytes("00 00 03"));
	}

	@Test
	public void bytesToHexStringSpacesBytesAndBreaksAfterForty() {
		assertEquals("0a ff ", util.bytesToHexString(bytes("0A FF")));
		assertNull(util.bytesToHexString(null));
		assertEquals("00 ".repeat(40) + "\r\n00 ", util.bytesToHexString(new byte[41]));
	}

	@Test
	public void tlvCountWalksOneAndMultiByteTags() {
		// Two-byte tag 9F 02 with six value bytes, one-byte tag 9C, three-byte tag DF EE 10: three
		// items in 17 bytes.
		byte[] tlv = bytes("9F 02 06 00 00 00 00 01 00 9C 01 00 DF EE 10 01 05");
		assertEquals(3, util.TLV_getCount(tlv, tlv.length));
		// 9C declares one value byte that the buffer lacks, so the item is not counted.
		assertEquals(0, util.TLV_getCount(bytes("9C 01"), 2));
	}

	@Test
	public void tlvCountReadsLongFormLengthsAsUnsigned() {
		// 81 90 is a one-byte long-form length of 144, which would be negative if read as a signed
		// byte.
		byte[] oneByte = cat(bytes("9F 46 81 90"), new byte[144], bytes("9C 01 00"));
		assertEquals(2, util.TLV_getCount(oneByte, oneByte.length));
		byte[] twoBytes = cat(bytes("DF EE 10 82 00 80"), new byte[128], bytes("9C 01 00"));
		assertEquals(2, util.TLV_getCount(twoBytes, twoBytes.length));
	}

	@Test
	public void parsesMaskedAndEightBytePaddedEncryptedTracks() {
		// Track lengths 10 and 17 (0A and 11 in the body) become 16 and 24 encrypted bytes for
		// type 1, the next multiples of eight.
		byte[] mask1 = fill(10, 0x31), mask2 = fill(17, 0x32), enc1 = fill(16, 0xE1), enc2 = fill(24, 0xE2);
		byte[] hash1 = fill(20, 0xA1), hash2 = fill(20, 0xA2), serial = fill(10, 0x53), ksn = fill(10, 0x4B);
		byte[] msr = cat(bytes("01 02"), msrBlock(cat(bytes("80 3F 0A 11 00 83 9B"), mask1, mask2, enc1,
				enc2, hash1, hash2, serial, ksn)));
		assertTrue(util.parseMSRData(msr, msr.length));
		assertEquals(1, util.getEncryptionType());
		assertArrayEquals(mask1, util.getMaskTrack1());
		assertArrayEquals(mask2, util.getMaskTrack2());
		assertNull(util.getTrack3Data());
		assertArrayEquals(enc1, util.getEncryptionTrack1());
		assertArrayEquals(enc2, util.getEncryptionTrack2());
		assertArrayEquals(hash1, util.getHash1());
		assertArrayEquals(hash2, util.getHash2());
		assertEquals("53 ".repeat(10), util.getSerialNumber());
		assertArrayEquals(ksn, util.getKSN());
	}

	@Test
	public void padsEncryptedTracksToSixteenBytesForTypeTwo() {
		// The same lengths 10 and 17 become 16 and 32 for type 2, which are multiples of sixteen.
		byte[] enc1 = fill(16, 0xE1), enc2 = fill(32, 0xE2);
		byte[] msr = msrBlock(cat(bytes("80 3F 0A 11 00 10 03"), enc1, enc2));
		assertTrue(util.parseMSRData(msr, msr.length));
		assertEquals(2, util.getEncryptionType());
		assertArrayEquals(enc1, util.getEncryptionTrack1());
		assertArrayEquals(enc2, util.getEncryptionTrack2());
		assertNull(util.getMaskTrack1());
		assertNull(util.getKSN());
		assertEquals("", util.getSerialNumber());
	}

	@Test
	public void rejectsBlocksCutShortAndClearsTheLastCard() {
		byte[] good = msrBlock(cat(bytes("80 3F 0A 00 00 01 00"), fill(10, 0x31)));
		assertTrue(util.parseMSRData(good, good.length));
		assertEquals((byte) 0x80, util.getCardType());
		// Dropping the last track byte, the LRC, the checksum and the ETX makes the parse fail.
		// The failure also clears the card type and tracks left by the good parse.
		byte[] cut = Arrays.copyOf(good, good.length - 4);
		assertFalse(util.parseMSRData(cut, cut.length));
		assertNull(util.getMaskTrack1());
		assertEquals(0, util.getCardType());
		byte[] ksnMissing = msrBlock(bytes("80 3F 00 00 00 00 80 4B 4B"));
		assertFalse(util.parseMSRData(ksnMissing, ksnMissing.length));
		assertFalse(util.parseMSRData(bytes("DF EE 24 00 00"), 5));
	}

	@Test
	public void readsTracksAfterTheOptionalKsnAndResponseCodeTlvs() {
		// The short-form length 0x14 = 20 is the 14-byte body (0E 00, low byte first) plus six.
		// The body holds seven field bytes, then track 1 (3 bytes) and track 2 (4 bytes).
		byte[] block = cat(bytes("DF EE 23 14 02 0E 00 80 3F 03 04 00 03 03"), bytes("25 42 31"),
				bytes("3B 34 35 3D"), bytes("00 00 03"));
		// Before the block come a single leading byte, an FF EE 12 TLV of ten KSN bytes and a DF
		// EE 25 TLV of two bytes, which both track readers step over.
		byte[] tlv = cat(bytes("01 FF EE 12 0A"), fill(10, 0x4B), bytes("DF EE 25 02 00 00"), block);
		assertArrayEquals(bytes("25 42 31"), util.getMSRDataTrack1(tlv, tlv.length));
		assertArrayEquals(bytes("3B 34 35 3D"), util.getMSRDataTrack2(tlv, tlv.length));
		byte[] cut = Arrays.copyOf(tlv, tlv.length - 3);
		assertNull(util.getMSRDataTrack1(cut, cut.length));
		assertNull(util.getMSRDataTrack2(cut, cut.length));
		assertNull(util.getMSRDataTrack1(bytes("01"), 1));
	}
}
