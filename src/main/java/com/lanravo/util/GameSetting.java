/*
 * Lists named game settings. Each pairs a lookup key with a fallback value kept as a string, so
 * counts, flags and status names such as "5", "false" and "CASH" are all stored as text.
 */
package com.lanravo.util;

public enum GameSetting {
    CASH_ENABLED("cash.enabled", "false"),
    HEARTBEAT_STATUS("heartbeat.status", "CASH"),
    HEARTBEAT_SECONDS("heartbeat.seconds", "5"),
    VERSUS_END_SECONDS("vs.endseconds", "3"),
    VERSUS_MAX_PLAY_AGAIN_Z("vs.z_play_again.max", "0"),
    VERSUS_MAX_PLAY_AGAIN_CASH("vs.play_again.max", "1000000"),
    VERSUS_START_BUTTON_INSTANT("vs.start_button.instant", "false"),
    VERSUS_TICKER_TIME("vs.tickertime", "30"),
    OTA_BASE_PACKAGE_URL("theme.base.url", ""),
    CUSTOM_THEME_URL("theme.custom.url", "");

    private final String key;
    private final String defaultValue;

    GameSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }
}
