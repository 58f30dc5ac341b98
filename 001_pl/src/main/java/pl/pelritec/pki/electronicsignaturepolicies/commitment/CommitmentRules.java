/*
 * Holds an ordered list of commitment rules and converts it to and from an ASN.1 SEQUENCE in which
 * each component is one encoded rule. The order is kept in both directions, and each element is
 * parsed or encoded through CommitmentRule.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentRules extends ParentStructure {
    /**
     * The getter returns this live vector, so changes a caller makes through it show up in the
     * next encoding or printout.
     */
    private Vector<CommitmentRule> m_commitmentRule = null;

    public CommitmentRules() {
        m_commitmentRule = new Vector<CommitmentRule>();
    }

    public CommitmentRules(ASN1Object obj) throws CodingException {
        m_commitmentRule = new Vector<CommitmentRule>();        
        decode(obj);
    }

    public void addCommitmentRule(CommitmentRule commitmentRule) {
        m_commitmentRule.add(commitmentRule);
    }

    public Vector<CommitmentRule> getCommitmentRules() {
        return m_commitmentRule;
    }

    @Override
    public void decode(ASN1Object seq) throws CodingException {
        int num = seq.countComponents();
        // Decoding appends rather than replaces, so calling decode again on the same object adds
        // the new rules after the existing ones.
        for(int i=0; i<num; i++) {
            m_commitmentRule.add(new CommitmentRule(seq.getComponentAt(i)));
        }        
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // An empty list encodes as an empty SEQUENCE.
        SEQUENCE seq = new SEQUENCE();
        Iterator<CommitmentRule> itor = m_commitmentRule.iterator();
        while(itor.hasNext()) {
           seq.addComponent(itor.next().toASN1Object());
        }
        return seq;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nCommitmentRules: ");
        Iterator<CommitmentRule> itor = m_commitmentRule.iterator();
        while(itor.hasNext()) {
           sb.append(itor.next().toString());
        }
        return sb.toString();
    }
}
