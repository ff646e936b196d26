/*
 * Loads key-value settings once from the asset "development.conf" into a singleton created at
 * class load, and answers host and protocol lookups from them. Each getter falls back to a fixed
 * default when the file could not be opened or the key is missing or blank.
 */
package com.fenlania.internal.config;

import android.text.TextUtils;

import com.fenlania.internal.Services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Development configuration
 */
public final class DevelopmentConfig {

    /**
     * Built eagerly when the class loads, so the application returned by Services.getContext() must already
     * be set by then.
     */
    private final static DevelopmentConfig instance = new DevelopmentConfig();

    /**
     * Stays null when the asset cannot be opened, which sends both getters to their defaults.
     */
    private Properties properties;

    private DevelopmentConfig() {
        try (InputStream inputStream = Services.getInstance().getContext().getAssets().open("development.conf")) {
            properties = new Properties();
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static DevelopmentConfig getInstance() {
        return instance;
    }

    public String getHost() {
        if (properties != null) {
            String value = properties.getProperty("host");
            // A missing key (null) and a blank entry such as "host=" are treated alike, so both
            // yield the default.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "www.survey-host.example";
    }

    public String getProtocol() {
        if (properties != null) {
            String value = properties.getProperty("protocol");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "https";
    }
}
