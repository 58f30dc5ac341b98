/*
 * Decodes and re-encodes CMS attribute sets, either eagerly from an ASN1Object or from a DER input
 * stream. In stream mode it can keep the exact bytes of each attribute and each value. Values
 * always start out as UnknownAttributeValue and are turned into typed values later by
 * resolveAttributeValue. That step goes through createAttributeValue, which falls back to the
 * static registry of implementation class names when Attribute cannot build the type yet. Decoded
 * attributes land in the inherited attributes_ vector, which size, clearEncoded and toAsn1SET all
 * read.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class contains some additional functionality for CMS attributes.
 *
 */
class CMSAttributes extends Attributes {

    /**
     * Registry from attribute type OID to implementation class name, filled once at class load by
     * the static block. It is read only by createAttributeValue, after Attribute.create has
     * failed. Lookups depend on ObjectID equality because this is a HashMap keyed by ObjectID.
     */
    private static HashMap attributeClassNames;

    static {
        attributeClassNames = new HashMap(20);
     
        attributeClassNames.put(ObjectID.contentType, 
                "iaik.cms.attributes.CMSContentType");
        attributeClassNames.put(ObjectID.messageDigest, 
                "iaik.cms.attributes.CMSMessageDigest");
        attributeClassNames.put(ObjectID.signingTime, 
                "iaik.cms.attributes.SigningTime");
        attributeClassNames.put(ObjectID.countersignature, 
                "iaik.cms.attributes.CounterSignature");

        attributeClassNames.put(ObjectID.smimeCapabilities, 
            "iaik.smime.attributes.SMIMECapabilities");
        attributeClassNames.put(ObjectID.encrypKeyPref, 
                "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
        attributeClassNames.put(ObjectID.timeStampToken, 
                "iaik.smime.attributes.SignatureTimeStampToken");
        // This key and the one for signingCertificateV2 are built from a dotted string and a name
        // rather than a predefined ObjectID constant.
        attributeClassNames.put(new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID"), 
                "iaik.smime.attributes.MSOEEncryptionKeyPreference");

        attributeClassNames.put(ObjectID.contentHint, 
                "iaik.smime.ess.ContentHints");
        attributeClassNames.put(ObjectID.contentIdentifier, 
                "iaik.smime.ess.ContentIdentifier");
        attributeClassNames.put(ObjectID.contentReference, 
                "iaik.smime.ess.ContentReference");
        attributeClassNames.put(ObjectID.equivalentLabels, 
                "iaik.smime.ess.EquivalentLabels");
        attributeClassNames.put(ObjectID.securityLabel, 
                "iaik.smime.ess.ESSSecurityLabel");
        attributeClassNames.put(ObjectID.mlExpandHistory, 
                "iaik.smime.ess.MLExpansionHistory");
        attributeClassNames.put(ObjectID.msgSigDigest, 
                "iaik.smime.ess.MsgSigDigest");
        attributeClassNames.put(ObjectID.receiptRequest, 
                "iaik.smime.ess.ReceiptRequest");
        attributeClassNames.put(ObjectID.signingCertificate, 
            "iaik.smime.ess.SigningCertificate");

        attributeClassNames.put(new ObjectID("1.2.840.113549.1.9.16.2.47" , "signingCertificateV2"), 
            "iaik.smime.ess.SigningCertificateV2");
  }
    
    CMSAttributes () {
    	super();
    }
    
    /**
     * Decodes every component of the given set eagerly through decodeAttributes, so no encodings
     * are kept, and appends the results in set order.
     */
    CMSAttributes (ASN1Object attrs) throws CodingException {
    	super();
        Attribute[] as = CMSAttributes.decodeAttributes(attrs);
        for (int i = 0; i < as.length; i++) {
                attributes_.addElement(as[i]);
        }
    }
    
    CMSAttributes (InputStream inputStream) 
    		throws CodingException, IOException {
    	super();
    	// The boolean reaches readAttributes as its keepEncoded argument, so false here means
    	// attributes are decoded without keeping their bytes.
    	parseAttributes(inputStream, false);
    }

    CMSAttributes (InputStream inputStream, boolean ignoreDecodingErrors) 
            throws CodingException, IOException {
        super();
        parseAttributes(inputStream, ignoreDecodingErrors);
    }
    
    CMSAttributes (Attribute[] attributes) {
    	super(attributes);
    }

    public void clearAll() {
    	super.clearAll();
    	clearEncoded();
    }
    
    /**
     * Only CMSAttribute entries hold cached encodings, so other Attribute entries are skipped.
     * clearEncoded(true) is applied to each CMSAttribute.
     */
    void clearEncoded() {
		Enumeration enu = attributes_.elements();
        while (enu.hasMoreElements()) {
            Attribute a = (Attribute)enu.nextElement();
            if (a instanceof CMSAttribute) {
                ((CMSAttribute)a).clearEncoded(true);
            }
        } 	
    }

    /**
     * Creates the actual value for the attribute with the given attrType.
     * If the attribute is not yet known, this method inspects the attribute
     * value class-name registry and determines the annotated class by attrType.
     * (See static code section)
     */
    static AttributeValue createAttributeValue (ObjectID attrType)
    		throws InstantiationException
    {
        AttributeValue value;
        try {
            // Any exception from Attribute.create counts as an unregistered type and sends control
            // to the registry lookup below.
            value = Attribute.create(attrType);
        } catch (Exception ex) {
            // attribute is not known in the SystemAttributes; let's try to load the class
            String name = (String)attributeClassNames.get(attrType);
	         // A type missing from both Attribute and the registry ends in InstantiationException.
	         // resolveAttributeValue relies on this to keep the unknown value.
	         if (name == null) {
    	         throw new InstantiationException(
    	        		 "No Attribute implementation for "+attrType.getName());
            } else {
                try {
                    Class cls = Class.forName(name);
                    if (cls != null) {
                        // Registers the loaded class for this type so the second Attribute.create
                        // call can build the value.
                        Attribute.register(attrType, cls);
                        value = Attribute.create(attrType);
                    } else {
                        throw new InstantiationException(
                                "No Attribute implementation for " + attrType.getName());
                    }                    
                } catch (ClassNotFoundException ex1) {
                    // A registry name whose class cannot be loaded is reported as
                    // InstantiationException, the same as an unknown type.
                    throw new InstantiationException(ex1.toString());
                } 
            }
        }
        return value;
    }
  
    void parseAttributes (InputStream inputStream, boolean ignoreDecodingErrors) 
    		throws CodingException, IOException 
    {
        // The flag is forwarded as keepEncoded. Attributes are appended after any already held, so
        // calling this twice accumulates both sets.
        Attribute[] as = CMSAttributes.readAttributes(inputStream, ignoreDecodingErrors);
        for (int i = 0; i < as.length; i++) {
            attributes_.addElement(as[i]);
        }    	
    }

    static CMSAttribute decodeAttribute (ASN1Object attrStream)
        throws CodingException {
        // Expects component 0 to be the type ObjectID and component 1 the SET of values; other
        // shapes fail with ClassCastException.
        ObjectID attrType = (ObjectID)attrStream.getComponentAt(0);
        SET attrValStream = (SET)attrStream.getComponentAt(1);
        
        // decode attribute values
        AttributeValue[] values = new AttributeValue[attrValStream.countComponents()];
        for (int j = 0; j < attrValStream.countComponents(); j++) {
            values[j] = decodeUnknownValue(attrType, attrValStream.getComponentAt(j));
        }        
        CMSAttribute attribute;
        // With three values the attribute is built from values[0] and then given values[1] and
        // values[2]. An empty value set gives an attribute with its type and a null value.
        if (values.length != 0) {
            attribute = new CMSAttribute(values[0]);
            for (int j = 1; j < values.length; j++) {
                attribute.addAttributeValue(values[j]);
            }        
        } else {
            attribute = new CMSAttribute(attrType, null);
        }        
        return attribute;
    }
    
    static Attribute decodeAttributeStream (AccumulatingInputStream basis, InputStream attrStream, boolean keepEncoded)
    		throws IOException, CodingException
    {
        CMSAttribute attribute;
        // When keepEncoded is set, raw bytes are sliced out of the accumulating stream by
        // position: each slice runs from a saved basis.size() to the current size.
        if (keepEncoded) {
            DerInputStream dis;
            int startPos = 0;
            if (basis == null) {
                // Without a caller-supplied basis, this stream wraps the attribute stream so every
                // byte read below is recorded from position 0.
                basis = new AccumulatingInputStream(attrStream);
                dis = new DerInputStream(basis);
            } else {
                dis = new DerInputStream(attrStream);
                startPos = basis.size()-1;
            }
            dis = dis.readSequence();
            
            // store occurrence size
            int currentPos = basis.size();
            // decode attribute type
            ObjectID attrType = dis.readObjectID();
            // The slice from currentPos holds exactly the bytes consumed by readObjectID, kept
            // with the type as a CMSObjectID.
            CMSObjectID cmsAttrType = new CMSObjectID(attrType, basis.getBytesFrom(currentPos));
                    
            // decode attribute value
            dis = dis.readSet();
            
            attribute = new CMSAttribute(cmsAttrType, null);
            currentPos = basis.size();
            // Each value is decoded and then paired with the bytes read since currentPos. For
            // example, if size is 40 before a value and 52 after it, that value's encoding is
            // bytes 40 to 51. currentPos then moves on so the next value's slice starts after this
            // one.
            while (dis.nextTag() != -1) {
                AttributeValue av = decodeUnknownValue(cmsAttrType, DerCoder.decode(dis));
                // store the previously encoded stream with the value
                byte[] encoded = basis.getBytesFrom(currentPos);
                EncodedAttributeValue eav = new EncodedAttributeValue(av);
                eav.setAttributeType(cmsAttrType);
                eav.setEncoded(encoded);
                attribute.addAttributeValue(eav);
                currentPos = basis.size();
            }
            // store the encoding of the whole attribute with the attribute
            byte[] encoded = basis.getBytesFrom(startPos);
            attribute.setEncoded(encoded);
        } else {
            // decode next attribute
            ASN1Object attribute2 = DerCoder.decode(attrStream);
            attribute = CMSAttributes.decodeAttribute(attribute2);
        }
        return attribute;
    }


    static AttributeValue decodeUnknownValue (ObjectID attributeType,
                                              ASN1Object valueStream)
    throws CodingException
    {
        // Never resolves a typed implementation here. Typing is deferred to resolveAttributeValue,
        // so decoding succeeds even for unregistered types.
        AttributeValue value = new UnknownAttributeValue(attributeType);
        value.decode(valueStream);
        return value;
    }
    
    static AttributeValue resolveAttributeValue(UnknownAttributeValue attrValue)
            throws CodingException
    {
        ObjectID attrValueType = attrValue.getAttributeType();
        AttributeValue attr = null;
        try {
            // The unknown value's ASN.1 form is decoded again by the typed implementation, and a
            // CodingException from that decode propagates.
            attr = CMSAttributes.createAttributeValue(attrValueType);
            attr.decode(attrValue.toASN1Object());
        } catch (InstantiationException ex) {
            // instance not found, because unknown attribute value type,
            // return an unknown default instance
            attr = attrValue;
        }
        return attr;        
    }
    
    /**
     * Static method that does_the_real_work and returns the decoded
     * <CODE>Attribute</CODE> instances  .
     *
     * @param attrStream   the BER encoded <CODE>Attributes</CODE> stream
     * @return array of <CODE>Attribute</CODE> instances
     */
    static Attribute[] decodeAttributes (ASN1Object attrStream) 
    		throws CodingException
   	{
        if (attrStream == null) {
            throw new NullPointerException("Cannot parse null attributes!");
        }
        
        // first count the attributes
        int numberOfAttributes = attrStream.countComponents();
        
        // Array length equals the component count, and order follows the set's component order.
        Attribute[] attrArray = new Attribute[numberOfAttributes];
      
        for (int i = 0; i < numberOfAttributes; i++) {
            ASN1Object attribute = (ASN1Object)attrStream.getComponentAt(i);
            attrArray[i] = decodeAttribute(attribute);
        }
        return attrArray;
    }
    
    
    static Attribute[] readAttributes (InputStream inputStream, boolean keepEncoded)
    			throws IOException, CodingException
    						
    {
        AccumulatingInputStream basis = null;
        DerInputStream dis;
        // Only an AccumulatingInputStream supplies a basis, so only then are byte positions taken
        // against the caller's recording. Its DerInputStream must have been attached with
        // setDerStream beforehand.
        if (inputStream instanceof AccumulatingInputStream) {
            basis = (AccumulatingInputStream)inputStream;
            dis = basis.getDerStream();
        } else if (inputStream instanceof DerInputStream) {
            dis = (DerInputStream)inputStream;
        } else {
            dis = new DerInputStream(inputStream);
        }

        
        dis = dis.readSet();
        
        Vector v = new Vector();
        // Reads attributes until nextTag reports -1 at the end of the set. A Vector collects them
        // because the count is not known in advance.
        while (dis.nextTag() > -1) {            
            Attribute attribute = decodeAttributeStream(basis, dis, keepEncoded);
            v.add(attribute);
        } 
        Attribute[] attrArray = new Attribute[v.size()];
        v.copyInto(attrArray);
        return attrArray;
    }
    
    public int size() {
        // Counts attribute entries, not individual attribute values.
        return attributes_.size();
    }


    static Attribute[] toAttributes (ASN1Object attrs) throws CodingException {
        return decodeAttributes(attrs);
    }

    SET toAsn1SET () throws CodingException {
        // Uses the sorted encoding by default.
        return toAsn1SET(true);
    }

    SET toAsn1SET (boolean sorted) throws CodingException {
        SET set = new SET(sorted);
        for (Enumeration enu = attributes_.elements(); enu.hasMoreElements(); ) {
            Attribute a = (Attribute)enu.nextElement();
            // CMSAttribute receives the sorted flag so its inner value set follows the same
            // choice. Plain attributes use their default encoding.
            set.addComponent(a instanceof CMSAttribute ? ((CMSAttribute)a).toASN1Object(sorted) : a.toASN1Object());
        }
        return set;
    }

}
