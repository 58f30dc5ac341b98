/*
 * Wraps a file as the data source for a signature reference and carries the reference ID and/or
 * URI, the signature type, an optional element selection and a binary flag. The file's content,
 * name and content type come from the inherited FileDataSource, and the constructors differ only
 * in which identifier they require.
 */
package pl.pelritec.procertum.util;

import java.io.File;

import javax.activation.FileDataSource;

import pl.pelritec.procertum.xades.SignatureType;

/**
 * Implementacja {@link ReferenceDataSource} dla pliku.
 *  
 */
public class FileReferenceDataSource extends FileDataSource implements ReferenceDataSource {

    private String referenceID;
    private String referenceURI;

    private SignatureType  signatureType;
    private String elementsToSign;
    /**
     * Stays true until setBinary changes it; elementsToSign stays null until it is set.
     */
    private boolean binary = true;
    /**
     * The signature type is left null.
     */
    public FileReferenceDataSource(String referenceID, String fileName, String referenceURI) {
        this(referenceID, fileName, referenceURI, null);
    }

    /**
     * This is the only constructor that accepts both identifiers; either one may be null, but not
     * both.
     */
    public FileReferenceDataSource(String referenceID, String fileName, String referenceURI,
            SignatureType signatureType) {
        super(fileName);
        if (null == referenceID && null == referenceURI) {
            throw new IllegalArgumentException(
                    "Parameters referenceID and referenceURI can not be null both");
        }
        if (null == fileName) {
            throw new IllegalArgumentException("Parameter fileName is null");
        }
        this.referenceID = referenceID;
        this.referenceURI = referenceURI;
        this.signatureType = signatureType;
    }

    public FileReferenceDataSource(String referenceID, String fileName) {
        this(referenceID, fileName, (SignatureType) null);
    }

    /**
     * ID-only form: referenceURI stays null and referenceID must be non-null.
     */
    public FileReferenceDataSource(String referenceID, String fileName, SignatureType signatureType) {
        super(fileName);
        if (null == referenceID) {
            throw new IllegalArgumentException("Parameter referenceID is null");
        }
        if (null == fileName) {
            throw new IllegalArgumentException("Parameter fileName is null");
        }
        this.referenceID = referenceID;
        this.signatureType = signatureType;
    }

    /**
     * Delegating constructors pass a null signature type, and getSignatureType then returns null.
     */
    public FileReferenceDataSource(File file, String referenceURI) {
        this(file, referenceURI, (SignatureType) null);
    }

    /**
     * URI-only form: referenceID stays null, so getReferenceID returns null for sources built this
     * way.
     */
    public FileReferenceDataSource(File file, String referenceURI, SignatureType signatureType) {
        super(file);
        if (null == file) {
            throw new IllegalArgumentException("Parameter file is null");
        }
        if (null == referenceURI) {
            throw new IllegalArgumentException("Parameter referenceURI is null");
        }
        this.referenceURI = referenceURI;
        this.signatureType = signatureType;
    }

    public FileReferenceDataSource(String referenceID, File file) {
        this(referenceID, file, (SignatureType) null);
    }

    /**
     * ID-only form over a File; referenceURI stays null.
     */
    public FileReferenceDataSource(String referenceID, File file, SignatureType signatureType) {
        super(file);
        if (null == referenceID) {
            throw new IllegalArgumentException("Parameter referenceID is null");
        }
        if (null == file) {
            throw new IllegalArgumentException("Parameter file is null");
        }
        this.referenceID = referenceID;
        this.signatureType = signatureType;
    }

    /**
     * Always reports FileDataSource, whichever constructor was used.
     */
    @Override
    public Type getType() {
        return Type.FileDataSource;
    }
    
    /**
     * 
     * @return {@link #referenceID}.
     */
    @Override
    public String getReferenceID() {
        return referenceID;
    }

    /**     
     * 
     * @return {@link #referenceURI}.
     */
    @Override
    public String getReferenceURI() {
        return referenceURI;
    }

    /**
     * 
     * @return {@link #signatureType}
     */
    @Override
    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * Stores the value as given, null included, with no check of the XPath text.
     */
    @Override
    public void setElementsToSign(String elements) {
        elementsToSign = elements;        
    }

    /**     
     * @return {@link #elementsToSign}
     */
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
