import java.math.BigDecimal;
import java.util.Arrays;

import pos.util;
import zallatia.pos.StatusCode;
import zallatia.pos.VivoDevice;
import zallatia.pos.VivoProtocol2;

/**
 * Example: the caller's part against the reader named "reader" in posconfig.json.
 * Arguments: a serial number to set and read back, and an amount for a contact transaction.
 */
public class ReaderExample {
	public static void main(String[] args) throws Exception {
		VivoDevice dev = new VivoDevice();
		dev.Open("reader");
		System.out.println(dev.Get_SDK_Version());
		System.out.println("Ping: " + StatusCode.GetErrorDescription(dev.Ping().GetStatus()));
		dev.Set_Serial_Number(args[0].getBytes());
		byte[] raw = dev.Get_Serial_Number().GetRawData();
		System.out.println("Serial number: " + new String(Arrays.copyOfRange(raw, 14, raw.length - 2)));

		dev.registerDataHandler(ld -> {
			if (ld.isTranDataResult) {
				System.out.println("Transaction data: " + util.bytesToHexString(ld.arrTranData));
			} else {
				System.out.println(ld.DisplayModeValue + ": " + util.bytesToHexString(ld.Message));
			}
		});
		VivoProtocol2 r = dev.Contact_Start_Transaction(false, 30, 30, new BigDecimal(args[1]),
				BigDecimal.ZERO, (byte) 0x00, new byte[0]);
		if (r == null) {
			System.out.println("Amount has more than 12 digits");
		} else {
			System.out.println("Start transaction: " + StatusCode.GetErrorDescription(r.GetStatus()));
		}
		while (dev.bThreadRun) {
			Thread.sleep(100);
		}
		dev.Close();
	}
}
