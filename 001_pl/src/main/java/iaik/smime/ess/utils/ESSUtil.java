package iaik.smime.ess.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility class.
 */
public class ESSUtil {

    /**
     * Used for debug output.
     */
    private static boolean debugMode = false;

    static {
        debugMode = DebugCMS.getDebugMode() && ESSUtil.debugMode;
    }

    /**
     * Make this class not instantiatable.
     */ 
    private ESSUtil() {
    }

    /**
     * Compare two GeneralName object.
     *
     * @param name the one GeneralName to compare.
     * @param name2 the other GeneralName object to compare.
     * @return true if the compared GeneralName objects are equal, false else (also if their types differ).
     * @throws NullPointerException if at least one of the passed names are null.
     * @throws IllegalArgumentException if the type of the passed names is unsupported.
     */
    public static boolean compareGeneralName(GeneralName name, GeneralName name2)
        throws NullPointerException, IllegalArgumentException {

        // Both names must be non-null; a null on either side ends in the NullPointerException
        // below instead of a false result.
        if ((name != null) && (name2 != null)) {
            int type = name.getType();
            // Names of different types are never equal, even if their contents would print the
            // same.
            if (type != name2.getType()) {
                return false;
            }

            boolean equal = false;

            Object genName = name.getName();
            Object genName2 = name2.getName();

            // Each branch casts the name object to what its type holds; an unlisted type throws
            // IllegalArgumentException instead of returning false.
            switch (type) {
            case GeneralName.otherName:
            case GeneralName.x400Address:
            case GeneralName.ediPartyName:
                // compare DER encoded objects
                equal = CryptoUtils.equalsBlock(DerCoder.encode((ASN1Object) genName),
                    DerCoder.encode((ASN1Object) genName2));
                break;
            // Both addresses are reduced to the part inside angle brackets before comparing, so
            // "Name <user@host>" equals "user@host". The comparison is case-sensitive.
            case GeneralName.rfc822Name: // string type
                // parse addresses
                String address = ESSUtil.parseAddress((String) genName); 
                String address2 = ESSUtil.parseAddress((String) genName2); 
                // This loop body runs exactly once because of the break.
                do {
                    equal = address.equals(address2);
                    break;
                } while (true);
                break;
            // These types rely on the name objects' own equals, so the result is only as strict as
            // that method.
            case GeneralName.dNSName:
            case GeneralName.directoryName:
            case GeneralName.uniformResourceIdentifier:
            case GeneralName.iPAddress:
            case GeneralName.registeredID:
                // compare the name objects themselves
                equal = genName.equals(genName2);
                break;
            default:
                throw new IllegalArgumentException("GeneralName: type " + type
                    + " not implemented yet!");
            }
            return equal;
        }

        throw new NullPointerException("Cannot compare null names!");
    }

    /**
     * Compare two GeneralNames objects.
     *
     * @param names the one GeneralNames object to compare.
     * @param names2 the other GeneralNames object to compare.
     * @return true if the compared GeneralNames objects are equal, false else.
     * @throws NullPointerException if at least one of the passed objects is null.
     */
    public static boolean compareGeneralNames(GeneralNames names, GeneralNames names2) {
        // Names are compared pairwise in order, so the same names in a different order are not
        // equal.
        if ((names != null) && (names2 != null)) {
            Enumeration e = names.getNames();
            Enumeration e2 = names2.getNames();
            while (e.hasMoreElements()) {
            	// If the second list is shorter, the names are unequal.
            	if (!e2.hasMoreElements()) {
            		return false;
            	}
                Object name = e.nextElement();
                if (!name.equals(e2.nextElement())) {
                	return false;
                }
            }
            // If the second list is longer, the names are unequal.
            return !e2.hasMoreElements();
        }

        throw new NullPointerException("Cannot compare null names!");
    }

    /**
     * If the given Certificate is already an iaik.x509.X509Certificate, the
     * given Certificate is casted, else an X509Certificate is created using the
     * DER encoding of the given certificate.  
     * 
     * @param cert the Certificate which has to be converted.
     * @return an X509Certificate obtained from the given certificate.
     * @throws CertificateException if the generation of the certificate failed.
     */
    public static X509Certificate convertCertificate(Certificate cert)
        throws CertificateException {
        // A null certificate gives a null result, not an exception.
        X509Certificate crt = null;

        if (cert != null) {
            // if already X509Certificate, cast it
            if (cert instanceof X509Certificate) {
                // An instance that is already an X509Certificate is returned as the same object,
                // so changes to one show up in the other.
                crt = (X509Certificate) cert;
            } else {
                // create X509Certificate using the encoded value of the given certficate
                crt = new X509Certificate(cert.getEncoded());
            }
        }

        return crt;
    }

    /**
     * Takes the encoded value of the given certificate and creates a new
     * X509Certificate using the specified provider.
     * 
     * @param cert the Certificate which has to be converted.
     * @param provider equals the provider which shall be used to create the new
     *            certificate.
     * @return an X509Certificate obtained from the given certificate and the given provider.
     * @throws CertificateException if the generation of the certificate failed.
     * @throws NoSuchProviderException if the specified provider does not exist.
     */
    public static java.security.cert.X509Certificate convertCertificate(Certificate cert, String provider)
        throws CertificateException, NoSuchProviderException {

        java.security.cert.X509Certificate crt = null;

        // A null certificate gives null. Otherwise the certificate is always re-parsed by the
        // named provider, even if it is already an X509Certificate.
        if (cert != null) {
            // get CertificateFactory using the specified provider name
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509",
                provider);
            // create byte array input stream of the encoded certificate
            ByteArrayInputStream bis = new ByteArrayInputStream(cert.getEncoded());
            // generate the certificate
            crt = (java.security.cert.X509Certificate) certificateFactory.generateCertificate(bis);
        }

        return crt;
    }

    /**
     * Gets iaik.x509.X509Certificates for certificates in the given certificate
     * chain.
     * @see #convertCertificate(Certificate) convertCertificate.
     * 
     * @param cc the certificate chain which has to be converted.
     * @return an array with X509Certificate obtained from the specified
     *         certificates.
     * @throws CertificateException if the generation of the certificate failed.
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] cc)
        throws CertificateException {

        X509Certificate[] convertedCC = null;

        // Both a null and an empty chain give null, never an empty array.
        if ((cc != null) && (cc.length > 0)) {
            convertedCC = new X509Certificate[cc.length];
            for (int i = 0; i < cc.length; i++) {
                // A null element becomes a null entry, because convertCertificate maps null to
                // null.
                convertedCC[i] = ESSUtil.convertCertificate(cc[i]);
            }
        }

        return convertedCC;
    }

    /**
     * Takes the encoded value of each certificate of the given certificate chain
     * and creates a new X509Certificate using the specified provider.
     * @see #convertCertificate(Certificate, String) convertCertificate.
     * 
     * @param cc the certificate chain which has to be converted.
     * @param provider equals the provider which shall be used to create the new
     *            certificates.
     * @return an array with X509Certificate obtained from the specified
     *         certificates using the give provider.
     * @throws CertificateException if the generation of the certificate failed.
     * @throws NoSuchProviderException if the specified provider does not exist.
     */
    public static java.security.cert.X509Certificate[] convertCertificateChain(Certificate[] cc, String provider)
        throws CertificateException, NoSuchProviderException {

        java.security.cert.X509Certificate[] convertedCC = null;

        // Unlike the provider-less overload, an empty chain gives an empty array here; only null
        // gives null.
        if (cc != null) {
            convertedCC = new java.security.cert.X509Certificate[cc.length];
            // get CertificateFactory using the specified provider name
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509",
                provider);
            ByteArrayInputStream bis;
            for (int i = 0; i < cc.length; i++) {
                // create byte array input stream of the encoded certificate
                bis = new ByteArrayInputStream(cc[i].getEncoded());
                // generate the certificate
                convertedCC[i] = (java.security.cert.X509Certificate) certificateFactory.generateCertificate(bis);
            }
        }

        return convertedCC;
    }

    /**
     * Converts the given key into a key of the specified provider.
     * 
     * @param key the key which has to be converted.
     * @param provider the provider of the new key.
     * @return the converted key.
     * @throws InvalidKeyException if no key could be created for the key
     *             algorithm and provider.
     * @throws NoSuchProviderException if the specified provider does not exist.
     * @throws NoSuchAlgorithmException if no key factory could be found for the
     *             algorithm of the given key.
     */
    public static Key convertKey(Key key, String provider)
        throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {

        Key newKey = null;

        // A null key is not a SecretKey, so it falls into the else branch and throws a
        // NullPointerException at getAlgorithm.
        if (key instanceof SecretKey) {
            // the javax.crypto.SecretKeyFactory has a translateKey method
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(key.getAlgorithm(),
                provider);
            newKey = secretKeyFactory.translateKey((SecretKey) key);
        } else {
            // the standard java.security.KeyFactory has a translateKey method
            KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(), provider);
            newKey = keyFactory.translateKey(key);
        }

        return newKey;
    }

    /**
     * Create an general name object for the given email address.
     *
     * @param emailAddress the email address in a string representation as used in MIME (Multipurpose Internet Mail Extension)
     *        Types (RFC 2045). Either an e-mail address in the form 'user@host' or a ftext, or both forms, may be used.
     *        If both are used, the ftext form must appear before the 'user@host' form, and the items must be enclosed 
     *        in angle brackets. In this case only the latter is returned as email address.
     * @return a GeneralName objectcreated for the given String. 
     */
    public static GeneralName createGeneralName(String emailAddress) {
        // The stored name is the parsed address, so any display text and angle brackets are
        // dropped.
        return new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(emailAddress));
    }

    /**
     * Create a general names object for the given email address.
     *
     * @param emailAddress the email address in a string representation as used in MIME (Multipurpose Internet Mail Extension)
     *        Types (RFC 2045). Either an e-mail address in the form 'user@host' or a ftext, or both forms, may be used.
     *        If both are used, the ftext form must appear before the 'user@host' form, and the items must be enclosed 
     *        in angle brackets. In this case only the latter is returned as email address.
     * @return a GeneralNames object created for the given String. 
     */
    public static GeneralNames createGeneralNames(String emailAddress) {
        return new GeneralNames(ESSUtil.createGeneralName(emailAddress));
    }

    /**
     * Get the attribute value for the attribute with the given type included in the 
     * signed attributes of the given SignedContent object (the signer infos of the signed message).
     * Null is returned if no such attribute exists. 
     *
     * @param sContent signed content object containing the signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param signedAttribute true if the attribute values of the other signer infos shall be checked for
     *        consistency, false if only the first value found is returned.
     * @return the attribute value if the attribute occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is checked and unequal in the signer infos of the SignedContent object.
     */
    public static AttributeValue getAttributeValue(SignedContent sContent, ObjectID attributeOID,
        boolean signedAttribute) throws CodingException, ESSException {

        // All signer infos of the content are examined, in the order getSignerInfos returns them.
        return ESSUtil.getAttributeValue(sContent.getSignerInfos(), attributeOID, signedAttribute);
    }

    /**
     * Get the attribute value for the attribute with the given type included in the 
     * signed attributes of the given SignedContent object (the signer infos of the signed message).
     * If the values are checked and the attribute is required in all, it must be included in all 
     * signer infos with the same value!
     * Null is returned if no such attribute exists. 
     *
     * @param sContent signed content object containing the signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param signedAttribute true if the attribute values of the other signer infos shall be checked for
     *        consistency, false if only the first value found is returned.
     * @param attributeRequiredInAll true if the attribute must be included in all signer infos, false else.
     * @return the attribute value if the attribute occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the values are checked and the attribute value is unequal in the signer infos 
     *        of the SignedContent object or if any signer info does not include the attribute although
     *        it is required in all.
     */
    public static AttributeValue getAttributeValue(SignedContent sContent, ObjectID attributeOID,
        boolean signedAttribute, boolean attributeRequiredInAll) throws CodingException, ESSException {

        return ESSUtil.getAttributeValue(sContent.getSignerInfos(), attributeOID, signedAttribute, attributeRequiredInAll);
    }
    
    /**
     * Get the attribute value for the attribute with the given type included in the 
     * signed attributes of the given SignerInfo objects.
     * Null is returned if no such attribute exists. 
     *
     * @param signerInfos signer info objects including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param signedAttribute true if the attribute values of the other signer infos shall be checked for
     *        consistency, false if only the first value found is returned.
     * @return the attribute value if the attribute occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is checked and unequal in some SignerInfo object.
     */
    public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID attributeOID,
        boolean signedAttribute) throws CodingException, ESSException {

        // With attributeRequiredInAll false, signer infos that lack the attribute are allowed;
        // only differing values are rejected.
        return ESSUtil.getAttributeValue(signerInfos, attributeOID, signedAttribute, false);
    }
    
    /**
     * Get the attribute value for the attribute with the given type included in the 
     * signed attributes of the given SignerInfo objects.
     * If the values are checked and the attribute is required in all, it must be included in all 
     * signer infos with the same value!
     * Null is returned if no such attribute exists. 
     *
     * @param signerInfos signer info objects including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param signedAttribute true if the attribute values of the other signer infos shall be checked for
     *        consistency, false if only the first value found is returned.
     * @param attributeRequiredInAll true if the attribute must be included in all signer infos, false else.
     * @return the attribute value if the attribute occurs, null else.
     * @throws CodingException if the DER decoding of the attributes of some signer info failed.
     * @throws ESSException if the values are checked and the attribute value is unequal in the signer infos
     *        or if any signer info does not include the attribute although it is required in all.
     */
    public static AttributeValue getAttributeValue(SignerInfo[] signerInfos, ObjectID attributeOID,
        boolean signedAttribute, boolean attributeRequiredInAll) throws CodingException, ESSException {

        // An empty signerInfos array skips every loop, so the result is null. A null array throws
        // a NullPointerException.
        AttributeValue value = null;
        
        // get attribute value of a SignerInfo where the attribute is included
        int i = 0;
        boolean optionalAttributeIncluded = false;
        // The scan stops at the first signer info whose attribute has a non-null value. i is then
        // that index, or signerInfos.length if there is none. Earlier infos that carry the
        // attribute without a value only set the flag.
        while (i < signerInfos.length) {
            Attribute attribute = signerInfos[i].getSignedAttribute(attributeOID);
            if (attribute != null) { 
                value = attribute.getAttributeValue();
                if ((value != null)) {
                    break;
                } else {
                    optionalAttributeIncluded = true;
                }
            }
            i++;
        }
        
        // Without the consistency check, the first value found is returned and later signer infos
        // are never read.
        if ((value != null) && signedAttribute) {
            // This test comes before the required-in-all test. A value-less attribute earlier in
            // the array is reported as a mismatch, not as a missing attribute.
            if (optionalAttributeIncluded) {
                // some earlier signer info contains the attribute without a value
                throw new ESSException("SignerInfos contain different "
                    + attributeOID.getName() + " attributes!");
            } else if (attributeRequiredInAll && (i > 0)) {
                // some other signer info does not include the attribute and it shall be included in all
                throw new ESSException(attributeOID.getName() + " attribute not included in all SignerInfos as required!");
            }
            // now check if the other SignerInfos contain the equal values
            i++;
            // The loop starts just after the signer info that supplied the value. Entries before
            // it were already covered by the checks above.
            for (int j = i; j < signerInfos.length; j++) {
                Attribute attribute2 = signerInfos[j].getSignedAttribute(attributeOID);
                // A later signer info without the attribute is accepted unless the attribute is
                // required in all.
                if ((attribute2 == null) && attributeRequiredInAll) {
                    throw new ESSException(attributeOID.getName() + " attribute not included in all SignerInfos as required!");
                } else if ((attribute2 != null) && !value.equals(attribute2.getAttributeValue())) {
                    // some other SignerInfoe contain different values
                    throw new ESSException("SignerInfos contain different "
                        + attributeOID.getName() + " attributes!");
                }
            }
        }

        return value;
    }

    /**
     * Get the ESS security label signed attribute from the SignerInfos of the given SignedContent object.
     * The first SignerInfo object containing an ESS security label is used to obtain it. 
     * Null is returned if the security label signed attribute does not exist. 
     *
     * @param sContent signed content object containing the signer infos including the desired attribute.
     * @return the ESS security label if it occurs in some SignerInfo object, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in the signer infos of the SignedContent object
     *        or if any SignerInfo object is signed but does not include an ESS security label 
     *        while some other signer info includes the attribute.
     */
    public static ESSSecurityLabel getESSSecurityLabel(SignedContent sContent) 
            throws CodingException, ESSException {
        
        return ESSUtil.getESSSecurityLabel(sContent.getSignerInfos());
    }

    /**
     * Get the ESS security label signed attribute from the given SignerInfos.
     * The first SignerInfo object containing an ESS security label is used to obtain it. 
     * Null is returned if the security label signed attribute does not exist. 
     *
     * @param signerInfos signer info objects including the desired attribute.
     * @return the ESS security label if it occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in some of the signer infos
     *        or if any SignerInfo object is signed but does not include an ESS security label 
     *        while some other signer info includes the attribute.
     */
    public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos) throws CodingException, ESSException {
        ESSSecurityLabel essSecLabel = null;
        
        // Both flags are true, so a security label must appear with the same value in every signer
        // info, or in none.
        AttributeValue val = ESSUtil.getAttributeValue(signerInfos, ESSSecurityLabel.oid, true, true);
        if (val != null) {
            // A value that already has the right type is returned as is. Any other value is
            // rebuilt from its ASN.1 form.
            essSecLabel = (val instanceof ESSSecurityLabel) ? (ESSSecurityLabel) val
                : new ESSSecurityLabel(val.toASN1Object());
        }
        
        return essSecLabel;
    }

    /**
     * Get the equivalent labels signed attribute from the SignerInfos of the given SignedContent object.
     * The first SignerInfo object containing an EquivalentLabels attribute is used to obtain it. 
     * Null is returned if the equivalent labels signed attribute does not exist. 
     *
     * @param sContent signed content object containing the signer infos including the desired attribute.
     * @return the EquivalentLabels attribute if it occurs in some SiganerInfo object, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in any of the SignerInfo objects of the given SignedContent object
     *        or if any SignerInfo is signed but does not include an equivalent labels attribute 
     *        while some other signer info includes the attribute.
     */
    public static EquivalentLabels getEquivalentLabels(SignedContent sContent) throws CodingException, ESSException {
        
        return ESSUtil.getEquivalentLabels(sContent.getSignerInfos());
    }

    /**
     * Get the EquivalentLabels signed attribute from some of the given SignerInfo objects.
     * The first SignerInfo object containing an EquivalentLabels attribute is used to obtain it. 
     * Null is returned if the equivalent labels signed attribute does not exist. 
     *
     * @param signerInfos signer info objects including the desired attribute.
     * @return the EquivalentLabels attribute if it occurs in some SignerInfo object, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in any of the given SignerInfo objects
     *        or if any SignerInfo object is signed but does not include an equivalent labels attribute 
     *        while some other signer info includes the attribute.
     */
    public static EquivalentLabels getEquivalentLabels(SignerInfo[] signerInfos) throws CodingException, ESSException {
        EquivalentLabels esAttr = null;
        
        // As with the security label, the attribute must be in every signer info with equal
        // values, or in none.
        AttributeValue val = ESSUtil.getAttributeValue(signerInfos, EquivalentLabels.oid, true, true);
        if (val != null) {
            esAttr = (val instanceof EquivalentLabels) ? (EquivalentLabels) val
                : new EquivalentLabels(val.toASN1Object());
        }
        
        return esAttr;
    }
    
    /**
     * Get the first SignerInfo object in the given SignedContent object containing a signed attribute
     * whose attribute type matches the given type.
     *
     * @param sContent signed content object containing the signer infos including the desired attribute.
     * @param attributeOID the type of the desired attribute.
     * @return the first SignerInfo object containing a signed attribute of the given type, null 
     *         if no SignerInfo of the given SignedContent object contains some signed attribute of the given type.
     * @throws CodingException if the DER decoding of the attributes failed. 
     */
    public static SignerInfo getFirstSignerInfoWithAttribute(SignedContent sContent, ObjectID attributeOID) 
    	throws CodingException {

        return ESSUtil.getFirstSignerInfoWithAttribute(sContent.getSignerInfos(), attributeOID);
    }
    
    /**
     * Get the first SignerInfo object in the given array of SignerInfo objects which contains a signed attribute
     * whose attribute type matches the given type.
     *
     * @param signerInfos array of signer info objects including the desired attribute.
     * @param attributeOID the type of the desired attribute.
     * @return the first SignerInfo object containing a signed attribute of the given type, null if no of the given 
     *         signer infos contains some signed attribute of the given type.
     * @throws CodingException if the DER decoding of the attributes failed. 
     */
    public static SignerInfo getFirstSignerInfoWithAttribute(SignerInfo[] signerInfos, ObjectID attributeOID) 
    	throws CodingException {
        SignerInfo infoWithAttr = null;

        // An attribute counts even if it carries no value; only its presence is tested. An empty
        // array gives null.
        for (int i = 0; i < signerInfos.length; i++) {
            if (signerInfos[i].getSignedAttribute(attributeOID) != null) {
                infoWithAttr = signerInfos[i];
                break;
            }
        }
        
        return infoWithAttr;
    }
    
    /**
     * Get the mailing list expansion history signed attribute from the given SignedContent object.
     * The first SignerInfo object containing this attribute is used to obtain it. 
     * Null is returned if the mailing list expansion history signed attribute does not exist. 
     *
     * @param sContent signed content object containing the signer infos including the desired attribute.
     * @return the MLExpansionHistory attribute if it occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in the signer infos.
     */
    public static MLExpansionHistory getMLExpansionHistory(SignedContent sContent) throws CodingException, ESSException {
        
        return ESSUtil.getMLExpansionHistory(sContent.getSignerInfos());
    }

    /**
     * Get the mailing list expansion history signed attribute from the given SignerInfo objects.
     * The first SignerInfo object containing this attribute is used to obtain it. 
     * Null is returned if the mailing list expansion history signed attribute does not exist. 
     *
     * @param signerInfos signer info objects including the desired attribute.
     * @return the MLExpansionHistory attribute if it occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in the signer infos.
     */
    public static MLExpansionHistory getMLExpansionHistory(SignerInfo[] signerInfos) throws CodingException, ESSException {
        MLExpansionHistory mlExpAttr = null;
        
        // The history is not required in every signer info, but all signer infos that carry it
        // must hold equal values.
        AttributeValue val = ESSUtil.getAttributeValue(signerInfos, MLExpansionHistory.oid, true, false);
        if (val != null) {
            mlExpAttr = (val instanceof MLExpansionHistory) ? (MLExpansionHistory) val
                : new MLExpansionHistory(val.toASN1Object());
        }
        
        return mlExpAttr;
    }

    /**
     * Get an array of email addresses included in the given general names object.
     * 
     * @param gNames the general names which includes all email addresses to return.
     * @return an array with all email addresses included in the given general names obejct.
     *         General names not of type rfc822Name are skipped; an empty array is returned if
     *         there is no address included or the given general names object is null.
     */
    public static String[] getMailAddresses(GeneralNames gNames) {
        Vector emailAddresses = new Vector();

        // A null argument yields an empty array rather than null.
        if (gNames != null) {
            Enumeration names = gNames.getNames();
            while (names.hasMoreElements()) {
                GeneralName name = (GeneralName) names.nextElement();
                if (name.getType() == GeneralName.rfc822Name) {
                    // Addresses are returned as stored, without parsing, and duplicates are kept.
                    emailAddresses.addElement(name.getName());
                }
            }
        }

        String[] result = new String[emailAddresses.size()];
        emailAddresses.copyInto(result);

        return result;
    }

    /**
     * Get an array of email addresses included in the given general names object.
     * 
     * @param gNames array of general names objects including the desired email addresses.
     * @return an array with all email addresses included in the given general names obejcts.
     *         General names not of type rfc822Name are skipped; an empty array is returned if
     *         there is no address included or the given array is null.
     */
    public static String[] getMailAddresses(GeneralNames[] gNames) {
        Vector emailAddresses = new Vector();

        if (gNames != null) {
            // A null element inside the array throws a NullPointerException; only a null array
            // itself is tolerated.
            for (int i=0; i<gNames.length; i++) {
                Enumeration names = gNames[i].getNames();
                while (names.hasMoreElements()) {
                    GeneralName name = (GeneralName) names.nextElement();
                    if (name.getType() == GeneralName.rfc822Name) {
                        emailAddresses.addElement(name.getName());
                    }
                }
            }
        }

        String[] result = new String[emailAddresses.size()];
        emailAddresses.copyInto(result);

        return result;
    }
    
    /**
     * Get the receipt request signed attribute from the SignerInfos of the given SignedContent object.
     * The first SignerInfo object containing this attribute is used to obtain it. 
     * Null is returned if the receipt request signed attribute does not exist. 
     *
     * @param sContent signed content object containing the signer infos including the desired attribute.
     * @return the ReceiptRequest attribute if it occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in any of the SignerInfos of the SignedContent object.
     */
    public static ReceiptRequest getReceiptRequest(SignedContent sContent) throws CodingException, ESSException {
        
        return ESSUtil.getReceiptRequest(sContent.getSignerInfos());
    }

    /**
     * Get the receipt request signed attribute from the given SignerInfo objects.
     * The first SignerInfo object containing this attribute is used to obtain it. 
     * Null is returned if the receipt request signed attribute does not exist. 
     *
     * @param signerInfos signer info objects including the desired attribute.
     * @return the ReceiptRequest attribute if it occurs, null else.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the attribute value is unequal in any of the SignerInfos.
     */
    public static ReceiptRequest getReceiptRequest(SignerInfo[] signerInfos) throws CodingException, ESSException {
        ReceiptRequest receiptRequest = null;
        
        // A receipt request may be absent from some signer infos, but the ones that carry it must
        // agree.
        AttributeValue val = ESSUtil.getAttributeValue(signerInfos, ReceiptRequest.oid, true, false);
        if (val != null) {
            receiptRequest = (val instanceof ReceiptRequest) ? (ReceiptRequest) val
                : new ReceiptRequest(val.toASN1Object());
        }
        
        return receiptRequest;
    }
    
    /**
     * Get the signer infos of the given SignedContent object including the specified attribute in their signed
     * attributes.
     * An empty array is returned if no such attribute exists. 
     *
     * @param sContent signed content object containing the signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param searchedAmongSignedAttributes true if the attribute values of the signer infos shall be checked
     *        for equality, false else.
     * @return an array of signer infos objects which contain the specified attribute, empty if the signer info objects 
     *         of the given SignedContent object don't contain the specified attribute.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the values are checked and the attribute value is unequal 
     *        in any two signer infos of the SignedContent object.
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignedContent sContent, ObjectID attributeOID,
        boolean searchedAmongSignedAttributes) throws CodingException, ESSException {

        return ESSUtil.getSignerInfosWithAttribute(sContent.getSignerInfos(), attributeOID, searchedAmongSignedAttributes);
    }
    
    /**
     * Get the signer infos of the given SignedContent object including the specified attribute in their signed
     * attributes.
     * If the values are checked and the attribute is required in all, it must be included in all 
     * signer infos with the same value!
     * An empty array is returned if no such attribute exists. 
     *
     * @param sContent signed content object containing the signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param searchedAmongSignedAttributes true if the attribute values of the signer infos shall be checked
     *        for equality, false else.
     * @param attributeRequiredInAll true if the attribute must be included in all signer infos, false else.
     * @return an array of signer infos objects which contain the specified attribute, empty if the signer info objects 
     *         of the given SignedContent object don't contain the specified attribute.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the values are checked and any SignerInfo object does not include the required
     *        attribute or if the attribute value is unequal in any two signer infos of the SignedContent object.
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignedContent sContent, ObjectID attributeOID,
        boolean searchedAmongSignedAttributes, boolean attributeRequiredInAll) throws CodingException, ESSException {

        return ESSUtil.getSignerInfosWithAttribute(sContent.getSignerInfos(), attributeOID, searchedAmongSignedAttributes, attributeRequiredInAll);
    }
    
    /**
     * Get the signer infos containing the specified attribute in their signed attributes.
     * An empty array is returned if no such attribute exists. 
     *
     * @param signerInfos signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param searchInSignedAttributes true if the attribute values of the signer infos shall be checked
     *        for equality, false else.
     * @return an array of signer infos which contain the specified attribute, empty if the signer info objects don't contain
     *         the specified attribute.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the values are checked and the attribute value is unequal in any two signer infos.
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos, ObjectID attributeOID,
        boolean searchInSignedAttributes) throws CodingException, ESSException {   
        
        // attributeRequiredInAll is false here, so missing attributes never cause an exception;
        // only differing values do.
        return ESSUtil.getSignerInfosWithAttribute(signerInfos, attributeOID, searchInSignedAttributes, false);
    }
        
    /**
     * Get the SignerInfos containing the specified attribute in their signed attributes.
     * If the values are checked and attributeRequiredInAll is true, all signer infos must include the attribute
     * with the same attribute value.
     * An empty array is returned if no such attribute exists. 
     *
     * @param signerInfos signer infos including the desired attributes.
     * @param attributeOID the type of the desired attribute.
     * @param searchInSignedAttributes true if the attribute values of the signer infos shall be checked
     *        for equality, false else.
     * @param attributeRequiredInAll true if the attribute must occur in all the given SignerInfos, false else.
     * @return an array of signer infos which contain the specified attribute, empty if the signer info objects don't contain
     *         the specified attribute.
     * @throws CodingException if the DER decoding of the attributes failed.
     * @throws ESSException if the values are checked and any SignerInfo does not include the required attribute
     *        or if the attribute value is unequal in any two signer infos.
     */
    public static SignerInfo[] getSignerInfosWithAttribute(SignerInfo[] signerInfos, ObjectID attributeOID,
        boolean searchInSignedAttributes, boolean attributeRequiredInAll) throws CodingException, ESSException {

        Vector infosWithAttrs = new Vector();
        
        // check if some SignerInfo contains the attribute
        AttributeValue value = null;
        int i = 0;
        boolean optionalAttributeIncluded = false;
        // Each signer info carrying the attribute is collected up to and including the first one
        // with a non-null value. i is left at that index, or at signerInfos.length if no value is
        // found.
        while (i < signerInfos.length) {
            // iterate over all signer infos and check whether they contain the specified attributes
            Attribute attribute = signerInfos[i].getSignedAttribute(attributeOID);
            // if the SignerInfo contains the attribute
            if (attribute != null) { 
                value = attribute.getAttributeValue();
                // add SignerInfo to vector
                infosWithAttrs.addElement(signerInfos[i]);
                // The collected result keeps the original order of the signer infos.
                if ((value != null)) {
                    // signer info containing a value
                    break;
                } else {
                    // signer info containing no attribute value
                    optionalAttributeIncluded = true;
                }
            }
            i++;
        }
        // Without a value the loop ran through all signer infos, so it throws only when some carry
        // the attribute and others lack it.
        if (searchInSignedAttributes && attributeRequiredInAll && (i > 0)
            && ((value != null) || ((infosWithAttrs.size() > 0) && (infosWithAttrs.size() < i)))) {
            // some other signer info does not include the attribute and it shall be included in all
            throw new ESSException(attributeOID.getName() + " attribute not included in all SignerInfos as required!");
        }

        // now check if all other SignerInfos contain the specified attribute and
        // if they contain also the same values
        i++;
        // Only signer infos after the one that supplied the value are examined.
        for (int j = i; j < signerInfos.length; j++) {
            // iterate over all signer infos and check whether they contain the specified signed attributes
            Attribute attribute2 = signerInfos[j].getSignedAttribute(attributeOID);
            if (attribute2 != null) {
                // If no earlier value exists, matching signer infos are added without any checks.
                if (value != null) {
                    // The value check applies only when searchInSignedAttributes is true. The
                    // value-less flag, however, throws whenever a later signer info carries the
                    // attribute, checked or not.
                    if (searchInSignedAttributes && !value.equals(attribute2.getAttributeValue())) {
                        // some other SignerInfo contain different values
                        throw new ESSException("SignerInfos contain different "
                            + attributeOID.getName() + " attributes!");
                    } else if (optionalAttributeIncluded) {
                        // some earlier signer info contains the attribute without a value
                        throw new ESSException("SignerInfos contain different "
                            + attributeOID.getName() + " attributes!");
                    }   
                }
                // add SignerInfo to vector
                infosWithAttrs.addElement(signerInfos[j]);
            } else if (searchInSignedAttributes && attributeRequiredInAll) {
                // attribute not included in current signer info whereas it shall be included in all
                throw new ESSException(attributeOID.getName() + " attribute not included in all SignerInfos as required!");
            }
        }
        
        // create signer info array with those SignerInfos containing the specified attribute.
        SignerInfo[] result = new SignerInfo[infosWithAttrs.size()];
        infosWithAttrs.copyInto(result);

        return result;
    }
    
    /**
     * Parse the given address to exclude the email address from a possible ftext specified before the email address.
     * The email address must be specified by '&lt;' and '>' if a ftext is specified before the address.
     * Only one address shall be specified.
     * NOTE: This is a simplified parser only valid for ASCII strings! For correct non ASCII strings
     *       in other languages  another parsing is required which is not performed.
     *
     * @param emailAddress the email address in a string representation as used in MIME (Multipurpose Internet Mail Extension)
     *        Types (RFC 2045). Either an e-mail address in the form 'user@host' or a ftext, or both forms, may be used.
     *        If both are used, the ftext form must appear before the 'user@host' form, and the items must be enclosed 
     *        in angle brackets. In this case only the latter is returned as email address. 
     * @return the part of the given string between the '&lt;' and '>' brackets, or the string itself
     *        if it contains no brackets.
     * @throws NullPointerException if the given address is null.
     */
    public static String parseAddress(String emailAddress) {
        // In MIME an address is written as "user@host" or as "Name <user@host>". Only one address
        // is expected in the string.
        if (emailAddress != null) {
            // in MIME mail addresses can be specified in the following forms:
            // mailAddress/ftext and <mailAddress> or both - eg user@host, Name <user@host>
            
            // return the string between the '<' and '>' brackets if present
            int i = emailAddress.indexOf('<');
            // Only the first '<' and the first '>' are considered.
            int j = emailAddress.indexOf('>');

            // Without a closing bracket, the text runs to the end of the string.
            if (j == -1) {
                j = emailAddress.length();
            }
            // If there is no '<', i is -1, so the cut starts at index 0. Example: "Name
            // <user@host>" gives i = 5 and j = 15, which returns "user@host". "user@host" has no
            // brackets and is returned whole.
            return emailAddress.substring(i+1, j);
        }

        // A null address is rejected explicitly rather than returned as null.
        throw new NullPointerException("Cannot parse null address!");
    }
    
} /* class ESSUtil */
