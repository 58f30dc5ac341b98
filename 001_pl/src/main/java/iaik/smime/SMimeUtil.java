package iaik.smime;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Utility class containing common code used by S/MIME parser and generator
 * classes.
 *
 */
public class SMimeUtil {

    /**
     * Debug mode.
     */
    private static boolean debugMode = false;

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attribute[] createStandardAttributes()
        throws SMimeException {

        // The defaults are no encryption key preference, no Microsoft attribute, and plain data
        // content.
        return createStandardAttributes(null, false, ObjectID.cms_data);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attribute[] createStandardAttributes(
        CertificateIdentifier encKeyPrefst, boolean microsoftBug)
        throws SMimeException {

        return createStandardAttributes(
            encKeyPrefst, microsoftBug, ObjectID.cms_data);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     * @param contentType the content type to be signed.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attribute[] createStandardAttributes(
        CertificateIdentifier encKeyPrefst, boolean microsoftBug,
        ObjectID contentType) throws SMimeException {

        // The array keeps the order in which the attributes were added.
        return makeStandardAttributes(
            encKeyPrefst, microsoftBug, contentType).toArray();
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time, the smime capabilities and the ess signing-certificate
     * attribute.
     *
     * @param signingCert_s the chain of certificates used for signing.
     * @param digestAlgorithm Algorithm used to compute the digest.
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     * @param contentType the content type to be signed.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attribute[] createStandardAttributes(
        X509Certificate[] signingCert_s, AlgorithmID digestAlgorithm,
        CertificateIdentifier encKeyPrefst, boolean microsoftBug,
        ObjectID contentType) throws SMimeException {

        return makeStandardAttributes(
            signingCert_s, digestAlgorithm, encKeyPrefst, microsoftBug,
            contentType).toArray();
    }

    /**
     * Get the email addresses associated with the given certificate. Checks
     * both the subject DN and, if existing, the subject alternative name.
     *
     * @param cert the certificate.
     *
     * @return the email addresses.
     */
    public static String[] getEmailAddresses(X509Certificate cert) {
        // Addresses are lowercased and empty ones are skipped. An address found in both the DN and
        // the alternative name appears twice.
        Vector emailAddresses = new Vector();
        Name subjectDN = (Name)cert.getSubjectDN();

        if (subjectDN != null) {
            String[] emails = subjectDN.getRDNs(ObjectID.emailAddress);

            if (emails != null) {
                for (int i=0; i<emails.length; i++) {
                    if (emails[i] != null && emails[i].length() > 0) {
                        emailAddresses.addElement(emails[i].toLowerCase());
                    }
                }
            }
        }

        // look for subject alternative name
        try {
            // Any exception here keeps the addresses already collected and drops the rest of the
            // alternative name.
            SubjectAltName subAltName = (SubjectAltName) cert.getExtension(
                SubjectAltName.oid);
            if (subAltName != null) {
                for (Enumeration e =
                         subAltName.getGeneralNames().getNames();
                     e.hasMoreElements(); ) {
                    GeneralName generalName = (GeneralName)e.nextElement();

                    // type 1: rfc822 name
                    if (generalName.getType() == 1) {
                        String addr = (String)generalName.getName();
                        if (addr != null && addr.length() > 0) {
                            emailAddresses.addElement(addr.toLowerCase());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // I am very tolerant here!
        }

        String[] addrs = new String[emailAddresses.size()];
        emailAddresses.copyInto(addrs);
        return addrs;
    }

    /**
     * Buffers the given data. If the length of the given data does not exceed
     * the size set in SMimeParameters bytes, the data is simply buffered in an
     * array. Otherwise, we copy this to a temporary file.
     *
     * @param in stream providing the data.
     *
     * @return stream delivering this data. Its a SharedFileInputStream in
     * case of having written it to a temporary file.
     *
     * @exception IOException if an error occurs.
     */
    static InputStream bufferStream(InputStream in)
        throws IOException {

        InputStream data = null;
        // The buffer holds one byte more than the configured maximum, so a full buffer proves the
        // input is larger than the limit. With a maximum of 4, a 4-byte input reads 4 bytes and
        // then -1, so it stays in memory. A 5-byte input fills all 5 slots and goes to a temporary
        // file.
        byte[] buf = new byte[SMimeParameters.getMaxBufSize()+1];
        int totalRead = 0;
        int actRead = 0;
        // The loop stops at end of stream or when the buffer is full. A read that returns 0 just
        // loops again.
        while (actRead != -1 && totalRead < buf.length) {
            actRead =
                in.read(buf, totalRead, buf.length-totalRead);
            if (actRead > 0) {
                totalRead += actRead;
            }
        }

        // actRead is not -1 only when the buffer filled up before end of stream was seen. So an
        // input of exactly maximum+1 bytes also takes the file path, even though nothing more
        // follows.
        if (actRead != -1) {
            // too much data, write each to a tmp file!
            File tmpFile = null;
            tmpFile = SMimeParameters.createTempFile();
            if (debugMode) {
                System.out.println("Write signed content to temp file: " +
                                   tmpFile.getPath());
            }
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(
                    new FileOutputStream(tmpFile));
                // The buffer is full here, so writing all of it writes exactly the bytes already
                // read. It is then reused as scratch space while copying the rest of the stream.
                out.write(buf);
                Util.copyStream(in, out, buf);
                out.flush();
                data = new SharedFileInputStream(tmpFile);
                ((SharedFileInputStream)data).setTempFile(true);
            } catch (IOException ex) {
                // Only the message of the original exception is kept, with the file name added for
                // context.
                throw new IOException("Error writing to tmp file " +
                                      tmpFile.getName() + ": " +
                                      ex.getMessage());
            } finally {
                // A failing close must not replace the result or the exception thrown above.
                try {
                    if (out != null) { out.close(); }
                } catch (IOException ex) {
                    /* ignore */
                }
            }
        } else {
            // too few data, read all into an array
            data = new SharedByteArrayInputStream(buf, 0, totalRead);
        }
        return data;
    }

    /**
     * Utility method to create the S-MIME capabilities attribute.
     *
     * @return an SMIMECapabilities instance.
     */
    public static SMIMECapabilities makeSMIMECapabilitiesAttribute() {
        int i=0;
        // The array size must match the seven entries below. The entries are listed in order of
        // preference, strongest first.
        SMIMECapability[] capList = new SMIMECapability[7];
        capList[i++] =
            new SMIMECapability(AlgorithmID.aes256_CBC.getAlgorithm());
        capList[i++] =
            new SMIMECapability(AlgorithmID.aes128_CBC.getAlgorithm());
        capList[i++] =
            new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        // For RC2 entries the slot is filled first, and i advances only when the key-size
        // parameter is set. This way each entry lands in its own slot.
        capList[i] =
            new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capList[i++].setParameters(new INTEGER(128));
        capList[i] =
            new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capList[i++].setParameters(new INTEGER(64));
        capList[i++] =
            new SMIMECapability(AlgorithmID.des_CBC.getAlgorithm());
        capList[i] =
            new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
        capList[i++].setParameters(new INTEGER(40));
        return new SMIMECapabilities(capList);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attributes makeStandardAttributes()
        throws SMimeException {

        return makeStandardAttributes(null, false, ObjectID.cms_data);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attributes makeStandardAttributes(
        CertificateIdentifier encKeyPrefst, boolean microsoftBug)
        throws SMimeException {

        return makeStandardAttributes(
            encKeyPrefst, microsoftBug, ObjectID.cms_data);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time and the smime capabilities attribute.
     * Note: We do not include a signing-certificate attribute here!
     *
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     * @param contentType the content type to be signed.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attributes makeStandardAttributes(
        CertificateIdentifier encKeyPrefst, boolean microsoftBug,
        ObjectID contentType) throws SMimeException {

        // Passing no chain and no digest leaves out the signing-certificate attribute.
        return makeStandardAttributes(
            null, null, encKeyPrefst, microsoftBug, contentType);
    }

    /**
     * Create the SMIME standard attributes: We use the content-type,
     * signing-time, the smime capabilities and the ess signing-certificate
     * attribute.
     *
     * @param signingCert_s the chain of certificates used for signing.
     * @param digestAlgorithm Algorithm used to compute the digest.
     * @param encKeyPrefst identifier of the certificate preferred for
     * encryption by the receiving mail app.
     * This information may be <code>null</code>.
     * @param microsoftBug set this flag to <code>true</code> in order
     * to additionally include the Microsoft encryption key preference
     * attribute.
     * @param contentType the content type to be signed.
     *
     * @return The SMIME standard attributes.
     *
     * @exception SMimeException If the standard attributes could
     * not be created.
     */
    public static Attributes makeStandardAttributes(
        X509Certificate[] signingCert_s, AlgorithmID digestAlgorithm,
        CertificateIdentifier encKeyPrefst, boolean microsoftBug,
        ObjectID contentType) throws SMimeException {

        Attributes attributes = new Attributes();
        try {
            Attribute attr = null;
            // Content type, signing time and capabilities are always present, in this order. The
            // optional attributes are appended after them.
            attr = new Attribute(new CMSContentType(contentType));
            attributes.addAttribute(attr);
            attr = new Attribute(new SigningTime());
            attributes.addAttribute(attr);
            attr = new Attribute(makeSMIMECapabilitiesAttribute());
            attributes.addAttribute(attr);

            // Without a signing chain, no signing-certificate attribute is added at all.
            if (signingCert_s != null && signingCert_s.length > 0) {
                // The version 1 attribute is used when no digest is given or the digest is SHA-1.
                // Any other digest gets the version 2 attribute, which can carry hashes other than
                // SHA-1.
                if (digestAlgorithm == null ||
                    AlgorithmID.sha1.equals(digestAlgorithm)) {
                    attr = new Attribute(new SigningCertificate(
                        signingCert_s, true));
                } else {
                    attr = new Attribute(new SigningCertificateV2(
                        signingCert_s, true));
                }
                attributes.addAttribute(attr);
            }

            if (encKeyPrefst != null) {
                attr = new Attribute(
                    new SMIMEEncryptionKeyPreference(encKeyPrefst));
                attributes.addAttribute(attr);
                // key id type 0: issuer and serial number
                if (microsoftBug &&
                    encKeyPrefst.getKeyIdType() == 0) {
                    // The cast is valid only because the key id type was checked to be issuer and
                    // serial number.
                    attr = new Attribute(
                        new MSOEEncryptionKeyPreference((IssuerAndSerialNumber)
                                                        encKeyPrefst));
                    attributes.addAttribute(attr);
                }
            }
        } catch (Exception ex) {
            // Any failure while building an attribute surfaces as SMimeException carrying only the
            // cause's text. No partial attribute set is returned.
            throw new SMimeException("Error adding attribute: " +
                                     ex.toString());
        }
        return attributes;
    }

    /**
     * Remove all trailing whitespaces from the given string.
     *
     * @param s The string to trim.
     *
     * @return The trimmed string.
     */
    static String trimTrailingWhitespace(String s) {
        String trimmed = s;
        if (s != null) {
            // Only spaces and tabs count as whitespace; CR and other characters stay. For example,
            // "abc \t" becomes "abc". A null input is returned as null, and a string with nothing
            // to trim is returned as the same instance.
            int pos = s.length();
            // remove trailing whitspaces, if there are any
            while (pos > 0 &&
                   (s.charAt(pos-1) == ' ' || s.charAt(pos-1) == '\t')) {
                pos--;
            }
            if (pos != s.length()) {
                trimmed = s.substring(0, pos);
            }
        }
        return trimmed;
    }

    /**
     * Copy the headers from the given InternetHeaders structure into
     * the given MimePart. Headers of the MimePart with the same names
     * are removed first.
     *
     * @param part the MimePart.
     * @param headers the headers to copy.
     * @param saveChanges if <code>true</code> and <code>part</code> is a
     * MimeMessage, its changes are saved afterwards.
     *
     * @exception MessagingException if the headers cannot be set.
     */
    static void copyHeaders(MimePart part, InternetHeaders headers,
                            boolean saveChanges)
        throws MessagingException {

        if (part == null || headers == null) {
            return;
        }

        Enumeration namesEnum = headers.getAllHeaders();
        // With no headers to copy, the part is left untouched and is not saved.
        if (namesEnum.hasMoreElements()) {
            // remove the headers of the given part that are replaced
            while (namesEnum.hasMoreElements()) {
                Header h = (Header)namesEnum.nextElement();
                // All same-named headers of the part are removed in one full pass before any
                // header is added. If removing and adding were interleaved, a second header with
                // the same name would delete the first one just added.
                part.removeHeader(h.getName());
            }

            for (namesEnum = headers.getAllHeaders();
                 namesEnum.hasMoreElements(); ) {
                Header h = (Header)namesEnum.nextElement();
                part.addHeader(h.getName(), h.getValue());
            }
            if (saveChanges && part instanceof MimeMessage) {
                ((MimeMessage)part).saveChanges();
            }
        }
    }

    /**
     * Skip everything in the given InputStream up to and including
     * the given MIME boundary.
     *
     * @param raw the InputStream to parse.
     * @param boundary the MIME boundary attribute of the container.
     *
     * @exception IOException if an error occurs.
     */
    static void skipToBoundary(LineInputStream raw, String boundary)
        throws IOException {

        // Trailing spaces and tabs are ignored on both sides. The closing delimiter, which is the
        // boundary followed by "--", does not match, so only an opening or separating boundary
        // line ends the skip.
        String body_boundary =
            "--" + trimTrailingWhitespace(boundary);
        String otherBoundary = null;

        try {
            do {
                // readLine returns null at end of stream, and the NullPointerException that
                // follows is rethrown with a hint about the boundary. The matching boundary line
                // itself is consumed.
                otherBoundary = raw.readLine();
                otherBoundary = trimTrailingWhitespace(otherBoundary);
            } while (!otherBoundary.equals(body_boundary));
        } catch (NullPointerException npe) {
            throw new NullPointerException("Invalid boundary?");
        }
    }

    /**
     * Read a MimeMessage from the given stream.
     *
     * @param in the stream to read from.
     *
     * @return the MimeMessage.
     *
     * @exception IOException if an error occurs.
     */
    static MimeMessage parseMimeMessage(InputStream in)
        throws IOException {

        try {
            // No mail session is passed. Parse errors are reported as IOException carrying only
            // the original message text.
            return new MimeMessage(null, in);
        } catch (MessagingException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private SMimeUtil() {}

    // init
    static {
        // Debug output needs both the CMS-wide debug flag and this class's own flag to be set.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

} // class SMimeUtil
