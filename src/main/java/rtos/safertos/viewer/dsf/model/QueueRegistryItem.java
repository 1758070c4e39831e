/*
 * Models one entry of the target's queue registry as two DataItems, the name pointer and the
 * handle, and refreshes both from a raw dump of the entry. When a master entry is given, its
 * member offsets are copied by position, so the order of xDataItems must be the same in every
 * instance.
 */
package rtos.safertos.viewer.dsf.model;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

public class QueueRegistryItem extends TargetStruct {
	private DataItem pcQueueName;
	private DataItem xHandle;
	public RTOSQueue xQueue;
	
	public QueueRegistryItem(IRunControl.IExecutionDMContext xContext,
			QueueRegistryItem xQueueRegistryMaster) {
		this.pcQueueName = new DataItem(
				xContext, 
				"pcQueueName", 
				"Queue Name", 
				null, 
				DataItem.TYPE_STRING_POINTER);
		this.xHandle = new DataItem(
				xContext, 
				"xHandle", 
				"Queue Handle", 
				null, 
				DataItem.TYPE_HEX);

		this.xDataItems = new DataItem[] {
				this.pcQueueName,
				this.xHandle
		};
		
		// C expressions for the entry size and for the addresses of registry entry 0 and its
		// members.
		this.sStructureSizeQueryString = "sizeof(xQueueRegistryItem)";
		this.sStructureStartQueryString = "&(xQueueRegistry[0])";
		this.sStructureMemberQueryString = "&((xQueueRegistry[0]).";

		// inherit offsets from master
		if( xQueueRegistryMaster != null ) {
			for( int i = 0; i < this.xDataItems.length; i++ ) {
				this.xDataItems[i].setOffset(xQueueRegistryMaster.getOffset(i));
			}
		}
	}

	public void setMemberValues(String sData) {
		boolean bIsModified = false;
		
		// An unchanged dump is skipped, so the name pointer is not followed again. Otherwise each
		// item reparses, and the name pointer is followed for 100 bytes.
		if( !sData.equals( this.sRawBytes )) {
			this.sRawBytes = sData;
			for( int i = 0; i < this.xDataItems.length; i++ ) {
				bIsModified |= xDataItems[i].setValue( sData, DataItem.UNKNOWN_STRING_LENGTH );
			}
		}
	}

	public String getQueueName() {
		// The name item is a string pointer, which getValueToDisplay returns as the decoded text.
		return pcQueueName.getValueToDisplay( false, false );
	}

	public String getQueueHandle() {
		// The handle is TYPE_HEX, so the raw hex word is returned.
		return xHandle.getValueToDisplay( false, false );
	}

}
