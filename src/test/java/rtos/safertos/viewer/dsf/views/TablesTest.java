/*
 * Runs each target image to successive stops through TargetFixture and compares the rendered cells
 * of the three views. The sample image covers task states, event objects, run-time shares across
 * two stops, stack checking, queues and timers. Other images cover a kernel in ROM, a big-endian
 * build, a session owner id that lets expressions name a file, and a build without a kernel. Cells
 * that depend on link addresses are checked against values evaluated through DSFInterface, not
 * written in.
 */
package rtos.safertos.viewer.dsf.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rtos.safertos.viewer.dsf.TargetFixture.iQUEUES;
import static rtos.safertos.viewer.dsf.TargetFixture.iTASKS;
import static rtos.safertos.viewer.dsf.TargetFixture.iTIMERS;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import rtos.safertos.viewer.dsf.TargetFixture;
import rtos.safertos.viewer.dsf.controller.DSFInterface;
import rtos.safertos.viewer.dsf.controller.ROMTaskStore;

/**
 * The three tables filled at the stops of the target images.
 */
class TablesTest {

	private static final String sFREE_STACK_OFF = "Off";

	/* Name, priority, state, event object of a task row */
	private static void vAssertTask(Map<String, List<String>> xRows, String sName, String sPriority, String sState, String sEventObject) {
		List<String> xRow = xRows.get(sName);
		assertEquals(List.of(sName, sPriority, sState, sEventObject), List.of(xRow.get(0), xRow.get(1), xRow.get(4), xRow.get(5)), sName);
	}

	private static String sHex(long lValue) {
		// Zero-padded to eight lowercase hex digits, so 0x400 becomes 0x00000400.
		return String.format("0x%08x", lValue);
	}

	@Test
	void taskTableShowsEveryTaskWithStateEventObjectAndRuntimeShares() throws Exception {
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			List<String> xIdle = x.getRows(iTASKS).get("IDLE");
			// 1000 of 2000, and no earlier stop to take a delta from
			assertEquals(List.of("50.000000%", "--"), xIdle.subList(7, 9));
			x.vStop();
			Map<String, List<String>> xRows = x.getRows(iTASKS);
			// Nine tasks; Waiter is checked on its own below because its event object holds an
			// address.
			assertEquals(Set.of("IDLE", "Control", "Logger", "Receiver", "Sender", "Sleeper", "Paused", "Waiter", "Spawned"), xRows.keySet());
			vAssertTask(xRows, "IDLE", "0", "READY", "None");
			vAssertTask(xRows, "Control", "3", "RUNNING", "None");
			vAssertTask(xRows, "Logger", "2", "READY", "None");
			vAssertTask(xRows, "Receiver", "2", "BLOCKED", "CmdQueue");
			vAssertTask(xRows, "Sender", "1", "BLOCKED", "DataQueue");
			vAssertTask(xRows, "Sleeper", "1", "DELAYING", "None");
			vAssertTask(xRows, "Paused", "1", "SUSPENDED", "None");
			vAssertTask(xRows, "Spawned", "2", "READY", "None");
			// A queue outside the registry is shown by its address
			assertEquals("BLOCKED", xRows.get("Waiter").get(4));
			long lPrivateQueue = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "&xPrivateQueue");
			// Only the prefix is checked: the unpadded hex address, then a space before the rest
			// of the cell.
			assertTrue(xRows.get("Waiter").get(5).startsWith("0x" + Long.toHexString(lPrivateQueue) + " "), xRows.get("Waiter").get(5));
			long lStackLimit = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "xIdleTCB.pxStackLimit");
			// Column 2 shows the IDLE task's stack limit as an eight-digit address.
			assertEquals(sHex(lStackLimit), xRows.get("IDLE").get(2));
			// 1600 of 3000 in all; 600 of the 1000 since the first stop
			assertEquals(List.of(sFREE_STACK_OFF, "53.333333%", "60.000000%"), xRows.get("IDLE").subList(6, 9));
			// No run time since the first stop
			assertEquals("--", xRows.get("Receiver").get(8));
		}
	}

	@Test
	void stackCheckingTogglesFreeStackBetweenOffAndByteCounts() throws Exception {
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			assertEquals(sFREE_STACK_OFF, x.getRows(iTASKS).get("IDLE").get(6));
			// Two clicks. After the first, IDLE, Control and Logger show free-stack figures; after
			// the second, all three show Off again.
			for (String[] asExpected : new String[][] { { "80", "40", ">256" }, { sFREE_STACK_OFF, sFREE_STACK_OFF, sFREE_STACK_OFF } }) {
				// Clearing the rows lets vWaitForTaskRows wait for the refresh that the toggle
				// posts.
				x.getTable(iTASKS).removeAll();
				x.vClickMenu(iTASKS, "Toggle Stack Checking");
				x.vWaitForTaskRows();
				Map<String, List<String>> xRows = x.getRows(iTASKS);
				assertEquals(List.of(asExpected), List.of(xRows.get("IDLE").get(6), xRows.get("Control").get(6), xRows.get("Logger").get(6)));
			}
		}
	}

	@Test
	void queueTableShowsTheRegisteredQueues() throws Exception {
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			long lCmdQueue = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "&xCmdQueue");
			long lDataQueue = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "&xDataQueue");
			// Seven cells per queue: the name, the address and five counts. After one more stop,
			// the first count of CmdQueue goes from 0 to 1.
			assertEquals(Map.of("CmdQueue", List.of("CmdQueue", sHex(lCmdQueue), "0", "8", "4", "0", "1"),
					"DataQueue", List.of("DataQueue", sHex(lDataQueue), "4", "4", "16", "1", "0")), x.getRows(iQUEUES));
			x.vStop();
			assertEquals("1", x.getRows(iQUEUES).get("CmdQueue").get(2));
		}
	}

	@Test
	void timerTableShowsTheActiveTimersAndDropsAnExpiredOne() throws Exception {
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			// The cast makes the callback pointer evaluate to a plain number.
			long lHeartbeat = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "(portTickType)xHeartbeatTimer.pxCallbackFunction");
			long lTimeout = DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "(portTickType)xTimeoutTimer.pxCallbackFunction");
			assertEquals(Map.of("Heartbeat", List.of("Heartbeat", "100", "Auto", sHex(lHeartbeat), "0x00000001"),
					"Timeout", List.of("Timeout", "500", "Off", sHex(lTimeout), "0x00000002")), x.getRows(iTIMERS));
			x.vStop();
			// At the next stop only Heartbeat, whose reload is Auto, remains; Timeout, with reload
			// Off, is gone.
			assertEquals(Set.of("Heartbeat"), x.getRows(iTIMERS).keySet());
		}
	}

	@Test
	void kernelInRomIsReadAtItsFixedLayout() throws Exception {
		try (TargetFixture x = new TargetFixture("rom.elf")) {
			x.vStop();
			// On this image the first getTaskStore cannot find the TCB, so StoreManager falls back
			// to ROMTaskStore.
			assertInstanceOf(ROMTaskStore.class, StoreManager.getDefault().getTaskStore(x.getContext()));
			Map<String, List<String>> xRows = x.getRows(iTASKS);
			assertEquals(Set.of("RomIdle", "RomMain", "RomWait", "RomSleep", "RomStop"), xRows.keySet());
			vAssertTask(xRows, "RomIdle", "0", "READY", "None");
			vAssertTask(xRows, "RomMain", "2", "RUNNING", "None");
			vAssertTask(xRows, "RomWait", "1", "BLOCKED", "RomQueue");
			vAssertTask(xRows, "RomSleep", "1", "DELAYING", "None");
			vAssertTask(xRows, "RomStop", "3", "SUSPENDED", "None");
			// No run-time counters in the ROM layout
			assertEquals(List.of("Unknown", "--"), xRows.get("RomIdle").subList(7, 9));
			// The ROM queue is written in at a fixed address instead of being evaluated.
			assertEquals(List.of("RomQueue", "0x20000400", "1", "5", "4", "0", "1"), x.getRows(iQUEUES).get("RomQueue"));
		}
	}

	@Test
	void bigEndianTargetGivesTheSameRowsAsLittleEndian() throws Exception {
		Map<String, List<String>> xLittle, xBig;
		try (TargetFixture x = new TargetFixture("sample.elf")) {
			x.vStop();
			// The flag is asserted after the first stop, once the task store has settled the byte
			// order.
			assertFalse(StoreManager.getDefault().isBigEndian(x.getContext()));
			xLittle = x.getRows(iTASKS);
		}
		try (TargetFixture x = new TargetFixture("sample-be.elf")) {
			x.vStop();
			assertTrue(StoreManager.getDefault().isBigEndian(x.getContext()));
			xBig = x.getRows(iTASKS);
		}
		// The images are linked at other addresses
		assertEquals(xLittle.toString().replaceAll("0x\\p{XDigit}+", "0x"), xBig.toString().replaceAll("0x\\p{XDigit}+", "0x"));
		assertEquals(9, xBig.size());
	}

	@Test
	void ccsSessionEvaluatesFileScopedSymbols() throws Exception {
		// The second argument sets the session owner id; under this one an expression can name a
		// file as ${file}symbol.
		try (TargetFixture x = new TargetFixture("sample.elf", "com.ti.ccstudio.debug.session")) {
			x.vStop();
			assertEquals(2000, DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "${runtimestats.c}ulTotalRunTimeCounter1"));
			// The token names the file: a file that does not exist gives no value
			assertThrows(NumberFormatException.class,
					() -> DSFInterface.getDefault().lEvaluateExpression(x.getContext(), "${nosuchfile.c}ulTotalRunTimeCounter1"));
			Map<String, List<String>> xRows = x.getRows(iTASKS);
			assertEquals(9, xRows.size());
			// Run-time shares still show under this owner id, as 50% for IDLE.
			assertEquals("50.000000%", xRows.get("IDLE").get(7));
		}
	}

	@Test
	void targetWithoutKernelShowsTheKernelBuildMessage() throws Exception {
		try (TargetFixture x = new TargetFixture("nokernel.elf")) {
			x.vStop();
			// The message is the only row and its only cell, and the queue and timer views stay
			// empty.
			assertEquals(Set.of("TCB: Unable to find TCB structure."), x.getRows(iTASKS).keySet());
			assertEquals(0, x.getTable(iQUEUES).getItemCount());
			assertEquals(0, x.getTable(iTIMERS).getItemCount());
			// The structure is looked up again at the next stop, and still missing
			x.vStop();
			assertEquals(Set.of("TCB: Unable to find TCB structure."), x.getRows(iTASKS).keySet());
		}
	}
}
