/*
 * Reports how the app was acquired, as a market impression followed by a market click, once per
 * main-process start. For Play Store installs it reads the Play Install Referrer and derives both
 * timestamps from the referrer click and install-begin times relative to the app's install time.
 * For other installers, an unsupported referrer feature or a missing referrer library, it reports
 * only a click from the installer package just before install. The client connection is closed
 * after the first setup result is handled.
 */
package com.raldavio.runtime.integrations;

import android.app.Application;
import android.os.DeadObjectException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.raldavio.api.Market;
import com.raldavio.api.MarketReferrer;
import com.raldavio.api.runtime.RuntimeHolder;
import com.raldavio.runtime.RT;
import com.raldavio.runtime.hooks.HookController;
import com.raldavio.runtime.util.RuntimeLog;

public class InstallReferrer {
    public static void onApplicationCreate() {
        if (RuntimeHolder.get().isMainProcess()) {
            try {
                Application application = RT.getApplication();

                // Any installer other than the Play Store, including none, skips the referrer
                // client.
                if (!"com.android.vending".equals(application.getPackageManager().getInstallerPackageName(application.getPackageName()))) {
                    onUnknownMarketClick();
                } else {
                    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(application).build();
                    referrerClient.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    try {
                                        ReferrerDetails response = referrerClient.getInstallReferrer();
                                        String referrerUrl = response.getInstallReferrer();
                                        // The API returns seconds, so multiplying by 1000 gives
                                        // milliseconds to compare with getInstallTime. A value of
                                        // 0 is treated below as absent.
                                        long clickTime = response.getReferrerClickTimestampSeconds() * 1000;
                                        long installBeginTime = response.getInstallBeginTimestampSeconds() * 1000;

                                        long installTime = RuntimeHolder.get().getInstallTime();

                                        // A timestamp counts only if it is nonzero and strictly
                                        // earlier than the install time; a time at or after
                                        // install is treated like a missing one.
                                        boolean installBeginBeforeInstall = installBeginTime != 0 && (installBeginTime < installTime);
                                        boolean clickBeforeInstall = clickTime != 0 && (clickTime < installTime);

                                        long referrerTime;
                                        long marketClickTime;

                                        // With installTime 10000 ms: click 8000 and begin 9000
                                        // give impression 8000 and click 9000; click 8000 and
                                        // begin 8000 give click 8001. Begin 9000 with no usable
                                        // click gives 8999 and 9000, and neither usable gives 9998
                                        // and 9999. Only click 8000 usable gives 8000 and 8001. In
                                        // every case the impression time is strictly less than the
                                        // click time.
                                        if (installBeginBeforeInstall && clickBeforeInstall) {
                                            referrerTime = clickTime;
                                            marketClickTime = installBeginTime > clickTime ? installBeginTime : (clickTime + 1);
                                        } else if (installBeginBeforeInstall || !clickBeforeInstall) {
                                            if (installBeginBeforeInstall) {
                                                referrerTime = installBeginTime - 1;
                                                marketClickTime = installBeginTime;
                                            } else {
                                                referrerTime = installTime - 2;
                                                marketClickTime = installTime - 1;
                                            }
                                        } else {
                                            referrerTime = clickTime;
                                            marketClickTime = clickTime + 1;
                                        }

                                        Market market = new Market("com.android.vending");
                                        MarketReferrer referrer = new MarketReferrer(market, referrerUrl);

                                        // Reports the impression before the click, and both use
                                        // the same Play Store market.
                                        HookController.onMarketImpression(referrerTime, referrer);
                                        HookController.onMarketClick(marketClickTime, referrer.getMarket());
                                    } catch (DeadObjectException e) {
                                        RuntimeLog.d("InstallReferrer", "Dead object", e);
                                    } catch (Throwable e) {
                                        RuntimeLog.wtf("Runtime Error", e);
                                    }

                                    break;

                                // A Play Store without the referrer API falls back to the same
                                // report as a non-Play install.
                                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                    try {
                                        onUnknownMarketClick();
                                    } catch (Throwable e) {
                                        RuntimeLog.wtf("Runtime Error", e);
                                    }

                                    break;
                            }
                            // Runs after every response code. Codes other than OK and
                            // FEATURE_NOT_SUPPORTED report nothing.
                            referrerClient.endConnection();
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                        }
                    });
                }
            } catch (NoClassDefFoundError e) {
                // NoClassDefFoundError arises when the install referrer library is absent at
                // runtime; the fallback click is still reported.
                RuntimeLog.d("InstallReferrer", "Class not found", e);
                onUnknownMarketClick();
            } catch (Throwable e) {
                RuntimeLog.wtf("Runtime Error", e);
            }
        }
    }

    /**
     * Reports a click one millisecond before the install time. The market is named by the
     * installer package reported for this app, passed as is.
     */
    private static void onUnknownMarketClick() {
        HookController.onMarketClick(RuntimeHolder.get().getInstallTime() - 1, new Market(RT.getApplication().getPackageManager().getInstallerPackageName(RT.getApplication().getPackageName())));
    }
}
