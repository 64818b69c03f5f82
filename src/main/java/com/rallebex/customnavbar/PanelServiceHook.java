package com.rallebex.customnavbar;

import com.rallebex.utilities.DebugLog;

/**
 * Logs an uncaught exception before handing it on to the handler it replaced.
 */
final class PanelServiceHook implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	PanelServiceHook(final NavigationPanelService navBar) {
		// Must be read before the set below, or the hook would chain to itself and recurse.
		this.previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(final Thread thread, final Throwable e) {
		DebugLog.error(NavigationPanelService.logTag, e);
		// With no earlier handler the exception stops here, after being logged.
		if (this.previous != null) this.previous.uncaughtException(thread, e);
	}
}
