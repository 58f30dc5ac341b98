package pl.pelritec.pki.util;

import iaik.x509.X509ExtensionInitException;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Klasa pomocnicza, udostepniajaca niektore niskopoziomowe operacje na
 * obiektach X509Certificate.
 * 
 */
public class Certs {
	/**
	 * Konstruktor klasy.
	 */
	private Certs() {
	}

	/**
	 * Metoda zwraca wszystkie polisy OID ze wskazanego certyfikatu X509.
	 * 
	 * @param certificate
	 *            certyfikat wskazujacy polisy
	 * @return wektor OIDow polis. Jezeli brak, to zwraca null.
	 */
	public static Vector getPoliciesOID(X509Certificate certificate) {
		// A null certificate is rejected at once instead of being treated as a certificate without
		// policies.
		if (certificate == null) {
			throw new NullPointerException(
					"Certificate can't be null object.");
		}
		// The cast assumes an IAIK certificate; any other X509Certificate implementation throws
		// ClassCastException here.
		iaik.x509.X509Certificate x509Certificate = (iaik.x509.X509Certificate) certificate;
		iaik.x509.V3Extension v3Extension = null;

		/*
		 * Wyszukaj rozszerzenie policies
		 */
		try {
			v3Extension = x509Certificate.getExtension(iaik.x509.extensions.CertificatePolicies.oid);
		} catch (X509ExtensionInitException ex) {
			// An extension that cannot be initialised is reported the same way as a missing one,
			// by returning null.
			return null;
		}

		if ((v3Extension == null)
				|| (v3Extension instanceof iaik.x509.extensions.CertificatePolicies == false)) {
			return null;
		}

		/*
		 * Pobierz liste polis
		 */
		iaik.x509.extensions.CertificatePolicies certificatePolices = (iaik.x509.extensions.CertificatePolicies) v3Extension;
		Vector oids = new Vector();

		/*
		 * Odczytaj z nich OIDy
		 */
		iaik.asn1.structures.PolicyInformation[] policyInformations = certificatePolices
				.getPolicyInformation();
		if (policyInformations == null) {
			return null;
		}

		// Policy identifiers whose ID is null are skipped, so the result can be shorter than the
		// policy array.
		for (int i = 0; i < policyInformations.length; i++) {
			String policyOID = policyInformations[i].getPolicyIdentifier().getID();
			if (policyOID != null) {
				oids.add(policyOID);
			}
		}

		// An empty list is never returned; callers get either at least one OID or null.
		if (oids.size() > 0) {
			return oids;
		}
		return null;
	}
}
