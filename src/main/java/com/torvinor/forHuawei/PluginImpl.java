package com.torvinor.forHuawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torvinor.framework.utils.ComboLog;
import com.torvinor.module.platform.CallbackManager;
import com.torvinor.module.platform.PlatformHandler;
import com.torvinor.module.platform.PlatformSimpleCallback;
import com.torvinor.module.platform.PlatformTemp;
import com.torvinor.module.platform.data.GameData;
import com.torvinor.module.platform.data.SDKData;
import com.torvinor.module.platform.pluginUtils.PluginUtils;
import com.torvinor.module.platform.utils.PlatformTools;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.buoy.BuoyClient;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.jos.games.player.PlayerExtraInfo;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.miHoYo.support.utils.ToastUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Huawei channel plugin. It is its own CheckUpdateCallBack, so the update check started in init
 * reports back to onUpdateInfo.
 */
public class PluginImpl extends PlatformTemp implements CheckUpdateCallBack {

    /**
     * Request codes that tell apart the activity results handled in onActivityResult.
     * DEFAULT_VALUE is the fallback for missing int extras.
     */
    private static final int SIGN_IN_INTENT = 100;
    private static final int DEFAULT_VALUE = 200;
    private static final int IS_ENV_READY_VALUE = 300;
    private static final int PAY_VALUE = 400;
    private static final int AGREEMENT_VALUE = 500;
    private Handler mAiHandler;

    @Override
    public void onUpdateInfo(Intent intent) {
        if (intent != null) {
            int status = intent.getIntExtra("status", DEFAULT_VALUE);
            int rtnCode = intent.getIntExtra("failcause", DEFAULT_VALUE);
            String rtnMessage = intent.getStringExtra("failreason");
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");
            // Init is reported only when no upgrade info comes back. When the update dialog is
            // shown, or the intent is null, no init result is sent from here.
            if (info instanceof ApkUpgradeInfo) {
                AppUpdateClient client = JosApps.getAppUpdateClient(PluginUtils.getActivity());
                // 显示检查更新后的版本信息.
                client.showUpdateDialog(PluginUtils.getActivity(), (ApkUpgradeInfo) info, true);
                ComboLog.i("checkUpdatePop success");
            } else {
                mCallback.callInitResult(0, "huawei init successfully");
            }
            ComboLog.i("onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
        }
    }

    @Override
    public void onMarketInstallInfo(Intent intent) {

    }

    @Override
    public void onMarketStoreError(int i) {

    }

    @Override
    public void onUpdateStoreError(int i) {

    }


    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * loading makes that thread-safe.
     */
    private static class PluginHolder {
        private static final PluginImpl INSTANCE = new PluginImpl();
    }

    public static PluginImpl getInstance() {
        return PluginHolder.INSTANCE;
    }

    @Override
    public void appOnCreate(Application app) {
        super.appOnCreate(app);
        // Registers the application with HMS before any other HMS client is created.
        HuaweiMobileServicesUtil.setApplication(app);
    }

    private CallbackManager mCallback;

    @Override
    public void init() {
        // authHuaweiId is set only by a successful sign-in, so it is null here unless login has
        // already finished.
        JosAppsClient appsClient = JosApps.getJosAppsClient(PluginUtils.getActivity(), authHuaweiId);
        appsClient.init();
        // onResume and onPause dereference buoyClient, so init must run before them.
        buoyClient = Games.getBuoyClient(PluginUtils.getActivity());
        checkUpdate();
    }

    private void checkUpdate() {
        AppUpdateClient client = JosApps.getAppUpdateClient(PluginUtils.getActivity());
        client.checkAppUpdate(PluginUtils.getActivity(), this);
    }

    /**
     * Field initializers run before this body even though they are declared below, so data already
     * holds the channel params when cp_id and v4pubkey are read.
     */
    private PluginImpl() {
        mCallback = CallbackManager.Companion.getInstance();
        cpId = data.get("cp_id");
        gamePublicKey = data.get("v4pubkey");
        ComboLog.d("cpid:" + cpId + "| gamePubKey:" + gamePublicKey);
    }

    private String playerId = "";
    private AuthHuaweiId authHuaweiId;
    private Map<String, String> data = SDKData.Companion.getInstance().getChannelParams();
    private String cpId;
    private int index;
    private String gamePublicKey;
    private BuoyClient buoyClient;

    @Override
    public void login() {
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(PluginUtils.getActivity(), authParams);
        // The sign-in result comes back in onActivityResult under SIGN_IN_INTENT.
        PluginUtils.getActivity().startActivityForResult(service.getSignInIntent(), SIGN_IN_INTENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ComboLog.d("onActivityResult:" + requestCode + "|" + resultCode);
        if (SIGN_IN_INTENT == requestCode) {
            //登录授权回调
            handleSignInResult(data);
        } else if (IS_ENV_READY_VALUE == requestCode) {
            // A sign-in left without a result (backed out) or with a non-zero code fails the pay.
            if (data == null || data.getIntExtra("returnCode", DEFAULT_VALUE) != 0) {
                mCallback.callPayResult(-107, "User does not login");
            }
        } else if (requestCode == AGREEMENT_VALUE) {
            // Only a non-zero code reports a pay failure. Zero reports nothing, and the purchase
            // is not retried here.
            int returnCode = IapClientHelper.parseRespCodeFromIntent(data);
            if (returnCode != 0) {
                mCallback.callPayResult(-107, "User does not login or accept the agreement");
            }
        } else if (requestCode == PAY_VALUE) {//pay
            // Pay return codes. 0 verifies and consumes the new purchase. 60051 and -1 re-query
            // owned purchases. 60000 reports a cancel. Any other code reports nothing.
            if (data == null) {
                ComboLog.e("data is null");
            } else {
                PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(PluginUtils.getActivity()).parsePurchaseResultInfoFromIntent(data);
                switch (purchaseResultInfo.getReturnCode()) {
                    case 0:
                        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                        String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();
                        iapVerify(inAppPurchaseData, inAppPurchaseDataSignature, new Callback<ConsumeOwnedPurchaseResult, String>() {
                            @Override
                            public void onSuccess(ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
                                mCallback.callPayResult(0, "iap pay success:" + consumeOwnedPurchaseResult);
                            }

                            @Override
                            public void onFailed(String s) {
                                mCallback.callPayResult(-107, "comsume failed,message:" + s);
                            }
                        });
                        break;
                    case 60051:
                        obtainOwnedPurchases();
                        break;
                    case 60000:
                        mCallback.callPayResult(-108, "pay cancel");
                        break;
                    case -1:
                        obtainOwnedPurchases();
                        break;
                    default:
                        break;
                }
            }
        } else {
            ComboLog.e("unknown requestCode in onActivityResult");
        }
    }

    /**
     * Login chain: sign-in result, then current player, then a GAMEBEGIN transaction id, then
     * player extra info, then server login verification. Failures in the last two steps still
     * reach verification.
     */
    private void handleSignInResult(Intent data) {
        if (null == data) {
            ComboLog.w("signIn intent is null");
            mCallback.callLoginResult(-101, "huawei handleSignInResult but the data is null");
            return;
        }
        ComboLog.d("handle sign in resule :" + data.getExtras());
        Task<AuthHuaweiId> task = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
        task.addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
            @Override
            public void onSuccess(AuthHuaweiId huaweiId) {
                ComboLog.i("sign in success.");
                authHuaweiId = huaweiId;
                currentPlayerInfo(huaweiId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ComboLog.e("parseAuthResultFromIntent failed", e);
                mCallback.callLoginResult(-101, "huawei parseAuthResultFromIntent failed");
            }
        });
    }

    private void currentPlayerInfo(final AuthHuaweiId huaweiId) {
        com.huawei.hms.jos.games.PlayersClient playersClient = Games.getPlayersClient(PluginUtils.getActivity(), huaweiId);
        Task<Player> playerTask = playersClient.getCurrentPlayer();
        playerTask.addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(final Player player) {
                playerId = player.getPlayerId();
                ComboLog.d("onSuccess:" + player.getPlayerId() + "|" + player);
                getTransactionId(false, new Callback<String, Object>() {
                    @Override
                    public void onSuccess(String result) {
                        getHuaWeiAiData(new Callback<PlayerExtraInfo, String>() {
                            @Override
                            public void onSuccess(PlayerExtraInfo playerExtraInfo) {
                                // Duration is scaled by 60, so 90 becomes 5400. getAiData uses the
                                // same scaling.
                                Integer time = playerExtraInfo.getPlayerDuration() * 60;
                                boolean isAdult = playerExtraInfo.getIsAdult();
                                verify(time, isAdult);
                            }

                            @Override
                            public void onFailed(String message) {
                                // If the extra-info lookup fails, verification goes ahead with no
                                // time and the player treated as an adult.
                                verify(null, true);

                            }
                        });
                    }

                    @Override
                    public void onFailed(Object message) {
                        // If no transaction id is obtained, login still verifies, with the same
                        // no-time, adult defaults.
                        verify(null, true);
                    }

                    private void verify(Integer time, boolean isAdult) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("ts", player.getSignTs());
                            json.put("cpId", cpId);
                            ComboLog.d("4.0 huawei  player id :" + player.getPlayerId() + "|" + player);
                            json.put("playerId", player.getPlayerId());
                            json.put("playerLevel", player.getLevel() + "");
                            json.put("playerSSign", player.getPlayerSign());
                            if (null != time) {
                                json.put("time", time);
                            }
                            // is_teenager is always the inverse of isAdult.
                            json.put("is_teenager", !isAdult);
                        } catch (JSONException e) {
                            ComboLog.w(e);
                            mCallback.callLoginResult(-101, "huawei login verify add json error:" + e.getMessage());
                            return;
                        }
                        // Ends the GAMEBEGIN session opened for this login without requiring
                        // enter-game. transactionId keeps its value, since stopHuaWeiAi never
                        // clears it.
                        stopHuaWeiAi(false);
                        PlatformHandler.Companion.getInstance().loginVerify(PluginImpl.this, json);
                    }

                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ApiException failures produce a login result.
                if (e instanceof ApiException) {
                    ComboLog.e("getPlayerInfo failed, status: " + ((ApiException) e).getStatusCode());
                    mCallback.callLoginResult(-101, "getPlayerInfo failed, status: " + ((ApiException) e).getStatusCode());
                }
            }
        });
    }

    @Override
    public void logout() {
        // Resets the getAiData counter so the next session's first call fails again.
        index = 0;
        // This must run before authHuaweiId is cleared, because stopHuaWeiAi returns early without
        // an auth id and the GAMEEND event would never be sent.
        stopHuaWeiAi(true);
        authHuaweiId = null;
        mCallback.callLogoutResult(0, "huawei logout do not impl");
    }

    @Override
    public int getLogoutType() {
        return 102;
    }

    @Override
    public void exit() {
        stopHuaWeiAi(false);
        mCallback.callExitResult(0, "huawei  exit successfully");
    }

    @Override
    public int getExitType() {
        return 201;
    }


    /**
     * Flow: environment check, then purchase intent, then local signature check, then checkout UI,
     * whose result returns under PAY_VALUE. Product name and amount come from encodeOrder, not
     * from the productName and amount parameters.
     */
    @Override
    public void pay(Integer amount, String gameProductId, String productName, String productDesc, String expand, String orderId, String currency, String foreignSerial, String encodeOrder, GameData gameData) {
        isEnvReady(new Callback<Object, Object>() {
            @Override
            public void onSuccess(Object o) {
                IapClient mClient = Iap.getIapClient(PluginUtils.getActivity());
                try {
                    JSONObject json = new JSONObject(encodeOrder);
                    Task<PurchaseIntentResult> task = mClient.createPurchaseIntentWithPrice(
                            IAPSupport.createGetBuyIntentWithPriceReq(
                                    json.optString("extReserved"),
                                    json.optString("productName"),
                                    gameProductId, json.optString("amount")
                            )
                    );
                    task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                        @Override
                        public void onSuccess(PurchaseIntentResult result) {
                            dealPaySuccess(result, PluginUtils.getActivity());
                            ComboLog.d("getBuyIntentWithPrice success");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            dealPayFailed(e);
                            ComboLog.d("getBuyIntentWithPrice failed");
                        }
                    });
                } catch (JSONException e) {
                    ComboLog.w("parse encodeOrder failed", e);
                    mCallback.callPayResult(-107, "parse encodeOrder failed:" + e.getMessage());
                }
            }

            @Override
            public void onFailed(Object o) {

            }
        });
    }

    private void obtainOwnedPurchases() {
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(0);// 指定要查询的商品类型，0表示消耗型商品，1表示非消耗型商品，2表示订阅型商品
        Task<OwnedPurchasesResult> task = Iap.getIapClient(PluginUtils.getActivity()).obtainOwnedPurchases(ownedPurchasesReq);
        // A null result or a null data list ends the pass with nothing done.
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                if (result == null || result.getInAppPurchaseDataList() == null) {
                    return;
                }
                for (int j = 0; j < result.getInAppPurchaseDataList().size(); j++) {
                    String inAppPurchaseData = result.getInAppPurchaseDataList().get(j);
                    // The signature at index j belongs to the purchase data at index j, so both
                    // lists must have the same order and length.
                    String inAppSignature = result.getInAppSignature().get(j);
                    // Each owned purchase is verified and consumed on its own. Outcomes are only
                    // logged, with no pay result.
                    iapVerify(inAppPurchaseData, inAppSignature, new Callback<ConsumeOwnedPurchaseResult, String>() {
                        @Override
                        public void onSuccess(ConsumeOwnedPurchaseResult consumeOwnedPurchaseResult) {
                            ComboLog.i("obtain owned purchases success:" + consumeOwnedPurchaseResult);
                        }

                        @Override
                        public void onFailed(String s) {
                            ComboLog.e("obtain owned purchases failed,verify or consume failed:" + s);
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    apiException.getStatus();
                    apiException.getStatusCode();
                }
            }
        });
    }

    /**
     * On 60050 the sign-in resolution starts and its result comes back under IS_ENV_READY_VALUE.
     * The callback is not invoked on any failure path. Failures that are not IapApiException
     * report nothing.
     */
    private void isEnvReady(Callback<Object, Object> callback) {
        Task<IsEnvReadyResult> task = Iap.getIapClient(PluginUtils.getActivity()).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                ComboLog.i("This area supports iap");
                callback.onSuccess(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // 60050: 未登录华为账号，拉起登录界面; 60054: 该地区不支持IAP
                    if (status.getStatusCode() == 60050) {
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(PluginUtils.getActivity(), IS_ENV_READY_VALUE);
                            } catch (IntentSender.SendIntentException exp) {
                                ComboLog.w("check env ready is error", exp);
                            }
                        }
                    } else if (status.getStatusCode() == 60054) {
                        mCallback.callPayResult(-107, "This area does not support iap");
                    } else {
                        mCallback.callPayResult(-107, "is env ready error,the code is " + status.getStatusCode() + ", and the message is " + status.getStatusMessage());
                    }
                }
            }
        });
    }

    @Override
    public int getAiTime() {
        // 15 * 60 * 1000 = 900000 milliseconds, which is 15 minutes.
        return 15 * 60 * 1000;
    }

    @Override
    public void getAiData(final PlatformSimpleCallback<Map<String, Object>, Object> callback) {
        // The handler is bound to the looper of the first non-main thread that calls in. Success
        // results are delivered only through it, and never when it is still null.
        if (Looper.myLooper() != Looper.getMainLooper() && mAiHandler == null) {
            mAiHandler = new Handler(Looper.myLooper());
        }
        // The first call after construction or logout fails at once and sets index to 1. Real
        // queries start from the second call.
        if (index == 0) {
            callback.onFailed("");
            index = 1;
        } else {
            getHuaWeiAiData(new Callback<PlayerExtraInfo, String>() {
                @Override
                public void onSuccess(PlayerExtraInfo playerExtraInfo) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("time", playerExtraInfo.getPlayerDuration() * 60);
                    if (mAiHandler != null) {
                        mAiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String message) {
                    callback.onFailed(message);
                }
            });
        }
    }

    /**
     * Each missing piece is reported and returns without a pay result, in this order: result, then
     * resolution intent, then payment data or signature.
     */
    private void dealPaySuccess(PurchaseIntentResult result, Activity activity) {
        if (result == null) {
            Map<String, Object> kibanaData = new HashMap<>();
            kibanaData.put("huawei", "user pay success ,but the result is null , please check it by huawei developer");
            PlatformTools.kibanaReport(kibanaData);
            ComboLog.w("dealPaySuccess, result is null");
            return;
        }
        Status status = result.getStatus();
        if (status.getResolution() == null) {
            Map<String, Object> kibanaData = new HashMap<>();
            kibanaData.put("huawei", "user pay success ,but the status.getResolution() is null , please check it by huawei developer");
            PlatformTools.kibanaReport(kibanaData);
            ComboLog.w("intent is null");
            return;
        }
        ComboLog.d("paymentData" + result.getPaymentData());
        ComboLog.d("paymentSignature" + result.getPaymentSignature());

        if (result.getPaymentSignature() == null || result.getPaymentData() == null) {
            Map<String, Object> kibanaData = new HashMap<>();
            kibanaData.put("huawei", "user pay success ,but the paymentData or paymentSignature is null." + result.getPaymentData() + "|" + result.getPaymentSignature());
            PlatformTools.kibanaReport(kibanaData);
            return;
        }

        // The payment data is checked against gamePublicKey locally before the checkout UI is
        // opened. A mismatch ends the pay with -107.
        if (IAPSupport.doCheck(result.getPaymentData(), result.getPaymentSignature(), gamePublicKey)) {
            // 拉起华为的支付界面
            if (status.hasResolution()) {
                try {
                    // The checkout outcome arrives in onActivityResult under PAY_VALUE.
                    status.startResolutionForResult(activity, PAY_VALUE);
                } catch (IntentSender.SendIntentException exp) {
                    ComboLog.e("iap deal success exception", exp);
                }
            }
        } else {
            ComboLog.e("do check failed");
            mCallback.callPayResult(-107, "本地RSA验证失败");
        }
    }

    /**
     * Only IapApiException failures produce a pay result.
     */
    private void dealPayFailed(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            int returnCode = apiException.getStatusCode();
            switch (returnCode) {
                case 60050: // 60050:支持华为支付，但是未登录华为账号
                case 60055:
                    Status status = apiException.getStatus();
                    if (status.hasResolution()) {
                        try {
                            // The break inside the try runs only when the resolution activity
                            // actually starts. If there is no resolution or the launch throws,
                            // control falls through to the -107 report below.
                            status.startResolutionForResult(PluginUtils.getActivity(), AGREEMENT_VALUE);
                            // -116 is reported as soon as the agreement or sign-in screen opens.
                            // The user's answer arrives later in onActivityResult under
                            // AGREEMENT_VALUE.
                            mCallback.callPayResult(-116, "Open user agreement");
                            break;
                        } catch (IntentSender.SendIntentException exp) {
                            ComboLog.e("iap deal failed exception", exp);
                        }
                    }
                    mCallback.callPayResult(-107, "User does not accept the agreement before,open now");
                    break;
                case 60051: //User owned this product
                    // -116 is reported first, then the already-owned product is verified and
                    // consumed through the owned-purchases query.
                    mCallback.callPayResult(-116, "User owned this product,obtain it now");
                    ToastUtils.show(PluginUtils.getActivity(), "您已拥有该商品，正在处理...");
                    obtainOwnedPurchases();

                    break;
                default:
                    ComboLog.e("pay failed:" + e);
                    mCallback.callPayResult(-107, "pay failed." + apiException.getStatus());
                    break;
            }
        }
    }

    private String getHuaweitxid(String inAppPurchaseData) {
        String txid = "";
        try {
            JSONObject json = new JSONObject(inAppPurchaseData);
            txid = json.optString("payOrderId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return txid;
    }

    /**
     * Server verification comes before consumption. Consumption only happens if the returned txids
     * contain this purchase's payOrderId. An unconsumed purchase stays in the owned list, so a
     * later obtainOwnedPurchases pass can retry it.
     */
    private void iapVerify(String inAppPurchaseData, String inAppPurchaseDataSignature, Callback<ConsumeOwnedPurchaseResult, String> callback) {
        PluginUtils.iapVerify(inAppPurchaseData, inAppPurchaseDataSignature, new PluginUtils.IapVerifyV2Callback() {
            @Override
            public void onSuccess(PluginUtils.IapVerifyEntity iapVerifyEntity) {
                if (iapVerifyEntity == null || iapVerifyEntity.txids == null || !iapVerifyEntity.txids.contains(getHuaweitxid(inAppPurchaseData))) {
                    callback.onFailed("callback txids " + (iapVerifyEntity == null ? null : iapVerifyEntity.txids) + " do not contain " + inAppPurchaseData);
                } else {
                    String purchaseToken = "";
                    try {
                        InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                        purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
                    } catch (JSONException e) {
                        ComboLog.e("inAppPurchaseData to get purchaseToken error", e);
                        // This failure goes straight to the pay result, and the callback passed in
                        // is not called on this path.
                        mCallback.callPayResult(-107, "inAppPurchaseData to get purchaseToken error:" + e.getMessage());
                        return;
                    }
                    ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
                    req.setPurchaseToken(purchaseToken); // 从支付结果的InAppPurchaseData字符串中解析出purchaseToken
                    Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(PluginUtils.getActivity()).consumeOwnedPurchase(req);
                    task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                        @Override
                        public void onSuccess(ConsumeOwnedPurchaseResult result) {
                            callback.onSuccess(result);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof IapApiException) {
                                IapApiException apiException = (IapApiException) e;
                                apiException.getStatus();
                                int returnCode = apiException.getStatusCode();
                                callback.onFailed(returnCode + "");
                            } else {
                                callback.onFailed(e.getMessage());
                            }
                        }
                    });
                }
            }


            @Override
            public void onFailed(int code, String message) {
                callback.onFailed("verify failed:code" + code + ",message:" + message);
            }
        });

    }

    /**
     * Two-outcome callback: S on success, F on failure.
     */
    public interface Callback<S, F> {
        void onSuccess(S s);

        void onFailed(F f);
    }


    @Override
    public void onResume() {
        super.onResume();
        // buoyClient is null until init has run.
        buoyClient.showFloatWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        buoyClient.hideFloatWindow();
    }


    @Override
    public void onAppBackground() {
        super.onAppBackground();
        // Ends the session only when the game has been entered.
        stopHuaWeiAi(true);
    }

    @Override
    public void onAppForward() {
        super.onAppForward();
        // Each return to the foreground opens a new GAMEBEGIN session, provided the game has been
        // entered.
        getTransactionId(true, null);
    }

    @Override
    public void onEnterGame(GameData data) {
        super.onEnterGame(data);
        getTransactionId(true, null);
        // Entering the game re-runs the owned-purchases pass so leftover unconsumed purchases are
        // handled. Exceptions thrown while starting it are only logged.
        boolean isEnterGame = SDKData.Companion.getInstance().getGameData().isEnterGame();
        if (isEnterGame) {
            try {
                obtainOwnedPurchases();
            } catch (Exception e) {
                ComboLog.e("onResume exception", e);
            }
        }
    }

    /**
     * Needs both authHuaweiId and transactionId. A missing auth id returns without calling the
     * callback. An empty transaction id reports a failure.
     */
    public void getHuaWeiAiData(final Callback<PlayerExtraInfo, String> callback) {

        ComboLog.d("transactionId:" + transactionId);

        if (null == authHuaweiId) {
            ComboLog.w("get huawei ai data but the auth hua wei id is null");
            return;
        }

        if (TextUtils.isEmpty(transactionId)) {
            ComboLog.w("get huawei ai data but the transaction is empty");
            callback.onFailed("get huawei ai data but the transaction is empty");
            return;
        }

        com.huawei.hms.jos.games.PlayersClient client = Games.getPlayersClient(PluginUtils.getActivity(), authHuaweiId);
        Task<PlayerExtraInfo> task = client.getPlayerExtraInfo(transactionId);
        task.addOnSuccessListener(new OnSuccessListener<PlayerExtraInfo>() {
            @Override
            public void onSuccess(PlayerExtraInfo extra) {
                if (extra != null) {
                    // 获取用户是否为实名认证用户,该标识只取决于玩家是否实名认证，无论是否为未成年人
                    ComboLog.i("IsRealName: " + extra.getIsRealName() + ", IsAdult: " + extra.getIsAdult()
                            + ", PlayerId: " + extra.getPlayerId() + ", PlayerDuration: " + extra.getPlayerDuration());
                    callback.onSuccess(extra);
                } else {
                    ComboLog.i("Player extra info is empty.");
                    callback.onFailed("Player extra info is empty.");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ApiException failures reach the callback.
                if (e instanceof ApiException) {
                    //游戏防沉迷校验失败
                    String result = "rtnCode:" + ((ApiException) e).getStatusCode();
                    ComboLog.w(e);
                    callback.onFailed(result);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the session whether or not the game has been entered.
        stopHuaWeiAi(false);
    }

    /**
     * Set by a successful GAMEBEGIN and cleared only when that response is null or fails with
     * ApiException.
     */
    private String transactionId;

    /**
     * With needEnterGame set, this does nothing before enter-game and does not call the callback.
     * Each start sends GAMEBEGIN with a fresh random id.
     */
    private void getTransactionId(boolean needEnterGame, final Callback<String, Object> callback) {
        if (!SDKData.Companion.getInstance().getGameData().isEnterGame() && needEnterGame) {
            ComboLog.w("start ai but it is not enter game");
            return;
        }

        if (TextUtils.isEmpty(playerId) || authHuaweiId == null) {
            ComboLog.w("get transaction id but the player id or auth huawei id is null");
            if (callback != null) {
                callback.onFailed("get transaction id but the player id or auth huawei id is null");
            }
            return;
        }
        String uid = UUID.randomUUID().toString();
        ComboLog.d("start huawei ai");
        ComboLog.d("get transaction id :" + authHuaweiId);
        com.huawei.hms.jos.games.PlayersClient client = Games.getPlayersClient(PluginUtils.getActivity(), authHuaweiId);
        Task<String> task = client.submitPlayerEvent(playerId, uid, "GAMEBEGIN");

        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String jsonRequest) {
                if (null == jsonRequest) {
                    // Cleared so getHuaWeiAiData and stopHuaWeiAi skip work until a new GAMEBEGIN
                    // succeeds.
                    transactionId = "";
                    if (callback != null) {
                        callback.onFailed("get json request is null");
                    }
                    Map<String, Object> kibanaData = new HashMap<>();
                    kibanaData.put("huawei", "GAMEBEGIN callback success,but the jsonRequest is " + jsonRequest + ", the authHuaweiId is " + authHuaweiId
                            + ", the playerId is " + playerId);
                    PlatformTools.kibanaReport(kibanaData);
                    return;
                }
                try {
                    JSONObject data = new JSONObject(jsonRequest);
                    // getString throws if the key is missing. The catch then returns without
                    // calling the callback and leaves any previous transactionId in place.
                    transactionId = data.getString("transactionId");
                    ComboLog.d("open huawei ai:" + transactionId);
                    Map<String, Object> kibanaData = new HashMap<>();
                    kibanaData.put("huawei", "open huawei transacationId :" + transactionId);
                    PlatformTools.kibanaReport(kibanaData);
                    if (callback != null) {
                        callback.onSuccess(transactionId);
                    }
                } catch (JSONException e) {
                    ComboLog.w("parse jsonArray meet json exception");
                    return;
                }
                ComboLog.w("submitPlayerEvent traceId: " + jsonRequest);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    String result = "rtnCode:" + ((ApiException) e).getStatusCode();
                    transactionId = "";
                    if (callback != null) {
                        callback.onFailed(result);
                    }
                    ComboLog.w(e);
                }
            }
        });
    }


    /**
     * Sends GAMEEND with the same transactionId that GAMEBEGIN returned. It needs playerId,
     * transactionId and authHuaweiId, plus enter-game when isNeedEnterGame is true.
     */
    private void stopHuaWeiAi(boolean isNeedEnterGame) {
        ComboLog.d("stop huawei ai:" + transactionId);
        boolean isEnterGame = SDKData.Companion.getInstance().getGameData().isEnterGame();
        if (!isEnterGame && isNeedEnterGame) {
            ComboLog.w("is not enter game");
            return;
        }

        if (TextUtils.isEmpty(playerId)) {
            ComboLog.w("playerId data is null");
            return;
        }

        if (TextUtils.isEmpty(transactionId)) {
            ComboLog.w("stop huawei ai,and transaction is empty");
            return;
        }
        ComboLog.d("authHuaweiId :" + authHuaweiId);
        if (null == authHuaweiId) {
            ComboLog.w("authHuaweiId is null");
            return;
        }

        Map<String, Object> kibanaData = new HashMap<>();
        kibanaData.put("huawei", "stop translationsId " + transactionId);
        PlatformTools.kibanaReport(kibanaData);

        com.huawei.hms.jos.games.PlayersClient client = Games.getPlayersClient(PluginUtils.getActivity(), authHuaweiId);
        Task<String> task = client.submitPlayerEvent(playerId, transactionId, "GAMEEND");

        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                ComboLog.i("submitPlayerEvent traceId: " + s);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    String result = "rtnCode:" + ((ApiException) e).getStatusCode();
                    ComboLog.w(result);
                }
            }
        });
    }
}
