/*
 * Extends the base signing parameters with the data to be signed and how to present it: the
 * content bytes, a file name, a content type, a description, and two flags for showing the data
 * before signing and adding a graphical mark to a PDF. All of these are fixed at construction. A
 * list of SignatureInfo can be attached later through its setter. Because equals and hashCode are
 * inherited from BaseDataEntry, two entries with different content, names or flags still compare
 * equal when their five base fields match.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignModeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignatureAlgorithm;

/**
 * Wpis przechowujący dane
 * 
 */
public class DataEntry extends BaseDataEntry {
    /**
     * Stored as the reference passed in; DataSourceDialog reads it for both display and saving.
     */
    private byte[] content;
    private String fileName;
    /**
     * Passed to DataSourcePanel.setContentType when the source is shown, which selects how the
     * editor renders the text.
     */
    private String contentType;
    private String contentDescription;
    private boolean showDataBeforeSign;
    private boolean addGraphicalMarkToPdf;
    /**
     * Package-visible and not set by the constructor, so it stays null until setSignaturesInfo is
     * called. It plays no part in equals or hashCode.
     */
    List<SignatureInfo> signaturesInfo;

    /**
     * 
     * @param mode
     * @param content
     * @param format
     * @param type
     * @param algorithm
     * @param fileName
     * @param contentType
     * @param contentDescription
     * @param signature
     * @param showDataBeforeSign
     * @param addGraphicalMarkToPdf
     */
    public DataEntry(SignModeEnum mode, byte[] content, SignFormatEnum format, SignTypeEnum type, SignatureAlgorithm algorithm, String fileName, String contentType,
            String contentDescription, byte[] signature, boolean showDataBeforeSign, boolean addGraphicalMarkToPdf) {
        // The signature goes to the base class, so isSignature reports on it.
        super( mode, format, type, algorithm, signature );
        this.content = content;
        this.fileName = fileName;
        this.contentType = contentType;
        this.contentDescription = contentDescription;
        this.showDataBeforeSign = showDataBeforeSign;
        this.addGraphicalMarkToPdf = addGraphicalMarkToPdf;
    }

    /**
     * @return the decoded content
     */
    public byte[] getDecodedContent() {
        return content;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the contentDescription
     */
    public String getContentDescription() {
        return contentDescription;
    }

    /**
     * @return the showDataBeforeSign
     */
    public boolean shouldShowDataBeforeSign() {
        return showDataBeforeSign;
    }

    /**
     * @return the addGraphicalMarkToPdf
     */
    public boolean shouldAddGraphicalMarkToPdf() {
        return addGraphicalMarkToPdf;
    }
    
    public List<SignatureInfo> getSignaturesInfo() {
		return signaturesInfo;
	}
    
    public void setSignaturesInfo(List<SignatureInfo> signaturesInfo) {
		this.signaturesInfo = signaturesInfo;
	}
}
