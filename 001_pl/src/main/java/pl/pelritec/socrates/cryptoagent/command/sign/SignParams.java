/*
 * Parses and validates the parameters of a signing request: a JSON "data" array of entries plus
 * optional timestamp-authority, certificate-restriction, signature-property and PIN-cache objects.
 * The constructor does all validation up front. It first checks each entry in turn, then, when one
 * signature is to cover several entries, checks that they agree. Any failure surfaces as a
 * ParameterException or OperationException with a localized message. Afterwards the public getters
 * build DataEntry, TimeStampAuthority, SignatureProperties and SignSettings objects on demand from
 * the same JSON, filling defaults for missing keys. Validation leaves state behind: the running
 * size total, the last entry's signature algorithm, the PIN cache and the XML-only flag.
 */
package pl.pelritec.socrates.cryptoagent.command.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.data.TimeStampAuthority;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.PinCache;
import pl.pelritec.socrates.cryptoagent.command.sign.base.BaseDataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.ContentTypeUtil;
import pl.pelritec.socrates.cryptoagent.command.sign.base.DataEntry;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignSettings;
import pl.pelritec.socrates.cryptoagent.command.sign.base.SignatureProperties;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.CommitmentTypeIndication;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignModeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignatureAlgorithm;
import pl.pelritec.xml.XMLUtils;

public class SignParams extends BasicParams {
  private static final String PARAM_PIN_CACHE = "pinCache";
  private static final String TIME_STAMP_AUTHORITY = "timeStampAuthority";
  private static final String CLIDE = "clideAuthentication";
  private static final String CLIDE_KEY_STORE = "keyStore";
  private static final String CLIDE_KEY_STORE_PASSWORD = "password";
  private static final String TIME_STAMP_ADDRESS = "address";
  private static final String SIGNATURE_PROPERTIES = "signatureProperties";
  private static final String SIGNING_CERTIFICATE_RESTRICTIONS = "signingCertificateRestrictions";
  private static final String QUALIFIED_ONLY = "qualifiedOnly";
  private static final String ACCEPTED_CERTIFICATE_ISSUER = "acceptedCertificateIssuer";
  private static final String SIGN_REASON = "signReason";
  private static final String DATA = "data";
  private static final String MODE = "mode";
  private static final String FORMAT = "format";
  private static final String TYPE = "type";
  private static final String FILE_NAME = "fileName";
  private static final String CONTENT = "content";
  private static final String CONTENT_TYPE = "contentType";
  private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
  private static final String CONTENT_DESCRIPTION = "contentDescription";
  private static final String SIGNATURE = "signature";
  private static final String ONE_SIGN_FOR_MULTIPLE_DATA = "oneSignForMultipleData";
  private static final String SHOW_DATA_BEFORE_SIGN = "showDataBeforeSign";
  private static final String ADD_GRAPHICAL_MARK_TO_PDF = "addGraphicalMarkToPdf";
  private static final String SERIAL_NUMBER = "serialNumber";
  private static final String COMMITMENT_TYPE_INDICATION = "commitmentTypeIndication";
  /**
   * Used whenever the timeStampAuthority object or its address key is missing.
   */
  private static final String DEFAULT_TIME_STAMP_ADDRESS = "http://public-qlts.certum.pl/qts-17";
  private static final String SIGNATURE_ALGORITHM = "signatureAlgorithm";

  /**
   * Per-entry limit on decoded content: 15 × 1024 × 1024 = 15,728,640 bytes.
   */
  private static final int MAX_FILE_SIZE = 15 * 1024 * 1024;
  /**
   * Limit on the summed decoded size of all entries, 31,457,280 bytes, so two full-size files fit
   * exactly and any byte more fails.
   */
  private static final int MAX_SIZE_FOR_ALL_FILES = MAX_FILE_SIZE * 2;

  /**
   * Written by checkSignatureAlgorithm for every entry, so after construction it holds the
   * algorithm of the last entry in the data array.
   */
  private SignatureAlgorithm signatureAlgorithm;

  /**
   * Stays null unless the request has a pinCache key.
   */
  private PinCache pinCache;
  /**
   * Running sum of decoded content sizes, increased by checkFileData and tested by checkTotalSize
   * after each entry.
   */
  private int totalSize = 0;
  /**
   * Starts true and is only cleared in validateOneSignForMultipleData; getSignatureProperties
   * ignores it unless one-sign-for-multiple-data is in effect.
   */
  boolean onlyXmlContentType = true;

  /**
   * The order matters: validateOneSignForMultipleData reads entries through getters that assume
   * each entry already passed validateData, with a file name present and a mode and format that
   * parse.
   */
  public SignParams(JsonObject request, HandlerMessages messages) throws ParameterException, OperationException {
    super(request, messages);
    validateData();
    validateOneSignForMultipleData();
  }

  /**
   * Later checks depend on earlier ones. Content and file name are confirmed before canSignAsXML
   * lowercases the name. Mode and format are parsed under a catch before checkGraphicalMark and
   * checkSignature call getMode and getFormat without one. Example: three entries of 12 MiB each
   * pass checkFileData, but the third raises totalSize to 36 MiB and fails checkTotalSize.
   */
  private void validateData() throws ParameterException, OperationException {
    // A missing data array is rejected first, which getDataSize and getData rely on for the rest
    // of the class.
    if (getParameters().getJsonArray(SignParams.DATA)== null) {
      throw new ParameterException(SignParams.DATA).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.isRequired"));
    }
    for (int i = 0; i < getDataSize(); i++) {
      JsonObject data = getData().getJsonObject(i);
      checkFileData(data);
      checkTotalSize();
      checkMode(data);
      checkSignatureAlgorithm(data);
      checkFormat(data);
      checkType(data);
      checkGraphicalMark(data);
      checkClide();
      checkSignature(data);
      checkPinCache();
    }
  }

  /**
   * Content must be non-blank Base64 that decodes to at most MAX_FILE_SIZE bytes. The decoded
   * length is added to totalSize, and the content type is checked last, so a bad type is reported
   * only after the content passes.
   */
  private void checkFileData(JsonObject data) throws ParameterException {
    if (StringUtils.isBlank(getContent(data))) {
      throw new ParameterException(SignParams.CONTENT).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.isRequired"));
    }
    if (StringUtils.isBlank(getFileName(data))) {
      throw new ParameterException(SignParams.FILE_NAME).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.isRequired"));
    }
    try {
      byte[] bytes = Base64.decode(getContent(data));
      // The error is keyed by the entry's file name rather than the parameter name, so the message
      // points at the offending file.
      if (bytes.length > MAX_FILE_SIZE) {
        throw new ParameterException(getFileName(data)).setLocalizedUserMessage(
            getMessage("validate.fileTooLarge"));
      }
      totalSize += bytes.length;
    } catch (IOException e) {
      throw new ParameterException(e, SignParams.CONTENT).setLocalizedUserMessage(
          getMessage("validate.invalidContent"));
    }
    getAndCheckContentType(data);
  }

  /**
   * Compared after every entry, so the request fails at the first entry that pushes the sum past
   * the limit, before later entries are decoded.
   */
  private void checkTotalSize() throws ParameterException {
    if (totalSize > MAX_SIZE_FOR_ALL_FILES) {
      throw new ParameterException("fileList").setLocalizedUserMessage(
          getMessage("validate.totalSizeExceeded"));
    }
  }

  /**
   * getMode's result is discarded; the call only proves the mode string parses, turning an
   * IllegalArgumentException into a ParameterException for "mode".
   */
  private void checkMode(JsonObject data) throws ParameterException {
    try {
      getMode(data);
    } catch (IllegalArgumentException e) {
      throw new ParameterException(e, SignParams.MODE).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.unsupported"));
    }
  }

  /**
   * Besides validating, this stores the parsed algorithm in the field; an absent key counts as
   * SHA1 through getSignatureAlgorithm's default.
   */
  private void checkSignatureAlgorithm(JsonObject data) throws ParameterException {
    try {
      setSignatureAlgorithm(getSignatureAlgorithm(data));
    } catch (IllegalArgumentException e) {
      throw new ParameterException(e, SignParams.SIGNATURE_ALGORITHM).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.unsupported"));
    }
  }

  private void checkFormat(JsonObject data) throws ParameterException, OperationException {
    SignFormatEnum format;
    try {
      format = getFormat(data);
    } catch (IllegalArgumentException e) {
      throw new ParameterException(e, SignParams.FORMAT).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.unsupported"));
    }

    try {
      // Loads the implementation class named by the format to confirm it is available at runtime;
      // a missing or unlinkable class is an OperationException rather than a parameter error.
      Class.forName(format.getClassName());
    } catch (ClassNotFoundException | LinkageError e) {
      throw new OperationException(e)
          .setLocalizedUserMessage(getMessage("unsupportedOperation"));
    }

    SignModeEnum mode = getMode(data);
    // XAdES_C is accepted only when mode.isSign() holds, and any PAdES format is refused for
    // counter-signing.
    if ((SignFormatEnum.XAdES_C.equals(format) && !mode.isSign()) ||
        (format.isPAdES() && mode.isCounterSign())) {
      throw new ParameterException(SignParams.MODE).setLocalizedUserMessage(
          getMessage("validate.format.operationNotSupported", mode, format));
    }
  }

  private void checkType(JsonObject data) throws ParameterException {
    try {
      validateType(data);
    } catch (IllegalArgumentException e) {
      throw new ParameterException(e, SignParams.TYPE).setLocalizedUserMessage(
          getMessage("handler.general.validate.value.unsupported"));
    }
  }

  /**
   * Only PAdES entries that ask for a graphical mark are checked, and the check is just whether
   * the mark feature class can be loaded.
   */
  private void checkGraphicalMark(JsonObject data) throws ParameterException {
    if (getFormat(data).isPAdES()) {
      if (shouldAddGraphicalMarkToPdf(data)) {
        try {
          Class.forName("pl.pelritec.socrates.cryptoagent.command.sign.add.mark.Feature");
        } catch (ClassNotFoundException | LinkageError ex) {
          throw new ParameterException(SignParams.ADD_GRAPHICAL_MARK_TO_PDF).setLocalizedUserMessage(
              getMessage("validate.addingGraphicalMarkToPdfNotSupported"));
        }
      }
    }
  }

  /**
   * The clideAuthentication object inside timeStampAuthority is optional, but once present both
   * keyStore and password must be non-blank; it reads request-level values, so every entry gives
   * the same outcome.
   */
  private void checkClide() throws ParameterException {
    if (getClide() != null) {
      if (StringUtils.isBlank(getClideKeyStore())) {
        throw new ParameterException(SignParams.CLIDE_KEY_STORE).setLocalizedUserMessage(
            getMessage("handler.general.validate.value.isRequired"));
      }
      if (StringUtils.isBlank(getClideKeystorePassword())) {
        throw new ParameterException(SignParams.CLIDE_KEY_STORE_PASSWORD).setLocalizedUserMessage(
            getMessage("handler.general.validate.value.isRequired"));
      }
    }
  }

  /**
   * In ADD_SIGN mode an explicit-type entry must carry the existing signature. Separately, any
   * non-blank signature must decode as Base64, so getDecodedSignature later returns bytes rather
   * than null.
   */
  private void checkSignature(JsonObject data) throws ParameterException {
    if (getMode(data) == SignModeEnum.ADD_SIGN) {
      if (getType(data).isExplicit() && StringUtils.isBlank(getSignature(data))) {
        throw new ParameterException(SignParams.SIGNATURE).setLocalizedUserMessage(
            getMessage("handler.general.validate.value.isRequired"));
      }
    }
    if (StringUtils.isNotBlank(getSignature(data))) {
      try {
        Base64.decode(getSignature(data));
      } catch (IOException e) {
        throw new ParameterException(e, SignParams.SIGNATURE)
            .setLocalizedUserMessage(getMessage("validate.invalidContent"));
      }
    }
  }

  /**
   * getJsonObject throws ClassCastException when pinCache is not a JSON object, which is reported
   * as malformed; the cache is rebuilt from the same request value on each pass of the entry loop.
   */
  private void checkPinCache() throws ParameterException {
    if (getParameters().containsKey(SignParams.PARAM_PIN_CACHE)) {
      try {
        pinCache = new PinCache(getParameters().getJsonObject(SignParams.PARAM_PIN_CACHE),
            getHandlerMessages());
      } catch (ClassCastException ex) {
        throw new ParameterException(ex, SignParams.PARAM_PIN_CACHE).setLocalizedUserMessage(
            getMessage("handler.general.validate.parameter.malformed"));
      }
    }
  }

  /**
   * Runs only when isOneSignForMultipleData is true. It checks each entry's own restrictions,
   * gathers their BaseDataEntry values, and clears onlyXmlContentType at the first entry that
   * cannot be signed as XML.
   */
  private void validateOneSignForMultipleData() throws OperationException, ParameterException {
    if (isOneSignForMultipleData()) {
      Set<BaseDataEntry> dataEntry = new HashSet<>();
      for (int i = 0; i < getDataSize(); i++) {
        JsonObject data = getData().getJsonObject(i);
        checkOneSignForMultipleData(data);
        dataEntry.add(getBaseData(i));
        if (onlyXmlContentType
            && !canSignAsXML(getContentType(data), getFileName(data), getContent(data))) {
          onlyXmlContentType = false;
        }
      }
      // The set keeps one element per BaseDataEntry distinct under its equals and hashCode, so a
      // size above one means the entries disagree on the settings one shared signature needs.
      if (dataEntry.size() > 1) {
        throw new OperationException().setLocalizedUserMessage(
            getMessage("validate.oneSignForManyData.inconsistentParameters"));
      }
    }
  }

  /**
   * Allowed for a shared signature: format XAdES or XAdES_T, any mode but COUNTER_SIGN, any type
   * but ENVELOPED. XAdES_C is tested first only to give it its own message.
   */
  private void checkOneSignForMultipleData(JsonObject data) throws ParameterException {
    SignFormatEnum format = getFormat(data);
    if (SignFormatEnum.XAdES_C.equals(format)) {
      throw new ParameterException(SignParams.FORMAT).setLocalizedUserMessage(
          getMessage("validate.oneSignForManyData.format.notSupported"));
    }
    if (!SignFormatEnum.XAdES.equals(format) && !SignFormatEnum.XAdES_T.equals(format)) {
      throw new ParameterException(SignParams.FORMAT).setLocalizedUserMessage(
          getMessage("validate.oneSignForManyData.format.invalid"));
    }

    SignModeEnum mode = getMode(data);
    if (SignModeEnum.COUNTER_SIGN.equals(mode)) {
      throw new ParameterException(SignParams.MODE).setLocalizedUserMessage(
          getMessage("validate.oneSignForManyData.mode.notSupported"));
    }

    SignTypeEnum type = getType(data);
    if (SignTypeEnum.ENVELOPED.equals(type)) {
      throw new ParameterException(SignParams.TYPE).setLocalizedUserMessage(
          getMessage("validate.oneSignForManyData.type.invalid"));
    }
  }

  /**
   * Returns null when the request has no timeStampAuthority object, which every timestamp and
   * clide getter below checks first.
   */
  private JsonObject getJSONTimeStampAuthority() {
    return getParameters().getJsonObject(SignParams.TIME_STAMP_AUTHORITY);
  }

  /**
   * Falls back to the default address both when the authority object is absent and when it lacks
   * an address key.
   */
  private String getTimeStampAddress() {
    if (getJSONTimeStampAuthority() != null) {
      return getJSONTimeStampAuthority().getString(SignParams.TIME_STAMP_ADDRESS,
          SignParams.DEFAULT_TIME_STAMP_ADDRESS);
    } else {
      return SignParams.DEFAULT_TIME_STAMP_ADDRESS;
    }
  }

  private JsonObject getClide() {
    if (getJSONTimeStampAuthority() != null) {
      return getJSONTimeStampAuthority().getJsonObject(SignParams.CLIDE);
    } else {
      return null;
    }
  }

  private String getClideKeyStore() {
    if (getClide() != null) {
      return getClide().getString(SignParams.CLIDE_KEY_STORE, null);
    } else {
      return null;
    }
  }

  private String getClideKeystorePassword() {
    if (getClide() != null) {
      return getClide().getString(SignParams.CLIDE_KEY_STORE_PASSWORD, null);
    } else {
      return null;
    }
  }

  /**
   * Built fresh on each call; key store and password are null unless a clideAuthentication object
   * is present.
   */
  public TimeStampAuthority getTimeStampAuthority() {
    return new TimeStampAuthority(getTimeStampAddress(), getClideKeyStore(),
        getClideKeystorePassword());
  }

  private JsonObject getSigningCertificateRestrictions() {
    return getParameters().getJsonObject(SignParams.SIGNING_CERTIFICATE_RESTRICTIONS);
  }

  /**
   * A missing restrictions object and a missing flag both mean false.
   */
  public boolean getQualifiedOnly() {
    JsonObject signingCertificateRestrictions = getSigningCertificateRestrictions();
    if (signingCertificateRestrictions != null) {
      return signingCertificateRestrictions.getBoolean(SignParams.QUALIFIED_ONLY, false);
    } else {
      return false;
    }
  }

  public BigInteger getSerialNumber() {
    JsonObject signingCertificateRestrictions = getSigningCertificateRestrictions();
    if (signingCertificateRestrictions != null) {
      String serialNumber = signingCertificateRestrictions.getString(SignParams.SERIAL_NUMBER, null);
      if (StringUtils.isNotBlank(serialNumber)) {
        // BigInteger(byte[]) reads the bytes as signed big-endian two's complement, so a first
        // byte of 0x80 or above yields a negative serial number.
        return new BigInteger(HexUtil.hexToBytes(serialNumber));
      }
    }
    return null;
  }

  /**
   * A blank or absent issuer gives null; otherwise the value is returned trimmed.
   */
  public String getAcceptedCertificateIssuer() {
    JsonObject signingCertificateRestrictions = getSigningCertificateRestrictions();
    if (signingCertificateRestrictions != null) {
      String acceptedCertificateIssuer = signingCertificateRestrictions
          .getString(SignParams.ACCEPTED_CERTIFICATE_ISSUER, null);
      if (StringUtils.isNotBlank(acceptedCertificateIssuer)) {
        return acceptedCertificateIssuer.trim();
      }
    }
    return null;
  }

  /**
   * onlyXmlContentType is passed as true only when one signature covers multiple data and
   * validation found every entry XML-signable; otherwise it is false regardless of the field.
   */
  public SignatureProperties getSignatureProperties() {
    boolean oneSignForMultipleData = isOneSignForMultipleData();
    boolean onlyXmlContentType = oneSignForMultipleData && this.onlyXmlContentType;
    return new SignatureProperties(getSignReason(), oneSignForMultipleData, onlyXmlContentType,
        getSignCommitmentTypeIndication());
  }

  /**
   * Enum.valueOf throws NullPointerException for a missing key and IllegalArgumentException for an
   * unknown name; both give null, so having no commitment type is an allowed outcome.
   */
  private CommitmentTypeIndication getSignCommitmentTypeIndication() {
    JsonObject signParams = getSignParams();
    if (signParams != null) {
      String commitmentTypeIndication = signParams
          .getString(SignParams.COMMITMENT_TYPE_INDICATION, null);
      try {
        return CommitmentTypeIndication.valueOf(commitmentTypeIndication);
      } catch (IllegalArgumentException | NullPointerException ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * The flag alone is not enough: it takes effect with more than one entry, or with a single entry
   * in ADD_SIGN mode whose type is not DETACHED. Example: the flag set to true with one entry in
   * SIGN mode gives false.
   */
  private boolean isOneSignForMultipleData() {
    JsonObject signParams = getSignParams();
    if (signParams != null) {
      boolean oneSignForMultipleData = signParams
          .getBoolean(SignParams.ONE_SIGN_FOR_MULTIPLE_DATA, false);
      if (oneSignForMultipleData) {
        JsonObject jsonObject = getData().getJsonObject(0);
        return getDataSize() > 1 || (SignModeEnum.ADD_SIGN.equals(getMode(jsonObject))
            && !SignTypeEnum.DETACHED.equals(getType(jsonObject)));
      }
    }
    return false;
  }

  /**
   * A blank or absent reason gives null; otherwise it is trimmed.
   */
  private String getSignReason() {
    JsonObject signParams = getSignParams();
    if (signParams != null) {
      String signReason = signParams.getString(SignParams.SIGN_REASON, null);
      if (StringUtils.isNotBlank(signReason)) {
        return signReason.trim();
      }
    }
    return null;
  }

  public SignSettings getSignSettings() {
    return new SignSettings(getTimeStampAuthority(), getSignatureProperties());
  }

  private JsonObject getSignParams() {
    return getParameters().getJsonObject(SignParams.SIGNATURE_PROPERTIES);
  }

  private JsonArray getData() {
    return getParameters().getJsonArray(SignParams.DATA);
  }

  /**
   * The parse helpers below fill defaults for absent keys: mode SIGN, algorithm SHA1, format
   * XAdES, type IMPLICIT. The check methods catch IllegalArgumentException from these parsers and
   * report it as a ParameterException.
   */
  private SignModeEnum getMode(JsonObject obj) {
    return SignModeEnum.fromString(obj.getString(SignParams.MODE, SignModeEnum.SIGN.name()));
  }

  private SignatureAlgorithm getSignatureAlgorithm(JsonObject obj) {
    return SignatureAlgorithm.fromString(
            obj.getString(SignParams.SIGNATURE_ALGORITHM, SignatureAlgorithm.SHA1.name()));
  }

  /**
   * Returns null for missing content or invalid Base64; validation rejects both cases, so after
   * construction it yields bytes.
   */
  private byte[] getDecodedContent(JsonObject obj) {
    String content = getContent(obj);

    try {
      return (null != content) ? Base64.decode(content) : null;
    } catch (IOException e) {
      return null;
    }
  }

  private String getContent(JsonObject obj) {
    return obj.getString(SignParams.CONTENT, null);
  }

  /**
   * Any invalid content type silently becomes application/octet-stream here; only
   * getAndCheckContentType reports it as an error.
   */
  private String getContentType(JsonObject obj) {
    try {
      return getAndCheckContentType(obj);
    } catch (ParameterException e) {
      return SignParams.DEFAULT_CONTENT_TYPE;
    }
  }

  /**
   * A missing contentType defaults to application/octet-stream before being validated by
   * ContentTypeUtil.
   */
  private String getAndCheckContentType(JsonObject obj) throws ParameterException {
    String contentType = obj.getString(SignParams.CONTENT_TYPE, SignParams.DEFAULT_CONTENT_TYPE);
    if (ContentTypeUtil.validateContentType(contentType)) {
      return contentType;
    } else {
      throw new ParameterException(SignParams.CONTENT_TYPE).setLocalizedUserMessage(
          getHandlerMessages().getMessage("handler.general.validate.value.incorrect", contentType));
    }
  }

  private SignFormatEnum getFormat(JsonObject obj) {
    return SignFormatEnum.fromString(obj.getString(SignParams.FORMAT, SignFormatEnum.XAdES.name()));
  }

  private SignTypeEnum getType(JsonObject obj) {
    return SignTypeEnum.fromString(obj.getString(SignParams.TYPE, SignTypeEnum.IMPLICIT.name()));
  }

  private String getFileName(JsonObject obj) {
    return obj.getString(SignParams.FILE_NAME, null);
  }

  private String getContentDescription(JsonObject obj) {
    return obj.getString(SignParams.CONTENT_DESCRIPTION, null);
  }

  /**
   * Both per-entry display and graphical-mark flags default to false when absent.
   */
  private boolean shouldShowDataBeforeSign(JsonObject obj) {
    return obj.getBoolean(SignParams.SHOW_DATA_BEFORE_SIGN, false);
  }

  private boolean shouldAddGraphicalMarkToPdf(JsonObject obj) {
    return obj.getBoolean(SignParams.ADD_GRAPHICAL_MARK_TO_PDF, false);
  }

  /**
   * Follows the same null-on-missing-or-invalid rule as getDecodedContent; checkSignature ensures
   * that a non-blank signature decodes.
   */
  private byte[] getDecodedSignature(JsonObject obj) {
    String signature = getSignature(obj);

    try {
      return (null != signature) ? Base64.decode(signature) : null;
    } catch (IOException e) {
      return null;
    }
  }

  private String getSignature(JsonObject obj) {
    return obj.getString(SignParams.SIGNATURE, null);
  }

  public final int getDataSize() {
    return getData().size();
  }

  /**
   * Decodes content and signature on every call, so nothing is cached and each call returns a new
   * DataEntry.
   */
  public DataEntry getData(int i) {
    JsonObject obj = getData().getJsonObject(i);
    return new DataEntry(getMode(obj), getDecodedContent(obj), getFormat(obj), getType(obj),
        getSignatureAlgorithm(obj), getFileName(obj), getContentType(obj),
        getContentDescription(obj), getDecodedSignature(obj), shouldShowDataBeforeSign(obj),
        shouldAddGraphicalMarkToPdf(obj));
  }

  /**
   * Holds only the settings compared across entries for a shared signature, leaving out content,
   * file name and content type.
   */
  private BaseDataEntry getBaseData(int i) {
    JsonObject obj = getData().getJsonObject(i);
    return new BaseDataEntry(getMode(obj), getFormat(obj), getType(obj), getSignatureAlgorithm(obj),
        getDecodedSignature(obj));
  }

  /**
   * Package-private; null when the request carried no pinCache.
   */
  PinCache getPinCache() {
    return pinCache;
  }

  public SignatureAlgorithm getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
  }

  /**
   * Each format family's check ignores formats outside its family, so an entry meets only the
   * rules of its own format.
   */
  private void validateType(JsonObject data) throws ParameterException {
    checkTypeForXadesFormats(data);
    checkTypeForCadesFormats(getFormat(data), getType(data));
    checkTypeForPadesFormats(getFormat(data), getType(data));
  }

  /**
   * XAdES, XAdES_T and XAdES_C accept ENVELOPING and DETACHED outright, ENVELOPED only for
   * XML-signable content, and reject every other type. For example, a XAdES entry with no type
   * fails here because the type defaults to IMPLICIT.
   */
  private void checkTypeForXadesFormats(JsonObject data) throws ParameterException {
    SignFormatEnum format = getFormat(data);
    SignTypeEnum type = getType(data);
    if (format == SignFormatEnum.XAdES || format == SignFormatEnum.XAdES_T ||
        format == SignFormatEnum.XAdES_C) {
      switch (type) {
        case ENVELOPING:
        case DETACHED:
          break;
        case ENVELOPED:
          if (!canSignAsXML(this.getContentType(data), this.getFileName(data), this.getContent(data))) {
            throw new ParameterException(SignParams.TYPE).setLocalizedUserMessage(
                getMessage("validate.type.envelopedForNonXmlData"));
          }
          break;
        default:
          throw new ParameterException(SignParams.TYPE).setLocalizedUserMessage(
              getMessage("validate.format.typeNotSupported", type, format));
      }
    }
  }

  /**
   * True only when the file name ends with .xml in any letter case, the content type passes
   * ContentTypeUtil.isXmlContentType, and XMLUtils accepts the decoded bytes; invalid Base64
   * counts as not XML. It needs a non-null file name, which checkFileData guarantees before any
   * call.
   */
  private boolean canSignAsXML(String contentType, String fileName, String content) {
    boolean isXml = false;
    try {
      if (fileName.toLowerCase().endsWith(".xml") && ContentTypeUtil.isXmlContentType(contentType)) {
        byte[] contentBytes = Base64.decode(content);
        InputStream newStream = new ByteArrayInputStream(contentBytes);
        isXml = XMLUtils.canSignAsXML(newStream);
      }
    } catch (IOException e) {
      // something wrong with content
      isXml = false;
    }
    return isXml;
  }

  /**
   * CAdES formats accept only IMPLICIT and EXPLICIT types.
   */
  private void checkTypeForCadesFormats(SignFormatEnum format, SignTypeEnum type)
      throws ParameterException {
    if (format.isCAdES()) {
      switch (type) {
        case IMPLICIT:
        case EXPLICIT:
          break;
        default:
          throw new ParameterException(SignParams.TYPE).setLocalizedUserMessage(
              getMessage("validate.format.typeNotSupported", type, format));
      }
    }
  }

  /**
   * PAdES formats accept only IMPLICIT; counter-signing them is refused separately in checkFormat.
   */
  private void checkTypeForPadesFormats(SignFormatEnum format, SignTypeEnum type)
      throws ParameterException {
    if (format.isPAdES()) {
      switch (type) {
        case IMPLICIT:
          break;
        default:
          throw new ParameterException(SignParams.TYPE).setLocalizedUserMessage(
              getMessage("validate.format.typeNotSupported", type, format));
      }
    }
  }
}
