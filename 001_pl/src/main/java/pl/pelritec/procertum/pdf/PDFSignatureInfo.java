package pl.pelritec.procertum.pdf;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;

/**
 * Informacje o podpisie dokumentu PDF, wypelniane przy odczycie pol podpisu.
 */
public class PDFSignatureInfo implements SignatureInfo {

    private String id;
    private X509Certificate certificate;
    private Date signingTime;
    private byte[] firstTimeStamp;
    /**
     * Has no setter, so signature timestamps are added to the list returned by the getter.
     */
    private List<byte[]> signatureTimeStamps = new ArrayList<byte[]>();
    /**
     * Filled the same way, through the list returned by getSignedDataReferences.
     */
    private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();
    private List<Integer> annotations = new ArrayList<Integer>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Podpis PDF nie zawiera kontrasygnat.
     */
    @Override
    public List<SignatureInfo> getCounterSignatures() {
        return Collections.emptyList();
    }

    @Override
    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    @Override
    public List<SignedDataReference> getSignedDataReferences() {
        return signedDataReferences;
    }

    /**
     * Always empty for PDF: this class keeps no OCSP responses.
     */
    @Override
    public List<byte[]> getOCSPValues() {
        return Collections.emptyList();
    }

    @Override
    public List<byte[]> getSignatureTimeStamps() {
        return signatureTimeStamps;
    }

    @Override
    public byte[] getFirstTimeStamp() {
        return firstTimeStamp;
    }

    public void setFirstTimeStamp(byte[] firstTimeStamp) {
        this.firstTimeStamp = firstTimeStamp;
    }

    @Override
    public List<byte[]> getArchiveTimeStamps() {
        // Always empty: this class keeps no archive timestamps.
        return Collections.emptyList();
    }

    /**
     * Podpis PDF obejmuje sam dokument, nie ma osobnej nazwy pliku tresci.
     */
    @Override
    public String getContentFileName() {
        return null;
    }

    @Override
    public List<Integer> getAnnotations() {
        return annotations;
    }

    /**
     * Replaces the whole list, so passing null makes getAnnotations return null.
     */
    public void setAnnotations(List<Integer> annotations) {
        this.annotations = annotations;
    }

    @Override
    public String toString() {
        // Null while no id has been set.
        return id;
    }
}
