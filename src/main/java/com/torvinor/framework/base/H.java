package com.torvinor.framework.base;

import com.torvinor.framework.module.info.InfoModuleHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK server's base URL and request headers for the current env: env "1" and "3" are dev,
 * "2" and "3" are overseas (OS).
 */
public class H {
    public static final String BASE = "https://api-sdk.studio.example/";
    public static final String BASE_OS = "https://api-sdk-os.studio.example/";
    public static final String BASE_TEST = "https://api-sdk-test.studio.example/";

    public static String base = BASE;

    public static boolean isDev() {
        int env = InfoModuleHandler.Companion.getInstance().getEnv();
        return env == 1 || env == 3;
    }

    public static boolean isOS() {
        int env = InfoModuleHandler.Companion.getInstance().getEnv();
        return env == 2 || env == 3;
    }

    /**
     * Called when the env changes, so base follows it.
     */
    public static void updateBase() {
        base = isDev() ? BASE_TEST : isOS() ? BASE_OS : BASE;
    }

    public static Map<String, String> getHeader() {
        InfoModuleHandler info = InfoModuleHandler.Companion.getInstance();
        Map<String, String> header = new HashMap<>();
        header.put("x-rpc-app_id", String.valueOf(info.getAppId()));
        header.put("x-rpc-channel_id", String.valueOf(info.getChannelId()));
        header.put("x-rpc-device_id", info.getDeviceId());
        header.put("x-rpc-language", info.getLanguage());
        header.put("x-rpc-client_type", "2");
        return header;
    }
}
