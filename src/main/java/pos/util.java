/*
 * Extracts magnetic-stripe card fields from reader output that carries a block after the DF EE 23
 * marker, and counts items in TLV-encoded buffers. parseMSRData copies the framed block, reads its
 * length and flag bytes, and then slices masked, encrypted, hash, serial and KSN fields in a fixed
 * order into static fields. Those fields are shared by the whole class, so a caller must run
 * parseMSRData first and read the getters before the next parse overwrites them. getMSRDataTrack1
 * and getMSRDataTrack2 walk a layout with a leading attribute byte and optional KSN and
 * result-code TLVs, and return one track without touching that shared state. TLV_getCount chains
 * the private tag and length readers and prints each header to standard output.
 */
package pos;

public class util {
	/**
	 * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex digits
	 * followed by a space, with CRLF after every 40th byte. For example, {0x0A, 0xFF} gives "0a ff
	 * ", and a 10-byte input gives a 30-character string with no line break.
	 */
	public static String bytesToHexString(byte[] src){   
		StringBuilder stringBuilder = new StringBuilder("");   
		if (src == null || src.length <= 0) {   
			return null;   
		}   
		for (int i = 0; i < src.length; i++) {   
			// Masking with 0xFF turns a negative byte such as 0xFF (-1) into 255, so toHexString
			// yields "ff" rather than a sign-extended "ffffffff".
			int v = src[i] & 0xFF;   
			String hv = Integer.toHexString(v);   
			if (hv.length() < 2) {   
				stringBuilder.append(0);   
			}   
			stringBuilder.append(hv);
			stringBuilder.append(" ");
			if(((i+1)%40) == 0){
				stringBuilder.append("\r\n");
			}
		}   
		return stringBuilder.toString();   
	}  
	
	/**
	 * True when count bytes starting at offset lie inside buf. Writing the test as offset <=
	 * length - count avoids the int overflow that offset + count could cause, and a negative
	 * count, such as one read from a signed length byte of 0x80 or higher, always fails.
	 */
	private static boolean inRange(byte[] buf, int offset, int count) {
		return offset >= 0 && count >= 0 && offset <= buf.length - count;
	}
	

	/**
	 * Returns the tag's length in bytes, 1 to 4. A first byte whose low five bits are all set
	 * means more tag bytes follow, and each later byte with bit 0x80 set adds one more. For
	 * example, DF EE 23 gives 3, since DF&1F is 1F, EE has 0x80 set and 23 does not. Each tag byte
	 * is printed.
	 */
	private static int TLV_GetTag(byte[] pByte, int offset) {
		int Tlen = 1;
		
		System.out.printf("TAG: 0x%x ", pByte[offset]);
		/* TAG first byte */
		if((pByte[offset] & 0x1F)==0x1f){
			Tlen++;
			System.out.printf("0x%x ", pByte[offset+1]);
			/* TAG 2nd byte */
			if((pByte[offset+1]&0x80)==0x80)
			{
				Tlen ++;
				System.out.printf("0x%x ", pByte[offset+2]);
				/* TAG 3rd byte */
				if((pByte[offset+2]&0x80)==0x80)
				{
					System.out.printf("0x%x ", pByte[offset+3]);
					Tlen ++;
				}
			}
		}
		return Tlen;
	}
	

	/**
	 * Returns how many length bytes were consumed and stores the decoded value length in vLen[0].
	 * For example, 05 gives value 5 and 1 byte, 81 C8 gives 200 and 2 bytes, and 82 01 2C gives
	 * 300 and 3 bytes. A long form whose low nibble is 0 leaves both results 0.
	 */
	private static int TLV_GetLength(byte[] pByte, int offset, int[] vLen) {
		int Llen = 0;
		int byteCount = 0;
		
		// vLen[0] is cleared first, so it reads 0 if no branch sets it.
		vLen[0] = 0;
		if((pByte[offset]&0x80)==0x80) 
		{
			System.out.printf("LEN: 0x%x ", pByte[offset]);
			if((pByte[offset]&0x0F)==1){
				System.out.printf("LEN: 0x%x ", pByte[offset+1]);
				Llen = pByte[offset+1] & 0xFF;
				byteCount = 2;
			}
			else if((pByte[offset]&0x0F)>=2){
				// Any long form with two or more length bytes declared reads only the next two
				// bytes, big-endian.
				Llen = (pByte[offset+1] & 0xFF)<<8|(pByte[offset+2] & 0xFF);
				byteCount = 3;
				System.out.printf("LEN: 0x%x ", pByte[offset+1]);
				System.out.printf("LEN: 0x%x ", pByte[offset+2]);
			}
		}
		else{
			// In the short form the high bit is clear, so the signed byte is already the
			// non-negative length 0 to 127.
			Llen = pByte[offset];
			byteCount = 1;
			System.out.printf("LEN: 0x%x ", pByte[offset]);
		}
		vLen[0] = Llen;
		System.out.printf("Value length: 0x%x \n\n", Llen);
		
		return byteCount;
	}
	/**
	 * Counts consecutive tag-length-value items by adding each tag size, length size and value
	 * size to the offset until it reaches tlvDataLen. For example, DF EE 23 02 AA BB with length 6
	 * advances 3 + 1 + 2 = 6 and returns 1. It returns 0 for null input or a length of 2 or less.
	 */
	public static int TLV_getCount( byte[] tlvData, int tlvDataLen){
		
		int count = 0;
		
		if(tlvData == null || tlvDataLen <= 2)
			return 0;
		int offset = 0;
		int[] vLen = new int[1];
		try{
			do{
				offset += TLV_GetTag(tlvData, offset);
				offset += TLV_GetLength(tlvData, offset, vLen);
				offset += vLen[0];
				count ++;			
			}while(offset<tlvDataLen);
		}catch(ArrayIndexOutOfBoundsException ae){
			ae.printStackTrace();
		}
		catch(IndexOutOfBoundsException ie){
			ie.printStackTrace();
		}
		return count;
		
	}
	 
	 private static byte cardType = 0x00;
	 private static byte[] encTrack1 = null;
	 private static byte[] encTrack2 = null;
	 private static byte[] maskTrack1 = null;
	 private static byte[] maskTrack2 = null;
	 private static byte[] dataTrack3 = null;
	 private static String serialNumber = "";
	 private static byte[] ksn = null;
	 private static byte encryptionType = 0x00;
	 private static byte[] hash1 = null;
	 private static byte[] hash2 = null;
	
	 /**
	  * Returns true only when a DF EE 23 block with card type 0x80 is found and every flagged
	  * field fits inside it. Fields filled before a later bounds failure stay set even though
	  * false is returned.
	  */
	 public static boolean parseMSRData(byte[] msrData, int msrDatalen){
		 
		 // Every field is reset first, so a call that finds no block leaves no values from an
		 // earlier card.
		 cardType = 0x00;
		 encTrack1 = null;
		 encTrack2 = null;
		 maskTrack1 = null;
		 maskTrack2 = null;
		 dataTrack3 = null;
		 serialNumber = "";
		 ksn = null;
		 encryptionType = 0x00;
		 hash1 = null;
		 hash2 = null;
		 
		int i = 0;
		int	dataLen = 0;
		
		byte[] data = null;
			
		for(i = 0; i < msrDatalen && i + 2 < msrData.length; i++){
			if(msrData[i]==(byte)0xdf && msrData[i+1]==(byte)0xee && msrData[i+2]==(byte)0x23){
				// Skips forward from the marker to the first 0x02 byte, which is where the framed
				// block starts and the copy begins.
				while(i < msrData.length && msrData[i]!=2){
					i++;
					if(i < msrData.length && msrData[i]==2)
						break;
				}	
				if(!inRange(msrData, i, 3))
					return false;

				// The 16-bit length after 0x02 is little-endian, and 6 is added for the 0x02 byte,
				// the two length bytes and three trailing bytes. For example, 02 50 00 gives
				// 0x0050 = 80 and a block of 86 bytes.
				dataLen = ((msrData[i+2]&0xFF)<<8) + (msrData[i+1]&0xFF) + 2 + 3 + 1;
				if(!inRange(msrData, i, dataLen))
					return false;
				data = new byte[dataLen];
				System.arraycopy(msrData, i, data, 0, dataLen);	
				break;
			}				
		}
		// This is also false when the marker never appeared, because dataLen stays 0. It
		// guarantees header bytes 0 to 9 exist before they are indexed.
		if(dataLen < 10)
			return false;
		
		
		if(data[3] != (byte)0x80)
			return false;
		cardType = data[3];
		
		int t1EncLength = 0x00;
		int t2EncLength = 0x00;
		// Header layout: byte 3 is the card type, bytes 5 to 7 hold the three track lengths, byte
		// 8 holds mask-side flags and byte 9 holds hash-side flags.
		int t1Length = 	data[5]&0xFF;
		int t2Length = 	data[6]&0xFF;
		int t3Length = 	data[7]&0xFF;
		byte maskData = data[8];
		byte hashData = data[9];
		// Bit 0x10 of the mask flags chooses type 2 with 16-byte padding. Otherwise the type is 1
		// with 8-byte padding.
		byte ET = (byte) (maskData&0x10);
		if(ET == (byte)0x10)
			encryptionType = 0x02;
		else
			encryptionType = 0x01;
		if(encryptionType == 0x01){ // 8-byte block padding
			// Each encrypted length is the clear length rounded up to a whole block. For example,
			// a 37-byte track 1 takes (4+1)*8 = 40 bytes with type 1 and 48 bytes with type 2.
			if(0 == (t1Length%8))
				t1EncLength = t1Length;
			else
				t1EncLength = (t1Length/8 + 1)*8;
			if(0 == (t2Length%8))
				t2EncLength = t2Length;
			else
				t2EncLength = (t2Length/8 + 1)*8;
		}else{
			if(0 == (t1Length%16))
				t1EncLength = t1Length;
			else
				t1EncLength = (t1Length/16 + 1)*16;
			if(0 == (t2Length%16))
				t2EncLength = t2Length;
			else
				t2EncLength = (t2Length/16 + 1)*16;
		}
		
		// Fields follow the 10-byte header with no gaps, so pos1 advances past each field that is
		// present. The order masked T1, masked T2, T3, encrypted T1, encrypted T2, hash1, hash2,
		// serial, KSN must be kept, or every later slice shifts.
		int pos1 = 10;//offset
		byte md = (byte) (maskData&0x01);
		if (t1Length > 0 && md == 0x01){
			if(!inRange(data, pos1, t1Length))
				return false;
			maskTrack1 = new byte[t1Length];
			System.arraycopy(data, pos1, maskTrack1, 0, t1Length);
			pos1 += (t1Length);
		}
		
		md = (byte) (maskData&0x02);
		if(t2Length>0 && md == 0x02){
			if(!inRange(data, pos1, t2Length))
				return false;
			maskTrack2 = new byte[t2Length];
			System.arraycopy(data, pos1, maskTrack2, 0, t2Length);
			pos1 += (t2Length);
		}
	       
		md = (byte) (maskData&0x04);
		if(t3Length>0 && md == 0x04){
			if(!inRange(data, pos1, t3Length))
				return false;
			dataTrack3 = new byte[t3Length];
			System.arraycopy(data, pos1, dataTrack3, 0, t3Length);
			pos1 += t3Length;
		}
	       
		byte hd = (byte) (hashData&0x01);
		// Encrypted tracks are gated by bits 0x01 and 0x02 of the hash flags, not the mask flags.
		if(t1EncLength>0 && hd == 0x01){
			if(!inRange(data, pos1, t1EncLength))
				return false;
			encTrack1 = new byte[t1EncLength];
			System.arraycopy(data, pos1, encTrack1, 0, t1EncLength);
			pos1 += t1EncLength;
		}
		hd = (byte) (hashData&0x02);
		if(t2EncLength>0 && hd == 0x02){
			if(!inRange(data, pos1, t2EncLength))
				return false;
			encTrack2 = new byte[t2EncLength];
			System.arraycopy(data, pos1, encTrack2, 0, t2EncLength);
			pos1 += t2EncLength;
		}
		
		hd = (byte) (hashData&0x08);
		// Each hash is a fixed 20 bytes. It is taken only when its track has a nonzero clear
		// length.
		if(t1Length>0 && hd == 0x08){
			if(!inRange(data, pos1, 20))
				return false;
			hash1 = new byte[20];
			System.arraycopy(data, pos1, hash1, 0, 20);
			pos1 += 20;
		}
		
		hd = (byte) (hashData&0x10);
		if (t2Length>0 && hd == 0x10){
			if(!inRange(data, pos1, 20))
				return false;
			hash2 = new byte[20];
			System.arraycopy(data, pos1, hash2, 0, 20);
			pos1 += 20;
		}
		
		md = (byte) (maskData&0x80); //M
		// Bit 0x80 of the mask flags adds a 10-byte serial number, stored as spaced hex text, so
		// 10 bytes become 30 characters.
		if(md == (byte)0x80){
			if(!inRange(data, pos1, 10))
				return false;
			byte[] SN = new byte[10];
			System.arraycopy(data, pos1, SN, 0, 10);
			serialNumber = bytesToHexString(SN);
			pos1 += 10;
		}	
		
		hd = (byte) (hashData&0x80); //H
		// Bit 0x80 of the hash flags adds a 10-byte KSN, the last field read, so pos1 is not
		// advanced afterwards.
		if(hd == (byte)0x80){
			if(!inRange(data, pos1, 10))
				return false;
			ksn = new byte[10];
			System.arraycopy(data, pos1, ksn, 0, 10);
		}	
		return true;
	 } 
	   	       
	/**
	 * This and the getters below return the arrays held by the class itself, not copies, as left
	 * by the latest parseMSRData call. Each is null or 0 when its field was absent.
	 */
	public static byte[] getMaskTrack1(){
		return maskTrack1;
	}
	
	public static byte[] getMaskTrack2(){
		return maskTrack2;
	}
	public static byte[] getTrack3Data(){
		return dataTrack3;
	}
	public static byte[] getEncryptionTrack1(){
		return encTrack1;
	}
	public static byte[] getEncryptionTrack2(){
		return encTrack2;
	}
	public static byte[] getHash1(){
		return hash1;
	}
	
	public static byte[] getHash2(){
		return hash2;
	}
	
	public static byte getCardType(){
		return cardType;
	}
	public static byte getEncryptionType(){
		return encryptionType;
	}
	public static byte[] getKSN(){
		return ksn;
	}
	
	public static String getSerialNumber(){
		return serialNumber;
	}
	
	
	
	/**
	 * Returns track 1 bytes from a buffer made of an attribute byte, an optional FF EE 12 TLV, an
	 * optional DF EE 25 TLV, then the DF EE 23 block. It returns null when the block is missing or
	 * any declared length runs past the array.
	 */
	public static byte[] getMSRDataTrack1(byte[] tlvData, int tlvDataLen)
	{
		byte nAttribute = 0;

		byte[] tlvKSN = null;

		byte[] tlvResCode = null;
		int ntlvResCodeLen = 0;

		int nCnt = 0;

		if (!inRange(tlvData, nCnt, 1))
			return null;
		nAttribute = tlvData[nCnt++];
        // optional KSN TLV (FF EE 12)
        if (inRange(tlvData, nCnt, 4) && tlvData[nCnt] == (byte) 0xFF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x12) 
        {
        	// The size covers the 3 tag bytes, 1 length byte and the value. For example, a length
        	// byte of 0x0A makes the TLV 14 bytes long, all of which are skipped.
        	int ntlvKSNLen = 3 + tlvData[nCnt + 3] + 1;
        	if (!inRange(tlvData, nCnt, ntlvKSNLen))
        		return null;
            tlvKSN = new byte[ntlvKSNLen];
            System.arraycopy(tlvData, nCnt, tlvKSN, 0, ntlvKSNLen);

            nCnt += ntlvKSNLen;
        }
        
        if (inRange(tlvData, nCnt, 4) && tlvData[nCnt] == (byte) 0xDF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x25) 
        {
        	ntlvResCodeLen = 3 + tlvData[nCnt + 3] + 1;
        	if (!inRange(tlvData, nCnt, ntlvResCodeLen))
        		return null;
            tlvResCode = new byte[ntlvResCodeLen];
            System.arraycopy(tlvData, nCnt, tlvResCode, 0, ntlvResCodeLen);
            nCnt += ntlvResCodeLen;
        }

        byte nSTX = 0;
        
        byte[] arrMSRLen = new byte[2];
        byte nCardEncryptType=0; 
        byte nTrackStatus=0; 
        
        byte nTrackDataLen1=0;
        byte nTrackDataLen2=0;
        byte nTrackDataLen3=0;

        byte nClearStatus=0;
        byte nEncryptStatus=0;
      
        byte[] arrTrackData1 = null;
        byte[] arrTrackData2 = null;
        byte[] arrTrackData3 = null;


        byte nLRC=0;
        byte nCheckSum=0;
        byte nETX=0;

        if (inRange(tlvData, nCnt, 3) && tlvData[nCnt] == (byte) 0xDF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x23) 
        {
            nCnt += 3;

            while (nCnt < tlvData.length && tlvData[nCnt] != 0x02)
            {
                nCnt++;

                if (nCnt < tlvData.length && tlvData[nCnt] == 0x02)
                    break;
            }
            // Ten bytes must remain: 0x02, two length bytes, encryption type, track status, three
            // track lengths, clear status and encryption status.
            if (!inRange(tlvData, nCnt, 10))
                return null;

            nSTX = tlvData[nCnt];
            nCnt++;

            System.arraycopy(tlvData, nCnt, arrMSRLen, 0, 2);

            nCnt += 2;

            nCardEncryptType = tlvData[nCnt];
            nCnt++;
            nTrackStatus = tlvData[nCnt];
            nCnt++;

            nTrackDataLen1 = tlvData[nCnt]; nCnt++;
            nTrackDataLen2 = tlvData[nCnt]; nCnt++;
            nTrackDataLen3 = tlvData[nCnt]; nCnt++;
            
            nClearStatus = tlvData[nCnt]; nCnt++;
            nEncryptStatus = tlvData[nCnt]; nCnt++;

            // Track lengths are signed bytes, so a length of 0x80 or more is negative and makes
            // inRange fail, which returns null.
            if (!inRange(tlvData, nCnt, nTrackDataLen1))
                return null;
            arrTrackData1 = new byte[nTrackDataLen1];
         
            System.arraycopy(tlvData, nCnt, arrTrackData1, 0, nTrackDataLen1);
            nCnt += nTrackDataLen1;

            if (!inRange(tlvData, nCnt, nTrackDataLen2))
                return null;
            arrTrackData2 = new byte[nTrackDataLen2];
           
            System.arraycopy(tlvData, nCnt, arrTrackData2, 0, nTrackDataLen2);
            nCnt += nTrackDataLen2;

            if (!inRange(tlvData, nCnt, nTrackDataLen3))
                return null;
            arrTrackData3 = new byte[nTrackDataLen3];
           
            System.arraycopy(tlvData, nCnt, arrTrackData3, 0, nTrackDataLen3);
            nCnt += nTrackDataLen3;

            // Three trailing bytes, which the code names LRC, checksum and ETX, must follow the
            // track data. They are read but not checked.
            if (!inRange(tlvData, nCnt, 3))
                return null;
            nLRC = tlvData[nCnt]; nCnt++;
            nCheckSum = tlvData[nCnt]; nCnt++;
            nETX = tlvData[nCnt]; nCnt++;
            return arrTrackData1;
        }
        return arrTrackData1;
	}
	/**
	 * Parses exactly like getMSRDataTrack1, including every bounds rule, but returns the track 2
	 * bytes. It still returns null if track 1 or track 3 data overruns the array.
	 */
	public static byte[] getMSRDataTrack2(byte[] tlvData, int tlvDataLen)
	{
		byte nAttribute = 0;

		byte[] tlvKSN = null;

		byte[] tlvResCode = null;
		int ntlvResCodeLen = 0;

		int nCnt = 0;

		if (!inRange(tlvData, nCnt, 1))
			return null;
		nAttribute = tlvData[nCnt++];
        // optional KSN TLV (FF EE 12)
        if (inRange(tlvData, nCnt, 4) && tlvData[nCnt] == (byte) 0xFF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x12) 
        {
        	int ntlvKSNLen = 3 + tlvData[nCnt + 3] + 1;
        	if (!inRange(tlvData, nCnt, ntlvKSNLen))
        		return null;
            tlvKSN = new byte[ntlvKSNLen];
            System.arraycopy(tlvData, nCnt, tlvKSN, 0, ntlvKSNLen);

            nCnt += ntlvKSNLen;
        }
        
        if (inRange(tlvData, nCnt, 4) && tlvData[nCnt] == (byte) 0xDF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x25) 
        {
        	ntlvResCodeLen = 3 + tlvData[nCnt + 3] + 1;
        	if (!inRange(tlvData, nCnt, ntlvResCodeLen))
        		return null;
            tlvResCode = new byte[ntlvResCodeLen];
            System.arraycopy(tlvData, nCnt, tlvResCode, 0, ntlvResCodeLen);

            nCnt += ntlvResCodeLen;
        }

        byte nSTX = 0;
        
        byte[] arrMSRLen = new byte[2];
        byte nCardEncryptType=0; 
        byte nTrackStatus=0; 
        
        byte nTrackDataLen1=0;
        byte nTrackDataLen2=0;
        byte nTrackDataLen3=0;

        byte nClearStatus=0;
        byte nEncryptStatus=0;
      
        byte[] arrTrackData1 = null;
        byte[] arrTrackData2 = null;
        byte[] arrTrackData3 = null;


        byte nLRC=0;
        byte nCheckSum=0;
        byte nETX=0;

        if (inRange(tlvData, nCnt, 3) && tlvData[nCnt] == (byte) 0xDF && tlvData[nCnt + 1] == (byte) 0xEE && tlvData[nCnt + 2] == (byte) 0x23) 
        {
            nCnt += 3;

            // This scan stops on the first 0x02 after the tag bytes. If none is found, nCnt
            // reaches the array length and the 10-byte check below returns null.
            while (nCnt < tlvData.length && tlvData[nCnt] != 0x02)
            {
                nCnt++;

                if (nCnt < tlvData.length && tlvData[nCnt] == 0x02)
                    break;
            }
            if (!inRange(tlvData, nCnt, 10))
                return null;

            nSTX = tlvData[nCnt];
            nCnt++;

            System.arraycopy(tlvData, nCnt, arrMSRLen, 0, 2);

            nCnt += 2;

            nCardEncryptType = tlvData[nCnt];
            nCnt++;
            nTrackStatus = tlvData[nCnt];
            nCnt++;

            nTrackDataLen1 = tlvData[nCnt]; nCnt++;
            nTrackDataLen2 = tlvData[nCnt]; nCnt++;
            nTrackDataLen3 = tlvData[nCnt]; nCnt++;
            
            nClearStatus = tlvData[nCnt]; nCnt++;
            nEncryptStatus = tlvData[nCnt]; nCnt++;

            if (!inRange(tlvData, nCnt, nTrackDataLen1))
                return null;
            arrTrackData1 = new byte[nTrackDataLen1];
         
            System.arraycopy(tlvData, nCnt, arrTrackData1, 0, nTrackDataLen1);
            nCnt += nTrackDataLen1;

            if (!inRange(tlvData, nCnt, nTrackDataLen2))
                return null;
            arrTrackData2 = new byte[nTrackDataLen2];
           
            System.arraycopy(tlvData, nCnt, arrTrackData2, 0, nTrackDataLen2);
            nCnt += nTrackDataLen2;

            if (!inRange(tlvData, nCnt, nTrackDataLen3))
                return null;
            arrTrackData3 = new byte[nTrackDataLen3];
           
            System.arraycopy(tlvData, nCnt, arrTrackData3, 0, nTrackDataLen3);
            nCnt += nTrackDataLen3;

            // The trailer must fit even though only track 2 is returned, so a truncated buffer
            // yields null rather than partial data.
            if (!inRange(tlvData, nCnt, 3))
                return null;
            nLRC = tlvData[nCnt]; nCnt++;
            nCheckSum = tlvData[nCnt]; nCnt++;
            nETX = tlvData[nCnt]; nCnt++;
            return arrTrackData2;
        }
        return arrTrackData2;
	}
}
