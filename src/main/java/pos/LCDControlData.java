/*
 * Holds one decoded frame: raw result bytes when isTranDataResult is set, otherwise display mode
 * plus length-prefixed display fields.
 */
package pos;

public class LCDControlData
{
	public boolean isTranDataResult;
	public byte DisplayMode ;
	public String DisplayModeValue;	
	public short TimeoutLength ;
	public byte[] TimeoutValue;		
	public short LanguageLength ;
	public byte[] Language;
	public short MessageLength;
	public byte[] Message;
	
	public short BackLightTime ;
	public byte[] BackLightValue;
	public byte[] arrTranData;
	
}
