/*
 * Specialises TaskStore so that the task lists and the current TCB are found at fixed target
 * addresses and byte offsets instead of through symbol names. Each overridden expression builder
 * returns a text like "*(portBASE_TYPE *)0x..." that dereferences an absolute address, which
 * DSFInterface then evaluates. prvCreateTaskList fills xStateLists once with a state label per
 * list address, walks every list, and keeps only the TCBs that end the pass marked valid. ROMTCB
 * is used for every TCB created here.
 */
package rtos.safertos.viewer.dsf.controller;

import java.util.ListIterator;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.model.ROMTCB;
import rtos.safertos.viewer.dsf.model.TCB;
import rtos.safertos.viewer.dsf.views.IncorrectKernelBuildException;

public class ROMTaskStore extends TaskStore
{

	/**
	 * Dereferences a fixed address; the word stored there is taken as the current TCB's address.
	 */
	private static final String ROMCurrentTCB = "*(portBASE_TYPE *)0x20000010";
	private static final String ReadyTasksListPriority0 = "0x20000018";
	private static final String ReadyTasksListPriority1 = "0x20000034";
	private static final String ReadyTasksListPriority2 = "0x20000050";
	private static final String ReadyTasksListPriority3 = "0x2000006C";
	private static final String ReadyTasksListPriority4 = "0x20000088";
	private static final String ReadyTasksListPriority5 = "0x200000A4";
	private static final String ReadyTasksListPriority6 = "0x200000C0";
	private static final String ReadyTasksListPriority7 = "0x200000DC";
	private static final String ReadyTasksListPriority8 = "0x200000F8";
	private static final String ReadyTasksListPriority9 = "0x20000114";
	private static final String ReadyTasksListPriority10 = "0x20000130";
	
	/**
	 * These list addresses are not in ascending order: the pending list lies below the suspended
	 * list, which lies below both delayed lists.
	 */
	private static final String DelayedTaskList1 = "0x20000198";
	private static final String DelayedTaskList2 = "0x200001B4";
	private static final String PendingTaskList  = "0x2000015C";
	private static final String SuspendedTaskList  = "0x2000017C";
	/**
	 * Byte offsets inside a list or list item. A list starts with its item count at offset 0 and
	 * has its end marker at offset 8; an item holds its next pointer at 4 and its owner at 12.
	 */
	private static final int ListNumberOfItems = 0;
	private static final int ListEnd           = 8;
	private static final int ListItemNext      = 4;
	private static final int ListItemOwner     = 12;
	private static final int iROMNumberOfPriorities = 11;

	public 
	ROMTaskStore(IRunControl.IExecutionDMContext context)
	{
		super(context);
		// Runs after super(context), so it overrides any priority count the base class set for the
		// 11 ready lists defined above.
		iNumberOfPriorities = iROMNumberOfPriorities;
	}
	
	@Override
	protected TCB
	prvGetNewTCB(IRunControl.IExecutionDMContext context, long lContainerAddress, TCB xMasterTCB)
	{
		return new ROMTCB(context, lContainerAddress, xMasterTCB);
	}
	
	@Override
	protected String
	prvGetExpressionTCBFromListItemOwner(long lListAddress)
	{
		// Example: an item at 0x20000200 gives "*(portBASE_TYPE *)0x2000020c". Long.toHexString
		// writes lower case with no padding.
		return "*(portBASE_TYPE *)0x" + Long.toHexString(lListAddress + ListItemOwner);
	}

	@Override
	protected String
	prvGetExpressionTCBFromListItemNext(long lListAddress)
	{
		return "*(portBASE_TYPE *)0x" + Long.toHexString(lListAddress + ListItemNext);
	}

	@Override
	protected String
	prvGetExpressionFirstListItem(String sListName)
	{
		long lListAddress = 0;

		try
		{			
			// Long.decode accepts the 0x-prefixed address strings this class uses as list names.
			lListAddress = Long.decode(sListName);
		}
		catch( NumberFormatException e)
		{
			// On failure the address stays 0, so the expression reads absolute address 0xc instead
			// of throwing.
			System.err.println("ROM: Failed to decode list name into address: " +  e.getMessage());
		}
		// The first item is the next pointer of the list's end marker, at offset 8 + 4 = 12; for
		// 0x20000018 this reads 0x20000024.
		return "*(portBASE_TYPE *)0x" + Long.toHexString(lListAddress + ListEnd + ListItemNext);
	}
	
	@Override
	protected String
	prvGetExpressionNumberOfListItems(String sListName)
	{
		long lListAddress = 0;
		
		try
		{			
			lListAddress = Long.decode(sListName);
		}
		catch( NumberFormatException e)
		{
			System.err.println("ROM: Failed to decode list name into address: " +  e.getMessage());
		}
		// Offset 0 gives the list's own address; the unsigned cast keeps a large count from
		// reading as negative.
		return "*(unsigned portBASE_TYPE *)0x" + Long.toHexString(lListAddress + ListNumberOfItems);
	}

	@Override
	protected String
	prvGetCurrentTCBExpression()
	{
		return ROMCurrentTCB;
	}
	
	@Override
	public long
	getCurrentTCB() throws IncorrectKernelBuildException
	{
		long lCurrentTCB = 0;
		try
		{
   		   lCurrentTCB = DSFInterface.getDefault().lEvaluateExpression(context, prvGetCurrentTCBExpression());
		}
		catch( NumberFormatException e)
		{
			// lEvaluateExpression throws NumberFormatException both when nothing is returned and
			// when the result cannot be decoded; both cases are reported as a wrong kernel build.
			throw new IncorrectKernelBuildException("current TCB symbol not found");
		}
		return lCurrentTCB;
	}
	
	@Override
	protected 
	void prvCreateTaskList() 
	{
        /* Set all TCBs to invalid first, ready to read them again */
        ListIterator<TCB> TcbIt= listAllTasks.listIterator();
        while( TcbIt.hasNext() ){
           TCB xTask= TcbIt.next();
           xTask.vSetValid(false);
        }

        // Filled only on the first call, so later suspends reuse the same 15 entries: 11 ready
        // lists, 2 delayed lists, then the pending and suspended lists.
        if( xStateLists.isEmpty() )
        {
	  		TaskStore.xList xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority0);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority1);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority2);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority3);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority4);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority5);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority6);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority7);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority8);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority9);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(ReadyTasksListPriority10); xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "BLOCKED";
	  		xLinkedList.lAddress = Long.decode(DelayedTaskList1);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "BLOCKED";
	  		xLinkedList.lAddress = Long.decode(DelayedTaskList2);  xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		// The pending list is labelled READY rather than getting a state of its own.
	  		xLinkedList.sState = "READY";
	  		xLinkedList.lAddress = Long.decode(PendingTaskList);   xStateLists.add(xLinkedList);
	  		xLinkedList = new TaskStore.xList();
	  		xLinkedList.sState = "SUSPENDED";
	  		xLinkedList.lAddress = Long.decode(SuspendedTaskList);   xStateLists.add(xLinkedList);
       }
		
       // These reads happen on every call, after all TCBs were marked invalid, so the state lists
       // are read again each time.
       prvReadTasksFromList(ReadyTasksListPriority0);
	   prvReadTasksFromList(ReadyTasksListPriority1);
	   prvReadTasksFromList(ReadyTasksListPriority2);
	   prvReadTasksFromList(ReadyTasksListPriority3);
	   prvReadTasksFromList(ReadyTasksListPriority4);
	   prvReadTasksFromList(ReadyTasksListPriority5);
	   prvReadTasksFromList(ReadyTasksListPriority6);
	   prvReadTasksFromList(ReadyTasksListPriority7);
	   prvReadTasksFromList(ReadyTasksListPriority8);
	   prvReadTasksFromList(ReadyTasksListPriority9);
	   prvReadTasksFromList(ReadyTasksListPriority10);

	   prvReadTasksFromList(DelayedTaskList1);
	   prvReadTasksFromList(DelayedTaskList2);
	   prvReadTasksFromList(PendingTaskList);
	   prvReadTasksFromList(SuspendedTaskList);

	   
		/* remove any tasks that are no longer present */
       TcbIt= listAllTasks.listIterator();
	   while( TcbIt.hasNext() ){
         TCB xTask= TcbIt.next();
         if( !xTask.getIsValid() )
         {
          TcbIt.remove();
         }
	   }
	}
}
