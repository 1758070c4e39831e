/*
 * Models one queue control block on the target as a TargetStruct with seven display items. The
 * name and address are fixed strings taken from the constructor, and the other five are decoded
 * from raw structure data at per-member offsets. Offsets come from one of three places: a master
 * queue, copied index by index; TargetStruct.prvObtainStructure, which evaluates the xQUEUE
 * expressions set here; or the fixed values in vUseROMQueueStructure. Once offsets are known,
 * prvGetListAddresses derives the addresses of the two waiting-task lists from the queue address.
 * setMemberValues refreshes the items, and the heading and column methods expose them to
 * QueueTable in array order.
 */
package rtos.safertos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.views.QueueTable;

public class RTOSQueue extends TargetStruct
{
	private 		DataItem			uxMessagesWaiting;
	private 		DataItem			uxLength;
	private 		DataItem			uxItemSize;
	
	private 		DataItem			sQueueName;
	private 		DataItem			sAddress;
	private 		DataItem			xWaitingTx;
	private 		DataItem			xWaitingRx;
	
	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("rtos.safertos.viewer.dsf.model.RTOSQueue"); //$NON-NLS-1$
	private final static String sQueueNameToolTip		  		= BUNDLE.getString("RTOSQueue.QueueNameToolTip"); //$NON-NLS-1$
	private final static String sAddressToolTip			 		= BUNDLE.getString("RTOSQueue.AddressToolTip"); //$NON-NLS-1$
	private final static String sLengthToolTip			 		= BUNDLE.getString("RTOSQueue.LengthToolTip"); //$NON-NLS-1$
	private final static String sWaitingRxToolTip				= BUNDLE.getString("RTOSQueue.WaitingRxToolTip"); //$NON-NLS-1$
	private final static String sWaitingTxToolTip				= BUNDLE.getString("RTOSQueue.WaitingTxToolTip"); //$NON-NLS-1$
	private final static String sItemSizeToolTip				= BUNDLE.getString("RTOSQueue.ItemSizeToolTip"); //$NON-NLS-1$
	private final static String sMessagesWaitingToolTip			= BUNDLE.getString("RTOSQueue.MessagesWaitingToolTip"); //$NON-NLS-1$
	
	//Addresses of the tasks-waiting-to-send and tasks-waiting-to-receive lists.
	private 		String 				sTasksWaitingToSendListAddress;
	private 		String				sTasksWaitingToReceiveListAddress;
	
	private			boolean				bIsModified			= false;
	
	/**
	 * These column indexes match the positions of sQueueName and sAddress in xDataItems.
	 */
	public static final Integer iINDEX_OF_QUEUE_NAME		= 0;
	public static final Integer iINDEX_OF_QUEUE_ADDRESS		= 1;
	
	/**
	 * Fixed structure size and member offsets, in bytes, applied by vUseROMQueueStructure in place
	 * of offsets resolved through the debugger.
	 */
	private static final int iROM_QUEUE_STRUCTURE_SIZE				= 96;
	private static final int iROM_QUEUE_ITEMS_WAITING_OFFSET		= 72;
	private static final int iROM_QUEUE_MAX_NUMBER_OF_ITEMS_OFFSET	= 76;
	private static final int iROM_QUEUE_ITEM_SIZE_OFFSET			= 80;
	private static final int iROM_QUEUE_WAITING_TO_SEND_OFFSET		= 16;
	private static final int iROM_QUEUE_WAITING_TO_RECEIVE_OFFSET	= 44;
	
	
	/**
	 * sAddressIn must be accepted by Long.decode, so "0x20000100" gives lAddress 536871168, and a
	 * malformed string throws NumberFormatException before any offsets are set.
	 */
	public RTOSQueue(IRunControl.IExecutionDMContext context, String sName, String sAddressIn, RTOSQueue xMasterQueue)
	{
		uxMessagesWaiting 	= new DataItem(context, "uxItemsWaiting",						"Current Length", 								   sMessagesWaitingToolTip, DataItem.TYPE_UNSIGNED_LONG);
		uxLength 			= new DataItem(context, "uxMaxNumberOfItems",					"Max Length", 									   sLengthToolTip, DataItem.TYPE_UNSIGNED_LONG);
		uxItemSize 			= new DataItem(context, "uxItemSize",							"Item Size",	                                   sItemSizeToolTip, DataItem.TYPE_UNSIGNED_LONG);
		
		sQueueName 			= new DataItem(context, "",										"Name                    ", 				   sQueueNameToolTip, DataItem.TYPE_FIXED_STRING);
		sAddress 			= new DataItem(context, "",										"Address           ",							   sAddressToolTip, DataItem.TYPE_FIXED_STRING);
		xWaitingTx 			= new DataItem(context, "xTasksWaitingToSend.uxNumberOfItems",	"# Waiting Tx",                                    sWaitingTxToolTip, DataItem.TYPE_UNSIGNED_LONG);
		xWaitingRx 			= new DataItem(context, "xTasksWaitingToReceive.uxNumberOfItems", 	 "# Waiting Rx", 								   sWaitingRxToolTip, DataItem.TYPE_UNSIGNED_LONG);
		
		// The order here fixes the table column order and the indexes used when copying offsets
		// from a master queue.
		xDataItems = new DataItem[]{ sQueueName, sAddress, uxMessagesWaiting, uxLength, uxItemSize, xWaitingTx, xWaitingRx };
		
		sQueueName.setValue(sName, DataItem.UNKNOWN_STRING_LENGTH);
		sAddress.setValue(sAddressIn, DataItem.UNKNOWN_STRING_LENGTH);
		
		lAddress = Long.decode(sAddressIn);
		
		//All queues start out valid; some may be marked invalid later.
		bValid = true;
		
		// prvObtainStructure appends a member name and ")" to the member prefix, giving for
		// example "&(((xQUEUE*)pxCurrentTCB)->uxItemSize)", and takes that address minus the start
		// address as the member's offset.
		sStructureSizeQueryString 		= "sizeof(xQUEUE)";
		sStructureStartQueryString		= "((xQUEUE*)pxCurrentTCB)";
		sStructureMemberQueryString		= "&(((xQUEUE*)pxCurrentTCB)->";
		
		//Copy the member offsets from the master queue.
		if( (xMasterQueue != null)&&(context != null) )
		{
			// Copying by index works because every RTOSQueue builds xDataItems in the same order;
			// with no master or no context, offsets stay as DataItem set them and both list
			// addresses stay null.
			for(int i = 0; i < xDataItems.length; i++)
			{
				xDataItems[i].setOffset(xMasterQueue.getOffset(i));
			}
			
			//The list addresses depend on the offsets just copied.
			prvGetListAddresses();
		}
	}

	/**
	 * Only the structure size and the five decoded members change; the list addresses are not
	 * recomputed, so prvGetListAddresses must run afterwards for them to use these offsets.
	 */
	public void vUseROMQueueStructure()
	{
		iStructSizeBytes = iROM_QUEUE_STRUCTURE_SIZE;
		uxMessagesWaiting.setOffset(iROM_QUEUE_ITEMS_WAITING_OFFSET);
		uxLength.setOffset(iROM_QUEUE_MAX_NUMBER_OF_ITEMS_OFFSET);
		uxItemSize.setOffset(iROM_QUEUE_ITEM_SIZE_OFFSET);
		xWaitingTx.setOffset(iROM_QUEUE_WAITING_TO_SEND_OFFSET);
		xWaitingRx.setOffset(iROM_QUEUE_WAITING_TO_RECEIVE_OFFSET);
		
		System.err.println("Using the queue structure information contained in ROM.");
	}
	
	/**
	 * Addresses are kept as decimal strings: with lAddress 536871168 and a send-list offset of 16,
	 * the send-list address becomes "536871184".
	 */
	public void prvGetListAddresses()
	{
		//Get the addresses of the waiting to send/waiting to receive lists.
		sTasksWaitingToSendListAddress = Long.toString( lAddress + xWaitingTx.getOffsetIntoStruct() );
		sTasksWaitingToReceiveListAddress = Long.toString( lAddress + xWaitingRx.getOffsetIntoStruct() );
	}

	public void setMemberValues(String sData, int iCurrentTCB)
	{
		// Reset on every call, so isModified reports only the latest update; data identical to the
		// stored raw bytes leaves it false and the items untouched.
		bIsModified = false;
		
		//Only update the members when the raw data has changed.
		if(sData.equals(sRawBytes) == false)
		{
			sRawBytes = sData;
			
			for(int i = 0; i < xDataItems.length; i++)
			{
				// setValue is called before the OR, so every item is updated even after an earlier
				// one has already set the flag.
				bIsModified = xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH) || bIsModified;
			}
		}	
	}

	public void vPopulateQueueTableHeadings()
	{
		// One heading per item, in xDataItems order; nothing is added when no QueueTable exists.
		if(QueueTable.getDefault() != null)
		{
			for(int i = 0; i < xDataItems.length; i++)
			{
				QueueTable.getDefault().vAddQueueTableColumn( xDataItems[i].getNameToDisplay(),  xDataItems[i].getToolTip() );
			}
		}
	}
	
	/**
	 * Null until prvGetListAddresses has run.
	 */
	public String getTxQueueAddress()
	{
		return sTasksWaitingToSendListAddress;
	}
	
	public String getRxQueueAddress()
	{
		return sTasksWaitingToReceiveListAddress;
	}
	
	public String getColumnText(int iColumn)
	{
		String sReturn = "Not Known";
		
		// Indexes of seven or more give "Not Known".
		if(iColumn < xDataItems.length)
		{			
				//Queue values are displayed without old/new highlighting.
				sReturn = xDataItems[iColumn].getValueToDisplay(false, false);
		}
		
		return sReturn;
	}

	public boolean isModified()
	{
		return bIsModified;
	}
}
