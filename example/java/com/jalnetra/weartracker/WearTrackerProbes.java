/*
 * Supplies the app's hook lists through appHooks, watchHooks and shopHooks. Each hook pairs an
 * Event name with a callback that turns the hooked call's arguments into EventData. Every callback
 * starts from named, which stores one string parameter, and then sets flags such as isInstall,
 * isScreenView, isUserActive or isOutcome, or the revenue fields. The private helper named is not
 * public and does not end in Hooks, so the filter never selects it.
 */
package com.jalnetra.weartracker;

import com.raldavio.api.Api;
import com.raldavio.api.InAppProduct;
import com.raldavio.runtime.eventdata.EventData;
import com.raldavio.runtime.hooks.Hook;
import com.raldavio.runtime.network.ParamValue;
import com.raldavio.runtime.probes.Event;

import java.util.Arrays;
import java.util.List;

/**
 * The example app's probes: ProbesController calls each public static method whose name matches
 * the filter the Application passes ("[a-z]+Hooks") and registers the hooks it returns.
 */
public class WearTrackerProbes {
    /** PhoneBarometer's container and the enter id of its onMessageReceived. */
    private static final long BAROMETER = 938181329121390395L;
    private static final long BAROMETER_ON_MESSAGE = 322563610501122365L;

    /**
     * String.valueOf turns a null value into the text "null" instead of failing, so every callback
     * yields its one parameter.
     */
    private static EventData named(String key, Object value) {
        EventData data = new EventData();
        data.paramsMap.put(key, ParamValue.stringValue(String.valueOf(value)));
        return data;
    }

    public static List<Hook> appHooks() {
        return Arrays.asList(
                new Hook(new Event("app_start")).setOnApplicationCreate((event, args) -> named("first", Api.isFirstEvent())),
                new Hook(new Event("install")).setOnInstall((event, args) -> {
                    EventData data = named("version", Api.getAppVersionName());
                    data.isInstall = true;
                    return data;
                }),
                new Hook(new Event("screen_view")).setOnActivityStart((event, args) -> {
                    // The first hook argument is turned into a screen identifier by
                    // Api.getIdentifier, and isScreenView marks the event as a screen view.
                    EventData data = named("screen", Api.getIdentifier(args[0]));
                    data.isScreenView = true;
                    return data;
                }),
                new Hook(new Event("click")).setOnClick(null, -1, (event, args) -> {
                    EventData data = named("action", Api.getIdentifier(args[0]));
                    data.isUserActive = true;
                    return data;
                }));
    }

    public static List<Hook> watchHooks() {
        // Bound to one method by the two ids above. args[2] is stored through String.valueOf,
        // while args[1] must be a String or the cast throws.
        return Arrays.asList(new Hook(new Event("watch_message")).setOnEnter(BAROMETER, BAROMETER_ON_MESSAGE,
                (event, args) -> {
                    EventData data = named("path", args[2]);
                    data.paramsMap.put("node", ParamValue.stringValue((String) args[1]));
                    return data;
                }));
    }

    public static List<Hook> shopHooks() {
        return Arrays.asList(
                new Hook(new Event("shop_offer")).setOnInAppProductImpression((event, args) -> named("product", Api.getIdentifier(args[0]))),
                new Hook(new Event("purchase")).setOnInAppProductPurchase((event, args) -> {
                    InAppProduct product = (InAppProduct) args[0];
                    EventData data = named("product", product.getProductId());
                    data.isOutcome = true;
                    data.revenueMicros = product.getPriceInMicros();
                    data.revenueCurrency = product.getCurrencyCode();
                    return data;
                }));
    }
}
