/*
 * Describes a task control block laid out by a ROM image, whose member offsets and 76-byte size
 * are fixed constants instead of looked-up values. prvObtainStructure installs those offsets, then
 * checks whether the target holds that ROM. It follows the pointer stored at a fixed address and
 * tests the string it points to.
 */
package rtos.safertos.viewer.dsf.model;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.safertos.viewer.dsf.controller.DSFInterface;

public class ROMTCB extends TCB {

	// These strings are used to detect the ROM Header signature.
	private static final String ROMSafeRTOSIdentifier = "SafeRTOS";
	/**
	 * Fixed address whose word prvObtainStructure reads as a pointer to the version string.
	 */
	private static final String ROMSafeRTOSVersionIdentifierExpression = "0x02000000";
	private static final int ROMSafeRTOSIdentifierLength = 16;

	// Fixed layout of the TCB in the ROM image.
	private static final int iROM_TCB_STRUCTURE_SIZE = 76;
	private static final int iROM_TCB_TASK_NAME_OFFSET = 52;
	private static final int iROM_TCB_PRIORITY_OFFSET = 8;
	private static final int iROM_TCB_STACK_LIMIT_OFFSET = 4;
	private static final int iROM_TCB_TOP_OF_STACK_OFFSET = 0;
	private static final int iROM_TCB_STATE_LIST_OFFSET = 28;
	private static final int iROM_TCB_EVENT_LIST_OFFSET = 48;
	/**
	 * Shares offset 4 with the stack limit, so the high water mark count starts at the address
	 * stored in that word.
	 */
	private static final int iROM_TCB_HIGH_WATER_MARK_OFFSET = 4;
	private static final int iROM_VERSION_NUMBER_OFFSET = 0;

	public ROMTCB(IRunControl.IExecutionDMContext context, long lAddressIn, TCB xMasterTCBIn) {
		super(context, lAddressIn, xMasterTCBIn);
		// The name is stored inline in this TCB, so it is decoded from the structure bytes instead
		// of being followed as a pointer.
		this.xTaskName.setType(DataItem.TYPE_STRING);
	}
	
	@Override
	public boolean prvObtainStructure(IRunControl.IExecutionDMContext context, List<Integer> InvalidIndexes)
	{
		String 		sSafeRTOSVersionIdentifier = null;
		DataItem	prxPcVersionNumber;
		boolean		bSafeRTOSROM = false;
		
		this.iStructSizeBytes = iROM_TCB_STRUCTURE_SIZE;
		
		xTaskName.setOffset(iROM_TCB_TASK_NAME_OFFSET);
		xPriority.setOffset(iROM_TCB_PRIORITY_OFFSET);
		xStackLimit.setOffset(iROM_TCB_STACK_LIMIT_OFFSET);
		xTopOfStack.setOffset(iROM_TCB_TOP_OF_STACK_OFFSET);
		xStateListItem.setOffset(iROM_TCB_STATE_LIST_OFFSET);
		xEventListItem.setOffset(iROM_TCB_EVENT_LIST_OFFSET);
		xHighWaterMark.setOffset(iROM_TCB_HIGH_WATER_MARK_OFFSET);

		// Try to read the string at the pointer of 0x02000000
		try
		{
			// Reads one 4-byte word, the version string pointer; a temporary DataItem at offset 0
			// then follows it and reads 16 bytes at the target.
			String sVersionAddress = DSFInterface.getDefault().sGetMemory( context, Long.decode( ROMSafeRTOSVersionIdentifierExpression ), 4 );
			prxPcVersionNumber = new DataItem( context, "pcVersionNumber", "Version", null, DataItem.TYPE_STRING_POINTER );
			prxPcVersionNumber.setOffset(iROM_VERSION_NUMBER_OFFSET);
			prxPcVersionNumber.setValue(sVersionAddress, ROMSafeRTOSIdentifierLength);
			sSafeRTOSVersionIdentifier = prxPcVersionNumber.getValueToDisplay(false, false);
		} catch (NumberFormatException e) {	
			System.err.println("ROMTCB: Failed to decode Version String Pointer Address.");
		} catch (ExecutionException e) {
			System.err.println("ROMTCB: Failed to grab Version String Pointer from Address 0x02000000");
		}
		if (sSafeRTOSVersionIdentifier != null)
			System.out.println("ROMTCB: Found String: " + sSafeRTOSVersionIdentifier);
		// A read or decode failure leaves the identifier null and the result false; otherwise the
		// result is true only when the text contains "SafeRTOS".
		if (sSafeRTOSVersionIdentifier != null )
			bSafeRTOSROM = sSafeRTOSVersionIdentifier.contains(ROMSafeRTOSIdentifier);
		return bSafeRTOSROM;
	}
}
