package rtos.safertos.viewer.dsf.controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

import rtos.safertos.viewer.dsf.model.RTOSTimer;

public class TimerStore {

	
	/*
	 * Filename token of the timers file
	 */
	private final static String TimerFileToken = "${timers.c}";
	

	private List<RTOSTimer> listAllTimers = new ArrayList<RTOSTimer>();

	/*
	 * Indicates if the onboard RTOS instance has timers activated
	 */
	private boolean bTimerListsPresent = true;

	private boolean bColumnsCreated = false;
	
	private IExecutionDMContext context;
	
	/*
	 * Master Timer copy
	 */
	private RTOSTimer xMasterTimer = null;
	
	/*
	 * Index of Invalid Members
	 */
	private List<Integer> InvalidIndexes = new LinkedList<Integer>();
		
	
	public TimerStore(IExecutionDMContext context) 
	{
		this.context = context;
	}
	
	
	/*
	 * So List is always accessed like this
	 */
	public Object[] getTimerArray()
	{
		return listAllTimers.toArray();
	}
	
	public RTOSTimer getMasterTimer()
	{
		// The master timer is created once at address 0. Its structure lookup result is not
		// checked.
		if(xMasterTimer == null) {
			xMasterTimer = new RTOSTimer(context,0,null);
			xMasterTimer.prvObtainStructure(context,InvalidIndexes);
		}
		return xMasterTimer;
	}
	
	/*
	 * prvAlreadyStored
	 * Returns -1 if lAddress is not found in listAllTimers
	 * Returns index of the timer, if found in listAllTimers
	 */
	private int prvAlreadyStored(long lAddress)
	{
		int iReturn = -1;
		for(int i=0; i<listAllTimers.size();i++)
		{
			RTOSTimer xTimer = listAllTimers.get(i);
			if(xTimer.getAddress() == lAddress)
			{
				iReturn = i;
				break;
			}
		}
		return iReturn;
	}
	/*
	 * Determines the number of items in a timer list, grabs their addresses, and stores them in listAllTimers
	 * @sListName: The name of the list to access
	 * 
	 */
	private void prvReadTimersFromList(String sListName)
	{
		// After a read of the timer lists fails once, bTimerListsPresent stays false and no timer
		// list is read again for the life of this store.
		if(bTimerListsPresent)
		{
		  /* if no timers are present, we won't even start reading them */
		  try {
			  /* read length of list */
				int iNumberOfItems = DSFInterface.getDefault().iEvaluateExpression(context, sListName + ".uxNumberOfItems");
				  /* read address of first list item */
				long lListAddress = DSFInterface.getDefault().lEvaluateExpression(context, sListName + ".xListEnd.pxNext");
				/* now read every single list item */
				for (int i=0; i<iNumberOfItems; i++) {
					  /* read content of list item - pvOwner holds address of corresponding timer */
					String sQuery = new StringBuilder()
					.append("(portTickType)")
					.append("(((")
					.append("xListItem")
					.append("*)")
					.append(lListAddress)
					.append(")")
					.append("->")
					.append("pvOwner")
					.append(")")
					.toString();
					long lContainerAddress = DSFInterface.getDefault().lEvaluateExpression(context,sQuery);
					
					int iIndex = prvAlreadyStored(lContainerAddress);
					
					// A timer already stored keeps its object and is marked valid again. A new
					// timer uses the master layout.
					if(iIndex >= 0)
					{
						RTOSTimer xTimer = listAllTimers.get(iIndex);
						xTimer.vSetValid(true);
					} else {
						RTOSTimer xTimer = new RTOSTimer(context, lContainerAddress,xMasterTimer);
						/* store group data for later */
						listAllTimers.add(xTimer);
					}
					sQuery = new StringBuilder()
					.append("(((")
					.append("xListItem")
					.append("*)")
					.append(lListAddress)
					.append(")")
					.append("->")
					.append("pxNext")
					.append(")")
					.toString();
					/* switch to next entry */
					lListAddress = DSFInterface.getDefault().lEvaluateExpression(context, sQuery);
					
				} /* for all entries in this group */
			} catch (NumberFormatException e) {
				// A failure here is taken to mean the instance has no timer lists.
				bTimerListsPresent = false;
				System.err.println("prvReadTimersFromList: failed to read list: " + e.getMessage());
			} catch (ExecutionException e) {
				bTimerListsPresent = false;
				System.err.println("prvReadTimersFromList ExecutionException: " + e.getMessage());

			}
		}
	}
	
	
	/*
	 * Rebuilds listAllTimers from the active timer lists and drops timers no longer found
	 */
	private void prvCreateTimerList()
	{
		int i = 0;
		
		// All timers are marked invalid, re-validated by the two list reads, and then the ones not
		// found are dropped, so the order matters.
		for(i=0; i<listAllTimers.size();i++)
		{
			RTOSTimer xTimer = listAllTimers.get(i);
			xTimer.vSetValid(false);
		}
		prvReadTimersFromList(TimerFileToken + "xActiveTimerList1");
		prvReadTimersFromList(TimerFileToken + "xActiveTimerList2");
	
		
		for(i=0; i<listAllTimers.size();i++)
		{
			RTOSTimer xTimer = listAllTimers.get(i);
			if(!xTimer.getIsValid())
			{
				// The index is stepped back after removal so the element that shifts into slot i
				// is still checked.
				listAllTimers.remove(i);
				i--;
			}
		}
		
	}
	
	/*
	 * Updates all RTOSTimers with their current state from queried RTOS instance.
	 */
	public void vUpdateTimerMembers()
	{
		// getMasterTimer creates the master on first use and, in this code, never returns null.
		if(getMasterTimer() != null) {
			//Update all members in listAllTimers
			for(int i=0; i<listAllTimers.size();i++)
			{
				try 
				{
				RTOSTimer xTimer = listAllTimers.get(i);
				// Each timer's memory is read at its own address using the master timer's
				// size.
				String sResult = DSFInterface.getDefault().sGetMemory(context, xTimer.getAddress(), (int)getMasterTimer().getSize());
				xTimer.setMemberValues(sResult);
				}catch (ExecutionException | NumberFormatException e) {
					System.err.println("vUpdateTimerMembers(): " + e.getMessage());
				}
				
			}
		}
	}

	
	
	/*
	 * Schedule point, used to update members and the timer list
	 */
	public void vHandleSuspendEvent()
	{
		if(DSFInterface.getDefault() != null)
		{
			if(getMasterTimer() != null && bColumnsCreated == false ) {
				xMasterTimer.vPopulateTimerTableHeadings();
				bColumnsCreated = true;
			} 
			// The timer list is rebuilt before members are read, so only timers still present are
			// read.
			prvCreateTimerList();
			vUpdateTimerMembers();
		}
	}
}
