package pl.pelritec.procertum.xades;

import java.io.InputStream;
import java.net.URI;

/**
 * Data to be referenced by an XAdES signature.
 * 
 */
public class Reference {

	/**
	 * Defaults to binary; every constructor without the flag delegates with true.
	 */
	private boolean binary = true;
	private SignatureType type;
	private URI fileToSignUri;
	private InputStream dataToSign;
	private String elementsToSign;
	/**
	 * Constructor for Reference parameter with only type and fileToSignURI initialized
	 * @param type - SignatureType value (ENVELOPED, ENVELOPING or DETACHED)
	 * @param fileToSignURI - URI of data to sign
	 */
	public Reference (SignatureType type, URI fileToSignURI){
		// Same as the flagged form with binary set to true.
		this(true, type, fileToSignURI);
	}
	
	/**
	 * URI-only reference: dataToSign and elementsToSign stay null.
	 */
	public Reference (boolean binary, SignatureType type, URI fileToSignURI){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == fileToSignURI){
			throw new IllegalArgumentException("Parameter fileToSignURI is null");
		}
		this.binary = binary;
		this.type = type;
		this.fileToSignUri = fileToSignURI;
	}
	
	/**
	 * Constructor for Reference parameter with only type, fileToSignURI and elementsToSign initialized
	 * @param type - SignatureType value
	 * @param fileToSignURI - URI of data to sign
	 * @param elementsToSign - tags of XML elements which should be signed
	 */
	public Reference (SignatureType type, URI fileToSignURI, String elementsToSign){
		this(true, type, fileToSignURI, elementsToSign);
	}
	
	/**
	 * URI with element selection; dataToSign stays null.
	 */
	public Reference (boolean binary, SignatureType type, URI fileToSignURI, String elementsToSign){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == fileToSignURI){
			throw new IllegalArgumentException("Parameter fileToSignURI is null");
		}
		if(null == elementsToSign){
			throw new IllegalArgumentException("Parameter elementsToSign is null");
		}
		this.binary = binary;
		this.type = type;
		this.fileToSignUri = fileToSignURI;
		this.elementsToSign = elementsToSign;
	}
	
	/**
	 * Constructor for Reference parameter with only type and dataToSign initialized
	 * @param type - SignatureType value
	 * @param dataToSign - InputStream of data to sign
	 */
	public Reference (SignatureType type, InputStream dataToSign){
		this(true, type, dataToSign);
	}
	
	/**
	 * Stream-only reference: fileToSignUri stays null, so callers must read data from the stream.
	 */
	public Reference (boolean binary, SignatureType type, InputStream dataToSign ){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == dataToSign){
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		this.binary = binary;
		this.type = type;
		this.dataToSign = dataToSign;
	}
	
	/**
	 * Constructor for Reference parameter with only type, dataToSign and elementsToSign initialized
	 * @param type - SignatureType value
	 * @param dataToSign - InputStream of data to sign
	 * @param elementsToSign - tags of XML elements which should be signed
	 */
	public Reference (SignatureType type, InputStream dataToSign, String elementsToSign ){
		this(true, type, dataToSign, elementsToSign);
	}
	
	/**
	 * Stream with element selection; fileToSignUri stays null.
	 */
	public Reference (boolean binary, SignatureType type, InputStream dataToSign, String elementsToSign){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == dataToSign){
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == elementsToSign){
			throw new IllegalArgumentException("Parameter elementsToSign is null");
		}
		this.binary = binary;
		this.type = type;
		this.dataToSign = dataToSign;
		this.elementsToSign = elementsToSign;
	}
	/**
	 * Constructor for Reference parameter with only type, fileToSignURI and dataToSign initialized
	 * @param type - SignatureType value (ENVELOPED, ENVELOPING or DETACHED)
	 * @param fileToSignURI - URI associated with the data to sign
	 * @param dataToSign - InputStream of data to sign
	 */
	public Reference (SignatureType type, URI fileToSignURI, InputStream dataToSign ){
		this(true, type, fileToSignURI, dataToSign);
	}
	
	/**
	 * Both URI and stream given; the URI is tied to the same data the stream supplies.
	 */
	public Reference (boolean binary, SignatureType type, URI fileToSignURI, InputStream dataToSign){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == fileToSignURI){
			throw new IllegalArgumentException("Parameter fileToSignURI is null");
		}
		if(null == dataToSign){
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		this.binary = binary;
		this.type = type;
		this.fileToSignUri = fileToSignURI;
		this.dataToSign = dataToSign;
	}
	
	public Reference (SignatureType type, URI fileToSignURI, InputStream dataToSign, String elementsToSign ){
		this(true, type, fileToSignURI, dataToSign, elementsToSign);
	}
	
	/**
	 * Full form: all four values required and none may be null.
	 */
	public Reference (boolean binary, SignatureType type, URI fileToSignURI, InputStream dataToSign, String elementsToSign){
		if(null == type){
			throw new IllegalArgumentException("Parameter type is null");
		}
		if(null == fileToSignURI){
			throw new IllegalArgumentException("Parameter fileToSignURI is null");
		}
		if(null == dataToSign){
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == elementsToSign){
			throw new IllegalArgumentException("Parameter elementsToSign is null");
		}
		this.binary = binary;
		this.type = type;
		this.fileToSignUri = fileToSignURI;
		this.dataToSign = dataToSign;
		this.elementsToSign = elementsToSign;
	}
	
	public final boolean isBinary() {
		return binary;
	}

	public final SignatureType getType() {
		return type;
	}

	public final URI getFileToSignURI() {
		return fileToSignUri;
	}

	/**
	 * The stream is handed out as is, not copied; reading it consumes it for any later caller.
	 */
	public final InputStream getDataToSign() {
		return dataToSign;
	}

	public final String getElementsToSign() {
		return elementsToSign;
	}
	
}
