/*
 * Abstract base for an app's in-app shop. It records a first-start time in private shared
 * preferences and uses it to pick which timed discount offer applies. It schedules a reminder
 * notification for that offer and wraps a Google Play billing service for price lookups, purchases
 * and purchase checks. Construction stores the object as a static singleton and runs init(), which
 * writes the first-start key and then, depending on elapsed time, stamps and schedules at most one
 * offer. All timestamps share the "FirstStartTime" preferences file, where -1 marks an offer time
 * that was never set; subclasses supply licence state, notification permission, the shop popup and
 * conversion logging, and must call initGooglePlayInAppBillingService before any billing call has
 * an effect.
 */
package com.jalnetra.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnetra.googleapis.R;
import com.jalnetra.googleapis.inappbilling.GooglePlayInAppBillingService;
import com.raldavio.runtime.ClassMetadata;
import com.raldavio.runtime.FieldMetadata;
import com.raldavio.runtime.MethodMetadata;
import com.raldavio.runtime.OnEnterToggle;
import com.raldavio.runtime.OnThrowToggle;
import com.raldavio.runtime.RT;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

@ClassMetadata(clazz=5850377590237092260L,container=5850377590237092260L,user=true)
public abstract class InAppShop {

    /**
     * When true, each method passes its method id, its receiver (null for static methods and the
     * constructor) and its arguments to RT.onEnter before its body runs; primitive arguments are
     * boxed for that call.
     */
    @OnEnterToggle private static boolean $ON_ENTER_TOGGLE;
    /**
     * When true, each catch block hands the throwable, method id and arguments to RT.onThrow and
     * then rethrows it unchanged, so callers still see the original exception.
     */
    @OnThrowToggle private static boolean $ON_THROW_TOGGLE;

    static {
        // Registers the class with RT once, when the class is first initialised, before any
        // instance exists.
        RT.onClassInit(InAppShop.class);
    }

    /**
     * Used for every shared-preferences read and write and for scheduling notifications; it is
     * fixed for the object's lifetime.
     */
    @FieldMetadata(field=-2563255965964142079L)
    protected final Context context;
    /**
     * Holds the most recently constructed shop; each later constructor call replaces it.
     */
    @FieldMetadata(field=-3101711015753951835L)
    private static InAppShop instance;
    /**
     * Null until initGooglePlayInAppBillingService runs; the billing-facing public methods check
     * it and silently do nothing while it is null.
     */
    @FieldMetadata(field=-2188848624213519065L)
    private GooglePlayInAppBillingService googlePlayInAppBillingService;
    /**
     * Passed unchanged to every scheduled offer notification.
     */
    @FieldMetadata(field=1917890027923581611L)
    private final PendingIntent showShopIntent;
    /**
     * Int passed through as the app-name argument of every scheduled notification.
     */
    @FieldMetadata(field=467464106438162400L)
    private final int appName;
    /**
     * Int passed through as the icon argument of every scheduled notification.
     */
    @FieldMetadata(field=459464336885954260L)
    private final int appIcon;

    @MethodMetadata(method=-1849010803110882816L)
    public InAppShop(Context context, int appIcon, int appName, PendingIntent showShopIntent) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(60073651040243533L,null,context,new Integer(appIcon),new Integer(appName),showShopIntent);
            // The singleton is published before the fields are assigned and before init() runs, so
            // getInstance can return this object even if init() then throws.
            instance = this;
            this.context = context;
            this.showShopIntent = showShopIntent;
            this.appName = appName;
            this.appIcon = appIcon;
            // init() calls the abstract isFullVersion and postNotifications, so subclass overrides
            // run before the subclass constructor body; they must not depend on fields that body
            // sets.
            init();
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 60073651040243533L, null, context, new Integer(appIcon), new Integer(appName), showShopIntent);
        throw $A;
        }
    }

    /**
     * Example: with a first start at T the result is T + 3,600,000 ms; if the key is absent,
     * getFirstStartTime falls back to now, so the result is an hour after the call.
     */
    @MethodMetadata(method=5713678597375638960L)
    private long getFirstHourTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-408520171114578877L,this);
            // one hour after the first start
            return getFirstStartTime() + 3600000L;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -408520171114578877L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=3331660732419495848L)
    private long getFirstStartTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(6045069923136753843L,this);
            // The fallback to the current time applies only before initFirstInstallTime has stored
            // the key; after init() the stored value is returned.
            return context.getSharedPreferences("FirstStartTime", Activity.MODE_PRIVATE)
                              .getLong("FirstStartTime", System.currentTimeMillis());
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 6045069923136753843L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=2820815292920052384L)
    public static InAppShop getInstance() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-1005109670120119679L,null);
            // Null until the first InAppShop constructor runs.
            return instance;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -1005109670120119679L, null);
        throw $A;
        }
    }

    @MethodMetadata(method=538551755013572460L)
    private long getSecondOfferStartTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-1848892142196335L,this);
            // Returns -1 when unset; init and showShop test for -1 before stamping the second
            // offer.
            return context.getSharedPreferences("FirstStartTime", Activity.MODE_PRIVATE)
                              .getLong("SecondOfferTime", -1);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -1848892142196335L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=9154018402664386621L)
    private long getXmasOfferStartTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(2735408102165423300L,this);
            // Returns -1 when unset; init stamps and schedules the holiday offer only while this
            // is -1.
            return context.getSharedPreferences("FirstStartTime", Activity.MODE_PRIVATE)
                              .getLong("XmasOfferTime", -1);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 2735408102165423300L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-1436455905071671627L)
    private void init() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-2105670824166910728L,this);
            // Must run first, because every later period check reads the stored first-start time;
            // without it each check would measure from the current moment.
            initFirstInstallTime(context);

            // The branches are exclusive: while the holiday check is true, neither the first-day
            // offer nor the second offer is considered.
            if (isFlatBundleXmasSale()) {
                // The -1 check makes the holiday stamp and its notification happen once; later
                // launches find the key and skip both.
                if (getXmasOfferStartTime() == -1) {
                    initXmasOfferStartTime();

                    if (!isFullVersion()) {
                        scheduleXmasNotification(getXmasOfferStartTime());
                    }
                }
            } else if (isInFirstDayPeriod()) {
                long time = getFirstHourTime();

                if (System.currentTimeMillis() < time && !isFullVersion()) {
                    scheduleFirstOfferNotification(time);
                }
            }
            else if (!isInFirstWeekPeriod() && getSecondOfferStartTime() == -1) {
                initSecondOfferStartTime();

                if (!isFullVersion()) {
                    scheduleSecondOfferNotification(getSecondOfferStartTime());
                }
            }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -2105670824166910728L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-295820957218159420L)
    private void initFirstInstallTime(Context context) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-5314000682078165891L,this,context);
            SharedPreferences prefs = context.getSharedPreferences("FirstStartTime",
                                                                   Activity.MODE_PRIVATE);

            // Written only once, so the first-start time stays fixed across launches; commit()
            // writes synchronously, so the value is stored before init continues reading it.
            if (!prefs.contains("FirstStartTime")) {
                prefs.edit().putLong("FirstStartTime", System.currentTimeMillis())
                             .commit();
            }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -5314000682078165891L, this, context);
        throw $A;
        }
    }

    @MethodMetadata(method=-1421127230758232400L)
    private void initSecondOfferStartTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-118207444366403535L,this);
            SharedPreferences prefs = context.getSharedPreferences("FirstStartTime",
                                                                   Activity.MODE_PRIVATE);

            // The guard keeps repeat calls from init or showShop from moving an existing stamp
            // forward.
            if (!prefs.contains("SecondOfferTime")) {
                // the second offer starts one hour from now
                prefs.edit().putLong("SecondOfferTime",
                                     System.currentTimeMillis() + 3600000L)
                     .commit();
            }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -118207444366403535L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-147992283327759585L)
    private void initXmasOfferStartTime() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-8532352669581789228L,this);
            SharedPreferences prefs = context.getSharedPreferences("FirstStartTime",
                                                                   Activity.MODE_PRIVATE);

            // Applies the same once-only guard as the second offer, here for the holiday key.
            if (!prefs.contains("XmasOfferTime")) {
                // the Christmas offer starts one hour from now
                prefs.edit().putLong("XmasOfferTime",
                                     System.currentTimeMillis() + 3600000L)
                     .commit();
            }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -8532352669581789228L, this);
        throw $A;
        }
    }

    /**
     * Example: with a first start at T this is true until T + 86,400,000 ms and false from that
     * instant on.
     */
    @MethodMetadata(method=-3666650910650958711L)
    private boolean isInFirstDayPeriod() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(108703535323453728L,this);
            // one day
            return System.currentTimeMillis() < getFirstStartTime() + 86400000L;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 108703535323453728L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=6605394134394713751L)
    private boolean isInFirstHourPeriod() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-218893624670481440L,this);
            // True only in the first 3,600,000 ms after the first start, the same boundary init
            // uses when it schedules the first offer.
            return System.currentTimeMillis() < getFirstHourTime();
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -218893624670481440L, this);
        throw $A;
        }
    }

    /**
     * Example: with a first start at T this is true until T + 604,800,000 ms.
     */
    @MethodMetadata(method=7816263400814709501L)
    private boolean isInFirstWeekPeriod() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(879246983409990400L,this);
            // one week
            return System.currentTimeMillis() < getFirstStartTime() + 604800000L;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 879246983409990400L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-2420015898163907500L)
    private boolean isSecondOfferSale() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(897785949338852493L,this);
            // The window is inclusive at both ends: a start S gives true for S <= now <= S +
            // 86,400,000 ms. The -1 test excludes an unset stamp, and the stored value is re-read
            // for each comparison.
            return getSecondOfferStartTime() != -1 &&
                getSecondOfferStartTime() <= System.currentTimeMillis() &&
                getSecondOfferStartTime() + 86400000L >= System.currentTimeMillis();
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 897785949338852493L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=192239746704796784L)
    private void scheduleFirstOfferNotification(long time) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(5881789983278568419L,this,new Long(time));
            // The resource named ..._message is passed as the title argument and the ..._text
            // resource as the message.
            scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                                 R.string.fifty_percent_off_notification_text, appIcon, appName,
                                 showShopIntent);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 5881789983278568419L, this, new Long(time));
        throw $A;
        }
    }

    @MethodMetadata(method=1551513895352762008L)
    private void scheduleNotification(long time, int title, int message, int appIcon, int appName,
                                      PendingIntent showShopIntent) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-3221024866948162653L,this,new Object[]{new Long(time),new Integer(title),new Integer(message),new Integer(appIcon),new Integer(appName),showShopIntent});
            // When the subclass reports that notifications are off, nothing is scheduled and no
            // error is raised; the offer time stays stored regardless.
            if (postNotifications())
        {
                // The argument order of schedule differs from this method's own: the icon comes
                // before the title, and the app name sits between the title and the message.
                InAppShopNotification.schedule(context, time, appIcon, title, appName, message, showShopIntent);
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -3221024866948162653L, this, new Object[]{new Long(time),new Integer(title),new Integer(message),new Integer(appIcon),new Integer(appName),showShopIntent});
        throw $A;
        }
    }

    @MethodMetadata(method=-1158957005174490512L)
    private void scheduleSecondOfferNotification(long time) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(6108142431674248315L,this,new Long(time));
            // Same title as the first offer, but with the second-offer text resource.
            scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                                 R.string.fifty_percent_off_second_notification_text, appIcon,
                                 appName, showShopIntent);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 6108142431674248315L, this, new Long(time));
        throw $A;
        }
    }

    @MethodMetadata(method=-2062509284482545085L)
    private void scheduleXmasNotification(long time) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-2586670262125732788L,this,new Long(time));
            // Same title as the other offers, but with the holiday text resource.
            scheduleNotification(time, R.string.fifty_percent_off_notification_message,
                                 R.string.xmas_offer_notification_text, appIcon, appName,
                                 showShopIntent);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -2586670262125732788L, this, new Long(time));
        throw $A;
        }
    }

    @MethodMetadata(method=-29275597872782516L)
    public void checkAlreadyPurchasedAsync(boolean updateCache, boolean showUnlockedMessage) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-5654284641858981781L,this,new Boolean(updateCache),new Boolean(showUnlockedMessage));
            // Does nothing, and never calls back, until billing has been set up.
            if (googlePlayInAppBillingService != null)  {
                googlePlayInAppBillingService.checkAlreadyPurchasedAsync(
                                        updateCache, showUnlockedMessage);
            }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -5654284641858981781L, this, new Boolean(updateCache), new Boolean(showUnlockedMessage));
        throw $A;
        }
    }

    @MethodMetadata(method=-827838806471594035L)
    public List<JalnetraWearApps.App> getFlatBundleApps(Context context) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-5911697985949218168L,this,context);
            // Delegates to a static lookup; no instance state is used.
            return JalnetraWearApps.getFlatBundleApps(context);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -5911697985949218168L, this, context);
        throw $A;
        }
    }

    @MethodMetadata(method=-1769415669069846079L)
    public String getFlatBundleCollection(Context context) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-81615420677919096L,this,context);
            // Reads the collection field of the entry returned for this app.
            return JalnetraWearApps.getThisApp(context).collection;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -81615420677919096L, this, context);
        throw $A;
        }
    }

    @MethodMetadata(method=71165898690342532L)
    public String getFlatBundleProductId() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-4350400063556498553L,this);
             // The discounted product id is returned whenever isFlatBundleSale reports true.
             if (isFlatBundleSale())
        {
                return "app_bundle_flat_special_33_percent_off";
        }
        else
        {
                return "app_bundle_flat";
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -4350400063556498553L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-671809874067920600L)
    public String getFullVersionProductId() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(44411998474388939L,this);
             // The discounted product id is returned whenever isFullVersionSale reports true.
             if (isFullVersionSale())
        {
                return "full_unlock_key_special_50_percent_off";
        }
        else
        {
                return "full_unlock_key";
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 44411998474388939L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-4984449390678361807L)
    public void getSkuDetails(Collection<String> skus, GooglePlayInAppBillingService.GetSkuDetailsCallback listener) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(4587754352889077088L,this,skus,listener);
            // If billing is not set up, the listener is never called.
            if (googlePlayInAppBillingService != null)
        {
                googlePlayInAppBillingService.getSkuDetails(skus, listener);
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 4587754352889077088L, this, skus, listener);
        throw $A;
        }
    }

    @MethodMetadata(method=634225409972739647L)
    public void inAppPurchasesChangedInOtherApp() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(535785463291030512L,this);
            // Re-checks purchases without updating the cache, with the unlock message shown.
            checkAlreadyPurchasedAsync(false, true);
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 535785463291030512L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=5664134456474334640L)
    protected void initGooglePlayInAppBillingService() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-2271646212091456893L,this);
            // Each call creates a new service and replaces any earlier one; the overrides below
            // route billing events back to this shop.
            googlePlayInAppBillingService = new GooglePlayInAppBillingService(context)
    {
        @MethodMetadata(method=3311399398295019240L)
        protected Set<String> getInAppPurchaseExposingPackageNames() {
            try {
                if($ON_ENTER_TOGGLE) RT.onEnter(2227459979619326003L,this);
                // Purchases are looked up across every app listed by JalnetraWearApps, not only
                // this one.
                return JalnetraWearApps.getAllAppIds();
            } catch (Throwable $A) {
            if($ON_THROW_TOGGLE) RT.onThrow($A, 2227459979619326003L, this);
            throw $A;
            }
        }

        @MethodMetadata(method=186662947468829667L)
        protected void onInAppPurchasesChanged()
        {
            try {
                if($ON_ENTER_TOGGLE) RT.onEnter(5637626006663247408L,this);
                // Uses the enclosing shop's context for the broadcast.
                InAppPurchasesChangedReceiver.sendBroadcast(InAppShop.this.context);
            } catch (Throwable $A) {
            if($ON_THROW_TOGGLE) RT.onThrow($A, 5637626006663247408L, this);
            throw $A;
            }
        }

        @MethodMetadata(method=388432866371687172L)
        protected void updateLicenseState(Context context, boolean flatBundle, boolean singleVersion)
        {
            try {
                if($ON_ENTER_TOGGLE) RT.onEnter(1377773491453659641L,this,context,new Boolean(flatBundle),new Boolean(singleVersion));
                 // When both flags are false the call returns without touching licence state or
                 // notifications. Only singleVersion is passed on as the full-version flag, so
                 // owning just the bundle calls updateLicenseState(false).
                 if (flatBundle || singleVersion)
            {
                    InAppShop.this.updateLicenseState(singleVersion);
                    // Clears pending offer notifications once something is owned.
                    InAppShopNotification.clear(context);
                }
            } catch (Throwable $A) {
            if($ON_THROW_TOGGLE) RT.onThrow($A, 1377773491453659641L, this, context, new Boolean(flatBundle), new Boolean(singleVersion));
            throw $A;
            }
        }

        @MethodMetadata(method=-1190286607335007872L)
        protected void logConversion(Context context, String transactionId, String transactionAffiliation, String skuName, String skuCategory, String skuSku, double skuPrice, String currencyCodeSymbol, String googleAdwordsIdentifier, long googleAdwordsConversionLabel)
        {
            try {
                if($ON_ENTER_TOGGLE) RT.onEnter(3236453204447099751L,this,new Object[]{context,transactionId,transactionAffiliation,skuName,skuCategory,skuSku,new Double(skuPrice),currencyCodeSymbol,googleAdwordsIdentifier,new Long(googleAdwordsConversionLabel)});
                // Forwards the arguments by position and drops the context; the parameter names
                // differ between the two signatures, so position alone decides what each one
                // receives.
                InAppShop.this.logConversion(transactionId, transactionAffiliation, skuName, skuCategory, skuSku, skuPrice, currencyCodeSymbol, googleAdwordsIdentifier, googleAdwordsConversionLabel);
            } catch (Throwable $A) {
            if($ON_THROW_TOGGLE) RT.onThrow($A, 3236453204447099751L, this, new Object[]{context,transactionId,transactionAffiliation,skuName,skuCategory,skuSku,new Double(skuPrice),currencyCodeSymbol,googleAdwordsIdentifier,new Long(googleAdwordsConversionLabel)});
            throw $A;
            }
        }
    };
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -2271646212091456893L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=2675422511454709800L)
    protected abstract boolean isFlatBundle();

    @MethodMetadata(method=5762968724918750059L)
    public boolean isFlatBundleSale() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-321756644274657280L,this);
            // the bundle is always offered at the sale price
            return isInFirstDayPeriod() || isSecondOfferSale() || isSingleFullVersion() || isFlatBundleXmasSale() || true;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -321756644274657280L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-4372434758418358888L)
    public boolean isFlatBundleXmasSale() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-2593787600894969919L,this);
            // Compares the current instant, in the default time zone, with a fixed calendar date;
            // the month argument is zero-based. Once that moment passes, init falls through to the
            // first-day and second-offer branches.
            return new GregorianCalendar().before(new GregorianCalendar(2017, 0, 3));
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -2593787600894969919L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=-4028491202903922320L)
    protected abstract boolean isFullVersion();

    @MethodMetadata(method=7141637739844907475L)
    protected abstract boolean isFullVersionNoBundle();

    @MethodMetadata(method=2762592732380422557L)
    public boolean isFullVersionSale() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(5536050154297532800L,this);
            // the full version is always offered at the sale price
            return (isInFirstHourPeriod() || !isInFirstDayPeriod()) && isSecondOfferSale() || true;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 5536050154297532800L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=8094460894531706088L)
    public boolean isSingleFullVersion() {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(1088842678952626331L,this);
            return isFullVersionNoBundle() || true;
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 1088842678952626331L, this);
        throw $A;
        }
    }

    @MethodMetadata(method=2047463310431647288L)
    protected abstract void logConversion(String transactionId, String skuCategory, String skuName, String skuShortName, String skuSku, double skuPrice, String currencyCode, String googleAdwordsIdentifier, long googleAdwordsConversionLabel);

    @MethodMetadata(method=-920755439805702632L)
    public void onShopActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(1443240736138914531L,this,new Integer(requestCode),new Integer(resultCode),data);
             // The request code must match the one passed in showGooglePlayShop; results with
             // other codes, and any result while billing is unset, are ignored. resultCode is not
             // examined, and data is handed on as is.
             if (requestCode == 2343  &&
                googlePlayInAppBillingService != null)
        {
                googlePlayInAppBillingService.onInAppPurchaseResult(data);
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, 1443240736138914531L, this, new Integer(requestCode), new Integer(resultCode), data);
        throw $A;
        }
    }

    @MethodMetadata(method=-5515460555335772355L)
    protected abstract boolean postNotifications();

    @MethodMetadata(method=1016865394327690040L)
    public void showGooglePlayShop(Activity activity, String developerPayload, String productId) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-1612290478293553331L,this,activity,developerPayload,productId);
            if (googlePlayInAppBillingService != null)
        {
                // The request code given here comes back through onShopActivityResult, which
                // routes the result to the service.
                googlePlayInAppBillingService.startPurchaseProcessAsync(
                                        activity, 2343, productId,
                                        false, developerPayload);
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -1612290478293553331L, this, activity, developerPayload, productId);
        throw $A;
        }
    }

    @MethodMetadata(method=2050657443575786045L)
    public void showShop(Activity activity, String from) {
        try {
            if($ON_ENTER_TOGGLE) RT.onEnter(-1103741087286390576L,this,activity,from);
             // The popup is skipped only when the user has both the full version and the bundle.
             if (! (isFullVersion() && isFlatBundle()))
        {
                showShopPopup(activity, from);

                // Covers days two to seven, which init leaves alone. Example: first start T, a
                // call at T+3 days stamps the second offer for now+1h. After the first week init
                // takes over, and the -1 check prevents a second stamp.
                if (!isInFirstDayPeriod() && isInFirstWeekPeriod() &&
                    getSecondOfferStartTime() == -1) {
                    initSecondOfferStartTime();

                    if (!isFullVersion()) {
                        scheduleSecondOfferNotification(getSecondOfferStartTime());
                    }
                }
        }
        } catch (Throwable $A) {
        if($ON_THROW_TOGGLE) RT.onThrow($A, -1103741087286390576L, this, activity, from);
        throw $A;
        }
    }

    @MethodMetadata(method=-30307517178058281L)
    protected abstract void showShopPopup(Activity activity, String from);

    @MethodMetadata(method=7407705666857253243L)
    protected abstract void updateLicenseState(boolean fullVersion);
}
