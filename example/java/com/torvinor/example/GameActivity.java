/*
 * Hosts the SDK in one activity. onCreate installs a game callback that records each callback into
 * callbacks and prints it, then attaches and initialises the SDK singleton. Every later lifecycle
 * hook, activity result, permission result, saved state, configuration change and back press goes
 * on to that singleton after the platform's own handling.
 */
package com.torvinor.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torvinor.framework.base.FrameworkHandler;
import com.torvinor.framework.base.SDKConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game's activity: it attaches and initialises the SDK, forwards its lifecycle and
 * activity results, and prints every callback the SDK sends it.
 */
public class GameActivity extends Activity {

    /** Each callback as {funcName, json}, in the order they came. */
    public final List<String[]> callbacks = new ArrayList<>();

    /**
     * This is the process-wide singleton, the same object getInstance gives any other caller, so
     * the SDK's state lives there and not in this activity.
     */
    private final FrameworkHandler sdk = FrameworkHandler.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is set before attaching, so any callback the SDK sends while attaching or
        // initialising already lands in callbacks.
        SDKConfig.getInstance().setGameCallback((funcName, json) -> {
            callbacks.add(new String[]{funcName, json});
            System.out.println("callback " + funcName + " " + json);
        });
        sdk.attachBaseContext(this);
        // init must follow attachBaseContext: attaching fills the module table from the config,
        // and init only walks that table, so on its own it would reach no module.
        sdk.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdk.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdk.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sdk.onBackPressed();
    }
}
