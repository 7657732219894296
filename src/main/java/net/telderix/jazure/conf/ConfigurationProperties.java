/*
 * Loads the classpath resource /configuration.properties once, when the class is first
 * initialised, into a single shared instance and answers name lookups from it; an IOException
 * while reading becomes an IllegalStateException, so initialising the class fails.
 */
package net.telderix.jazure.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings loaded once from "configuration.properties" at the root of the classpath.
 */
public class ConfigurationProperties {

    private static final ConfigurationProperties instance = new ConfigurationProperties();
    private Properties properties = new Properties();

    private ConfigurationProperties() {
        try {
            InputStream in = ConfigurationProperties.class.getResourceAsStream("/configuration.properties");
            properties.load(in);
            in.close();
        } catch (IOException io) {
            throw new IllegalStateException("configuration.properties cannot be read", io);
        }
    }

    public static ConfigurationProperties getInstance() {
        return instance;
    }

    public String getProperty(String name) {
        // Gives null for a name the file does not define.
        return properties.getProperty(name);
    }
}
