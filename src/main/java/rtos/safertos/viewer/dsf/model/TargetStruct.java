package rtos.safertos.viewer.dsf.model;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.controller.DSFInterface;

/**
 * Base class for a target structure modelled as DataItems at byte offsets from the structure
 * start. Subclasses fill xDataItems and the three query strings before prvObtainStructure is
 * called.
 */
public abstract class TargetStruct
{		
	protected static final int INVALID_OFFSET 		= -1;
	
	protected 		int					iLastColour		= -1;
	
	protected		long				lAddress		= 0;
	protected 		boolean				bValid			= false;
	
	protected 	    String				sRawBytes		= "";
	
	protected 	    DataItem[]			xDataItems;
	
	//Set by subclasses: the expressions for the structure size, the structure
	//start address, and the prefix used to take the address of a member.
	protected 		String				sStructureSizeQueryString;
	protected 		String				sStructureStartQueryString;
	protected 		String				sStructureMemberQueryString;
	
	protected 		int					iStructSizeBytes		= -1;
	
	/**
	 * Resolves each member's offset by evaluating its address minus the structure start.
	 * InvalidIndexes is both read and extended: members already listed, or not resolved here, get
	 * INVALID_OFFSET. It returns false, with offsets untouched, when the size or start cannot be
	 * evaluated.
	 */
	public boolean prvObtainStructure(IRunControl.IExecutionDMContext context, List<Integer> InvalidIndexes)
	{	
		boolean bStructureObtained = true;
		
		long 	lCurrentStructAddress = 0;
		
		try
		{
			iStructSizeBytes = DSFInterface.getDefault().iEvaluateExpression(context, sStructureSizeQueryString);
			
			//Start address of the structure; member addresses are made relative to it.
			lCurrentStructAddress = DSFInterface.getDefault().lEvaluateExpression(context, sStructureStartQueryString);
		}
		catch(NullPointerException | NumberFormatException | ExecutionException e1)
		{
			bStructureObtained = false;
			System.err.println("Unable establish TargetStruct structure with size request " + sStructureSizeQueryString + " and structure start " + sStructureStartQueryString);
		}
		
		//Only execute the rest of the setup if the structure was obtained.
		if(bStructureObtained)
		{
			for(int i = 0; i < xDataItems.length; i++)
			{
				if( InvalidIndexes.contains(i) == false )
				{
					//A member may have alternative names separated by '|'.
					String sNameInStruct[] = xDataItems[i].getDataItemName().split("\\|");

					int j = 0;
					
					boolean bFound = false;
					
					for(j = 0; j < sNameInStruct.length; j++)
					{
						try 
						{
							long lReturned = DSFInterface.getDefault().lEvaluateExpression(context, sStructureMemberQueryString + sNameInStruct[j] + ")");
							// Worked example: a member at 0x20000110 in a structure starting at
							// 0x20000100 gets offset 16.
							xDataItems[i].setOffset((int)(lReturned - lCurrentStructAddress));
							
							bFound = true;
							
							if( sNameInStruct[j].contentEquals("pcTaskName") == true )
							{
								xDataItems[i].setType(DataItem.TYPE_STRING);
							}
						}
						catch (NumberFormatException e)
						{
							// Only a NumberFormatException moves on to the next alternative name.
							// An ExecutionException or NullPointerException from this evaluation
							// is not caught here.
							continue;
						}
						
						//Stop at the first name that resolves.
						break;
					}
					
					if(bFound == false)
					{
						xDataItems[i].setOffset(INVALID_OFFSET);
						InvalidIndexes.add(i);
					}
				}
				else
				{
					xDataItems[i].setOffset(INVALID_OFFSET);
				}
			}
		}
		
		return bStructureObtained;
	}
	
	public int getOffset(int i)
	{
		return xDataItems[i].getOffsetIntoStruct();
	}
	
	public long getAddress()
	{
		return lAddress;
	}
	
	public long getSize()
	{
		return iStructSizeBytes;
	}	
	
	public void vSetValid(boolean bValue)
	{		
		bValid = bValue;
	}
	
	public boolean getIsValid()
	{
		return bValid;
	}
}
