/*
 * Checks how DataItem decodes buffers of comma-separated hex words. It covers the two string
 * readers, and how a value at an offset follows the context's byte order as set through
 * StoreManager.
 */
package rtos.safertos.viewer.dsf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.junit.jupiter.api.Test;

import rtos.safertos.viewer.dsf.TargetFixture;
import rtos.safertos.viewer.dsf.views.StoreManager;

class DataItemTest {

	@Test
	void stringReadersTakeTheBytesInTheirOrderUpToTheTerminator() {
		// Memory order
		assertEquals("ABCDEF", DataItem.sReadStringFromBufferBigEndian("0x41424344,0x45460000,0x47484950"));
		// Each word from its last byte to its first; the result keeps the buffer's length
		assertEquals("ABCDEF", DataItem.sReadStringFromBuffer("0x44434241,0x00004645,0x50494847").replace("\0", ""));
	}

	@Test
	void wordsAreReadAtTheirOffsetInTheContextsByteOrder() {
		IExecutionDMContext xContext = TargetFixture.xContextOf("DataItemTest");
		// The context is a bare one and reads no target, so setBigEndian alone decides the byte
		// order.
		DataItem xItem = new DataItem(xContext, "uxValue", "Value", null, DataItem.TYPE_UNSIGNED_LONG);
		xItem.setOffset(4);
		StoreManager.getDefault().setBigEndian(xContext, false);
		// Offset 4 skips the first word. Read little-endian, 0x78563412 gives 0x12345678, and
		// setValue reports a change.
		assertTrue(xItem.setValue("0x11111111,0x78563412", 4));
		assertEquals(Long.toString(0x12345678), xItem.getValueToDisplay(false, false));
		// The bytes at the offset are the same and only the first word differs, so setValue
		// reports no change.
		assertFalse(xItem.setValue("0x22222222,0x78563412", 4));
		StoreManager.getDefault().setBigEndian(xContext, true);
		assertTrue(xItem.setValue("0x11111111,0x78563412", 4));
		assertEquals(Long.toString(0x78563412), xItem.getValueToDisplay(false, false));

		DataItem xReload = new DataItem(xContext, "xAutoReload", "Reload", null, DataItem.TYPE_TIMER_RELOAD_TYPE);
		xReload.setOffset(0);
		StoreManager.getDefault().setBigEndian(xContext, false);
		// Read little-endian, 0x01000000 is 1 and shows Auto, 0 shows Off, and 2 falls through to
		// Unknown.
		String[][] asCases = { { "0x01000000", "Auto" }, { "0x00000000", "Off" }, { "0x02000000", "Unknown" } };
		for (String[] asCase : asCases) {
			xReload.setValue(asCase[0], 4);
			assertEquals(asCase[1], xReload.getValueToDisplay(false, false));
		}
	}
}
