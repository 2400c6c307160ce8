/*
 * Runs firmware scripts through Bootloader.Update against the device opened as "reader". Since the
 * reader echoes what was sent, a WAIT passes only when it names the data of the SEND just before
 * it. Each script is written to a temporary file. The device subclass counts Reopen calls and
 * still reopens.
 */
package zallatia.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zallatia.pos.Bootloader.FirmwareUpgradeErrorType;

/**
 * Runs firmware scripts against the stand-in reader, which queues a script's SEND back as its
 * next IN report.
 */
public class BootloaderTest {
	/**
	 * 64 bytes each, written as 128 hex digits.
	 */
	private static final String A = "A1".repeat(64);
	private static final String B = "B2".repeat(64);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int reopens;
	private final VivoDevice dev = new VivoDevice() {
		@Override
		protected void Reopen() throws VivoDeviceException {
			reopens++;
			super.Reopen();
		}
	};

	@After
	public void close() {
		dev.Close();
	}

	private String script(String... lines) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	@Test
	public void runsAScriptReportingProgress() throws Exception {
		dev.Open("reader");
		Bootloader b = new Bootloader(dev);
		List<int[]> progress = new ArrayList<>();
		b.AddProgressListener((n, p) -> progress.add(new int[] { n, p }));
		// A six-line script with a 10 ms sleep runs to its end, and Update returns 0.
		assertEquals(0, b.Update(script("<START", "SEND:" + A, "WAIT:" + A, "SLEEP:10", "SEND:" + B, "END>")));
		// The run reopens the device once and leaves it open.
		assertEquals(1, reopens);
		assertTrue(dev.IsOpened());
		// Seven progress callbacks, the last one passing 7 and 7.
		assertEquals(7, progress.size());
		assertArrayEquals(new int[] { 7, 7 }, progress.get(6));
		String C = "C3".repeat(10);
		// A script without the START and END lines also runs, and the same Bootloader can be used
		// again.
		assertEquals(0, b.Update(script("SEND:" + C, "WAIT:" + C)));
	}

	@Test
	public void failsAtALastWaitThatDoesNotMatch() throws Exception {
		dev.Open("reader");
		Bootloader b = new Bootloader(dev);
		VivoDeviceException e = assertThrows(VivoDeviceException.class,
				() -> b.Update(script("SEND:" + A, "WAIT:" + B)));
		assertEquals(FirmwareUpgradeErrorType.E_BOOTLOADER_ACTION_ERROR, e.getErrorType());
		// The message ends with the expected WAIT data as lowercase hex.
		assertTrue(e.getMessage().endsWith("Wait: " + B.toLowerCase()));
	}

	@Test
	public void rejectsMissingFilesBadLinesAndUnopenedDevices() throws Exception {
		// The constructor itself refuses a device that was never opened.
		assertEquals(FirmwareUpgradeErrorType.E_DEVICE_OPEN_FAILED,
				assertThrows(VivoDeviceException.class, () -> new Bootloader(new VivoDevice())).getErrorType());
		dev.Open("reader");
		Bootloader b = new Bootloader(dev);
		assertEquals(FirmwareUpgradeErrorType.E_FW_FILE_NOT_FOUND, assertThrows(VivoDeviceException.class,
				() -> b.Update(folder.getRoot() + "/none.txt")).getErrorType());
		VivoDeviceException e = assertThrows(VivoDeviceException.class,
				() -> b.Update(script("<START", "", "# comment", "BOGUS:1")));
		assertEquals(FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR, e.getErrorType());
		assertTrue(e.getMessage().endsWith("Line: 4 BOGUS:1"));
		e = assertThrows(VivoDeviceException.class, () -> b.Update(script("SEND:" + A, "SEND:A1A")));
		assertEquals(FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR, e.getErrorType());
		assertTrue(e.getMessage().endsWith("Line: 2 SEND:A1A"));
	}
}
