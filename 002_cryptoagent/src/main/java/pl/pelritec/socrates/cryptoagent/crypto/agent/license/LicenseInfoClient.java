/*
 * Asks a remote license service over JAX-RS with RESTEasy which license a domain has, and turns
 * the plain-text reply into a LicenseInfo value.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.ApplicationProperties;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;

public class LicenseInfoClient {
    
    private static final Logger LOG = LoggerFactory.getLogger(LicenseInfoClient.class);

    /**
     * Returns LicenseInfo.NO_LICENSE on any failure, so callers never see an exception; domain and
     * licenseType go into the query string unencoded.
     */
    public LicenseInfo getLicenseInfo(String domain, int licenseType) {
        LicenseInfo noLicense = LicenseInfo.NO_LICENSE;
        // The service URL comes from the license.service.url application property; domain and type
        // are appended as query parameters.
        String licenseServiceUrl = ApplicationProperties.getInstance().getProperty("license.service.url");
    
        Client client = null;
        Response response = null;
        try {
            // URLConnectionEngine makes RESTEasy send the request through the JDK's
            // HttpURLConnection.
            client = new ResteasyClientBuilder().httpEngine(new URLConnectionEngine()).build();
            response = client
                    .target(licenseServiceUrl + "?domain=" + domain + "&type=" + licenseType)
                    .request(MediaType.TEXT_PLAIN)
                    .get();
            String licenseInfo = response.readEntity(String.class);
            // The reply text is converted by LicenseInfo.valueOf; if that throws, the catch below
            // returns NO_LICENSE.
            return LicenseInfo.valueOf(licenseInfo);
        } catch (Exception e) {
            LOG.error("Error while getting license info.", e);
            return noLicense;
    
        } finally {
            // Runs after success and failure alike; response is null-checked because it stays null
            // when the request itself failed.
            client.close();
            if (null != response) {
                response.close();
            }
        }
    }
    
}
