/*
 * Exercises the notice module through the game's call names and checks the dialogs it raises using
 * Robolectric's dialog shadow. Most tests first enter a role with login_enter_game, which gives
 * the module the region, uid and level it puts into the notice page URL. They then read the URL
 * that the WebView inside the dialog last loaded and assert on its query parameters.
 * NoticeHandler.instance is shared across tests, so any notice is closed after each one. The red
 * point, pop notice, pop picture, background handling, local asset server and auth key are each
 * checked end to end from the game's side.
 */
package com.torvinor.module.notice

import android.app.Dialog
import android.net.Uri
import android.webkit.WebView
import android.widget.ImageView
import com.torvinor.SdkTestBase
import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.module.notice.view.PicImageView
import com.torvinor.support.localhttp.LocalHttpManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.net.URL

class NoticeModuleTest : SdkTestBase() {

    /** The notice handler outlives each test's activity: its dialogs must not come back in the next test. */
    @After
    fun dropDialogs() {
        NoticeHandler.instance.closeNotice()
    }

    /**
     * Awaits the named callback, fails the test if await gives null, and returns its data field as
     * text; getString turns a boolean into "true" or "false", which is why tests compare with
     * strings.
     */
    private fun data(funcName: String): String = JSONObject(game.await(funcName) ?: error("no $funcName")).getString("data")

    /**
     * Enters the game with the given role JSON and lets the module settle before the test shows
     * anything.
     */
    private fun role(json: String) {
        game.call("login_enter_game", json)
        game.settle(100, 3000)
    }

    /**
     * This can still be a dialog from an earlier step, so later tests wait for it to differ from a
     * saved one before reading it.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Takes the first WebView under the dialog's decor view and parses the URL it last loaded; a
     * dialog with no window or no WebView fails the test here.
     */
    private fun pageUrl(dialog: Dialog): Uri =
        Uri.parse(shadowOf(game.find(dialog.window!!.decorView) { it is WebView } as WebView).lastLoadedUrl)

    /** The notice URL comes from the login module's init. */
    @Test
    fun showNoticeOpensTheInitUrlAndCloseClosesIt() {
        // The role_id is empty but server_id is s1: the URL gets region=s1 but no login_need,
        // unlike the pop notice test, where role r2 gives login_need=2.
        role("""{"server_id":"s1","role_id":""}""")
        game.call("notice_show_notice", "")
        game.settle(100, 2000)
        val dialog = latest() as NoticeDialog
        assertTrue(dialog.isShowing)
        val url = pageUrl(dialog)
        // The query string is cut off so that only the page address on the test server is
        // compared.
        assertEquals("${game.server.url}/announcement/index.html", url.toString().substringBefore("?"))
        assertEquals("s1", url.getQueryParameter("region"))
        assertEquals("example_game_cn", url.getQueryParameter("game_biz"))
        assertEquals("16", url.getQueryParameter("channel_id"))
        assertNull(url.getQueryParameter("login_need"))
        // Kept so that the bridge can still be called on this page after its dialog has gone.
        val page = game.find(dialog.window!!.decorView) { it is WebView } as WebView
        game.call("notice_close_notice", "")
        game.settle(50, 1000)
        assertFalse(dialog.isShowing)
        // Closing must also remove the dialog from the handler's cache, not just hide it.
        assertFalse(NoticeHandler.instance.dialogCache.containsKey(dialog))
        // An answer to the closed page (no longer attached to a window) is dropped.
        NoticeBridge().callback(page, "onDone", 0, "", null)
    }

    @Test
    fun showNoticeWithoutRegionOnlyToasts() {
        role("""{"server_id":"","role_id":""}""")
        // Reset first, so that a dialog from before this call cannot make the null check below
        // fail.
        ShadowDialog.reset()
        game.call("notice_show_notice", "")
        game.settle(100, 2000)
        // An empty server_id gives this toast instead of a dialog.
        assertEquals("Notice authorization failed", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun enterGameBringsRedPointAndPopNoticeOncePerDay() {
        role("""{"server_id":"s1","role_id":"r2","role_level":5}""")
        assertEquals("true", data("notice_notify_notice_red_point"))
        assertEquals("true", data("notice_notify_show_pop_notice"))
        // callReturn gives the call's direct answer as text; the first pop succeeds and opens the
        // page with the role's uid and level.
        assertEquals("true", game.callReturn("notice_show_pop_notice", ""))
        val url = pageUrl(latest())
        assertTrue(latest().isShowing)
        assertEquals("2", url.getQueryParameter("login_need"))
        assertEquals("r2", url.getQueryParameter("uid"))
        assertEquals("5", url.getQueryParameter("level"))
        // A second pop for the same role answers false: the pop notice is given only once.
        assertEquals("false", game.callReturn("notice_show_pop_notice", ""))

        // Clearing the callbacks means the checks below see only what the second entry brings.
        game.game.callbacks.clear()
        role("""{"server_id":"s1","role_id":"r2","role_level":5}""")
        assertEquals("true", data("notice_notify_notice_red_point"))
        // The second entry notifies the red point again, but brings no pop notice callback.
        assertTrue(game.game.callbacks.none { it[0] == "notice_notify_show_pop_notice" })
    }

    /** The pop pictures: the mode 1 one is consumed once shown, the mode 3 one silenced for today. */
    @Test
    fun popImagesShowInTurnThenStayAwayWhenConsumedOrSilenced() {
        role("""{"server_id":"s1","role_id":"r3","role_level":5}""")
        assertEquals("true", data("notice_notify_notice_red_point"))
        assertEquals("true", game.callReturn("notice_show_pop_image", ""))
        // The picture dialog can appear after the call has returned, hence the wait.
        game.until { ShadowDialog.getLatestDialog() is NoticePicDialog }
        val first = latest() as NoticePicDialog
        assertTrue(first.isShowing)
        // The close button is found as the first ImageView that is not a PicImageView; closing the
        // first picture brings up the second.
        game.find(first.window!!.decorView) { it is ImageView && it !is PicImageView }!!.performClick()
        game.until { ShadowDialog.getLatestDialog() != first }
        val second = latest() as NoticePicDialog
        assertNotEquals(first, second)
        assertTrue(second.isShowing)
        // A PicImageView other than the main picture is clicked before closing, and closing then
        // sends the picture close message to the game.
        game.find(second.window!!.decorView) { it is PicImageView && it.id != NoticePicDialog.ID_CONTENT }!!.performClick()
        game.find(second.window!!.decorView) { it is ImageView && it !is PicImageView }!!.performClick()
        assertFalse(second.isShowing)
        assertEquals("uniwebview://notice_pic_close", data("notice_notify_uniwebview"))

        game.game.callbacks.clear()
        // Same role again: there is no red point and no pop image, yet the close message is still
        // sent, as the assertion after the false answer shows.
        role("""{"server_id":"s1","role_id":"r3","role_level":5}""")
        assertEquals("false", data("notice_notify_notice_red_point"))
        assertEquals("false", game.callReturn("notice_show_pop_image", ""))
        assertEquals("uniwebview://notice_pic_close", data("notice_notify_uniwebview"))
    }

    /** The sign-in screen comes and goes first: the game alone is left to go to the background. */
    @Test
    fun startServiceServesAssetsUntilTheAppGoesToBackground() {
        game.call("login_login", "")
        // Awaited so that the sign-in flow has finished before the service starts.
        game.await("login_login")
        game.call("notice_start_service", "")
        game.settle(50, 1000)
        val port = LocalHttpManager.instance.port
        val host = InetAddress.getLoopbackAddress().hostAddress
        val icon = "sdk/image/icon/popimage_close.png"
        // The icon fetched over HTTP from the loopback port must equal, byte for byte, the file in
        // the app's assets.
        assertTrue(URL("http://$host:$port/$icon").readBytes().contentEquals(game.game.assets.open(icon).readBytes()))
        // Pausing and stopping the activity sends the app to the background, which must stop the
        // server.
        game.controller.pause().stop()
        // A socket closed while its thread is in accept() may take connections for a moment more.
        val refused = { runCatching { Socket(host, port).close() }.exceptionOrNull() is ConnectException }
        // Polls until a connect attempt fails with ConnectException, then checks once more after
        // the wait.
        game.until(refused)
        assertTrue(refused())
    }

    /** Backgrounding hides a shown notice and brings it back; a closed one stays closed. */
    @Test
    fun closedNoticeStaysClosedAcrossBackgroundWhileAnOpenOneComesBack() {
        role("""{"server_id":"s1","role_id":""}""")
        game.call("notice_show_notice", "")
        game.until { ShadowDialog.getLatestDialog() is NoticeDialog }
        val dialog = latest()
        // Sending the app to the background hides the shown notice.
        game.controller.pause().stop()
        game.settle(50, 1000)
        assertFalse(dialog.isShowing)
        // Returning to the foreground shows the same dialog object again, not a new one.
        game.controller.restart().resume()
        game.until { dialog.isShowing }
        assertTrue(dialog.isShowing)
        // This notice is closed before it goes to the background, so after a full background and
        // return cycle it must stay hidden.
        game.call("notice_close_notice", "")
        game.controller.pause().stop()
        game.controller.restart().resume()
        game.settle(50, 1000)
        assertFalse(dialog.isShowing)
    }

    /** genAuthKey is signed with the app key; a key is reused for its URL, a refused one leaves the URL as it is. */
    @Test
    fun authKeyJoinsTheNoticeUrlAndIsCached() {
        game.call("login_login", "")
        game.await("login_login")
        role("""{"server_id":"s1","role_id":"r4","role_level":5}""")
        game.call("notice_show_notice", "")
        game.until { ShadowDialog.getLatestDialog() is NoticeDialog }
        val page = "https://notice.studio.example/page?auth_appid=webview&authkey_ver=1"
        val before = ShadowDialog.getLatestDialog()
        // game.js calls the page's openUrl; the new dialog's URL must carry a non-empty authkey
        // and sign_type=2.
        assertTrue(game.js("openUrl", page))
        game.until { ShadowDialog.getLatestDialog() != before }
        val key = pageUrl(latest()).getQueryParameter("authkey")
        assertFalse(key.isNullOrEmpty())
        assertEquals("2", pageUrl(latest()).getQueryParameter("sign_type"))
        val appKey = InfoModuleHandler.instance.appKey
        // With a wrong app key, the same URL must still get the first key, while the p=2 URL opens
        // unchanged; the finally puts the real key back, since InfoModuleHandler is shared with
        // later tests.
        InfoModuleHandler.instance.appKey = "wrong-key"
        try {
            val opened = latest()
            game.js("openUrl", page)
            game.until { ShadowDialog.getLatestDialog() != opened }
            assertEquals(key, pageUrl(latest()).getQueryParameter("authkey"))
            val cached = latest()
            game.js("openUrl", "$page&p=2")
            game.until { ShadowDialog.getLatestDialog() != cached }
            assertEquals("$page&p=2", pageUrl(latest()).toString())
        } finally {
            InfoModuleHandler.instance.appKey = appKey
        }
    }
}
