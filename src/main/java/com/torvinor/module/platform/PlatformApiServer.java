/*
 * Holds the request and response models for the platform module's server calls, nested in one
 * interface so each is a public static member reached as PlatformApiServer.X. Gson's
 * @SerializedName annotations map JSON keys onto the fields. Several models then convert
 * themselves into the module's own data objects (InitData, UserData) or into a request map.
 * LoginVerifyEntity is the busiest of them: it is filled from the login response, turned into
 * UserData for storage, and flattened by toMap into parameters that merge device info with extra
 * JSON. The price models nest as a list of tiers, each holding a list of per-country prices.
 */
package com.torvinor.module.platform;

import android.text.TextUtils;

import com.torvinor.framework.module.info.InfoModuleHandler;
import com.torvinor.module.platform.data.InitData;
import com.torvinor.module.platform.data.UserData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlatformApiServer {

    /**
     * Startup configuration. toInitData copies protocol, qrEnabled and the guard flag, and turns
     * the log level string into a numeric analysis type.
     */
    class InitEntity {

        private boolean protocol;
        @Expose
        @SerializedName("announce_url")
        private String announceUrl = "";
        @Expose
        @SerializedName("qr_enabled")
        private boolean qrEnabled;
        @Expose
        @SerializedName("log_level")
        private String analysisLogLevel;

        @Expose
        @SerializedName("push_alias_type")
        private int pushAliasType = 1;

        /**
         * The class has an implicit no-argument constructor, so when the response omits this key
         * the initializer value true stays and passes into InitData.
         */
        @Expose
        @SerializedName("disable_ysdk_guard")
        private boolean disableYSDKGuard = true;

        @Expose
        @SerializedName("enable_announce_pic_popup")
        private boolean enableAnnouncePicPopup = false;

        public boolean isProtocol() {
            return protocol;
        }

        public boolean isQrEnabled() {
            return qrEnabled;
        }

        public String getAnnounceUrl() {
            return announceUrl;
        }

        public String getAnalysisLogLevel() {
            return this.analysisLogLevel;
        }

        public int getPushAliasType() {
            return pushAliasType;
        }

        public boolean isEnableAnnouncePicPopup() {
            return enableAnnouncePicPopup;
        }

        /**
         * Builds a new InitData on each call, so changes to the returned object never reach this
         * entity.
         */
        public InitData toInitData() {
            InitData initData = new InitData();
            initData.setProtocol(protocol);
            initData.setQrEnabled(qrEnabled);
            // Starts at 1, which is the result for any level other than "WARNING" (3) or "ERROR"
            // (2), null included. Calling equals on the constant keeps a null level from throwing;
            // for example, "INFO" leaves 1.
            int analysisType = 1;
            if ("WARNING".equals(analysisLogLevel)) {
                analysisType = 3;
            } else if ("ERROR".equals(analysisLogLevel)) {
                analysisType = 2;
            }
            initData.setDisableYSDKGuard(disableYSDKGuard);
            initData.setAnalysisType(analysisType);

            return initData;
        }

    }

    /**
     * Login verification result. The annotated fields come from the response JSON; data has no
     * serialized name and is set through setData.
     */
    class LoginVerifyEntity {
        @Expose
        @SerializedName("combo_id")
        long comboId;
        @Expose
        @SerializedName("open_id")
        String openId;
        @Expose
        @SerializedName("combo_token")
        String comboToken;

        /**
         * Expected to hold a JSON object string; toMap copies each of its top-level keys into the
         * request map.
         */
        String data;

        boolean heartbeat = false;
        @Expose
        @SerializedName("account_type")
        int accountType;

        /**
         * No token is merged, so the map holds only the base fields and the keys from data.
         */
        public Map<String, Object> toMap() {
            return toMap(null);
        }

        /**
         * Puts the base fields first, then the data keys, then the token keys, so a later source
         * overwrites an earlier one on the same key. For example, data {"a":1} with token {"a":2}
         * leaves a=2. The caller always gets a map, never an exception.
         */
        public Map<String, Object> toMap(String msdkToken) {
            Map<String, Object> map = new HashMap<>();
            try {
                map.put("combo_id", comboId);
                map.put("open_id", openId);
                map.put("combo_token", comboToken);

                // Device, channel and app ids are read from the info module singleton on every
                // call rather than stored on the entity.
                map.put("device_id", InfoModuleHandler.Companion.getInstance().getDeviceId());
                map.put("channel_id", InfoModuleHandler.Companion.getInstance().getChannelId());
                map.put("app_id", InfoModuleHandler.Companion.getInstance().getAppId());

                map.put("account_type", accountType);
                // If data is not valid JSON, the outer catch ends the method: the base fields stay
                // in the map, and the token is not merged.
                if (!TextUtils.isEmpty(data)) {
                    JSONObject dataJson = new JSONObject(data);
                    for (Iterator<String> it = dataJson.keys(); it.hasNext(); ) {
                        String key = it.next();
                        map.put(key, dataJson.get(key));
                    }
                }


                if (!TextUtils.isEmpty(msdkToken)) {
                    // A separate catch, so a malformed token drops only the token keys and keeps
                    // the data keys already merged.
                    try {
                        JSONObject tokenJson = new JSONObject(msdkToken);
                        for (Iterator<String> it = tokenJson.keys(); it.hasNext(); ) {
                            String key = it.next();
                            map.put(key, tokenJson.get(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            return map;
        }

        public void setComboId(long comboId) {
            this.comboId = comboId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getOpenId() {
            return openId;
        }

        public void setComboToken(String comboToken) {
            this.comboToken = comboToken;
        }

        public void setData(String data) {
            this.data = data;
        }

        public boolean needHeart() {
            return heartbeat;
        }

        /**
         * Copies fields one to one, with comboToken becoming the token; data passes through as the
         * raw string, not parsed.
         */
        public UserData toUserData() {
            UserData userData = new UserData();
            userData.setComboId(comboId);
            userData.setOpenId(openId);
            userData.setToken(comboToken);

            userData.setData(data);
            userData.setHeartBeat(heartbeat);
            userData.setAccountType(accountType);
            return userData;
        }
    }

    class VersionEntity {
        private int version;

        public VersionEntity(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    class CreateOrderEntity {
        @SerializedName("encode_order")
        private String encodeOrder;
        private String account;
        @Expose
        @SerializedName("order_no")
        private String orderNo;
        private String amount;
        private String currency;
        @Expose
        @SerializedName("foreign_serial")
        private String foreignSerial;

        public String getOrderNo() {
            return orderNo;
        }

        public String getCurrency() {
            return currency;
        }

        public String getAmount() {
            return amount;
        }

        public String getForeignSerial() {
            return foreignSerial;
        }

        public String getEncodeOrder() {
            return encodeOrder;
        }

        public String getAccount() {
            return account;
        }
    }

    class AntiIndulgenceEntity {
        private boolean stop;

        public boolean isStop() {
            return stop;
        }
    }

    /**
     * Flags from the pre-verify response, each read from an is_*_required key.
     */
    class BeforeVerifyEntity {

        @Expose
        @SerializedName("is_heartbeat_required")
        private boolean heartbeat;
        @Expose
        @SerializedName("is_realname_required")
        private boolean realname;
        @Expose
        @SerializedName("is_guardian_required")
        private boolean guardian;


        public boolean isHeartbeat() {
            return heartbeat;
        }

        public boolean isRealname() {
            return realname;
        }

        public boolean isGuardian() {
            return guardian;
        }
    }

    /**
     * Top of the price table: a suggested currency plus tiers, each PriceTierTEntity holding its
     * PriceTierEntity list under the t_price key.
     */
    class PriceTierListEntity {

        @Expose
        @SerializedName("suggest_currency")
        private String suggestCurrency;
        private List<PriceTierTEntity> tiers;

        public String getSuggestCurrency() {
            return suggestCurrency;
        }

        public void setSuggestCurrency(String suggestCurrency) {
            this.suggestCurrency = suggestCurrency;
        }

        public List<PriceTierTEntity> getTiers() {
            return tiers;
        }

        public void setTiers(List<PriceTierTEntity> tiers) {
            this.tiers = tiers;
        }
    }

    class PriceTierTEntity {

        @Expose
        @SerializedName("tier_id")
        private String tierId;

        @Expose
        @SerializedName("t_price")
        private List<PriceTierEntity> tPrice;

        public String getTierId() {
            return tierId;
        }

        public void setTierId(String tierId) {
            this.tierId = tierId;
        }

        public List<PriceTierEntity> gettPrice() {
            return tPrice;
        }

        public void settPrice(List<PriceTierEntity> tPrice) {
            this.tPrice = tPrice;
        }
    }

    /**
     * One price entry. Its keys match the field names, and price stays a String as received.
     */
    class PriceTierEntity {

        private int enable;
        private String country;
        private String currency;
        private String price;
        private String symbol;

        public int getEnable() {
            return enable;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }
    }
}
