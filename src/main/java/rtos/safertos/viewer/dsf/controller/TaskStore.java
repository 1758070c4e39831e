package rtos.safertos.viewer.dsf.controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

import rtos.safertos.viewer.dsf.model.TCB;
import rtos.safertos.viewer.dsf.views.IncorrectKernelBuildException;
import rtos.safertos.viewer.dsf.views.StoreManager;

/*
 * Maintains a list of TCBs being queried from an RTOS instance so that their member vars
 * also become available to view.
 */
public class TaskStore {

	//Filename Tokens
	private final static String TaskFileToken = "${task.c}";
	private final static String RuntimeStatsFileToken = "${runtimestats.c}";
	
	/* Internal Symbols, not exposed to the user */
	private final static String ReadyTasksListArray 	= TaskFileToken + "xReadyTasksLists"; 		/* array */
	private final static String DelayedTaskList1 		= TaskFileToken + "xDelayedTaskList1"; 
	private final static String DelayedTaskList2 		= TaskFileToken + "xDelayedTaskList2"; 
	private final static String PendingTaskList 		= TaskFileToken + "xPendingReadyList"; 
	private final static String SuspendedTaskList 		= TaskFileToken + "xSuspendedTaskList"; 
	private final static String CurrentTCBPointer 		= "pxCurrentTCB";
	private final static String CurrentTCBPointerAddress 		= "&pxCurrentTCB";
	
	private final static String Dot  				= "."; //Dot Operator for Structs
	private final static String Point  				= "->"; //Point Operator for Pointers
	
	private final static String ListStruct					= "xList";				/* list struct */
	private final static String ListNumberOfItems			= "uxNumberOfItems";

	private final static String ListEnd						= "xListEnd";

	private final static String ListItemStruct				= "xListItem";
	private final static String ListItemNext				= "pxNext";
	private final static String ListItemOwner				= "pvOwner";
	

	/*
	 * xList
	 * address of a task state list together with the state it stands for
	 */
	protected class xList
	{
		long lAddress;
		String sState;		/* friendly state name: BLOCKED, READY, ... */
		
	}
	/*
	 * Holds all task state linked lists
	 */
	protected List<xList> xStateLists = new LinkedList<xList>();

	protected List<TCB> listAllTasks = new ArrayList<TCB>();

	/* number of ready lists currently allocated */
	protected int iNumberOfPriorities = 0;

	protected boolean bColumnsCreated = false;
	
	/*
	 * context: Used to gain memory access to the RTOS instance
	 */
	protected IExecutionDMContext context;

	protected long lTotalRuntimeCount = 0;
	
	/*
	 * lOriginalTotalRuntimeCount: Required for handling of Percentage Calculations
	 * TotalRuntimeCount at the end of the second-to-last suspend event
	 */
	protected long lOriginalTotalRuntimeCount = 0;
	
	/*
	 * Pointer to the Master Copy of the TCBs expected members.  
	 */
	protected TCB xMasterTCB = null;

	/*
	 * Indicates invalid members
	 */
	protected List<Integer> InvalidIndexes = new LinkedList<Integer>();
	

	/*
	 * Constructor
	 */
	public TaskStore(IExecutionDMContext context)
	{
		this.context = context;
	}

	/*
	 * Wrapper so only TCB lists are operated on
	 */
	public Object[] getTCBArray()
	{
		// Callers get an array of the current tasks, not the backing list.
		return listAllTasks.toArray();
	}

	protected TCB prvGetNewTCB(IExecutionDMContext context, long lContainerAddress, TCB xMasterTCB)
	{
		return new TCB(context,lContainerAddress,xMasterTCB);
	}

	public long getTotalRuntimeCount()
	{
		return lTotalRuntimeCount;
	}
	
	public long getOriginalTotalRuntimeCount()
	{
		return lOriginalTotalRuntimeCount;
	}
	
	/**
	 * The master TCB is created once its structure is found, at address 0 with no master of its
	 * own. It describes the member layout that every real TCB shares.
	 */
	public TCB getMasterTCB() throws IncorrectKernelBuildException {
		if(xMasterTCB == null) {
			//create a tcb which represents the master tcb
			xMasterTCB = prvGetNewTCB(context, 0, null);
			//get the associated typedef struct info
			if(!xMasterTCB.prvObtainStructure(context,InvalidIndexes)) {
				// The structure could not be resolved, so TCB members cannot be decoded for this
				// build; the lookup is tried again at the next call.
				xMasterTCB = null;
				throw new IncorrectKernelBuildException("TCB: Unable to find TCB structure.");
			}
		}
		return xMasterTCB;
	}
	
	/*
	 * Returns the State of a List according this address
	 */
	public String sGetStateFromListAddress(long lAddress)
	{
		String sReturn = "";
		for(int i=0; i < xStateLists.size(); i++)
		{
			xList x = xStateLists.get(i);
			// If no list matches, the empty string is returned.
			if(x.lAddress == lAddress) {
				sReturn = x.sState;
				break;
			}
			
		}
		return sReturn;

	}
	
	/*
	 * prvAlreadyStored
	 * Returns -1 if lAddress is not found in listAllTasks
	 * Returns index of the task, if found in listAllTasks
	 */
	private int prvAlreadyStored(long lAddress)
	{
		int iReturn = -1;
		for(ListIterator<TCB> TcbIt=listAllTasks.listIterator();TcbIt.hasNext();)
		{
			TCB tmpTCB = TcbIt.next();
			if (tmpTCB.getAddress() == lAddress) {
				// previousIndex() right after next() is the index of the element just returned.
				iReturn = TcbIt.previousIndex();
				break;
			}
		}
		return iReturn;
	}

	/*
	 * Determines the number of items in a task list, grabs their addresses, and stores them in listAllTasks
	 * @sListName: The name of the list to access (can be a list name or an array element)
	 * 
	 */
	protected void prvReadTasksFromList(String sListName) {
		/* read the list to see all existing tasks (marked by corresponding TCBs)
		 * - read list length (occurrence count) (uxNumberOfItems)
		 * - iterate over items; thus find TCBs
		 */
		try 
		{
			/* read length of list */
			int iNumberOfItems = DSFInterface.getDefault().iEvaluateExpression(context, prvGetExpressionNumberOfListItems(sListName));
			/* okay, there are groups */
			if (iNumberOfItems > 0) 
			{
				/* read address of first list item */
				long lListAddress = DSFInterface.getDefault().lEvaluateExpression(context, prvGetExpressionFirstListItem(sListName));
				/* now read every single list item */
				for (int i=0; i<iNumberOfItems; i++) 
				{
					/* read content of list item - pvOwner holds address of corresponding TCB (is TCB_t*) */
					long lContainerAddress = DSFInterface.getDefault().lEvaluateExpression(context,prvGetExpressionTCBFromListItemOwner(lListAddress));

					//Check if TCB with lContainerAddress is already in listAllTasks
					int iIndex = prvAlreadyStored(lContainerAddress);
					
					// A task already stored keeps its TCB object and is only marked valid again. A
					// task seen for the first time gets a new TCB that uses the master layout.
					if(iIndex >= 0)
					{
						TCB xTCB = listAllTasks.get(iIndex);
						xTCB.vSetValid(true);
					} else {
						TCB xTCB = prvGetNewTCB(context, lContainerAddress,xMasterTCB);
						/* store group data for later */
						listAllTasks.add(xTCB);
					}

					/* switch to next entry */
					lListAddress = DSFInterface.getDefault().lEvaluateExpression(context, prvGetExpressionTCBFromListItemNext(lListAddress));

				} /* for all entries in this group */
			} /* if this group has items */
		} catch (ExecutionException e) {
			// A failed read stops this list only. Tasks found before the failure stay marked
			// valid.
			System.err.println("prvReadTasksFromList MIException: " + e.getMessage());
		}
	}
	/*
	 * Returns ----> (portTickType)(((xListItem*) lListAddress)->pvOwner)<--- 
	 */
	protected String prvGetExpressionTCBFromListItemOwner(long lListAddress)
	{
		return	 new StringBuilder()
		.append("(portTickType)")
		.append("(((")
		.append(ListItemStruct)
		.append("*)")
		.append(lListAddress)
		.append(")")
		.append(Point)
		.append(ListItemOwner)
		.append(")")
		.toString();
	}
	/*
	 * Returns ----> (((xListItem*) lListAddress)->pxNext)<---  
	 */
	protected String prvGetExpressionTCBFromListItemNext(long lListAddress)
	{
		return	 new StringBuilder()
		.append("(((")
		.append(ListItemStruct)
		.append("*)")
		.append(lListAddress)
		.append(")")
		.append(Point)
		.append(ListItemNext)
		.append(")")
		.toString();
	}
	/*
	 * Returns --------> sListName.xListEnd.pxNext<---
	 */
	protected String prvGetExpressionFirstListItem(String sListName)
	{
		return	 new StringBuilder()
		.append(sListName)
		.append(Dot)
		.append(ListEnd)
		.append(Dot)
		.append(ListItemNext)
		.toString();
	}
	/*
	 * Returns --------> sListName.uxNumberOfItems<---
	 */
	protected String prvGetExpressionNumberOfListItems(String sListName)
	{
		return	 new StringBuilder()
		.append(sListName)
		.append(Dot)
		.append(ListNumberOfItems)
		.toString();
	}
	/*
	 * vInvalidateAll
	 * Marks every contents of listAllTasks to invalid
	 */
	public void vInvalidateAll()
	{
		TCB tmpTCB;
		// Every stored task is marked invalid. None is removed here.
		for(ListIterator<TCB> TcbIt=listAllTasks.listIterator();TcbIt.hasNext();) {
			tmpTCB = TcbIt.next();
			tmpTCB.vSetValid(false);

		}
	}
	
	/**
	 * Every stored task is first marked invalid, and prvReadTasksFromList marks the ones it finds
	 * valid again. The removal loop at the end then drops tasks that appear in no list, so these
	 * three steps must stay in this order.
	 */
	protected void prvCreateTaskList() {
		TCB tmpTCB;
		for(ListIterator<TCB> TcbIt=listAllTasks.listIterator();TcbIt.hasNext();) {
			tmpTCB = TcbIt.next();
			tmpTCB.vSetValid(false);

		}

		try 
		{
			/* read number of readiness groups (priorities) - if not done yet */
			if (iNumberOfPriorities == 0)
			{
				int iSizeOfReadyLists = DSFInterface.getDefault().iEvaluateExpression(context,"sizeof(" + ReadyTasksListArray + ")");
				int iSizeOfSingleList = DSFInterface.getDefault().iEvaluateExpression(context,"sizeof(" + ListStruct + ")");
				// Each ready list is one xList, so the array size divided by one list's size gives
				// the priority count. For example, an 80-byte array of 20-byte lists gives 4
				// priorities.
				iNumberOfPriorities = iSizeOfReadyLists / iSizeOfSingleList;

				/* read addresses of lists, use to build up entries */
				 for (int i=0; i < iNumberOfPriorities; i++) 
				 {
					/* compose data for one readiness list */
					String listname = ReadyTasksListArray + "[" + i + "]";
					
					xList xLinkedList = new xList();
					xLinkedList.sState = "READY";
					xLinkedList.lAddress = DSFInterface.getDefault().lEvaluateExpression(context,"(&" + listname + ")");
					xStateLists.add(xLinkedList);
				 }
				 xList xLinkedList = new xList();
				 xLinkedList.sState = "BLOCKED";
				 xLinkedList.lAddress = DSFInterface.getDefault().lEvaluateExpression(context,"(&" + DelayedTaskList1 + ")");
				 xStateLists.add(xLinkedList);
				 
				 xLinkedList = new xList();
				 xLinkedList.sState = "BLOCKED";
				 xLinkedList.lAddress = DSFInterface.getDefault().lEvaluateExpression(context,"(&" + DelayedTaskList2 + ")");
				 xStateLists.add(xLinkedList);
				 
				 xLinkedList = new xList();
				 xLinkedList.sState = "READY";
				 xLinkedList.lAddress = DSFInterface.getDefault().lEvaluateExpression(context,"(&" + PendingTaskList + ")");
				 xStateLists.add(xLinkedList);
				 
				 xLinkedList = new xList();
				 xLinkedList.sState = "SUSPENDED";
				 xLinkedList.lAddress = DSFInterface.getDefault().lEvaluateExpression(context,"(&" + SuspendedTaskList + ")");
				 xStateLists.add(xLinkedList);
				 
			} /* block to initialize readiness lists and query address of delay lists */
				/* iterate every single readiness list (= priority); one or more tasks 
				 * there might be in true running state, or ready;
				 * thus their corresponding TCB is in the list.
				 */
				 
			 for (int i=0; i<iNumberOfPriorities; i++) 
			 {
				/* compose data for one readiness list */
				String listname = ReadyTasksListArray + "[" + i + "]";
				prvReadTasksFromList(listname);
			 }
	
			/* read the delayed, pending ready and suspended lists */
		
			prvReadTasksFromList(DelayedTaskList1);
			prvReadTasksFromList(DelayedTaskList2);
			prvReadTasksFromList(PendingTaskList);
			prvReadTasksFromList(SuspendedTaskList);
		} 
		
		catch (ExecutionException e) 
		{
		/*
		 * something is going wrong, reset to ensure reload
		 */
			iNumberOfPriorities = 0;
		}
		/*
		 * Delete Invalid Tasks out of the List
		 */
		for(ListIterator<TCB> TcbIt=listAllTasks.listIterator();TcbIt.hasNext();) {
			tmpTCB = TcbIt.next();
			if(!tmpTCB.getIsValid()) {
				TcbIt.remove();
			}	

		}
		// The previous total is kept before reading the new one, so percentages can be based on
		// the runtime between the last two suspend events.
		lOriginalTotalRuntimeCount = lTotalRuntimeCount;
		// If the runtime counters cannot be read, lTotalRuntimeCount keeps its previous value.
		try {
			lTotalRuntimeCount = DSFInterface.getDefault().lEvaluateExpression(context, RuntimeStatsFileToken + "ulTotalRunTimeCounter1");
			// The total is built from two counter reads, with the second shifted left by 31 bits.
			// For example, counter1 = 5 and counter2 = 1 give 2^31 + 5 = 2147483653.
			lTotalRuntimeCount += (DSFInterface.getDefault().lEvaluateExpression(context, RuntimeStatsFileToken + "ulTotalRunTimeCounter2")<<31);
		} catch(NumberFormatException e) {
			//Do nothing, runtime stats are not available.
		}

	}
	/*
	 * vUpdateTaskMembers
	 * Reads the memory of every stored TCB and updates its members
	 */
	public void vUpdateTaskMembers()
	{
		// Members are read only once the master TCB exists, because its size sets how many bytes
		// are read per task.
		if(xMasterTCB != null) {
			//get the current TCB once for all tasks
			try {
				long lCurrentTCB  = (DSFInterface.getDefault().lEvaluateExpression(context, prvGetCurrentTCBExpression()));
				//Update all members in listAllTasks
				for(ListIterator<TCB> TcbIt=listAllTasks.listIterator();TcbIt.hasNext();) {
					try 
					{
						TCB tmpTCB = TcbIt.next();
						// Each task's memory is read at its own address using the size of the
						// master structure.
						String sResult = DSFInterface.getDefault().sGetMemory(context, tmpTCB.getAddress(), (int)xMasterTCB.getSize());
						tmpTCB.setMemberValues(sResult,lCurrentTCB);
					}catch (ExecutionException e) {
						System.err.println("vUpdateTaskMembers (read TCB): " + e.getMessage());
					}
				}
			}catch (NumberFormatException e)
			{
				System.err.println("vUpdateTaskMembers (get lCurrentTCB): " + e.getMessage());
			}


		}
	}


	/*
	 * prvGetCurrentTCBExpression
	 * So other classes can get the symbol and to avoid redundant code
	 */
	protected String prvGetCurrentTCBExpression() 
	{
		return CurrentTCBPointer;
	}
	
	/*
	 * getCurrentTCB:
	 * returns the address of the running TCB
	 */
	public long getCurrentTCB() throws IncorrectKernelBuildException
	{
		long lCurrentTCB = 0;
		try {
			lCurrentTCB = (DSFInterface.getDefault().lEvaluateExpression(context, prvGetCurrentTCBExpression()));
			long lCurrentTCBAddress = (DSFInterface.getDefault().lEvaluateExpression(context, CurrentTCBPointerAddress));
			/*
			 * Check at which Endian the RTOS is running 
			 */
			try {
				// Four bytes are read straight from the pointer's storage and compared with the
				// value the debugger evaluated. If they differ, the byte order held in
				// StoreManager is flipped.
				String sCurrentTCB = DSFInterface.getDefault().sGetMemory(context, lCurrentTCBAddress, 4);
				if(Long.decode(sCurrentTCB) != lCurrentTCB)
				{
					boolean bigEndian = StoreManager.getDefault().isBigEndian(context);
					//toggle the Endian in StoreManager
					StoreManager.getDefault().setBigEndian(context, !bigEndian);
				}
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} catch (NumberFormatException e) {
			// An unreadable pxCurrentTCB is reported as a kernel build without the expected
			// symbol.
			throw new IncorrectKernelBuildException("current TCB symbol not found");
		}	
		return lCurrentTCB;
	}
	
	/*
	 * Schedule point, used to update members and ListTasks
	 */
	public void vHandleSuspendEvent() throws IncorrectKernelBuildException
	{
		// Without a DSF interface no target memory can be read, so nothing is done.
		if(DSFInterface.getDefault() != null) {
			if(getMasterTCB() != null && bColumnsCreated == false) {
				xMasterTCB.vPopulateTaskTableHeadings();
				bColumnsCreated = true;
			} 
			// The task list is rebuilt before members are read, so tasks that were just removed
			// are not read.
			prvCreateTaskList();
			vUpdateTaskMembers();
		}
	}
	
	public void vToggleStackChecking() {
		try {
			getMasterTCB().vToggleStackChecking();
		} catch (IncorrectKernelBuildException e) {
			System.err.println(e.getMessage());
		}
	}
	

}
