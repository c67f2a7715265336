package com.torvinor.framework.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A module of the SDK: the framework hands it its params, the game's calls by name, calls from
 * other modules and the activity's lifecycle. Every hook does nothing until a module overrides it.
 */
public abstract class BaseModule {

    public void setDevParams(String params) {
    }

    public void attachBaseContext(Context context, String params) {
    }

    public void appOnCreate(Application app) {
    }

    public void init() {
    }

    public void invoke(String funcName, String params) {
    }

    public String invokeReturn(String funcName, String params) {
        return "";
    }

    public void moduleCall(String fromModuleName, String funcName, String params) {
    }

    public String moduleCallReturn(String funcName, String params) {
        return "";
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onBackPressed() {
    }

    public void onAppBackground() {
    }

    public void onAppForward() {
    }
}
