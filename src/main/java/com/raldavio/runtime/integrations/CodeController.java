/*
 * Connects instrumented classes to registered hooks by matching their container hashes.
 * onClassInit records each class that carries ClassMetadata and switches its toggles on from the
 * hooks known so far. addHook records the hook's method and container hashes and revisits the
 * classes already recorded. All state lives in static concurrent sets that only grow, so the two
 * calls may come in either order and from any thread.
 */
package com.raldavio.runtime.integrations;

import com.raldavio.runtime.ClassMetadata;
import com.raldavio.runtime.OnEnterToggle;
import com.raldavio.runtime.OnThrowToggle;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.util.RuntimeLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins instrumented classes and hooks. An instrumented class reports itself from its static
 * initializer; its toggles are switched on once a registered hook names its container, whichever
 * of the two comes first.
 */
public class CodeController {
    /**
     * Filled only by addHook and never cleared, so a method hash stays active once it is added.
     */
    public static final Set<Long> activeOnEnterMethodHashes = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    public static final Set<Long> activeOnThrowMethodHashes = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * Read by updateToggles to decide which toggles to switch on.
     */
    private static final Set<Long> onEnterContainerHashes = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private static final Set<Long> onThrowContainerHashes = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Holds the names of classes whose ClassMetadata sets user(); isUserClass reads it.
     */
    private static final Set<String> userClassNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Kept so that a hook registered later can still switch on the toggles of classes whose static
     * initializers have already run.
     */
    private static final Set<Class<?>> instrumentedClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    /**
     * Registers the method and container hashes of an enter or exception hook, and switches on
     * the toggles of the classes already loaded in that container.
     */
    public static void addHook(Hook hook) {
        // A hook that is neither an enter hook nor an exception hook changes nothing.
        if (!hook.isOnEnterHook() && !hook.isOnExceptionHook()) return;
        if (hook.isOnEnterHook()) {
            activeOnEnterMethodHashes.add(hook.getOnEnterMethodHash());
            onEnterContainerHashes.add(hook.getOnEnterContainerHash());
        }
        if (hook.isOnExceptionHook()) {
            activeOnThrowMethodHashes.add(hook.getOnExceptionMethodHash());
            onThrowContainerHashes.add(hook.getOnExceptionContainerHash());
        }
        for (Class<?> clazz : instrumentedClasses) {
            // Only annotated classes are ever added to the set, so getAnnotation here never
            // returns null.
            long container = clazz.getAnnotation(ClassMetadata.class).container();
            // The && operators bind tighter than ||: the class matches either the enter container
            // or the exception container, each checked only for the kind of hook this is.
            if (hook.isOnEnterHook() && container == hook.getOnEnterContainerHash()
                    || hook.isOnExceptionHook() && container == hook.getOnExceptionContainerHash()) {
                // updateToggles checks every container registered so far, not only this hook's.
                updateToggles(clazz);
            }
        }
    }

    public static String getClassName(Class<?> clazz) {
        return clazz.getName();
    }

    /**
     * The receiver of the running hook when it is a T, else null.
     */
    public static <T> T getThis(Object thisObject, Class<T> type) {
        // A null receiver fails isInstance, so the result is null.
        return type.isInstance(thisObject) ? type.cast(thisObject) : null;
    }

    public static boolean isUserClass(String className) {
        return className != null && userClassNames.contains(className);
    }

    public static void onClassInit(Class<?> clazz) {
        ClassMetadata metadata = clazz.getAnnotation(ClassMetadata.class);
        // Classes without ClassMetadata are neither recorded nor toggled.
        if (metadata == null) return;
        if (metadata.user()) userClassNames.add(clazz.getName());
        // The class is added before its toggles are updated, so an addHook that runs after this
        // line finds the class in the set.
        instrumentedClasses.add(clazz);
        updateToggles(clazz);
    }

    /**
     * Switches on the toggles whose container is hooked. Unlocked: a lock here could deadlock with
     * a class's static initializer. Only true is written and hooks are never removed, so a racing
     * addHook can't be undone; whichever of the two sees the other's entry switches the toggle on.
     */
    private static void updateToggles(Class<?> clazz) {
        long container = clazz.getAnnotation(ClassMetadata.class).container();
        boolean onEnter = onEnterContainerHashes.contains(container);
        boolean onThrow = onThrowContainerHashes.contains(container);
        for (Field field : clazz.getDeclaredFields()) {
            // Only static boolean fields are considered, which is why setBoolean can be given null
            // as the instance.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != boolean.class) continue;
            boolean value;
            if (field.isAnnotationPresent(OnEnterToggle.class)) value = onEnter;
            else if (field.isAnnotationPresent(OnThrowToggle.class)) value = onThrow;
            else continue;
            // false is never written, so a toggle that is already on is never switched off here.
            if (!value) continue;
            try {
                field.setAccessible(true);
                field.setBoolean(null, true);
            } catch (IllegalAccessException e) {
                RuntimeLog.wtf("CodeController", e);
            }
        }
    }
}
