/*
 * Flattens every signature in a CMS SignedData into one map: each top-level SignerInfo, followed
 * depth-first by the countersignatures nested in its unsigned attributes. Keys are decimal strings
 * of the order of insertion. With two signer infos where the first has one countersignature, the
 * keys are "0" for the first signer, "1" for its countersignature and "2" for the second signer.
 * getSignatureByKey parses the stream again and looks an entry up by that key.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pl.pelritec.procertum.exception.PKIErrorCode;

class SignatureParser {
    
    static SignerInfo[] readSignerInfos( InputStream signatureStream ) throws UniETSIException, IOException {
        
        SignedData sd;
        try {
            // Parse failures reported as CMSParsingException become UNI_ETSI_SIGNATURE_NOT_SIGNED,
            // without the cause; IOException propagates.
            sd = new SignedData( signatureStream );
        } catch( CMSParsingException ex ) {
            throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );
        }
        
        SignerInfo[] signerInfo = sd.getSignerInfos();
        
        return signerInfo;
    }
    
    static Map<String , Object > collectSignatures( SignerInfo[] signerInfos ) throws UniETSIException {
        // An empty signerInfos array yields an empty map.
        Map<String, Object> signatures = new HashMap<String, Object>();
        
        for( SignerInfo signerInfo : signerInfos ) {
            collectCountersignatures( signatures, signerInfo );
        }
        
        return signatures;
    }

    static void collectCountersignatures( Map<String, Object> countersignatures, Object signature ) throws UniETSIException {
        
        // The key is the map size before insertion, so keys run "0", "1", "2"… in pre-order and
        // never collide within one map.
        String key = ""+countersignatures.size();
        countersignatures.put( key, signature );
        
        Attribute[] unsignedCountersignatures = null;
        if( signature instanceof SignerInfo ) {
            unsignedCountersignatures = ((SignerInfo) signature).getUnsignedAttributes( ObjectID.countersignature );
        } else if( signature instanceof CounterSignature ) {
            unsignedCountersignatures = ((CounterSignature) signature).getUnsignedAttributes( ObjectID.countersignature );
        } else {
            throw new IllegalArgumentException( "'signature' is neither SignerInfo nor CounterSignature" );
        }
        
        // No countersignature attribute means a leaf; recursion stops here.
        if( unsignedCountersignatures == null ) {
            return;
        }
        
        for( Attribute countersignature : unsignedCountersignatures ) {
            
            try {
                // Each attribute is rebuilt as a CounterSignature and recursed into, so any
                // nesting depth is collected. Encoding errors become CODING_ERROR.
                CounterSignature cs = new CounterSignature( countersignature.toASN1Object() );
                collectCountersignatures( countersignatures, cs );
            } catch( CodingException ex ) {
                throw new UniETSIException( PKIErrorCode.CODING_ERROR, ex.toString() );
            }
        }
    }
    
    /**
     * Re-reads the whole stream on every call. An unknown key returns null.
     */
    static Object getSignatureByKey( InputStream signatureStream, String key ) throws UniETSIException, IOException {
        final SignerInfo[] signerInfo = readSignerInfos( signatureStream );
        final Map<String, Object> signatures = collectSignatures( signerInfo );
        return signatures.get( key );
    }
   
}
