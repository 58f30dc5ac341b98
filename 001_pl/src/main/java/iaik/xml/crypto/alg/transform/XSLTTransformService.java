/*
 * Applies an XSLT stylesheet as an XML Signature transform and returns the result as an octet
 * stream. Node-set input is first turned into bytes, either by the data's own expatiator or by an
 * inclusive canonicalization TransformService. The bytes are then parsed by a SAX reader that
 * cannot fetch external entities or DTDs. They are run through the stylesheet held in
 * parameterSpec, so one of the setParameterSpec methods must run before transform. The transformer
 * comes from secureTransformer, which tries to switch on the JAXP secure-processing feature.
 * Transformers whose class name starts with com.sun are version-checked, and all other
 * transformers are wrapped in SecTrans, which refuses extension functions and reports extension
 * elements as unavailable.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.functions.FuncExtFunction;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLTTransformService extends TransformServiceImpl {


  /**
   * The minimal java version (patchlevel) required for working with <code>XSLT</code>
   * while using the <code>JDK</code>'s own <code>XSLT-Transformer</code>
   * (<code>XSLTC</code>) with secure processing.
   */
  private static final String minJavaVersion= "1.5.0_12".intern();

  

  /**
   * Holds the stylesheet as a DOMStructure; transform and getAlgorithmParameters both read its
   * node from here.
   */
  XSLTTransformParameterSpec parameterSpec;

  /**
   * May still be null after the spec-only setter runs; getAlgorithmParameters builds it on first
   * use.
   */
  XSLTTransformParameterImpl parameterImpl;

  /**
   * A non-null spec of any type other than XSLTTransformParameterSpec fails the cast with a
   * ClassCastException.
   */
  protected void setParameterSpec(AlgorithmParameterSpec param)
    throws InvalidAlgorithmParameterException {
    if (param == null) {
      throw new InvalidAlgorithmParameterException("Transform " +
        this.getAlgorithm() + " requires parameters.");
    } else {
      parameterSpec = (XSLTTransformParameterSpec) param;
    }
  }

  /**
   * Only a list with exactly one XSLTTransformParameterImpl is accepted; that one call sets both
   * fields. An empty list means the parameters are missing, and any other size or element type is
   * rejected as unsupported.
   */
  protected void setParameterSpec(List params)
    throws InvalidAlgorithmParameterException {

    if (params.size() == 1 &&
      params.get(0) instanceof XSLTTransformParameterImpl) {
      this.parameterImpl = (XSLTTransformParameterImpl) params.get(0);
      this.parameterSpec = new XSLTTransformParameterSpec(new DOMStructure(
        this.parameterImpl.getStylesheet()));
    } else if (params.size() == 0) {
      throw new InvalidAlgorithmParameterException(
        "Transform " + this.getAlgorithm() + " requires parameters.");
    } else {
      throw new InvalidAlgorithmParameterException(
        "AlgorithmParameters not supported by CanonicalizationMethod " +
        this.getAlgorithm() + ".");
    }

  }

  /**
   * Returns the parameters of this XSLTTransformService
   * as an XSLTTransformParameterImpl Object.
   *
   * @return A list containing the parameters as node parented by a
   *   XSLTTransformParameterImpl instance (never <code>null</code>)
   * @see XSLTTransformParameterImpl
   */
  public List getAlgorithmParameters() {
    // This needs parameterSpec to be set already, with a DOMStructure stylesheet; the impl built
    // here is cached and reused.
    if (parameterImpl == null) {
      parameterImpl = new XSLTTransformParameterImpl(
        ((DOMStructure) parameterSpec.getStylesheet()).getNode());
    }

    // Each call returns a new one-element list that holds the same cached impl.
    List ret = new ArrayList(1);

    ret.add(parameterImpl);

    return ret;

  }

  public AlgorithmParameterSpec getParameterSpec() {
    return parameterSpec;
  }

  // create a secure xslt transformer
  public static Transformer secureTransformer(URIResolver resolver,
    DOMSource domSource, XMLCryptoContext context)
    throws javax.xml.transform.TransformerConfigurationException,
      TransformException {

    TransformerFactory tf = TransformerFactory.newInstance();

    // All three callbacks rethrow, so even a warning aborts compiling the stylesheet instead of
    // being reported and skipped.
    final ErrorListener el = new ErrorListener() {
        public void warning(TransformerException exception)
          throws TransformerException {
          throw exception;
        }

        public void error(TransformerException exception)
          throws TransformerException {
          throw exception;
        }

        public void fatalError(TransformerException exception)
          throws TransformerException {
          throw exception;
        }
      };

    tf.setErrorListener(el);

    // enable secure processing reflectively, the factory may not support it
    try {
      // setFeature(String, boolean) is looked up reflectively, and String.class is cached in
      // stringClass on first use. Catching Throwable covers both a missing method and a factory
      // that rejects the feature, and neither case is fatal.
      Method m= TransformerFactory.class.getMethod("setFeature",new Class[] {stringClass != null? stringClass : (stringClass= classForName("java.lang.String")),boolean.class});
      m.invoke(tf, new Object[] {"http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE });
    }
    catch(Throwable e) {

      // The failure is only reported if the context supplies a debug writer; otherwise creating
      // the transformer carries on silently.
      OutputStreamWriter writer= Debug.getOutputStreamWriterFrom(context);

      if(writer != null) {
        try {
          writer.write("\n" + "Enabling feature \"http://javax.xml.XMLConstants/feature/secure-processing\" for XALAN not possible." + "\n" + "Using alternative security mechanism.");
          writer.flush();
        }
        catch(IOException e1) {
          // A broken debug stream is only logged and does not stop the transform.
          Debug.topLevelLog("Failed to write to debug output stream. " + e1.getMessage());
        }
      }
    }

    // The factory's resolver handles xsl:import and xsl:include while the stylesheet compiles;
    // transform sets the resolver again on the transformer for lookups at run time.
    tf.setURIResolver(resolver);

    Transformer trans = tf.newTransformer(domSource);

    // the JDK's own XSLTC transformer relies on the secure processing feature
    if (trans.getClass().getName().startsWith("com.sun")) {
      String version= XSecProvider.getSysProperty("java.version");

      // The versions are compared number by number, e.g. "1.5.0_9" ranks below "1.5.0_12" and
      // throws. The check applies only when the JDK's own Xerces/Xalan are in use.
      String[] v= version.split("\\D+"), min= minJavaVersion.split("\\D+");
      int cmp= 0;
      // Both strings are split on runs of non-digits, so "1.5.0_12" becomes 1, 5, 0, 12. For
      // "1.6.0_45" the second field gives 6 - 5 = 1, and the loop stops with a pass. For "1.5.0"
      // there is no fourth field, so cmp becomes -1.
      for (int i= 0; cmp == 0 && i < min.length; i++) cmp= i < v.length ? Integer.parseInt(v[i]) - Integer.parseInt(min[i]) : -1;
      // A version below the minimum is refused only when the provider is set to use the JDK's own
      // Xerces/Xalan.
      if (XSecProvider.useJDKsXercesXalan() && cmp < 0) {
        throw new TransformException(
          "XSLTC's secure processing feature is not working in versions supplied with jre"
          + " before " + minJavaVersion + " . "
          + "Please Update your Java Version from currently " + version
          + "to at least " + minJavaVersion);
      }

      return trans;
    } else {
      // Any other transformer must be a Xalan TransformerImpl for this cast. Its compiled
      // stylesheet is rebuilt into a SecTrans.
      return new SecTrans((TransformerImpl) trans);
    }

  }

  /**
   * A Xalan TransformerImpl that overrides the extension hooks. Checking for an extension function
   * throws, calling one throws, and asking about an extension element answers false.
   */
  private static final class SecTrans extends TransformerImpl {

    // create a secure xslt transformer
    public static Transformer secureTransformer(
      URIResolverImpl resolver, DOMSource domSource, XMLCryptoContext context)
      throws javax.xml.transform.TransformerConfigurationException {

      TransformerFactory tf = TransformerFactory.newInstance();

      final ErrorListener el = new ErrorListener() {
          public void warning(TransformerException exception)
            throws TransformerException {
            throw exception;
          }

          public void fatalError(TransformerException exception)
            throws TransformerException {
            throw exception;
          }

          public void error(TransformerException exception)
            throws TransformerException {
            throw exception;
          }
        };

      tf.setErrorListener(el);
      try {
        Method m=iaik.xsect.com.fourthpass.ReflectionUtil.getMethod(tf.getClass() , "setFeature", new Class[] {stringClass != null? stringClass : (stringClass= classForName("java.lang.String")),boolean.class});

        m.invoke(tf, new Object[]{ "http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE });
      }
      catch(Throwable e) {

        // A property value that is not an OutputStream is ignored, so nothing is logged.
        Object o= context.getProperty("iaik.xml.crypto.debug.OutputStream");

        OutputStream stream= null;

        if(o instanceof OutputStream) {
          stream= (OutputStream)o;
        }

        OutputStreamWriter writer= null;

        if(stream != null) {
          writer= new OutputStreamWriter(stream);
        }

        if(writer != null) {
          try {
            writer.write("\n" + "Enabling feature \"http://javax.xml.XMLConstants/feature/secure-processing\" for XALAN not possible." + "\n" + "Using alternative security mechanism.");
            writer.flush();
          }
          catch(IOException e1) {
            System.err.println("Failed to write to debug output stream. " + e1.getMessage());
          }
        }
      }

      tf.setURIResolver(resolver);

      Transformer trans = tf.newTransformer(domSource);


      return new SecTrans((TransformerImpl) trans);


    }

    /**
     * Throwing here, not returning false, means that a stylesheet which merely tests for an
     * extension function fails the whole transform.
     */
    public boolean functionAvailable(java.lang.String ns, java.lang.String ns1)
      throws TransformerException {

      throw new TransformerException("Extensions are insecure: " + ns + ":" +
        ns1);
    }

    public Object extFunction(
      FuncExtFunction fe,
      java.util.Vector argVec)
      throws TransformerException {
      throw new TransformerException("Extensions are insecure " +
        fe.getNamespace() + ":" + fe.getFunctionName());
    }

    public Object extFunction(
      String ns,
      String funcName,
      java.util.Vector argVec,
      Object methodKey)
      throws TransformerException {

      throw new TransformerException("Extensions are insecure" + ns + ":" + funcName);

    }

    /**
     * Unlike the function hooks, this answers false rather than throwing.
     */
    public boolean elementAvailable(java.lang.String ns, java.lang.String
      name) throws TransformerException {
      return false;
    }

    SecTrans(TransformerImpl trans)
      throws TransformerConfigurationException {
      // Only the compiled stylesheet is carried over, which is why transform sets the error
      // listener and URI resolver on the returned transformer itself.
      super(trans.getStylesheet());
    }
  }

  /**
   * The node set, if any, is first turned into an octet stream. That stream is transformed into an
   * in-memory buffer and returned with the input's URI and MIME type.
   */
  public Data transform(Data data, XMLCryptoContext ctx)
    throws TransformException {

    /* 1.) expatiate nodeset to octetstream
       2.) consume octetstream
    */

    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {

      // Data that can expatiate itself skips the canonicalization delegation below.
      data = ((NodeSetData2OctetStreamDataExpatiator) data).
        expatiateNodeSetData2OctetstreamData(ctx, false);

    } else if (data instanceof NodeSetData) {

    /* other node-sets are canonicalized here */
      TransformService delegTransform = null;
      // Inclusive C14N without comments turns a plain node set into bytes the XSLT parser can
      // read.
      String algorithm = CanonicalizationMethod.INCLUSIVE;

      Provider provider = null;

      try {
        provider = XSecProvider.getDelegationProvider("TransformService." +
          algorithm, null);
      }
      catch(final NoSuchAlgorithmException e) {
        // The missing-algorithm error is exposed through getCause on an anonymous
        // TransformException subclass.
        throw new TransformException() {
            public Throwable getCause() {
              return e;
            }
          };
      }

      // Providers are tried in this order: the delegation provider, then this service's own
      // provider, then any registered provider.
      if (provider == null) {
        // fall back to the provider of this service
        provider = this.getProvider();
      }

      if (provider != null) {
        // use special provider
        try {
          delegTransform = TransformService.getInstance(
            algorithm, "DOM", provider);
        }
        catch (NoSuchAlgorithmException ex) {
          // fall back to any registered provider
          try {
            delegTransform = TransformService.getInstance(algorithm, "DOM");
          }
          catch(NoSuchAlgorithmException ex2) {
            throw new TransformException("Delegation provider not registered, any more.",ex2);
          }
        }
      }
      else { // no Provider specified.
        try {
          delegTransform = TransformService.getInstance(algorithm, "DOM");
        }
        catch(NoSuchAlgorithmException ex) {
          throw new TransformException("Delegation provider not registered, any more.", ex);
        }
      }

      // The canonicalizer's result must be OctetStreamData, so the branch below always runs for
      // node-set input.
      data = (OctetStreamData) delegTransform.transform(data, ctx);
    }

    if (data instanceof OctetStreamData) {
      OctetStreamData xmldata= (OctetStreamData) data;
      InputStream input = xmldata.getOctetStream();
      // Requires the stylesheet in parameterSpec to be a DOMStructure; it is shared with the URI
      // resolver below.
      Node node=
        ((DOMStructure) parameterSpec.getStylesheet()).getNode();

      URIDereferencer dereferencer=
        ctx.getURIDereferencer() != null? ctx.getURIDereferencer() :
                                                           new URIDereferencerImpl();

      // A dereferencer that is already a URIResolver is used as it stands; otherwise an adapter
      // binds it to the context and to the stylesheet's owner document.
      URIResolver resolver= dereferencer instanceof URIResolver? (URIResolver)dereferencer : new URIResolverImpl(dereferencer,ctx,node.getOwnerDocument());


      DOMSource xsltSource= new DOMSource(node);
      // The whole transform output is held in memory, and the returned stream reads a copy made by
      // toByteArray.
      ByteArrayOutputStream memory= new ByteArrayOutputStream();

      try {
        Transformer trans= secureTransformer(resolver, xsltSource, ctx);

        // Rethrowing here makes warnings and errors raised during the run abort the transform as
        // well.
        trans.setErrorListener(new ErrorListener() {
            public void warning(TransformerException exception)
              throws TransformerException {
              throw exception;
            }

            public void error(TransformerException exception)
              throws TransformerException {
              throw exception;
            }

            public void fatalError(TransformerException exception)
              throws TransformerException {
              throw exception;
            }
          });
        trans.setURIResolver(resolver);
        // a line separator set in the context overrides the platform default
        try{
          // may be null, if not set
          Object rawLineSep= ctx.getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
          if (rawLineSep != null) {
            // setOutputProperty throws IllegalArgumentException for a property the transformer
            // does not support; that exception is rethrown as a TransformException.
            trans.setOutputProperty("{http://xml.apache.org/xalan}line-separator",rawLineSep.toString());
          }
        }catch(IllegalArgumentException iae) {
          throw new TransformException(iae);
        }
        // A fresh hardened SAX reader parses the input bytes for each call.
        trans.transform(new SAXSource(inputReader(), new InputSource(input)),new StreamResult(memory));
      }catch(TransformerConfigurationException e) {
        throw new TransformException(e);
      }catch(TransformerException tex) {
        // Messages containing "end of file", as a zero-byte input stream would produce, get a hint
        // about empty input added.
        if (tex.getMessage().indexOf("end of file")!=-1) {
          throw new TransformException(tex.getMessage()+" Might be caused by empty input to the XSLT transform.", tex);
        }else {
          throw new TransformException(tex);
        }
      }
      return new OctetStreamData(new ByteArrayInputStream(memory.toByteArray()), xmldata.getURI(), xmldata.getMimeType());
    }else {
      // Data that is neither a node set nor an octet stream is rejected here.
      throw new ClassCastException("The data type is not compatible with this "+ getClass().getName() + ".");
    }
  }


  /**
   * The reader is namespace-aware, and external general and parameter entities and external DTD
   * loading are all switched off. A parser that does not recognise one of these features throws a
   * SAXException, which is wrapped.
   */
  private static XMLReader inputReader() throws TransformException {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return spf.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException e) {
      throw new TransformException(e);
    } catch (SAXException e) {
      throw new TransformException(e);
    }
  }

  /**
   * Filled in lazily by the reflective lookups. Concurrent first calls may each load the class,
   * but they store the same Class object.
   */
  static Class stringClass;
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup can be
   * written inline inside an array initializer.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
