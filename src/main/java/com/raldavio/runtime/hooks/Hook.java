/*
 * Describes one hook: the probe event it reports, which trigger it answers to (a boolean flag per
 * trigger kind, or a method hash for method entry), an optional activity class and item id for
 * view-based triggers, and the closure that builds the event data. Each setOn method records its
 * trigger, stores the closure and returns this, so a hook is built by chaining calls after the
 * constructor. The enter and exception setters wrap the given closure so that the first call
 * argument becomes the runtime's this object while it runs.
 */
package com.raldavio.runtime.hooks;

import android.app.Activity;

import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.integrations.RuntimeImpl;
import com.raldavio.runtime.probes.Event;

public class Hook {

	/**
	 * Stays null unless a view-based setter (click, item click, long press, item long press, menu
	 * item) supplies it.
	 */
	private Class<? extends Activity> activityClass;
	/**
	 * One closure per hook: each setter overwrites it, while flags set by earlier setters stay
	 * true.
	 */
	private HookClosure closure;
	private Event event;
	private boolean isCrashHook, isOnActivityCreateHook, isOnActivityStartHook, isOnActivityStopHook, isOnUpdateHook,
			isOnApplicationCreateHook, isOnClickHook, isOnExceptionHook,
			isOnInAppProductImpressionHook, isOnInAppProductPurchaseHook, isOnInputHook, isOnInstallHook,
			isOnItemClickHook, isOnItemLongPressHook, isOnLaunchHook, isOnLongPressHook, isOnMarketClickHook,
			isOnMarketImpressionHook, isOnMenuItemSelectedHook, isOnNotificationClickHook,
			isOnNotificationShownHook, isOnOptInHook, isOnOtherAppImpressionHook, isOnOtherAppInstallHook,
			isOnOtherAppUninstallHook, isOnTouchHook, isOnWindowHiddenHook, isOnWindowShownHook;
	/**
	 * Method hashes use -1 as "not set" and container hashes default to 0; isOnEnterHook tests
	 * onEnterMethodHash against -1, so setOnEnter(c, -1, x) yields a hook that does not report
	 * itself as an enter hook.
	 */
	private long onEnterContainerHash, onEnterMethodHash = -1, onExceptionContainerHash, onExceptionMethodHash = -1;
	/**
	 * Stays -1 until a view-based setter supplies an item id.
	 */
	private int itemId = -1;

	public Hook(Event event) {
		this.event = event;
	}

	public Class<? extends Activity> getActivityClass() {
		return activityClass;
	}

	public HookClosure getClosure() {
		return closure;
	}

	public Event getEvent() {
		return event;
	}

	/**
	 * Delegates to the event, so a hook constructed with a null event throws here.
	 */
	public String getEventName() {
		return getEvent().getName();
	}

	public int getItemId() {
		return itemId;
	}

	public long getOnEnterContainerHash() {
		return onEnterContainerHash;
	}

	public long getOnEnterMethodHash() {
		return onEnterMethodHash;
	}

	public long getOnExceptionContainerHash() {
		return onExceptionContainerHash;
	}

	public long getOnExceptionMethodHash() {
		return onExceptionMethodHash;
	}

	public boolean isCrashHook() {
		return isCrashHook;
	}

	public boolean isOnActivityCreateHook() {
		return isOnActivityCreateHook;
	}

	public boolean isOnActivityStartHook() {
		return isOnActivityStartHook;
	}

	public boolean isOnActivityStopHook() {
		return isOnActivityStopHook;
	}

	public boolean isOnApplicationCreateHook() {
		return isOnApplicationCreateHook;
	}

	public boolean isOnClickHook() {
		return isOnClickHook;
	}

	/**
	 * There is no flag for enter hooks: any method hash other than -1 counts, so setOnEnter(7, 42,
	 * c) makes this true.
	 */
	public boolean isOnEnterHook() {
		return onEnterMethodHash != -1;
	}

	/**
	 * Unlike entry, this reads its own flag, which setOnExceptionIn sets whatever the hash values
	 * are.
	 */
	public boolean isOnExceptionHook() {
		return isOnExceptionHook;
	}

	public boolean isOnInAppProductImpressionHook() {
		return isOnInAppProductImpressionHook;
	}

	public boolean isOnInAppProductPurchaseHook() {
		return isOnInAppProductPurchaseHook;
	}

	public boolean isOnInputHook() {
		return isOnInputHook;
	}

	public boolean isOnInstallHook() {
		return isOnInstallHook;
	}

	public boolean isOnItemClickHook() {
		return isOnItemClickHook;
	}

	public boolean isOnItemLongPressHook() {
		return isOnItemLongPressHook;
	}

	public boolean isOnLaunchHook() {
		return isOnLaunchHook;
	}

	public boolean isOnLongPressHook() {
		return isOnLongPressHook;
	}

	public boolean isOnMarketClickHook() {
		return isOnMarketClickHook;
	}

	public boolean isOnMarketImpressionHook() {
		return isOnMarketImpressionHook;
	}

	public boolean isOnMenuItemSelectedHook() {
		return isOnMenuItemSelectedHook;
	}

	public boolean isOnNotificationClickHook() {
		return isOnNotificationClickHook;
	}

	public boolean isOnNotificationShownHook() {
		return isOnNotificationShownHook;
	}

	public boolean isOnOptInHook() {
		return isOnOptInHook;
	}

	public boolean isOnOtherAppImpressionHook() {
		return isOnOtherAppImpressionHook;
	}

	public boolean isOnOtherAppInstallHook() {
		return isOnOtherAppInstallHook;
	}

	public boolean isOnOtherAppUninstallHook() {
		return isOnOtherAppUninstallHook;
	}

	public boolean isOnTouchHook() {
		return isOnTouchHook;
	}

	public boolean isOnUpdateHook() {
		return isOnUpdateHook;
	}

	public boolean isOnWindowHiddenHook() {
		return isOnWindowHiddenHook;
	}

	public boolean isOnWindowShownHook() {
		return isOnWindowShownHook;
	}

	public Hook setOnActivityCreate(HookClosure closure) {
		isOnActivityCreateHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnActivityStart(HookClosure closure) {
		isOnActivityStartHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnActivityStop(HookClosure closure) {
		isOnActivityStopHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnApplicationCreate(HookClosure closure) {
		isOnApplicationCreateHook = true;
		this.closure = closure;
		return this;
	}

	/**
	 * View-based setters record the activity class and item id alongside the flag; a later
	 * view-based setter on the same hook replaces both.
	 */
	public <A extends Activity> Hook setOnClick(Class<A> activityClass, int itemId, HookClosure closure) {
		isOnClickHook = true;
		this.activityClass = activityClass;
		this.itemId = itemId;
		this.closure = closure;
		return this;
	}

	public Hook setOnCrash(HookClosure closure) {
		isCrashHook = true;
		this.closure = closure;
		return this;
	}

	/**
	 * Sets no flag, since the hashes alone mark an enter hook. The stored closure is a wrapper:
	 * when invoked, it passes args[0] to withThis as the this object and then calls the caller's
	 * closure, so args must hold at least one element.
	 */
	public Hook setOnEnter(long onEnterContainerHash, long onEnterMethodHash, final HookClosure closure) {
		this.onEnterContainerHash = onEnterContainerHash;
		this.onEnterMethodHash = onEnterMethodHash;
		this.closure = new HookClosure() {
			@Override
			public EventData getEventData(final Event event, final Object[] args) throws Exception {
				// The inner closure forwards event and args unchanged; only the this object is
				// added around the call.
				return RuntimeImpl.get().withThis(event, args, args[0], new HookClosure() {
					@Override
					public EventData getEventData(Event event, Object[] args) throws Exception {
						return closure.getEventData(event, args);
					}
				});
			}

		};
		return this;
	}

	/**
	 * Sets the exception flag and both hashes, and wraps the closure exactly as setOnEnter does,
	 * binding args[0] as this for the duration of the call.
	 */
	public <E extends Throwable> Hook setOnExceptionIn(long onExceptionContainerHash, long onExceptionMethodHash,
			final HookClosure closure) {
		isOnExceptionHook = true;
		this.onExceptionContainerHash = onExceptionContainerHash;
		this.onExceptionMethodHash = onExceptionMethodHash;
		this.closure = new HookClosure() {
			@Override
			public EventData getEventData(final Event event, final Object[] args) throws Exception {
				return RuntimeImpl.get().withThis(event, args, args[0], new HookClosure() {
					@Override
					public EventData getEventData(Event event, Object[] args) throws Exception {
						return closure.getEventData(event, args);
					}
				});
			}

		};
		return this;
	}

	public Hook setOnInAppProductImpression(HookClosure closure) {
		isOnInAppProductImpressionHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnInAppProductPurchase(HookClosure closure) {
		isOnInAppProductPurchaseHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnInput(HookClosure closure) {
		isOnInputHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnInstall(HookClosure closure) {
		isOnInstallHook = true;
		this.closure = closure;
		return this;
	}

	public <A extends Activity> Hook setOnItemClick(Class<A> activityClass, int itemId, HookClosure closure) {
		isOnItemClickHook = true;
		this.itemId = itemId;
		this.activityClass = activityClass;
		this.closure = closure;
		return this;
	}

	public <A extends Activity> Hook setOnItemLongPress(Class<A> activityClass, int itemId, HookClosure closure) {
		isOnItemLongPressHook = true;
		this.itemId = itemId;
		this.activityClass = activityClass;
		this.closure = closure;
		return this;
	}

	public Hook setOnLaunch(HookClosure closure) {
		isOnLaunchHook = true;
		this.closure = closure;
		return this;
	}

	public <A extends Activity> Hook setOnLongPress(Class<A> activityClass, int itemId, HookClosure closure) {
		isOnLongPressHook = true;
		this.activityClass = activityClass;
		this.itemId = itemId;
		this.closure = closure;
		return this;
	}

	public Hook setOnMarketClick(HookClosure closure) {
		isOnMarketClickHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnMarketImpression(HookClosure closure) {
		isOnMarketImpressionHook = true;
		this.closure = closure;
		return this;
	}

	public <A extends Activity> Hook setOnMenuItemSelected(Class<A> activityClass, int itemId, HookClosure closure) {
		isOnMenuItemSelectedHook = true;
		this.itemId = itemId;
		this.activityClass = activityClass;
		this.closure = closure;
		return this;
	}

	/**
	 * Sets the notification-click flag, so hooks built here answer true to
	 * isOnNotificationClickHook.
	 */
	public Hook setOnNotificationAction(HookClosure closure) {
		isOnNotificationClickHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnNotificationShown(HookClosure closure) {
		isOnNotificationShownHook = true;
		this.closure = closure;
		return this;
	}

	/**
	 * Sets isOnOptInHook, even though the setter's name differs from the flag's.
	 */
	public Hook setOnOptInChange(HookClosure closure) {
		isOnOptInHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnOtherAppImpression(HookClosure closure) {
		isOnOtherAppImpressionHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnOtherAppInstall(HookClosure closure) {
		isOnOtherAppInstallHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnOtherAppUninstall(HookClosure closure) {
		isOnOtherAppUninstallHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnTouch(HookClosure closure) {
		isOnTouchHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnUpdate(HookClosure closure) {
		isOnUpdateHook = true;
		this.closure = closure;
		return this;
	}

	public Hook setOnWindowHidden(HookClosure closure) {
		isOnWindowHiddenHook = true;
		this.closure = closure;
		return this;
	}

	/**
	 * Like the other plain setters, records only the flag and closure; activity class, item id and
	 * hashes keep their defaults.
	 */
	public Hook setOnWindowShown(HookClosure closure) {
		isOnWindowShownHook = true;
		this.closure = closure;
		return this;
	}

}
