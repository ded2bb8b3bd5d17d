package com.raldavio.runtime.integrations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activities the app starts. SKELETON: body to be written.
 */
public class IntentActions {
    public static void on_startActivity(Context context, Intent intent, Bundle options) {
    }
}
