package pl.pelritec.procertum.asic;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Podpisy XAdES w kontenerach ASiC (archiwum ZIP z podpisem w META-INF).
 */
public interface UniASiC {

    /**
     * @param container kontener ASiC
     * @return bajty podpisu XAdES z katalogu META-INF kontenera
     * @throws IllegalArgumentException gdy dane nie sa kontenerem ASiC z podpisem XAdES
     */
    byte[] getXAdESSignature(InputStream container) throws IOException;

    /**
     * @param container kontener ASiC
     * @return informacje o podpisach XAdES kontenera
     */
    List<SignatureInfo> getSignatures(InputStream container) throws IOException, PKIException;

    /**
     * Weryfikuje podpis XAdES kontenera wraz z podpisanymi danymi zapisanymi w kontenerze.
     *
     * @param container kontener ASiC
     */
    void validate(InputStream container) throws IOException, PKIException;
}
