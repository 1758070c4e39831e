/*
 * Models one software timer on the target as a TargetStruct with five items decoded from raw
 * structure data at member offsets. Offsets are copied from a master timer or resolved by
 * TargetStruct.prvObtainStructure through the xTIMER expressions set here. setMemberValues
 * refreshes the items only when the raw data changes, and the heading and column methods feed
 * TimerTable in array order.
 */
package rtos.safertos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.views.TimerTable;

public class RTOSTimer extends TargetStruct
{
	private DataItem			sTimerName;
	private DataItem			uxPeriod;
	private DataItem			uxAutoReload;
	private DataItem			xCallbackFunction;
	private DataItem			xTimerId;
	
	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("rtos.safertos.viewer.dsf.model.RTOSTimer"); //$NON-NLS-1$
	private final static String sTimerNameToolTip		 = BUNDLE.getString("RTOSTimer.TimerNameToolTip"); //$NON-NLS-1$
	private final static String sPeriodToolTip			 = BUNDLE.getString("RTOSTimer.PeriodToolTip"); //$NON-NLS-1$
	private final static String sReloadToolTip			 = BUNDLE.getString("RTOSTimer.ReloadToolTip"); //$NON-NLS-1$
	private final static String sCallbackFunctionToolTip = BUNDLE.getString("RTOSTimer.CallbackFunctionToolTip"); //$NON-NLS-1$
	private final static String sTimerIdToolTip			 = BUNDLE.getString("RTOSTimer.TimerIdToolTip"); //$NON-NLS-1$
	
	private			boolean				bIsModified			= false;
	
	public RTOSTimer(IRunControl.IExecutionDMContext context, long lAddressIn, RTOSTimer xMasterTimer)
	{		
		sTimerName 			= new DataItem(context, "pcTimerName",					"Name                    ", 				  sTimerNameToolTip, DataItem.TYPE_STRING_POINTER);
		uxPeriod 			= new DataItem(context, "xTimerPeriodInTicks",			"Period",									  sPeriodToolTip, DataItem.TYPE_UNSIGNED_LONG);
		uxAutoReload 		= new DataItem(context, "xAutoReload",					"Reload",									  sReloadToolTip, DataItem.TYPE_TIMER_RELOAD_TYPE);
		xCallbackFunction 	= new DataItem(context, "pxCallbackFunction",			"Callback Fn  ",							  sCallbackFunctionToolTip, DataItem.TYPE_HEX);
		xTimerId 			= new DataItem(context, "xTimerID",						"ID                 ",							sTimerIdToolTip, DataItem.TYPE_HEX);
		
		// Array order sets the column order and the indexes used to copy offsets from a master
		// timer.
		xDataItems = new DataItem[]{ sTimerName, uxPeriod, uxAutoReload, xCallbackFunction, xTimerId };
	
		lAddress = lAddressIn;
		bValid = true;
		
		// prvObtainStructure evaluates these; a member address such as
		// "&(((xTIMER*)pxCurrentTCB)->xTimerID)" minus the start address becomes that item's
		// offset.
		sStructureSizeQueryString 		= "sizeof(xTIMER)";
		sStructureStartQueryString		= "((xTIMER*)pxCurrentTCB)";
		sStructureMemberQueryString		= "&(((xTIMER*)pxCurrentTCB)->";
		
		//Copy the member offsets from the master timer.
		if( (xMasterTimer != null)&&(context != null) )
		{
			// Every RTOSTimer builds its items in the same order, so the master's offset i belongs
			// to item i here.
			for(int i = 0; i < xDataItems.length; i++)
			{
				xDataItems[i].setOffset(xMasterTimer.getOffset(i));
			}
		}
	}
	
	public void setMemberValues(String sData)
	{		
		// Reset on each call, so repeating the previous raw data reports no change and leaves
		// every item as it was.
		bIsModified = false;
		
		//Only update the members when the raw data has changed.
		if(sData.equals(sRawBytes) == false)
		{
			sRawBytes = sData;
			
			for(int i = 0; i < xDataItems.length; i++)
			{
				// setValue runs before the OR, so no item is skipped once the flag is true.
				bIsModified = xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH) || bIsModified;
			}
		}	
	}

	public void vPopulateTimerTableHeadings()
	{
		// Nothing is added when no TimerTable exists.
		if(TimerTable.getDefault() != null)
		{
			for(int i = 0; i < xDataItems.length; i++)
			{
				TimerTable.getDefault().vAddTimerTableColumn( xDataItems[i].getNameToDisplay(),  xDataItems[i].getToolTip() );
			}
		}
	}
		
	public String getColumnText(int iColumn)
	{
		String sReturn = "Not Known";
		
		// Indexes of five or more give "Not Known".
		if(iColumn < xDataItems.length)
		{						
				//Timer values are displayed without old/new highlighting.
				sReturn = xDataItems[iColumn].getValueToDisplay(false, false);
		}
		
		return sReturn;
	}

	public boolean isModified()
	{
		return bIsModified;
	}
}
