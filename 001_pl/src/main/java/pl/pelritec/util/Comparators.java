/*
 * Supplies comparators for sorting displayed values: size strings with K, M or G units, dates
 * given as Date objects or parseable strings, locale-aware text, and certificates. Static factory
 * methods hand out new instances. The two public nested classes each build one java.text.Collator
 * in the constructor and reuse it for every compare call. Their constructors chain down to the
 * three-argument form, so the default locale and PRIMARY strength apply unless the caller passes
 * others.
 */
package pl.pelritec.util;

import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class Comparators {

    public static Comparator<String> getNumberComparator() {
        return new Comparator() {
            // Converts a size text into bytes as a Double. For example, "1,5 KB" is trimmed and
            // loses B to give "1,5 K", then loses K with isKilo set, becomes 1.5 once the comma
            // turns into a dot, and is multiplied by 1024 to give 1536.0. Only uppercase K, M and
            // G count as units; any other leftover text makes the Double constructor throw
            // NumberFormatException.
            private Double parseSize(String value) {
                Double d = 0.0d;
                boolean isKilo = false;
                boolean isMega = false;
                boolean isGiga = false;
                value = value.trim();
                // The B or b suffix is removed first so that the unit letter in forms like "MB"
                // becomes the last character checked below.
                if (value.endsWith("B")) {
                    value = value.replaceAll("B", "").trim();
                }
                if (value.endsWith("b")) {
                    value = value.replaceAll("b", "").trim();
                }
    
                if (value.endsWith("K")) {
                    value = value.replaceAll("K", "").trim();
                    isKilo = true;
                } else if (value.endsWith("M")) {
                    value = value.replaceAll("M", "").trim();
                    isMega = true;
                } else if (value.endsWith("G")) {
                    value = value.replaceAll("G", "").trim();
                    isGiga = true;
                }
                // The comma is accepted as a decimal separator, so "2,5" and "2.5" parse the same.
                d = new Double(value.replace(',', '.'));
                if (isKilo) {
                    d = d * 1024;
                } else if (isMega) {
                    d = d * 1024 * 1024;
                } else if (isGiga) {
                    d = d * 1024 * 1024 * 1024;
                }
                return d;
            }
    
            private int compareSizes(String o1, String o2) {
                return parseSize(o1).compareTo(parseSize(o2));
            }
    
            @Override
            public int compare(Object o1, Object o2) {
                // Arguments are cast to String, so a non-String element throws ClassCastException.
                return compareSizes((String) o1, (String) o2);
    
            }
        };
    }

    public static Comparator<Object> getDateComparator() {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // Two Date objects compare chronologically; in every other case both arguments are
                // cast to String and parsed with the Date(String) constructor, which throws
                // IllegalArgumentException for text it cannot parse.
                if (lhs instanceof Date && rhs instanceof Date) {
                    return ((Date) lhs).compareTo((Date) rhs);
                }
                return new Date((String) lhs).compareTo(new Date((String) rhs));
            }

        };
    }
    
    public static Comparator<String> getStringComparator() {
    	return new StringComparator();
    	
    }
    
    public static Comparator<String> getStringComparator(Locale locale) {
    	return new StringComparator(locale);
    }
    
    public static class StringComparator implements Comparator<String> {

		/**
		 * PRIMARY strength, the default here, ignores case and accent differences, so "a" and "Á"
		 * usually compare equal.
		 */
		private Collator collator;
		
		public StringComparator() {
			this(Locale.getDefault());
		}
		
		public StringComparator(Locale locale) {
			this(locale, Collator.PRIMARY);
		}
		
		public StringComparator(Locale locale, int strength) {
			this.collator = Collator.getInstance(locale);
			collator.setStrength(strength);
		}
		
		@Override
		public int compare(String firstString, String secondString) {
			return collator.compare(firstString, secondString);
		}
    	
    }
    
    public static Comparator<Object> getCertificateSubjectFriendlyNameComparator() {
    	return new CertificateSubjectFriendlyNameAndSerialComparator();
    }

    public static Comparator<Object> getCertificateSubjectFriendlyNameComparator(Locale locale) {
    	return new CertificateSubjectFriendlyNameAndSerialComparator(locale);
    }
    
    public static class CertificateSubjectFriendlyNameAndSerialComparator implements Comparator<Object> {
    	
    	private Collator collator;

    	public CertificateSubjectFriendlyNameAndSerialComparator() {
    		this(Locale.getDefault());
    	}
    	
    	public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale) {
    		this(locale, Collator.PRIMARY);
    	}
    	
    	public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale, int strength) {
    		this.collator = Collator.getInstance(locale);
    		collator.setStrength(strength);
    	}
    	
		@Override
		public int compare(Object firstCertEntry, Object secondCertEntry) {
			// Each argument may be an X509Certificate or a CertificateEntry, whose certificate is
			// unwrapped; anything else throws IllegalArgumentException, and an entry holding no
			// certificate ends in NullPointerException.
			X509Certificate cert1 = null;
			X509Certificate cert2 = null; 
			int compareResult;
			
			if(firstCertEntry instanceof X509Certificate) {
				cert1 = (X509Certificate)firstCertEntry;
			} else if(firstCertEntry instanceof CertificateEntry) {
				cert1 = ((CertificateEntry) firstCertEntry).getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}

			if(secondCertEntry instanceof X509Certificate) {
				cert2 = (X509Certificate)secondCertEntry;
			} else if(secondCertEntry instanceof CertificateEntry) {
				cert2 = ((CertificateEntry) secondCertEntry).getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}
  
			if(cert1 == null || cert2 == null) {
				throw new NullPointerException("Jeden lub oba certyfikaty są null");
			}
			
			// Sorts by the collated subject friendly name first; equal names, such as two
			// certificates of one holder, fall back to ascending serial number so they still get a
			// definite order.
			compareResult = collator.compare(CertificateInfoUtil.getSubjectFriendlyName(cert1), CertificateInfoUtil.getSubjectFriendlyName(cert2));
			
			if(compareResult != 0) {
				return compareResult;
			}
			
			return cert1.getSerialNumber().compareTo(cert2.getSerialNumber());
		}
    	
    }
    
}
