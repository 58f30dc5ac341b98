package pl.pelritec.procertum;

import java.net.URI;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

/**
 * Referencja do danych objetych podpisem: URI (pusty dla danych w samym dokumencie/podpisie,
 * "#id" dla obiektu w podpisie), skrot danych, identyfikator referencji i nazwa pliku tresci.
 */
public class SignedDataReference {

    /**
     * Never null for the CMS constructor, which uses an empty URI; the other constructors store
     * what is passed.
     */
    private final URI uri;
    /**
     * The array is stored as passed, not copied, so later changes by the caller show through
     * getDigestValue.
     */
    private final byte[] digestValue;
    private final String id;
    private final String contentFileName;
    /**
     * Null until setTransforms is called; no constructor sets it.
     */
    private List<Transform> transforms;

    /**
     * Referencja podpisu CMS: podpisane sa dane samego kontenera, znany jest tylko skrot.
     */
    public SignedDataReference(byte[] digestValue) {
        this(URI.create(""), digestValue, null, null);
    }

    public SignedDataReference(URI uri, byte[] digestValue, String id) {
        this(uri, digestValue, id, null);
    }

    public SignedDataReference(URI uri, byte[] digestValue, String id, String contentFileName) {
        this.uri = uri;
        this.digestValue = digestValue;
        this.id = id;
        this.contentFileName = contentFileName;
    }

    public URI getURI() {
        return uri;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }

    public String getId() {
        return id;
    }

    public String getContentFileName() {
        return contentFileName;
    }

    public List<Transform> getTransforms() {
        return transforms;
    }

    public void setTransforms(List<Transform> transforms) {
        this.transforms = transforms;
    }

    /**
     * Returns the content file name when set, otherwise the URI text. For the CMS constructor this
     * is "", and for a null URI it is "null".
     */
    @Override
    public String toString() {
        return null != contentFileName ? contentFileName : String.valueOf(uri);
    }
}
