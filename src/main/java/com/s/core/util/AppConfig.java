package com.s.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * SDK settings, read once from s_config.properties shipped with the SDK.
 */
public final class AppConfig {

    private static AppConfig instance;

    private final ScreenConfig screenConfig = new ScreenConfig();
    private final int themeColor;
    private final String apiUrl;

    private AppConfig() {
        Properties properties = new Properties();
        // Read from the classpath root, so the file must sit at the top level of the resources.
        try (InputStream in = AppConfig.class.getResourceAsStream("/s_config.properties")) {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("s_config.properties 读取失败", e);
        }
        screenConfig.direction = Integer.parseInt(properties.getProperty("direction"));
        // Parsed as a long because eight hex digits above 7fffffff overflow an int: "ff000000" is
        // 4278190080, cast to -16777216.
        themeColor = (int) Long.parseLong(properties.getProperty("theme_color"), 16);
        apiUrl = properties.getProperty("api_url");
    }

    /**
     * If loading throws, instance stays null and the next call reads the file again.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public ScreenConfig getScreenConfig() {
        return screenConfig;
    }

    /**
     * ARGB colour, 0 when unset.
     */
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * Address of the API server; the method name is appended to it.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public static final class ScreenConfig {
        /**
         * 0 for landscape, anything else for portrait.
         */
        public int direction;
    }
}
