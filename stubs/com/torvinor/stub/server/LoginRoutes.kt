/*
 * Part of the stand-in of the SDK's servers (see StubServer): the requests of the login module.
 */
package com.torvinor.stub.server

import java.util.concurrent.atomic.AtomicLong

/**
 * The login module's requests: init config, language files, price tiers and products, orders,
 * before-verify, anti-indulgence reports and QR login. What the server keeps per player or ticket
 * is in server.state: "minor:<open_id>" (the age flag a channel's login sent, see HuaweiRoutes),
 * "order:<order_no>" (the order's params) and "qr:<ticket>" ("Init", then "Scanned", then
 * "Confirmed"; the confirmed account under "qr_raw:<ticket>").
 */
object LoginRoutes {

    /** Played seconds from which a heartbeat answers stop. */
    const val AI_LIMIT_SECONDS = 5400L

    private val texts = mapOf(
        "en" to mapOf("cancel" to "Cancel", "confirm" to "OK", "logout_notice" to "Log out of this account?",
            "exit_notice" to "Exit the game?", "qr_login_notice" to "Log in on the other device with this account?",
            "no_more_interruptions_today" to "No more today", "combo_notice_auth_key_failed" to "Notice authorization failed"),
        "zh-cn" to mapOf("cancel" to "取消", "confirm" to "确定", "logout_notice" to "确定退出当前账号吗？",
            "exit_notice" to "确定退出游戏吗？", "qr_login_notice" to "确定在另一台设备上登录此账号吗？",
            "no_more_interruptions_today" to "今日不再提示", "combo_notice_auth_key_failed" to "公告鉴权失败")
    )

    /** Price tiers: tier id to (country, currency, price, symbol) rows. */
    private val tiers = mapOf(
        "Tier1" to listOf(listOf("CN", "CNY", "6.00", "¥"), listOf("US", "USD", "0.99", "$")),
        "Tier2" to listOf(listOf("CN", "CNY", "30.00", "¥"), listOf("US", "USD", "4.99", "$"))
    )

    private val products = listOf(
        mapOf("product_id" to "coin_60", "name" to "60 Coins", "price_tier" to "Tier1"),
        mapOf("product_id" to "coin_300", "name" to "300 Coins", "price_tier" to "Tier2")
    )

    private val orderNo = AtomicLong(1000)

    fun register(server: StubServer) {
        server.route("combo/granter/init/config") { req ->
            req.checkSign()
            mapOf("protocol" to true, "qr_enabled" to true, "log_level" to "INFO", "push_alias_type" to 1,
                "disable_ysdk_guard" to true, "enable_announce_pic_popup" to true,
                "announce_url" to "${server.url}/announcement/index.html?auth_appid=announcement&app_id=${req.require("app_id")}")
        }
        for ((lang, strings) in texts) {
            server.route("20190628_5d15ba66cd922-$lang.json") { strings }
        }
        server.route("combo/shopwindow/price/tier") { req ->
            req.checkSign()
            val currency = req.params["currency"]
            mapOf("suggest_currency" to (currency ?: "CNY"), "tiers" to tiers.map { (id, rows) ->
                mapOf("tier_id" to id, "t_price" to rows.map { (country, cur, price, symbol) ->
                    mapOf("country" to country, "currency" to cur, "price" to price, "symbol" to symbol,
                        "enable" to if (currency == null || currency == cur) 1 else 0)
                })
            })
        }
        server.route("combo/shopwindow/product/list") { req ->
            req.checkSign()
            val currency = req.params["currency"] ?: "CNY"
            mapOf("products" to products.map { product ->
                val row = tiers[product["price_tier"]]!!.firstOrNull { it[1] == currency } ?: throw StubServer.Fail(-1, "no price in $currency")
                product + mapOf("country" to row[0], "currency" to row[1], "price" to row[2], "symbol" to row[3])
            })
        }
        server.route("combo/cashier/order/create") { req ->
            req.checkSign()
            val openId = req.require("open_id")
            val productId = req.require("product_id")
            val amount = req.require("amount").toLongOrNull() ?: throw StubServer.Fail(-1, "bad amount")
            val no = "${System.currentTimeMillis()}${orderNo.incrementAndGet()}"
            server.state["order:$no"] = req.params
            mapOf("order_no" to no, "account" to openId, "amount" to amount.toString(), "currency" to (req.params["currency"] ?: "CNY"),
                "foreign_serial" to req.params["order_id"],
                "encode_order" to com.google.gson.Gson().toJson(mapOf("extReserved" to no, "productId" to productId,
                    "productName" to (req.params["product_name"] ?: productId), "amount" to "%d.%02d".format(amount / 100, amount % 100))))
        }
        // From the age flag sent at login: a minor must send heartbeats; an account whose age was never sent
        // must complete its real name. Nothing sent asks for a guardian.
        server.route("combo/guard/before/verify") { req ->
            req.checkSign()
            val openId = req.require("open_id")
            mapOf("is_heartbeat_required" to (server.state["minor:$openId"] == true),
                "is_realname_required" to !server.state.containsKey("minor:$openId"),
                "is_guardian_required" to false)
        }
        server.route("combo/guard/heartbeat/report") { req ->
            req.checkSign()
            req.require("open_id")
            mapOf("stop" to ((req.params["time"]?.toLongOrNull() ?: 0L) >= AI_LIMIT_SECONDS))
        }
        server.route("combo/panda/qrcode/scan") { req ->
            req.checkSign()
            val ticket = req.require("ticket")
            // The code shown on the other device carries a ticket the server issued to that device: a ticket not
            // seen is taken as issued; one already scanned ends -106.
            server.state.putIfAbsent("qr:$ticket", "Init")
            if (!server.state.replace("qr:$ticket", "Init", "Scanned")) throw StubServer.Fail(-106, "ticket used")
            null
        }
        server.route("combo/panda/qrcode/confirm") { req ->
            req.checkSign()
            val ticket = req.require("ticket")
            req.require("open_id")
            if (!server.state.replace("qr:$ticket", "Scanned", "Confirmed")) throw StubServer.Fail(-106, "ticket not scanned")
            server.state["qr_raw:$ticket"] = req.require("raw")
            null
        }
    }
}
