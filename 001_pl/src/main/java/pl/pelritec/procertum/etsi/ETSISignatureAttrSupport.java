/*
 * Fills the supported-attribute sets inherited from SignatureAttrSupport with fixed lists of CMS
 * attribute object identifiers: one set for attributes accepted as signed and one for attributes
 * accepted as unsigned. The constructor creates each set, wraps it with
 * Collections.synchronizedSet so that every access goes through the wrapper's lock, and fills it
 * through a static helper. IAIK's ObjectID constants and the project's own ObjectID constants
 * share one set type.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.smime.ess.SigningCertificateV2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.pelritec.procertum.util.SignatureAttrSupport;

public class ETSISignatureAttrSupport extends
        SignatureAttrSupport<ObjectID> {

    /**
     * Each set must be assigned before its helper runs, because the helper adds into the set it is
     * given. The signed-then-unsigned order has no effect on the result.
     */
    public ETSISignatureAttrSupport() {
        super.supportedSignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
        addSignedAttributes(super.supportedSignedAttributes);
        super.supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
        addUnsignedAttributes(super.supportedUnsignedAttributes);
    }

    /**
     * The unsigned list covers the countersignature, the signature timestamp, the archive
     * timestamp variants, certificate and revocation references and values, escTimeStamp and
     * certCRLTimestamp. The set collapses any duplicate identifier.
     */
    private static void addUnsignedAttributes(final Set<ObjectID> attributes) {
        attributes.addAll(Arrays.asList(ObjectID.countersignature,
                ObjectID.timeStampToken, pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp, pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp2,
                pl.pelritec.procertum.ObjectID.archiveTimestamp3, pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp, 
                pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, 
                pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp, pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs,
                pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues));
    }

    /**
     * The signed list covers content type, message digest and signing time, both
     * signing-certificate forms, the policy, content hint and identifier, content timestamp,
     * signer location, commitment type, signer attributes and revocationInfoArchival.
     */
    private static void addSignedAttributes(final Set<ObjectID> attributes) {
        attributes.addAll(Arrays.asList(ObjectID.contentType, ObjectID.messageDigest,
                ObjectID.signingTime, ObjectID.signingCertificate, SigningCertificateV2.oid,
                pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber, pl.pelritec.procertum.ObjectID.signedFilename, 
                pl.pelritec.procertum.ObjectID.policyId, ObjectID.contentHint, 
                ObjectID.contentIdentifier, pl.pelritec.procertum.ObjectID.id_aa_ets_contentTimestamp,
                pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation, pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType, pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr,
                pl.pelritec.procertum.ObjectID.revocationInfoArchival));
    }

}
