/*
 * Drives VivoDevice against the reader named "reader": opening and closing, logging, plain
 * command-response calls, and contact transactions whose frames reach the registered handler while
 * bThreadRun is true. Each test gets a fresh device that is closed afterwards, and data() cuts a
 * response down to its data. Handlers block on latches or flags so that a test can act while a
 * frame is still being handled.
 */
package zallatia.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pos.Hex.bytes;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import pos.LCDControlData;
import pos.util;

/**
 * Runs against the stand-in reader of stubs/ and the test posconfig.json.
 */
public class VivoDeviceTest {
	private final VivoDevice dev = new VivoDevice();

	@After
	public void close() {
		dev.Close();
	}

	static byte[] data(VivoProtocol2 response) {
		byte[] raw = response.GetRawData();
		// Bytes 0-13 hold the header, command, status and length, and the last two bytes are the
		// CRC.
		return Arrays.copyOfRange(raw, 14, raw.length - 2);
	}

	private String openError(String name) {
		return assertThrows(VivoDeviceException.class, () -> dev.Open(name)).getMessage();
	}

	private VivoProtocol2 startTransaction(String amount) throws VivoDeviceException {
		return dev.Contact_Start_Transaction(false, 30, 30, new BigDecimal(amount), BigDecimal.ZERO, (byte) 0,
				new byte[0]);
	}

	@Test
	public void opensAndClosesTheConfiguredReader() throws Exception {
		dev.Open("reader");
		assertTrue(dev.IsOpened());
		assertEquals("Device is already opened", openError("reader"));
		dev.Close();
		assertFalse(dev.IsOpened());
		assertEquals("Device is not opened", assertThrows(VivoDeviceException.class, dev::Ping).getMessage());
	}

	@Test
	public void openSetsUpTheLoggerOnTheLogFile() throws Exception {
		dev.Open("reader");
		Logger logger = VivoDevice.GetLogger();
		assertEquals("reader", logger.getName());
		assertTrue(Arrays.stream(logger.getHandlers()).anyMatch(h -> h instanceof FileHandler));
		assertTrue(new File("test_pos.log").exists());
	}

	@Test
	public void openRejectsUnknownNamesAbsentReadersAndOtherInterfaces() {
		// "missing" is not in the config, "absent" names a reader that cannot be opened, and
		// "serial" names another interface. None of them leaves the device open.
		assertEquals("Config file failure", openError("missing"));
		assertEquals("Open: Fail to open device", openError("absent"));
		assertEquals("Configuration error", openError("serial"));
		assertFalse(dev.IsOpened());
	}

	@Test
	public void answersCommandsIncludingFramesOverSeveralReports() throws Exception {
		dev.Open("reader");
		VivoProtocol2 ping = dev.Ping();
		assertEquals(StatusCode.EOK, ping.GetStatus());
		// The response repeats the ping command 0x18 at byte 10.
		assertEquals(0x18, ping.GetRawData()[10]);
		// 300 data bytes make a 316-byte frame that spans several reports, and they must come back
		// in order.
		byte[] big = new byte[300];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		assertArrayEquals(big, data(dev.Exchange_Contactless_Data(big)));
	}

	@Test
	public void readsBackTheSerialNumberItSet() throws Exception {
		dev.Open("reader");
		assertEquals(StatusCode.EOK, dev.Set_Serial_Number("0123456789".getBytes()).GetStatus());
		assertArrayEquals("0123456789".getBytes(), data(dev.Get_Serial_Number()));
	}

	@Test
	public void contactTransactionHandsDisplayThenFinalDataToTheHandler() throws Exception {
		List<LCDControlData> received = new CopyOnWriteArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		// The handler blocks the reading thread until release, so the transaction is still running
		// when the second start is tried.
		dev.registerDataHandler(ld -> {
			received.add(ld);
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		dev.Open("reader");
		// 0x63 is the "OK and Have Next Command" status.
		assertEquals(0x63, startTransaction("1.50").GetStatus());
		assertThrows(VivoDeviceException.class, () -> startTransaction("1.00"));
		release.countDown();
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for the reading thread to finish.
		while (dev.bThreadRun && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(2, received.size());
		LCDControlData display = received.get(0);
		assertFalse(display.isTranDataResult);
		assertEquals(3, display.DisplayMode);
		// Bytes 8-16 of the message hold tag 9F 02 with the amount 1.50 as twelve digits,
		// 000000000150, two digits per byte.
		assertArrayEquals(bytes("9F 02 06 00 00 00 00 01 50"), Arrays.copyOfRange(display.Message, 8, 17));
		assertTrue(received.get(1).isTranDataResult);
		// The final transaction data repeats the bytes of the display message.
		assertArrayEquals(display.Message, received.get(1).arrTranData);
		// 10000000000.00 has thirteen digits, one more than fits, so the call returns null instead
		// of a frame.
		assertNull(startTransaction("10000000000.00"));
	}

	@Test
	public void cancellingAContactTransactionPassesNoFrameAgain() throws Exception {
		List<LCDControlData> received = new CopyOnWriteArrayList<>();
		CountDownLatch first = new CountDownLatch(1);
		// The handler holds the reading thread until bCancel turns true. The count taken when
		// Cancel_Transaction_Command returns therefore shows that no later frame reached it.
		dev.registerDataHandler(ld -> {
			received.add(ld);
			first.countDown();
			long deadline = System.currentTimeMillis() + 5000;
			while (!dev.bCancel && System.currentTimeMillis() < deadline) {
				Thread.onSpinWait();
			}
		});
		dev.Open("reader");
		assertEquals(0x63, startTransaction("1.50").GetStatus());
		assertTrue(first.await(5, TimeUnit.SECONDS));
		dev.Cancel_Transaction_Command();
		assertEquals(1, received.size());
	}

	@Test
	public void activateThatSeesNoCardLeavesTheDeviceFreeToStartAgain() throws Exception {
		VivoDevice noCard = new VivoDevice() {
			@Override
			public byte[] DirectRead(int timeout) throws VivoDeviceException {
				throw new VivoDeviceException("IO Error : read with code -7");
			}
		};
		noCard.Open("reader");
		try {
			assertThrows(VivoDeviceException.class, () -> noCard.Activate_Transaction_Command(0, bytes("9C 01 00")));
			// After the failure bThreadRun is false, so a new transaction can start.
			assertFalse(noCard.bThreadRun);
		} finally {
			// The @After method closes only dev, so this device is closed here.
			noCard.Close();
		}
	}

	@Test
	public void activatesTransactionsAndCountsTerminalDataTags() throws Exception {
		dev.Open("reader");
		// The reply echoes the sent data: the timeout byte 05 followed by the TLV.
		assertArrayEquals(bytes("05 9C 01 00"), data(dev.Activate_Transaction_Command(5, bytes("9C 01 00"))));
		assertFalse(dev.bThreadRun);
		byte[] tlv = bytes("9F 02 06 00 00 00 00 01 50 9C 01 00 5F 2A 02 08 40");
		byte[] sent = data(dev.Contact_Set_Terminal_Data(tlv));
		// The data sent starts with the tag count, 3, low byte first, then the TLV unchanged. The
		// three tags are 9F 02, 9C and 5F 2A.
		assertArrayEquals(bytes("03 00"), Arrays.copyOf(sent, 2));
		assertArrayEquals(tlv, Arrays.copyOfRange(sent, 2, sent.length));
	}

	@Test
	public void logsPingFramesButNotCardCommands() throws Exception {
		dev.Open("reader");
		dev.Ping();
		dev.Get_Transaction_Result();
		String log = new String(Files.readAllBytes(
				Paths.get(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_test_pos.log")));
		assertTrue(log.contains("OUT: " + util.bytesToHexString(VivoProtocol2.BuildCommand((byte) 0x18, (byte) 0x01, null).GetRawData())));
		assertTrue(log.contains("IN: " + util.bytesToHexString(VivoProtocol2.BuildCommand((byte) 0x18, (byte) 0x00, null).GetRawData())));
		// Each pattern is the header's last two bytes (32 00) followed by a command and a
		// sub-command or status. So no frame of command 03 with 40 or 00 may appear in the log.
		assertFalse(log.contains("32 00 03 40"));
		assertFalse(log.contains("32 00 03 00"));
	}
}
