/*
 * The code a hook runs. HookController passes it to RuntimeImpl.withContext and logs anything it
 * throws without rethrowing.
 */
package com.raldavio.runtime.hooks;

import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.probes.Event;

/**
 * The body of a hook: what it makes of its trigger's arguments. Null sends nothing.
 */
public interface HookClosure {
    EventData getEventData(Event event, Object[] args) throws Exception;
}
