/*
 * Stand-in of the maker's user agreement SDK (com.miHoYo.sdk.userpermission.UserAgreementSDK).
 * The stand-in has no agreement of its own to put before a player, so load never shows one: each
 * load answers onNotShow, which the SDK takes as acceptance.
 */
package com.miHoYo.sdk.userpermission;

import com.miHoYo.sdk.userpermission.internal.LoadCallback;

public class UserAgreementSDK {

    public static void load(boolean show, String openId, LoadCallback callback) {
        callback.onNotShow();
    }
}
