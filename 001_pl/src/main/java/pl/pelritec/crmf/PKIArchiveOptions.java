package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * Class <i>PKIArchiveOptions</i>.
 */
public class PKIArchiveOptions implements ASN1Type {

    /** The object identifier. */
    public static final ObjectID OID = new ObjectID("1.3.6.1.5.5.7.5.1.4");

    /** Tag for encrypted key field. */
    public static final int ENCRYPTED_PRIV_KEY = 0;

    /** Tag for key generation parameters field. */
    public static final int KEY_GEN_PARAMETERS = 1;

    /** Tag for archive priv key field. */
    public static final int ARCHIVE_REM_GEN_PRIV_KEY = 3;

    /** Encrypted key field. */
    private EncryptedKey encryptedPrivKey;

    /** Key generation parameters field. */
    private OCTET_STRING keyGenParameters;

    /** Archive priv key field. */
    private BOOLEAN archiveRemGenPrivKey;

    /**
     * Creates & empty PKIArchiveOptions.
     */
    public PKIArchiveOptions() {
    }

    /**
     * Constructor.
     * @param tag - field tag
     * @param pKIArchiveOptionsAttribute - one of archive options
     * @throws CodingException if the tag parameter is unknown
     * @see #ENCRYPTED_PRIV_KEY
     * @see #KEY_GEN_PARAMETERS
     * @see #ARCHIVE_REM_GEN_PRIV_KEY
     */
    public PKIArchiveOptions(int tag,
                             ASN1Object pKIArchiveOptionsAttribute)
      throws CodingException {
        // Sets exactly one of the three fields. For tags 1 and 3 the attribute must already be an
        // OCTET_STRING or a BOOLEAN. Any other type fails here with a ClassCastException, not a
        // CodingException.
        switch (tag) {
            case ENCRYPTED_PRIV_KEY:
                encryptedPrivKey = new EncryptedKey(pKIArchiveOptionsAttribute);
                break;
            case KEY_GEN_PARAMETERS:
                keyGenParameters = (OCTET_STRING)pKIArchiveOptionsAttribute;
                break;
            case ARCHIVE_REM_GEN_PRIV_KEY:
                archiveRemGenPrivKey = (BOOLEAN)pKIArchiveOptionsAttribute;
                break;
            default:
                throw new CodingException("Uknown tag: " + tag);
        }
    }

    /**
     * Constructor.
     * @param pKIArchiveOptions - ASN1-encoded pKIArchiveOptions
     * @throws CodingException if coding fails
     */
    public PKIArchiveOptions(ASN1Object pKIArchiveOptions)
      throws CodingException {
        // Decoding fills at most one field; input it does not recognise leaves the object empty.
        decode(pKIArchiveOptions);
    }

    /**
     * Returns the current archive options field tag. Only one field cand be set.
     * @return the tag of the current set field
     * @throws CodingException if none field is set
     * @see #ENCRYPTED_PRIV_KEY
     * @see #KEY_GEN_PARAMETERS
     * @see #ARCHIVE_REM_GEN_PRIV_KEY
     */
    public int getTag()
      throws CodingException {
        // The fields are checked in the same order as in getPKIArchiveOptions and toASN1Object. So
        // if more than one ends up set, for example after envelopeKey on an instance built with
        // another tag, encryptedPrivKey wins in all three.
        int tag = -1;
        if (encryptedPrivKey != null) {
            tag = ENCRYPTED_PRIV_KEY;
        } else if (keyGenParameters != null) {
            tag = KEY_GEN_PARAMETERS;
        } else if (archiveRemGenPrivKey != null) {
            tag = ARCHIVE_REM_GEN_PRIV_KEY;
        } else {
            throw new CodingException("None field is set.");
        }
        return tag;
    }

    /**
     * Sets private key as enveloped data in "encrypted PrivKey" field.
     * @param privateKey - private key to envelope
     * @param recipient - one of recipients
     * @throws CodingException if coding.
     */
    public void envelopeKey(PrivateKey privateKey,
                            X509Certificate recipient)
      throws CodingException {
        // Replaces any earlier encrypted key but leaves the other fields untouched. Because
        // encryptedPrivKey is checked first, it takes precedence from now on.
        encryptedPrivKey = new EncryptedKey();
        encryptedPrivKey.setEnvelopedData(privateKey, recipient);
    }

    /**
     * De-envelopes private key.
     * @param recipient - one of recipients
     * @return private key
     * @throws CodingException if decoding fails
     */
    public PrivateKey deEnvelopeKey(PrivateKey recipient)
      throws CodingException {
        // Requires encryptedPrivKey to be set, either by envelopeKey or by decoding tag [0]. With
        // either of the other options set, this dereferences null.
        return encryptedPrivKey.getEnvelopedData(recipient);
    }

    /**
     * Returns a ASN1-encoded current archive option.
     * @return ASN1Object encoded
     * @throws CodingException if coding fails
     */
    public ASN1Object getPKIArchiveOptions()
      throws CodingException {
        // Unlike toASN1Object, this returns the bare value without its context tag.
        ASN1Object pKIArchiveOptions = null;
        if (encryptedPrivKey != null) {
            pKIArchiveOptions = encryptedPrivKey.toASN1Object();
        } else if (keyGenParameters != null) {
            pKIArchiveOptions = keyGenParameters;
        } else if (archiveRemGenPrivKey != null) {
            pKIArchiveOptions = archiveRemGenPrivKey;
        } else {
            throw new CodingException("None field is set.");
        }
        return pKIArchiveOptions;
    }

    /**
     * Encodes object.
     * @return the ASN1-encoded object
     * @throws CodingException if coding fails
     */
    @Override
    public ASN1Object toASN1Object()
      throws CodingException {
        ASN1Object pKIArchiveOptions = null;
        if (encryptedPrivKey != null) {
            // Explicit tagging: the two-argument CON_SPEC keeps the inner encoding whole, so
            // decode takes the value as it is, without forcing a type.
            pKIArchiveOptions = new CON_SPEC(ENCRYPTED_PRIV_KEY,
                                           encryptedPrivKey.toASN1Object());
        } else if (keyGenParameters != null) {
            // Implicit tagging replaces the OCTET STRING tag with [1], so decode must restore the
            // type with forceImplicitlyTagged.
            pKIArchiveOptions = new CON_SPEC(KEY_GEN_PARAMETERS,
                                       keyGenParameters, true);
        } else if (archiveRemGenPrivKey != null) {
            // archiveRemGenPrivKey is encoded with context tag [2]
            pKIArchiveOptions = new CON_SPEC(2,
                                       archiveRemGenPrivKey, true);
        } else {
            throw new CodingException("None field is set.");
        }
        return pKIArchiveOptions;
    }

    /**
     * Decodes the object.
     * @param pKIArchiveOptions - the ASN1-encoded pKIArchiveOptions object
     * @throws CodingException if decoding fails
     */
    @Override
    public void decode(ASN1Object pKIArchiveOptions)
      throws CodingException {
        // Input that is not context-specific, or that carries a tag other than 0, 1 or 2, is
        // ignored silently. The object then stays empty and getTag throws later.
        if (pKIArchiveOptions instanceof CON_SPEC) {
            CON_SPEC cs = (CON_SPEC)pKIArchiveOptions;
            if (cs.getAsnType().getTag() == ENCRYPTED_PRIV_KEY) {
                encryptedPrivKey = new EncryptedKey((ASN1Object)cs.getValue());
            } else  if (cs.getAsnType().getTag() == KEY_GEN_PARAMETERS) {
                cs.forceImplicitlyTagged(ASN.OCTET_STRING);
                keyGenParameters = (OCTET_STRING)cs.getValue();
            } else  if (cs.getAsnType().getTag() == 2) {
                // archiveRemGenPrivKey is encoded with context tag [2]
                cs.forceImplicitlyTagged(ASN.BOOLEAN);
                archiveRemGenPrivKey = (BOOLEAN)cs.getValue();
            }
        }
    }

    /**
     * Returns a string representation of this.
     * @return this formatted string
     */
    @Override
    public String toString() {
        String pKIArchiveOptionsStr = "";
        if (encryptedPrivKey != null) {
            pKIArchiveOptionsStr = "\nencryptedPrivKey: ";
        } else if (keyGenParameters != null) {
            pKIArchiveOptionsStr = "\nkeyGenParameters: ";
        } else if (archiveRemGenPrivKey != null) {
            pKIArchiveOptionsStr = "\narchiveRemGenPrivKey: ";
        }
        // On an empty instance getTag throws, and toString rethrows that as a RuntimeException. It
        // is therefore usable only once a field is set.
        StringBuffer pKIArchiveOptions = new StringBuffer(pKIArchiveOptionsStr);
        try {
            if (getTag() == KEY_GEN_PARAMETERS) {
                try {
                    // Key generation parameters print as a byte count plus their raw octets; the
                    // other options print their decoded value.
                    byte[] bytes = keyGenParameters.getWholeValue();
                    pKIArchiveOptions.append(bytes.length + " bytes=" +
                                        Util.toString(bytes));
                } catch (IOException ex) {
                    throw new RuntimeException(ex.toString());
                }
            } else {
                pKIArchiveOptions.append(getPKIArchiveOptions().getValue().toString());
            }
        } catch (CodingException ex) {
            throw new RuntimeException(ex.toString());
        }
        return pKIArchiveOptions.toString();
    }

}
