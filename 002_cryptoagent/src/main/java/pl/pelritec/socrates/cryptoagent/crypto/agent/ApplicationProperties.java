/*
 * Loads application.properties from the classpath once, on the first getInstance call, and answers
 * key lookups from that single shared Properties object.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationProperties {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationProperties.class);

    private static final String PROPERTIES_FILE = "application.properties";

    private static ApplicationProperties INSTANCE = null;

    private static Properties properties;

    protected ApplicationProperties() {
        try {
            properties = new Properties();
            properties.load(getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE));
        } catch (IOException e) {
            // After a read error the error is only logged; properties keeps whatever was read,
            // possibly nothing, so lookups for missing keys return null.
            LOG.error("Could not load application.properties", e);
        }

    }

    /**
     * Synchronized so that concurrent first calls construct only one instance.
     */
    public static synchronized ApplicationProperties getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ApplicationProperties();
        }
        return INSTANCE;
    }


    public String getProperty(final String name) {
        return properties.getProperty(name);
    }

}
