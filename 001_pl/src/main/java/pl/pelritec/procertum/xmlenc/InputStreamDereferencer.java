/*
 * Resolves URI references during XML crypto processing. References with an empty or fragment URI
 * go to the inherited dereferencer, and every other URI is answered with the single stream given
 * at construction.
 */
package pl.pelritec.procertum.xmlenc;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.exception.PKIException;

class InputStreamDereferencer extends URIDereferencerImpl {

  /**
   * The stream is neither copied nor reset, so several external references share it and each one
   * continues reading where the previous one stopped.
   */
  private InputStream inputStream;


  public InputStreamDereferencer (InputStream is) throws PKIException {
    inputStream = is;
  }

 
  // Same-document references go to the default dereferencer; any external URI resolves to the given stream
  @Override
  public Data dereference(URIReference paramURIReference, XMLCryptoContext paramXMLCryptoContext) throws URIReferenceException {
      if (paramURIReference.getURI().trim().equals("") || paramURIReference.getURI().startsWith("#")) {
    	  return super.dereference(paramURIReference, paramXMLCryptoContext);
      } else {
          return new OctetStreamData(inputStream);
      }
      
    }

}
