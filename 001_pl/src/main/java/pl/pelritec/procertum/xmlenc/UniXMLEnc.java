/*
 * Declares the XML encryption operations. It encrypts binary or XML input for a list of receivers,
 * decrypts with a key, and lists the encrypted-data elements of a document. Overloads differ by an
 * optional data identifier, a separate header output stream, or external data supplied beside the
 * XML.
 */
package pl.pelritec.procertum.xmlenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.Key;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIException;


public interface UniXMLEnc {

    /**
     * Receivers are typed only as objects, so the implementation decides which element types it
     * accepts and how it turns them into keys.
     */
    public void encryptBinary(InputStream plaintext, List<? extends Object> receivers, OutputStream encryptedXML) throws IOException, PKIException;
    public void encryptBinary(InputStream plaintext, List<? extends Object> receivers, URI dataId, OutputStream encryptedXML) throws IOException, PKIException;

    
    /**
     * The extra outputHeader stream is a second destination written alongside encryptedXML.
     */
    public void encryptBinary(InputStream plaintext, List<? extends Object> receivers, OutputStream encryptedXML, OutputStream outputHeader) throws IOException, PKIException;

    public void encryptBinary(InputStream plaintext, List<? extends Object> receivers, URI dataId, OutputStream encryptedXML, OutputStream outputHeader) throws IOException, PKIException;

    
    public void encryptXML(InputStream plaintext, List<? extends Object> receivers, OutputStream encryptedXML) throws IOException, PKIException;

    public void encryptXML(InputStream plaintext, String dataId, List<? extends Object> receivers, OutputStream encryptedXML) throws IOException, PKIException;

    public void decryptXML(InputStream encryptedXML, Key decryptionKey, OutputStream plaintext) throws IOException, UniXMLEncException, PKIException;
    
    /**
     * The dataId overloads pick one encrypted-data element by identifier instead of processing the
     * whole document.
     */
    public void decryptXML(InputStream encryptedXML, String dataId, Key decryptionKey, OutputStream plaintext) throws IOException, UniXMLEncException, PKIException;
    
    public void decryptBinary(InputStream encryptedXML, Key decryptionKey, OutputStream decryptedData) throws IOException,UniXMLEncException, PKIException; 

    public void decryptBinary(InputStream encryptedXML, String dataId, Key decryptionKey, OutputStream decryptedData) throws IOException, UniXMLEncException, PKIException; 

    /**
     * externalData is supplied as a separate stream next to the encrypted XML, for cipher data
     * that is not held inside the document.
     */
    public void decryptBinary(InputStream externalData, InputStream encryptedXML, Key decryptionKey, OutputStream decryptedData) throws IOException,UniXMLEncException, PKIException; 

    
    /**
     * Returns one stream per decrypted element, while the dataId overload below returns only the
     * one element that was asked for.
     */
    public List<InputStream> getDecryptedData(InputStream inputXML, Key decryptionKey) throws IOException, UniXMLEncException, PKIException;

    public InputStream getDecryptedData(InputStream inputXML, String dataId, Key decryptionKey) throws IOException, UniXMLEncException, PKIException;

    public List<String> getEncryptedDataElementIds(InputStream inputXML) throws IOException, PKIException;

    /**
     * UniXMLEncEncryptedDataInfo is an implementation of the EncryptedDataInfo type returned here.
     */
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream inputXML) throws IOException, PKIException;


    
}
