/*
 * Drives a USB HID card reader through a native library, with one request and one parsed reply per
 * command method. Open finds the named entry in a JSON config, sets up logging, starts the native
 * context and opens the device by hex VID and PID. It keeps the handle in lowDevice, which every
 * I/O path needs and Close releases. Most commands hand a command byte, a sub-command byte and
 * data to VivoProtocol2.BuildCommand; ProtocolIO then sends the frame in 64-byte interrupt
 * packets, reads one reply and parses it. The volatile flags bThreadRun and bCancel coordinate
 * long transactions with a polling loop, a TranDataThread and cancellation.
 */
package zallatia.pos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import pos.util;

/**
 * An instance holds at most one open device at a time: Open refuses while lowDevice is nonzero,
 * and Reopen reuses the logical name saved by the last Open.
 */
public class VivoDevice {
	public TranDataHandler tranDataHandler;
	/**
	 * Volatile so that a write on one thread is seen by another, such as
	 * Cancel_Transaction_Command clearing it while Activate_Transaction_Command polls. True means
	 * a transaction is in progress, so both start methods refuse to begin another.
	 */
	public volatile boolean bThreadRun = false;

	/**
	 * Replaces any handler registered before; the value is stored as given.
	 */
	public void registerDataHandler(
			TranDataHandler tranDataHandler) {
		this.tranDataHandler = tranDataHandler;
	}

	/**
	 * Empty hook called by DirectWrite with the whole command before it is split into packets; a
	 * subclass can override it, for example to log.
	 */
	protected void onWrite(byte[] dataToWrite, int len) {
	}

	/**
	 * Empty hook called by DirectRead with the raw 4096-byte buffer and the native result before
	 * that result is checked, so len may be negative.
	 */
	protected void onRead(byte[] dataRead, int len) {
	}

	/**
	 * Passes the call straight to the native library with the current handle; nothing here checks
	 * that a device is open.
	 */
	protected int control_transfer(byte bmRequestType, byte bRequest,
			int wValue, int wIndex, byte[] data, int wLength, long timeout) {
		return _control_transfer(lowDevice, bmRequestType, bRequest, wValue,
				wIndex, data, wLength, timeout);
	}

	/**
	 * Endpoint addresses for the interrupt pipes: in USB, bit 7 set (0x81) marks an IN endpoint
	 * and bit 7 clear (0x02) an OUT one. These fields are public static and not final, so changing
	 * them affects every instance.
	 */
	public static byte interrupt_transfer_IN = (byte) 0x81;
	public static byte interrupt_transfer_OUT = (byte) 0x02;
	/**
	 * Size of every outgoing packet; DirectWrite puts a sequence byte in the first slot, leaving
	 * 63 bytes of payload.
	 */
	public static int interrupt_transfer_LEN = 64;

	static {
		// Runs once when the class is initialised; if the library can't be found,
		// System.loadLibrary throws UnsatisfiedLinkError and the class can't be used.
		System.loadLibrary("zallatia_pos_VivoDevice");
	}

	/**
	 * Returns the byte count the native call reports through the one-element array, or 0 without
	 * calling it when data is null or empty.
	 */
	protected int interrupt_transfer(byte endpoint, byte[] data, long timeout) {
		if (data == null || data.length <= 0) {
			return 0;
		}
		int[] nLength = new int[1];
		// Starts at -1 so that, unless the native call stores a count, the caller sees a negative
		// value, which DirectWrite turns into an exception.
		nLength[0] = -1;
		// interrupt_transfer_LEN is passed as the transfer length, so 64 bytes are requested
		// whatever data.length is. DirectWrite always supplies exactly that many.
		_interrupt_transfer(lowDevice, endpoint, data, interrupt_transfer_LEN, nLength,
				timeout);
		return nLength[0];
	}

	/**
	 * Native device handle; 0 means closed, and IsOpened, Open, Close and ProtocolIO all test it.
	 */
	private long lowDevice = 0;
	private String logicalName;
	private String configFile;
	private JSONObject jsonConfig;
	private JSONObject jsonDevice;
	/**
	 * Default timeout in milliseconds for ProtocolIO(p). Set_IO_Timeout changes it and
	 * Activate_Transaction_Command overwrites it, so its value carries into later commands.
	 */
	private int ProtocolIOTimeout = IO_TIMEOUT_DEFAULT;
	/**
	 * Environment variable naming the directory that holds the config file; when it is unset, the
	 * working directory is used.
	 */
	private static final String ENV_CONFIG_PATH = "IDT_CFG_PATH";
	private static final String DEFAULT_CONFIG_PATH = ".";
	private static final String CONFIG_FILE_NAME = "posconfig.json";
	/**
	 * Size of the one buffer DirectRead fills, so a single read yields at most 4096 bytes.
	 */
	private static final int IO_BUFFER_MAX = 4096;
	private static final int IO_TIMEOUT_DEFAULT = 2500;
	private static final int IO_TIMEOUT_MIN = 5;

	/**
	 * Clamps rather than rejects: any value below 5, zero and negatives included, becomes 5 ms, so
	 * Set_IO_Timeout(0) stores 5.
	 */
	public void Set_IO_Timeout(int to) {
		if (to < IO_TIMEOUT_MIN) {
			to = IO_TIMEOUT_MIN;
		}
		ProtocolIOTimeout = to;
	}

	/**
	 * Concatenates the two strings with no separator between them.
	 */
	public String Get_SDK_Version() {
		return Version.description + Version.version;
	}

	/**
	 * True whenever a native handle is held; the device itself isn't queried.
	 */
	public boolean IsOpened() {
		if (lowDevice == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Close does nothing when the device is already closed, so Reopen also works on a closed
	 * device. Open rereads the config file, so edits to it take effect. Before any Open,
	 * logicalName is null, the name comparison in InitConfig throws, and Open fails with a config
	 * error.
	 */
	protected void Reopen() throws VivoDeviceException {
		Close();
		Open(logicalName);
	}

	/**
	 * Read from the config key log_to_console; it turns on the console handler and gates every
	 * WriteLog call.
	 */
	private boolean blog = false;
	private String logName;
	/**
	 * Static, so all instances share it and the most recent initLog wins; it stays null until an
	 * Open gets past reading the config.
	 */
	private static Logger logger;

	public static Logger GetLogger() {
		return logger;
	}

	/**
	 * Logger.getLogger returns the same logger for the same name, so each call sets its level
	 * again and adds more handlers to it. Level maps 0 or below to OFF, 1 to INFO and 2 or more to
	 * WARNING.
	 */
	private Logger initLog(String name, String logfile, int level,
			boolean console) {
		logger = Logger.getLogger(name);
		if (level <= 0) {
			logger.setLevel(Level.OFF);
		} else if (level == 1) {
			logger.setLevel(Level.INFO);
		} else if (level >= 2) {
			logger.setLevel(Level.WARNING);
		}
		if (console) {
			ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.ALL);
			logger.addHandler(consoleHandler);
		}

		// A FileHandler that can't be created is printed to stderr and skipped; the logger keeps
		// any other handlers.
		try {
			FileHandler fileHandler = new FileHandler(logfile);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("Logfile: " + logfile);
		return logger;
	}

	/**
	 * Steps run in an order such that any failure after the native context starts calls
	 * _libpos_exit before throwing, so no context is left behind.
	 */
	public void Open(String name) throws VivoDeviceException {
		int res;
		int VID;
		int PID;
		// A second Open without Close is refused; call Close first, or use Reopen.
		if (lowDevice != 0) {
			throw new VivoDeviceException("Device is already opened");
		}
		logicalName = name;
		// Cleared before InitConfig so that WriteLog stays silent if the config can't be read.
		blog = false;
		if (!InitConfig(name)) {
			throw new VivoDeviceException("Config file failure");
		}

		// The org.json getBoolean and getString methods throw JSONException when the key is
		// missing or of the wrong kind, and that exception isn't caught here.
		blog = jsonConfig.getBoolean("log_to_console");
		logName = jsonConfig.getString("log_file");
		// Level 0 sets the logger to OFF, so logger output stays off whatever the config says; the
		// byte log written by WriteLog depends only on blog.
		int level = 0;
		initLog(logicalName, logName, level, blog);

		_libpos_set_log(0);

		res = _libpos_init();
		if (res == 0) {
			throw new VivoDeviceException("Open: init context failed");
		}

		// Only the interface value USBHID, in any letter case, is supported; any other value ends
		// the open with a configuration error.
		if (jsonDevice.getString("interface").compareToIgnoreCase("USBHID") == 0) {
			try {
				// VID and PID are hexadecimal strings in the config, so "1A2B" parses to 6699. A
				// malformed string releases the context and rethrows the unchecked
				// NumberFormatException.
				VID = Integer.parseInt(jsonDevice.getString("VID"), 16);
				PID = Integer.parseInt(jsonDevice.getString("PID"), 16);
			} catch (NumberFormatException e) {
				_libpos_exit(0);
				throw e;
			}
			// A zero handle from the native open means the device wasn't opened.
			lowDevice = _libpos_open_device(0, VID, PID);
			if (lowDevice == 0) {
				_libpos_exit(0);
				throw new VivoDeviceException("Open: Fail to open device");
			}
		} else {
			_libpos_exit(0);
			throw new VivoDeviceException("Configuration error");
		}
		// Reset so that a DirectRead made before any DirectWrite is logged.
		bCard = false;
	}

	/**
	 * Looks up the named device in the config file, keeping the whole document in jsonConfig and
	 * the matching entry in jsonDevice. The first entry whose name matches, ignoring case, wins.
	 * Any exception, such as a missing file, bad JSON or a missing devices or name key, is printed
	 * and yields false.
	 */
	private boolean InitConfig(String name) {
		String path = System.getenv(ENV_CONFIG_PATH);
		if (path == null) {
			path = DEFAULT_CONFIG_PATH;
		}
		// For example, with IDT_CFG_PATH unset on a system whose separator is /, the file read is
		// ./posconfig.json.
		configFile = path + File.separator + CONFIG_FILE_NAME;
		jsonDevice = null;
		try (FileReader reader = new FileReader(new File(configFile))) {
			jsonConfig = new JSONObject(new JSONTokener(reader));
			JSONArray devices = jsonConfig.getJSONArray("devices");
			JSONObject o;
			for (int i = 0; i < devices.length(); i++) {
				o = devices.getJSONObject(i);
				if (o.getString("name").compareToIgnoreCase(name) == 0) {
					jsonDevice = o;
					break;
				}
			}
			if (jsonDevice == null) {
				System.err.println("Fail to find the device entry :" + "\""
						+ name + "\"" + " in the config file");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// On success both transaction flags are reset, so a fresh Open starts with no transaction
		// marked as running.
		bThreadRun = false;
		bCancel = false;
		return true;
	}

	/**
	 * Clearing bThreadRun also ends the polling loop in Activate_Transaction_Command, whose loop
	 * condition checks it. The device is closed before the native context exits, and the handle is
	 * zeroed last, so IsOpened turns false only after release.
	 */
	public void Close() {
		if (lowDevice == 0) {
			return;
		}
		bThreadRun = false;
		bCancel = false;
		_libpos_close_device(0, lowDevice);
		_libpos_exit(0);
		lowDevice = 0;
	}

	/**
	 * One request and response exchange in which the same timeout governs the write, the pause and
	 * the read. Failures surface as VivoDeviceException: device not open, a negative write result,
	 * an empty or failed read, or a reply ScanResponse can't parse. The status inside the parsed
	 * reply isn't inspected here; callers check it.
	 */
	public VivoProtocol2 ProtocolIO(VivoProtocol2 p, int timeout)
			throws VivoDeviceException {
		int rlen = 0;
		int factor = 0;
		byte[] resp;
		VivoProtocol2 r;

		if (lowDevice == 0) {
			throw new VivoDeviceException("Device is not opened");
		}
		rlen = DirectWrite(p.GetRawData(), timeout);
		if (rlen < 0) {
			throw new VivoDeviceException("Fail to write data with code " + rlen);
		}
		// The pause between write and read is timeout/100 ms, capped at 1000. The default 2500
		// gives 25 ms, while 200000 would give 2000 and is cut to 1000. An interrupted sleep is
		// ignored.
		factor = 100;
		try {
			Thread.sleep((timeout / factor) > 1000 ? 1000 : (timeout / factor));
		} catch (Exception e) {
		}
		resp = DirectRead(timeout);
		// A zero-length reply is treated like no reply and thrown as an I/O error with code 0.
		if (resp == null) {
			rlen = 0;
		} else {
			rlen = resp.length;
		}
		if (rlen <= 0) {
			throw new VivoDeviceException("IO Exception with code: " + rlen);
		}
		r = VivoProtocol2.ScanResponse(resp);
		if (r == null) {
			throw new VivoDeviceException("bad response format");
		}
		return r;
	}

	/**
	 * Uses the instance default timeout, which is 2500 ms unless changed by Set_IO_Timeout or
	 * Activate_Transaction_Command.
	 */
	public VivoProtocol2 ProtocolIO(VivoProtocol2 p) throws VivoDeviceException {
		return ProtocolIO(p, ProtocolIOTimeout);
	}

	/**
	 * Copies at most pkglen bytes from src, starting at pos, into dest at offset, stopping early
	 * at the end of src, and returns how many it copied. For example, a 100-byte src with pos 63
	 * and pkglen 63 copies 37 bytes.
	 */
	private int pkgcopy(byte[] dest, int offset, int pkglen, byte[] src, int pos) {
		int i = 0;
		for (i = 0; i < pkglen && pos + i < src.length; i++) {
			dest[offset + i] = src[pos + i];
		}
		return i;
	}

	/**
	 * Appends msg to a daily file named by the date in yyyyMMdd form, an underscore and logName,
	 * so a new file starts each day. It does nothing unless log_to_console was true at Open; I/O
	 * errors are printed and dropped.
	 */
	void WriteLog(String msg) { //将通讯的内容写入到日志文档中
		if (!blog)
			return;
		try {
			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyyMMdd");
			String time = format.format(date);
			String log_Name = time + "_" + logName;
			File file = new File(log_Name);
			if (!file.exists()) {
				file.createNewFile();
			}
			// The second argument opens the file in append mode, and closing the BufferedWriter
			// flushes it and closes the FileWriter beneath it.
			FileWriter fileWrite = new FileWriter(file.getName(), true);
			BufferedWriter bufferwriter = new BufferedWriter(fileWrite);
			bufferwriter.write(msg);
			bufferwriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs bytes as lowercase hex pairs separated by spaces, limited to len and to the length the
	 * frame declares. A buffer under 14 bytes logs nothing.
	 */
	void logBytes(byte[] buf, int len) {
		if (buf == null || buf.length < 14) {
			return;
		}
		// Bytes 12 and 13 are read as a big-endian length, and 16 is added. With 0x00 and 0x05
		// there the result is 21, so a padded 64-byte buffer logs only its first 21 bytes.
		int length = (buf[12] & 0xFF) * 256 + (buf[13] & 0xFF);
		length += 16;
		if (length < len) {
			len = length; // 只保留包头声明的长度,过滤多余的填充数据
		}
		String msg = "";
		for (int i = 0; i < len; i++) {
			msg += String.format("%02x ", buf[i]);
		}
		WriteLog(msg);
		WriteLog("\r\n");
	}

	/**
	 * Set by each DirectWrite and read by the DirectRead that follows; when true, neither the
	 * command nor its reply goes into the byte log.
	 */
	private boolean bCard = false;

	/**
	 * 该方法是直接写到下面usb的。
	 */
	public int DirectWrite(byte[] cmd, int timeout) throws VivoDeviceException {
		// Splits cmd into 64-byte packets, each starting with a sequence number counted from 1 and
		// carrying up to 63 command bytes, zero-padded. A 100-byte command goes out as packet 1
		// with bytes 0-62 and packet 2 with bytes 63-99 plus 26 zeros. Returns cmd.length once
		// every packet is sent, -1 for null, and throws on the first failed packet.
		byte[] buf_out;
		int pos = 0, data_len = interrupt_transfer_LEN - 1;
		int r; // return value for one package
		byte index = 1;

		if (cmd == null) {
			return -1;
		}
		// cmd must hold at least 12 bytes, because bytes 10 and 11 are read here. The pairs tested
		// equal the c and s values of Activate_Transaction_Command (02 40), Exchange_APDU_Data (2C
		// 13), Get_PlainText_Transaction_Result (03 00), Get_Transaction_Result (03 40) and the
		// three contact transaction steps (60 10, 60 11, 60 12); none of those is logged.
		bCard = false;
		if ((cmd[10] == 0x02 && cmd[11] == 0x40)
				|| (cmd[10] == 0x2C && cmd[11] == 0x13)
				|| (cmd[10] == 0x03 && cmd[11] == 0)
				|| (cmd[10] == 0x03 && cmd[11] == 0x40)) {
			bCard = true;
		}
		if ((cmd[10] == 0x60 && cmd[11] == 0x10)
				|| (cmd[10] == 0x60 && cmd[11] == 0x11)
				|| (cmd[10] == 0x60 && cmd[11] == 0x12)) {
			bCard = true;
		}
		if (bCard == false) {
			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			String time = format.format(date);
			WriteLog(time + "OUT: ");
			logBytes(cmd, cmd.length);
		}
		onWrite(cmd, cmd.length); // default virtual for log output
		do {
			// A fresh array for each packet keeps the padding after a short final chunk at zero.
			buf_out = new byte[interrupt_transfer_LEN];
			buf_out[0] = index++;
			// pos advances by the count pkgcopy returns, so the loop ends once the whole command
			// is sent; a 63-byte command takes exactly one packet.
			pos += pkgcopy(buf_out, 1, data_len, cmd, pos);
			r = interrupt_transfer(interrupt_transfer_OUT, buf_out, timeout);
			if (r < 0) {
				throw new VivoDeviceException("Fail to write with code " + r);
			}
		} while (pos < cmd.length);
		return pos;
	}

	/**
	 * One native read of up to 4096 bytes with the given timeout. A negative result throws;
	 * otherwise the first r bytes are copied into an array of exactly that size, which may be
	 * empty. The reply is logged unless the last DirectWrite set bCard, and no open check is made
	 * here.
	 */
	public byte[] DirectRead(int timeout) throws VivoDeviceException {
		byte[] buf = new byte[IO_BUFFER_MAX];
		byte[] ret;
		int r;
		r = _libpos_interrupt_read(lowDevice, buf, buf.length, timeout);
		onRead(buf, r); // default virtual for log output
		if (r < 0) {
			throw new VivoDeviceException("IO Error : read with code " + r);
		}
		ret = new byte[r];
		for (int i = 0; i < r; i++) {
			ret[i] = buf[i];
		}
		if (bCard == false) {
			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			String time = format.format(date);
			WriteLog(time + " IN: ");
			logBytes(ret, ret.length);
		}
		return ret;
	}

	/**
	 * Native entry points in the library loaded by the static block. The callers in this class
	 * pass 0 as the context argument and lowDevice as the device handle, and they check the raw
	 * result codes themselves.
	 */
	private native static int _libpos_init();

	private native static void _libpos_exit(int context);

	private native static void _libpos_set_log(int level);

	private native static long _libpos_open_device(int context, int vid, int pid);

	private native static void _libpos_close_device(int context, long device);

	private native static int _libpos_send_command(long device, byte[] cmd,
			int cmdLen, byte[] resp, int respLen, long timeout);

	private native static int _libpos_interrupt_write(long device, byte[] data,
			int length, long timeout);

	private native static int _libpos_interrupt_read(long device, byte[] buf,
			int length, long timeout);

	private native static int _control_transfer(long device,
			byte bmRequestType, byte bRequest, int wValue, int wIndex,
			byte[] data, int wLength, long timeout);

	private native static int _interrupt_transfer(long device, byte endpoint,
			byte[] data, int length, int[] transferred, long timeout);
	
	/**
	 * Set by Cancel_Transaction_Command; while it is true, the loop in
	 * Activate_Transaction_Command stops reading and only waits for bThreadRun to clear or for the
	 * time to run out.
	 */
	public volatile boolean bCancel;
	/**
	 * Sends 02 40 with a timeout byte followed by tlvData, then polls for the single reply itself
	 * rather than through ProtocolIO. The write uses a fixed 2500 ms. ProtocolIOTimeout is left at
	 * (timeout + 1) * 1000, so 30 gives 31000 ms for this loop and for every later ProtocolIO(p).
	 * Only the low byte of timeout is sent: 300 goes out as 44.
	 */
	public VivoProtocol2 Activate_Transaction_Command(int timeout, byte[] tlvData) throws VivoDeviceException {
		if (bThreadRun) {
			throw new VivoDeviceException("Start Transaction is running.");
		}
		int rlen = 0;
		ProtocolIOTimeout = (timeout+1) * 1000;
		byte c = (byte) 0x02;
		byte s = (byte) 0x40;
		// tlvData must be non-null; an empty array sends just the timeout byte.
		byte[] d = new byte[1 + tlvData.length];
		d[0] = (byte) timeout;
		System.arraycopy(tlvData, 0, d, 1, tlvData.length);
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d); // "02 40"
		rlen = DirectWrite(cmd.GetRawData(), IO_TIMEOUT_DEFAULT);
		if (rlen < 0) {
			throw new VivoDeviceException("Fail to write data with code " + rlen);
		} 
		// Marked as running only after the write succeeds, so a failed write leaves no transaction
		// flagged.
		bThreadRun = true;
		byte[] arrRecv = null;
		int nRecvLen = 0;	
		long lBaseTime =System.currentTimeMillis();
		long lCurrentTime = 0;
		// poll for the response until it arrives, the timeout passes or the transaction is cancelled
		do {
			try {
				// Each pass waits 200 ms and then reads for up to 500 ms.
				Thread.sleep(200);
			} catch (Exception e) {
			}
			try{
			if(!bCancel){
				arrRecv = DirectRead(500);
			}
			}catch(VivoDeviceException e){
				// A failed read, such as a timed-out one, goes straight to the loop condition,
				// because continue in a do-while jumps there; the time is refreshed first so the
				// deadline still counts.
				lCurrentTime = System.currentTimeMillis();
				continue;
			}
			// Any array from DirectRead ends the loop, even an empty one, which then fails the
			// length check below. arrRecv stays null only when no read was made, as while bCancel
			// is set.
			if (arrRecv != null) {
				nRecvLen = arrRecv.length;
				bThreadRun = false;
				break;
			} else {
				nRecvLen = 0;
			}
			lCurrentTime = System.currentTimeMillis();
		} while (((lCurrentTime - lBaseTime) <= ProtocolIOTimeout) && bThreadRun);
		
		// This is reached with no data when the time runs out, or when Close or
		// Cancel_Transaction_Command cleared bThreadRun. After a timeout bThreadRun is cleared here,
		// so a later start is not refused.
		if (nRecvLen <= 0) {
			bThreadRun = false;
			// The code in this message is rlen, the byte count returned by the earlier write.
			throw new VivoDeviceException("IO Exception with code: " + rlen);
		}
		VivoProtocol2 r = VivoProtocol2.ScanResponse(arrRecv);//解析返回值   
		if (r == null) {
			throw new VivoDeviceException("bad response format");
		}
		return r;
	}  

	/**
	 * Like most command methods below, this one only picks the command byte c and the sub-command
	 * byte s, with null data when the command takes none. It runs the frame through ProtocolIO
	 * with the default timeout and leaves the reply status for the caller to check.
	 */
	public VivoProtocol2 Get_Firmware_Version() throws VivoDeviceException {
		byte c = (byte) 0x29;
		byte s = (byte) 0x00;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * data goes out as given, so its layout is up to the caller; the same holds for every wrapper
	 * that passes a byte[] straight through.
	 */
	public VivoProtocol2 Exchange_Multi_APDU(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2c;
		byte s = (byte) 0x17;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Product_Type() throws VivoDeviceException {
		byte c = (byte) 0x09;
		byte s = (byte) 0x01;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Hardware_Information() throws VivoDeviceException {
		byte c = (byte) 0x09;
		byte s = (byte) 0x14;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Uses decimal literals: 41 equals 0x29, the command byte that Get_Firmware_Version and
	 * Get_USB_Boot_Loader_Version also use.
	 */
	public VivoProtocol2 Contact_Get_EMV_L2_Kernel_Version()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = 41;
		byte s = 6;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_EMV_L2_Kernel_Version_Internal()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = 41;
		byte s = 7;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_EMV_L2_Kernel_Checksum()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = 41;
		byte s = 8;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_EMV_L2_Terminal_Config_Checksum()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = 41;
		byte s = 9;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_UID_MCU() throws VivoDeviceException {
		byte[] d = null;
		byte c = 41;
		byte s = 23;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Device_State() throws VivoDeviceException {
		// 0xC7 needs the cast because it is above 127; as a byte it holds -57 with the same bit
		// pattern.
		byte c = (byte) 0xC7;
		byte s = (byte) 0x10;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Data_Encryption_Flag(byte flag)
			throws VivoDeviceException {
		byte c = (byte) 0xC7;
		byte s = (byte) 0x36;
		byte[] d = new byte[1];
		d[0] = flag;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Data_Encryption_Flag() throws VivoDeviceException {
		byte c = (byte) 0xC7;
		byte s = (byte) 0x37;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	// smart card command
	public VivoProtocol2 Get_ATR(byte nInterface) throws VivoDeviceException {
		byte c = (byte) 0x2c;
		byte s = (byte) 0x12;
		byte[] d = new byte[1];
		d[0] = nInterface;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Exchange_APDU_Data(byte nInterface, byte[] apduData)
			throws VivoDeviceException {
		byte c = (byte) 0x2c;
		byte s = (byte) 0x13;
		// The payload is the interface byte followed by the APDU, so interface 0 with a 5-byte
		// APDU makes a 6-byte payload. apduData must be non-null, and this 2C 13 pair is one that
		// DirectWrite keeps out of the byte log.
		byte[] d = new byte[1 + apduData.length];
		d[0] = nInterface;
		System.arraycopy(apduData, 0, d, 1, apduData.length);
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Power_Off(byte nInterface)
			throws VivoDeviceException {
		byte[] d = new byte[1];
		byte c = (byte) 0x2c;
		byte s = (byte) 0x18;
		d[0] = nInterface;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	// reader command
	public VivoProtocol2 LED_Control(byte nInterface, byte ledStatus)
			throws VivoDeviceException {
		byte c = (byte) 0x0A;
		byte s = (byte) 0x02;
		// Two data bytes: the interface first, then the LED status.
		byte[] d = new byte[2];
		d[0] = nInterface;
		d[1] = ledStatus;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	// PMC command
	public VivoProtocol2 Set_PMC_Status(byte idleTime, byte sleepTime)
			throws VivoDeviceException {
		// Two data bytes: idle time first, then sleep time.
		byte[] d = new byte[2];
		byte c = (byte) 0xF0;
		byte s = (byte) 0x00;
		d[0] = idleTime;
		d[1] = sleepTime;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_PMC_Status() throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0xF0;
		byte s = (byte) 0x01;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Battery_Level() throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0xF0;
		byte s = (byte) 0x02;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Shut_Off_The_Power() throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0xF0;
		byte s = (byte) 0x0F;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	// chip card parameter command
	public VivoProtocol2 Contact_Retrieve_Application_Data(byte[] aid)
			throws VivoDeviceException {
		byte[] d = aid;
		byte c = (byte) 0x60;
		byte s = (byte) 0x01;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Remove_Application_Data(byte[] aid)
			throws VivoDeviceException {
		byte[] d = aid;
		byte c = (byte) 0x60;
		byte s = (byte) 0x02;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Set_Application_Data(byte[] aid, byte[] tlv)
			throws VivoDeviceException {
		// Both length fields are little-endian, low byte first, so a 7-byte AID gives 07 00. The
		// second field holds what util.TLV_getCount returns for tlv rather than tlv.length, while
		// the whole tlv array is appended after it. The layout is AID length, AID, count, then TLV
		// data.
		byte nHighByteAID = (byte)(aid.length/256);
		byte nLowByteAID = (byte)(aid.length%256);
		byte nHighByteTLV = (byte)(util.TLV_getCount(tlv, tlv.length)/256);
		byte nLowByteTLV = (byte)(util.TLV_getCount(tlv, tlv.length)%256);

		// The size is 2 + AID length + 2 + tlv length; a 7-byte AID with a 20-byte TLV gives 31
		// bytes.
		byte[] e = new byte[2 + aid.length + 2 + tlv.length];
		e[0] = nLowByteAID; 
		e[1] = nHighByteAID;
		System.arraycopy(aid, 0, e, 2, aid.length);
		e[2+aid.length] = nLowByteTLV; 
		e[2+aid.length+1] = nHighByteTLV;
		System.arraycopy(tlv, 0, e, 2+aid.length+2, tlv.length);
		
		byte[] d = e;
		byte c = (byte) 0x60;
		byte s = (byte) 0x03;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_Terminal_Data()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x04;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Remove_Terminal_Data()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x05;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Set_Terminal_Data(byte[] tlv)
			throws VivoDeviceException {
		// Uses the same little-endian count field as Contact_Set_Application_Data, followed by all
		// of tlv.
		byte nHighByteData = (byte)(util.TLV_getCount(tlv, tlv.length)/256);
		byte nLowByteData = (byte)(util.TLV_getCount(tlv, tlv.length)%256);

		byte[] e = new byte[2 + tlv.length];
		e[0] = nLowByteData; 
		e[1] = nHighByteData;
		System.arraycopy(tlv, 0, e, 2, tlv.length);
		
		byte[] d = e;
		byte c = (byte) 0x60;
		byte s = (byte) 0x06;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_AID_List() throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x07;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_CA_Public_Key(byte[] rid)
			throws VivoDeviceException {
		byte[] d = rid;
		byte c = (byte) 0x60;
		byte s = (byte) 0x08;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Remove_CA_Public_Key(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x60;
		byte s = (byte) 0x09;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Set_CA_Public_Key(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x60;
		byte s = (byte) 0x0A;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_CA_Public_Key_List()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x0B;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_Certification_Revocation_List()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x0C;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Remove_Certification_Revocation_List(
			byte[] crlData) throws VivoDeviceException {
		byte[] d = crlData;
		byte c = (byte) 0x60;
		byte s = (byte) 0x0D;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Set_Certification_Revocation_List(
			byte[] crlData) throws VivoDeviceException {
		byte c = (byte) 0x60;
		byte s = (byte) 0x0E;
		int len = crlData.length;
		// Prefixed with its length, little-endian: 300 bytes gives 2C 01. Only the low 16 bits of
		// the length fit in the two bytes.
		byte[] d = new byte[2 + len];
		d[0] = (byte) (len % 256);
		d[1] = (byte) (len / 256);
		System.arraycopy(crlData, 0, d, 2, len);
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Remove_Transaction_Amount_Log()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x0F;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Builds the contact start payload: fallback flag, two big-endian timeouts, tag 9C with the
	 * transaction type, tag 9F02 with the amount, tag 9F03 with the other amount, then tlvData. On
	 * EOK_NextCommand it marks a transaction running and starts a TranDataThread with this device;
	 * any other status is simply returned.
	 */
	public VivoProtocol2 Contact_Start_Transaction(boolean fallBack,
			int timeOut1, int timeOut2, BigDecimal amount,
			BigDecimal otherAmount, byte transType, byte[] tlvData)
			throws VivoDeviceException {
		
		if (bThreadRun) {
			throw new VivoDeviceException("Start Transaction is running.");
		}
		
		final byte TAG_AMOUNT_AUTH_BYTE1 = (byte) 0x9F;
		final byte TAG_AMOUNT_AUTH_BYTE2 = (byte) 0x02;
		final byte TAG_OTHER_AMOUNT_BYTE1 = (byte) 0x9F;
		final byte TAG_OTHER_AMOUNT_BYTE2 = (byte) 0x03;
		
		// There are 26 fixed bytes: flag 1, timeouts 4, 9C 01 and type 3, 9F 02 06 3, amount 6, 9F
		// 03 06 3 and other amount 6. tlvData must be non-null.
		int length = 1 + 2 + 2 + 2 + 1 + 1 + 1 + 1 + 1 + 6 + 1 + 1 + 6+tlvData.length;
		byte[] d = new byte[length];
		int sum = 0;
		if (fallBack) {
			d[sum++] = 0x01;
		} else {
			d[sum++] = 0x00;
		}
		// High byte first, so 300 becomes 01 2C; only the low 16 bits of each timeout are kept.
		d[sum++] = (byte) ((timeOut1 >> 8) & 0xFF);
		d[sum++] = (byte) (timeOut1 & 0xFF);
		d[sum++] = (byte) ((timeOut2 >> 8) & 0xFF);
		d[sum++] = (byte) (timeOut2 & 0xFF);
		d[sum++] = (byte) 0x9C;
		d[sum++] = (byte) 0x01;
		d[sum++] = transType;
		d[sum++] = TAG_AMOUNT_AUTH_BYTE1;
		d[sum++] = TAG_AMOUNT_AUTH_BYTE2;
		d[sum++] = (byte) 0x06;
		// amounts are sent in minor units as 6-byte BCD, left-padded with zeros
		BigDecimal bigAmount = amount.multiply(new BigDecimal("100"));
		// ROUND_DOWN truncates toward zero, so 12.345 becomes 1234 and 0.019 becomes 1.
		bigAmount = bigAmount.setScale(0, BigDecimal.ROUND_DOWN);
		String strAmount = bigAmount.toString();
		// The decimal digits are read as hex pairs, giving BCD: 1234 makes 12 34, which four
		// leading zeros pad to 00 00 00 00 12 34. An odd digit count gets a leading 0, so 500
		// becomes 0500, that is 05 00.
		if (1 == strAmount.length() % 2) {
			strAmount = "0" + strAmount;
		}
		byte[] byteAmount = getBytesFromHexString(strAmount);
		int len=byteAmount.length;
		// More than 12 digits, meaning an amount of 10^10 or more before the multiplication by
		// 100, won't fit six bytes, so the method returns null without sending anything or
		// touching the flags.
		if(len > 6){
			return null;
		}
		int n,m;
		for (n = 0; n < (6 - len); n++) {
			d[sum++] = 0x00;
		}
		for (m = 0; m < len; m++) {
			d[sum++] = byteAmount[m];
		}
		d[sum++] = TAG_OTHER_AMOUNT_BYTE1;
		d[sum++] = TAG_OTHER_AMOUNT_BYTE2;
		d[sum++] = (byte) 0x06;
		// The other amount goes through the same scaling, BCD packing and six-byte limit.
		BigDecimal bigOtherAmount = otherAmount.multiply(new BigDecimal("100"));
		bigOtherAmount = bigOtherAmount.setScale(0, BigDecimal.ROUND_DOWN);
		strAmount = bigOtherAmount.toString();
		if (1 == strAmount.length() % 2) {
			strAmount = "0" + strAmount;
		}
		byte[] byteOther = getBytesFromHexString(strAmount);
		len=byteOther.length;
		if(len > 6){
			return null;
		}
		for (n = 0; n < (6 - len); n++) {
			d[sum++] = 0x00;
		}
		for (m = 0; m < len; m++) {
			d[sum++] = byteOther[m];
		}
		
		for (int i = 0; i < tlvData.length; i++) {
			d[sum++] = tlvData[i];
		}

		byte c = (byte) 0x60;
		byte s = (byte) 0x10;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		// bCancel is cleared and bThreadRun set before the thread starts, so it begins with both
		// in that state.
		if (resp.GetStatus() == StatusCode.EOK_NextCommand) {
			bCancel = false;
			bThreadRun = true;
			TranDataThread dataThread = new TranDataThread(this);
			dataThread.start();
		}
		return resp;
	}
	
	/**
	 * Parses pairs of hex digits into bytes, so "0500" gives 05 00. Returns null for an odd length
	 * or for any pair that Integer.parseInt rejects.
	 */
	private byte[] getBytesFromHexString(String strHexData) {
		if (1 == strHexData.length() % 2) {
			return null;
		}
		byte[] data = new byte[strHexData.length() / 2];
		for (int i = 0; i < strHexData.length() / 2; i++) {
			try {
				data[i] = (byte) Integer.parseInt(strHexData.substring(i * 2,
						(i + 1) * 2), 16);
			} catch (Exception e) {
				return null;
			}
		}
		return data;
	}
	
	/**
	 * The payload is the force-online flag, the timeout as two big-endian bytes, then data. On
	 * EOK_NextCommand a TranDataThread is started, while bThreadRun and bCancel are left as they
	 * are.
	 */
	public VivoProtocol2 Contact_Authenticate_Transaction(boolean forceOnline,
			int timeOut, byte[] data) throws VivoDeviceException {
		int length = 1 + 2 + data.length;
		byte[] d = new byte[length];
		int sum = 0;
		if (forceOnline) {
			d[sum++] = 0x01;
		} else {
			d[sum++] = 0x00;
		}
		d[sum++] = (byte) ((timeOut >> 8) & 0xFF);
		d[sum++] = (byte) timeOut;
		for (int i = 0; i < data.length; i++) {
			d[sum++] = data[i];
		}
		byte c = (byte) 0x60;
		byte s = (byte) 0x11;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		if (resp.GetStatus() == StatusCode.EOK_NextCommand) {
			TranDataThread dataThread = new TranDataThread(this);
			dataThread.start();
		}
		return resp;
	}

	/**
	 * The payload is the go-online flag followed by tlvData; EOK_NextCommand starts another
	 * TranDataThread, again leaving the flags unchanged.
	 */
	public VivoProtocol2 Contact_Apply_Host_Response(boolean goOnline,
			byte[] tlvData) throws VivoDeviceException {
		int length = 1  + tlvData.length;
		byte[] d = new byte[length];
		int sum = 0;
		if (goOnline) {
			d[sum++] = 0x01;
		} else {
			d[sum++] = 0x00;
		}
		for (int i = 0; i < tlvData.length; i++) {
			d[sum++] = tlvData[i];
		}
		byte c = (byte) 0x60;
		byte s = (byte) 0x12;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		if (resp.GetStatus() == StatusCode.EOK_NextCommand) {
			TranDataThread dataThread = new TranDataThread(this);
			dataThread.start();
		}
		return resp;
	}

	public VivoProtocol2 Contact_Retrieve_Transaction_Result(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x60;
		byte s = (byte) 0x13;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_Reader_Status(byte nInterface)
			throws VivoDeviceException {
		byte[] d = new byte[1];
		byte c = (byte) 0x60;
		byte s = (byte) 0x14;
		d[0] = nInterface;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_ICS_Identification()
			throws VivoDeviceException {
		byte[] d = null;
		byte c = (byte) 0x60;
		byte s = (byte) 0x15;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Set_ICS_Identification(byte ics)
			throws VivoDeviceException {
		byte[] d = new byte[1];
		byte c = (byte) 0x60;
		byte s = (byte) 0x16;
		d[0] = ics;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_LCD_Display_Control(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x61;
		byte s = (byte) 0x01;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_PIN_Control(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x61;
		byte s = (byte) 0x02;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Contact_Get_MSR_Data_Control(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0x61;
		byte s = (byte) 0x03;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 ICC_Loopback_Control(byte[] data)
			throws VivoDeviceException {
		byte[] d = data;
		byte c = (byte) 0xFD;
		byte s = (byte) 0x60;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/*************************************************************
	*        Contactless reader commands list
	**************************************************************/

	public VivoProtocol2 Ping() throws VivoDeviceException {
		// Sends 18 01 with no data; any reply that ScanResponse accepts is returned.
		byte c = (byte) 0x18;
		byte s = (byte) 0x01;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Poll_Mode(byte data) throws VivoDeviceException {
		byte c = (byte) 0x01;
		byte s = (byte) 0x01;
		byte[] d = new byte[1];
		d[0] = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Control_User_Interface(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x01;
		byte s = (byte) 0x02;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Source(byte[] data) throws VivoDeviceException {
		byte c = (byte) 0x01;
		byte s = (byte) 0x05;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Source() throws VivoDeviceException {
		byte c = (byte) 0x01;
		byte s = (byte) 0x05;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Transaction_Result() throws VivoDeviceException {
		// 03 40 is one of the pairs DirectWrite leaves out of the byte log, as is 03 00 below.
		byte c = (byte) 0x03;
		byte s = (byte) 0x40;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_PlainText_Transaction_Result()
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x00;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Configuration() throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x02;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Update_Balance_Command(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x03;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Configurable_AID(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x04;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_All_AIDs() throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x05;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Configurable_Group(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x06;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_All_Groups() throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x07;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Configuration(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x00;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Sends 04 09 with no data.
	 */
	public VivoProtocol2 Set_Configuration_Defaults_Command()
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x09;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Configurable_AID(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x02;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Configurable_Group(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x03;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_Configurable_AID(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x04;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_Configurable_Group(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x05;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Sets bCancel so the loop in Activate_Transaction_Command stops reading, then waits 500 ms,
	 * the length of one read in that loop, before sending 05 01 on the same device. Both flags are
	 * cleared only after ProtocolIO returns; if it throws, they stay as they were, with bCancel
	 * still true.
	 */
	public VivoProtocol2 Cancel_Transaction_Command() throws VivoDeviceException {
		bCancel = true;
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		byte c = (byte) 0x05;
		byte s = (byte) 0x01;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		bThreadRun = false;
		bCancel = false;
		return resp;
	}

	/**
	 * Sends 05 02 and, unlike Cancel_Transaction_Command, leaves bThreadRun and bCancel unchanged.
	 */
	public VivoProtocol2 Stop_Transaction()
		throws VivoDeviceException {
	byte c = (byte) 0x05;
	byte s = (byte) 0x02;
	byte[] d = null;
	VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
	VivoProtocol2 resp = ProtocolIO(cmd);
	return resp;
}

	/**
	 * Paired with Get_Cash_Transaction_Reader_Risk_Parameters: 04 0C sets and 03 0C reads, and the
	 * cashback and DRL pairs below follow the same pattern with 0D and 0E.
	 */
	public VivoProtocol2 Set_Cash_Transaction_Reader_Risk_Parameters(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x0C;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Cash_Transaction_Reader_Risk_Parameters()
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x0C;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_Cashback_Transaction_Reader_Risk_Parameters(
			byte[] data) throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x0D;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Cashback_Transaction_Reader_Risk_Parameters()
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x0D;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_DRL_Reader_Risk_Parameters(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x04;
		byte s = (byte) 0x0E;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_DRL_Reader_Risk_Parameters(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x03;
		byte s = (byte) 0x0E;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * The D0 group handles CA public keys; rid or key bytes go out unchanged, and the list and
	 * delete-all calls send no data.
	 */
	public VivoProtocol2 Get_CA_Public_Key(byte[] rid)
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x01;
		byte[] d = rid;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_CA_Public_Key_Hash(byte[] rid)
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x02;
		byte[] d = rid;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Set_CA_Public_Key(byte[] key)
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x03;
		byte[] d = key;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_CA_Public_Key(byte[] rid)
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x04;
		byte[] d = rid;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 DeleteAll_CA_Public_Keys()
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x05;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 GetAll_CA_Public_RIDs()
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x06;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 List_CA_Public_Key_IDs_or_RID(byte[] rid)
			throws VivoDeviceException {
		byte c = (byte) 0xD0;
		byte s = (byte) 0x07;
		byte[] d = rid;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Processor_Type() throws VivoDeviceException {
		byte c = (byte) 0x09;
		byte s = (byte) 0x02;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Main_Firmware_Version() throws VivoDeviceException {
		byte c = (byte) 0x09;
		byte s = (byte) 0x03;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Module_Version_Information()
			throws VivoDeviceException {
		byte c = (byte) 0x09;
		byte s = (byte) 0x20;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * The 84 group covers the revocation, exception and torn-transaction logs; each method either
	 * passes its data unchanged or sends none.
	 */
	public VivoProtocol2 Get_EMV_Revocation_Log_Status()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x03;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Add_Entry_to_EMV_Revocation_List(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x04;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_All_Entries_for_Single_Index_in_EMV_Revocation_List(
			byte[] data) throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x05;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_All_Entries_from_EMV_Revocation_List()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x06;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_EMV_Revocation_List(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x07;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_EMV_Exception_Log_Status()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x08;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Add_Entry_to_EMV_Exception_List(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x09;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_Entry_from_EMV_Exception_List(
			byte[] data) throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0A;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_All_Entries_from_EMV_Exception_List()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0B;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_EMV_Exception_List(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0C;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Delete_an_Entry_from_EMV_Revocation_List(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0D;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Reset_Torn_Transaction_Log()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0E;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Clean_Torn_Transaction_Log()
			throws VivoDeviceException {
		byte c = (byte) 0x84;
		byte s = (byte) 0x0F;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * mode is the single data byte.
	 */
	public VivoProtocol2 Pass_Through_Mode(byte mode)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x01;
		byte[] d = new byte[1];
		d[0] = mode;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_PCD_and_PICC_Parameters()
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x05;
		byte[] d = null;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Uses its own timeout of (timeout1 + 3) * 1000 ms instead of the default, so timeout1 of 10
	 * gives 13000 ms, which also sets the pause in ProtocolIO to 130 ms.
	 */
	public VivoProtocol2 Poll_for_Token(byte timeout1, byte timeout2)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x02;
		byte[] d = new byte[2];
		d[0] = timeout1;
		d[1] = timeout2;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd, (timeout1+3)*1000);
		return resp;
	}

	public VivoProtocol2 Enhanced_Poll_for_Token(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x0C;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * true sends 01 and false sends 00.
	 */
	public VivoProtocol2 Antenna_Control(boolean mode) throws VivoDeviceException {
		byte c = (byte) 0x28;
		byte s = (byte) 0x01;
		byte[] d = new byte[1];
		if(mode){
			d[0] = (byte) 0x01;
		}else{
			d[0] = (byte) 0x00;
		}
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Buzzer_Control_Short(byte buzzer)
			throws VivoDeviceException {
		byte c = (byte) 0x0B;
		byte s = (byte) 0x01;
		byte[] d = new byte[1];
		d[0] = buzzer;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Buzzer_Control_Long(byte buzzer)
			throws VivoDeviceException {
		byte c = (byte) 0x0B;
		byte s = (byte) 0x02;
		byte[] d = new byte[1];
		d[0] = buzzer;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * apdu is the whole payload, with no interface byte in front, unlike Exchange_APDU_Data.
	 */
	public VivoProtocol2 Exchange_Contactless_Data(byte[] apdu)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x03;
		byte[] d = apdu;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 PCDSingle_Command_Exchange(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x04;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 High_Level_Halt_Command(byte cardType)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x09;
		byte[] d = new byte[1];
		d[0] = cardType;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Enhanced_Pass_Through_Command(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x0B;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 MifareAuthenticate_Block(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x06;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Mifare_Read_Blocks(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x07;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Mifare_Write_Blocks(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x08;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Mifare_ePurse_Command(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x0A;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * Uses 2C 40, which differs from 02 40 in the command byte, so DirectWrite does log it.
	 */
	public VivoProtocol2 NFC_Commands(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x2C;
		byte s = (byte) 0x40;
		byte[] d = data;

		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * 29 04 shares its command byte with Get_Firmware_Version, which sends 29 00.
	 */
	public VivoProtocol2 Get_USB_Boot_Loader_Version()
			throws VivoDeviceException {
		byte c = (byte) 0x29;
		byte s = (byte) 0x04;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	/**
	 * data goes out unchanged under 12 02; Get_Serial_Number below uses 12 01 with no data.
	 */
	public VivoProtocol2 Set_Serial_Number(byte[] data)
			throws VivoDeviceException {
		byte c = (byte) 0x12;
		byte s = (byte) 0x02;
		byte[] d = data;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

	public VivoProtocol2 Get_Serial_Number() throws VivoDeviceException {
		byte c = (byte) 0x12;
		byte s = (byte) 0x01;
		byte[] d = null;
		VivoProtocol2 cmd = VivoProtocol2.BuildCommand(c, s, d);
		VivoProtocol2 resp = ProtocolIO(cmd);
		return resp;
	}

}
