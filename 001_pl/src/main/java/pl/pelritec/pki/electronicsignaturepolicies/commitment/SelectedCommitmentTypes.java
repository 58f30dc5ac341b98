/*
 * Keeps an ordered list of selected commitment types, in which each entry is either a
 * CommitmentType or the null EMPTY marker. It maps that list to an ASN.1 SEQUENCE, where EMPTY
 * becomes an ASN.1 NULL and each type becomes its own nested SEQUENCE. decode and toASN1Object
 * apply the same two cases, so an encoded list decodes back to the same shape.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SelectedCommitmentTypes extends ParentStructure{
    // A null entry stands for an empty (ASN.1 NULL) commitment type
    public static final CommitmentType EMPTY = null;
    /**
     * Order is kept as entries are added or decoded. The getter hands this vector out live, and
     * null entries in it are expected and carry meaning.
     */
    private Vector<CommitmentType> m_selectedCommitmentTypes = null;

    public SelectedCommitmentTypes() {
        m_selectedCommitmentTypes = new Vector<CommitmentType>();
    }

    public SelectedCommitmentTypes(ASN1Object obj) throws CodingException {
        m_selectedCommitmentTypes = new Vector<CommitmentType>();
        decode(obj);
    }

    public void addEMPTY() {
        m_selectedCommitmentTypes.add(EMPTY);
    }

    public void addRecognizedComitmentType(CommitmentType recognizedCommitmentType) {
        m_selectedCommitmentTypes.add(recognizedCommitmentType);
    }

    public Vector<CommitmentType> getSelectedCommitmentTypes() {
        return m_selectedCommitmentTypes;
    }
    
    @Override
    public void decode(ASN1Object seq) throws CodingException {
        int num = seq.countComponents();
        if(num>0) for(int i=0; i<num; i++) {
            // Components are classified by their runtime type: NULL becomes the EMPTY entry,
            // SEQUENCE becomes a CommitmentType, and any other type is dropped without an error.
            // For example, NULL followed by SEQUENCE{oid} decodes to [null, CommitmentType].
            if( seq.getComponentAt(i) instanceof NULL ) {
                 m_selectedCommitmentTypes.add(EMPTY);
            } else if(seq.getComponentAt(i) instanceof SEQUENCE) {
                 m_selectedCommitmentTypes.add(new CommitmentType(seq.getComponentAt(i)));
            }
        }
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        Iterator<CommitmentType> itor = m_selectedCommitmentTypes.iterator();
        while(itor.hasNext()) {
            Object obj = itor.next();
            // Each null entry is written as NULL, which decode turns back into EMPTY.
            if(obj == null) seq.addComponent(new NULL());
            else if(obj instanceof CommitmentType) seq.addComponent(((CommitmentType)obj).toASN1Object());
        }
        return seq;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nSelectedCommitmentTypes: ");
        Iterator<CommitmentType> itor = m_selectedCommitmentTypes.iterator();
        while(itor.hasNext()) {
            Object obj = itor.next();
            // Empty entries print as the word null on a line of their own.
            if(obj == null) sb.append("\nnull");
            else if(obj instanceof CommitmentType) sb.append("\n" + ((CommitmentType)obj).toString());
        }
        return sb.toString();
    }
}
