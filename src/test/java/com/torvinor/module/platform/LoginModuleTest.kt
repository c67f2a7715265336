/*
 * Drives the login (platform) module through the game's call names and through FrameworkHandler's
 * module queries, judging each callback by its ret code and data. Three tests need particular
 * channel behaviour: each swaps PlatformModule.instance.mTemp for a FakeChannel subclass and
 * restores the saved one in a finally, because the module instance outlives the test. Confirm
 * dialogs are answered by finding the EnsureTwoBtnLayout in the newest showing dialog and clicking
 * one of its buttons. Effects on the server side, such as orders and QR tickets, are read from the
 * test server's state map.
 */
package com.torvinor.module.platform

import android.view.View
import android.widget.TextView
import com.torvinor.SdkTestBase
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.module.platform.data.GameData
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.module.platform.view.EnsureTwoBtnLayout
import com.torvinor.module.platform.view.MainStyleButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class LoginModuleTest : SdkTestBase() {

    /** A channel that does nothing unless a test overrides it. */
    open class FakeChannel : PlatformTemp() {
        override fun init() {}
        override fun login() {}
        override fun logout() {}
        override fun getLogoutType() = 103
        override fun getExitType() = 201
        override fun exit() {}
        override fun pay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?, expand: String?,
                         orderId: String?, currency: String?, foreignSerial: String?, encodeOrder: String?, gameData: GameData?) {}
    }

    private fun sdk() = FrameworkHandler.instance

    /**
     * Awaits and parses the named callback; a missing callback fails the test with its name.
     */
    private fun result(funcName: String): JSONObject = JSONObject(game.await(funcName) ?: error("no $funcName callback"))

    private fun login(): JSONObject {
        game.call("login_login", "")
        // Asserts ret 0, using the whole JSON as the failure message, and returns the result so
        // that callers can read data.open_id.
        return result("login_login").also { assertEquals(it.toString(), 0, it.getInt("ret")) }
    }

    /** The confirm dialog on screen, once it shows. */
    private fun confirmDialog(): View {
        // Waits for a dialog that is showing, then returns the two-button layout inside it; a
        // dialog without one fails the test.
        game.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        return game.find(ShadowDialog.getLatestDialog().window!!.decorView) { it is EnsureTwoBtnLayout }!!
    }

    /** Clicks the right (confirm) or left (cancel) button of the confirm dialog on screen. */
    private fun answerDialog(confirm: Boolean) {
        val layout = confirmDialog()
        // Confirm is the MainStyleButton; cancel is taken as the first other view with a click
        // listener, which skips the plain views in the layout.
        game.find(layout) { if (confirm) it is MainStyleButton else it !is MainStyleButton && it.hasOnClickListeners() }!!.performClick()
    }

    @Test
    fun roleCallsFillTheLoginQueries() {
        game.call("login_create_role", """{"server_id":"s1","server_name":"Asia","role_id":"r9","role_name":"Kay","role_level":1}""")
        game.call("login_enter_game", """{"server_id":"s1","role_id":"r9","role_level":3}""")
        // Create, enter and level up in turn; the level query then reads 4, the last level given.
        game.call("login_level_up", """{"role_level":4}""")
        // An empty server id leaves the region at s1, while s2 below replaces it.
        game.call("login_set_server_id", "")
        game.settle(100, 2000)
        assertEquals("true", sdk().moduleCallReturn("login", "has_login_info"))
        assertEquals("s1", sdk().moduleCallReturn("login", "get_region"))
        assertEquals("r9", sdk().moduleCallReturn("login", "get_role_id"))
        assertEquals("4", sdk().moduleCallReturn("login", "get_level"))
        game.call("login_set_server_id", "s2")
        game.settle(100, 2000)
        assertEquals("s2", sdk().moduleCallReturn("login", "get_region"))
    }

    @Test
    fun priceTierAndProductListComeFromTheServer() {
        game.call("login_get_price_tier", """{"currency":"USD"}""")
        val tiers = result("login_get_price_tier").getJSONObject("data").getJSONArray("tiers")
        val prices = tiers.getJSONObject(0).getJSONArray("t_price")
        // The USD tier must list only its enabled price, 0.99.
        assertEquals("only enabled prices", 1, prices.length())
        assertEquals("0.99", prices.getJSONObject(0).getString("price"))

        game.call("login_get_product_list", """{"currency":"USD"}""")
        // The entry at index 1 of the USD product list is coin_300, shown as $4.99.
        val product = result("login_get_product_list").getJSONArray("data").getJSONObject(1)
        assertEquals("coin_300", product.getString("productIdentifier"))
        assertEquals("$4.99", product.getString("showPrice"))
    }

    @Test
    fun logoutAsksFirstForTheDefaultTypeAndExitIsTheChannels() {
        login()
        // Logout asks first: cancelling answers -1; confirming answers 0 and turns the open id
        // query into an empty string.
        game.call("login_logout", "")
        answerDialog(confirm = false)
        assertEquals(-1, result("login_logout").getInt("ret"))
        game.call("login_logout", "")
        answerDialog(confirm = true)
        assertEquals(0, result("login_logout").getInt("ret"))
        assertEquals("", sdk().moduleCallReturn("login", "get_open_id"))

        // Exit shows no dialog and answers 0.
        game.call("login_exit", "")
        assertEquals(0, result("login_exit").getInt("ret"))
    }

    @Test
    fun loginGivesTheUserAndPayCreatesTheOrder() {
        val user = login().getJSONObject("data")
        // The open_id in the login data must be the one the module reports.
        assertEquals(user.getString("open_id"), sdk().moduleCallReturn("login", "get_open_id"))
        game.call("login_pay", """{"product_id":"coin_60","amount":600,"product_name":"60 Coins","order_id":"g-1"}""")
        // Pay works in the background, so the test waits for an order: key; single then requires
        // exactly one order, carrying the game's order id and the player's open_id.
        game.until { game.server.state.keys.any { it.startsWith("order:") } }
        val order = game.server.state.entries.single { it.key.startsWith("order:") }.value as Map<*, *>
        assertEquals("g-1", order["order_id"])
        assertEquals(user.getString("open_id"), order["open_id"])
    }

    @Test
    fun overseasWillEnterGameFollowsBeforeVerify() {
        game.call("login_set_env", "2")
        val openId = login().getJSONObject("data").getString("open_id")
        game.server.state.remove("minor:$openId") // the server was never told the player's age
        game.call("login_will_enter_game", """{"server_id":"s1","role_id":"r1"}""")
        // With no age stored on the server, entering answers -118 and isEnterGame stays false; the
        // login below stores it, and the same call then answers 0.
        assertEquals(-118, result("login_will_enter_game").getInt("ret"))
        assertEquals(false, SDKData.getInstance().gameData.isEnterGame)
        game.game.callbacks.clear()
        login() // tells the server the player's age
        game.call("login_will_enter_game", """{"server_id":"s1","role_id":"r1"}""")
        assertEquals(0, result("login_will_enter_game").getInt("ret"))
    }

    @Test
    fun antiIndulgenceStopsThePlayAtTheServersWord() {
        game.call("login_set_env", "2")
        System.setProperty("hms.adult", "false") // a minor signs in
        try { login() } finally { System.clearProperty("hms.adult") }
        val channel = PlatformModule.instance.mTemp
        // The replacement channel reports a time of 1000 and data with time 6000.
        PlatformModule.instance.mTemp = object : FakeChannel() {
            override fun getAiTime() = 1000
            override fun getAiData(callback: PlatformSimpleCallback<Map<String, Any?>, Any?>) = callback.onSuccess(mapOf("time" to 6000))
        }
        try {
            game.call("login_will_enter_game", """{"server_id":"s1","role_id":"r1"}""")
            // The minor is refused with -117; moving the clock by 1100 ms, past the 1000 from
            // getAiTime, brings notify_anti_addiction carrying the channel's 6000.
            assertEquals(-117, result("login_will_enter_game").getInt("ret"))
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
            val notice = result("notify_anti_addiction")
            assertEquals(6000, notice.getJSONObject("data").getInt("time"))
        } finally {
            PlatformModule.instance.mTemp = channel
        }
    }

    @Test
    fun userAgreementLoadResultReachesTheChannel() {
        val channel = PlatformModule.instance.mTemp
        var result: Map<String, Any>? = null
        PlatformModule.instance.mTemp = object : FakeChannel() {
            // Records the map that the module hands to the channel.
            override fun getLoadUserAgreementResult(paramMap: Map<String, Any>?) { result = paramMap }
        }
        try {
            // Calls from the agreement module into login's load; the map must keep accept as a
            // Boolean and open_id as given.
            sdk().moduleCall("agreement", "login", "load", """{"open_id":"p1","accept":true}""")
            assertEquals(true, result?.get("accept"))
            assertEquals("p1", result?.get("open_id"))
        } finally {
            PlatformModule.instance.mTemp = channel
        }
    }

    @Test
    fun qrLoginConfirmsTheTicketWithTheAccount() {
        val openId = login().getJSONObject("data").getString("open_id")
        // Scanning asks for confirmation; confirming marks ticket T1 Confirmed on the server and
        // sends the logged-in open_id with it.
        game.call("login_scan_code", "https://user.example/qr_login?app_id=1&ticket=T1")
        answerDialog(confirm = true)
        assertEquals(0, result("login_scan_code").getInt("ret"))
        assertEquals("Confirmed", game.server.state["qr:T1"])
        assertEquals(openId, JSONObject(game.server.state["qr_raw:T1"] as String).getString("open_id"))
        game.game.callbacks.clear()
        // The same ticket again, this time without app_id, answers -106.
        game.call("login_scan_code", "https://user.example/qr_login?ticket=T1")
        assertEquals(-106, result("login_scan_code").getInt("ret"))
    }

    @Test
    fun setLanguageLoadsTheTexts() {
        // A bare language string and a JSON object with a language field are both accepted;
        // get_string then gives that language's text.
        game.call("login_set_language", "zh-cn")
        assertEquals(0, result("login_set_language").getInt("ret"))
        assertEquals("取消", sdk().moduleCallReturn("login", "get_string", "cancel"))
        game.game.callbacks.clear()
        game.call("login_set_language", """{"language":"en"}""")
        assertEquals(0, result("login_set_language").getInt("ret"))
        assertEquals("Cancel", sdk().moduleCallReturn("login", "get_string", "cancel"))
    }

    @Test
    fun otherNamesReachOnlyTheChannelsOwnMethods() {
        // A call name outside the channel's own methods answers -10.
        game.call("login_notify_all", "")
        assertEquals(-10, result("login_notify_all").getInt("ret"))
    }

    @Test
    fun aLanguageWhoseTextsFailKeepsTheOldOne() {
        game.call("login_set_language", """{"language":"fr"}""")
        // French texts fail to load, so ret is non-zero and the texts stay English.
        assertNotEquals(0, result("login_set_language").getInt("ret"))
        assertEquals("Cancel", sdk().moduleCallReturn("login", "get_string", "cancel"))
        login()
        game.call("login_logout", "")
        val cancel = game.find(confirmDialog()) { it is TextView && it.text == "Cancel" } as TextView
        // The confirm dialog must still use the English font file.
        assertEquals("the dialog's font is still en.ttf", true, shadowOf(cancel.typeface).fontDescription.familyName.endsWith("en.ttf"))
    }

    @Test
    fun asteriskNameMasksAccountsButNotNicknames() {
        // Worked examples: 13812345678 keeps 138 and 5678 with four asterisks between; abcdef
        // keeps ab before the domain; abcd becomes a**d; a nickname is unchanged, and null still
        // gives a non-null result.
        assertEquals("138****5678", PlatformTools.getAsteriskName("13812345678", false))
        assertEquals("ab****@mail.com", PlatformTools.getAsteriskName("abcdef@mail.com", false))
        assertEquals("a**d", PlatformTools.getAsteriskName("abcd", false))
        assertEquals("Kay", PlatformTools.getAsteriskName("Kay", true))
        assertNotNull(PlatformTools.getAsteriskName(null, false))
    }
}
