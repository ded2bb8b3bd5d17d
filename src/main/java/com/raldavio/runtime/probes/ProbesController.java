/*
 * init stores gravityId and runs load inside a catch-all, so a bad setup never stops the runtime.
 * load resolves the class by reflection, then filters, sorts and calls its methods, and unpacks
 * what each one returns. Hooks go to register, which adds them to both controllers. Strings from
 * all methods are collected and handed to RuntimeImpl in one call at the end.
 */
package com.raldavio.runtime.probes;

import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.integrations.CodeController;
import com.raldavio.runtime.integrations.RuntimeImpl;
import com.raldavio.runtime.state.ProcessState;
import com.raldavio.runtime.util.ReflectionUtil;
import com.raldavio.runtime.util.RuntimeLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Loads the app's probes and registers their hooks. gravityConfiguration names the app's probes
 * class; each of its public static methods without parameters whose name matches the regular
 * expression gravityMethodFilter is called once, in name order. What a method returns is taken as
 * it comes: a Hook, an array or a collection of Hooks is registered with HookController and
 * CodeController, and the Strings of a collection become the probes' strings
 * (RuntimeImpl.setProbesStrings). Anything else is ignored.
 */
public class ProbesController {
    /** The gravityId given to init; stamped on each event as probesBuildTime. */
    private static volatile long gravityId;

    public static void init(boolean isFirstRun, long gravityId, String gravityConfiguration, String gravityMethodFilter) {
        // Stored before loading, and even when loading fails. volatile makes the value visible to
        // getGravityId callers on other threads.
        ProbesController.gravityId = gravityId;
        try {
            load(isFirstRun, gravityConfiguration, gravityMethodFilter);
        } catch (Throwable t) {
            // A bad filter or a probes class that can't be resolved: the runtime runs on without them.
            RuntimeLog.wtf("Probes", t);
        }
    }

    private static void load(boolean isFirstRun, String gravityConfiguration, String gravityMethodFilter) {
        if (gravityConfiguration == null) {
            RuntimeLog.d("Probes", "No probes configured");
            return;
        }
        Class<?> probes;
        try {
            // A missing class or a failing class initializer only logs, and no probes are loaded.
            probes = ReflectionUtil.getType(gravityConfiguration);
        } catch (ClassNotFoundException | LinkageError e) {
            RuntimeLog.wtf("Probes class missing: " + gravityConfiguration, e);
            return;
        }
        // A null filter means every method. matches() needs the whole name to match, so a filter
        // of "probe" does not accept "probeA".
        Pattern filter = Pattern.compile(gravityMethodFilter == null ? ".*" : gravityMethodFilter);
        // getDeclaredMethods leaves out inherited methods and gives no fixed order, so the methods
        // are sorted by name to make the call order repeatable.
        Method[] methods = probes.getDeclaredMethods();
        Arrays.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                return m1.getName().compareTo(m2.getName());
            }
        });
        List<String> probesStrings = new ArrayList<String>();
        for (Method method : methods) {
            int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) || method.isSynthetic()
                    || method.getParameterTypes().length != 0 || !filter.matcher(method.getName()).matches()) {
                continue;
            }
            Object result;
            try {
                // The null receiver works because only static methods get here. An exception
                // thrown by the method arrives wrapped in InvocationTargetException, is logged,
                // and the remaining methods still run.
                result = method.invoke(null);
            } catch (Throwable t) {
                RuntimeLog.wtf("Probes method " + method.getName(), t);
                continue;
            }
            // A Hook[] counts as an Object[], but an array of a primitive type does not, so such
            // an array reaches register and is ignored.
            if (result instanceof Object[]) {
                result = Arrays.asList((Object[]) result);
            }
            if (result instanceof Collection) {
                // Only one level is unpacked: a collection inside a collection goes to register
                // and is ignored.
                for (Object element : (Collection<?>) result) {
                    if (element instanceof String) {
                        probesStrings.add((String) element);
                    } else {
                        register(isFirstRun, element);
                    }
                }
            } else {
                // A null result or a void method lands here and is ignored by register.
                register(isFirstRun, result);
            }
        }
        // When no method returned a String, setProbesStrings is never called.
        if (!probesStrings.isEmpty()) {
            RuntimeImpl.get().setProbesStrings(probesStrings);
        }
    }

    /** On the first run each hook's event is recorded as defined. */
    private static void register(boolean isFirstRun, Object object) {
        if (!(object instanceof Hook)) return;
        Hook hook = (Hook) object;
        // A hook without an event is logged and not registered anywhere.
        if (hook.getEvent() == null) {
            RuntimeLog.wtf("Probes", new IllegalArgumentException("Hook without an event"));
            return;
        }
        // Added to HookController before CodeController, and both get the same instance.
        HookController.addHook(hook);
        CodeController.addHook(hook);
        if (isFirstRun) {
            // Only on the first run, given by the isFirstRun flag passed to init.
            ProcessState.defineEvent(hook.getEvent());
        }
    }

    /** The gravityId given to init: stamped on each event as probesBuildTime. */
    public static long getGravityId() {
        return gravityId;
    }
}
