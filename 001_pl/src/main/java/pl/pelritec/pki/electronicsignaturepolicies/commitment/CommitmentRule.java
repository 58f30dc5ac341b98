/*
 * Maps a commitment rule between Java fields and an IAIK ASN.1 SEQUENCE. The SEQUENCE holds a
 * required first element with the selected commitment types, followed by up to six optional parts,
 * each wrapped in an explicit context-specific tag from 0 to 5. decode fills the fields from a
 * parsed structure, and toASN1Object rebuilds the SEQUENCE from whichever fields are non-null. The
 * setters let a caller assemble a rule by hand before encoding. The pairing of tag numbers and
 * fields is written out once in decode and again in toASN1Object, so both must change together.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentRule extends ParentStructure {
    /**
     * Required part: toASN1Object and toString both dereference it without a check, so it must be
     * non-null before either is called.
     */
    private SelectedCommitmentTypes m_selCommitmentTypes;
    /**
     * The six optional parts stay null until they are set or decoded. Null means the part is
     * absent, and it is then left out of the encoding.
     */
    private SignerAndVerifierRules m_signerAndVerifierRules = null;
    private SigningCertTrustCondition m_signingCertTrustCondition = null;
    private TimestampTrustCondition m_timeStampTrustCondition = null;
    private AttributeTrustCondition m_attributeTrustCondition = null;
    private AlgorithmConstraintSet m_algorithmConstraintSet = null;
    private SignPolExtensions m_signPolExtenstions = null;

    /**
     * Builds a rule with only the required part. Optional parts are added afterwards through the
     * setters.
     */
    public CommitmentRule(SelectedCommitmentTypes selCommitmentTypes) {
        m_selCommitmentTypes = selCommitmentTypes;
    }

    /**
     * Parses obj at once, so a malformed structure surfaces from this constructor as a
     * CodingException or as a runtime cast failure.
     */
    public CommitmentRule(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public SelectedCommitmentTypes getSelCommitmentTypes() {
        return m_selCommitmentTypes;
    }

    public SignerAndVerifierRules getSignerAndVerifierRules() {
        return m_signerAndVerifierRules;
    }

    public SigningCertTrustCondition getSigningCertTrustCondition() {
        return m_signingCertTrustCondition;
    }

    public TimestampTrustCondition getTimestampTrustCondition() {
        return m_timeStampTrustCondition;
    }

    public AttributeTrustCondition getAttributeTrustCondtion() {
        return m_attributeTrustCondition;
    }

    public AlgorithmConstraintSet getAlgorithmConstraintSet() {
        return m_algorithmConstraintSet;
    }

    public SignPolExtensions getSignPolExtensions() {
        return m_signPolExtenstions;
    }

    public void setSignerAndVerifierRules(SignerAndVerifierRules signerAndVerifierRules) {
        m_signerAndVerifierRules = signerAndVerifierRules;
    }

    public void setSigningCertTrustCondition(SigningCertTrustCondition signingCertTrustCondition) {
        m_signingCertTrustCondition = signingCertTrustCondition;
    }

    public void setTimestampTrustCondition(TimestampTrustCondition timestampTrustCondition) {
        m_timeStampTrustCondition = timestampTrustCondition;
    }

    public void setAttributeTrustCondition(AttributeTrustCondition attributeTrustCondition) {
        m_attributeTrustCondition = attributeTrustCondition;
    }

    public void setAlgorithmConstraintSet(AlgorithmConstraintSet algorithmConstraintSet) {
        m_algorithmConstraintSet = algorithmConstraintSet;
    }

    public void setSignPolExtensions(SignPolExtensions signPolExtensions) {
        m_signPolExtenstions = signPolExtensions;
    }

    @Override
    public void decode(ASN1Object seq) throws CodingException {
        int num = seq.countComponents();
        // Component 0 is always read as the selected commitment types, with no check of its tag or
        // type.
        m_selCommitmentTypes = new SelectedCommitmentTypes(seq.getComponentAt(0));

        for (int i = 1; i < num; i++) {
            // Every later component must be a CON_SPEC. Anything else makes this cast throw
            // ClassCastException rather than a CodingException.
            CON_SPEC cs = (CON_SPEC)seq.getComponentAt(i);
            // Fields are matched by tag number, not by position, so input order does not matter. A
            // tag outside 0 to 5 is skipped silently, and if a tag repeats only the last value is
            // kept.
            if (cs.getAsnType().getTag() == 0) {
                m_signerAndVerifierRules = new SignerAndVerifierRules((ASN1Object)cs.getValue());
            } else if(cs.getAsnType().getTag() == 1) {
                m_signingCertTrustCondition = new SigningCertTrustCondition((ASN1Object)cs.getValue());
            } else if(cs.getAsnType().getTag() == 2) {
                m_timeStampTrustCondition = new TimestampTrustCondition((ASN1Object)cs.getValue());
            } else if(cs.getAsnType().getTag() == 3) {
                m_attributeTrustCondition = new AttributeTrustCondition((ASN1Object)cs.getValue());
            } else if(cs.getAsnType().getTag() == 4) {
                m_algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object)cs.getValue());
            } else if(cs.getAsnType().getTag() == 5) {
                m_signPolExtenstions = new SignPolExtensions((ASN1Object)cs.getValue());
            }
        }        
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // Parts are appended in ascending tag order regardless of the order they were decoded in.
        // For example, an input of selected types, [2], [0] is re-encoded as selected types, [0],
        // [2].
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(m_selCommitmentTypes.toASN1Object());
        if(m_signerAndVerifierRules != null) {
            // The false flag asks IAIK for explicit tagging. This keeps the inner value's own
            // type, which matches decode reading cs.getValue() back as a complete ASN1Object.
            seq.addComponent(new CON_SPEC(0, m_signerAndVerifierRules.toASN1Object(), false));
        }
        if(m_signingCertTrustCondition != null) {
            seq.addComponent(new CON_SPEC(1, m_signingCertTrustCondition.toASN1Object(), false));
        }
        if(m_timeStampTrustCondition != null) {
            seq.addComponent(new CON_SPEC(2, m_timeStampTrustCondition.toASN1Object(), false));
        }
        if(m_attributeTrustCondition != null) {
            seq.addComponent(new CON_SPEC(3, m_attributeTrustCondition.toASN1Object(), false));
        }
        if(m_algorithmConstraintSet != null) {
            seq.addComponent(new CON_SPEC(4, m_algorithmConstraintSet.toASN1Object(), false));
        }
        if(m_signPolExtenstions != null) {
            seq.addComponent(new CON_SPEC(5, m_signPolExtenstions.toASN1Object(), false));
        }
        
        return seq;

    }

    @Override
    public String toString() {
        // Output starts with a newline and prints the word null for each absent optional part. The
        // first separator is a tab and the later ones are newlines.
        StringBuffer sb = new StringBuffer();
        
        sb.append("\nselCommitmentTypes: ");
        sb.append(m_selCommitmentTypes.toString());
        
        sb.append("\tsignerAndVerifierRules: ");
        if(m_signerAndVerifierRules != null) sb.append(m_signerAndVerifierRules.toString());
        else sb.append("null");

        sb.append("\nsigningCertTrustCondition: ");
        if(m_signingCertTrustCondition != null) sb.append(m_signingCertTrustCondition.toString());
        else sb.append("null");

        sb.append("\ntimeStampTrustCondition: ");
        if(m_timeStampTrustCondition != null) sb.append(m_timeStampTrustCondition.toString());
        else sb.append("null");

        sb.append("\nattributeTrustCondition: ");
        if(m_attributeTrustCondition != null) sb.append(m_attributeTrustCondition.toString());
        else sb.append("null");

        sb.append("\nalgorithmConstraintSet: ");
        if(m_algorithmConstraintSet != null) sb.append(m_algorithmConstraintSet.toString());
        else sb.append("null");

        sb.append("\nsignPolExtenstions: ");
        if(m_signPolExtenstions != null) sb.append(m_signPolExtenstions.toString());
        else sb.append("null");

        return sb.toString();
    }
}
