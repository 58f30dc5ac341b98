/*
 * Resolves signature reference URIs. A URI registered with addSource, matched as an exact string,
 * is served as octet-stream data read from its source. Any other URI goes to the inherited
 * dereferencer.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import pl.pelritec.procertum.util.ReferenceDataSource;

class ReferenceDataDereferencer extends URIDereferencerImpl {

	private HashMap<String, ReferenceDataSource> sources = new HashMap<String, ReferenceDataSource>();

	public ReferenceDataDereferencer() {
		super();
	}

	public void addSource(String uri, ReferenceDataSource source) {
		// Each URI may be registered only once. A second registration throws instead of replacing
		// the first source.
		if (sources.containsKey(uri))
			throw new IllegalArgumentException("Duplicated reference URI in ReferenceDataSource collection. URI: " + uri);
		else
			sources.put(uri, source);
	}

	public Data dereference(URIReference ref, XMLCryptoContext ctx) throws URIReferenceException {
		ReferenceDataSource source = sources.get(ref.getURI());
		if (null == source)
			return super.dereference(ref, ctx);
		else {
			try {
				// A new stream is requested from the source on every dereference. An IOException
				// is rethrown as a URIReferenceException.
				return new OctetStreamData(source.getInputStream());
			}catch(IOException e){
				throw new URIReferenceException(e);
			}
		}
	}
}
