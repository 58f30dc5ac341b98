/*
 * Mirrors the input-stream source for writing: it holds a caller-supplied output stream and
 * returns it from getOutputStream, while getInputStream, getName and getContentType give null.
 * Identification by URI or by ID, the signature type, the element selection and the binary flag
 * work as in the other reference sources.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja {@link ReferenceDataSource} z wykorzystaniem strumieni We i Wy.
 */
public class OutputStreamReferenceDataSource implements ReferenceDataSource {

    private String referenceURI = null;

    private String referenceID = null;

    private OutputStream stream;

    /**
     * Package-private, as in the input-stream source.
     */
    SignatureType  signatureType;

    private String elementsToSign;
    
    /**
     * Stays true until setBinary is called.
     */
    private boolean binary = true;

    public OutputStreamReferenceDataSource(OutputStream stream, String referenceURI)
            throws IOException {
        this(stream, referenceURI, null);
    }

    /**
     * URI form: referenceID stays null, and both arguments must be non-null.
     */
    public OutputStreamReferenceDataSource(OutputStream stream, String referenceURI, SignatureType signatureType)
            throws IOException {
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
    public OutputStreamReferenceDataSource(OutputStream stream) throws IOException {
        this("", stream);
    }

    public OutputStreamReferenceDataSource(String referenceID, OutputStream stream)
            throws IOException {
        this(referenceID, stream, null);
    }

    public OutputStreamReferenceDataSource(String referenceID, OutputStream stream, SignatureType signatureType)
            throws IOException {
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

    public String getContentType() {
        return null;
    }

    /**
     * Write-only source: reading is not offered.
     */
    public InputStream getInputStream() throws IOException {
        return null;
    }

    public String getName() {
        return null;
    }

    /**
     * Reports the stream-based type, the same one the input-stream source uses.
     */
    public Type getType() {
        return Type.InputStreamDataSource;
    }

    public OutputStream getOutputStream() throws IOException {
        // Returns the stream as given; nothing here flushes or closes it.
        return stream;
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
