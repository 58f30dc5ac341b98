/*
 * Models an OtherName whose value is a principal name string. decode accepts only the layout
 * SEQUENCE { TYPE_ID, [0] UTF8String }, rejecting a wrong type id, a value that is not
 * context-specific, a tag other than 0 or a non-UTF8String inner value with CodingException, and
 * then stores the string. toASN1Object builds the same two-part layout from the stored string, and
 * getTypeId always reports TYPE_ID.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.OtherName;

/**
 * Rozszerzenie NtPrincipalName (OtherName) z [MS-WCCE].
 *
 */
public class NtPrincipalName extends OtherName {

    /*
     * TypeId = 1.3.6.1.4.1.311.20.2.3
     * The value is a UTF8String, tagged [0], that contains the 
     * account principal name
     */
    public static final ObjectID TYPE_ID = new ObjectID("1.3.6.1.4.1.311.20.2.3", "ntPrincipalName");
    /**
     * Stays null after the no-argument constructor until decode succeeds; the other constructor
     * guarantees a non-null value.
     */
    private String value;

    /**
     * Used when the instance is to be filled by decode.
     */
    public NtPrincipalName() {
    }

    public NtPrincipalName(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null!");
        }
        this.value = value;
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        // The type id is checked before anything else, so a foreign OtherName is rejected without
        // its value being inspected.
        ObjectID otherType = (ObjectID)obj.getComponentAt(0);
        if (!otherType.equals(TYPE_ID)) {
            throw new CodingException("Invalid OtherName type. Expected " + TYPE_ID);
        }

        ASN1Object objValue = obj.getComponentAt(1);
        if (!objValue.isA(ASN.CON_SPEC)) {
            throw new CodingException("Value component must be context-specifix tagged");
        }
        
        CON_SPEC v = (CON_SPEC)objValue;
        // Any other tag number is rejected; for example, a value tagged [1] fails here even if it
        // wraps a valid UTF8String.
        if (v.getAsnType().getTag() != 0) {
            throw new CodingException("Invalid tag of value component! Must be 0");
        }

        // The tagged wrapper's value is the inner ASN.1 object, which is why it is type-checked
        // again before its string is taken.
        ASN1Object valueUTF = (ASN1Object) v.getValue();
        if (!valueUTF.isA(ASN.UTF8String)) {
            throw new CodingException("Value must be UTF-8 String");
        }

        this.value = (String)valueUTF.getValue();
    }

    @Override
    public ObjectID getTypeId() {
        return TYPE_ID;
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(TYPE_ID);
        // Writes tag 0 around a UTF8String, the layout decode checks for.
        seq.addComponent(new CON_SPEC(0, new UTF8String(value)));
        
        return seq;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("\n Typ: " + this.getName());
        str.append("\n Warto\u015b\u0107: " + this.value);
        return str.toString();
    }

}
