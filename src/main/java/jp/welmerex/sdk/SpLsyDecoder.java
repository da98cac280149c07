/*
 * Parses a byte buffer of synchronized lyrics into an array of lines and a matching array of
 * display times. decode hands the bytes to a fresh SpMsyDataCtrl. Its getSyncData first checks the
 * header object (tag, fixed size, version and protection fields) and only then reads the lyrics
 * object. The lyrics object holds a 16-bit time table and fixed-width UTF-16LE line slots, both of
 * which may be XOR-masked with a key derived from the header. Each step records its outcome in the
 * static SpErrHandler and returns a status code, and decode turns any non-success code into an
 * SpDataError. The header must be read first, because the lyrics step needs the protection flag
 * and ID that it stores.
 */
package jp.welmerex.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

final class SpLsyDecoder {
	private SpLsyDecoder() {}

	/**
	 * Returns lyrics whose lines[i] is shown at times[i]; both arrays have the line count read
	 * from the data. Every parse failure, including a buffer too short for one of the fixed
	 * offsets, surfaces as the same SpDataError, because the message kept in SpErrHandler is not
	 * passed on.
	 */
	public static SpLsyLyrics decode(byte[] in) throws SpDataError {
		if(in == null || in.length<1) throw new SpDataError("Empty lyrics data.", 196611);

		// A new parser per call matters: NumberOfLines and ProtectionID are built by shifting
		// bytes into fields that start at zero, so reusing an instance would mix in the previous
		// buffer's values.
		SpMsyDataCtrl	MsyDataCtrl = new SpMsyDataCtrl();
		int	iRet = MsyDataCtrl.getSyncData(in);
		if (iRet != SpErrHandler.SP_SUCCESS) throw new SpDataError("Invalid lyrics data.", 196611);

		SpLsyLyrics lyrics = new SpLsyLyrics();
		lyrics.lines = MsyDataCtrl.getLyricsDataStringArray();
		lyrics.times = MsyDataCtrl.getLyricsDataTimeArray();

		return lyrics;
	}

	/**
	 * Keeps the last status code and message in static fields, so they are shared by every parser
	 * in the process rather than held per decode call.
	 */
	private static class SpErrHandler{

		public static final int SP_SUCCESS = 0;
		public static final int SP_ERR_SYSTEM                        = 90001;   // System Error

		private static int ErrCode = 0;
		private static String ErrMsg = "";
		/**
		 * Setting SP_SUCCESS also clears the message, so a stale failure text does not outlive a
		 * later success; other codes leave the message for setErrMsg to replace.
		 */
		public static void setErrCode(int ErrNo){
			if (ErrNo == SP_SUCCESS){
				ErrMsg = "";
			}
			ErrCode = ErrNo;
		}
		public static int getErrCode(){
			return(ErrCode);
		}
		/**
		 * Null is stored as an empty string, so getErrMsg never returns null.
		 */
		public static void setErrMsg(String ErrMessage){
			if (ErrMessage == null){
				ErrMsg = "";
			} else {
				ErrMsg = ErrMessage;
			}
		}
		public static String getErrMsg(){
			return (ErrMsg);
		}

	}

	/**
	 * Holds the parsed header and lyrics state for one buffer. The two getters return null until
	 * ReadLyricsObjt gets past its line-count check and allocates the arrays.
	 */
	private static class SpMsyDataCtrl {

		/**
		 * The fields of header information.
		 */
		private class Header_Info
		{
			/**
			 * version information.
			 */
			byte[]			Version = new byte[4];

			/**
			 * device information.
			 */
			private Header_Device_Info	DeviceInfo = new Header_Device_Info();

			/**
			 * File information.
			 */
			Header_File_Info	FileInfo = new Header_File_Info();

			/**
			 * license information.
			 */
			private Header_Lic_Info	LicenseInfo = new Header_Lic_Info();

			public void setDeviceInfo( Header_Device_Info info ){
				this.DeviceInfo = info;
			}

			public Header_Device_Info getDeviceInfo(){
				return ( this.DeviceInfo );
			}

			public void setLicenseInfo( Header_Lic_Info info ){
				this.LicenseInfo = info;
			}

			public Header_Lic_Info getLicenseInfo(){
				return ( this.LicenseInfo );
			}

		}

		/**
		 * The fields of basic data. 	#### It's not used. ####
		 */
		public class Basic_Object
		{
			public char ID[] = new char[8];
			public int size = 0;
		}

		/**
		 * The fields of device information.
		 */
		public class Header_Device_Info
		{
			byte		nLcdLine = 0;
			int		nLcdColumn = 0;
			byte      nFontType = 0;
		}

		/**
		 * The fields of license information.
		 */
		public class Header_Lic_Info
		{
			byte		CopyCount;
			byte		CopyLimit;
			byte		LicenseType;
			byte[]		Company = new byte[2];
			byte[]		MacAddress = new byte[6];

		}

		/**
		 * The fields of File information.
		 */
		public class Header_File_Info
		{
			byte		ProtectionFlg = 0;
			byte		ProtectionType = 0;
			int			ProtectionID = 0;

		}

		/**
		 * The fields of lyrics information.
		 */
		private class Lyrics_Info
		{
			int NumberOfLines = 0;
			int TimeUnits = 0;
			int LineInfoLength = 0;

		}

		/**
		 * Values of ProtectionFlg at offset 24. Only MSY_MODE_SP makes the time entries and the
		 * line text get XOR-unmasked; MSY_MODE_DF makes getProtectionKey return the raw
		 * ProtectionID.
		 */
		private static final byte MSY_MODE_DF	= (byte)0;
		private static final byte MSY_MODE_SP	= (byte)1;

		/**
		 * Must match bytes 12 to 15 exactly, or ReadHeaderObjt rejects the data.
		 */
		private static final byte[]	MEDIASYNC_VERSION =
			{
				(byte)0x32, (byte)0x2E, (byte)0x30, (byte)0x30
			};

		/**
		 * Eight-byte tag expected at offset 0; the lyrics tag below is expected at offset 44,
		 * right after the fixed 44-byte header.
		 */
		private static final byte[]	MEDIASYNC_HEADER_OBJECT =
			{
				(byte)'M', (byte)'H', (byte)'D', (byte)'R', (byte)'O', (byte)'B', (byte)'J', (byte)'T'
			};

		private static final byte[]	MEDIASYNC_LYRIC_OBJECT =
			{
				(byte)'M', (byte)'L', (byte)'R', (byte)'C', (byte)'O', (byte)'B', (byte)'J', (byte)'T'
			};

		/**
		 * bArr holds LYRICS_STR_LIMIT + 2 = 66 bytes, so a LineInfoLength above 66 makes the
		 * per-line copy throw and the parse fail.
		 */
		private static final short LYRICS_STR_LIMIT = (short)64;

		private Header_Info		header_info = null;
		private Lyrics_Info		lyrics_info = null;

		private int[]			Lyrics_Data_Time = null;
		private String[]			Lyrics_Data_String = null;

		public int[] getLyricsDataTimeArray(){
			return (Lyrics_Data_Time);
		}

		public String[] getLyricsDataStringArray(){
			return (Lyrics_Data_String);
		}


		/**
		 * Builds empty header and lyrics structures; the reading methods fill only Version,
		 * FileInfo and the lyrics counters.
		 */
		public SpMsyDataCtrl(){
			header_info = new Header_Info();
			header_info.setDeviceInfo( new Header_Device_Info() );
			header_info.FileInfo = new Header_File_Info();
			header_info.setLicenseInfo( new Header_Lic_Info() );
			lyrics_info = new Lyrics_Info();
		}

		/**
		 * Stops at the first failing step and returns its code, leaving in SpErrHandler the
		 * message set by that step.
		 */
		public int getSyncData(byte[]	Data){

			int iRet;

			if (Data == null){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("getSyncData:Data Parameter is Null Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			if (Data.equals("")){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("getSyncData:Data Parameter is Blank Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			//	Read Header Information.
			iRet = ReadHeaderObjt( Data );
			if( iRet != SpErrHandler.SP_SUCCESS ){
				return (iRet);
			}

			//	Read Lyrics information.
			iRet = ReadLyricsObjt( Data );
			if( iRet != SpErrHandler.SP_SUCCESS ){
				return (iRet);
			}

			//	Normal End.
			SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
			return (SpErrHandler.SP_SUCCESS);

		}

		/**
		 * Layout checked here: bytes 0–7 are the tag, 8–11 the header size, 12–15 the version, 24
		 * the protection flag, 25 the protection type and 26–27 the protection ID. Every arraycopy
		 * that runs past the buffer end is caught and returned as SP_ERR_SYSTEM instead of being
		 * thrown.
		 */
		private int ReadHeaderObjt( byte[] Data )
		{
			int		i = 0;

			if (Data == null){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:Data Parameter is Null Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			if (Data.equals("")){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:Data Parameter is Blank Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			//	header confirm
			byte []temporary = new byte[8];
			try{
				System.arraycopy( Data , 0 , temporary , 0 , 8 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Header IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Header ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Header NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			if (!Arrays.equals(temporary, MEDIASYNC_HEADER_OBJECT)){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:Header Matching is Error.");
				return (SpErrHandler.SP_ERR_SYSTEM);
			}

			int		header_size=0;

			//	Get Size of Header.
			temporary = new byte[4];
			try{
				System.arraycopy( Data , 8 , temporary , 0 , 4 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Size IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Size ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Size NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			for (i=0; i<temporary.length; i++){
				// Little-endian: the loop starts at the last byte, so that byte ends up most
				// significant. Bytes 2C 00 00 00 give 0, 0, 0 and then (0 << 8) + 0x2C = 44.
				// Adding 256 and taking % 256 turns a signed byte such as -1 into 255.
				header_size = (header_size << 8)+(( 256 + temporary[(temporary.length)-1-i] ) % 256);
			}
			// The header size is fixed at 44 (0x2c), which is why the lyrics object is read from
			// offset 44.
			if (header_size != 0x2c){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:Header Size is Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			//  Get version information.
			try{
				System.arraycopy( Data , 12 , header_info.Version , 0 , 4 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Version IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Version ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Version NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			if (!Arrays.equals(header_info.Version, MEDIASYNC_VERSION)){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:Version is Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			
			//	Get File information.
			if (Data.length < 26){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt:File Info is Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			header_info.FileInfo.ProtectionFlg = Data[24];
			header_info.FileInfo.ProtectionType = Data[25];
			temporary = new byte[2];
			try{
				System.arraycopy( Data , 26 , temporary , 0 , 2 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Value IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Value ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadHeaderObjt::Value NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			// ProtectionID is the 16-bit little-endian value at 26–27; for example, bytes 34 12
			// give 0x1234.
			for (i=0; i<temporary.length; i++){
				int temp = ( 256 + temporary[(temporary.length)-1-i] ) % 256;
				header_info.FileInfo.ProtectionID = (header_info.FileInfo.ProtectionID << 8)+ temp;
			}

			SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
			return (SpErrHandler.SP_SUCCESS);

		}

		/**
		 * Layout used: 44–51 are the tag, 56–59 the line count, 64–65 the time units, 66–67 the
		 * byte width of each line slot. From 204 comes the 16-bit time table, followed by the line
		 * slots.
		 */
		private int	ReadLyricsObjt( byte[] Data ){

			if (Data == null){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt:Data Parameter is Null Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			if (Data.equals("")){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt:Data Parameter is Blank Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			int			i = 0;
			byte[]		temporary = new byte[8];
			try{
				System.arraycopy( Data , 44, temporary , 0 , 8 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Lyrics IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Lyrics ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Lyrics NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			if (!Arrays.equals(temporary, MEDIASYNC_LYRIC_OBJECT)){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt:Header Matching is Error.");
				return (SpErrHandler.SP_ERR_SYSTEM);
			}

			try{
				System.arraycopy( Data , 52 , temporary , 0 , 4 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Size IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Size ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Size NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			for (i=0; i< temporary.length; i++){
				int temp = (256 + temporary[temporary.length-1-i])%256;
			}
			
			temporary = new byte[4];
			//	Get the number of the lyrics.
			try{
				System.arraycopy( Data , 56 , temporary , 0 , 4 );
			}catch(IndexOutOfBoundsException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Allline IndexOutOfBounds:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(ArrayStoreException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Allline ArrayStore:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}catch(NullPointerException err){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt::Allline NullPointer:" + err.getMessage());
				return(SpErrHandler.SP_ERR_SYSTEM);
			}
			// Unsigned little-endian 32-bit count. A top byte of 0x80 or more yields a negative
			// int, which the check below rejects.
			for (i=0; i< temporary.length; i++){
				int temp = (256 + temporary[temporary.length-1-i])%256;
				lyrics_info.NumberOfLines = (lyrics_info.NumberOfLines << 8)+ temp;
			}

			int lyrics_time_size = 0;

			if((lyrics_info.NumberOfLines % 2) != 0){
				lyrics_time_size = (lyrics_info.NumberOfLines + 0);
			}else{
				lyrics_time_size = lyrics_info.NumberOfLines ;
			}

			// Caps the line count at what the time table can hold from offset 204 at two bytes per
			// line, so a 214-byte buffer allows at most (214 - 204) / 2 = 5 lines. Line text
			// beyond the buffer end is not covered here; the copy exceptions catch it.
			if (lyrics_time_size < 0 || lyrics_time_size > (Data.length - 204) / 2){
				SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
				SpErrHandler.setErrMsg("ReadLyricsObjt:Number of Lines is Error.");
				return(SpErrHandler.SP_ERR_SYSTEM);
			}

			// Both arrays have one slot per line, so index i pairs a line with its time.
			Lyrics_Data_Time = new int[ lyrics_time_size ];
			Lyrics_Data_String = new String[ lyrics_time_size ];

			byte bArr[] = new byte[ LYRICS_STR_LIMIT + 2 ];

			do{

				int		iKey = 0;

				// The key is computed once per buffer and applied to every time entry and line
				// slot, but only when ProtectionFlg is MSY_MODE_SP.
				iKey = getProtectionKey() ;

				byte[]	timeData = new byte[2];
				int		nTimeUnit = 0;
				int		nLineSize = 0;

				int		iOffset = 0;
				int		j = 0;

				try{
					System.arraycopy( Data , 64 , timeData , 0 , 2 );
				}catch(IndexOutOfBoundsException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::TimeInfo IndexOutOfBounds:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}catch(ArrayStoreException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::TimeInfo ArrayStore:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}catch(NullPointerException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::TimeInfo NullPointer:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}
				for (i=0; i<timeData.length; i++){
					int temp = ( 256 + timeData[(timeData.length)-1-i] ) % 256;
					nTimeUnit = (nTimeUnit << 8) + temp;
				}
				lyrics_info.TimeUnits = nTimeUnit;

				try{
					System.arraycopy( Data , 66 , timeData , 0 , 2 );
				}catch(IndexOutOfBoundsException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::Oneline IndexOutOfBounds:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}catch(ArrayStoreException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::Oneline ArrayStore:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}catch(NullPointerException err){
					SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
					SpErrHandler.setErrMsg("ReadLyricsObjt::Online NullPointer:" + err.getMessage());
					return(SpErrHandler.SP_ERR_SYSTEM);
				}
				for (i=0; i<timeData.length; i++){
					int temp = ( 256 + timeData[(timeData.length)-1-i] ) % 256;
					nLineSize = (nLineSize << 8) + temp;
				}
				// Every line slot has this same byte width; the text inside ends at a 0x0000 code
				// unit or at the end of the slot.
				lyrics_info.LineInfoLength = nLineSize;

				timeData = new byte[2];
				int		nTimeField = 0;			//  Time value as stored.
				int		nNumOfField = 0;	//  Number of 0x10000 wrap-arounds so far.
				int		nNumofTimeUnit = 0;	//  Time after wrap-around correction.
				int		nPrevTime = 0;		//  Corrected time of the previous line.

				for ( i = 0; i < (lyrics_time_size); i++ ){

					// Time entries sit at 204, 206, 208 and so on, one 16-bit value per line.
					iOffset = 204 + i * 2;

					try{
						System.arraycopy( Data , iOffset , timeData ,  0 , 2 );
					}catch(IndexOutOfBoundsException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data IndexOutOfBounds:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}catch(ArrayStoreException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data ArrayStore:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}catch(NullPointerException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data NullPointer:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}

					nTimeField = 0;
					for (j=0; j<timeData.length; j++){
						int temp = ( 256 + timeData[(timeData.length)-1-j] ) % 256;
						nTimeField = (nTimeField << 8) + temp;
					}
					// In MSY_MODE_SP the stored value is XORed with the key before unwrapping;
					// with key 0x0300, a stored 0x0314 yields 0x0014.
					if (header_info.FileInfo.ProtectionFlg == MSY_MODE_SP){
						nTimeField ^= iKey;
					}

					//	Times are stored in 16 bits; add wrap-arounds until they no longer go backwards.
					do{
						// nNumOfField carries over between lines, so once a wrap is found every
						// later time is lifted too. Example: previous 65530, stored 20. With 0
						// wraps, 20 < 65530, so nNumOfField becomes 1 and 20 + 65536 = 65556 is
						// kept. A time equal to the previous one is not treated as a wrap.
						nNumofTimeUnit = nTimeField + 0x10000 * nNumOfField;
						if (nPrevTime <= nNumofTimeUnit){
							break;
						}
						nNumOfField++;
					}while (nPrevTime > nNumofTimeUnit);
					// The unwrapped value is multiplied by 10 for the returned times, so 65556
					// becomes 655560.
					Lyrics_Data_Time[i] = nNumofTimeUnit * 10 ;
					nPrevTime = nNumofTimeUnit;
				}

				//  Get Lyrics String (Unicode)
				for ( i = 0; i < (lyrics_info.NumberOfLines); i++ ){

					iOffset = 204 + (lyrics_time_size) * 2 ;

					try{
						System.arraycopy( Data, (iOffset + (lyrics_info.LineInfoLength) * i) ,
								bArr, 0, lyrics_info.LineInfoLength);
					}catch(IndexOutOfBoundsException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data2 IndexOutOfBounds:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}catch(ArrayStoreException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data2 ArrayStore:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}catch(NullPointerException err){
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Data2 NullPointer:" + err.getMessage());
						return(SpErrHandler.SP_ERR_SYSTEM);
					}

					if (header_info.FileInfo.ProtectionFlg == MSY_MODE_SP){
						byte[] iLang = {0,0};
						// The terminator test uses the bytes before XOR, so a stored 0x0000 pair
						// ends the line. Other pairs are unmasked with the key's low byte on the
						// even byte and its high byte on the odd one, matching UTF-16LE order.
						for( j = 0; j < lyrics_info.LineInfoLength; j+=2 ){
							iLang[1] = bArr[j];
							iLang[0] = bArr[j+1];
							if ( (iLang[0] == 0) && (iLang[1] == 0) ){
								break;
							}
							bArr[j] ^= (byte)(iKey & 0x00FF);
							bArr[j+1] ^= (byte)((iKey & 0xFF00)>>8);
						}
						// When no terminator was found, j equals the slot width and two zero bytes
						// are written after the text in bArr; the string still takes exactly j
						// bytes.
						if (j == lyrics_info.LineInfoLength && j + 1 < bArr.length){
							bArr[j]=0;
							bArr[j+1]=0;
						}
					}else{
						// For data without the SP flag this only finds the 0x0000 terminator; with
						// no terminator, j stays at the slot width.
						for( j = 0; j < lyrics_info.LineInfoLength; j+=2 ){
							if ( (bArr[j] == 0) && (bArr[j+1] == 0) ){
								break;
							}
						}
					}
					//	j is the string length in bytes.
					try {
						// UTF-16LE is one of the charsets every Java platform must support, so
						// this catch is not expected to run.
						Lyrics_Data_String[i] = new String(bArr,0,j,"UTF-16LE");
					} catch (UnsupportedEncodingException err) {
						SpErrHandler.setErrCode(SpErrHandler.SP_ERR_SYSTEM);
						SpErrHandler.setErrMsg("ReadLyricsObjt::Exception:" + err.getMessage());
						return (SpErrHandler.SP_ERR_SYSTEM);
					}
					// remove extra CR LF
					Lyrics_Data_String[i] = Lyrics_Data_String[i].replaceAll("\r\n", "");
				}
				break;
			}while (true);

			SpErrHandler.setErrCode(SpErrHandler.SP_SUCCESS);
			return (SpErrHandler.SP_SUCCESS);

		}

		/**
		 * Key used for XOR unmasking. Flag MSY_MODE_DF, or any ProtectionType other than 1, gives
		 * ProtectionID unchanged. Type 1 with any other flag moves 2-bit groups of the low 16
		 * bits: 6–7 go to 8–9, 4–5 to 2–3, 2–3 to 4–5, 8–9 to 6–7, 12–13 to 10–11 and 10–11 to
		 * 12–13, while 0–1 and 14–15 stay. Example: 0x00C0 becomes 0x0300.
		 */
		private int getProtectionKey(){

			int iKey = 0;

			if( header_info.FileInfo.ProtectionFlg == MSY_MODE_DF ){ // Data Format Mode.
				iKey = header_info.FileInfo.ProtectionID ;
			}
			else{
				if( header_info.FileInfo.ProtectionType == 1 ){
					iKey |= (byte)((header_info.FileInfo.ProtectionID & 0x03) ) ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0xC0) >> 6) ) << 8 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0x30) >> 4) ) << 2 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0x0C) >> 2) ) << 4 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0x300) >> 8) ) << 6 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0xC000) >> 14) ) << 14 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0x3000) >> 12) ) << 10 ;
					iKey |= ((byte)((header_info.FileInfo.ProtectionID & 0x0C00) >> 10) ) << 12 ;
				}else{
					iKey = header_info.FileInfo.ProtectionID ;
				}
			}

			return iKey;
		}

	}

}
