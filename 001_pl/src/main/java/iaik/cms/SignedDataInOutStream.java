package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * A <code>SignedDataStream</code> that parses a CMS SignedData message from an input stream
 * and, if an output stream is set, writes the trailing components of the SignedData
 * encoding (certificates, CRLs, signer infos and end-of-contents octets) to that output stream.
 * While an output stream is set, the encoding methods of the supertype are not supported.
 * @see iaik.cms.SignedDataStream
 */
public class SignedDataInOutStream
  extends SignedDataStream {

  /**
   * Static, so this setting is shared by every instance in the JVM; it is read through the
   * package-private accessor below.
   */
  private static boolean keepComponentEncodings = true;


  /**
   * The same as <code>SignedDataInOutStream(sdIn, sdOut, null, null)</code>.
   * @exception CMSParsingException if this is not a SignedData representation, or if there is any
   * other parsing error.
   * @see iaik.cms.SignedDataStream
   */
   public SignedDataInOutStream(InputStream sdIn, OutputStream sdOut) throws CMSParsingException, IOException {
     // The cast picks the four-argument constructor that takes a digest algorithm array, rather
     // than another overload that would also accept null.
     this ( sdIn, sdOut, (AlgorithmID[])null, null);
   }


  /**
   * The same as <code>SignedDataInOutStream(sdIn, sdOut, null, securityProvider)</code>;
   * afterwards the given output stream is set.
   * @exception CMSParsingException if this is not a SignedData representation, or if there is any
   * other parsing error.
   */
  public SignedDataInOutStream(InputStream sdIn, OutputStream sdOut, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {

    this ( sdIn, sdOut, (AlgorithmID[])null, securityProvider);
    // This runs after the delegated constructor has already parsed the input. The delegate has
    // already set the field whenever sdOut is non-null, so a null sdOut still leaves it null.
    encodeOutput = sdOut;
  }


   /**
   * The same as <code>SignedDataInOutStream(in, out, digestAlgorithms, null)</code>.
   * @exception CMSParsingException if this is not a SignedData representation, or if there is any
   * other parsing error.
   * @see iaik.cms.SignedDataStream
   */
  public SignedDataInOutStream(InputStream in, OutputStream out, AlgorithmID[] digestAlgorithms) throws CMSParsingException, IOException {

    this ( in, out, digestAlgorithms, null);
  }


  /**
   * Parses the SignedData message from the given input stream.
   * @param sdIn the input stream to parse from
   * @param sdOut the output stream to write to, may be null
   * @param digestAlgorithms the digest algorithms to use, may be null
   * @param securityProvider the security provider to use, may be null
   * @throws CMSParsingException if a parsing error occurs
   * @throws IOException if an I/O error occurs
   */
  public SignedDataInOutStream(InputStream sdIn, OutputStream sdOut, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider) throws CMSParsingException, IOException {

    if (sdIn == null){
      throw new NullPointerException("is must not be null!");
    }
    // A null sdOut leaves the field unset, so the encoding methods of the supertype stay usable.
    if (sdOut != null ){
      encodeOutput = sdOut;
    }

    securityProvider_ = securityProvider;

    // The algorithms are registered before decode, so they are known while the content is parsed.
    if (digestAlgorithms != null){
      digestVector.addAlgorithms(digestAlgorithms);
    }

    // Parsing starts in the constructor, so an output stream must be given here rather than
    // through setOutputStream.
    decode(sdIn);

  }

  /**
   * Parses the SignedData message from the given input stream without an output stream.
   * @param in the input stream to parse from
   * @param digestAlgorithms the digest algorithms to use, may be null
   * @param securityProvider the security provider to use, may be null
   * @throws CMSParsingException if a parsing error occurs
   * @throws IOException if an I/O error occurs
   */
  public SignedDataInOutStream(InputStream in, AlgorithmID[] digestAlgorithms, SecurityProvider securityProvider)
      throws CMSParsingException, IOException {

    super(in, digestAlgorithms, securityProvider);

  }


  /**
   * Returns whether component encodings are kept.
   */
  static boolean updateVersion(){
    return keepComponentEncodings;
  }

  /**
   * Sets whether component encodings are kept. Default value is true.
   * @param keepComponentEncodings whether to keep component encodings
   */
  public static void setKeepComponentEncodings(boolean keepComponentEncodings) {
    SignedDataInOutStream.keepComponentEncodings = keepComponentEncodings;
  }
 
  public void setOutputStream(OutputStream out){
    // A non-null content type means parsing has already begun, and the output target can no longer
    // be changed.
    if (contentType_ != null){
      throw new IllegalStateException(
       "SignedData has been already parsed!"
      );
    }
    encodeOutput = out;

  }

  public void setSDSEncodeListener(SDSEncodeListener listener) throws NoSuchAlgorithmException
  {

    // Each encoding method refuses to run while an output stream is set, because the trailing
    // components go to that stream through write() instead.
    if (encodeOutput != null){
      throw new RuntimeException("Method not supported!");
    }
    super.setSDSEncodeListener(listener);

  }

  public ASN1Object toASN1Object() throws CMSException {
    if (encodeOutput != null){
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object();
  }

  protected ASN1Object toASN1Object(int mode) throws CMSException {
    if (encodeOutput != null){
      throw new RuntimeException("Method not supported!");
    }
    return super.toASN1Object(mode);
  }

  /**
   * Writes the certificates, CRLs and signer infos followed by the closing
   * end-of-contents octets to the output stream that has been set.
   * @exception NullPointerException if no output stream has been set
   * @exception IOException if an encoding or I/O error occurs
   */
   public void write()    throws IOException {

     if (encodeOutput == null){
      throw new NullPointerException("No output stream set!");
    }

    try{

      // The certificates are written as context-specific tag [0] only when there are some. The
      // CRLs below use tag [1] under the same rule.
      if (certSet_ != null && ! certSet_.isEmpty()){
        encodeOutput.write(DerCoder.encode(
          new CON_SPEC(0, certSet_.toASN1Object(), true))
        );
      }

      if (crls_ != null && ! crls_.isEmpty()){
        encodeOutput.write(DerCoder.encode(
          new CON_SPEC(1, crls_.toASN1Object(), true))
        );
      }

      // signerinfos
      encodeOutput.write(DerCoder.encode(
          ASN.createSetOf(signerInfos_)  ));
      // Each 0,0 pair is an end-of-contents marker that closes one indefinite-length encoding
      // still left open by the parsed input. Three pairs are written in total.
      encodeOutput.write(new byte[]{  0, 0  });
      encodeOutput.write(new byte[]{  0, 0  });
      encodeOutput.write(new byte[]{  0, 0  });

    }catch (CodingException ex){
      // Coding failures are wrapped so that callers only have to handle IOException.
      throw new IOException (ex.toString());
    }

   }
  
  public void writeTo(OutputStream out) throws IOException{
    if (encodeOutput != null){
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(out);
  }
  
  public void writeTo(OutputStream out, int modifiers) throws IOException{
    if (encodeOutput != null){
      throw new RuntimeException("Method not supported!");
    }
    super.writeTo(out, modifiers);
  }

}
