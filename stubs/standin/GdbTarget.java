/*
 * Stands in for CDT's GDB debug services and launch (and for the board): it runs Debian's
 * "gdb-multiarch --interpreter=mi2" on a target image attached to Debian's "qemu-arm -g PORT" (or
 * "qemu-armeb" for a big-endian image) on a free loopback port, and offers the session, the
 * execution context, expression evaluation and memory reads the plug-in uses.
 */
package standin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * A target image halted under GDB. The constructor leaves it halted at its entry; vResume() runs
 * it to the next stop (the breakpoint) and dispatches a suspended event, as CDT does.
 */
public class GdbTarget implements IExpressions, AutoCloseable {

	public static final String sDEFAULT_OWNER_ID = "org.eclipse.cdt.dsf.gdb";
	public static final String sDEFAULT_BREAKPOINT = "vBreakpointHook";

	private static final String sPLUGIN_ID = "standin";
	private static final long lTIMEOUT_MS = 30000;
	private static final Pattern xMEMORY_BLOCK = Pattern
			.compile("begin=\"(0x\\p{XDigit}+)\",offset=\"[^\"]*\",end=\"[^\"]*\",contents=\"(\\p{XDigit}*)\"");

	/** A result record (the text after '^') and how many *stopped records preceded it. */
	private record MiResult(String sText, int iStopsBefore) {
	}

	/** GDB answered ^error; the message is GDB's msg. */
	private static class MiErrorException extends IOException {
		private static final long serialVersionUID = 1L;

		MiErrorException(String sMessage) {
			super(sMessage);
		}
	}

	private final Map<Integer, CompletableFuture<MiResult>> xPending = new ConcurrentHashMap<>();
	private final Object xStopLock = new Object();
	private final AtomicBoolean bClosed = new AtomicBoolean();
	private final Thread xShutdownHook = new Thread(this::prvKill, "GdbTarget shutdown");
	private final ExecutionContext xContext = new ExecutionContext();
	private final MemoryRetrieval xMemory = new MemoryRetrieval();
	private final IRunControl.ISuspendedDMEvent xSuspendedEvent = () -> xContext;
	private Process xQemu, xGdb;
	private Writer xToGdb;
	private volatile boolean bGdbExited;
	private int iStops, iNextToken;
	private DefaultDsfExecutor xExecutor;
	private DsfSession xSession;

	/**
	 * Starts qemu and GDB on xImage, connects, and sets a breakpoint on sBreakpoint. A null
	 * sBreakpoint or sOwnerId picks the default.
	 */
	public GdbTarget(File xImage, String sBreakpoint, String sOwnerId) throws IOException {
		String sImage = xImage.getAbsolutePath();
		byte[] xIdent;
		try (InputStream xIn = new FileInputStream(xImage)) {
			xIdent = xIn.readNBytes(6);
		}
		if (xIdent.length < 6 || xIdent[0] != 0x7f || xIdent[1] != 'E' || xIdent[2] != 'L' || xIdent[3] != 'F') {
			throw new IOException(sImage + " is not an ELF image");
		}
		int iPort;
		try (ServerSocket xSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			iPort = xSocket.getLocalPort();
		}
		Runtime.getRuntime().addShutdownHook(xShutdownHook);
		try {
			// EI_DATA == 2: big-endian.
			xQemu = new ProcessBuilder(xIdent[5] == 2 ? "qemu-armeb" : "qemu-arm", "-g", Integer.toString(iPort), sImage)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			xGdb = new ProcessBuilder("gdb-multiarch", "--interpreter=mi2", "-nx", "-q", sImage)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			xToGdb = new BufferedWriter(new OutputStreamWriter(xGdb.getOutputStream(), StandardCharsets.UTF_8));
			Thread xReader = new Thread(this::prvRead, "GdbTarget reader");
			xReader.setDaemon(true);
			xReader.start();
			prvSend("-gdb-set confirm off", lTIMEOUT_MS);
			// qemu needs a moment before it listens.
			for (long lDeadline = System.currentTimeMillis() + 10000;;) {
				try {
					prvSend("-target-select remote 127.0.0.1:" + iPort, lTIMEOUT_MS);
					break;
				} catch (MiErrorException e) {
					if (System.currentTimeMillis() > lDeadline || !xQemu.isAlive()) {
						throw new IOException("Cannot connect GDB to qemu: " + e.getMessage(), e);
					}
					Thread.sleep(100);
				}
			}
			prvSend("-break-insert " + (sBreakpoint == null ? sDEFAULT_BREAKPOINT : sBreakpoint), lTIMEOUT_MS);
			xExecutor = new DefaultDsfExecutor("GdbTarget");
			xSession = DsfSession.startSession(xExecutor, sOwnerId == null ? sDEFAULT_OWNER_ID : sOwnerId);
			xSession.registerService(IExpressions.class, this);
		} catch (IOException | RuntimeException | InterruptedException e) {
			close();
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while starting GDB");
			}
			throw e instanceof IOException xIO ? xIO : new IOException(e);
		}
	}

	public DsfSession getSession() {
		return xSession;
	}

	public IRunControl.IExecutionDMContext getContext() {
		return xContext;
	}

	/**
	 * Continues the target until its next stop, then submits a suspended event for dispatch. Runs
	 * on the session's executor, so it must not be called from it.
	 */
	public void vResume() throws IOException {
		if (xExecutor.isInExecutorThread()) {
			throw new IllegalStateException("vResume() must not be called on the session's executor");
		}
		try {
			// Unlike CDT's run control, where resume completes once the target is running and the
			// suspended event arrives later, this call blocks until GDB reports the stop. The
			// event is only queued on the executor by then, so its handlers may still run after
			// vResume() returns.
			xExecutor.submit(() -> {
				MiResult xRunning = prvSend("-exec-continue", lTIMEOUT_MS);
				prvAwaitStop(xRunning.iStopsBefore());
				xSession.dispatchEvent(xSuspendedEvent, null);
				return null;
			}).get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException xIO ? xIO : new IOException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while resuming");
		}
	}

	/** Waits for a *stopped record after the first iStopsBefore ones. */
	private void prvAwaitStop(int iStopsBefore) throws IOException, InterruptedException {
		long lDeadline = System.currentTimeMillis() + lTIMEOUT_MS;
		synchronized (xStopLock) {
			while (iStops <= iStopsBefore) {
				long lLeft = lDeadline - System.currentTimeMillis();
				if (bGdbExited || lLeft <= 0) {
					throw new IOException(bGdbExited ? "GDB has exited" : "The target did not stop in time");
				}
				xStopLock.wait(lLeft);
			}
		}
	}

	@Override
	public void close() {
		if (bClosed.getAndSet(true)) {
			return;
		}
		if (xGdb != null && xGdb.isAlive()) {
			try {
				prvSend("-gdb-exit", 2000);
			} catch (IOException | RuntimeException e) {
				// Killed below anyway.
			}
		}
		prvKill();
		try {
			Runtime.getRuntime().removeShutdownHook(xShutdownHook);
		} catch (IllegalStateException e) {
			// Already shutting down.
		}
		if (xExecutor != null) {
			xExecutor.shutdown();
		}
		if (xSession != null) {
			DsfSession.endSession(xSession);
		}
	}

	private void prvKill() {
		for (Process xProcess : new Process[] { xGdb, xQemu }) {
			if (xProcess == null) {
				continue;
			}
			xProcess.destroy();
			try {
				if (!xProcess.waitFor(2, TimeUnit.SECONDS)) {
					xProcess.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				xProcess.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Sends one MI command and waits for its result record; ^error throws MiErrorException. */
	private synchronized MiResult prvSend(String sCommand, long lTimeoutMs) throws IOException {
		int iToken = ++iNextToken;
		CompletableFuture<MiResult> xResult = new CompletableFuture<>();
		xPending.put(iToken, xResult);
		try {
			if (bGdbExited) {
				throw new IOException("GDB has exited");
			}
			xToGdb.write(iToken + sCommand + "\n");
			xToGdb.flush();
			MiResult xRecord = xResult.get(lTimeoutMs, TimeUnit.MILLISECONDS);
			if (xRecord.sText().startsWith("error")) {
				String sMessage = prvField(xRecord.sText(), "msg");
				throw new MiErrorException(sMessage == null ? xRecord.sText() : sMessage);
			}
			return xRecord;
		} catch (TimeoutException e) {
			throw new IOException("No answer from GDB to " + sCommand);
		} catch (ExecutionException e) {
			throw new IOException("GDB has exited", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for GDB");
		} finally {
			xPending.remove(iToken);
		}
	}

	/** The reader thread: hands result records to their commands and counts *stopped records. */
	private void prvRead() {
		try (BufferedReader xIn = new BufferedReader(
				new InputStreamReader(xGdb.getInputStream(), StandardCharsets.ISO_8859_1))) {
			for (String sLine; (sLine = xIn.readLine()) != null;) {
				if (sLine.startsWith("*stopped")) {
					synchronized (xStopLock) {
						iStops++;
						xStopLock.notifyAll();
					}
					continue;
				}
				int i = 0;
				while (i < sLine.length() && i < 9 && Character.isDigit(sLine.charAt(i))) {
					i++;
				}
				if (i > 0 && i < sLine.length() && sLine.charAt(i) == '^') {
					CompletableFuture<MiResult> xResult = xPending.get(Integer.parseInt(sLine.substring(0, i)));
					if (xResult != null) {
						xResult.complete(new MiResult(sLine.substring(i + 1), iStops));
					}
				}
			}
		} catch (IOException e) {
			// GDB has gone.
		}
		bGdbExited = true;
		xPending.values().forEach(xResult -> xResult.completeExceptionally(new IOException("GDB has exited")));
		synchronized (xStopLock) {
			xStopLock.notifyAll();
		}
	}

	/** The decoded c-string value of the top-level field sName of a result record, or null. */
	private static String prvField(String sRecord, String sName) {
		int i = sRecord.indexOf("," + sName + "=\"");
		return i < 0 ? null : prvCString(sRecord, i + sName.length() + 2);
	}

	/** Decodes the MI c-string whose opening quote is at iQuote (text read as ISO-8859-1 bytes). */
	private static String prvCString(String sText, int iQuote) {
		ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
		for (int i = iQuote + 1; i < sText.length() && sText.charAt(i) != '"'; i++) {
			char c = sText.charAt(i);
			if (c == '\\' && i + 1 < sText.length()) {
				c = sText.charAt(++i);
				if (c >= '0' && c <= '7') {
					int iEnd = i;
					while (iEnd < i + 3 && iEnd < sText.length() && sText.charAt(iEnd) >= '0' && sText.charAt(iEnd) <= '7') {
						iEnd++;
					}
					c = (char) (Integer.parseInt(sText.substring(i, iEnd), 8) & 0xff);
					i = iEnd - 1;
				} else if ("ntrfbav".indexOf(c) >= 0) {
					c = "\n\t\r\f\b\007\013".charAt("ntrfbav".indexOf(c));
				} // else \" \\ and anything else stand for themselves
			}
			xBytes.write(c);
		}
		return xBytes.toString(StandardCharsets.UTF_8);
	}

	/** Quotes sText as an MI c-string. */
	private static String prvQuote(String sText) {
		return "\"" + sText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t") + "\"";
	}

	/** GDB's value text of sExpression. */
	private String prvEvaluate(String sExpression) throws IOException {
		String sValue = prvField(prvSend("-data-evaluate-expression " + prvQuote(sExpression), lTIMEOUT_MS).sText(), "value");
		if (sValue == null) {
			throw new IOException("GDB gave no value for " + sExpression);
		}
		return sValue;
	}

	@Override
	public IExpressionDMContext createExpression(IDMContext ctx, String expression) {
		return new IExpressionDMContext() {
			@Override
			public String getExpression() {
				return expression;
			}

			@Override
			public String getSessionId() {
				return xSession.getId();
			}

			@Override
			public IDMContext[] getParents() {
				return new IDMContext[] { ctx };
			}

			@Override
			public <T> T getAdapter(Class<T> xAdapter) {
				return null;
			}
		};
	}

	@Override
	public FormattedValueDMContext getFormattedValueContext(IFormattedDataDMContext dmc, String formatId) {
		return new FormattedValueDMContext(xSession.getId(), dmc, formatId);
	}

	/** Evaluates in GDB's natural format whatever the format id; the value text is GDB's own. */
	@Override
	public void getFormattedExpressionValue(FormattedValueDMContext dmc, DataRequestMonitor<FormattedValueDMData> rm) {
		try {
			if (!(dmc.getParents()[0] instanceof IExpressionDMContext xExpression)) {
				throw new IOException("Not an expression context: " + dmc.getParents()[0]);
			}
			rm.setData(new FormattedValueDMData(prvEvaluate(xExpression.getExpression())));
		} catch (IOException | RuntimeException e) {
			rm.setStatus(new Status(IStatus.ERROR, sPLUGIN_ID, String.valueOf(e.getMessage()), e));
		}
		rm.done();
	}

	private class ExecutionContext implements IRunControl.IExecutionDMContext {
		@Override
		public String getSessionId() {
			return xSession.getId();
		}

		@Override
		public IDMContext[] getParents() {
			return new IDMContext[0];
		}

		@Override
		public <T> T getAdapter(Class<T> xAdapter) {
			return xAdapter == IMemoryBlockRetrieval.class || xAdapter == IMemoryBlockRetrievalExtension.class
					? xAdapter.cast(xMemory) : null;
		}
	}

	private class MemoryRetrieval implements IMemoryBlockRetrievalExtension {
		@Override
		public boolean supportsStorageRetrieval() {
			return true;
		}

		@Override
		public IMemoryBlock getMemoryBlock(long lStartAddress, long lLength) throws DebugException {
			throw prvDebugException(DebugException.NOT_SUPPORTED, "Only extended memory blocks are supported", null);
		}

		@Override
		public IMemoryBlockExtension getExtendedMemoryBlock(String sExpression, Object xContext) throws DebugException {
			BigInteger xBase;
			try {
				// The xContext argument is ignored here, so GDB evaluates sExpression in its
				// currently selected frame; in Eclipse that argument names the context to evaluate
				// in. The base is the first word of GDB's value text, so a pointer shown as
				// "0x20000000 <buf>" gives 0x20000000.
				xBase = BigInteger.valueOf(Long.decode(prvEvaluate(sExpression).split(" ")[0]));
			} catch (IOException | NumberFormatException e) {
				throw prvDebugException(DebugException.TARGET_REQUEST_FAILED, "Cannot evaluate " + sExpression + ": " + e.getMessage(), e);
			}
			// Only the members the plug-in calls; any other throws UnsupportedOperationException.
			return (IMemoryBlockExtension) Proxy.newProxyInstance(GdbTarget.class.getClassLoader(),
					new Class<?>[] { IMemoryBlockExtension.class }, (xProxy, xMethod, axArgs) -> switch (xMethod.getName()) {
					case "getBigBaseAddress" -> xBase;
					// lUnits is taken as a byte count, which matches the Eclipse interface only
					// for an addressable size of one; getAddressableSize itself throws here.
					case "getBytesFromAddress" -> prvReadMemory((BigInteger) axArgs[0], (Long) axArgs[1]);
					case "dispose" -> null; // holds nothing to release
					case "hashCode" -> System.identityHashCode(xProxy);
					case "equals" -> xProxy == axArgs[0];
					case "toString" -> "memory block at 0x" + xBase.toString(16);
					default -> throw new UnsupportedOperationException(xMethod.getName());
					});
		}
	}

	/** lUnits bytes from xAddress: those GDB cannot read are zero and not READABLE. */
	private MemoryByte[] prvReadMemory(BigInteger xAddress, long lUnits) throws DebugException {
		MemoryByte[] axBytes = new MemoryByte[(int) lUnits];
		for (int i = 0; i < axBytes.length; i++) {
			axBytes[i] = new MemoryByte((byte) 0, (byte) 0);
		}
		if (lUnits == 0) {
			return axBytes;
		}
		String sRecord;
		try {
			sRecord = prvSend("-data-read-memory-bytes 0x" + xAddress.toString(16) + " " + lUnits, lTIMEOUT_MS).sText();
		} catch (MiErrorException e) {
			return axBytes; // "Unable to read memory."
		} catch (IOException e) {
			throw prvDebugException(DebugException.TARGET_REQUEST_FAILED, e.getMessage(), e);
		}
		for (Matcher xBlock = xMEMORY_BLOCK.matcher(sRecord); xBlock.find();) {
			long lStart = Long.decode(xBlock.group(1)) - xAddress.longValue();
			String sContents = xBlock.group(2);
			for (int i = 0; i < sContents.length() / 2; i++) {
				long lIndex = lStart + i;
				if (lIndex >= 0 && lIndex < axBytes.length) {
					axBytes[(int) lIndex] = new MemoryByte((byte) Integer.parseInt(sContents.substring(2 * i, 2 * i + 2), 16),
							MemoryByte.READABLE);
				}
			}
		}
		return axBytes;
	}

	private static DebugException prvDebugException(int iCode, String sMessage, Throwable xCause) {
		return new DebugException(new Status(IStatus.ERROR, sPLUGIN_ID, iCode, sMessage, xCause));
	}
}
