/*
 * Checks how TranDataThread turns a received frame into LCDControlData, and that its reading loop
 * stays paced when every read fails. Frames come from BuildCommand, whose sub-command byte sits
 * where a response carries its status.
 */
package zallatia.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pos.Hex.bytes;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import pos.LCDControlData;

public class TranDataThreadTest {
	private final TranDataThread thread = new TranDataThread(new VivoDevice());

	private LCDControlData translate(int command, int status, String data) {
		return thread.TranslateControlData(
				VivoProtocol2.BuildCommand((byte) command, (byte) status, bytes(data)).GetRawData());
	}

	@Test
	public void translatesDisplayClearScreenAndTransactionFrames() {
		// Mode 03 is followed by timeout, language and message, each with a two-byte length, low
		// byte first: 01 00 gives the one byte 1E, and 02 00 gives two bytes.
		LCDControlData display = translate(0x61, 0x01, "03 01 00 1E 02 00 45 4E 02 00 48 49 00 00");
		assertFalse(display.isTranDataResult);
		assertEquals("Display without key input", display.DisplayModeValue);
		assertArrayEquals(bytes("1E"), display.TimeoutValue);
		assertArrayEquals(bytes("45 4E"), display.Language);
		assertArrayEquals(bytes("48 49"), display.Message);
		// Mode 10 needs no further fields.
		assertEquals("Clear Screen", translate(0x61, 0x01, "10").DisplayModeValue);
		LCDControlData result = translate(0x60, 0x00, "9F 02 06");
		assertTrue(result.isTranDataResult);
		assertArrayEquals(bytes("9F 02 06"), result.arrTranData);
	}

	@Test
	public void waitsBetweenReadsThatFailAtOnce() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		VivoDevice unplugged = new VivoDevice() {
			@Override
			protected void onRead(byte[] dataRead, int len) {
				reads.incrementAndGet();
			}
		};
		TranDataThread reader = new TranDataThread(unplugged);
		reader.start();
		// Ten or fewer reads in one second means the loop waits at least 100 ms per failed read on
		// average.
		Thread.sleep(1000);
		unplugged.bThreadRun = false;
		reader.join(1000);
		assertFalse(reader.isAlive());
		assertTrue(reads.get() <= 10);
	}

	@Test
	public void rejectsLengthsPastTheDataAndOtherCommands() {
		// Message length 09 00 claims nine bytes where only two remain, so the frame gives null.
		assertNull(translate(0x61, 0x01, "03 00 00 00 00 09 00 48 49"));
		assertNull(translate(0x62, 0x00, "01"));
	}
}
