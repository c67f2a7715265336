/*
 * Drives the Huawei channel end to end through the game's call names. Each test starts from
 * SdkTestBase's running game, calls login_* functions with JSON params, and reads the JSON
 * callback, checking ret, msg and data. System properties hms.account, hms.adult and hms.key pick
 * the HMS account and signing key for a single test and are put back afterwards. IapClient.setPaid
 * decides whether a checkout succeeds.
 */
package com.torvinor.forHuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.torvinor.SdkTestBase;
import com.torvinor.framework.base.FrameworkHandler;
import com.torvinor.module.platform.view.EnsureTwoBtnLayout;
import com.torvinor.stub.server.HuaweiRoutes;
import com.torvinor.stub.server.LoginRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The Huawei channel as the game drives it: init, login through the HMS stand-in and the server,
 * a minor's play time up to the server's stop, pay (cancelled unless the test pays), logout and exit; and the
 * local RSA check of payment data.
 */
public class HuaweiChannelTest extends SdkTestBase {
    private static final String PAY = "{\"amount\":600,\"product_id\":\"gems_60\",\"product_name\":\"60 gems\",\"order_id\":\"g-1\"}";

    @After
    public void unpaid() {
        // Runs after every test so a paid checkout cannot carry into the next test, leaving cancel
        // as the default.
        IapClient.setPaid(false);
    }

    private JSONObject result(String funcName) throws Exception {
        // Waits for the callback of that name; null means it never came.
        String json = game.await(funcName);
        assertNotNull(funcName + " never answered", json);
        return new JSONObject(json);
    }

    private JSONObject login() throws Exception {
        game.call("login_login", "");
        return result("login_login");
    }

    @Test
    public void initAnswersAfterTheUpdateCheck() throws Exception {
        // No login_init call is made here. The awaited answer is the one from the game's own
        // start-up.
        JSONObject init = result("login_init");
        assertEquals(0, init.getInt("ret"));
        assertEquals("huawei init successfully", init.getString("msg"));
    }

    @Test
    public void loginEndsWithTheUserTheServerGave() throws Exception {
        JSONObject login = login();
        assertEquals(login.toString(), 0, login.getInt("ret"));
        JSONObject user = login.getJSONObject("data");
        assertEquals("hms_player", user.getString("open_id"));
        assertTrue(user.getLong("combo_id") > 0);
        assertFalse(user.getString("combo_token").isEmpty());
    }

    @Test
    public void minorsPlayTimeOnAndroidsClockReachesTheServersStop() throws Exception {
        // The minor account applies to this login only. The finally clears both properties so
        // later logins use the default player, even if this one throws.
        System.setProperty("hms.account", "minor_player");
        System.setProperty("hms.adult", "false");
        try {
            login();
        } finally {
            System.clearProperty("hms.account");
            System.clearProperty("hms.adult");
        }
        game.call("login_enter_game", "{\"server_id\":\"s1\",\"role_id\":\"r1\"}");
        // Advances the clock by up to twelve 15-minute steps, three hours in all, stopping as soon
        // as a notify_anti_addiction callback is recorded.
        for (int i = 0; i < 12 && game.game.callbacks.stream().noneMatch(c -> c[0].equals("notify_anti_addiction")); i++) {
            game.pass(Duration.ofMinutes(15).toMillis()); // one heartbeat of the channel
        }
        JSONObject stop = result("notify_anti_addiction");
        assertEquals("anti indulgence stop", stop.getString("msg"));
        // The reported play time must have reached LoginRoutes.AI_LIMIT_SECONDS, the limit the
        // server enforces.
        assertTrue(stop.toString(), stop.getJSONObject("data").getInt("time") >= LoginRoutes.AI_LIMIT_SECONDS);
    }

    @Test
    public void payIsCancelledByDefault() throws Exception {
        login();
        game.call("login_pay", PAY);
        JSONObject pay = result("login_pay");
        // IapClient is unpaid here, so the checkout ends with the cancel code -108.
        assertEquals(pay.toString(), -108, pay.getInt("ret"));
        assertEquals("pay cancel", pay.getString("msg"));
    }

    /** The pay's environment check starts the sign-in (request 300); backing out of it fails the pay. */
    @Test
    public void signInLeftFromThePaysEnvCheckFailsThePay() throws Exception {
        login();
        // Delivers a cancelled result for request code 300, as if the player backed out of the
        // sign-in. No login_pay call precedes it, so the awaited pay answer can only come from
        // this path.
        FrameworkHandler.getInstance().onActivityResult(300, Activity.RESULT_CANCELED, null);
        JSONObject pay = result("login_pay");
        assertEquals(pay.toString(), -107, pay.getInt("ret"));
    }

    @Test
    public void paidCheckoutIsVerifiedAndConsumed() throws Exception {
        IapClient.setPaid(true);
        login();
        game.call("login_pay", PAY);
        JSONObject pay = result("login_pay");
        assertEquals(pay.toString(), 0, pay.getInt("ret"));
        // A verified pay names its product in msg.
        assertTrue(pay.getString("msg"), pay.getString("msg").contains("gems_60"));
    }

    @Test
    public void purchaseLeftUnverifiedIsConsumedOnEnterGame() throws Exception {
        IapClient.setPaid(true);
        login();
        // The verify route answers with an empty txids list, so the purchase is not confirmed. The
        // pay fails with -107 and the purchase stays owned.
        game.server.route("combo/cashier/cashier/verify", req -> Map.of("txids", List.of()));
        game.call("login_pay", PAY);
        assertEquals(-107, result("login_pay").getInt("ret"));
        assertEquals(1, ownedPurchases());

        // Restores the usual Huawei routes, so the check on entering the game can verify the
        // purchase and consume it.
        HuaweiRoutes.INSTANCE.register(game.server);
        game.call("login_enter_game", "{\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_level\":\"2\"}");
        // Waits until the owned purchase list is empty, which shows the purchase was consumed.
        game.until(() -> ownedPurchases() == 0);
        assertEquals(0, ownedPurchases());
    }

    private int ownedPurchases() {
        // An array so the listener can set the count. -1 is returned if the success listener has
        // not run by the time this method returns.
        int[] count = {-1};
        Iap.getIapClient(game.game).obtainOwnedPurchases(new OwnedPurchasesReq())
                .addOnSuccessListener(owned -> count[0] = owned.getInAppPurchaseDataList().size());
        return count[0];
    }

    @Test
    public void payDataSignedWithAnotherKeyFailsTheLocalCheck() throws Exception {
        // A fresh 2048-bit key pair that the channel's public key does not match. Its private key
        // is written base64-encoded to a temp file and named by hms.key, so the pay data is signed
        // with it.
        java.io.File other = java.io.File.createTempFile("hms", ".key");
        other.deleteOnExit();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.write(other.toPath(), Base64.getEncoder().encode(generator.generateKeyPair().getPrivate().getEncoded()));
        String key = System.getProperty("hms.key");
        System.setProperty("hms.key", other.getPath());
        try {
            login();
            game.call("login_pay", PAY);
            JSONObject pay = result("login_pay");
            assertEquals(pay.toString(), -107, pay.getInt("ret"));
            // msg is the channel's own message for a failed local RSA check.
            assertEquals("本地RSA验证失败", pay.getString("msg"));
        } finally {
            // Puts back the key path that the other tests sign with.
            System.setProperty("hms.key", key);
        }
    }

    @Test
    public void logoutAsksFirstThenTheChannelLogsOut() throws Exception {
        login();
        game.call("login_logout", "");
        // Lets the main looper run so the confirm dialog is shown.
        game.pump(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content holds an EnsureTwoBtnLayout. Invoking its right callback confirms
        // the logout.
        EnsureTwoBtnLayout confirm = (EnsureTwoBtnLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        confirm.getRightCallback().invoke();
        JSONObject logout = result("login_logout");
        assertEquals(0, logout.getInt("ret"));
        // The answer is ret 0 even though msg says the channel does not implement logout.
        assertEquals("huawei logout do not impl", logout.getString("msg"));
    }

    @Test
    public void exitIsTheChannelsOwn() throws Exception {
        game.call("login_exit", "");
        JSONObject exit = result("login_exit");
        assertEquals(0, exit.getInt("ret"));
        assertEquals("huawei  exit successfully", exit.getString("msg"));
    }

    @Test
    public void doCheckAcceptsOnlyTheKeysOwnSignature() throws Exception {
        // Reads the public key that matches the private key at hms.key. Signing the JSON with
        // SHA256withRSA gives the base64 signature that doCheck must accept.
        String publicKey = new String(Files.readAllBytes(Paths.get("stubs/keys/hms_public_key.txt"))).trim();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(new String(Files.readAllBytes(Paths.get(System.getProperty("hms.key")))).trim()))));
        signer.update("{\"productId\":\"gems_60\"}".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(IAPSupport.doCheck("{\"productId\":\"gems_60\"}", sign, publicKey));
        // Changed text, a string that is not a key, and a null key must each make doCheck return
        // false rather than throw.
        assertFalse(IAPSupport.doCheck("{\"productId\":\"gems_600\"}", sign, publicKey));
        assertFalse(IAPSupport.doCheck("{\"productId\":\"gems_60\"}", sign, "not a key"));
        assertFalse(IAPSupport.doCheck("{\"productId\":\"gems_60\"}", sign, null));
    }
}
