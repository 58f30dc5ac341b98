/*
 * Pulls the PodpisZP structure out of an XML signature stream. It parses and unmarshals the
 * signatures, requires exactly one of them, then follows its qualifying properties down to the
 * signer role's claimed roles, where exactly one role is required. It then hands that role's first
 * content node to JAXB. Parser and JAXB errors are logged and rethrown wrapped in
 * UniXAdESException, while a wrong signature or role count and a missing role throw
 * IllegalArgumentException.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import pl.gov.fenvoro.xml.schematy.ppzp.PodpisZPTyp;

public class EPUAPUtils {

    private static final Logger logger = LoggerFactory.getLogger(EPUAPUtils.class);

    /**
     * Funkcja wyszukuje i zwraca strukturę o nazwie PodpisZP.
     * @param epuapStream strumień z podpisem ePUAP
     * @return PodpisZPTyp
     */
    public static PodpisZPTyp getPodpisZP(InputStream epuapStream) throws UniXAdESException, IOException {
        XAdESSignature podpis = null;
        try {
            List signatures = SignatureUtil.unmarshalSignatures(SignatureUtil.parseSignature(epuapStream), true);
            // Zero signatures fail here just as two or more do.
            if (signatures.size() != 1) {
                throw new IllegalArgumentException("Niepoprawny podpis ePUAP. Liczba podpisów różna od 1");
            }
            // Throws ClassCastException if the single signature is not an XAdESSignature.
            podpis = (XAdESSignature) signatures.get(0);
        } catch (MarshalException mEx) {
            logger.error("Błąd podczas parsowania podpisu", mEx);
            throw new UniXAdESException(mEx);
        } catch (ParserConfigurationException pEx) {
            logger.error("Błąd podczas parsowania podpisu", pEx);
            throw new UniXAdESException(pEx);
        } catch (SAXException sEx) {
            logger.error("Błąd podczas parsowania podpisu", sEx);
            throw new UniXAdESException(sEx);
        }

        // Stays null if any link in the chain below is absent, so a signature without signed
        // properties or without a signer role ends up at the check after the chain.
        ClaimedRole podpisZPClaimedRole = null;
        QualifyingProperties qp = podpis.getQualifyingProperties();
        if (qp != null) {
            SignedProperties sp = qp.getSignedProperties();
            if (sp != null) {
                SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
                if (ssp != null) {
                    SignerRole sr = ssp.getSignerRole();
                    if (sr != null) {
                        List claimedRoles = sr.getClaimedRoles();
                        if (claimedRoles != null) {
                            // An empty role list also fails here, since its size is 0.
                            if (claimedRoles.size() != 1) {
                                throw new IllegalArgumentException("Niepoprawny podpis ePUAP. Liczba ról różna od 1");
                            }
                            podpisZPClaimedRole = (ClaimedRole) claimedRoles.get(0);
                        }
                    }
                }
            }
        }

        if (podpisZPClaimedRole == null) {
          throw new IllegalArgumentException(
            "Niepoprawny podpis ePUAP. Brak atrybutu ClaimedRole w atrybutach podpisanych");
        }

        // Only the first content item is used; it must be a DOMStructure, and an empty content
        // list throws IndexOutOfBoundsException.
        DOMStructure podpisZPDOMStructureClaimerRole = (DOMStructure) podpisZPClaimedRole.getContent().get(0);

        Node podpisZpNode = podpisZPDOMStructureClaimerRole.getNode();

        PodpisZPTyp podpisZP;
        try {
            // A new context is built on every call from the package name, which JAXB resolves
            // through that package's ObjectFactory or jaxb.index.
            JAXBContext jaxbContext = JAXBContext.newInstance("pl.gov.fenvoro.xml.schematy.ppzp");
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // The cast is unchecked; unmarshalling a root element of the schema yields a
            // JAXBElement whose value is the PodpisZP object.
            podpisZP = ((JAXBElement<PodpisZPTyp>) unmarshaller.unmarshal(podpisZpNode)).getValue();
        } catch (JAXBException ex) {
            logger.error("Błąd podczas parsowania struktury PodpisZP", ex);
            throw new UniXAdESException(ex);
        }
        return podpisZP;
    }
}
