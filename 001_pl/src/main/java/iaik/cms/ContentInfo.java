package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * CMS ContentInfo class.
 */
public class ContentInfo {

    /**
     * The content factory.
     */
    private static ContentFactory factory;
    
    /**
     * Table with default Content implementations.
     */
    private final static HashMap contentClasses;
    
    /**
     * Boolean indicating whether to cache every Content's encoding.
     */
    private static boolean keepEncoded;
    
    /**
     * The content type.
     */
    private ObjectID contentType;
    
    /**
     * The Content.
     */
    private Content content;
    
    /**
     * The ASN.1 encoding of the Content.
     */
    private byte[] encodedContent;
    
    /**
     * The content input stream, for the case we don't want to decode it right now.
     */
    private DerInputStream contentStream;

    /**
     * True once parseContent succeeded or getContentInputStream handed out the raw stream. After
     * that, toASN1Object no longer tries to parse.
     */
    private boolean contentParsed = false;

    /**
     * Cached class object of the Content interface.
     */
    static Class contentClass;
    
    static {
      
        try {
            // The factory class is chosen by provider version. Any Throwable while loading or
            // instantiating it falls back to new iaik.cms.c().
            factory = (Utils.getIaikProviderVersion() >= 3.17)
            		? (ContentFactory)Class.forName("iaik.cms.d").newInstance()
            		: (ContentFactory)Class.forName("iaik.cms.c").newInstance();
        } catch(Throwable ex) {
            factory = new iaik.cms.c();
        }
        
        // This table is consulted only when the factory cannot create a content for the requested
        // type.
        contentClasses = new HashMap(10);
        
        contentClasses.put(ObjectID.cms_data, "iaik.cms.Data");
        contentClasses.put(ObjectID.cms_digestedData, "iaik.cms.DigestedData");
        contentClasses.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
        contentClasses.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedData");
        contentClasses.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedData");
        contentClasses.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedData");
        contentClasses.put(ContentInfoStream.OID_AUTH_ENVELOPED_DATA, "iaik.cms.AuthEnvelopedData");
        contentClasses.put(ContentInfoStream.OID_COMPRESSED_DATA, "iaik.cms.CompressedData");
        contentClasses.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
        
        // Off by default: decode leaves the content unparsed until getContent or toASN1Object
        // needs it.
        keepEncoded = false;
    }
    
    private ContentInfo() {
    }
    
    /**
     * Create and parse a CMS ContentInfo from the given ASN.1 structure.
     *
     * @param  asn1 The ASN.1 structure to decode.
     * @exception CMSParsingException If parsing the given ASN.1 structure fails.
     */
    public ContentInfo(ASN1Object asn1) throws CMSParsingException {
        
        this();
        
        // The structure is re-encoded to DER so that it is parsed by the same stream decoder as
        // the InputStream constructor.
        byte[] encoded = DerCoder.encode(asn1);
        ByteArrayInputStream in = new ByteArrayInputStream(encoded);
        try {
            DerInputStream derIn = new DerInputStream(in);
            decode(derIn);
        } catch(IOException ex) {
            throw new CMSParsingException("Error parsing ContentInfo: " +
                ex.getMessage());
        }
    }
    
    /**
     * Create ContentInfo from Content.
     *
     * @param content The Content to encapsulate.
     */
    public ContentInfo(Content content) {
        this();
        // The content type is taken from the content, so a null content throws
        // NullPointerException.
        contentType = ((Content)content).getContentType();
        this.content = content;
    }
    
    /**
     * Create and parse a new ContentInfo from the given input stream.
     *
     * @param in The input stream containing the ContentInfo ASN.1 encoding.
     * @exception IOException If reading from the input stream fails.
     * @exception CMSParsingException If parsing fails due to some other reason.
     */
    public ContentInfo(InputStream in) throws IOException, CMSParsingException {
        this();
        
        if(in instanceof DerInputStream)
            decode((DerInputStream)in);
        else
            decode(new DerInputStream(in));
    }

    /**
     * Static helper to load a class by name.
     *
     * @param  className  The name of the class to load.
     * @return The loaded class.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        NoClassDefFoundError ncdfe = new NoClassDefFoundError(ex.getMessage());
        throw ncdfe;
      }
    }

    /**
     * Create the specific content implementation with the given content type.
     *
     * @param contentType The ObjectID of the content type.
     * @return A created Content instance.
     * @exception CMSException If instantiation fails due to some other reason.
     */
    public static Content create(ObjectID contentType) throws CMSException {
        Class contentClass = null;
        Content cont = null;
        
        try {
            // The Content interface class is loaded once and cached in contentClass. Any exception
            // from the factory falls through to the table lookup below.
            cont = (Content)factory.create(iaik.cms.ContentInfo.contentClass != null ? iaik.cms.ContentInfo.contentClass : (iaik.cms.ContentInfo.contentClass = iaik.cms.ContentInfo.loadClass("iaik.cms.Content")), contentType, false);
        } catch(Exception ex) {
            String className = (String)contentClasses.get(contentType);
            if(className == null)
                throw new CMSException("No implementation for " +
                    contentType.getName());
            
            try {
                contentClass = Class.forName(className);
            
                if(contentClass == null)
                    throw new CMSException("No implementation for " +
                        contentType.getName());
            
                // Classes named in the table must implement Content. Otherwise creation fails with
                // CMSException.
                if(!(iaik.cms.ContentInfo.contentClass != null ? iaik.cms.ContentInfo.contentClass : (iaik.cms.ContentInfo.contentClass = iaik.cms.ContentInfo.loadClass("iaik.cms.Content"))).isAssignableFrom(contentClass))
                    throw new InstantiationException("Class " + contentClass +
                        " is no Content implementation!");
            
                // The class is registered with the factory before it is instantiated through it.
                register(contentType, contentClass);
                cont = (Content)factory.create(contentClass);
            } catch(ClassNotFoundException ex1) {
                throw new CMSException(ex1.toString());
            } catch(InstantiationException ex1) {
                throw new CMSException(ex1.toString());
            }
        }
        
        return cont;
    }
    
    /**
     * Create a Content from the given content type and content ASN1 structure.
     *
     * @param contentType The type of the content to create.
     * @param contentASN1  The content as ASN.1 structure.
     * @return A created and parsed Content instance.
     * @exception CMSParsingException If parsing the ASN.1 structure fails.
     */
    public static Content create(ObjectID contentType,
        ASN1Object contentASN1) throws CMSParsingException {
        try {
            Content content = create(contentType);
            content.decode(contentASN1);
            return content;
        } catch(CMSException ex) {
            throw new CMSParsingException(ex.getMessage());
        }
    }
    
    protected void decode(DerInputStream derIn)
        throws IOException, CMSParsingException {

        // ContentInfo is a SEQUENCE of the content type OID and a context-specific content
        // element. Only the element's stream is kept here.
        DerInputStream contentInfo = derIn.readSequence();
        
        contentType = contentInfo.readObjectID();
        
        contentStream = contentInfo.readContextSpecific();
        
        // keepEncoded is static, so this setting applies to every ContentInfo decoded after it is
        // changed.
        if(keepEncoded) {
            parseContent();
        }
    }
  
    /**
     * Does nothing when there is no content stream, for example when the ContentInfo was built
     * from a Content.
     */
    private void parseContent() throws IOException, CMSParsingException{
        
      if(contentStream != null) {
        
        Content cont;
        try {
          cont = create(contentType);
        }
        catch(CMSException ex) {
          throw new CMSParsingException(ex.getMessage());
        }
        
        // The flag is read again here, and may differ from its value at decode time. The traced
        // bytes become what getContentInputStream returns.
        if(keepEncoded) {
          TracedInputStream tracedIn = new TracedInputStream(contentStream);
          cont.decode(tracedIn);
          encodedContent = tracedIn.getTracedData();
          //  Ignore DER-EOC octets.
          contentStream.readEOC();
        } else {
          cont.decode(contentStream);
        }
        content = cont;
        
        // Set only after a successful decode. A failure leaves it false, so a later call will try
        // again.
        contentParsed = true;
      }
    }

    /**
     * Get the Content.
     *
     * @return The Content.
     */
    public Content getContent() throws CMSRuntimeException {
      // Parsed lazily on first access. Failures become the unchecked CMSRuntimeException.
      if (content == null) {
        try {
          parseContent();
        }
        catch (Exception ex) {
          throw new CMSRuntimeException("Error parsing content: " + ex.toString());
        }
      }
      return content;
    }
  
    /**
     * Get an <code>InputStream</code> for the ASN.1 encoding of the <code>Content</code>, if available.
     */
    public InputStream getContentInputStream() {
      InputStream contentInStream = null;
      // Cached bytes are preferred. Handing out the raw stream marks the content as parsed, so
      // toASN1Object then throws unless the content was already parsed.
      if(encodedContent != null) {
        contentInStream = new ByteArrayInputStream(encodedContent);
      } else if(contentStream != null) {
        contentParsed = true;
        contentInStream = contentStream;
      }
      return contentInStream;
    }

    /**
     * Get the type of the Content.
     *
     * @return The ObjectID of the content type.
     */
    public ObjectID getContentType() {
        return contentType;
    }
    
    /**
     * Get this ContentInfo in DER encoding.
     *
     * @return This ContentInfo's DER encoding.
     * @exception CMSException If an error during encoding occurred.
     */
    public byte[] getEncoded() throws CMSException {
        return toByteArray();
    }
    
    /**
     * Set if encoded Content should be cached while decoding.
     *
     * @param keepEncoded If <code>true</code>, the Content encoding
     *	is cached, which has to be read during decoding.
     */
    public static void keepEncodedContent(boolean keepEncoded) {
        // Static: affects every decode that follows, in all instances.
        ContentInfo.keepEncoded = keepEncoded;
    }
    
    /**
     * Register given content implementation class for the given content type.
     *
     * @param type The ObjectID of the content type.
     * @param contentClass The implementation class for that content type.
     */
    public static void register(ObjectID type, Class contentClass) {
        // Registration goes to the shared static factory, so it applies to all later create calls.
        factory.register(iaik.cms.ContentInfo.contentClass != null ? iaik.cms.ContentInfo.contentClass : (iaik.cms.ContentInfo.contentClass = iaik.cms.ContentInfo.loadClass("iaik.cms.Content")), type, contentClass);
    }
    
    /**
     * Set the Content.
     *
     * @param content The Content to set.
     */
    public void setContent(Content content) {
        contentType = content.getContentType();
        this.content = content;
    }
    
    /**
     * Get this ContentInfo in ASN.1 syntax.
     *
     * @return This ContentInfo in ASN.1 syntax.
     * @exception CMSException If encoding fails.
     */
    public ASN1Object toASN1Object() throws CMSException {
        
        if(this.contentType == null) {
            throw new CMSException("Cannot create ASN.1 object. At least " +
                "the content type must be set!");
        }
        
        // Use indefinite-length encoding if the content is encoded in blocks.
        boolean blockSizeNotZero;

        // Checked before the lazy parse below. A content that is not yet parsed therefore gets
        // definite-length encoding.
        if(this.content == null) {
          blockSizeNotZero = false;
        }
        else {
          blockSizeNotZero = content.getBlockSize() > 0;
        }
        
        // A positive block size selects indefinite-length encoding for both the SEQUENCE and the
        // tagged content.
        SEQUENCE contentInfoAsn1 = new SEQUENCE(blockSizeNotZero);
        
        contentInfoAsn1.addComponent(contentType);

        if (!contentParsed) {
          try {
            parseContent();
          }
          catch (IOException ex) {
            throw new CMSException(ex.getMessage());
          }
        }
        if(this.content != null) {
          // The local CON_SPEC named content shadows the field. Tag 0 wraps the content's own
          // ASN.1 structure.
          CON_SPEC content = new CON_SPEC(0, this.content.toASN1Object());
          content.setIndefiniteLength(blockSizeNotZero);
          contentInfoAsn1.addComponent(content);
        } else {
            // Empty content is not allowed.
            throw new CMSException("CMS ContentInfo with empty content not allowed!");
        }
        
        return contentInfoAsn1;
    }
    
    /**
     * Get this ContentInfo in ASN.1 encoded form.
     *
     * @return This ContentInfo's DER encoding.
     * @exception CMSException  If an error during encoding occurs.
     */
    public byte[] toByteArray() throws CMSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), out);
            return out.toByteArray();
        } catch(IOException ex) {
            throw new CMSException(ex.getMessage());
        }
    }
    
    /**
     * Return the ContentInfo as string representation.
     *
     * @return The string representation of this ContentInfo.
     */
    public String toString() {
        return toString(false);
    }
    
    /**
     * Return the ContentInfo as string representation.
     *
     * @param verbose If <code>true</code>, print full content in readable
     * 	form.
     * @return The string representation of this ContentInfo.
     */
    public String toString(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        
        sb.append("ContentType: " + contentType.getName() + " {\n");
        
        if(content == null)
            sb.append("No content!\n");
        else
            sb.append(content.toString(verbose) + "\n}");
        
        return sb.toString();
    }
    
    /**
     * Write this ContentInfo structure to the given OuputStream.
     *
     * @param out The OutputStream to write to.
     * @exception IOException If writing fails.
     * @exception CMSException If the ASN.1 structure cannot be coded.
     */
    public void writeTo(OutputStream out) throws IOException, CMSException {
        // Throws CMSException when the content type is missing or no content is available.
        DerCoder.encodeTo(toASN1Object(), out);
    }
}
