package rtos.safertos.viewer.dsf.controller;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.model.QueueRegistryItem;
import rtos.safertos.viewer.dsf.model.RTOSQueue;

/**
 * Maintains a list of the queue registry, (if SafeRTOS is configured to use one), and also
 * methods for determining the queue's name from its address
 *
 */
public class QueueStore {
	
	/**
	 * Address given to the master queue, which only supplies structure layout.
	 */
	private static final String sZeroString = "0x00000000";
	
	private List<QueueRegistryItem> xRegisteredQueues = new LinkedList<QueueRegistryItem>();
	
	/**
	 * Starts true and is set false once detection fails; it is never set back, so the registry is
	 * not probed again by this store.
	 */
	private boolean bQueueRegistryPresent= true;
	private int iRegistrySizeInItems= 0;
	private int iQueueRegistrySizeBytes= 0;
	private long lRegistryStartAddress = 0x00000000;
	
	private String sRawData= "";

	private QueueRegistryItem xQueueRegisterMaster= null;
	
	List<Integer> InvalidQueueRegistryItemIndexes= new LinkedList<Integer>();
	
	private RTOSQueue xMasterQueue= null;
	List<Integer> InvalidRTOSQueueIndexes= new LinkedList<Integer>();
	
	private IRunControl.IExecutionDMContext context;
	/**
	 * Set once both the registry item and the master queue structures have been obtained
	 */
	private boolean bColumnsCreated= false;	
	
	public QueueStore( IRunControl.IExecutionDMContext context){
		this.context=context;
		// Name and address are left out of the master queue structure lookup.
		InvalidRTOSQueueIndexes.add(RTOSQueue.iINDEX_OF_QUEUE_NAME);
		InvalidRTOSQueueIndexes.add(RTOSQueue.iINDEX_OF_QUEUE_ADDRESS);
	}
	
	
	/**
	 * Looks through the list of registered queues and tries to find one with the address passed in, and if
	 * found returns the queue name
	 * @param sAddressIn
	 * @return Either the string passed in if an address match isn't found, or the queue name if found
	 */
	public String sGetNameFromQueueAddress(String sAddressIn)
	{
		
	    String sReturn= sAddressIn;
	    try
	    {  long lAddressIn= Long.decode(sAddressIn); 
		   for( int i= 0; i < this.xRegisteredQueues.size(); i++)
		   {
			    QueueRegistryItem xQRegisteredItem = this.xRegisteredQueues.get(i);
	            String sTxAddress = xQRegisteredItem.xQueue.getTxQueueAddress();
	            String sRxAddress = xQRegisteredItem.xQueue.getRxQueueAddress();
	            // A queue matches on either its Tx or its Rx address.
	            if( Long.decode(sTxAddress) == lAddressIn || Long.decode(sRxAddress) == lAddressIn)
	            {
	              sReturn= xQRegisteredItem.getQueueName();
	              break;
	            }
		   }
	    }
	    catch( NumberFormatException e)
	    {
	    	System.err.println("sGetNameFromQueueAddress decode error: " + e.getMessage());
	    }
	    return sReturn;
	}

	/**
	 * Check if we already have a queue with the provided handle stored
	 * @param sAddressIn The address to check
	 * @return The index into the array of already registered queues, or -1 if the address hasn't been found
	 */
	private int prvAlreadyStored( String sAddressIn)
	{
	  int iReturn= -1;

	  for( int i= 0; i < this.xRegisteredQueues.size(); i++)
	  {
	    QueueRegistryItem xItem= this.xRegisteredQueues.get(i);
	    // Exact string comparison, so "0x1000" and "0x00001000" count as different handles; both
	    // sides must come from the same formatting.
	    if( xItem.getQueueHandle().equals( sAddressIn) )
	    {
	      iReturn= i;
	      break;
	    }
	  }

	  return iReturn;
	}
	
	
	/**
	* Reads the memory of each registered queue once both the queue registry item and the master queue
	* are available. This reads target memory for each queue every time.
	*/
	public void vUpdateQueueMembers()
	{
		if( getDefaultQueueRegistryItem() == null ) return;
		// getMasterQueue also refreshes the master list addresses on each call.
		if( getMasterQueue() == null ) return;
		
		for( int i= 0; i < this.xRegisteredQueues.size(); i++)
        {
          QueueRegistryItem xQueueEntry = this.xRegisteredQueues.get(i);
          try {
		  
             // Each queue is read over the full master queue size, starting at its own address.
             String sResult= DSFInterface.getDefault().sGetMemory(context, xQueueEntry.xQueue.getAddress(), (int)getMasterQueue().getSize());
             xQueueEntry.xQueue.setMemberValues(sResult, 0);
	
          } catch (ExecutionException e) {
			System.err.println("vUpdateQueueMembers ExecutionException: " + e.getMessage());
		  }
        }
		
	}


	public void prvObtainQueueRegistrySize()
	{
		if( DSFInterface.getDefault() == null ) return;
		// Only probes while the registry is not ruled out and its size is still unknown; once a
		// non-zero item count is found it is not evaluated again.
		if( bQueueRegistryPresent && iRegistrySizeInItems == 0) 
		{
			try {
			  lRegistryStartAddress= DSFInterface.getDefault().lEvaluateExpression(context, "(&(xQueueRegistry[0]))");
			  
			  // A zero address is taken to mean there is no queue registry.
			  if( lRegistryStartAddress != 0x000000)
			  {
				iQueueRegistrySizeBytes= DSFInterface.getDefault().iEvaluateExpression(context, "sizeof(xQueueRegistry)");
				
				int iRegistryItemSize= DSFInterface.getDefault().iEvaluateExpression(context, "sizeof(xQueueRegistryItem)");

				// Example: an 80 byte registry of 8 byte items gives 10 items.
				iRegistrySizeInItems= iQueueRegistrySizeBytes / iRegistryItemSize;
			  }
			  else this.bQueueRegistryPresent= false;
			} 
			catch( NumberFormatException e)
			{	  
				 this.bQueueRegistryPresent= false;
				 System.err.println("prvObtainQueueRegistrySize: failed to decode registry start address: " + e.getMessage());
			}
			catch (ExecutionException e) {
				bQueueRegistryPresent= false;
				System.err.println("prvObtainQueueRegistrySize: " + e.getMessage());
			}
				
		}
	}

	/**
	 * Sets the validity flag of all the queues to false prior to re-reading the RTOS queue registry
	 */
	private void prvInvalidateAllQueues()
	{
      for(int iQueue= 0; iQueue < xRegisteredQueues.size(); iQueue++)
      {
          QueueRegistryItem xQueueEntry = this.xRegisteredQueues.get(iQueue);
          xQueueEntry.xQueue.vSetValid( false);
      }
	}

	/**
	 * Goes through each entry in sArrayData (the raw data contents of xQueueRegistry), adds queues that are not
	 * yet stored and marks already stored ones as valid again
	 * @param sArrayData The raw data read from xQueueRegistry
	 */
	private void prvLookForNewlyRegisteredQueues( String sArrayData)
	{
        for(int iQueue= 0; iQueue < iRegistrySizeInItems; iQueue++)
        {
          QueueRegistryItem xQueueEntry= new QueueRegistryItem(context, xQueueRegisterMaster);

          /* Each 32 bit word is formatted as "0x%08x," which takes 11 characters */
          xQueueEntry.setMemberValues(sArrayData.substring(iQueue*(iQueueRegistrySizeBytes/iRegistrySizeInItems/4)*11));

          // An empty name marks an unused registry slot.
          if( !xQueueEntry.getQueueName().isEmpty())
          {
            String sQueuePointer= xQueueEntry.getQueueHandle();
            int iIndex= prvAlreadyStored(sQueuePointer);
			if( iIndex < 0 )
			{
			  xQueueEntry.xQueue=  new RTOSQueue(context, xQueueEntry.getQueueName(), sQueuePointer, xMasterQueue);
              this.xRegisteredQueues.add(xQueueEntry);
			}
			else
			{
			  xQueueEntry= this.xRegisteredQueues.get(iIndex); /* Already known queue, do not add again */
			  // Seen again in the registry, so it survives the orphan sweep.
			  xQueueEntry.xQueue.vSetValid( true);
			}
          }
        }
	}

	/**
	 * Goes through the complete working list and deletes any queue that failed to get identified
	 * as present in the queue registry during the search
	 */
	private void prvDeleteOrphanedQueues()
	{
	    for(int iQueue= 0; iQueue < xRegisteredQueues.size(); iQueue++)
	    {
		       QueueRegistryItem xQueueEntry = this.xRegisteredQueues.get(iQueue);
		       if( !xQueueEntry.xQueue.getIsValid() )
		       {
		    	 // Removal shifts later entries down one place; stepping back keeps the next one
		    	 // from being skipped.
		    	 this.xRegisteredQueues.remove(iQueue);
			     iQueue--;
	           }
		}
	}

	/**
	 * From the contents of sArrayData, go through all the working list and determine which are
     * new and delete any found that are no longer listed
	 * @param sArrayData
	 */
	private void prvUpdateListOfRegisteredQueues( String sArrayData)
	{
		// Order matters: invalidate all, revalidate the ones still listed, then delete the rest.
		// Any other order drops live queues or keeps stale ones.
		prvInvalidateAllQueues();
		prvLookForNewlyRegisteredQueues( sArrayData);
		prvDeleteOrphanedQueues();
	}

	
	/**
	 * Gets a new case of the queue registry array and runs a comparison with the old one
	 * from the previous suspend event, and if different synchronizes the internal store of registered queues
	 * Even if the raw data is the same, the contents of the queues may have changed, so this is updated regardless.
	 */
	public void vHandleSuspendEvent()
	{
		if( DSFInterface.getDefault() == null ) return;
		
		prvObtainQueueRegistrySize(); /* If this hasn't been obtained already */

		if( !this.bQueueRegistryPresent) return;
		   
		// Table headings are populated once, and only after both master structures exist.
		if( getDefaultQueueRegistryItem() != null && getMasterQueue() != null)
		{	
			if( !bColumnsCreated )
    	    {
			  xMasterQueue.vPopulateQueueTableHeadings();
			  bColumnsCreated = true;
    	    }
        }
        	
		try {
			String sArrayData = DSFInterface.getDefault().sGetMemory(context, lRegistryStartAddress, iQueueRegistrySizeBytes);
			// The registered list is rebuilt only when the raw registry words change.
			if( !sArrayData.equals( sRawData))
			{
			  sRawData= sArrayData;
			  prvUpdateListOfRegisteredQueues(sRawData);
			}
            vUpdateQueueMembers();
            
		} catch (ExecutionException e) {
			System.err.println("vHandleSuspendEvent ExecutionException: " +  e.getMessage());
		}

	}
		
	/**
	 * Change the linked list of queue registry items to a simple array of their queues
	 * @return The queues of all registered items
	 */
    public Object[] getQueueArray()
    {
        List<RTOSQueue> xQueues = new LinkedList<RTOSQueue>();
        for(int i= 0; i < xRegisteredQueues.size(); i++)
        {
            QueueRegistryItem xQueueEntry= xRegisteredQueues.get(i);
            xQueues.add(xQueueEntry.xQueue);
        }
		// Holds RTOSQueue objects in registration order.
		return xQueues.toArray();
    }
	
	/**
	 * One global instance from which all others will be cloned in order to 
	 * find the offsets for the members from the structure base address
	 * @return One master item to define offsets
	 */
	public QueueRegistryItem getDefaultQueueRegistryItem()
	{
		// Built once on first use and then shared as the layout source for every item.
		if( xQueueRegisterMaster == null)
		{
			xQueueRegisterMaster= new QueueRegistryItem(context, null);
			xQueueRegisterMaster.prvObtainStructure( context, InvalidQueueRegistryItemIndexes);
		}
		return xQueueRegisterMaster;
	}

	/**
	 * One global instance from which all others will be cloned in order to 
	 * find the offsets for the members from the structure base address
	 * @return One master item to define offsets
	 */
	public RTOSQueue getMasterQueue()
	{
		if( xMasterQueue == null)
		{
			xMasterQueue= new RTOSQueue(context, "Master Queue", sZeroString, null);
			/* Create a master RTOSQueue, with which the other queues can refer to the size and 'offset' values of the fields */
			if(!xMasterQueue.prvObtainStructure( context, InvalidRTOSQueueIndexes))
			{
		      // Falls back to the fixed ROM layout when the structure cannot be obtained.
		      xMasterQueue.vUseROMQueueStructure();
			}
		}

		// Runs on every call, not only when the master is created.
		xMasterQueue.prvGetListAddresses();
		return xMasterQueue;
	}

	
	
}
