/*
 * Supplies the hook-scoped parts of the runtime API: withContext and withThis store the current
 * hook or receiver in a field for exactly one closure call, and hasChanged and getThis read those
 * fields meanwhile.
 */
package com.raldavio.runtime.hooks;

import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.integrations.CodeController;
import com.raldavio.runtime.probes.Event;
import com.raldavio.runtime.state.AppState;

public abstract class HookContextApiImpl implements com.raldavio.api.runtime.Runtime {

	private Hook hook;
	private Object thisObject;

	@Override
	public <T> T getThis(Class<T> type) {
		return CodeController.getThis(thisObject, type);
	}

	@Override
	public boolean hasChanged(String key) {
		return AppState.hasChanged(hook, key);
	}

	public EventData withContext(Hook hook, Object[] args, HookClosure closure) throws Exception {
		try {
			this.hook = hook;
			return closure.getEventData(hook.getEvent(), args);
		} finally {
			// Cleared in finally even when the closure throws, so later calls never see a stale
			// hook.
			this.hook = null;
		}
	}

	public EventData withThis(Event event, Object[] args, Object thisObject, HookClosure closure) throws Exception {
		try {
			this.thisObject = thisObject;
			return closure.getEventData(event, args);
		} finally {
			this.thisObject = null;
		}
	}
}
