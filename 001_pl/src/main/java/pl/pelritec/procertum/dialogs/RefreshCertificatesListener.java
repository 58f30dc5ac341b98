/*
 * Supplies the current certificate entries on request; it may throw any exception.
 */
package pl.pelritec.procertum.dialogs;

import java.util.Collection;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

public interface RefreshCertificatesListener {
	Collection<CertificateEntry> getCertificates() throws Exception ;
}
