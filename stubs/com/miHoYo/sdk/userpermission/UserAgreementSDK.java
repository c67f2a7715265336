/*
 * Stand-in of the maker's user agreement SDK (com.miHoYo.sdk.userpermission.UserAgreementSDK).
 * The stand-in has no agreement of its own to put before a player, so load never shows one: each
 * load answers onNotShow, which the SDK takes as acceptance, and hands that result to the login
 * module ("load").
 */
package com.miHoYo.sdk.userpermission;

import com.miHoYo.sdk.userpermission.internal.LoadCallback;
import com.torvinor.framework.base.FrameworkHandler;

import org.json.JSONObject;

import java.util.Map;

public class UserAgreementSDK {

    public static void load(boolean show, String openId, LoadCallback callback) {
        callback.onNotShow();
        FrameworkHandler.getInstance().moduleCall("agreement", "login", "load",
                new JSONObject(Map.of("open_id", String.valueOf(openId), "show", false, "accept", true)).toString());
    }
}
