package pl.pelritec.socrates.cryptoagent.command.sign.xades.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonObject;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.xades.Reference;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESException;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.ContentTypeUtil;
import pl.pelritec.socrates.cryptoagent.command.sign.base.DataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignBase;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignatureProperties;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignModeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;
import pl.pelritec.xml.XMLUtils;

/**
 * Klasa bazowa ds. składania podpisów zgodnych z formatami XAdES.
 */
public abstract class XadesSignBase extends SignBase {

    /**
     * Konstruktor domyślny klasy.
     *
     * @param localeMessages informacje o lokalizacji komunikatów
     * @param callerFormat   format podpisu ustawiony jako docelowy dla wykonywanej operacji
     */
    public XadesSignBase(HandlerMessages localeMessages, SignFormatEnum callerFormat) {
        super(localeMessages, callerFormat);
    }

    /**
     * Metoda procesująca żądanie JSON z wieloma formatami XAdES.
     *
     * @param dataSources  informacje o dokumentach (1 sygnatura dla wielu plików)
     * @param certificate  certyfikat
     * @param privateKey   klucz prywatny
     * @param signSettings ustawienia podpisu
     * @throws Exception                 wyjątek
     * @throws UnrecoverableKeyException wyjątek
     * @throws KeyStoreException         wyjątek
     * @throws NoSuchAlgorithmException  wyjątek
     * @throws CertificateException      wyjątek
     * @throws NoSuchProviderException   wyjątek
     * @throws IOException               wyjątek
     * @throws PKIException              wyjątek
     * @throws OperationException        wyjątek
     * @throws URISyntaxException        wyjątek
     * @return json z formatem XAdES
     */
    @SuppressWarnings("squid:S3776")
    public JsonObject processMultiple(List<DataEntry> dataSources, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws Exception, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, PKIException, OperationException, URISyntaxException {
        // A new engine per call, so signature properties, policy and timestamp settings set below
        // do not carry over between requests.
        UniXAdES engine = UniXAdESFactory.getInstance();

        // The first entry decides format, mode, type, policy and timestamp for the whole batch;
        // the other entries' own settings are not consulted. An empty list fails here with
        // IndexOutOfBoundsException.
        DataEntry firstDataSource = dataSources.get(0);
        addSignatureParameters(firstDataSource, signSettings, engine);
        engine.setSignaturePolicy(getPolicy(firstDataSource.getFormat()));
        // Engine settings are applied before the format check below, so a rejected format still
        // configures the engine, but nothing has been signed yet when the exception is thrown.
        addTimestamp(firstDataSource, signSettings, engine);

        if (!firstDataSource.getFormat().isXAdES()) {
            throw new OperationException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.invalid"));
        } else if (SignFormatEnum.XAdES_C.equals(firstDataSource.getFormat())) {
            throw new OperationException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.format.notSupported"));
        }

        ByteArrayOutputStream signedDataBAOS = new ByteArrayOutputStream();
        // Modes other than SIGN and ADD_SIGN, including countersigning, are rejected for multiple
        // documents.
        if (SignModeEnum.ADD_SIGN.equals(firstDataSource.getMode())) {
            addMultipleSign(engine, dataSources, privateKey, certificate, signSettings, signedDataBAOS);
        } else if (SignModeEnum.SIGN.equals(firstDataSource.getMode())) {
            signMultipleSources(engine, dataSources, privateKey, certificate, signedDataBAOS);
        } else {
            throw new OperationException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.mode.invalid"));
        }

        // The output name always uses the plain XAdES extension, whatever the concrete XAdES
        // variant of the first entry.
        String outputFilename = getMessage("filename.oneSignForManyData") + "." + SignFormatEnum.XAdES.getExtension();
        return createSignatureResponse(signedDataBAOS.toByteArray(), firstDataSource, outputFilename);
    }

    /**
     * Metoda odpowiedzialna za dodanie podpisu do wielu formatów XAdES.
     *
     * @param engine oprogramowanie do obsługi XAdES
     * @param dataSources informacje o dokumentach
     * @param privateKey klucz prywatny
     * @param certificate certyfikat
     * @param signSettings ustawienia
     * @param signedDataBAOS informacje o podpisanym dokumencie
     * @throws Exception wyjątek
     */
    private void addMultipleSign(UniXAdES engine, List<DataEntry> dataSources, PrivateKey privateKey,
                                 X509Certificate certificate, SignSettings signSettings,
                                 OutputStream signedDataBAOS) throws Exception {
        DataEntry firstDataSource = dataSources.get(0);
        InputStream signature = null;
        ArrayList<ReferenceDataSource> references = new ArrayList<>();
        try {
            // The signature stream is read once to list the existing signatures and read again for
            // signing, so it is closed and reopened in between rather than reused at its end
            // position.
            signature = getSignature(firstDataSource);
            List<SignatureInfo> signaturesInfo = engine.getSignatures(signature);
            // Only the first signature in the document supplies the references to re-bind; an
            // input with no signatures fails here with IndexOutOfBoundsException, outside the
            // handlers used for single add-sign.
            SignatureInfo signatureInfo = signaturesInfo.get(0);
            IOUtils.closeQuietly(signature);
            getReferencesDataSource(engine, dataSources, references, signatureInfo);
            signature = getSignature(firstDataSource);
            addMultipleSign(engine, privateKey, certificate, signSettings, signature, references, firstDataSource, signedDataBAOS);
        } finally {
            for (ReferenceDataSource reference : references) {
                IOUtils.closeQuietly(reference.getInputStream());
            }
            IOUtils.closeQuietly(signature);
        }
    }

    /**
     * Metoda pobierająca informacje o podpisie.
     *
     * @param dataSource informacje o dokumencie
     * @return informacje o podpisie
     * @throws IOException wyjątek
     */
    private InputStream getSignature(DataEntry dataSource) throws IOException {
        InputStream signature;
        // A separate signature, when supplied, takes precedence; otherwise the content itself is
        // expected to hold the signature.
        if (dataSource.isSignature()) {
            signature = new ByteArrayInputStream(dataSource.getDecodedSignature());
        } else {
            signature = new ByteArrayInputStream(dataSource.getDecodedContent());
        }
        return signature;
    }

    /**
     * Metoda pobierająca informacje o dokumencie.
     *
     * @param engine oprogramowanie do XAdES
     * @param dataSources informacje o dokumencie
     * @param references referencja do dokumentu
     * @param signatureInfo dane o podpisie
     * @throws Exception wyjątek
     */
    @SuppressWarnings("squid:S3776")
    private void getReferencesDataSource(UniXAdES engine, List<DataEntry> dataSources, ArrayList<ReferenceDataSource> references, SignatureInfo signatureInfo) throws Exception {
        DataEntry firstDataSource = dataSources.get(0);
        List<SignedDataReference> signedDataReferences = signatureInfo.getSignedDataReferences();
        // For DETACHED the n-th signed reference is paired with the n-th data entry by position,
        // so entries must be passed in the same order as the references in the signature. Extra
        // entries beyond the reference count are ignored; too few raise the referenceProblem
        // error.
        if (firstDataSource.getType() == SignTypeEnum.DETACHED) {
            Iterator<DataEntry> dataSourcesIterator = dataSources.iterator();
            for (int i = 0; i < signedDataReferences.size(); i++) {
                SignedDataReference signedDataReference = signedDataReferences.get(i);
                if (!dataSourcesIterator.hasNext()) {
                    throw new OperationException().setLocalizedUserMessage(getMessage("validate.oneSignForManyData.referenceProblem"));
                }
                DataEntry dataSource = dataSourcesIterator.next();
                showDocument(dataSource);
                ReferenceDataSource reference = getReferenceDataSourceFor(dataSource, signatureInfo.getId(), signedDataReference.getId(), engine);
                references.add(reference);
            }
        } else {
            // For embedded types every reference is read back out of the first entry's own
            // content; references with an empty URI are skipped.
            for (int i = 0; i < signedDataReferences.size(); i++) {
                SignedDataReference signedDataReference = signedDataReferences.get(i);
                if (!"".equals(signedDataReference.getURI().toString())) {
                    ReferenceDataSource reference = getReferenceDataSourceFor(firstDataSource, signatureInfo.getId(), signedDataReference.getId(), engine);
                    references.add(reference);
                }
            }
        }
    }

    /**
     * Metoda pobierająca referencję do dokumentu.
     *
     * @param dataSource informacje o dancyh do dokumentu
     * @param signatureId id podpisu
     * @param referenceId id referencji
     * @param engine oprogramowanie XAdES
     * @return referencja do dokumentu
     * @throws Exception wyjątek
     */
    private ReferenceDataSource getReferenceDataSourceFor(DataEntry dataSource, String signatureId,
                                                          String referenceId, UniXAdES engine)
            throws Exception {
        InputStream content;
        // Detached data is taken as given; otherwise the referenced data is extracted from the
        // signed document by signature and reference id.
        if (dataSource.getType() == SignTypeEnum.DETACHED) {
            content = new ByteArrayInputStream(dataSource.getDecodedContent());
        } else {
            content = getExternalData(engine, new ByteArrayInputStream(dataSource.getDecodedContent()), signatureId, referenceId);
        }
        return new ByteArrayReferenceDataSource(referenceId, content);
    }

    /**
     * Metoda dodająca podpis do dokumentu.
     *
     * @param engine oprogramowanie do XAdES
     * @param privateKey klucz prywatny
     * @param certificate certyfikat
     * @param signSettings ustawienia
     * @param signature istniejący podpis
     * @param references referencje do podpisanych danych
     * @param firstDataSource informacje o dokumencie
     * @param signedDataBAOS informacje o dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws UniTSTException wyjątek
     * @throws UniXAdESException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private void addMultipleSign(UniXAdES engine, PrivateKey privateKey, X509Certificate certificate, SignSettings signSettings,
                                 InputStream signature, ArrayList<ReferenceDataSource> references, DataEntry firstDataSource, OutputStream signedDataBAOS)
            throws CertificateException, IOException, UniTSTException, UniXAdESException, PKIException, OperationException {
        ReferenceDataSource[] referenceArray = references.toArray(new ReferenceDataSource[0]);
        // One setting picks XML or binary add-sign for all references at once, unlike single
        // add-sign which checks each document with canSignAsXML.
        boolean onlyXmlContentType = signSettings.getSignatureProperties().isOnlyXmlContentType();
        String fileName = firstDataSource.getFileName();
        SignTypeEnum type = firstDataSource.getType();
        try {
            if (CertificateUsage.isQualified(certificate)) {
                if (onlyXmlContentType) {
                    engine.addSignXMLQualified(signature, certificate, privateKey, signedDataBAOS, referenceArray);
                } else {
                    engine.addSignBinaryQualified(signature, certificate, privateKey, signedDataBAOS, referenceArray);
                }
            } else if (onlyXmlContentType) {
                engine.addSignXML(signature, certificate, privateKey, signedDataBAOS, referenceArray);
            } else {
                engine.addSignBinary(signature, certificate, privateKey, signedDataBAOS, referenceArray);
            }
        } catch (IllegalArgumentException e) {
            handleIllegalArgumentException(fileName, type, e);
        } catch (LSException e) {
            handleLSException(fileName, e);
        } catch (IndexOutOfBoundsException e) {
            handleIndexOutOfBoundsException(fileName, e);
        } catch (UniXAdESException e) {
            handleUniXAdESException(e);
        }
    }

    /**
     * Metoda służąca do składania podpisu na wielu dokumentach.
     *
     * @param engine oprogramowanie do XAdES
     * @param dataSources informacje o dokumentach
     * @param privateKey klucz prywatny
     * @param certificate certyfikat
     * @param signedDataBAOS informacje o dokumencie
     * @throws Exception wyjątek
     */
    @SuppressWarnings("squid:S3776")
    private void signMultipleSources(UniXAdES engine, List<DataEntry> dataSources, PrivateKey privateKey, X509Certificate certificate,
                                     OutputStream signedDataBAOS) throws Exception {
        // The list is filled inside the try so that streams for references created before a
        // failure are still closed.
        ArrayList<Reference> references = new ArrayList<>();
        try {
            getReferences(engine, dataSources, references);
            signMultipleSources(engine, privateKey, certificate, references, signedDataBAOS);
        } finally {
            for (Reference reference : references) {
                IOUtils.closeQuietly(reference.getDataToSign());
            }
        }
    }

    /**
     * Metoda pobierająca referencję do dokumentów.
     *
     * @param engine oprogramowanie XAdES
     * @param dataSources informacje o dokumentach
     * @param references referencja do dokumentu
     * @throws Exception wyjątek
     */
    private void getReferences(UniXAdES engine, List<DataEntry> dataSources, ArrayList<Reference> references) throws Exception {
        List<String> usedReferenceURIs = new ArrayList<>();
        for (DataEntry dataSource : dataSources) {
            showDocument(dataSource);
            // usedReferenceURIs is passed along but getReferenceFor does not read it, so two files
            // with the same name give two references with the same URI.
            Reference reference = getReferenceFor(dataSource, usedReferenceURIs);
            references.add(reference);
            // Algorithm and file properties are overwritten on each pass, so after the loop the
            // engine holds the last entry's values.
            setFileInformation(dataSource, engine);
            usedReferenceURIs.add(reference.getFileToSignURI().toString());
        }
    }

    /**
     * Metoda pobierająca referencję do dokumentu.
     *
     * @param dataSource informacje o dokumencie
     * @param usedReferenceURIs id referencji
     * @return referencja do dokumentu
     * @throws Exception wyjątek
     */
    private Reference getReferenceFor(DataEntry dataSource, List<String> usedReferenceURIs) throws Exception {
        InputStream content = new ByteArrayInputStream(dataSource.getDecodedContent());
        SignatureType signatureType = mapXadesType(dataSource.getType());

        URI fileToSignURI = createUri(dataSource);

        // The first Reference argument is true when the document cannot be signed as XML, i.e. it
        // marks binary content.
        return new Reference(!canSignAsXML(dataSource), signatureType, fileToSignURI, content);
    }

    /**
     * Metoda służąca do składania podpisu na wielu dokumentach.
     *
     * @param engine oprogramowanie do XAdES
     * @param privateKey klucz prywatny
     * @param certificate certyfikat
     * @param references referencja
     * @param signedDataBAOS informacje o dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     */
    private void signMultipleSources(UniXAdES engine, PrivateKey privateKey, X509Certificate certificate, ArrayList<Reference> references, OutputStream signedDataBAOS) throws CertificateException, IOException, PKIException {
        Reference[] referenceArray = references.toArray(new Reference[0]);
        if (CertificateUsage.isQualified(certificate)) {
            engine.signQualified(certificate, privateKey, signedDataBAOS, referenceArray);
        } else {
            engine.sign(certificate, privateKey, signedDataBAOS, referenceArray);
        }
    }

    /**
     * Metoda procesująca żądanie JSON z formatami XAdES.
     *
     * @param data informacje o dokumentach
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param signSettings ustawienia
     * @throws UnrecoverableKeyException wyjątek
     * @throws KeyStoreException         wyjątek
     * @throws NoSuchAlgorithmException  wyjątek
     * @throws CertificateException      wyjątek
     * @throws NoSuchProviderException   wyjątek
     * @throws IOException               wyjątek
     * @throws PKIException              wyjątek
     * @throws OperationException        wyjątek
     * @throws URISyntaxException        wyjątek
     * @return odpowiedź JSON
     */
    public JsonObject process(DataEntry data, X509Certificate certificate, PrivateKey privateKey, SignSettings signSettings) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException, PKIException, OperationException, URISyntaxException {
        // Rejects a request whose format differs from the one this handler was created for, before
        // any engine work.
        checkFormat(data);
        showDocument(data);
        UniXAdES engine = UniXAdESFactory.getInstance();
        addSignatureParameters(data, signSettings, engine);
        engine.setSignaturePolicy(getPolicy(data.getFormat()));
        addTimestamp(data, signSettings, engine);

        ByteArrayOutputStream signedDataBAOS = new ByteArrayOutputStream();
        // Formats other than XAdES, XAdES-T and XAdES-C fall through both branches and return a
        // response built from an empty output.
        if (data.getFormat() == SignFormatEnum.XAdES_C) {
            addXadescSign(data, certificate, privateKey, engine, signedDataBAOS);
        } else if (data.getFormat() == SignFormatEnum.XAdES || data.getFormat() == SignFormatEnum.XAdES_T) {
            addOtherSign(data, certificate, privateKey, engine, signedDataBAOS);
        }
        return createSignatureResponse(signedDataBAOS.toByteArray(), data);
    }

    /**
     * Metoda sprawdzająca format.
     *
     * @param data informacje dancyh o dokumencie
     * @throws OperationException wyjątek
     */
    private void checkFormat(DataEntry data) throws OperationException {
        // A caller format outside these three imposes no restriction on the requested format.
        if (getCallerFormat() == SignFormatEnum.XAdES_T && data.getFormat() != SignFormatEnum.XAdES_T) {
            throwOperationException();
        } else if (getCallerFormat() == SignFormatEnum.XAdES_C && data.getFormat() != SignFormatEnum.XAdES_C) {
            throwOperationException();
        } else if (getCallerFormat() == SignFormatEnum.XAdES && data.getFormat() != SignFormatEnum.XAdES) {
            throwOperationException();
        }
    }

    /**
     * Metoda używana do podania dodatkowe informacje o podpisie.
     *
     * @param data informacje o dokumencie
     * @param signSettings ustawienia
     * @param engine oprogramowanie XAdES
     */
    private void addSignatureParameters(DataEntry data, SignSettings signSettings, UniXAdES engine) {
        // Each value is written to both sign and verify properties, since the XAdES-C path signs
        // and then runs verify, which produces the final output.
        addContentDescription(data.getContentDescription(), engine.getSignProperties());
        addContentDescription(data.getContentDescription(), engine.getVerifyProperties());
        SignatureProperties signatureProperties = signSettings.getSignatureProperties();
        addSignReason(signatureProperties.getReason(), engine.getSignProperties());
        addSignReason(signatureProperties.getReason(), engine.getVerifyProperties());
        addSignCommitmentTypeIndication(signatureProperties.getCommitmentTypeIndication(), engine.getSignProperties());
        addSignCommitmentTypeIndication(signatureProperties.getCommitmentTypeIndication(), engine.getVerifyProperties());
    }

    /**
     * Metoda dodająca ustawienia znacznika czasu dla formatów XAdES-T i XAdES-C.
     *
     * @param data informacje o dokumencie
     * @param signSettings ustawienia
     * @param engine oprogramowanie do XAdES
     * @throws IOException wyjątek
     * @throws KeyStoreException wyjątek
     * @throws NoSuchAlgorithmException wyjątek
     * @throws CertificateException wyjątek
     * @throws NoSuchProviderException        wyjątek
     * @throws UnrecoverableKeyException wyjątek
     */
    private void addTimestamp(DataEntry data, SignSettings signSettings, UniXAdES engine) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException {
        // XAdES-T stamps during signing, so the authority goes to sign properties; XAdES-C adds
        // its timestamp in the verify step, so it goes to verify properties.
        if (data.getFormat() == SignFormatEnum.XAdES_T) {
            addTimeStamp(signSettings.getTimeStampAuthority(), engine.getSignProperties());
        } else if (data.getFormat() == SignFormatEnum.XAdES_C) {
            addTimeStamp(signSettings.getTimeStampAuthority(), engine.getVerifyProperties());
        }
    }

    /**
     * Metoda dodająca podpis do dokumentu.
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie XAdES
     * @param signedDataBAOS informacje o dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws URISyntaxException wyjątek
     * @throws UniXAdESException wyjątek
     * @throws UniXAdESVerifyException wyjątek
     * @throws OperationException wyjątek
     */
    private void addXadescSign(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS) throws CertificateException, IOException, PKIException, URISyntaxException, UniXAdESException, UniXAdESVerifyException, OperationException {
        // XAdES-C is produced only from a fresh signature; add-sign and countersign are rejected.
        if (!data.getMode().isSign()) {
            throwUnsupportedOperationException(data);
        }
        // The plain signature goes to a temporary buffer; verify with XADES_C reads it and writes
        // the extended signature into the caller's output.
        ByteArrayOutputStream tmpOs = new ByteArrayOutputStream();
        signXades(data, certificate, privateKey, engine, tmpOs);
        try {
            // Explicit signatures need the original content passed back to verify, since it is not
            // inside the signature.
            if (data.getType().isExplicit()) {
                InputStream is = new ByteArrayInputStream(data.getDecodedContent());
                if (CertificateUsage.isQualified(certificate)) {
                    engine.verifyQualified(new ByteArrayInputStream(tmpOs.toByteArray()), is, ValidationDataFormat.XADES_C, signedDataBAOS);
                } else {
                    engine.verify(new ByteArrayInputStream(tmpOs.toByteArray()), is, ValidationDataFormat.XADES_C, signedDataBAOS);
                }
            } else {
                if (CertificateUsage.isQualified(certificate)) {
                    engine.verifyQualified(new ByteArrayInputStream(tmpOs.toByteArray()), ValidationDataFormat.XADES_C, signedDataBAOS);
                } else {
                    engine.verify(new ByteArrayInputStream(tmpOs.toByteArray()), ValidationDataFormat.XADES_C, signedDataBAOS);
                }
            }
        } catch (UniXAdESVerifyException e) {
            // Only a policy failure with an untrusted timestamp signer gets a user message; every
            // other verify failure is rethrown as is.
            if (e.getCause() instanceof SignaturePolicyConditionsException) {
                SignaturePolicyConditionsException cause = (SignaturePolicyConditionsException) e.getCause();
                if (PKIErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR.equals(cause.getErrorCode())) {
                    throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.tstResponseSignerNotFromTrustAnchor"));
                }
            }
            throw e;
        }
    }

    /**
     * Metoda dodająca podpis do dokumentu.
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do XAdES
     * @param signedDataBAOS informacje o dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws URISyntaxException wyjątek
     * @throws OperationException wyjątek
     */
    private void addOtherSign(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS) throws CertificateException, IOException, PKIException, URISyntaxException, OperationException {
        if (data.getMode().isSign()) {
            signXades(data, certificate, privateKey, engine, signedDataBAOS);
        } else if (data.getMode().isAddSign()) {
            addSignXades(data, certificate, privateKey, engine, signedDataBAOS);
        } else if (data.getMode().isCounterSign()) {
            counterSignXades(data, certificate, privateKey, engine, signedDataBAOS);
        } else {
            throwUnsupportedOperationException(data);
        }
    }

    /**
     * Metoda służąca do kontrasygnowania dokumentu
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do xades
     * @param signedDataBAOS informacje o dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private void counterSignXades(DataEntry data, X509Certificate certificate, PrivateKey privateKey,
                                  UniXAdES engine, ByteArrayOutputStream signedDataBAOS)
            throws CertificateException, IOException, PKIException, OperationException {
        String fileName = data.getFileName();
        try {
            InputStream content = new ByteArrayInputStream(data.getDecodedContent());
            List<SignatureInfo> signaturesInfo = data.getSignaturesInfo();
            if (CertificateUsage.isQualified(certificate)) {
                // With exactly one existing signature its id is passed explicitly; with several
                // the engine's own target-selection overload is used.
                if (signaturesInfo.size() == 1) {
                    engine.counterSignQualified(content, signaturesInfo.get(0).getId(), certificate, privateKey, signedDataBAOS);
                } else {
                    engine.counterSignQualified(content, certificate, privateKey, signedDataBAOS);
                }
            } else {
                if (signaturesInfo.size() == 1) {
                    engine.counterSign(content, signaturesInfo.get(0).getId(), certificate, privateKey, signedDataBAOS);
                } else {
                    engine.counterSign(content, certificate, privateKey, signedDataBAOS);
                }
            }
        } catch (LSException e) {
            // This parser text indicates the input is not XML at all, reported as "not a XAdES
            // signature"; getMessage() returning null here would raise NullPointerException.
            if (e.getMessage().contains("Content is not allowed in prolog")) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.counterSign.notXadesSignature", fileName));
            } else {
                throw e;
            }
        } catch (UniXAdESException e) {
            if (PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND.equals(e.getErrorCode())) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.counterSign.fileWithNoSignature", fileName));
            }
            throw e;
        }
    }

    /**
     * Metoda odpowiedzialna za podpisywanie dokumentu.
     *
     * @param data informmacje o dokumencie
     * @param certificate ceryfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do obsługi XAdES
     * @param signedDataBAOS informacje o podpisanym dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws URISyntaxException wyjątek
     */
    public void signXades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS) throws CertificateException, IOException, PKIException, URISyntaxException {
        InputStream content = new ByteArrayInputStream(data.getDecodedContent());
        SignatureType signatureType = mapXadesType(data.getType());
        // Algorithm and file name properties must be set before the sign call so the engine uses
        // them for this document.
        setFileInformation(data, engine);
        if (CertificateUsage.isQualified(certificate)) {
            if (canSignAsXML(data)) {
                engine.signXMLQualified(content, createUri(data), certificate, privateKey, signatureType, signedDataBAOS);
            } else {
                engine.signBinaryQualified(content, createUri(data), certificate, privateKey, signatureType, signedDataBAOS);
            }
        } else {
            if (canSignAsXML(data)) {
                engine.signXML(content, createUri(data), certificate, privateKey, signatureType, signedDataBAOS);
            } else {
                engine.signBinary(content, createUri(data), certificate, privateKey, signatureType, signedDataBAOS);
            }
        }
    }

    /**
     * Metoda ustawiająca informację o pliku.
     *
     * @param data dane o dokumencie
     * @param engine oprogramowanie do XAdES.
     */
    private void setFileInformation(DataEntry data, UniXAdES engine) {
        // The digest and signature algorithms come from each document's own algorithm setting and
        // override the engine defaults.
        engine.getSignProperties().setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", data.getSignatureAlgorithm().getXADESDigestAlgorithmName());
        engine.getSignProperties().setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", data.getSignatureAlgorithm().getXADESSignatureAlgorithmName());

        engine.getSignProperties().setProperty("content.filename", data.getFileName());
        engine.getSignProperties().setProperty("content.type", data.getContentType());

        engine.getVerifyProperties().setProperty("content.filename", data.getFileName());
        engine.getVerifyProperties().setProperty("content.type", data.getContentType());
    }

    /**
     * Metoda tworząca URI na potrzeby dokumentu.
     *
     * @param data dane o dokumencie
     * @return object URI
     * @throws URISyntaxException wyjątek
     * @throws UnsupportedEncodingException wyjątek
     */
    private URI createUri(DataEntry data) throws URISyntaxException, UnsupportedEncodingException {
        String fileName = data.getFileName();
        // The file name is URL-encoded so spaces and non-ASCII characters yield a valid URI; for
        // example "my doc.xml" becomes "my+doc.xml".
        String encodeFileName = URLEncoder.encode(fileName, "UTF8");
        return new URI(encodeFileName);
    }

    /**
     * Metoda mapująca typ podpisu.
     *
     * @param type typ podpisu
     * @return typ podpisu
     */
    @SuppressWarnings("squid:S3776")
    private SignatureType mapXadesType(SignTypeEnum type) {
        SignatureType signatureType = null;
        // IMPLICIT and ENVELOPING share one mapping, as do EXPLICIT and DETACHED; any other type
        // raises IllegalArgumentException, and signatureType stays null only if that helper
        // returns without throwing.
        if (type == SignTypeEnum.IMPLICIT || type == SignTypeEnum.ENVELOPING) {
            signatureType = SignatureType.ENVELOPING;
        } else if (type == SignTypeEnum.ENVELOPED) {
            signatureType = SignatureType.ENVELOPED;
        } else if (type == SignTypeEnum.EXPLICIT || type == SignTypeEnum.DETACHED) {
            signatureType = SignatureType.DETACHED;
        } else {
            throwIllegalArgumentException(type);
        }
        return signatureType;
    }

    /**
     * Metoda sprawdza czy dokument może zostać podpisany.
     *
     * @param data informacje o dokumencie
     * @return true lub false
     * @throws IOException wyjątek
     */
    private boolean canSignAsXML(DataEntry data) throws IOException {
        // XML signing needs all three: a ".xml" name in any case, an XML content type, and content
        // the XML check accepts. Anything else is signed as binary.
        if (data.getFileName().toLowerCase().endsWith(".xml") && ContentTypeUtil.isXmlContentType(data.getContentType())) {
            InputStream newStream = new ByteArrayInputStream(data.getDecodedContent());
            return XMLUtils.canSignAsXML(newStream);
        }
        return false;
    }

    /**
     * Metoda służąca do dodawania podpisu do dokumentu.
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do obsługi XAdES
     * @param signedDataBAOS informacje o podpisanym dokumencie
     * @throws CertificateException wyjątek
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    public void addSignXades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS) throws CertificateException, IOException, PKIException, OperationException {
        InputStream signature;
        // The signature stream is opened before the try, so errors decoding it are not turned into
        // user messages.
        if (data.isSignature()) {
            signature = new ByteArrayInputStream(data.getDecodedSignature());
        } else {
            signature = new ByteArrayInputStream(data.getDecodedContent());
        }
        String fileName = data.getFileName();
        SignTypeEnum type = data.getType();
        try {
            InputStream content = new ByteArrayInputStream(data.getDecodedContent());
            if (CertificateUsage.isQualified(certificate)) {
                addSignXadesQualified(data, certificate, privateKey, engine, signedDataBAOS, signature, content);
            } else {
                addSignXades(data, certificate, privateKey, engine, signedDataBAOS, signature, content);
            }
        } catch (IllegalArgumentException e) {
            handleIllegalArgumentException(fileName, type, e);
        } catch (LSException e) {
            handleLSException(fileName, e);
        } catch (IndexOutOfBoundsException e) {
            handleIndexOutOfBoundsException(fileName, e);
        } catch (UniXAdESException e) {
            handleUniXAdESException(e);
        }
    }

    /**
     * Metoda służy do podpisywania pliku raz jeszcze.
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do XAdES
     * @param signedDataBAOS plik wynikowy podpisany
     * @param signature informacje o podpisie
     * @param content dane podpisywanego dokumentu
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private void addSignXadesQualified(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS, InputStream signature, InputStream content) throws IOException, PKIException, OperationException {
        if (!canSignAsXML(data)) {
            // ENVELOPED signatures sit inside the document, so only the content is passed.
            // ENVELOPING first extracts the embedded data from the content. Other types pass the
            // signature and the content as separate inputs.
            if (data.getType() == SignTypeEnum.ENVELOPED) {
                engine.addSignBinaryQualified(content, certificate, privateKey, signedDataBAOS);
            } else if (data.getType() == SignTypeEnum.ENVELOPING) {
                InputStream is = getExternalData(engine, content);
                engine.addSignBinaryQualified(signature, is, certificate, privateKey, signedDataBAOS);
            } else {
                engine.addSignBinaryQualified(signature, content, certificate, privateKey, signedDataBAOS);
            }
        } else {
            if (data.getType() == SignTypeEnum.ENVELOPED) {
                engine.addSignXMLQualified(content, certificate, privateKey, signedDataBAOS);
            } else if (data.getType() == SignTypeEnum.ENVELOPING) {
                InputStream is = getExternalData(engine, content);
                engine.addSignXMLQualified(signature, is, certificate, privateKey, signedDataBAOS);
            } else {
                engine.addSignXMLQualified(signature, content, certificate, privateKey, signedDataBAOS);
            }
        }
    }

    /**
     * Metoda podpisująca ponownie dokument.
     *
     * @param data informacje o dokumencie
     * @param certificate certyfikat
     * @param privateKey klucz prywatny
     * @param engine oprogramowanie do XAdES
     * @param signedDataBAOS dane podpisanego dokumentu
     * @param signature informacje o podpisie
     * @param content informacje o dokumencie
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private void addSignXades(DataEntry data, X509Certificate certificate, PrivateKey privateKey, UniXAdES engine, ByteArrayOutputStream signedDataBAOS, InputStream signature, InputStream content) throws IOException, PKIException, OperationException {
        if (!canSignAsXML(data)) {
            if (data.getType() == SignTypeEnum.ENVELOPED) {
                engine.addSignBinary(content, certificate, privateKey, signedDataBAOS);
            } else if (data.getType() == SignTypeEnum.ENVELOPING) {
                InputStream is = getExternalData(engine, content);
                engine.addSignBinary(signature, is, certificate, privateKey, signedDataBAOS);
            } else {
                engine.addSignBinary(signature, content, certificate, privateKey, signedDataBAOS);
            }
        } else {
            if (data.getType() == SignTypeEnum.ENVELOPED) {
                engine.addSignXML(content, certificate, privateKey, signedDataBAOS);
            } else if (data.getType() == SignTypeEnum.ENVELOPING) {
                InputStream is = getExternalData(engine, content);
                engine.addSignXML(signature, is, certificate, privateKey, signedDataBAOS);
            } else {
                engine.addSignXML(signature, content, certificate, privateKey, signedDataBAOS);
            }
        }
    }

    /**
     * Metoda pobierająca informacje o podpisywanym dokumencie.
     *
     * @param engine oprogramowanie do xades
     * @param content informacje o podpisywanym dokumencie
     * @return informacje o podpisywanym dokumencie
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private InputStream getExternalData(UniXAdES engine, InputStream content) throws IOException, PKIException, OperationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content is fully buffered in memory and returned as a fresh stream positioned at its
        // start.
        engine.getContent(content, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Metoda pobierająca informacje o podpisywanym dokumencie i podpisie.
     *
     * @param engine oprogramowanie XAdES
     * @param content informacje o dokumencie
     * @param signatureId id podpisu
     * @param referenceId id dokumentu
     * @return informacje o podpisywanym dokumencie i podpisie
     * @throws IOException wyjątek
     * @throws PKIException wyjątek
     * @throws OperationException wyjątek
     */
    private InputStream getExternalData(UniXAdES engine, InputStream content, String signatureId, String referenceId)
            throws IOException, PKIException, OperationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Extracts only the data behind one reference of one signature, identified by both ids.
        engine.getContent(content, signatureId, referenceId, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Metoda obsługująca problem z IllegalArgumentException.
     *
     * @param fileName nazwa pliku
     * @param type typ podpisu
     * @param e wyjątek
     * @throws OperationException wyjątek
     */
    @SuppressWarnings("squid:S3776")
    private void handleIllegalArgumentException(String fileName, SignTypeEnum type, IllegalArgumentException e) throws OperationException {
        // The mapping relies on exact engine message text; a change in wording skips it and
        // rethrows the raw exception. A null message raises NullPointerException here.
        if (e.getMessage().contains("Signature must not contain reference to DETACHED data")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, fileName, SignTypeEnum.DETACHED));
        } else if (e.getMessage().contains("Signature must not contain reference of type: ENVELOPED")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, fileName, SignTypeEnum.ENVELOPED));
        } else if (e.getMessage().contains("Signature does not contain any Signature element")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSign.fileWithNoSignature", fileName));
        } else if (e.getMessage().contains("There is no datasource for reference Id")) {
            // The more specific DETACHED message below contains "reference with Id", not
            // "reference Id", so this check does not catch it first.
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, fileName, SignTypeEnum.ENVELOPING));
        } else if (e.getMessage().contains("There is no datasource for DETACHED reference with Id")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSignForOtherType", type, fileName, SignTypeEnum.DETACHED));
        } else if (e.getMessage().contains("Datasource must not be specified for ENVELOPED reference")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
        } else {
            throw e;
        }
    }

    /**
     * Metoda obsługująca problem z LSException.
     *
     * @param fileName nazwa pliku
     * @param e wyjątek
     * @throws OperationException wyjątek
     */
    private void handleLSException(String fileName, LSException e) throws OperationException {
        if (e.getMessage().contains("Content is not allowed in prolog")) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSign.notXadesSignature", fileName));
        } else {
            throw e;
        }
    }

    /**
     * Metoda obsługująca problem z IndexOutOfBoundsException.
     *
     * @param fileName nazwa pliku
     * @param e wyjątek
     * @throws OperationException wyjątek
     */
    private void handleIndexOutOfBoundsException(String fileName, IndexOutOfBoundsException e) throws OperationException {
        // Any index error during add-sign is reported as a file with no signature.
        throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.addSign.fileWithNoSignature", fileName));
    }

    /**
     * Metoda obsługująca problem z UniXADESException.
     *
     * @param e wyjątek
     * @throws OperationException wyjątek
     * @throws UniXAdESException wyjątek
     */
    private void handleUniXAdESException(UniXAdESException e) throws OperationException, UniXAdESException {
        if (PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE.equals(e.getErrorCode())) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.signatureIncompatibleWithData"));
        } else {
            throw e;
        }
    }
}
