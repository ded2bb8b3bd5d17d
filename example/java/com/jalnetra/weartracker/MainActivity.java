/*
 * Builds its only screen in code: a LinearLayout holding one button, whose click asks the
 * InAppShop singleton to show the shop with the source "main". Activity results come back through
 * onActivityResult, which hands them first to RT.onActivityResult and then to the shop.
 */
package com.jalnetra.weartracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalnetra.marketing.InAppShop;
import com.raldavio.runtime.RT;

/**
 * The example app's one screen: a button that opens the shop.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button openShop = new Button(this);
        openShop.setText(R.string.open_shop);
        openShop.setOnClickListener(view -> InAppShop.getInstance().showShop(this, "main"));
        LinearLayout layout = new LinearLayout(this);
        layout.addView(openShop);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Where instrumentation puts the runtime's call.
        RT.onActivityResult(this, requestCode, resultCode, data);
        // Every result reaches the shop, whatever its request code; any filtering by request code
        // is left to the shop.
        InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);
    }
}
