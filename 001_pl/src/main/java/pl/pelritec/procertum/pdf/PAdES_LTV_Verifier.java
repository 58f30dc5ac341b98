package pl.pelritec.procertum.pdf;

import iaik.asn1.structures.Attribute;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.RevocationValues;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.ValidationDataFormat;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Weryfikacja podpisu CAdES zawartego w polu podpisu dokumentu PDF (PAdES). Podpis jest
 * weryfikowany przez UniETSI na zakresie dokumentu objetym podpisem, w formacie danych
 * walidacyjnych vdf. Gdy podano stamper (PAdES-LTV), zebrane dane walidacyjne (certyfikaty, listy
 * CRL, odpowiedzi OCSP) sa dopisywane do slownika DSS dokumentu, a sluchacze dostaja zdarzenie
 * {@value #ADD_DOCUMENT_TIME_STAMP} - dane DSS trzeba zabezpieczyc znacznikiem czasu dokumentu.
 */
class PAdES_LTV_Verifier
{
    private static final Logger LOG = LoggerFactory.getLogger(PAdES_LTV_Verifier.class);

    static final String ADD_DOCUMENT_TIME_STAMP = "ADD_DOCUMENT_TIME_STAMP";

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final PdfReader reader;
    private final PdfStamper stamper;
    private final String signatureName;
    private final boolean qualified;
    private final VerifyProperties verifyProperties;
    private final ValidationDataFormat validationDataFormat;

    /**
     * @param checkTimestamp i performCrlCheck - zasady sprawdzania okresla tu polityka i
     *            ustawienia weryfikacji UniETSI
     */
    PAdES_LTV_Verifier(PdfReader reader, PdfStamper stamper, String signatureName, boolean checkTimestamp, boolean qualified,
        VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat, boolean performCrlCheck)
    {
        this.reader = reader;
        this.stamper = stamper;
        this.signatureName = signatureName;
        this.qualified = qualified;
        this.verifyProperties = verifyProperties;
        this.validationDataFormat = validationDataFormat;
    }

    void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Weryfikuje podpis (jedyny SignerInfo) pola signatureName.
     *
     * @param signedData podpis z pola
     * @param signerInfo podpisujacy
     * @param signingCertificate certyfikat podpisujacego (do komunikatow)
     */
    void verify(SignedData signedData, SignerInfo signerInfo, Object unused, X509Certificate signingCertificate, MessageDigest digest)
        throws PKIException, IOException
    {
        // The signature bytes come from the field named signatureName and are verified only
        // against that field's /ByteRange.
        byte[] signature = PDFUtil.getSignature(reader, signatureName);
        UniETSI etsi = UniETSIFactory.getInstance();
        etsi.setVerifyProperties(verifyProperties);
        // Filled with the extended signature. When stamper is null this output is ignored and the
        // call only verifies.
        ByteArrayOutputStream extended = new ByteArrayOutputStream();
        LOG.debug("Weryfikacja podpisu PDF " + signatureName + " (" + validationDataFormat + ")");
        if (qualified)
            etsi.verifyQualified(new ByteArrayInputStream(signature), new ByteArrayInputStream(getSignedRange()), validationDataFormat, extended);
        else
            etsi.verify(new ByteArrayInputStream(signature), new ByteArrayInputStream(getSignedRange()), validationDataFormat, extended);

        // The DSS update and event happen only when extension produced bytes. If the DSS write
        // fails, no event is fired.
        if (stamper != null && extended.size() > 0)
        {
            try
            {
                SignaturePDFUtil.extendSignature(reader, stamper, getValidationData(extended.toByteArray()));
            }
            catch (Exception e)
            {
                throw new UniPDFException(e);
            }
            // Fired after the DSS data is written, so listeners can add the document time stamp
            // that covers it.
            changeSupport.firePropertyChange(ADD_DOCUMENT_TIME_STAMP, false, true);
        }
    }

    /**
     * @return bajty dokumentu objete podpisem (zakresy /ByteRange)
     */
    private byte[] getSignedRange() throws IOException
    {
        // /ByteRange holds pairs [offset, length]. For example, [0 1000 5000 2000] reads bytes
        // 0-999 and 5000-6999 and joins them, leaving out the signature contents between.
        PdfArray range = reader.getAcroFields().getSignatureDictionary(signatureName).getAsArray(PdfName.BYTERANGE);
        RandomAccessFileOrArray file = reader.getSafeFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shared file is reopened before seeking and closed in finally, so each call reads
        // from a fresh handle.
        file.reOpen();
        try
        {
            // A trailing element without a pair is ignored.
            for (int i = 0; i + 1 < range.size(); i += 2)
            {
                byte[] part = new byte[range.getAsNumber(i + 1).intValue()];
                file.seek(range.getAsNumber(i).intValue());
                file.readFully(part);
                out.write(part);
            }
        }
        finally
        {
            file.close();
        }
        return out.toByteArray();
    }

    /**
     * @return certyfikaty, listy CRL i odpowiedzi OCSP z atrybutow certValues i revocationValues
     *         podpisu rozszerzonego, jako dane DSS pola podpisu
     */
    private Map<String, Collection<Object>> getValidationData(byte[] extendedSignature) throws Exception
    {
        Collection<Object> objects = new ArrayList<Object>();
        // Only the first SignerInfo is read.
        SignerInfo si = new SignedData(new ByteArrayInputStream(extendedSignature)).getSignerInfos()[0];
        Attribute certValues = si.getUnsignedAttribute(CertificateValues.objectID);
        if (certValues != null)
            Collections.addAll(objects, new CertificateValues(certValues.getAttributeValue().toASN1Object()).getCertificates());
        Attribute revValues = si.getUnsignedAttribute(RevocationValues.objectID);
        if (revValues != null)
        {
            RevocationValues values = new RevocationValues();
            values.decode(revValues.getAttributeValue().toASN1Object());
            objects.addAll(values.getCRLs());
            objects.addAll(values.getOCSPs());
        }
        // Certificates, CRLs and OCSP responses share one collection under a single key. When
        // neither attribute is present, the collection is empty.
        return Collections.singletonMap(signatureName, objects);
    }
}
