/*
 * Models the XAdES UnsignedSignatureProperties element: unsigned properties such as
 * counter-signatures, time-stamps, certificate and revocation references and values, validation
 * data, a policy store and renewed digests. An instance is filled in one of three ways: read from
 * a DOM node, built from ready-made parts by a constructor, or started from an Id alone and then
 * extended through the append methods. Every child is kept twice: once in the ordered ChildList
 * and once in a typed field or list that backs the getters. The append methods send each new child
 * through putChildStructure, which does the routing. If state_ is already 1 or more, they also
 * marshal the child straight into this element's node. The child order matters because a
 * TimeStampValidationData entry is bound to the structure placed just before it.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeCertificateRefsV2;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteCertificateRefsV2;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStampV2;
import iaik.xml.crypto.xades.RenewedDigests;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStampV2;
import iaik.xml.crypto.xades.SignaturePolicyStore;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each child is held both in children_, where the order counts, and in one typed field or list
 * that matches its kind. The typed singleton fields stay null until a matching child arrives.
 */
public class UnsignedSignaturePropertiesImpl extends XadesDOMStructure implements UnsignedSignatureProperties {
    /**
     * Holds every child in the order it was added or read. getChildStructures returns this live
     * list, so the order here is the order of the children.
     */
    protected UnsignedSignaturePropertiesImpl.ChildList children_ = new UnsignedSignaturePropertiesImpl.ChildList();
    /**
     * The list-valued fields start out empty rather than null, so the getters and
     * putChildStructure can use them without a null check. A constructor may swap in the caller's
     * own list object instead.
     */
    protected List counterSignatures_ = new ArrayList();
    protected List signatureTimeStamps_ = new ArrayList();
    protected CompleteCertificateRefsImpl completeCertificateRefs_;
    protected CompleteCertificateRefsV2Impl completeCertificateRefsV2_;
    protected CompleteRevocationRefsImpl completeRevocationRefs_;
    protected AttributeCertificateRefsImpl attributeCertificateRefs_;
    protected AttributeCertificateRefsV2Impl attributeCertificateRefsV2_;
    protected AttributeRevocationRefsImpl attributeRevocationRefs_;
    protected List refsTimeStamps_ = new ArrayList();
    protected CertificateValuesImpl certificateValues_;
    protected AttrAuthoritiesCertValues attrAuthoritiesCertValues_;
    protected RevocationValuesImpl revocationValues_;
    protected AttributeRevocationValues attributeRevocationValues_;
    /**
     * Maps each time-stamp to the TimeStampValidationData that follows it. Keys are matched by the
     * map's hash and equals contract on the XAdESTimeStamp objects.
     */
    protected Map timestampValidationData_ = new HashMap();
    protected List archiveTimeStamps_ = new ArrayList();
    protected List timeStampValidationDatas_ = new ArrayList();
    protected SignaturePolicyStoreImpl signaturePolicyStore_;
    protected RenewedDigests renewedDigests_;
    /**
     * This is the value of the Id attribute. It may be null, in which case no Id attribute is
     * produced.
     */
    protected String id_;
    // cached class object of DOMStructure
    static Class domStructureClass;

    /**
     * Returns the children placed before the given structure, as a subList view over children_
     * rather than a copy. If the structure is not in the list, the whole list comes back;
     * ChildList.precedingOf shows why.
     */
    public List getPreviousSiblingsOf(DOMStructure structure) {
        return UnsignedSignaturePropertiesImpl.ChildList.precedingStructuresOf(this.children_, structure);
    }

    /**
     * Builds the object by reading the given node. context is checked first, so a null context
     * fails with NullPointerException before any reading starts.
     */
    public UnsignedSignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if(context == null) {
            throw new NullPointerException("Argument \'context\' must not be null");
        } else {
            this.unmarshal(context);
        }
    }

    /**
     * Starts an empty instance with only an Id, which may be null. Children are then added through
     * the append methods, and their call order becomes the document order.
     */
    public UnsignedSignaturePropertiesImpl(String id) {
        this.id_ = id;
    }

    /**
     * Builds the instance from version-1 reference parts. The arguments are added to children_ in
     * parameter order, and that order fixes where each one is placed later. Null singletons are
     * skipped by ChildList.add. Null lists leave the empty default list in place. A non-null list
     * is stored as given, and its elements are also copied into children_.
     */
    public UnsignedSignaturePropertiesImpl(List counterSignatures, List signatureTimeStamps, CompleteCertificateRefsImpl completeCertificateRefs, CompleteRevocationRefsImpl completeRevocationRefs, AttributeCertificateRefsImpl attributeCertificateRefs, AttributeRevocationRefsImpl attributeRevocationRefs, List refsTimeStamps, CertificateValuesImpl certificateValues, RevocationValuesImpl revocationValues, AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues, AttributeRevocationValuesImpl attributeRevocationValues, List archiveTimeStamps, String id) {
        if(counterSignatures != null) {
            this.counterSignatures_ = counterSignatures;
            // If any element is not a DOMStructure, addAll throws ClassCastException before adding
            // anything. The typed list field has already been set to the caller's list at that
            // point.
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, counterSignatures);
        }

        if(signatureTimeStamps != null) {
            this.signatureTimeStamps_ = signatureTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, signatureTimeStamps);
        }

        // ChildList.add ignores null, so an absent part is simply not placed in the child order.
        this.completeCertificateRefs_ = completeCertificateRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, completeCertificateRefs);
        this.completeRevocationRefs_ = completeRevocationRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, completeRevocationRefs);
        this.attributeCertificateRefs_ = attributeCertificateRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeCertificateRefs);
        this.attributeRevocationRefs_ = attributeRevocationRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeRevocationRefs);
        if(refsTimeStamps != null) {
            this.refsTimeStamps_ = refsTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, refsTimeStamps);
        }

        this.certificateValues_ = certificateValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, certificateValues);
        this.revocationValues_ = revocationValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, revocationValues);
        this.attrAuthoritiesCertValues_ = attrAuthoritiesCertValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attrAuthoritiesCertValues);
        this.attributeRevocationValues_ = attributeRevocationValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeRevocationValues);
        if(archiveTimeStamps != null) {
            this.archiveTimeStamps_ = archiveTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, archiveTimeStamps);
        }

        this.id_ = id;
    }

    /**
     * Builds the instance from the V2 certificate-reference types plus a SignaturePolicyStore. The
     * policy store is placed after the attribute revocation values and before the archive
     * time-stamps. Nulls are handled as in the other full constructor, except that refsTimeStamps
     * is type-checked first.
     */
    public UnsignedSignaturePropertiesImpl(List counterSignatures, List signatureTimeStamps, CompleteCertificateRefsV2Impl completeCertificateRefsV2, CompleteRevocationRefsImpl completeRevocationRefs, AttributeCertificateRefsV2Impl attributeCertificateRefsV2, AttributeRevocationRefsImpl attributeRevocationRefs, List refsTimeStamps, CertificateValuesImpl certificateValues, RevocationValuesImpl revocationValues, AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues, AttributeRevocationValuesImpl attributeRevocationValues, SignaturePolicyStoreImpl signaturePolicyStore, List archiveTimeStamps, String id) {
        if(counterSignatures != null) {
            this.counterSignatures_ = counterSignatures;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, counterSignatures);
        }

        if(signatureTimeStamps != null) {
            this.signatureTimeStamps_ = signatureTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, signatureTimeStamps);
        }

        this.completeCertificateRefsV2_ = completeCertificateRefsV2;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, completeCertificateRefsV2);
        this.completeRevocationRefs_ = completeRevocationRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, completeRevocationRefs);
        this.attributeCertificateRefsV2_ = attributeCertificateRefsV2;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeCertificateRefsV2);
        this.attributeRevocationRefs_ = attributeRevocationRefs;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeRevocationRefs);
        // Every element must be a SigAndRefsTimeStampV2 or a RefsOnlyTimeStampV2. One element of
        // another kind rejects the whole list with IllegalArgumentException, and none of it is
        // stored.
        if(refsTimeStamps != null) {
            Iterator iterator = refsTimeStamps.iterator();

            while(iterator.hasNext()) {
                // The cast happens before the type test. An element that is not a
                // XadesDOMStructure therefore fails with ClassCastException instead of
                // IllegalArgumentException.
                XadesDOMStructure timeStamp = (XadesDOMStructure)iterator.next();
                if(!(timeStamp instanceof SigAndRefsTimeStampV2) && !(timeStamp instanceof RefsOnlyTimeStampV2)) {
                    throw new IllegalArgumentException("TimeStamp must be of type SigAndRefsTimeStampV2 or RefsOnlyTimeStampV2");
                }
            }

            this.refsTimeStamps_ = refsTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, refsTimeStamps);
        }

        this.certificateValues_ = certificateValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, certificateValues);
        this.revocationValues_ = revocationValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, revocationValues);
        this.attrAuthoritiesCertValues_ = attrAuthoritiesCertValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attrAuthoritiesCertValues);
        this.attributeRevocationValues_ = attributeRevocationValues;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, attributeRevocationValues);
        this.signaturePolicyStore_ = signaturePolicyStore;
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, signaturePolicyStore);
        if(archiveTimeStamps != null) {
            this.archiveTimeStamps_ = archiveTimeStamps;
            UnsignedSignaturePropertiesImpl.ChildList.addAllTo(this.children_, archiveTimeStamps);
        }

        this.id_ = id;
    }

    /**
     * Each list getter returns a read-only view, not a copy. Children added later through the
     * append methods show up in a view that was obtained earlier.
     */
    public List getArchiveTimeStamps() {
        return Collections.unmodifiableList(this.archiveTimeStamps_);
    }

    public AttributeCertificateRefs getAttributeCertificateRefs() {
        return this.attributeCertificateRefs_;
    }

    public AttributeCertificateRefsV2 getAttributeCertificateRefsV2() {
        return this.attributeCertificateRefsV2_;
    }

    public AttributeRevocationRefs getAttributeRevocationRefs() {
        return this.attributeRevocationRefs_;
    }

    public CompleteCertificateRefs getCompleteCertificateRefs() {
        return this.completeCertificateRefs_;
    }

    public CompleteCertificateRefsV2 getCompleteCertificateRefsV2() {
        return this.completeCertificateRefsV2_;
    }

    public CertificateValues getCertificateValues() {
        return this.certificateValues_;
    }

    public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues() {
        return this.attrAuthoritiesCertValues_;
    }

    public CompleteRevocationRefs getCompleteRevocationRefs() {
        return this.completeRevocationRefs_;
    }

    public List getCounterSignatures() {
        return Collections.unmodifiableList(this.counterSignatures_);
    }

    public String getId() {
        return this.id_;
    }

    public List getRefsTimeStamps() {
        return Collections.unmodifiableList(this.refsTimeStamps_);
    }

    public RevocationValues getRevocationValues() {
        return this.revocationValues_;
    }

    public AttributeRevocationValues getAttributeRevocationValues() {
        return this.attributeRevocationValues_;
    }

    /**
     * Returns null when no validation data was recorded for this time-stamp, including when
     * timeStamp is null.
     */
    public TimeStampValidationData getTimestampValidationData(XAdESTimeStamp timeStamp) {
        return (TimeStampValidationData)this.timestampValidationData_.get(timeStamp);
    }

    public List getSignatureTimeStamps() {
        return Collections.unmodifiableList(this.signatureTimeStamps_);
    }

    public SignaturePolicyStore getSignaturePolicyStore() {
        return this.signaturePolicyStore_;
    }

    public RenewedDigests getRenewedDigests() {
        return this.renewedDigests_;
    }

    public String getLocalName() {
        return "UnsignedSignatureProperties";
    }

    /**
     * The parent's attribute handling runs first. When id_ is set, an Id attribute with an empty
     * namespace URI is created on the owner document and returned. It is not attached to element
     * here. The method returns null when there is no Id.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        super.marshalIDAttribute(context, element);
        if(this.id_ != null) {
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
            idAttr.setValue(this.id_);
            return idAttr;
        } else {
            return null;
        }
    }

    /**
     * The Id value is read before the parent processes the remaining attributes.
     */
    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        this.id_ = this.unmarshalIDAttribute(attributes, context, "Id");
        super.unmarshalAttributes(attributes, context);
    }

    /**
     * This is the live ordered list, not a copy, so callers see later additions.
     */
    protected List getChildStructures() {
        return this.children_.getStructures();
    }

    /**
     * Routes one child structure. It is appended to children_ first and then handed to the first
     * matching branch below. Adding it to children_ before routing lets the
     * TimeStampValidationData branch find the structure just before it. The singleton branches
     * throw MarshalException if their field is already set. By then the structure has already been
     * added to children_.
     */
    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        super.putChildStructure(structure);
        UnsignedSignaturePropertiesImpl.ChildList.addTo(this.children_, structure);
        // Once a branch has stored the structure, it returns, so each structure lands in only one
        // typed field or list.
        if(structure instanceof CounterSignatureImpl) {
            this.counterSignatures_.add(structure);
            return;
        }
        // Time-stamps are sorted by their local name. An XAdESTimeStampImpl whose name matches
        // none of these six falls through to the later checks.
        if(structure instanceof XAdESTimeStampImpl) {
            if(structure.getLocalName().equals("SignatureTimeStamp")) {
                this.signatureTimeStamps_.add(structure);
                return;
            }
            if(structure.getLocalName().equals("ArchiveTimeStamp")) {
                this.archiveTimeStamps_.add(structure);
                return;
            }
            // Version-1 and V2 reference time-stamps share the one refsTimeStamps_ list.
            if(structure.getLocalName().equals("RefsOnlyTimeStamp") || structure.getLocalName().equals("SigAndRefsTimeStamp") || structure.getLocalName().equals("RefsOnlyTimeStampV2") || structure.getLocalName().equals("SigAndRefsTimeStampV2")) {
                this.refsTimeStamps_.add(structure);
                return;
            }
        }
        // Both the type and the local name must match. A CompleteCertificateRefsImpl that reports
        // another local name falls through to the later branches.
        if(structure instanceof CompleteCertificateRefsImpl && structure.getLocalName().equals("CompleteCertificateRefs")) {
            if(this.completeCertificateRefs_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.4.1: There SHALL be at most one CompleteCertificateRefs in the signature.");
            }

            this.completeCertificateRefs_ = (CompleteCertificateRefsImpl)structure;
            return;
        }
        // The V2 singletons have no duplicate check, so a second one replaces the first in the
        // field. Both stay in children_.
        if(structure instanceof CompleteCertificateRefsV2Impl) {
            this.completeCertificateRefsV2_ = (CompleteCertificateRefsV2Impl)structure;
            return;
        }
        if(structure instanceof AttributeCertificateRefsImpl && structure.getLocalName().equals("AttributeCertificateRefs")) {
            if(this.attributeCertificateRefs_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.4.3: There SHALL be at most one AttributeCertificateRefs in the signature.");
            }

            this.attributeCertificateRefs_ = (AttributeCertificateRefsImpl)structure;
            return;
        }
        if(structure instanceof AttributeCertificateRefsV2Impl) {
            this.attributeCertificateRefsV2_ = (AttributeCertificateRefsV2Impl)structure;
            return;
        }
        // One shared parent type covers both reference kinds. The inner tests send each to its own
        // field, and each has its own check against duplicates.
        if(structure instanceof CompleteRevocationRefsTypeImpl) {
            if(structure instanceof CompleteRevocationRefsImpl) {
                if(this.completeRevocationRefs_ != null) {
                    throw new MarshalException("XAdES 1.4.2 clause 7.4.2: There SHALL be at most one CompleteRevocationRefs in the signature.");
                }

                this.completeRevocationRefs_ = (CompleteRevocationRefsImpl)structure;
                return;
            }
            if(structure instanceof AttributeRevocationRefsImpl) {
                if(this.attributeRevocationRefs_ != null) {
                    throw new MarshalException("XAdES 1.4.2 clause 7.4.2: There SHALL be at most one AttributeRevocationRefs in the signature.");
                }

                this.attributeRevocationRefs_ = (AttributeRevocationRefsImpl)structure;
                return;
            }
        }
        // AttrAuthoritiesCertValuesImpl is tested before CertificateValuesImpl, and
        // AttributeRevocationValuesImpl before RevocationValuesImpl. A structure that is an
        // instance of both types in a pair therefore goes to the first field tested.
        if(structure instanceof AttrAuthoritiesCertValuesImpl) {
            if(this.attrAuthoritiesCertValues_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.6.3: There SHALL be at most one AttrAuthoritiesCertValues in the signature.");
            }

            this.attrAuthoritiesCertValues_ = (AttrAuthoritiesCertValuesImpl)structure;
            return;
        }
        if(structure instanceof CertificateValuesImpl) {
            if(this.certificateValues_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.6.1: There SHALL be at most one CertificateValues in the signature.");
            }

            this.certificateValues_ = (CertificateValuesImpl)structure;
            return;
        }
        if(structure instanceof AttributeRevocationValuesImpl) {
            if(this.attributeRevocationValues_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.6.4: There SHALL be at most one AttributeRevocationValues in the signature.");
            }

            this.attributeRevocationValues_ = (AttributeRevocationValuesImpl)structure;
            return;
        }
        if(structure instanceof RevocationValuesImpl) {
            if(this.revocationValues_ != null) {
                throw new MarshalException("XAdES 1.4.2 clause 7.6.2: There SHALL be at most one RevocationValues in the signature.");
            }

            this.revocationValues_ = (RevocationValuesImpl)structure;
            return;
        }
        // The test is on the interface, but the next line casts to the implementation class. Any
        // other TimeStampValidationData implementation fails there with ClassCastException.
        if(structure instanceof TimeStampValidationData) {
            TimeStampValidationDataImpl validationData = (TimeStampValidationDataImpl)structure;
            // the validation data belongs to the structure directly preceding it
            DOMStructure previous = UnsignedSignaturePropertiesImpl.ChildList.previousOfIn(this.children_, validationData);
            // previous is null when the validation data is the first child. getTimeStamp turns the
            // preceding structure into the time-stamp that is used as the map key. A second
            // validation data entry for the same key replaces the first.
            XAdESTimeStamp timeStamp = validationData.getTimeStamp(previous);
            this.timestampValidationData_.put(timeStamp, validationData);
        }

        // The policy store and renewed digests have no duplicate check; the last one added is kept
        // in the field.
        if(structure instanceof SignaturePolicyStoreImpl) {
            this.signaturePolicyStore_ = (SignaturePolicyStoreImpl)structure;
        } else if(structure instanceof RenewedDigestsImpl) {
            this.renewedDigests_ = (RenewedDigestsImpl)structure;
        }

    }

    /**
     * Every append method follows this pattern. It routes the structure through putChildStructure,
     * then marshals it as a new child of this node if state_ is 1 or more. Below that state, the
     * structure is only recorded in the child list.
     */
    public void appendCounterSignature(CounterSignatureImpl counterSignature, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(counterSignature);
        if(this.state_ >= 1) {
            counterSignature.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendSignatureTimeStamp(SignatureTimeStampImpl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    /**
     * The guarded appends check their field before routing. A duplicate is therefore rejected with
     * XMLSignatureException and leaves children_ unchanged, unlike the MarshalException thrown
     * inside putChildStructure.
     */
    public void appendCompleteCertificateRefs(CompleteCertificateRefsImpl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.completeCertificateRefs_ != null) {
            throw new XMLSignatureException("CompleteCertificateRefs element is already present");
        } else {
            this.putChildStructure(refs);
            if(this.state_ >= 1) {
                refs.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendCompleteRevocationRefs(CompleteRevocationRefsImpl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.completeRevocationRefs_ != null) {
            throw new XMLSignatureException("<CompleteRevocationRefs> element is already present");
        } else {
            this.putChildStructure(refs);
            if(this.state_ >= 1) {
                refs.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendAttributeCertificateRefs(AttributeCertificateRefsImpl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.attributeCertificateRefs_ != null) {
            throw new XMLSignatureException("AttributeCertificateRefs element is already present");
        } else {
            this.putChildStructure(refs);
            if(this.state_ >= 1) {
                refs.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendAttributeRevocationRefs(AttributeRevocationRefsImpl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.attributeRevocationRefs_ != null) {
            throw new XMLSignatureException("AttributeRevocationRefs element is already present");
        } else {
            this.putChildStructure(refs);
            if(this.state_ >= 1) {
                refs.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    /**
     * Like the other time-stamp appends, this one has no duplicate check, so any number can be
     * added. The local name the time-stamp reports decides which list it joins.
     */
    public void appendSigAndRefsTimeStamp(SigAndRefsTimeStampImpl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendSigAndRefsTimeStampV2(SigAndRefsTimeStampV2Impl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendRefsOnlyTimeStamp(RefsOnlyTimeStampImpl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendRefsOnlyTimeStampV2(RefsOnlyTimeStampV2Impl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendCertificateValues(CertificateValuesImpl values, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.certificateValues_ != null) {
            throw new XMLSignatureException("CertificateValues element is already present");
        } else {
            this.putChildStructure(values);
            if(this.state_ >= 1) {
                values.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendRevocationValues(RevocationValuesImpl values, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.revocationValues_ != null) {
            throw new XMLSignatureException("RevocationValues element is already present");
        } else {
            this.putChildStructure(values);
            if(this.state_ >= 1) {
                values.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendAttributeAuthorityCertificateValues(AttrAuthoritiesCertValuesImpl values, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.attrAuthoritiesCertValues_ != null) {
            throw new XMLSignatureException("AttrAuthoritiesCertValues element is already present");
        } else {
            this.putChildStructure(values);
            if(this.state_ >= 1) {
                values.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendAttributeRevocationValues(AttributeRevocationValuesImpl values, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        if(this.attributeRevocationValues_ != null) {
            throw new XMLSignatureException("AttributeRevocationValues element is already present");
        } else {
            this.putChildStructure(values);
            if(this.state_ >= 1) {
                values.marshal(context, this.getNode(), (String)null);
            }

        }
    }

    public void appendArchiveTimeStamp(ArchiveTimeStampImpl timeStamp, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(timeStamp);
        if(this.state_ >= 1) {
            timeStamp.marshal(context, this.getNode(), (String)null);
        }

    }

    /**
     * The validation data should be appended straight after the time-stamp it belongs to, because
     * putChildStructure binds it to whatever child is then last in the list.
     */
    public void appendTimeStampValidationData(TimeStampValidationDataImpl validationData, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        // This runs before the structure joins the child list, so its preparation happens before
        // the preceding-sibling lookup in putChildStructure.
        validationData.prepareAppend(context);
        this.putChildStructure(validationData);
        if(this.state_ >= 1) {
            validationData.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendSignaturePolicyStore(SignaturePolicyStoreImpl policyStore, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(policyStore);
        if(this.state_ >= 1) {
            policyStore.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendRenewedDigests(RenewedDigestsImpl renewedDigests, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(renewedDigests);
        if(this.state_ >= 1) {
            renewedDigests.marshal(context, this.getNode(), (String)null);
        }

    }

    /**
     * Unlike the version-1 appends, the V2 reference appends do no presence check. Calling one
     * twice adds both children, and the field keeps the second.
     */
    public void appendCompleteCertificateRefsV2(CompleteCertificateRefsV2Impl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(refs);
        if(this.state_ >= 1) {
            refs.marshal(context, this.getNode(), (String)null);
        }

    }

    public void appendAttributeCertificateRefsV2(AttributeCertificateRefsV2Impl refs, DOMCryptoContext context) throws XMLSignatureException, MarshalException {
        this.putChildStructure(refs);
        if(this.state_ >= 1) {
            refs.marshal(context, this.getNode(), (String)null);
        }

    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError. It is used only to fill
     * domStructureClass lazily when the error message in ChildList.addAll is built.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Child structures in document order.
    class ChildList {
        /**
         * An ArrayList in insertion order that may hold duplicates. Lookups go by equals and use
         * the first match.
         */
        List structures;
        /**
         * The enclosing instance. It is used only to reach the cached domStructureClass when a
         * type error is reported.
         */
        private final UnsignedSignaturePropertiesImpl owner;

        ChildList() {
            this.owner = UnsignedSignaturePropertiesImpl.this;
            this.structures = new ArrayList();
        }

        /**
         * Null is dropped and reported as false, so absent optional parts never take a place in
         * the order.
         */
        private boolean add(DOMStructure structure) {
            return structure == null?false:this.structures.add(structure);
        }

        /**
         * Checks every element before adding any. Either the whole collection is appended in its
         * iteration order, or a ClassCastException leaves the list unchanged. An empty collection
         * adds nothing, and addAll returns false.
         */
        private boolean addAll(Collection collection) {
            Iterator iterator = collection.iterator();

            Object element;
            do {
                if(!iterator.hasNext()) {
                    // This point is reached only after every element has passed the DOMStructure
                    // test.
                    return this.structures.addAll(collection);
                }

                element = iterator.next();
            } while(element instanceof DOMStructure);

            // The class object is looked up on first use and cached in the static field. This line
            // is reached only when an element is not a DOMStructure.
            throw new ClassCastException(new StringBuffer().append("elements have to be of type").append((this.owner.domStructureClass == null?(this.owner.domStructureClass = UnsignedSignaturePropertiesImpl.classForName("iaik.xml.crypto.dom.DOMStructure")):this.owner.domStructureClass).getName()).toString());
        }

        /**
         * Uses equals and returns the first match, or -1 when the structure is absent.
         */
        private int indexOf(Object structure) {
            return this.structures.indexOf(structure);
        }

        // an end index of -1 means up to the end of the list
        private List subRange(int from, int to) {
            // Returns a view backed by structures, not a copy. Example: on the list [A,B,C],
            // subRange(1,-1) gives [B,C] and subRange(0,2) gives [A,B].
            return to == -1?this.structures.subList(from, this.structures.size()):this.structures.subList(from, to);
        }

        /**
         * Returns null both for the first element and for an absent one, because the out-of-range
         * get is caught.
         */
        private DOMStructure previousOf(DOMStructure structure) {
            // Example: for [A,B,C], B has index 1, so A is returned. For A the index becomes -1,
            // and for an absent structure it becomes -2. In both of those cases get throws and
            // null is returned.
            int index = this.indexOf(structure) - 1;

            try {
                return (DOMStructure)this.structures.get(index);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Example: for [A,B,C] and C, indexOf gives 2 and the result is [A,B]. For an absent
         * structure indexOf gives -1, which subRange reads as "to the end", so the whole list is
         * returned.
         */
        private List precedingOf(DOMStructure structure) {
            return this.subRange(0, this.indexOf(structure));
        }

        /**
         * Returns the backing list itself, so changes made through it change the stored order.
         */
        public List getStructures() {
            return this.structures;
        }

        /**
         * The static forwarders below give the outer class one entry point each for the private
         * list operations.
         */
        static List precedingStructuresOf(UnsignedSignaturePropertiesImpl.ChildList list, DOMStructure structure) {
            return list.precedingOf(structure);
        }

        static boolean addAllTo(UnsignedSignaturePropertiesImpl.ChildList list, Collection collection) {
            return list.addAll(collection);
        }

        static boolean addTo(UnsignedSignaturePropertiesImpl.ChildList list, DOMStructure structure) {
            return list.add(structure);
        }

        static DOMStructure previousOfIn(UnsignedSignaturePropertiesImpl.ChildList list, DOMStructure structure) {
            return list.previousOf(structure);
        }
    }
}
