/*
 * Exposes a caller-supplied input stream as a reference data source for signing, identified by a
 * reference URI or a reference ID depending on the constructor. The stream is stored as given and
 * handed back unchanged, so its read position and its closing stay with the caller.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja {@link ReferenceDataSource} z wykorzystaniem strumieni We i Wy.
 */
public class InputStreamReferenceDataSource implements ReferenceDataSource {


    private String referenceURI = null;

    private String referenceID = null;

    private InputStream stream;

    /**
     * Package-private, unlike the other fields, so code in this package can set it directly.
     */
    SignatureType  signatureType;

    private String elementsToSign;
    private boolean binary = true;

    public InputStreamReferenceDataSource(InputStream stream, String referenceURI)
            throws IOException {
        this(stream, referenceURI, null);
    }

    /**
     * URI form: referenceID stays null.
     */
    public InputStreamReferenceDataSource(InputStream stream, String referenceURI,
            SignatureType signatureType) throws IOException {
        if (null == stream) {
            throw new IllegalArgumentException("Parameter stream is null");
        }
        if (null == referenceURI) {
            throw new IllegalArgumentException("Parameter referenceURI is null");
        }

        this.referenceURI = referenceURI;
        this.stream = stream;
        this.signatureType = signatureType;
    }

    /**
     * Delegates to the ID form with an empty referenceID and a null URI.
     */
    public InputStreamReferenceDataSource(InputStream stream) throws IOException {
        this("", stream);
    }

    public InputStreamReferenceDataSource(String referenceID, InputStream stream)
            throws IOException {
        this(referenceID, stream, null);
    }

    public InputStreamReferenceDataSource(String referenceID, InputStream stream,
            SignatureType signatureType) throws IOException {
        if (null == referenceID) {
            throw new IllegalArgumentException("Parameter referenceID is null");
        }
        if (null == stream) {
            throw new IllegalArgumentException("Parameter stream is null");
        }

        this.referenceID = referenceID;
        this.stream = stream;
        this.signatureType = signatureType;
    }

    /**
     * No content type or name is known for a bare stream, so both return null.
     */
    @Override
	public String getContentType() {
        return null;
    }

    @Override
	public InputStream getInputStream() throws IOException {
        // Returns the same stream object on every call, so a second reader continues where the
        // first one stopped.
        return stream;
    }

    @Override
	public String getName() {
        return null;
    }

    @Override
	public Type getType() {
        return Type.InputStreamDataSource;
    }

    /**
     * Read-only source: no output stream is offered.
     */
    @Override
	public OutputStream getOutputStream() throws IOException {
        return null;
    }

    @Override
    public String getReferenceID() {
        return referenceID;
    }

    @Override
    public String getReferenceURI() {
        return referenceURI;
    }

    @Override
    public SignatureType getSignatureType() {
        return signatureType;
    }

    @Override
    public void setElementsToSign(String elements) {
        elementsToSign = elements;
    }

    @Override
    public String getElementsToSign() {
        return elementsToSign;
    }

    @Override
    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    @Override
    public boolean isBinary() {
        return binary;
    }

}
