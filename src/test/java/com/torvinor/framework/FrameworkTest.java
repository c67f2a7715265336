/*
 * Checks the framework's routing and server choice from the game's side. Calls are made by name
 * through the running game and answers are read as JSON. H and PlatformModule are then inspected
 * directly for the state that login_set_env leaves. The last test sends one SDK request to a probe
 * route and records the path and original host the server saw.
 */
package com.torvinor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miHoYo.support.http.OkhttpHelper;
import com.miHoYo.support.http.SimpleCallback;
import com.torvinor.SdkTestBase;
import com.torvinor.framework.base.FrameworkHandler;
import com.torvinor.framework.base.H;
import com.torvinor.module.platform.PlatformModule;
import com.torvinor.support.base.BaseInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework as the game meets it: calls by name reach their module, unknown ones answer -10,
 * the env picks the channel and the server, and every SDK request passes ChangeUrlInterceptor.
 */
public class FrameworkTest extends SdkTestBase {

    @Test
    public void callsReachTheirModuleAndUnknownNamesAnswerMinus10() throws Exception {
        // callReturn gives the answer at once; login_has_forum returns "false" in the starting
        // env.
        assertEquals("false", game.callReturn("login_has_forum", ""));

        game.call("login_no_such_thing", "");
        JSONObject noMethod = new JSONObject(game.await("login_no_such_thing"));
        assertEquals(-10, noMethod.getInt("ret"));

        game.call("shop_open", "");
        // An unknown module prefix answers -10, just like an unknown function of a known module.
        assertEquals(-10, new JSONObject(game.await("shop_open")).getInt("ret"));
        // The game's call name login_switch_role resolves to the module method name switchRole.
        assertEquals("switchRole", FrameworkHandler.getInstance().getFuncName("login_switch_role"));
    }

    @Test
    public void envPicksTheChannelAndTheServer() throws Exception {
        // Env 2 selects the OS server: isOS turns on, base becomes BASE_OS, and PlatformModule
        // holds an mTemp. Env 1 switches to BASE_TEST and clears it.
        game.call("login_set_env", "2");
        assertTrue(H.isOS());
        assertEquals(H.BASE_OS, H.base);
        assertNotNull(PlatformModule.instance.getMTemp());

        game.call("login_set_env", "1");
        assertEquals(H.BASE_TEST, H.base);
        assertNull(PlatformModule.instance.getMTemp());
        // After env 1, login_has_forum is no longer answered by a module and gives -10.
        assertEquals(-10, new JSONObject(game.callReturn("login_has_forum", "")).getInt("ret"));
    }

    @Test
    public void sdkRequestsTakeTheGameBizPathAndTheDomainsHost() throws Exception {
        Map<String, String> seen = new HashMap<>();
        game.server.route("combo/granter/probe", req -> {
            seen.put("path", req.getPath());
            // With domain hk4 the request arrives as hk4-sdk.studio.example in X-original-host,
            // and its path gains the /example_game_cn prefix.
            seen.put("host", req.getHeaders().get("X-original-host"));
            return null;
        });
        BaseInfo.instance.setDomain("hk4");
        OkhttpHelper.get(H.base + "combo/granter/probe", null, H.getHeader(), new SimpleCallback<Object>() {
            @Override
            public void onUiSuccess(Object data) {
                seen.put("done", "ok");
            }

            @Override
            public void onUiFailure(int code, String message) {
                seen.put("done", message);
            }
        });
        // Pumps the main looper for up to five seconds, because the callbacks run on the UI
        // thread.
        long end = System.currentTimeMillis() + 5000;
        while (!seen.containsKey("done") && System.currentTimeMillis() < end) {
            game.pump(20);
        }
        assertEquals("ok", seen.get("done"));
        assertEquals("/example_game_cn/combo/granter/probe", seen.get("path"));
        assertEquals("hk4-sdk.studio.example", seen.get("host"));
    }
}
