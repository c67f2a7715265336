/*
 * Gathers the string keys and integer codes that the platform module shares. These are map keys
 * for role, pay and product data, result codes for entering the game and for HTTP failures, logout
 * and exit type codes, and the function names passed to PlatformModule calls such as invokeReturn.
 * Every value is a compile-time const grouped in nested objects, so it is inlined where it is
 * used, and code that reads a changed value must be recompiled. Most function names are built by
 * putting MODULE_NAME in front, so "set_env" becomes "login_set_env".
 */
package com.torvinor.module.platform.constants

/**
 * 平台相关常量,如失败码,数据key的定义
 */
object PlatformConst {
    
    /**
     * The role keys are snake_case strings. The three WILL_ENTER_GAME codes below are -117, -118
     * and -119, negative and consecutive.
     */
    object RoleInfo {
        const val SERVER_ID = "server_id"
        const val SERVER_NAME = "server_name"
        const val ROLE_NAME = "role_name"
        const val ROLE_ID = "role_id"
        const val ROLE_LEVEL = "role_level"

        /** OnWillEnterGame will enter game need anti indulgence  */
        const val WILL_ENTER_GAME_NEED_ANTI_INDULGENCE = -117

        /** OnWillEnterGame will enter game need real name  */
        const val WILL_ENTER_GAME_NEED_REAL_NAME = -118

        /** OnWillEnterGame will enter game need guard  */
        const val WILL_ENTER_GAME_NEED_GUARDIAN = -119
    }
    
    /**
     * PRODUCT_ID and PRICE_TIER here hold the same strings as the ProductInfo keys of the same
     * names, so the two groups clash if they are mixed in one map.
     */
    object PayInfo {
        /*** 充值金额  */
        const val AMOUNT = "amount"

        /*** 玩家自定义透传参数  */
        const val EXPEND = "expend"

        /*** 充值面额 默认人民币产品ID  */
        const val PRODUCT_ID = "product_id"

        /*** 充值面额 默认币种金额  */
        const val PRICE_TIER = "price_tier"

        /*** 充值商品名称  */
        const val PRODUCT_NAME = "product_name"

        /*** 充值商品描述  */
        const val PRODUCT_DESC = "product_desc"

        /*** 游戏通知地址  */
        const val NOTIFY_URL = "notify_url"

        /*** 游戏方订单号  */
        const val ORDER_ID = "order_id"

        /**
         * 币种
         */
        const val CURRENCY = "currency"
    }
    
    /**
     * These keys mix snake_case ("tier_id") with camelCase ("currencyCode"). PRICE_TIER and
     * PRICETIER differ only in that style ("price_tier" against "priceTier"), so pick the one the
     * payload uses.
     */
    object ProductInfo {
        const val DATA = "data"
        const val PRICE = "price"
        const val TIERS = "tiers"
        const val TIER_ID = "tier_id"
        const val PRICE_TIER = "price_tier"
        const val PRODUCT_ID = "product_id"
        const val T_PRICE = "t_price"
        const val CURRENCY = "currency"
        const val CURRENCYCODE = "currencyCode"
        const val CURRENCYSYMBOL = "currencySymbol"
        const val COUNTRY = "country"
        const val COUNTRYCODE = "countryCode"
        const val PRICETIER = "priceTier"
        const val SHOW_PRICE = "showPrice"
        const val PRODUCTIDENTIFIER = "productIdentifier"
        const val SYMBOL = "symbol"
    }

    /**
     * Logout codes run from 100 to 104 and exit codes from 200 to 202, so one Int shows which
     * group it belongs to.
     */
    object LogoutInfo {
        /**
         * no login, can't open logout page
         */
        const val LOGOUT_NOT_LOGIN = 100

        /**
         * init success, open logout page
         */
        const val LOGOUT_OPEN_LOGIN = 101

        /**
         * logout have default logic
         */
        const val LOGOUT_TYPE_NO_IMPLEMENT = 102

        /**
         * logout no dialog, close self
         */
        const val LOGOUT_TYPE_NOT_DIALOG = 103

        /**
         * logout have dialog
         */
        const val LOGOUT_TYPE_OPEN_DIALOG = 104
    }

    /**
     * Exit has no not-logged-in code. Its three types match LOGOUT_TYPE_NO_IMPLEMENT, NOT_DIALOG
     * and OPEN_DIALOG, with 200 in place of 102.
     */
    object ExitInfo {
        /**
         * exit have default logic
         */
        const val EXIT_TYPE_NO_IMPLEMENT = 200

        /**
         * exit no dialog, close self
         */
        const val EXIT_TYPE_NOT_DIALOG = 201

        /**
         * exit have dialog
         */
        const val EXIT_TYPE_OPEN_DIALOG = 202
    }

    /**
     * 接口返回码
     */
    object HttpCode {
        /**
         * 登录ai失败返回
         */
        const val LOGIN_AI = -108

        /*** 支付ai失败返回  */
        const val PAY_AI = 122
    }

    /**
     * platform base plugin function name
     */
    object FuncName {
        /**
         * SDK 方法名
         */
        const val MODULE_NAME = "login_"

        // sys
        const val SET_ENV = MODULE_NAME + "set_env"
        /**
         * Each name is MODULE_NAME plus a suffix, for example "login_set_device_id". Since all of
         * them share the prefix, the suffixes must stay unique.
         */
        const val SET_DEVICE_ID = MODULE_NAME + "set_device_id"
        const val SET_SERVER_ID = MODULE_NAME + "set_server_id"
        const val SET_LANGUAGE = MODULE_NAME + "set_language"

        // lifecycle
        const val INIT = MODULE_NAME + "init"
        const val EXIT = MODULE_NAME + "exit"
        const val EXIT_GAME = MODULE_NAME + "exit_game"
        const val LOGIN = MODULE_NAME + "login"
        const val BIND = MODULE_NAME + "bind"
        const val SWITCH_ROLE = MODULE_NAME + "switch_role"
        const val ENTER_GAME = MODULE_NAME + "enter_game"
        const val GUARDIAN = MODULE_NAME + "guardian"
        const val CREATE_ROLE = MODULE_NAME + "create_role"
        const val LEVEL_UP = MODULE_NAME + "level_up"
        /**
         * The suffix here is camelCase, which gives "login_realName", unlike the snake_case names
         * around it.
         */
        const val REALNAME = MODULE_NAME + "realName"
        const val PAY = MODULE_NAME + "pay"
        const val GET_PRODUCT_LIST = MODULE_NAME + "get_product_list"
        const val GET_PRICE_TIER = MODULE_NAME + "get_price_tier"
        const val LOGOUT = MODULE_NAME + "logout"
        /**
         * The prefix is added to the logout names too, which gives "login_logout_without_confirm".
         */
        const val LOGOUT_WITHOUT_CONFIRM = MODULE_NAME + "logout_without_confirm"
        const val WILL_ENTER_GAME = MODULE_NAME + "will_enter_game"

        // other
        const val SCAN_CODE = MODULE_NAME + "scan_code"
        const val HAS_SCAN_FUNC = MODULE_NAME + "has_scan_func"

        const val GET_ACCOUNT_NAME = MODULE_NAME + "get_account_name"
        /**
         * UserData.toDataJSON passes this name to invokeReturn to fill "asterisk_name".
         */
        const val GET_ASTERISK_NAME = MODULE_NAME + "get_asterisk_name"

        const val HAS_FORUM = MODULE_NAME + "has_forum"
        const val OPEN_FORUM = MODULE_NAME + "open_forum"

        const val HAS_USER_CENTER = MODULE_NAME + "has_user_center"
        const val OPEN_USER_CENTER = MODULE_NAME + "open_user_center"

        const val HAS_CUSTOMER_SERVICE = MODULE_NAME + "has_customer_service"
        const val OPEN_CUSTOMER_SERVICE = MODULE_NAME + "open_customer_service"

        /**
         * The five notify_ names carry no MODULE_NAME prefix (for example
         * "notify_anti_addiction"), while NOTIFY_LOGIN and NOTIFY_LOGOUT do
         * ("login_notify_login"). A match based on the prefix would miss the first five.
         */
        const val NOTIFY_ANTI_INDULGENCE = "notify_anti_addiction"
        const val NOTIFY_BIND_ACCOUNT = "notify_bind_account"
        const val NOTIFY_BIND_MOBILE_ACCOUNT = "notify_bind_mobile_account"
        const val NOTIFY_GUEST_BIND_UID = "notify_guest_bind_uid"
        const val NOTIFY_REAL_NAME_ACCOUNT = "notify_real_name_account"
        const val IS_ACCOUNT_REAL_NAME = MODULE_NAME + "is_account_real_name"
        const val IS_ACCOUNT_BIND_MOBILE = MODULE_NAME + "is_account_bind_mobile"
        const val NOTIFY_LOGIN = MODULE_NAME + "notify_login"
        const val NOTIFY_LOGOUT = MODULE_NAME + "notify_logout"
    }
}
