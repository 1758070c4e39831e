/*
 * Models one task control block on the target as a TargetStruct whose nine items are decoded from
 * raw structure data at member offsets. Those offsets are resolved through pxCurrentTCB
 * expressions or copied from a master TCB. setMemberValues first saves every item's value, then
 * refreshes the items when the data changed, when this task is the running one, or when the
 * high-water item requests it. It also records whether the task is current and whether it is
 * blocked on an object. getColumnText formats items using those two flags and turns the two
 * run-time counters into percentages of the totals held by this context's TaskStore, filling the
 * tooltips that getToolTipText returns.
 */
package rtos.safertos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.controller.TaskStore;
import rtos.safertos.viewer.dsf.views.StoreManager;
import rtos.safertos.viewer.dsf.views.TaskTable;

public class TCB extends TargetStruct
{
	private static final String Point 							= "->";
	private static final String CurrentTCBPointer				= "pxCurrentTCB";
	
	protected 		DataItem			xTaskName;
	protected 		DataItem			xPriority;
	protected 		DataItem			xStackLimit;
	protected 		DataItem			xTopOfStack;
	protected 		DataItem			xStateListItem;
	protected 		DataItem			xEventListItem;
	protected 		DataItem			xHighWaterMark;
	protected		DataItem			xRunTimeStatsCounter1;
	protected		DataItem			xRunTimeStatsCounter2;
	
	private final static ResourceBundle BUNDLE 					= ResourceBundle.getBundle("rtos.safertos.viewer.dsf.model.TCB"); //$NON-NLS-1$
	private final static String sTaskNameToolTip		  		= BUNDLE.getString("TCB.TaskNameToolTip"); //$NON-NLS-1$
	private final static String sPriorityToolTip			 	= BUNDLE.getString("TCB.PriorityToolTip"); //$NON-NLS-1$
	private final static String sTopOfStackToolTip		  		= BUNDLE.getString("TCB.TopOfStackToolTip"); //$NON-NLS-1$
	private final static String sStateToolTip					= BUNDLE.getString("TCB.StateToolTip"); //$NON-NLS-1$
	private final static String sEventObjectToolTip		  		= BUNDLE.getString("TCB.EventObjectToolTip"); //$NON-NLS-1$
	private final static String sHighWaterMarkToolTip			= BUNDLE.getString("TCB.HighWaterMarkToolTip"); //$NON-NLS-1$
	private final static String sStartOfStackToolTip			= BUNDLE.getString("TCB.StartOfStackToolTip"); //$NON-NLS-1$
	private final static String sRunTimeToolTip					= BUNDLE.getString("TCB.RunTimeToolTip"); //$NON-NLS-1$
	private final static String sRunTimeDeltaToolTip			= BUNDLE.getString("TCB.RunTimeDeltaToolTip"); //$NON-NLS-1$
	
	/**
	 * Set by setMemberValues and passed into every item's display formatting.
	 */
	private			boolean				bIsCurrentTCB		= false;
	private			boolean				bIsModified			= false;
	private			boolean				bIsBlockedOnObject	= false;
	
	/**
	 * Filled only as a side effect of getColumnText for the matching run-time column.
	 */
	private String sRunTimeStatsTooltip;
	private String sRunTimeStatsDeltaTooltip;
	
	protected	IRunControl.IExecutionDMContext context;
	
	/**
	 * Kept so getColumnText can find the TaskStore for this execution context.
	 */
	public TCB(IRunControl.IExecutionDMContext context, long lAddressIn, TCB xMasterTCB)
	{		
		this.context = context;
		
		// prvObtainStructure tries the alternative member names left to right; when pcTaskName
		// resolves, this item's type becomes TYPE_STRING.
		xTaskName				= new DataItem(context, "pcNameOfTask|pcTaskName",	 															"Task Name         ", sTaskNameToolTip, DataItem.TYPE_STRING_POINTER);
		xPriority 				= new DataItem(context, "uxPriority",			 																"Priority  "	   , sPriorityToolTip, DataItem.TYPE_UNSIGNED_LONG);
		xStackLimit 			= new DataItem(context, "pxStackLimit",		 																	"Stack Limit    "  , sStartOfStackToolTip, DataItem.TYPE_HEX);
		xTopOfStack 			= new DataItem(context, "pxTopOfStack",		 																	"Top of Stack "    , sTopOfStackToolTip, DataItem.TYPE_HEX);
		xStateListItem 			= new DataItem(context, "xStateListItem.pvContainer",		 													"State           " , sStateToolTip, DataItem.TYPE_STATE_LIST_ITEM);
		xEventListItem 			= new DataItem(context, "xEventListItem.pvContainer",		 													"Event Object "    , sEventObjectToolTip, DataItem.TYPE_EVENT_LIST_ITEM);
		// The member name only gives this item an offset to resolve; its value is shown using the
		// high-water-mark type.
		xHighWaterMark 			= new DataItem(context, "pxStackLimit",	/*dummy*/ 																"~Free Stack"      , sHighWaterMarkToolTip, DataItem.TYPE_HIGH_WATER_MARK);
		xRunTimeStatsCounter1	= new DataItem(context, "xRunTimeStats.ulRunTimeCounter1",								  	"Total Runtime"    , sRunTimeToolTip, DataItem.TYPE_HEX);
		xRunTimeStatsCounter2	= new DataItem(context, "xRunTimeStats.ulRunTimeCounter2",								  	"Delta Runtime"    , sRunTimeDeltaToolTip, DataItem.TYPE_HEX);
		
		xDataItems = new DataItem[]{ xTaskName, xPriority, xStackLimit, xTopOfStack, xStateListItem, xEventListItem, xHighWaterMark, xRunTimeStatsCounter1, xRunTimeStatsCounter2 };
		
		lAddress = lAddressIn;
		bValid = true;
		
		// These give "sizeof(*pxCurrentTCB)", "pxCurrentTCB" and the member prefix
		// "&(pxCurrentTCB->".
		sStructureSizeQueryString 		= "sizeof(*" + CurrentTCBPointer + ")";
		sStructureStartQueryString		= CurrentTCBPointer;
		sStructureMemberQueryString		= "&(" + CurrentTCBPointer + Point;
		
		//Copy the member offsets and types from the master TCB.
		if( (xMasterTCB != null)&&(context != null) )
		{
			for(int i = 0; i < xDataItems.length; i++)
			{
				xDataItems[i].setOffset(xMasterTCB.getOffset(i));
				// Types are copied as well as offsets because prvObtainStructure can change the
				// task-name item's type.
				xDataItems[i].setType(xMasterTCB.xDataItems[i].getType());
			}
		}
	}
	
	/**
	 * Null for every column other than the two run-time counters, and null for those until
	 * getColumnText has computed them.
	 */
	public String getToolTipText(int iColumn)
	{
		String sToolTip = null;
		
		if( xDataItems[iColumn] == xRunTimeStatsCounter1 )
		{
			sToolTip = sRunTimeStatsTooltip;
		}
		else if( xDataItems[iColumn] == xRunTimeStatsCounter2 )
		{
			sToolTip = sRunTimeStatsDeltaTooltip;
		}
		
		return sToolTip;
	}
	
	public String getColumnText(int iColumn)
	{
		// For the two counter columns this first value is used only to decide whether counter data
		// is available.
		String sReturn = xDataItems[iColumn].getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject);
				
		if( xDataItems[iColumn] == xRunTimeStatsCounter1 )
		{
			/*
			 * The displayed value is hexadecimal with a two character prefix,
			 * which is skipped before parsing. The second counter holds the
			 * count above bit 31.
			 */
			boolean statsAvailable = sReturn.length() > 2;
			sReturn = "Unknown";
			
			if( statsAvailable )
			{
				String sCounter1 = xRunTimeStatsCounter1.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);
				String sCounter2 = xRunTimeStatsCounter2.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);
				long   lTotalCount;
				
				try
				{
					// The second counter is shifted by 31, so "0x10" and "0x1" give 16 +
					// 2147483648 = 2147483664; against a total of 4294967328 the column shows
					// "50.000000%".
					long lCount = Long.parseLong(sCounter1, 16) + (Long.parseLong(sCounter2, 16) << 31);
					
					final TaskStore xTaskStore = StoreManager.getDefault().getTaskStore(context); 
					
					lTotalCount = xTaskStore.getTotalRuntimeCount();
					
					// A zero total leaves "Unknown" and avoids dividing by zero.
					if( lTotalCount > 0 )
					{
						sRunTimeStatsTooltip = String.format("%d/%d", lCount, lTotalCount);
						sReturn = String.format("%f%%", lCount * 100.0 / lTotalCount);
					}
				}
				catch( NumberFormatException xCaughtException )
				{
					// Unparsable counter values leave the default text.
				}
			}
		}
		else if( xDataItems[iColumn] == xRunTimeStatsCounter2 )
		{
			/*
			 * The displayed value is hexadecimal with a two character prefix,
			 * which is skipped before parsing. The second counter holds the
			 * count above bit 31.
			 */
			boolean statsAvailable = sReturn.length() > 2;
			sReturn = "--";
			// Cleared first so a tooltip from an earlier refresh is not shown when no delta can be
			// computed.
			sRunTimeStatsDeltaTooltip = null;
			
			if( statsAvailable )
			{
				/*
				 * Read the current runtime stats count.
				 */
				final String sCounter1 = xRunTimeStatsCounter1.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);
				final String sCounter2 = xRunTimeStatsCounter2.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);
				
				try
				{
					final long lCount = Long.parseLong(sCounter1, 16) + (Long.parseLong(sCounter2, 16) << 31);
					
					final TaskStore xTaskStore = StoreManager.getDefault().getTaskStore(context);
					
					/*
					 * Get the saved original counter values.
					 */
					final String sOriginalCounter1 = xRunTimeStatsCounter1.getOriginalValue();
					final String sOriginalCounter2 = xRunTimeStatsCounter2.getOriginalValue();
					
					if( sOriginalCounter1.length() > 2 )
					{	
						// The baseline uses the same 31-bit split as the current count: a baseline
						// of 100 and a current count of 150 give a delta of 50, and with a total
						// delta of 200 the column shows "25.000000%".
						final long lOriginalCount = Long.parseLong(sOriginalCounter1.substring(2), 16) + (Long.parseLong(sOriginalCounter2.substring(2), 16) << 31);
						final long lDeltaCount    = lCount - lOriginalCount;
						
						// A zero or negative delta, or no growth in the total, leaves "--".
						if( lDeltaCount > 0 )
						{
							final long lTotalCount = xTaskStore.getTotalRuntimeCount();
							final long lDeltaTotalCount = lTotalCount - xTaskStore.getOriginalTotalRuntimeCount();
							
							if( lDeltaTotalCount > 0 )
							{
								sRunTimeStatsDeltaTooltip = String.format("%d/%d", lDeltaCount, lDeltaTotalCount);
								sReturn = String.format("%f%%", lDeltaCount * 100.0 / lDeltaTotalCount);
							}
						}
					}
				}
				catch( NumberFormatException xCaughtException )
				{
					// Unparsable counter values leave the default text.
				}
			}
		}
		
		return sReturn;
	}

	public void setMemberValues(String sData, long lCurrentTCB)
	{
		long lFinalAddress = lAddress;
		
		for(int i = 0; i < xDataItems.length; i++)
		{
			// Every item saves its value before any update, even when nothing is refreshed below.
			xDataItems[i].saveValue();
		}
		
		// Both flags are cleared up front, so a task whose data is unchanged and which is not
		// current reports neither modified nor current.
		bIsModified = false;
		bIsCurrentTCB = false;
		
		//The current task and a pending stack update are always refreshed.
		if( (sData.equals(sRawBytes) == false)||(lCurrentTCB == lFinalAddress)||(xHighWaterMark.updateRequired() == true) )
		{
			sRawBytes = sData;
			
			for(int i = 0; i < xDataItems.length; i++)
			{
				//Variables without an offset in the actual struct have an offset of -1.
				if(xDataItems[i].getOffsetIntoStruct() >= 0)
				{
					// Items with offset -1 keep their previous value.
					bIsModified = xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH) || bIsModified;
				}
			}
			
			//Alter the stored raw bytes of the current task so that the next
			//update always differs from them.
			if(lCurrentTCB == lFinalAddress )
			{
				bIsCurrentTCB = true;
				// The trailing comma makes the next call see changed data, so this task is
				// refreshed once more after it stops running.
				sRawBytes = sRawBytes + ",";
			}
			else
			{
				bIsCurrentTCB = false;
			}
			
			//A task is blocked on an object when its event list item is in a list.
			if( xEventListItem.getValueToDisplay(false, false).equals("None") )
			{
				// The blocked flag is recomputed only when the items were refreshed; otherwise it
				// keeps its last value.
				bIsBlockedOnObject = false;
			}
			else
			{
				bIsBlockedOnObject = true;
			}
		}
	}


	public void vPopulateTaskTableHeadings()
	{
		// Adds one heading per item in xDataItems order, and only when a TaskTable exists.
		if(TaskTable.getDefault() != null)
		{
			for(int i = 0; i < xDataItems.length; i++)
			{
				TaskTable.getDefault().vAddTaskTableColumn( xDataItems[i].getNameToDisplay(),  xDataItems[i].getToolTip() );
			}
		}
	}
	
	public boolean isCurrentTCB()
	{
		return bIsCurrentTCB;
	}
	
	public boolean isModified()
	{
		return bIsModified;
	}

	public void vToggleStackChecking()
	{
		xHighWaterMark.vToggleStackChecking();
	}

}
