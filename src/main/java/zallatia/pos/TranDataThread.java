/*
 * Polls the device in a background loop, decodes each frame into LCDControlData and passes it to
 * the tranDataHandler captured at construction. Each round reads for up to 500 ms unless
 * device.bCancel is set, then checks the declared payload length, trims the frame and decodes it.
 * The loop ends after a result frame with status StatusCode.EOK, when device.bThreadRun is cleared
 * from outside, or after the time limit, and then clears bThreadRun.
 */
package zallatia.pos;

import pos.LCDControlData;

public class TranDataThread extends Thread
{
	VivoDevice device;
	TranDataHandler handler;

	TranDataThread(VivoDevice device)  {
		this.device = device;
		this.handler = device.tranDataHandler;
	}
	/**
	 * Translate ControlData
	 */
	public LCDControlData TranslateControlData(byte[] arrBuf)
	{		
		LCDControlData controlData=null;
		if(arrBuf == null || arrBuf.length < 16)
		{
			return null;
		}
		// The payload is everything between the 14-byte header and the 2 trailing bytes, e.g. a
		// 20-byte buffer gives 4 bytes copied from offset 14.
		byte[] arrTemp = new byte[arrBuf.length-10-2 - 2 -2];
		System.arraycopy(arrBuf, 14, arrTemp,0, arrTemp.length);
		
		int nTempLen = arrTemp.length;
		int nByteCount = 0;
		// Byte 10 picks the frame kind: 0x61 is display control and 0x60 is result data; any other
		// value returns null.
		if(arrBuf[10]==0x61)
		{
			
			if(nTempLen==0)
			{
				return null;
			}
			// A lone 0x10 byte is a clear-screen command with no further fields, so the switch
			// below always yields Clear Screen.
			if(arrTemp.length==1 && arrTemp[0] == 0x10)
			{
				controlData = new LCDControlData();
				controlData.isTranDataResult = false;
				controlData.arrTranData = null;
				//Display Mode
				controlData.DisplayMode = arrTemp[0];	
				switch(controlData.DisplayMode)
				{
				case 0x01:
					controlData.DisplayModeValue="Menu Display";
					break;
				case 0x02:
					controlData.DisplayModeValue="Normal Display get function key";
					break;
				case 0x03:
					controlData.DisplayModeValue="Display without key input";
					break;
				case 0x08:
					controlData.DisplayModeValue="Language Menu Display";
					break;
				case 0x10:
					controlData.DisplayModeValue="Clear Screen";
					break;
				default:
					controlData.DisplayModeValue=null;
					break;	
				}			
			}
			else
			{
			
			
			nByteCount = 0;
			controlData = new LCDControlData();
			controlData.isTranDataResult = false;
			controlData.arrTranData = null;
			//Display Mode
			controlData.DisplayMode = arrTemp[0];	
			switch(controlData.DisplayMode)
			{
			case 0x01:
				controlData.DisplayModeValue="Menu Display";
				break;
			case 0x02:
				controlData.DisplayModeValue="Normal Display get function key";
				break;
			case 0x03:
				controlData.DisplayModeValue="Display without key input";
				break;
			case 0x08:
				controlData.DisplayModeValue="Language Menu Display";
				break;
			case 0x10:
				controlData.DisplayModeValue="Clear Screen";
				break;
			default:
				controlData.DisplayModeValue=null;
				break;	
			}
			// After the mode byte, each field is a two-byte little-endian length plus that many
			// bytes; a field is read only while both length bytes remain.
			nByteCount ++;
			//TimeOUT
			if(nByteCount+1<nTempLen)
			{
				// Low byte first: 0x05 0x00 gives 5 and 0x00 0x01 gives 256; values of 32768 and
				// up turn negative in the short cast and fail the check below.
				controlData.TimeoutLength = (short)((arrTemp[nByteCount] & 0xFF) + ((arrTemp[nByteCount+1] & 0xFF)*256));
				// The length must fit in what follows its own prefix: with nTempLen 10 and
				// nByteCount 1, at most 7 bytes.
				if(controlData.TimeoutLength<0 || controlData.TimeoutLength>nTempLen-nByteCount-2)
				{
					return null;
				}
				if(controlData.TimeoutLength>0)
				{
					controlData.TimeoutValue = new byte[controlData.TimeoutLength];
					System.arraycopy(arrTemp, nByteCount +2,controlData.TimeoutValue, 0, controlData.TimeoutLength);					
				}
				nByteCount +=2+controlData.TimeoutLength;
			}
			
			//Language
			if(nByteCount+1<nTempLen)
			{
				controlData.LanguageLength = (short)((arrTemp[nByteCount] & 0xFF) + ((arrTemp[nByteCount+1] & 0xFF)*256));
				if(controlData.LanguageLength<0 || controlData.LanguageLength>nTempLen-nByteCount-2)
				{
					return null;
				}
				if(controlData.LanguageLength>0)
				{
					controlData.Language = new byte[controlData.LanguageLength];
					System.arraycopy(arrTemp, nByteCount +2,controlData.Language, 0, controlData.LanguageLength);
				}
				nByteCount +=2+controlData.LanguageLength;						
			}
			
			//Message
			if(nByteCount+1<nTempLen)
			{
				controlData.MessageLength = (short)((arrTemp[nByteCount] & 0xFF) + ((arrTemp[nByteCount+1] & 0xFF)*256));
				if(controlData.MessageLength<0 || controlData.MessageLength>nTempLen-nByteCount-2)
				{
					return null;
				}
				if(controlData.MessageLength>0)
				{
					controlData.Message = new byte[controlData.MessageLength];
					System.arraycopy(arrTemp, nByteCount +2,controlData.Message, 0, controlData.MessageLength);
				}
				nByteCount += controlData.MessageLength+2;						
			}
			
			//BackLightTime,
			if(nByteCount+1<nTempLen)
			{
				controlData.BackLightTime = (short)((arrTemp[nByteCount] & 0xFF) + ((arrTemp[nByteCount+1] & 0xFF)*256));
				if(controlData.BackLightTime<0 || controlData.BackLightTime>nTempLen-nByteCount-2)
				{
					return null;
				}
				if(controlData.BackLightTime>0)
				{
					controlData.BackLightValue = new byte[controlData.BackLightTime];
					System.arraycopy(arrTemp, nByteCount +2,controlData.BackLightValue, 0, controlData.BackLightTime);
				}
				nByteCount += controlData.MessageLength+2;						
			}
			}
			
		}
		else if(arrBuf[10]==0x60)
		{
			nByteCount = 0;
			controlData = new LCDControlData();
			controlData.isTranDataResult = true;
			// This length is high byte first, unlike the field lengths, and may not run past the
			// end of the buffer.
			int nTranDataLen = ((arrBuf[12] & 0xFF)*256) + (arrBuf[13]  & 0xFF);
			if(nTranDataLen > arrBuf.length-14)
			{
				return null;
			}
			controlData.arrTranData = new byte[nTranDataLen];
			System.arraycopy(arrBuf, 14, controlData.arrTranData, 0, nTranDataLen);					
		}
		return controlData;
	}

	
	public void run()
	{
		long lBaseTime = System.currentTimeMillis();
		long lCurrentTime = 0;
		byte[] arrRecv = null;
		int nRecvLen = 0;
		
		device.bThreadRun = true;
		
		while(true)
		{
			//read data & data handle
			try
			{
				// A round that reads nothing, while cancelled or on a failed read, passes no frame on.
				arrRecv = null;
				// A read lasts at most 500 ms, so one under way when Cancel_Transaction_Command sets
				// bCancel ends within its 500 ms wait and does not take the cancel's reply.
				if(!device.bCancel)
				{
					arrRecv = device.DirectRead(500);
				}
			}
			catch(VivoDeviceException e)
			{
				//skip this round, but still honour a stop request; the 200 ms sleep and the
				//elapsed-time check below still follow
				if(!device.bThreadRun)
				{
					break;
				}
			}
			if(arrRecv==null)
			{
				nRecvLen = 0;
			}
			else if(arrRecv.length < 16 || 16+((arrRecv[12] & 0xFF)*256) + (arrRecv[13]  & 0xFF) > arrRecv.length)
			{
				nRecvLen = 0;
			}
			else frame:
			{
				nRecvLen = arrRecv.length;
				// Drops any bytes read past the frame end: a payload of 4 keeps 14 + 4 + 2 = 20
				// bytes.
				int nRespLen = 14+((arrRecv[12] & 0xFF)*256) + (arrRecv[13]  & 0xFF) + 2;
				byte[] arrResp = new byte[nRespLen];
												
				System.arraycopy(arrRecv, 0, arrResp, 0, nRespLen);
				//Translate
				LCDControlData controlData = TranslateControlData(arrResp);
				if(controlData == null)
				{
					//skip this frame, but still honour a stop request, the sleep and the time limit
					if(!device.bThreadRun)
					{
						break;
					}
					// Leaves only the labeled block, so the sleep, the time limit and the stop
					// checks below still run.
					break frame;
				}
				
												
				//Call handler
				handler.DataHandler(controlData);
				
				//Terminate
				if(arrResp[10]==0x60 && arrResp[11]==StatusCode.EOK)
				{
					// A result frame with status EOK ends the transaction after the handler has
					// seen it.
					device.bThreadRun = false;
					break;
				}
			}
			

			lCurrentTime = System.currentTimeMillis();			
			try {
				
				Thread.sleep(200);
			}catch(Exception ex) {}
			
			// Elapsed milliseconds are turned into seconds, so the limit is 100000 seconds, about
			// 27.8 hours.
			if((lCurrentTime - lBaseTime)/1000 > 100000)
			{
				break;
			}
			if(!device.bThreadRun)
			{
				break;
			}
			
		}
		// Cleared on every way out of the loop so the device can see that the thread has ended.
		device.bThreadRun = false;		
	}
}
