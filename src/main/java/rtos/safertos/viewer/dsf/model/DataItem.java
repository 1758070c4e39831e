/*
 * Holds one member of a C structure on the target as the hex text read by the debugger, and turns
 * it into display text. Memory arrives as comma-separated words such as "0x11223344,". setValue
 * picks the word at the member's byte offset and swaps its bytes on little-endian targets. For
 * some types it also follows pointers or evaluates further expressions through DSFInterface and
 * StoreManager. getValueToDisplay then formats the stored value by type, and the previous value is
 * kept so callers can see what changed. Stack high water mark checking is one static switch shared
 * by every instance, and updateRequired tells callers when a refresh is due.
 */
package rtos.safertos.viewer.dsf.model;

import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.controller.DSFInterface;
import rtos.safertos.viewer.dsf.views.StoreManager;
import rtos.safertos.viewer.dsf.views.TaskTable;

public class DataItem {
	/**
	 * Default offset until setOffset supplies the member's real byte offset, which setValue needs
	 * in order to pick the right word.
	 */
	protected final int					STRUCT_MEMBER_NOT_PRESENT = -1;

	/**
	 * A word is "0x" plus eight hex digits, and eleven characters with its separating comma, so
	 * byte offset 8 maps to character 8 / 4 * 11 = 22.
	 */
	final static int			iValueStringLength = 10;
	final static int			iValueStringLengthIncludingComma = 11;
	final static int			iAsciiCharsPerOctet = 2;
	final static int			iOctetsPerValue = 4;

	public static final int		TYPE_UNSIGNED_LONG = 0;
	public static final int		TYPE_STRING = 1;
	public static final int		TYPE_EVENT_LIST_ITEM = 2;
	public static final int		TYPE_HEX = 3;
	public static final int		TYPE_STATE_LIST_ITEM = 4;
	public static final int		TYPE_HIGH_WATER_MARK = 5;
	public static final int		TYPE_FIXED_STRING = 6;
	public static final int		TYPE_STRING_POINTER = 7;
	public static final int		TYPE_TIMER_RELOAD_TYPE = 9;
	/**
	 * Static, so a toggle on any item switches checking for every item: 0 means off, otherwise it
	 * is the number of stack bytes read.
	 */
	private static int			iStackCheckSize = 0;
	private final String		sUnusedStackString = "0x00000000"; //$NON-NLS-1$
	private final int			iFourByteStringLength = 11;
	private final int			iOctetsPerDataItem = 4;
	private final int			iStackCheckDepth = 256;
	public static final int		UNKNOWN_STRING_LENGTH = 100;
    private static final String sZeroString = "0x00000000"; //$NON-NLS-1$
	private static final String sOneString = "0x00000001"; //$NON-NLS-1$

	private String 		 sItemName, sNameToDisplay, sToolTip;
	private String 		 sValue;
	private String 		 sOriginal;
	private int	   		 iOffsetIntoStruct;
	private int	   		 iType;
	private IRunControl.IExecutionDMContext context;	
	
	/**
	 * Per-instance flag consumed by updateRequired; it starts true so each item updates at least
	 * once.
	 */
	private boolean	bUpdateRequired = true;

	public					DataItem( final IRunControl.IExecutionDMContext context, final String sCName, final String sDisplayName, final String sToolTip, final int iDataType  )
	{
		this.sItemName = sCName;
		this.sNameToDisplay = sDisplayName;
		this.sToolTip = sToolTip;
		this.iOffsetIntoStruct = STRUCT_MEMBER_NOT_PRESENT;
		this.iType = iDataType;
		this.sValue = "";

		this.context = context;
	}
				
	/**
	 * Reverses the four bytes of a word and keeps the "0x" prefix, e.g. "0x11223344" becomes
	 * "0x44332211"; the input needs at least ten characters.
	 */
	private static String 	sSwapHexWord( final String input )
	{
		return ( input.substring( 0, 2 ) + 
				 input.substring( 8, 10 ) + 
				 input.substring( 6, 8 ) + 
				 input.substring( 4, 6 ) + 
				 input.substring( 2, 4 ) );
	}
	
	/**
	 * Decodes a zero-terminated string from word text, taking each word's bytes last to first
	 * (character positions 8, 6, 4, 2). It stops at a 00 byte, at a pair that does not parse
	 * (treated as 00), or when fewer than ten characters remain.
	 */
	public static String	sReadStringFromBuffer( final String sValueList )
	{
		String 	sReturn = "";
		String  sWord, sTemp;
		byte 	cChars[] = new byte[sValueList.length()];
		int 	iWordIndex = 0, iIndex = 0, i = 0;
		boolean done = false;
        
        do
        {
        	try
        	{
        		sWord = sValueList.substring( iWordIndex, iWordIndex + iValueStringLength );
        	}
        	catch( IndexOutOfBoundsException e )
        	{
        		System.err.println( "DataItem: End of memory before end of string." );
        		done = true;
        		break;
        	}
        	for( iIndex = 8; iIndex > 1; iIndex -= 2 )
        	{
        		sTemp = sWord.substring( iIndex, iIndex + 2 );
        		try
        		{
        			cChars[i] = (byte) Integer.parseInt( sTemp, 16 );
        			i++;
        		} 
        		catch (NumberFormatException e) {
        			System.err.println( "sReadStringFromBuffer: " + e.getMessage());
        			sTemp = "00";
        		}
            	if( sTemp.equals( "00" ) )
        		{
        			done = true;
        			break;
        		}
        	}
        	iWordIndex += iValueStringLengthIncludingComma;
        } while (!done);
        sReturn = new String(cChars);
        
        return sReturn;		
	}
	
	/**
	 * Same walk, but each word's bytes are taken first to last, so "0x41420000" yields bytes 0x41
	 * and 0x42 and stops at 00. Only the i bytes stored form the result, and a stored terminator
	 * is then dropped.
	 */
	public static String	sReadStringFromBufferBigEndian( final String sValueList )
	{
		String 	sReturn = "";
		String  sWord, sTemp;
		byte 	cChars[] = new byte[sValueList.length()];
		int 	iWordIndex = 0, iIndex = 0, i = 0;
		boolean done = false;
        
        do
        {
        	try
        	{
        		sWord = sValueList.substring( iWordIndex, iWordIndex + iValueStringLength );
        	}
        	catch( IndexOutOfBoundsException e )
        	{
        		System.err.println( "DataItem BE: End of memory before end of string." );
        		done = true;
        		break;
        	}
        	for( iIndex = 2; iIndex < iValueStringLength; iIndex += 2 )
        	{
        		sTemp = sWord.substring( iIndex, iIndex + 2 );
        		try
        		{
        			cChars[i] = (byte) Integer.parseInt( sTemp, 16 );
        			i++;
        		} 
        		catch (NumberFormatException e) {
        			System.err.println( "sReadStringFromBufferBigEndian: " + e.getMessage());
        			sTemp = "00";
        		}
            	if( sTemp.equals( "00" ) )
        		{
        			done = true;
        			break;
        		}
        	}
        	iWordIndex += iValueStringLengthIncludingComma;
        } while (!done);
        sReturn = new String(cChars, 0, i);
        // Drops the terminating zero, if one was stored before the end of the buffer.
        if( sReturn.endsWith( "\0" ) )
        	sReturn = sReturn.substring( 0, sReturn.length() - 1 );
        
        return sReturn;		
	}

	/**
	 * Copies the current value so setValue can compare against it and getOriginalValue can return
	 * it.
	 */
	public void		saveValue()
	{
		sOriginal = sValue;
	}
	
	/**
	 * Updates sValue from a dump of the whole structure and returns true when the new text differs
	 * from the value before the call. iExpectedLength is used only for string pointers, as the
	 * number of bytes read at the pointed-to address.
	 */
	public boolean 	setValue( final String sValueList, final int iExpectedLength )
    {
    	boolean bModified = false;

       	saveValue();
        // Converts the byte offset into a character index, e.g. offset 12 gives 3 * 11 = 33.
        int iValueLocation = iOffsetIntoStruct / iOctetsPerValue;
        iValueLocation *= iValueStringLengthIncludingComma;
        String sStringPointer;
        // Only used for TYPE_STRING_POINTER
        String sStringMemory;

        switch (iType) {
        	case TYPE_FIXED_STRING:
        		// A fixed string keeps the first list it receives, so later dumps do not replace
        		// it.
        		if( sValue == "" ) {
        			sValue = sValueList;
        		}
        		break;
        	case TYPE_STRING_POINTER:
        		// Only do this until we find a string.
        		if( sValue.isEmpty() ) {
	        		try
	        		{
	        			sStringPointer = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
	        			// Pointer words are put into big-endian order before Long.decode so the
	        			// address reads correctly.
	        			if( StoreManager.getDefault().isBigEndian(context) == false )
	        				sStringPointer = sSwapHexWord( sStringPointer );
	        			if( !sStringPointer.equals( sZeroString ))
	        			{
	        				sStringMemory = DSFInterface.getDefault().sGetMemory( this.context, 
	        						Long.decode( sStringPointer ), iExpectedLength);
	        			}
	        			else
	        			{
	        				sStringMemory = null;
	        			}
	        		}
	        		catch (NumberFormatException e1)
	        		{
	        			System.err.println( "DataItem: Failed to parse char * address.\n" + e1.getMessage() );
	        			sStringMemory = null;
	        		} catch (ExecutionException e2) {
	        			System.err.println( "DataItem: Failed to load char * address.\n" + e2.getMessage() );
	        			sStringMemory = null;
	        		}
					if(sStringMemory != null) {
		        		// Target memory comes back as bytes in address order, so the big-endian
		        		// decoder is used for both byte orders.
		        		sValue = sReadStringFromBufferBigEndian( sStringMemory );
					}
					else {
						sValue = "";
					}
	        	}
        		break;
        	case TYPE_STRING:
        		if( sValue.isEmpty() ) {
        			// The string lies inline from this member to the end of the dump and is
        			// decoded only once.
        			sValue = sReadStringFromBufferBigEndian( sValueList.substring( iValueLocation ) );
        		}
        		break;
        	case TYPE_EVENT_LIST_ITEM:
            	sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
        		// The all-zero word skips the lookup and is shown as "None" by the check at the
        		// end.
        		if( sValue.equals( sUnusedStackString ) == false )
        		{
        			if( StoreManager.getDefault().isBigEndian(context) == false )
        				sValue = sSwapHexWord( sValue );
        			sValue = StoreManager.getDefault().getQueueStore(context).sGetNameFromQueueAddress( sValue );
        			// A result still starting with "0x" means the queue store had no name for the
        			// address, so the target is asked whether the address lies inside a queue's Tx
        			// list and then its Rx list.
        			if( sValue.startsWith( "0x" ))
        			{
        				String sHeadMirrorOffset = "("
        				+ Long.toString(StoreManager.getDefault().getQueueStore(context).getMasterQueue().getSize())
        				+ " - sizeof(void *))";
        				String sQueueFromTxList = "("
        				+ sValue
        				+ " - "
        				+ StoreManager.getDefault().getQueueStore(context).getMasterQueue().getTxQueueAddress()
        				+ ")";
        				// The expression is zero when the word at the candidate queue address
        				// equals the bitwise complement of the word sHeadMirrorOffset bytes
        				// further on. On a match the value becomes the debugger's text for that
        				// address, and the break skips the None check below.
        				long match = DSFInterface.getDefault().lEvaluateExpression( this.context,
        						"((*" + sQueueFromTxList + ") ^ 0xffffffff) - " +
        						"*((portTickType *)(" + sQueueFromTxList + 
        						" + " + sHeadMirrorOffset + "))" );
        				if(match == 0) {
	        			        try {
			        				sValue = DSFInterface.getDefault().sEvaluateExpression( this.context, 
			        						"(portTickType *)" + sQueueFromTxList );
						        } catch (ExecutionException e1) {
	        			        	// A failed evaluation also leaves the switch, keeping the
	        			        	// unnamed address text as the value.
	        			        	break;
	        			        }
	        			        break;
        				} else {
							String sQueueFromRxList = 
								"(" + sValue + " - " + StoreManager.getDefault().getQueueStore(context).getMasterQueue().getRxQueueAddress() + ")";				        			        		
        			        match = DSFInterface.getDefault().lEvaluateExpression( this.context,
	        						"((*" + sQueueFromRxList + ") ^ 0xffffffff) - " +
	        						"*((portTickType *)(" + sQueueFromRxList + 
	        						" + " + sHeadMirrorOffset + "))" );
	        			        if(match == 0) {
			        			        try {
					        				sValue = DSFInterface.getDefault().sEvaluateExpression( this.context, 
					        						"(portTickType *)" + sQueueFromRxList );
								        } catch (ExecutionException e1) {
			        			        	break;
			        			        }
			        			        break;
	        			        } else {
									sValue = "Not known";
	        			        }
        				}
        			}
        		}
        		if( sValue.equalsIgnoreCase( sZeroString ))
        			sValue = "None";
        		break;
        	case TYPE_HIGH_WATER_MARK:
            	// This word is the stack base address; prvGetStackHighWaterMark reads it from
            	// sValue and then replaces it with the result.
            	sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
            	if( StoreManager.getDefault().isBigEndian(context ) == false )
            		sValue = sSwapHexWord( sValue );
        		sValue = prvGetStackHighWaterMark();
        		break;
        	case TYPE_UNSIGNED_LONG:
        	case TYPE_TIMER_RELOAD_TYPE:
        	default:
        		// Unsigned longs, timer reload types and any other type keep the raw word, in
        		// big-endian order.
        		sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
            	if( StoreManager.getDefault().isBigEndian(context) == false )
            		sValue = sSwapHexWord( sValue );
        }
        // Text comparison with the value saved at the start, so a re-read that gives the same text
        // reports no change.
        bModified = !sOriginal.equals( sValue );
        return bModified;
    }
	
	public String getNameToDisplay() {
		return sNameToDisplay;
	}
	
	public String getToolTip() {
		return sToolTip;
	}
	
	/**
	 * Counts the bytes of zero words from the stack base within the first iStackCheckSize bytes.
	 * Returns "Off" if checking is off, ">256" if every word read was zero, or "Not known" if the
	 * stack could not be read.
	 */
	private String	prvGetStackHighWaterMark()
	{
		String sReturn, sSubString, sMemoryBlock;
		int iUnusedSpace = 0;
		int iBytes = -1, iLength = 0;
		
		// "Off" stays the result when the shared check size is off or no larger than one word.
		sReturn = "Off";
		if( iStackCheckSize > iOctetsPerDataItem )
		{
			if( sValue != null && !sValue.equals( "Off" ) )
			{
				try
				{
				
					// Reads iStackCheckSize bytes from the stack base; Long.decode accepts the
					// "0x" prefix of the word.
					sMemoryBlock = DSFInterface.getDefault().sGetMemory( this.context, Long.decode( sValue ), iStackCheckSize );
					iLength = sMemoryBlock.length();
					// Count the untouched (zero) words from the start of the stack
					for( iBytes = 0; iBytes < iLength; iBytes += iFourByteStringLength )
					{
						// Leaves out the trailing comma so the ten-character word can be compared
						// with the zero word.
						sSubString = sMemoryBlock.substring( iBytes, iBytes + iFourByteStringLength -1 );
						if( sSubString.equals( sUnusedStackString ) == false )
							break;
						iUnusedSpace += iOctetsPerDataItem;
					}
				}
				catch (ExecutionException | NumberFormatException e)
				{
					System.err.println( "prvGetStackHighWaterMark: " + e.getMessage() );
					// iBytes -1 marks the failed read, which shows "Not known".
					iBytes = -1;
				}
				// iBytes reaching iLength means no non-zero word was met. For example, three zero
				// words followed by a used one end the loop early and report 12.
				if( iBytes < 0 )
					sReturn = "Not known";
				else if( iBytes >= iLength )
					sReturn = ">" + iStackCheckSize;
				else
					sReturn = Integer.toString( iUnusedSpace );
			}
		}
		
		return sReturn;
	}

	public String	getOriginalValue()
	{
		return this.sOriginal;
	}

	/**
	 * Formats sValue by type. bCurrentStruct marks the running task, and bBlockedOnObject
	 * separates blocked from delaying tasks for state list items.
	 */
	public String	getValueToDisplay(boolean bCurrentStruct, boolean bBlockedOnObject)
	{
		String sReturn;
		switch ( this.iType) {
			case TYPE_UNSIGNED_LONG:
				if( this.sValue.equalsIgnoreCase( "" ))
					sReturn = "Not known";
				else
				{
					try {
						// Shown in decimal, e.g. "0x0000000A" becomes "10"; a value that does not
						// parse shows as empty.
						sReturn = "" + Long.decode( this.sValue );
	        		} catch (NumberFormatException e) {
	        			sReturn = "";
	        			System.err.println( "getValueToDisplay: " + e.getMessage() );
	        		}
				}
				break;
			case TYPE_HEX:
 				sReturn = sValue;
				break;
			case TYPE_STATE_LIST_ITEM:
				// Special case for the running task
				if( bCurrentStruct )
					sReturn = "RUNNING";
				else
				{
					if( sValue.equalsIgnoreCase( "" ))
						sReturn = "Not known";
					else
					{
						if( TaskTable.getDefault() != null )
						{
							// The task store maps the state list address to a state name. A
							// suspended task waiting on an object shows as BLOCKED, and a blocked
							// task without one shows as DELAYING.
							sReturn = StoreManager.getDefault().getTaskStore(context).sGetStateFromListAddress( Long.decode( sValue ) );
							if( sReturn == "SUSPENDED" && bBlockedOnObject )
								sReturn = "BLOCKED";
							else
								if( sReturn == "BLOCKED" && !bBlockedOnObject )
									sReturn = "DELAYING";
						} else {
							sReturn = "Not known";
						}
					}
				}
				break;
			case TYPE_TIMER_RELOAD_TYPE:
				// Compares against the big-endian word stored by setValue: zero gives Off and one
				// gives Auto.
				if( sValue.equals( sZeroString ))
					sReturn = "Off";
				else
					if( sValue.equals( sOneString ))
						sReturn = "Auto";
					else
						sReturn = "Unknown";
				break;
			default:
 				sReturn = sValue;
		}
		return sReturn;
	}
	
	public void	setOffset(int iOffset) {
		iOffsetIntoStruct = iOffset;
	}
	
	public String getDataItemName() {
		return sItemName;
	}
	
	public int getOffsetIntoStruct() {
		return iOffsetIntoStruct;
	}

	public int getType() {
		return this.iType;
	}
	
	public void setType( final int iNewType ) {
		this.iType = iNewType;
	}
	
	/**
	 * Flips the shared check size between 0 and 256 bytes; only this item's update flag is set.
	 */
	public void vToggleStackChecking()
	{
		if( iStackCheckSize == 0 )
		{
			iStackCheckSize = iStackCheckDepth;
		}
		else
		{
			iStackCheckSize = 0;
		}
		bUpdateRequired = true;
	}
	
	/**
	 * While checking is off, returns true once after construction or a toggle and false
	 * afterwards; while it is on, returns true on every call because the stack can change at any
	 * time.
	 */
	public boolean updateRequired()
	{
		boolean bUpdate;
		
		if( iStackCheckSize == 0 )
		{
			// If high water marks are off, update only once after a change
			bUpdate = bUpdateRequired;
			bUpdateRequired = false;
		}
		else
		{
			// If high water marks are on, always update
			bUpdate = true;
			bUpdateRequired = true;
		}
		return bUpdate;
	}
}
