package pl.pelritec.procertum.crl;

import iaik.x509.extensions.ReasonCode;

/**
 * Certificate status from a CRL check: the X.509 revocation reasons plus UNREVOKED and
 * UNDETERMINED, which no reason code maps to.
 */
public enum CertStatus {
	/**
	 * Nieokreślone
	 */
	unspecified, /**
	 * Wycofanie - sprzeniewierzenie klucza
	 */
	keyCompromise, /**
	 * Wycofanie - sprzeniewierzenie centrum certyfikacji
	 */
	caCompromise, /**
	 * Wycofanie - zmiana przynależności
	 */
	affiliationChanged, /**
	 * Wycofanie - zastąpione nowym certyfikatem
	 */
	superseded, /**
	 * Wycofanie - wstrzymanie działalności
	 */
	cessationOfOperation, /**
	 * Wycofanie - wstrzymanie certyfikatu
	 * 
	 */
	certificateHold, /**
	 * Usunięcie z listy (tylko delta CRL)
	 */
	removeFromCRL, /**
	 * Odwołanie uprawnienia
	 */
	privilegeWithdrawn, /**
	 * Przejęcie jednostki certyfikującej uprawnienia (atribute authority)
	 */
	aACompromise,
	UNREVOKED,
	UNDETERMINED;
	
	/**
	 * A missing reason code extension counts as unspecified revocation.
	 */
	static CertStatus fromReasonCode(ReasonCode rc) {
		if (null == rc)
			return unspecified;

		switch (rc.getReasonCode()) {
		case 0:
			return unspecified;
		case 1:
			return keyCompromise;
		case 2:
			return caCompromise;
		case 3:
			return affiliationChanged;
		case 4:
			return superseded;
		case 5:
			return cessationOfOperation;
		case 6:
			return certificateHold;
		case 8:
			return removeFromCRL;
		case 9:
			return privilegeWithdrawn;
		case 10:
			return aACompromise;
		// Code 7 is unassigned in X.509, so it falls here along with any value above 10 and
		// throws.
		default:
			throw new IllegalArgumentException("Nieprawidłowy kod ReasonCode na liście CRL ("+ rc + ")");
		}
	}
}
