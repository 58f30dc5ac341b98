/*
 * Keeps, for each signed receipt request, the Receipt built from an originator SignerInfo together
 * with two hashes: one over the DER SET OF its signed attributes, and one over the DER-encoded
 * Receipt. A static Hashtable keyed by Receipt holds these tuples; storeEntry, getEntry and
 * removeEntry manage it. initDigestStore and writeDigestStore load and save the whole store as one
 * indefinite-length SEQUENCE of DER-encoded entries. When a ReceiptContent arrives,
 * validateReceiptContent finds the tuple by its receipt and compares both stored hashes with the
 * MsgSigDigest and MessageDigest signed attributes of the first receipt SignerInfo.
 */
package iaik.smime.ess.utils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class encapsulates sender message signature and receipt content
 * digest values kept for signed receipt request verification.
 */
public class SenderAndReceiptContentDigest {

  private static boolean debugMode = false;
  static {
    // The flag is true only if both the CMS debug mode and the local default are true, so with the
    // default false it stays false.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * Shared by all instances and threads; lookups rely on Receipt's equals and hashCode, and single
   * calls are synchronized by Hashtable but sequences of calls are not atomic.
   */
  protected static Hashtable digestStore_ = new Hashtable(10);

  protected Receipt receipt_;
  protected byte[] senderMessageDigest_;
  protected byte[] receiptContentDigest_;

  /**
   * Expects the three-component SEQUENCE produced by toASN1Object.
   */
  public SenderAndReceiptContentDigest(ASN1Object object) throws CodingException {
    decode(object);
  }

  /**
   * Uses the default SecurityProvider and passes true as the caching flag to createSetOf.
   */
  public SenderAndReceiptContentDigest(SignerInfo originatorSignerInfo) throws ESSException {
    this(originatorSignerInfo, null, true);
  }

  public SenderAndReceiptContentDigest(SignerInfo originatorSignerInfo,
                                       SecurityProvider sp,
                                       boolean disableCaching) throws ESSException {
    // A null provider falls back to the global SecurityProvider.
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    // create receipt
    receipt_ = new Receipt(originatorSignerInfo);
    // store sender message signature digest value
    Attribute[] signedAttributes = originatorSignerInfo.getSignedAttributes();
    // The sender message digest is a hash over the signed attributes, so without them there is
    // nothing to hash.
    if (signedAttributes == null) {
      throw new ESSException(
          "Cannot calculate message signature digest value. Missing signed attributes in originator SignerInfo!");
    }
    try {
      // The attributes are encoded as a SET OF before hashing; the caching flag is passed straight
      // through.
      byte[] signedAttributesBytes = DerCoder.encode(
          ASN.createSetOf(signedAttributes, disableCaching ));
      // Both hashes use the originator SignerInfo's digest algorithm.
      senderMessageDigest_ = sp.getHash(originatorSignerInfo.getDigestAlgorithm(), signedAttributesBytes);
    } catch (CodingException ce) {
      throw new ESSException("Cannot calculate sender message signarture digest value; " +
                             "error encoding attributes " + ce.toString());
    } catch (NoSuchAlgorithmException nsae) {
      throw new ESSException("Cannot calculate sender message signarture digest value; " +
                             "hash algorithm not available: " + nsae.toString());
    }

    // calculate receipt content digest value
    try {
      // This hash is later compared with the MessageDigest attribute of the receipt's signer in
      // verifySignerInfo.
      receiptContentDigest_ = sp.getHash(originatorSignerInfo.getDigestAlgorithm(),
                                         DerCoder.encode(receipt_.toASN1Object()));
    } catch (NoSuchAlgorithmException nsae) {
      throw new ESSException("Cannot calculate receipt content digest value: " + nsae.toString());
    }
  }

  public SenderAndReceiptContentDigest(Receipt rcpt,
                                       byte[] senderMessageDigest,
                                       byte[] receiptContentDigest) {
    // All three values are required; the arrays are stored by reference, not copied.
    if (rcpt == null) {
      throw new IllegalArgumentException( "Cannot create SenderAndReceiptContentDigest. Missing receipt!");
    }
    if (senderMessageDigest == null) {
      throw new IllegalArgumentException( "Cannot create SenderAndReceiptContentDigest. Missing sender message digest!");
    }
    if (receiptContentDigest == null) {
      throw new IllegalArgumentException( "Cannot create SenderAndReceiptContentDigest. Missing sender message digest!");
    }
    receipt_ = rcpt;
    senderMessageDigest_ = senderMessageDigest;
    receiptContentDigest_ = receiptContentDigest;
  }

  /**
   * Reads exactly one DER object from the stream, which lets initDigestStore call it repeatedly on
   * the same stream.
   */
  public SenderAndReceiptContentDigest(InputStream digestStoreFragment) throws IOException {
    decode(digestStoreFragment);
  }

  public static void clearDigestStore() {
    digestStore_.clear();
  }

  public void decode(ASN1Object asn1) throws CodingException {
    try {
      // Component order must match toASN1Object; a receipt parsing failure is rethrown as
      // CodingException.
      receipt_ = new Receipt(asn1.getComponentAt(0));
      senderMessageDigest_ = (byte[])asn1.getComponentAt(1).getValue();
      receiptContentDigest_ = (byte[])asn1.getComponentAt(2).getValue();
    } catch (CMSParsingException cmspe) {
      throw new CodingException(cmspe.toString());
    }
  }

  public void decode(InputStream digestStoreFragment) throws IOException {
    try {
      decode(DerCoder.decode(digestStoreFragment));
    } catch (CodingException ce) {
      // Coding errors surface as IOException to stream callers.
      throw new IOException("Error decoding SenderAndReceiptContentDigest: " + ce.toString());
    }
  }

  public static Enumeration getAllEntries() {
    // Returns the stored tuples in the order the Hashtable yields them.
    return digestStore_.elements();
  }

  public static SenderAndReceiptContentDigest getEntry(Receipt rcpt) {
    return (SenderAndReceiptContentDigest)digestStore_.get(rcpt);
  }

  public Receipt getReceipt() {
    return receipt_;
  }

  public byte[] getReceiptContentDigest() {
    return receiptContentDigest_;
  }

  public byte[] getSenderMessageDigest() {
    return senderMessageDigest_;
  }

  public static void initDigestStore(InputStream in) throws IOException {
    // The store is cleared first, so a decoding failure midway leaves only the entries read so
    // far.
    digestStore_.clear();
    DerInputStream din;
    // An existing DerInputStream is reused so its read position stays shared with the caller.
    if (in instanceof DerInputStream) {
      din = (DerInputStream)in;
    } else {
      din = new DerInputStream(in);
    }
    DerInputStream storeDin = din.readSequence();
    // nextTag returns -1 once the sequence contents are exhausted; each loop reads one entry and
    // replaces any entry with an equal receipt.
    while (storeDin.nextTag() > -1) {
      storeEntry(new SenderAndReceiptContentDigest(storeDin));
    }
    // The end-of-contents octets are read explicitly only for provider versions 3.16 and later.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      storeDin.readEOC();
    }
  }

  public static SenderAndReceiptContentDigest removeEntry(Receipt rcpt) {
    return (SenderAndReceiptContentDigest)digestStore_.remove(rcpt);
  }

  public static SenderAndReceiptContentDigest removeEntry(SenderAndReceiptContentDigest tuple) {
    return (SenderAndReceiptContentDigest)digestStore_.remove(tuple.getReceipt());
  }

  public static SenderAndReceiptContentDigest storeEntry(SenderAndReceiptContentDigest tuple) {
    // Replaces any tuple with an equal receipt and returns the replaced tuple, or null if there
    // was none.
    return (SenderAndReceiptContentDigest)digestStore_.put(tuple.getReceipt(), tuple);
  }

  /**
   * ASN1
   *  SenderAndReceiptContentDigest ::= SEQUENCE {
   *         receipt Receipt,
   *         senderMessageDigest OCTET STRING,
   *         receiptContentDigest OCTET STRING }
   */
  public ASN1Object toASN1Object() {
    ConstructedType asn1 = new SEQUENCE();
    // add receipt
    asn1.addComponent(receipt_.toASN1Object());
    // add sender message signature digest value
    asn1.addComponent(new OCTET_STRING(senderMessageDigest_));
    // add receipt content message digest value
    asn1.addComponent(new OCTET_STRING(receiptContentDigest_));

    return asn1;
  }

  public String toString() {
    StringBuffer stringBuf = new StringBuffer();
    stringBuf.append("Receipt: " + receipt_ + "\n");
    stringBuf.append("senderMessageDigest: " + Util.toString(senderMessageDigest_) + "\n");
    stringBuf.append("receiptContentDigest: " + Util.toString(receiptContentDigest_));
    return stringBuf.toString();
  }

  /**
   * Checks that the receipts are equal before comparing the digest attributes, since this instance
   * was not looked up by the receipt.
   */
  public void validate(ReceiptContent rc) throws CMSException, ESSException {
    // check receipt equality
    if (!receipt_.equals(rc.getReceipt())) {
      // receipts do not match
      throw new ESSException("Validation error: Receipts do not match!");
    }
    verifyContent(rc);
  }

  private void verifySignerInfo(SignerInfo signerInfo) throws CMSException, ESSException {
    // verify MsgSigDigest Attribute
    MsgSigDigest msgSigDigest = (MsgSigDigest)signerInfo.getSignedAttributeValue(MsgSigDigest.oid);
    if (msgSigDigest == null) {
      throw new ESSException("Validation Error: No MsgSigDigest attribute in Receipt SignerInfo!");
    } else {
      // Byte comparison of the stored hash of the originator's signed attributes with the value in
      // the receipt's MsgSigDigest attribute.
      if (!CryptoUtils.equalsBlock(senderMessageDigest_, msgSigDigest.getDigest())) {
        throw new ESSException(
            "Validation Error: MsgSigDigest value does not match to sender signature digest value!");
      }
    }
    // verify MessageDigest attribute
    CMSMessageDigest messageDigest = (CMSMessageDigest)signerInfo.getSignedAttributeValue(CMSMessageDigest.oid);
    if (messageDigest == null) {
      throw new ESSException("Validation Error: No MessageDigest attribute in Receipt SignerInfo!");
    } else {
      // Byte comparison of the stored hash of the encoded receipt with the receipt signer's
      // MessageDigest attribute.
      if (!CryptoUtils.equalsBlock(receiptContentDigest_, messageDigest.getDigest())) {
        throw new ESSException(
            "Validation Error: MessageDigest attribute value does not match to receipt content digest value!");
      }
    }
  }

  private void verifyContent(ReceiptContent rc) throws CMSException, ESSException {
    // Only the first SignerInfo is checked; an empty array throws ArrayIndexOutOfBoundsException
    // on the next line.
    SignerInfo[] receiptSignerInfos = rc.getSignerInfos();
    // TODO: verify the signer info -> check if signature is valid!
    // SignerInfo verification -> MsgSigDigest, MessageDigest
    SignerInfo signerInfo = receiptSignerInfos[0];
    verifySignerInfo(signerInfo);
  }

  /**
   * The lookup by receipt replaces the equality check in validate; the entry stays in the store
   * after a successful check.
   */
  public static SenderAndReceiptContentDigest validateReceiptContent(ReceiptContent rc) throws CMSException, ESSException {
    SenderAndReceiptContentDigest tuple = getEntry(rc.getReceipt());
    if (tuple == null) {
      throw new ESSException("Cannot validate ReceiptContent: No digest values kept for this Signed Receipt!");
    }
    tuple.verifyContent(rc);
    return tuple;
  }

  public static void writeDigestStore(OutputStream out) throws IOException {
    // SEQUENCE tag with indefinite length
    out.write(48);
    // Together with the 48 (0x30, SEQUENCE) written before it, -128 is written as byte 0x80,
    // indefinite length, because write(int) keeps only the low eight bits.
    out.write(-128);
    // An empty store is written as just 30 80 00 00, which initDigestStore reads back as an empty
    // store.
    if (digestStore_.isEmpty() == false) {
      Enumeration elems = getAllEntries();
      while (elems.hasMoreElements()) {
        out.write(DerCoder.encode(
                      ((SenderAndReceiptContentDigest)elems.nextElement()).toASN1Object()));
      }
    }
    // end-of-contents octets
    out.write(0);
    // The two zero bytes are the end-of-contents octets that close the indefinite-length SEQUENCE.
    out.write(0);
  }

  public void writeTo(OutputStream out) throws CMSException, IOException {
    // Writes this single entry in definite-length DER, the same form writeDigestStore writes for
    // each entry.
    DerCoder.encodeTo(toASN1Object(), out);
  }

}
