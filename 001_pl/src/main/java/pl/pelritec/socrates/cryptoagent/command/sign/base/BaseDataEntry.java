/*
 * Holds the signing parameters shared by every data entry: mode, format, type, algorithm and an
 * optional signature as raw bytes. All values come in through the constructor, and only the mode
 * can be changed afterwards. isSignature treats a null or zero-length array as "no signature".
 * Equality and hashing cover all five fields, comparing the signature by content, so two entries
 * built from equal arrays match. Because equals also requires the exact same runtime class, a
 * subclass instance never equals a plain BaseDataEntry.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.util.Arrays;

import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignModeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignTypeEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignatureAlgorithm;

/**
 * Podstawowa struktura przechowująca dane
 * 
 */
public class BaseDataEntry {
    private SignModeEnum mode;
    private SignFormatEnum format;
    private SignTypeEnum type;
    private SignatureAlgorithm algorithm;
    private byte[] signature;

    /**
     * 
     * @param mode
     * @param format
     * @param type
     * @param algorithm
     * @param signature
     */
    public BaseDataEntry(SignModeEnum mode, SignFormatEnum format, SignTypeEnum type, SignatureAlgorithm algorithm, byte[] signature) {
        super();
        this.mode = mode;
        this.format = format;
        this.type = type;
        this.algorithm = algorithm;
        // The array reference is kept as passed, so later changes the caller makes to it show up
        // in getDecodedSignature, equals and hashCode.
        this.signature = signature;
    }

    /**
     * @return the mode
     */
    public SignModeEnum getMode() {
        return mode;
    }

    /**
     * @param mode
     *            the mode to set
     */
    public void setMode(SignModeEnum mode) {
        this.mode = mode;
    }

    /**
     * @return the format
     */
    public SignFormatEnum getFormat() {
        return format;
    }

    /**
     * @return the type
     */
    public SignTypeEnum getType() {
        return type;
    }

    /**
     * @return the signatureAlgorithm
     */
    public SignatureAlgorithm getSignatureAlgorithm() {
        return algorithm;
    }

    /**
     * @return the signature
     */
    public byte[] getDecodedSignature() {
        return signature;
    }

    /**
     * A null array and an empty array both give false; any array with one or more bytes gives
     * true.
     */
    public boolean isSignature() {
        return null != getDecodedSignature() && getDecodedSignature().length > 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( format == null ) ? 0 : format.hashCode() );
        result = prime * result + ( ( mode == null ) ? 0 : mode.hashCode() );
        // Arrays.hashCode hashes the bytes themselves, matching the content comparison in equals,
        // so equal entries give equal hashes.
        result = prime * result + ( ( signature == null ) ? 0 : Arrays.hashCode( signature ) );
        result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
        result = prime * result + ( ( algorithm == null ) ? 0 : algorithm.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // getClass rather than instanceof, so a DataEntry is never equal to a BaseDataEntry even
        // when all five fields match.
        if( getClass() != obj.getClass() )
            return false;
        BaseDataEntry other = (BaseDataEntry)obj;
        // Format, mode, type and algorithm are compared by reference with !=, not with equals.
        if( format != other.format )
            return false;
        if( mode != other.mode )
            return false;
        if( signature == null ) {
            if( other.signature != null )
                return false;
        } else if( !Arrays.equals( signature, other.signature ) )
            return false;
        if( type != other.type )
            return false;
        if( algorithm != other.algorithm )
            return false;
        return true;
    }

}
