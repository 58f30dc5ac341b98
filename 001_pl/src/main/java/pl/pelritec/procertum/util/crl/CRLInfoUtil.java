package pl.pelritec.procertum.util.crl;

import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.List;

public class CRLInfoUtil {                  
    
    /**
     * CRL w formacie X509CRL.  
     * @return tekstowy opis obiektu (wydawca i data wydania)
     */
    public static String getIssuerAndThisUpdate(X509CRL crl) {
	if (null == crl) {
	    return "<null>";
	}
	return "issuer: " + crl.getIssuerX500Principal().toString() + "; thisUpdate: " + crl.getThisUpdate();
    }
    
    
    /**
     * CRL w formacie X509CRL. 
     * @return tekstowy opis obiektu (wydawca, data wydania i nastepna planowana data publikacji)
     */
    
    public static String getIssuerThisUpdateNextUpdate(X509CRL crl) {
	if (null == crl) {
	    return "<null>";
	}
	return  "issuer: " + crl.getIssuerX500Principal().toString() + 
		"; thisUpdate: " + crl.getThisUpdate() + 
		"; nextUpdate: " + crl.getNextUpdate();
    }
    
    /**
     * 
     * @return tekstowy opis listy (wydawca i data wydania dla kazdego)
     */
    
    public static String getIssuerAndThisUpdate(Collection<X509CRL> crl) {
	
	if (null == crl) {
	    return "null";
	}
	
	
	StringBuilder sb = new StringBuilder();
	
	sb.append("[");
	
	boolean first = true;
	for (X509CRL i: crl) {
	    // A separator goes before every element except the first, so one CRL gives "[x]" and an
	    // empty collection gives "[]".
	    if (false == first) {
		sb.append("; ");
	    }
	    
	    // Null elements are printed as "<null>" and do not stop the loop.
	    sb.append(getIssuerAndThisUpdate(i));
	    first = false;
	}
	sb.append("]");
	    	
	return sb.toString();
    }
    
    /**
     * Wypisuje opis dla kilku list
     * @param crls
     * @return tekstowy opis obiektu (wydawca i data wydania)
     */
    
    public static String getIssuerAndThisUpdate(List<Collection<X509CRL>> crls) {
	
	if (null == crls) {
	    // Unlike the single-CRL overloads, which print "<null>", the collection overloads print
	    // plain "null" for a null argument.
	    return "null";
	}
	
	
	StringBuilder sb = new StringBuilder();
	
	sb.append("[");
	
	boolean first = true;
	for (Collection<X509CRL> i: crls) {
	    if (false == first) {
		sb.append("; ");
	    }
	    // Each inner collection is printed with its own brackets, e.g. "[[a; b]; []]".
	    sb.append(getIssuerAndThisUpdate(i));	    	
	    first = false;
	}
	sb.append("]");

	return sb.toString();
    }
    
    
}
