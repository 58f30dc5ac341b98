/*
 * Turns an X.509 certificate into display properties: each builder reads one field or extension
 * and returns a Property with a label from the Messages bundle, a short preview and, where useful,
 * a multi-line content string. getExtensionsProperties collects every critical and non-critical
 * extension OID and passes each to getExtensionProperty. That method dispatches by OID to a
 * builder for that extension and falls back to a generic toString rendering for any other OID.
 * Most extension builders catch the decode failure, log it and return a Property holding the error
 * text, so one bad extension does not hide the rest. Shared state is the static logger, bundle and
 * date format, plus the global IAIK registrations that three builders make before decoding.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.OtherName;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.smime.SMIMECapabilities;
import iaik.x509.extensions.smime.SMIMECapability;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.extensions.ms.ApplicationPolicies;
import pl.pelritec.procertum.x509.extensions.ms.CertificateTemplate;
import pl.pelritec.procertum.x509.extensions.ms.NtPrincipalName;

/**
 * Pomocnicza klasa ułatwiająca budowanie widoków certyfikatów
 *
 */
public class CertificateInfoHelpers {
    private static final Logger logger = LoggerFactory.getLogger(CertificateInfoHelpers.class);
    /**
     * Loaded once at class initialisation; every label below goes through getString, which throws
     * MissingResourceException for a key the bundle lacks, so any new label key must be added to
     * the bundle too.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * Shared by the two validity-date builders; the pattern gives date, 24-hour time and a numeric
     * zone offset such as +0100.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Returns false for a null certificate or one outside its notBefore/notAfter window at the
     * current time, and true otherwise.
     */
    public static boolean certDateValid(final X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        try {
            // checkValidity compares against the current system time and signals the two failure
            // cases only by the exceptions caught below.
            certificate.checkValidity();
        } catch (final CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }

        return true;
    }

    public static String buildSubjectInfo(final X509Certificate certificate) {
        return certificate.getSubjectDN().toString();
    }

    public static String buildIssuerInfo(final X509Certificate certificate) {
        return certificate.getIssuerDN().toString();
    }

    /**
     * Pobiera z certyfikatu informacje z klucza publicznego
     *
     * @param certificate certyfikat z ktorego informacje sa wybierane
     * @return nazwa algorytmu i długość klucza
     */
    public static Property getPublicKeyProperty(final X509Certificate certificate) {
        // Both strings stay empty for any key that is neither RSA nor DSA (for example an EC key),
        // and the empty name makes the method return null.
        String publicKeyName = "";
        String publicKeyValue = "";
        if (certificate.getPublicKey() instanceof RSAPublicKey) {
            final RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
            // Key size comes from the modulus, so a 2048-bit RSA key gives the name "<algorithm>
            // (2048 b)".
            publicKeyName = rsaPublicKey.getAlgorithm() + " (" + rsaPublicKey.getModulus().bitLength() + " b)";
            // The JCA key is rewrapped as an IAIK key so its encoding can be hex-printed;
            // StringUtils.addSpaces is given 2 to split the hex for display.
            final iaik.security.rsa.RSAPublicKey rs = new iaik.security.rsa.RSAPublicKey(rsaPublicKey);
            publicKeyValue = StringUtils.addSpaces(HexUtil.bytesToHex(rs.encode()), 2);
        } else {
            if (certificate.getPublicKey() instanceof DSAPublicKey) {
                final DSAPublicKey dsaPublicKey = (DSAPublicKey) certificate.getPublicKey();
                // For DSA the reported size is the bit length of the prime p from the key
                // parameters, not of the public value.
                publicKeyName = dsaPublicKey.getAlgorithm() + " (" + dsaPublicKey.getParams().getP().bitLength() + " b)";
                final iaik.security.dsa.DSAPublicKey dsa = new iaik.security.dsa.DSAPublicKey(dsaPublicKey);
                publicKeyValue = StringUtils.addSpaces(HexUtil.bytesToHex(dsa.encode()), 2);
            }
        }

        // Callers must handle null here, which is the unsupported-key-type case.
        return (!publicKeyName.equals("")) ? new Property(messages.getString("certPropPK"), publicKeyName, publicKeyValue) : null;
    }

    public static Property getCRLDistributionPointsProperty(final X509Certificate certificate) {
        final String name = messages.getString("certPropCRLDistPoint");
        // The helper's list is comma separated; the content swaps each comma for a newline, so
        // "a,b" previews as "a,b" and expands to "a" and "b" on two lines.
        final String preview = CertificateInfoUtil.getCRLDistributionPointsString(certificate);
        final String content = preview.replace(',', '\n');
        // A blank list yields null, which getExtensionsProperties drops instead of showing an
        // empty row.
        return (!org.apache.commons.lang.StringUtils.isBlank(preview)) ? new Property(name, preview, content) : null;
    }

    public static Property getSubjectProperty(final X509Certificate certificate) {
        final String name = messages.getString("certPropSubject");
        // The same principal is formatted twice: ", " gives a one-line preview and "\n" gives one
        // attribute per line in the content.
        final String preview = PrincipalUtils.format(certificate.getSubjectX500Principal(), ", ");
        final String content = PrincipalUtils.format(certificate.getSubjectX500Principal(), "\n");
        return new Property(name, preview, content);
    }

    public static Property getIssuerProperty(final X509Certificate certificate) {
        final String name = messages.getString("certPropIssuer");
        // Unlike the subject, the issuer preview uses the principal's own toString rather than
        // PrincipalUtils.format.
        final String preview = certificate.getIssuerX500Principal().toString();
        final String content = PrincipalUtils.format(certificate.getIssuerX500Principal(), "\n");
        return new Property(name, preview, content);
    }

    public static Property getPublicKeyHashProperty(final X509Certificate certificate) {
        // Built as four labelled blocks in a fixed order: SHA1 over the V form, SHA1 over the TLV
        // form, MD5 over the V form, MD5 over the TLV form, each block a label line and a line of
        // spaced hex.
        final StringBuffer stringBuffer = new StringBuffer();
        try {
            byte[] md5;
            byte[] sha;

            // The V and TLV byte forms come from CertificateInfoUtil; each is hashed with both
            // SHA1 and MD5 through Digest.
            sha = Digest.digest(CertificateInfoUtil.getPkcs1PublicKeyV(certificate), "SHA1");
            stringBuffer.append(messages.getString("sha1 (z wartości)") + ":\n");
            stringBuffer.append(StringUtils.addSpaces(HexUtil.bytesToHex(sha), 2));
            stringBuffer.append("\n");
            sha = Digest.digest(CertificateInfoUtil.getPkcs1PublicKeyTLV(certificate), "SHA1");
            stringBuffer.append(messages.getString("sha1 (ze znacznika, długości i wartości)") + ":\n");
            stringBuffer.append(StringUtils.addSpaces(HexUtil.bytesToHex(sha), 2));
            stringBuffer.append("\n");
            md5 = Digest.digest(CertificateInfoUtil.getPkcs1PublicKeyV(certificate), "MD5");
            stringBuffer.append(messages.getString("md5 (z wartości)") + ":\n");
            stringBuffer.append(StringUtils.addSpaces(HexUtil.bytesToHex(md5), 2));
            stringBuffer.append("\n");
            md5 = Digest.digest(CertificateInfoUtil.getPkcs1PublicKeyTLV(certificate), "MD5");
            stringBuffer.append(messages.getString("md5 (ze znacznika, długości i wartości)") + ":\n");
            stringBuffer.append(StringUtils.addSpaces(HexUtil.bytesToHex(md5), 2));
            stringBuffer.append("\n");
        } catch (Exception ex) {
            logger.error("", ex);
        }
        // The preview is always empty; the hashes appear only in the content.
        return new Property(messages.getString("Skrót z klucza publicznego"), "", stringBuffer.toString());
    }

    public static Property getValidNotAfterProperty(final X509Certificate certificate) {
        final String name = messages.getString("certPropNotAfter");
        // Content is null for both validity dates; only the formatted date is shown.
        return new Property(name, dateFormat.format(certificate.getNotAfter()), null);
    }

    public static Property getValidNotBeforeProperty(final X509Certificate certificate) {
        final String name = messages.getString("certPropNotBefore");
        return new Property(name, dateFormat.format(certificate.getNotBefore()), null);
    }

    public static Property getVersionProperty(final X509Certificate certificate) {
        // getVersion is the 1-based version number, so a version 3 certificate shows as "V3".
        return new Property(messages.getString("certPropVer"), "V" + certificate.getVersion());
    }

    public static Property getSerialNumberProperty(final X509Certificate certificate) {
        return new Property(messages.getString("certPropSerial"), CertificateInfoUtil.getSerialNumberString(certificate));
    }

    public static Property getSigAlgProperty(final X509Certificate certificate) {
        return new Property(messages.getString("certPropAlg"), certificate.getSigAlgName());
    }

    public static Set<Property> getExtensionsProperties(final iaik.x509.X509Certificate certificate) {
        // Collected into a set so an OID is handled once even if it shows up in both lists; either
        // list may be null when the certificate has no extensions of that kind.
        final Set<String> oids = new HashSet<String>();

        final Set<String> oidsCritical = certificate.getCriticalExtensionOIDs();
        if (oidsCritical != null) {
            oids.addAll(oidsCritical);
        }

        final Set<String> oidsNonCritical = certificate.getNonCriticalExtensionOIDs();
        if (oidsNonCritical != null) {
            oids.addAll(oidsNonCritical);
        }

        // A HashSet keeps no display order, and whether two properties collapse into one depends
        // on Property's equals and hashCode.
        final Set<Property> properties = new HashSet<Property>();

        for (final String oid : oids) {
            final Property p = getExtensionProperty(certificate, new ObjectID(oid));
            // Only the CRL distribution points builder can return null here, when its string is
            // blank; every other path yields a Property.
            if (null == p) {
                continue;
            }

            properties.add(p);
        }

        return properties;
    }

    /**
     * Called only with OIDs present on the certificate, so the builders below can assume
     * getExtension finds their extension.
     */
    static Property getExtensionProperty(final iaik.x509.X509Certificate cert, final ObjectID oid) {
        Property p = null;

        if (oid.equals(KeyUsage.oid)) {
            p = getExtensionKeyUsageProperty(cert);
        } else if (oid.equals(CertificatePolicies.oid)) {
            p = getExtensionCertificatePoliciesProperty(cert);
        } else if (oid.equals(BasicConstraints.oid)) {
            p = getExtensionBasicConstraintsProperty(cert);
        } else if (oid.equals(QCStatements.oid)) {
            p = getExtensionQCStatementsProperty(cert);
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.authorityKeyIdentifier)) {
            p = getAuthorityKeyIdentifierProperty(cert);
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.subjectKeyIdentifier)) {
            p = getSubjectKeyIdentifierProperty(cert);
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.cRLDistributionPoints)) {
            // Goes to the same public builder used for the top-level CRL row, which may return
            // null.
            p = getCRLDistributionPointsProperty(cert);
        } else if (oid.equals(SubjectDirectoryAttributes.oid)) {
            p = getSubjectDirectoryAttributesProperty(cert);
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.subjectAltName)) {
            p = getSubjectAltNameProperty(cert);
        } else if (oid.equals(NetscapeCertType.oid)) {
            p = getNetscapeCertTypeProperty(cert);
        } else if (oid.equals(AuthorityInfoAccess.oid)) {
            p = getAuthorityInfoAccessProperty(cert);
        } else if (oid.equals(ExtendedKeyUsage.oid)) {
            // Extended key usage is dispatched to the list builder, which catches any Exception
            // and joins with the platform line separator, not to
            // getExtensionExtendedKeyUsageProperty.
            p = getExtendedKeyUsageListProperty(cert);
        } else if (oid.equals(ApplicationPolicies.oid)) {
            p = getApplicationPoliciesProperty(cert);
        } else if (oid.equals(CertificateTemplate.oid)) {
            p = getCertificateTemplateProperty(cert);
        } else if (oid.equals(SMIMECapabilities.oid)) {
            p = getSMIMECapabilitiesProperty(cert);
        } else {
            // Any OID not matched above is rendered generically, keyed by its dotted OID string.
            p = getUnknownExtensionProperty(cert, oid);
        }
        return p;
    }

    private static Property getAuthorityInfoAccessProperty(final iaik.x509.X509Certificate cert) {
        // Prefers the helper's formatted text; if that is blank, falls back to the extension's own
        // toString, and if decoding fails, shows the error message.
        final String s = CertificateInfoUtil.getAuthorityInfoAccessString(cert);
        if (org.apache.commons.lang.StringUtils.isNotBlank(s)) {
            return new Property(messages.getString("certPropAcces"), s, 2);
        }

        try {
            final String obj = cert.getExtension(AuthorityInfoAccess.oid).toString();
            return new Property(messages.getString("certPropAcces"), obj, 2);
        } catch (X509ExtensionInitException e) {
            return new Property(messages.getString("certPropAcces"), e.getMessage(), 2);
        }
    }

    private static Property getExtendedKeyUsageListProperty(final iaik.x509.X509Certificate cert) {
        try {
            // Any exception, including a decode failure inside CertificateUsage, becomes a
            // Property whose value is the exception message.
            final String[] usages = CertificateUsage.getExtendedKeyUsageStrings(cert);
            final String preview = org.apache.commons.lang.StringUtils.join(usages, ", ");
            final String content = org.apache.commons.lang.StringUtils.join(usages, SystemUtils.LINE_SEPARATOR);
            return new Property(messages.getString("Rozszerzone użycie klucza"), preview, content, 2);
        } catch (Exception e) {
            return new Property(messages.getString("Rozszerzone użycie klucza"), e.getMessage(), 2);
        }
    }

    private static Property getApplicationPoliciesProperty(final iaik.x509.X509Certificate cert) {
        // Registers the project class for this OID before reading, so getExtension returns an
        // ApplicationPolicies instance and the cast below succeeds; the registration is global and
        // repeated on each call.
        X509Extensions.register(ApplicationPolicies.oid, ApplicationPolicies.class);

        try {
            final ApplicationPolicies appPolicies = (ApplicationPolicies) cert.getExtension(ApplicationPolicies.oid);
            final ObjectID[] ids = appPolicies.getApplicationPolicies();

            final StringBuilder preview = new StringBuilder();
            final StringBuilder content = new StringBuilder();

            // The preview separates names with ", " and puts no separator after the last one, so
            // two policies give "a, b".
            for (int i = 0; i < ids.length; i++) {
                preview.append(ids[i].getName());
                if (i < ids.length - 1) {
                    preview.append(", ");
                }
            }

            // Each policy becomes a numbered block, such as "[1]<label>:" followed by an indented
            // "<label>=<friendly name>" line, with numbering from 1.
            for (int i = 0; i < ids.length; i++) {
                final ObjectID id = ids[i];

                content.append("[").append(i + 1).append("]").append(messages.getString("Zasady certyfikatu aplikacji")).append(":")
                        .append(SystemUtils.LINE_SEPARATOR);
                content.append("   ").append(messages.getString("Identyfikator zasad")).append("=");
                // The content uses the project's friendly name for each OID, while the preview
                // uses the IAIK name from getName.
                content.append(pl.pelritec.procertum.ObjectID.getFriendlyName(id)).append(SystemUtils.LINE_SEPARATOR);
            }

            return new Property(messages.getString("Zasady aplikacji"), preview.toString(), content.toString(), 2);
        } catch (Exception e) {
            logger.error("Błąd podczas parsowania ApplicationPolicies", e);
            return new Property(messages.getString("Zasady aplikacji"), e.getMessage(), 2);
        }
    }

    private static Property getCertificateTemplateProperty(final iaik.x509.X509Certificate cert) {
        // Same global registration pattern as for application policies, needed for the
        // CertificateTemplate cast.
        X509Extensions.register(CertificateTemplate.oid, CertificateTemplate.class);
        try {
            final StringBuilder buffer = new StringBuilder();
            final CertificateTemplate template = (CertificateTemplate) cert.getExtension(CertificateTemplate.oid);

            // The result is three "label=value" lines: template ID, major version and minor
            // version.
            buffer.append(messages.getString("Szablon")).append("=");
            buffer.append(template.getID()).append(SystemUtils.LINE_SEPARATOR);

            buffer.append(messages.getString("Główny numer wersji")).append("=");
            buffer.append(template.getMajorVersion()).append(SystemUtils.LINE_SEPARATOR);

            buffer.append(messages.getString("Numer podrzędny wersji")).append("=");
            buffer.append(template.getMinorVersion()).append(SystemUtils.LINE_SEPARATOR);

            // Uses the constructor without separate content; the multi-line buffer is the whole
            // value.
            return new Property(messages.getString("Informacje o szablonie certyfikatu"), buffer.toString(), 2);
        } catch (Exception e) {
            logger.error("Błąd podczas parsowania CertificateTemplate", e);
            return new Property(messages.getString("Informacje o szablonie certyfikatu"), e.getMessage(), 2);
        }
    }

    private static Property getSMIMECapabilitiesProperty(final iaik.x509.X509Certificate cert) {
        try {
            final StringBuilder buffer = new StringBuilder();
            final SMIMECapabilities capabilities = (SMIMECapabilities) cert.getExtension(SMIMECapabilities.oid);

            // No class is registered here; the cast relies on IAIK mapping this OID to
            // SMIMECapabilities itself.
            final SMIMECapability[] smimeCapabilities = capabilities.getCapabilities();
            for (int i = 0; i < smimeCapabilities.length; i++) {
                final SMIMECapability capability = smimeCapabilities[i];

                // Each capability becomes a numbered block starting at [1] with an indented
                // object-identifier line.
                buffer.append("[").append(i + 1).append("]").append(messages.getString("Możliwości SMIME")).append(":")
                        .append(SystemUtils.LINE_SEPARATOR);
                buffer.append("   ").append(messages.getString("Identyfikator obiektu")).append("=");
                buffer.append(capability.getCapabilityID().getName()).append(SystemUtils.LINE_SEPARATOR);

                // The parameters line is written only for capabilities that carry parameters;
                // others get just the identifier line.
                if (capability.getParameters() != null) {
                    buffer.append("   ").append(messages.getString("Parametry")).append("=");
                    buffer.append(capability.getParameters().getValue()).append(SystemUtils.LINE_SEPARATOR);
                }
            }

            return new Property(messages.getString("Możliwości edytora SMIME"), buffer.toString(), 2);

        } catch (Exception e) {
            logger.error("Błąd podczas parsowania SMIMECapabilities", e);
            return new Property(messages.getString("Możliwości edytora SMIME"), e.getMessage(), 2);
        }
    }

    private static Property getNetscapeCertTypeProperty(final iaik.x509.X509Certificate cert) {
        // Same three-level fallback as authority info access: formatted string, then extension
        // toString, then the decode error message.
        final String s = CertificateInfoUtil.getNetscapeCertTypeString(cert);
        if (org.apache.commons.lang.StringUtils.isNotBlank(s)) {
            return new Property(messages.getString("certPropType"), s, 2);
        }

        try {
            return new Property(messages.getString("certPropType"), cert.getExtension(NetscapeCertType.oid).toString(),
                    2);
        } catch (X509ExtensionInitException e) {
            return new Property(messages.getString("certPropType"), e.getMessage(), 2);
        }
    }

    public static Property getSubjectAltNameProperty(final iaik.x509.X509Certificate cert) {
        // Registers NtPrincipalName for its type ID so IAIK builds that class for matching
        // otherName entries, which the cast further down relies on.
        OtherName.register(NtPrincipalName.TYPE_ID, NtPrincipalName.class);
        Property p;
        final StringBuilder fullContent = new StringBuilder();
        // The label is the friendly name of the extension OID rather than a bundle lookup.
        final String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectAltName.oid);

        try {
            final SubjectAltName subjectAltName = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
            final GeneralNames generalNames = subjectAltName.getGeneralNames();
            final Enumeration<GeneralName> enumeration = generalNames.getNames();

            // Each general name adds its own lines to the content, in the order the extension
            // lists them.
            while (enumeration.hasMoreElements()) {
                final GeneralName gn = enumeration.nextElement();

                // otherName entries get a header line, then either the indented principal name for
                // the registered type or the entry's generic toString.
                if (gn.getType() == GeneralName.otherName) {
                    final Object n = gn.getName();

                    fullContent.append(messages.getString("Druga nazwa")).append(":").append(SystemUtils.LINE_SEPARATOR);
                    // naglowkiem bedzie druga nazwa
                    // tresc zalezy od rozszerzenia
                    if (n instanceof OtherName) {
                        final OtherName on = (OtherName) n;

                        // Only this type ID is cast to NtPrincipalName; other otherName types stay
                        // generic.
                        if (on.getTypeId().equals(NtPrincipalName.TYPE_ID)) {
                            final String principalName = ((NtPrincipalName) on).getValue();
                            fullContent.append("   ").append(messages.getString("Nazwa główna")).append("=");
                            fullContent.append(principalName).append(SystemUtils.LINE_SEPARATOR);
                        } else {
                            fullContent.append(gn.toString()).append(SystemUtils.LINE_SEPARATOR);
                        }
                    } else {
                        fullContent.append(gn.toString()).append(SystemUtils.LINE_SEPARATOR);
                    }
                } else if (gn.getType() == GeneralName.rfc822Name) {
                    fullContent.append(messages.getString("Nazwa RFC822")).append(": ").append(SystemUtils.LINE_SEPARATOR);
                    fullContent.append("   ").append(gn.getName());
                    fullContent.append(SystemUtils.LINE_SEPARATOR);
                } else {
                    // All remaining name types use GeneralName.toString on one line.
                    fullContent.append(gn.toString()).append(SystemUtils.LINE_SEPARATOR);
                }
            }

            p = new Property(propName, fullContent.toString());
        } catch (Exception e) {
            logger.error("Błąd podczas parsowania SubjectAltName", e);
            // Unlike most builders here, this one shows e.toString(), which includes the exception
            // class name as well as its message.
            p = new Property(propName, e.toString());
        }

        return p;
    }

    private static Property getSubjectDirectoryAttributesProperty(final iaik.x509.X509Certificate cert) {
        Property p;
        final StringBuilder fullContent = new StringBuilder();
        final String name = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectDirectoryAttributes.oid);

        try {
            final SubjectDirectoryAttributes subjDirAttrs = (SubjectDirectoryAttributes) cert.getExtension(SubjectDirectoryAttributes.oid);
            final Attribute[] attributes = subjDirAttrs.getAttributes();

            // Each attribute gets a numbered header "[n] <friendly type>:", then one line per
            // value converted by ASN1Utils.
            for (int i = 0; i < attributes.length; i++) {
                final Attribute attr = attributes[i];
                final AttributeValue[] attrValues = attr.getAttributeValues();
                final String type = pl.pelritec.procertum.ObjectID.getFriendlyName(attr.getType());
                fullContent.append("[" + (i + 1) + "] " + type).append(":").append(SystemUtils.LINE_SEPARATOR);

                for (int j = 0; j < attrValues.length; j++) {
                    final String o = ASN1Utils.getAttributeValueString(attrValues[j]);
                    fullContent.append(o.toString() + SystemUtils.LINE_SEPARATOR);
                }
            }

            p = new Property(name, fullContent.toString());

        } catch (Exception e) {
            // The log text is itself looked up in the bundle, unlike the literal log texts used
            // elsewhere.
            logger.error(messages.getString("Błąd podczas parsowania SubjectDirectoryAttributes"), e);
            p = new Property(name, e.getMessage());
        }

        return p;
    }

    private static Property getSubjectKeyIdentifierProperty(final iaik.x509.X509Certificate cert) {
        Property p;
        final String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(SubjectKeyIdentifier.oid);

        try {
            final SubjectKeyIdentifier skid = (SubjectKeyIdentifier) cert.getExtension(pl.pelritec.procertum.ObjectID.subjectKeyIdentifier);
            // Shows the key identifier bytes as rendered by IAIK Util.toString.
            final String value = Util.toString(skid.get());
            p = new Property(propName, value);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania SubjectKeyIdentifier", e);
            p = new Property(propName, e.getMessage());
        }

        return p;
    }

    private static Property getAuthorityKeyIdentifierProperty(final iaik.x509.X509Certificate cert) {
        Property p;
        final String propName = pl.pelritec.procertum.ObjectID.getFriendlyName(AuthorityKeyIdentifier.oid);

        try {
            final AuthorityKeyIdentifier akid = (AuthorityKeyIdentifier) cert.getExtension(pl.pelritec.procertum.ObjectID.authorityKeyIdentifier);
            // The whole identifier extension is shown through its toString, unlike the subject key
            // identifier, which prints only its bytes.
            final String value = akid.toString();
            p = new Property(propName, value);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania AuthorityKeyIdentifier", e);
            p = new Property(propName, e.getMessage());
        }

        return p;
    }

    static Property getUnknownExtensionProperty(final iaik.x509.X509Certificate cert, final ObjectID oid) {
        Property p = null;

        // Unknown extensions are labelled by their dotted OID string, since no friendly label is
        // looked up.
        final String name = oid.getID();
        String value = null;
        String fullValue = null;

        try {
            final iaik.x509.V3Extension ex = cert.getExtension(oid);

            // Preview and content are the same toString text.
            value = ex.toString();
            fullValue = value;

            p = new Property(name, value, fullValue);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania atrybutu: " + name, e);
            // On a decode failure the property falls back to name plus message, with no separate
            // content.
            p = new Property(name, e.getMessage());
        }

        return p;
    }

    public static Property getExtensionKeyUsageProperty(final iaik.x509.X509Certificate cert) {
        Property p = null;

        final String name = messages.getString("Użycie klucza");
        String value = null;
        String fullValue = null;

        try {
            final String[] keyUsageStrings = CertificateUsage.getKeyUsageStrings(cert);
            // Preview joins with ", "; content puts each usage on its own line using the platform
            // line separator.
            value = StringUtils.join(Arrays.asList(keyUsageStrings), ", ");
            fullValue = StringUtils.join(Arrays.asList(keyUsageStrings), SystemUtils.LINE_SEPARATOR);

            p = new Property(name, value, fullValue);
        } catch (CertificateException e) {
            logger.error("Błąd podczas parsowania KeyUsage", e);
            p = new Property(name, e.getMessage());
        }

        return p;
    }

    /**
     * Same layout as key usage, but the content joins with "\n" and only CertificateException is
     * caught.
     */
    public static Property getExtensionExtendedKeyUsageProperty(final iaik.x509.X509Certificate cert) {
        Property p = null;

        final String name = messages.getString("Rozszerzone użycie klucza");
        String value = null;
        String fullValue = null;

        try {
            final String[] extendedKeyUsageStrings = CertificateUsage.getExtendedKeyUsageStrings(cert);
            value = StringUtils.join(Arrays.asList(extendedKeyUsageStrings), ", ");
            fullValue = StringUtils.join(Arrays.asList(extendedKeyUsageStrings), "\n");

            p = new Property(name, value, fullValue);
        } catch (CertificateException e) {
            logger.error("Błąd podczas parsowania ExtendedKeyUsage", e);
            p = new Property(name, e.getMessage());
        }
        return p;
    }

    public static Property getExtensionCertificatePoliciesProperty(final iaik.x509.X509Certificate cert) {
        Property p = null;

        final String name = messages.getString("Zasady certyfikatu");
        String value = null;

        try {
            final CertificatePolicies cp = (CertificatePolicies) cert.getExtension(CertificatePolicies.oid);

            // Text building is delegated to CertificatePoliciesParser, and the same string serves
            // as both preview and content.
            value = CertificatePoliciesParser.parse(cp);

            p = new Property(name, value, value);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania CertificatePolicies", e);
            p = new Property(name, e.getMessage());
        }

        return p;
    }

    public static Property getExtensionBasicConstraintsProperty(final iaik.x509.X509Certificate cert) {
        Property p = null;

        final String name = messages.getString("Podstawowe ograniczenia");
        String value = null;
        try {
            final BasicConstraints bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
            final List<String> list = new ArrayList<String>();

            // A CA gets two entries, the CA flag and the path length limit; a non-CA gets only the
            // flag entry.
            if (bc.ca()) {
                list.add(messages.getString("Urząd certyfikacji") + "=" + messages.getString("Tak"));
                final int PathLenConstraint = bc.getPathLenConstraint();
                final String tmp = messages.getString("Ograniczenie długości ścieżki") + "=";
                // A negative path length means no limit is set, shown with the "Brak" label;
                // otherwise the number is shown, so a CA with limit 0 ends in "=0".
                if (PathLenConstraint < 0) {
                    list.add(tmp + messages.getString("Brak"));
                } else {
                    list.add(tmp + PathLenConstraint);
                }
            } else {
                list.add(messages.getString("Urząd certyfikacji") + "=" + messages.getString("Nie"));
            }

            // Entries are joined with ", " for the preview and "\n" for the content.
            value = StringUtils.join(list, ", ");
            final String fullValue = StringUtils.join(list, "\n");

            p = new Property(name, value, fullValue);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania BasicConstraints", e);
            p = new Property(name, e.getMessage());
        }

        return p;
    }

    public static Property getExtensionQCStatementsProperty(final iaik.x509.X509Certificate cert) {
        final String name = messages.getString("Deklaracje wystawcy certyfikatu kwalifikowanego");
        // The placeholder is always replaced, either by the parser's text or by the decode error
        // message, before the Property is built.
        String value = "error";

        try {
            final QCStatements oldQcs = (QCStatements) cert.getExtension(QCStatements.oid);
            // Text building is delegated to QCStatementsParser; the result is a single value with
            // no separate content.
            value = QCStatementsParser.parse(oldQcs);
        } catch (X509ExtensionInitException e) {
            logger.error("Błąd podczas parsowania QCStatements", e);
            value = e.getMessage();
        }

        return new Property(name, value);
    }
}
