/*
 * Stand-in of the maker's user agreement callback (com.miHoYo.sdk.userpermission.internal.LoadCallback).
 */
package com.miHoYo.sdk.userpermission.internal;

public interface LoadCallback {
    void onShow();

    void onAccept();

    void onRefuse();

    void onNotShow();
}
