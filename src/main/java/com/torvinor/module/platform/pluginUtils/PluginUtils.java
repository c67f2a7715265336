/*
 * Helper calls shared by the platform plugins: signed login and purchase verification against the
 * server, plus fallbacks for game role details. loginVerify posts signed app and device info with
 * the login JSON, stores the resulting UserData, then makes success depend on the user agreement.
 * iapVerify posts a signed receipt and answers through whichever of two callback styles it was
 * given. The server name, role name and role level getters substitute defaults when GameData lacks
 * a value.
 */
package com.torvinor.module.platform.pluginUtils;

import android.app.Activity;
import android.text.TextUtils;

import com.torvinor.framework.base.H;
import com.torvinor.framework.base.SDKConfig;
import com.torvinor.framework.module.info.InfoModuleHandler;
import com.torvinor.framework.utils.ComboLog;
import com.torvinor.module.platform.PlatformApiServer;
import com.torvinor.module.platform.data.GameData;
import com.torvinor.module.platform.data.SDKData;
import com.torvinor.module.platform.data.UserData;
import com.torvinor.module.platform.utils.PlatformTools;
import com.miHoYo.sdk.userpermission.UserAgreementSDK;
import com.miHoYo.sdk.userpermission.internal.LoadCallback;
import com.miHoYo.support.http.OkhttpHelper;
import com.miHoYo.support.http.SimpleCallback;
import com.miHoYo.support.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PluginUtils {

    public static Activity getActivity() {
        return SDKConfig.Companion.getInstance().getActivity();
    }

    /**
     * The callback fires on the UI thread through SimpleCallback's onUi methods, once the user
     * agreement step ends or the request fails.
     */
    public static void loginVerify(final JSONObject json, final LoginCallback callback) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("app_id", InfoModuleHandler.Companion.getInstance().getAppId());
        paramMap.put("channel_id", InfoModuleHandler.Companion.getInstance().getChannelId());
        paramMap.put("device", InfoModuleHandler.Companion.getInstance().getDeviceId());
        paramMap.put("data", json.toString());
        // The signature covers app_id, channel_id, device and data; sign is added after it is
        // computed, so it is not part of its own input.
        String sign = Tools.signNew(paramMap, InfoModuleHandler.Companion.getInstance().getAppKey());
        paramMap.put("sign", sign);
        OkhttpHelper.post(H.base + "combo/granter/login/v2/login", paramMap, new SimpleCallback<PlatformApiServer.LoginVerifyEntity>() {
            @Override
            public void onUiSuccess(final PlatformApiServer.LoginVerifyEntity entity) {
                if (entity != null) {
                    final UserData userData = entity.toUserData();
                    // The user data is stored before the agreement check runs, whatever that
                    // check's outcome.
                    SDKData.Companion.getInstance().setUserData(userData);

                    // onAccept and onNotShow both report agreement and succeed with the entity;
                    // onRefuse fails with -1; onShow only reports and waits for one of the others.
                    UserAgreementSDK.load(false, entity.getOpenId(), new LoadCallback() {
                        public void onRefuse() {
                            PlatformTools.analysisReport("agreement_refuse");
                            callback.onFailure(-1, "do not accept user agreement,login cancel");
                        }

                        public void onAccept() {
                            PlatformTools.analysisReport("agreement_agree");
                            callback.onSuccess(entity);
                        }

                        public void onShow() {
                            PlatformTools.analysisReport("agreement_show");
                        }

                        public void onNotShow() {
                            PlatformTools.analysisReport("agreement_agree");
                            callback.onSuccess(entity);
                        }
                    });

                } else {
                    // A successful response that parses to null still ends as a failure with code
                    // -1.
                    callback.onFailure(-1, "loginVerifyEntity is null");
                }
            }

            @Override
            public void onUiFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /**
     * Each overload passes null for the other callback style, so exactly one is set.
     */
    public static void iapVerify(final String receipt, final String receiptSign, final IapVerifyCallback callback) {
        iapVerify(receipt, receiptSign, callback, null);
    }

    public static void iapVerify(final String receipt, final String receiptSign, final IapVerifyV2Callback callback) {
        iapVerify(receipt, receiptSign, null, callback);
    }

    /**
     * The legacy callback takes precedence if both are given, and if both are null the result is
     * dropped. The request is signed with Tools.sign over receipt, app_id, client_type 2, device
     * and receipt_sign.
     */
    public static void iapVerify(final String receipt, final String receiptSign, final IapVerifyCallback iapVerifyCallback, final IapVerifyV2Callback iapVerifyV2Callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("receipt", receipt);
        params.put("app_id", InfoModuleHandler.Companion.getInstance().getAppId());
        params.put("client_type", 2);
        params.put("device", InfoModuleHandler.Companion.getInstance().getDeviceId());
        params.put("receipt_sign", receiptSign);
        String sign = Tools.sign(params, InfoModuleHandler.Companion.getInstance().getAppKey());
        params.put("sign", sign);
        // Added after signing, so pay_plat is outside the signature; moving it above the sign call
        // would change the signed value.
        params.put("pay_plat", "huawei");

        OkhttpHelper.post(H.base + "combo/cashier/cashier/verify", params, H.getHeader(), new SimpleCallback<IapVerifyEntity>() {

            @Override
            public void onUiSuccess(IapVerifyEntity iapVerifyEntity) {
                if (iapVerifyCallback != null) {
                    // The legacy callback gets back the receipt it was given, not the response
                    // entity.
                    iapVerifyCallback.onSuccess(receipt);
                } else if (iapVerifyV2Callback != null) {
                    iapVerifyV2Callback.onSuccess(iapVerifyEntity);
                }
            }

            @Override
            public void onUiFailure(int code, String message) {
                ComboLog.e("iap verify receipt failed:" + receipt);
                if (iapVerifyCallback != null) {
                    iapVerifyCallback.onFailed(code, message);
                } else if (iapVerifyV2Callback != null) {
                    iapVerifyV2Callback.onFailed(code, message);
                }
            }
        }, false);
    }

    public static String getServerName(GameData data) {
        // An empty or null server name falls back to "1_region".
        String sn = data.getServerName();
        if (TextUtils.isEmpty(sn)) {
            sn = "1_region";
        }
        return sn;
    }

    public static String getRoleName(GameData data) {
        // An empty role name is built as server name, underscore, role id; for example, no names
        // and role id 7 give "1_region_7".
        String rn = data.getRoleName();
        if (TextUtils.isEmpty(rn)) {
            rn = getServerName(data) + "_" + data.getRoleId();
        }
        return rn;
    }

    public static int getRoleLevel(GameData data) {
        // Returns 1 when the level is empty or fails to parse; for example, "42" gives 42 and
        // "abc" gives 1.
        String rl = data.getRoleLevel();
        if (!TextUtils.isEmpty(rl)) {
            try {
                return Integer.parseInt(rl);
            } catch (Exception e) {
            }
        }
        return 1;
    }

    public interface IapVerifyCallback {
        void onSuccess(String receipt);

        void onFailed(int code, String msg);
    }

    public interface IapVerifyV2Callback {
        void onSuccess(IapVerifyEntity entity);

        void onFailed(int code, String msg);
    }

    public interface LoginCallback {
        void onSuccess(PlatformApiServer.LoginVerifyEntity entity);

        void onFailure(int code, String message);
    }

    /**
     * Parse target for the verify response; only the V2 callback receives it.
     */
    public class IapVerifyEntity {
        public List<String> txids;
    }
}
