package rtos.safertos.viewer.dsf.views;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.swt.widgets.Display;

import rtos.safertos.viewer.dsf.controller.QueueStore;
import rtos.safertos.viewer.dsf.controller.ROMTaskStore;
import rtos.safertos.viewer.dsf.controller.TaskStore;
import rtos.safertos.viewer.dsf.controller.TimerStore;

/**
 * Joins DSF to the stores: one set of stores and one byte order per execution context, brought up
 * to date at every suspend event and then shown in the open views.
 */
public class StoreManager implements DsfSession.SessionStartedListener {

	private static StoreManager xStoreManager = null;

	private final Map<IExecutionDMContext, TaskStore> xTaskStores = new ConcurrentHashMap<IExecutionDMContext, TaskStore>();
	private final Map<IExecutionDMContext, QueueStore> xQueueStores = new ConcurrentHashMap<IExecutionDMContext, QueueStore>();
	private final Map<IExecutionDMContext, TimerStore> xTimerStores = new ConcurrentHashMap<IExecutionDMContext, TimerStore>();
	private final Map<IExecutionDMContext, Boolean> xBigEndian = new ConcurrentHashMap<IExecutionDMContext, Boolean>();
	private final Map<IExecutionDMContext, String> xKernelBuildErrors = new ConcurrentHashMap<IExecutionDMContext, String>();

	/*
	 * The stores block on DSF queries that run on the session's executor, whose thread delivers
	 * the events: so they read the target on this thread.
	 */
	private final ExecutorService xReader = Executors.newSingleThreadExecutor(xRunnable -> {
		Thread xThread = new Thread(xRunnable, "StoreManager"); //$NON-NLS-1$
		xThread.setDaemon(true);
		return xThread;
	});

	/**
	 * Synchronized so two views opening together register only one listener. Sessions already
	 * running had their start event before the listener was added, so they are joined here by
	 * hand.
	 */
	public static synchronized StoreManager getDefault() {
		if (xStoreManager == null) {
			xStoreManager = new StoreManager();
			DsfSession.addSessionStartedListener(xStoreManager);
			for (DsfSession xSession : DsfSession.getActiveSessions()) {
				xStoreManager.sessionStarted(xSession);
			}
		}
		return xStoreManager;
	}

	@Override
	public void sessionStarted(final DsfSession session) {
		// Added on the session's executor, the thread DSF confines a session's state to.
		session.getExecutor().execute(() -> session.addServiceEventListener(this, null));
	}

	@DsfServiceEventHandler
	public void eventDispatched(final IRunControl.ISuspendedDMEvent xEvent) {
		// The handler runs on the session's executor, and reading there would block on queries
		// that need that same thread. So the work moves to xReader, one suspend at a time in
		// arrival order.
		xReader.execute(() -> vHandleSuspendEvent(xEvent.getDMContext()));
	}

	/*
	 * The queue registry is read before the tasks, whose event objects are named from it.
	 */
	private void vHandleSuspendEvent(IExecutionDMContext context) {
		// Taken before the queue store reads, because setting the task store up first fixes the
		// context's byte order.
		TaskStore xTaskStore = getTaskStore(context);
		getQueueStore(context).vHandleSuspendEvent();
		try {
			xTaskStore.vHandleSuspendEvent();
			// A successful read clears the message of an earlier failed suspend, so the task view
			// shows rows again.
			xKernelBuildErrors.remove(context);
		} catch (IncorrectKernelBuildException e) {
			xKernelBuildErrors.put(context, e.getMessage());
		}
		// Timers are read even when the tasks failed; only the task view shows the error.
		getTimerStore(context).vHandleSuspendEvent();
		vShowContext(context);
	}

	/*
	 * Has the open views show the context, on the display thread.
	 */
	private void vShowContext(final IExecutionDMContext context) {
		Display.getDefault().asyncExec(() -> {
			// The views are looked up when the task runs; a view closed by then is null and
			// skipped.
			for (StoreTable xView : new StoreTable[] { TaskTable.getDefault(), QueueTable.getDefault(), TimerTable.getDefault() }) {
				if (xView != null) {
					xView.vShowContext(context);
				}
			}
		});
	}

	/**
	 * Toggles the stack check of the context's tasks, then reads their members again and shows
	 * them.
	 */
	public void vToggleStackChecking(final IExecutionDMContext context) {
		xReader.execute(() -> {
			TaskStore xTaskStore = getTaskStore(context);
			xTaskStore.vToggleStackChecking();
			xTaskStore.vUpdateTaskMembers();
			vShowContext(context);
		});
	}

	/**
	 * The context's task store, set up at its first use: the context starts big-endian and
	 * getCurrentTCB corrects that once. A context without the kernel's symbols is read as a kernel
	 * in ROM, which runs on a little-endian core.
	 */
	public synchronized TaskStore getTaskStore(IExecutionDMContext context) {
		// Synchronized, unlike the map-only getters, so the probe runs once per context and the
		// byte order is set once.
		TaskStore xTaskStore = xTaskStores.get(context);
		if (xTaskStore == null) {
			xBigEndian.put(context, true);
			xTaskStore = new TaskStore(context);
			try {
				xTaskStore.getCurrentTCB();
			} catch (IncorrectKernelBuildException e) {
				xTaskStore = new ROMTaskStore(context);
				xBigEndian.put(context, false);
			}
			xTaskStores.put(context, xTaskStore);
		}
		return xTaskStore;
	}

	public QueueStore getQueueStore(IExecutionDMContext context) {
		return xQueueStores.computeIfAbsent(context, QueueStore::new);
	}

	public TimerStore getTimerStore(IExecutionDMContext context) {
		return xTimerStores.computeIfAbsent(context, TimerStore::new);
	}

	public boolean isBigEndian(IExecutionDMContext context) {
		// A context never probed counts as big-endian, the same starting guess as getTaskStore.
		return xBigEndian.getOrDefault(context, true);
	}

	public void setBigEndian(IExecutionDMContext context, boolean bBigEndian) {
		xBigEndian.put(context, bBigEndian);
	}

	/**
	 * The message of the IncorrectKernelBuildException of the context's last suspend, or null.
	 */
	public String getKernelBuildError(IExecutionDMContext context) {
		return xKernelBuildErrors.get(context);
	}
}
