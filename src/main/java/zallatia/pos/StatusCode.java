package zallatia.pos;

import java.util.HashMap;

/** POS Peripheral : Status Codes
 */

/**
 * Class containing error codes and their descriptions
 *
 */
public final class StatusCode {
	/**
	 * OK - Command Succeeded, no error occurred
	 */
	public final static int	EOK						    = 0x00;
	/**
	 * Incorrect Header Tag
	 */
	public final static int	EIncorrect_Header		    = 0x01;
	/**
	 * Unknown Command
	 */
	public final static int	EUnknown_Command		    = 0x02;
	/**
	 * Unknown Sub-Command
	 */
	public final static int	EUnknown_Sub			    = 0x03;
	/**
	 * CRC Error in Frame
	 */
	public final static int	ECRC					    = 0x04;
	/**
	 * Incorrect Parameter
	 */
	public final static int	EIncorrect_Paramter	        = 0x05;
	/**
	 * Parameter Not Supported
	 */
	public final static int	EParameter_Not_Supported	= 0x06;
	/**
	 * Mal-formatted Data
	 */
	public final static int	EMal_formatted          	= 0x07;
	/**
	 * Timeout
	 */
	public final static int	ETimeout                   	= 0x08;

	/**
	 * Failed / NACK
	 */
	public final static int	EFailed                 	= 0x0a;
	/**
	 * Command not Allowed
	 */
	public final static int	ECommand                    = 0x0b;
	/**
	 * Sub-Command not Allowed
	 */
	public final static int	ESub_Command            	= 0x0c;
	/**
	 * Buffer Overflow (Data Length too large for reader buffer)
	 */
	public final static int	EBuffer                    	= 0x0d;
	/**
	 * User Interface Event
	 */
	public final static int	EUser_Interface_Event       = 0x0e;
	/**
	 * Communication type not supported, VT-1, burst, etc.
	 */
	public final static int	ECommunication            	= 0x11;
	/**
	 * Secure interface is not functional or is in an intermediate state.
	 */
	public final static int	ESecure                  	= 0x12;
	/**
	 * Data field is not mod 8
	 */
	public final static int	EData                    	= 0x13;
	/**
	 * Pad 0x80 not found where expected
	 */
	public final static int	EPad                    	= 0x14;
	/**
	 * Specified key type is invalid
	 */
	public final static int	ESpecified_Key_Invalid    	= 0x15;
	/**
	 * Could not retrieve key from the SAM (InitSecureComm)
	 */
	public final static int	ERetrieve_Key            	= 0x16;
	/**
	 * Hash code problem
	 */
	public final static int	Ehash                      	= 0x17;
	/**
	 * Could not store the key into the SAM (InstallKey)
	 */
	public final static int	ECStore_Key                 = 0x18;
	/**
	 * Frame is too large
	 */
	public final static int	EFrame                    	= 0x19;
	/**
	 * Unit powered up in authentication state but POS must resend the
	 * InitSecureComm command
	 */
	public final static int	EResend                		= 0x1a;
	/**
	 * The EEPROM may not be initialized because SecCommInterface does not make
	 * sense
	 */
	public final static int	EEEPROM                    	= 0x1b;
	/**
	 * Problem encoding APDU
	 */
	public final static int	EProblem_Encoding_APDU      = 0x1c;
	/**
	 * Unsupported Index (ILM) SAM Transceiver error – problem communicating with
	 * the SAM (Key Mgr)
	 */
	public final static int	EUnsupported_ILM        	= 0x20;
	/**
	 * Unexpected Sequence Counter in multiple frames for single bitmap (ILM)
	 * Length error in data returned from the SAM (Key Mgr)
	 */
	public final static int	EUnexpected            		= 0x21;
	/**
	 * Improper bit map (ILM)
	 */
	public final static int	EImproper_ILM            	= 0x22;
	/**
	 * Request Online Authorization
	 */
	public final static int	ERequest_Online            	= 0x23;
	/**
	 * ViVOCard3 raw data read successful
	 */
	public final static int	EViVOCard3_Card        		= 0x24;
	/**
	 * Message index not available (ILM) ViVOcomm activate transaction card type
	 * (ViVOcomm)
	 */
	public final static int	EMessage_Index            	= 0x25;
	/**
	 * Version Information Mismatch (ILM)
	 */
	public final static int	EVersion_Mismatch          	= 0x26;
	/**
	 * Not sending commands in correct index message index (ILM)
	 */
	public final static int	ENot_Sending_Commang        = 0x27;
	/**
	 * Time out or next expected message not received (ILM)
	 */
	public final static int	ETimeout_ILM            	= 0x28;
	/**
	 * ILM languages not available for viewing (ILM)
	 */
	public final static int	EILM_Language            	= 0x29;
	/**
	 * Other language not supported (ILM)
	 */
	public final static int	EOther_Language        		= 0x2a;

	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_1        	= 0x41;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_2        	= 0x42;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_3        	= 0x43;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_4        	= 0x44;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_5        	= 0x45;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_6        	= 0x46;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_7        	= 0x47;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_8        	= 0x48;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_9        	= 0x49;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_A         	= 0x4A;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_B         	= 0x4B;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_C         	= 0x4C;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_D         	= 0x4D;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_E         	= 0x4E;
	/**
	 * Module-specific errors for Key Manager
	 */
	public final static int	EModule_specific_F         	= 0x4F;

	/**
	 * Auto-Switch OK
	 */
	public final static int	EAuto_Switch_OK            	= 0x50;
	/**
	 * Auto-Switch failed
	 */
	public final static int	EAuto_Switch_Failed        	= 0x51;

	/**
	 * No Terminal Data
	 */
	public final static int	ENo_Terminal_Data        	= 0x60;
	/**
	 * Data has full
	 */
	public final static int	EData_Has_Full        		= 0x61;
	/**
	 * Flash was error
	 */
	public final static int	EFlash_Error                = 0x62;
	/**
	 * OK and Have Next Command
	 */
	public final static int	EOK_NextCommand        		= 0x63;

	/**
	 * Antenna error
	 */
	public final static int	EAntenna_Error            	= 0x70;

	/**
	 * Use another card
	 */
	public final static int	EUse_Another_Card          	= 0x80;
	/**
	 * Inser or swipe card
	 */
	public final static int	EInsert_Or_Swipe_Card     	= 0x81;

	/**
	 * Account DUKPT Key not exist
	 */
	public final static int	EAccount_Key_Not_Exist    	= 0x90;
	/**
	 * Account DUKPT Key KSN exausted
	 */
	public final static int	EAccount_Key_KSN         	= 0x91;

	/**
	 * Returns a description of an error code
	 *
	 * @param error - the code as an integer
	 * @return the error description as a string
	 */
	public static String GetErrorDescription(int error)
	{
		// Returns null for any code without an entry, such as 0x09, 0x0f, 0x10 or 0x1d to 0x1f.
		return map.get(error);
	}

	/**
	 * Keyed by the same numeric values as the constants above, but written out separately as
	 * literals. A new constant needs a matching entry here, or its description comes back null.
	 */
	private static HashMap<Integer, String>	map;
	/**
	 * Filled once when the class is loaded, before any GetErrorDescription call can run. Nothing
	 * else writes to the map.
	 */
	static
	{
		map = new HashMap<Integer, String>();

		// The text for 0x00 is the short "OK", not the longer wording in the constant's doc
		// comment.
		map.put(0x00, "OK");
		map.put(0x01, "Incorrect Header Tag");
		map.put(0x02, "Unknown Command");
		map.put(0x03, "Unknown Sub-Command");
		map.put(0x04, "CRC Error in Frame");
		map.put(0x05, "Incorrect Parameter");
		map.put(0x06, "Parameter Not Supported");
		map.put(0x07, "Mal-formatted Data");
		map.put(0x08, "Timeout");

		// There is no entry for 0x09 because no constant uses that value.
		map.put(0x0a, "Failed / NACK");
		map.put(0x0b, "Command not Allowed");
		map.put(0x0c, "Sub-Command not Allowed");
		map.put(0x0d, "Buffer Overflow (Data Length too large for reader buffer)");
		map.put(0x0e, "User Interface Event");

		// 0x0f and 0x10 are skipped here as well, so they have no description.
		map.put(0x11, "Communication type not supported, VT-1, burst, etc.");
		map.put(0x12, "Secure interface is not functional or is in an intermediate state.");
		map.put(0x13, "Data field is not mod 8");
		map.put(0x14, "Pad 0x80 not found where expected");
		map.put(0x15, "Specified key type is invalid");
		map.put(0x16, "Could not retrieve key from the SAM (InitSecureComm)");
		map.put(0x17, "Hash code problem");
		map.put(0x18, "Could not store the key into the SAM (InstallKey)");
		map.put(0x19, "Frame is too large");
		map.put(0x1a, "Unit powered up in authentication state but POS must resend the InitSecureComm command");
		map.put(0x1b, "The EEPROM may not be initialized because SecCommInterface does not make sense");
		map.put(0x1c, "Problem encoding APDU");

		// The texts for 0x20, 0x21 and 0x25 each combine two meanings, and a lookup cannot tell
		// which one applies.
		map.put(0x20, "Unsupported Index (ILM) SAM Transceiver error \u2013 problem communicating with the SAM (Key Mgr)");
		map.put(0x21, "Unexpected Sequence Counter in multiple frames for single bitmap (ILM) Length error in data returned from the SAM (Key Mgr)");
		map.put(0x22, "Improper bit map (ILM)");
		map.put(0x23, "Request Online Authorization");
		map.put(0x24, "ViVOCard3 raw data read successful");
		map.put(0x25, "Message index not available (ILM) ViVOcomm activate transaction card type (ViVOcomm)");
		map.put(0x26, "Version Information Mismatch (ILM)");
		map.put(0x27, "Not sending commands in correct index message index (ILM)");
		map.put(0x28, "Time out or next expected message not received (ILM)");
		map.put(0x29, "ILM languages not available for viewing (ILM)");
		map.put(0x2a, "Other language not supported (ILM)");

		// 0x41 through 0x4F all share one description, so the text alone cannot distinguish these
		// codes.
		map.put(0x41, "Module-specific errors for Key Manager");
		map.put(0x42, "Module-specific errors for Key Manager");
		map.put(0x43, "Module-specific errors for Key Manager");
		map.put(0x44, "Module-specific errors for Key Manager");
		map.put(0x45, "Module-specific errors for Key Manager");
		map.put(0x46, "Module-specific errors for Key Manager");
		map.put(0x47, "Module-specific errors for Key Manager");
		map.put(0x48, "Module-specific errors for Key Manager");
		map.put(0x49, "Module-specific errors for Key Manager");
		map.put(0x4A, "Module-specific errors for Key Manager");
		map.put(0x4B, "Module-specific errors for Key Manager");
		map.put(0x4C, "Module-specific errors for Key Manager");
		map.put(0x4D, "Module-specific errors for Key Manager");
		map.put(0x4E, "Module-specific errors for Key Manager");
		map.put(0x4F, "Module-specific errors for Key Manager");

		// 0x50 is an "OK" outcome despite sitting among error codes. Callers that test only for
		// EOK will treat it as a failure.
		map.put(0x50, "Auto-Switch OK");
		map.put(0x51, "Auto-Switch failed");

		map.put(0x60, "No Terminal Data");
		map.put(0x61, "Data has full");
		map.put(0x62, "Flash was error");
		// 0x63 also reports success, but with a further command to follow.
		map.put(0x63, "OK and Have Next Command");

		map.put(0x70, "Antenna error");

		map.put(0x80, "Use another card");
		map.put(0x81, "Inser or swipe card");

		map.put(0x90, "Account DUKPT Key not exist");
		map.put(0x91, "Account DUKPT Key KSN exausted");

	}

}
