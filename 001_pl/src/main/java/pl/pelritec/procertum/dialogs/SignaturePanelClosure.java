/*
 * Callback for SignatureTree selection that loads one selected signature into the shared
 * SignaturePanel. When exactly one signature is chosen and it differs from the current one, it
 * stores that signature and its certificate on the panel. It then resolves the format-specific
 * object: an XAdES signature unmarshalled from the DOM, or a CMS SignerInfo from the signed-data
 * stream. Finally it rebuilds the three property tables and resets their detail areas. Multiple,
 * empty or unchanged selections leave the panel untouched.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.List;

import javax.swing.ListSelectionModel;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSIUtils;
import pl.pelritec.procertum.util.DOMUtil;

class SignaturePanelClosure implements SignatureTree.SignatureSelectionCallback {
	private final SignaturePanel panel;

	SignaturePanelClosure(SignaturePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void handle(List<SignatureInfo> signatures) {
		SignatureInfo signature = null;
		
		//Jesli zaznaczony jest tylko 1 element
		if(signatures.size() == 1) {
			signature = signatures.get(0);
		}
		
		//zmiana elementu
		if(signature != null && (panel.selectedSignature == null || !panel.selectedSignature.equals(signature))) {
			panel.selectedSignature = signature;
			// A null signature (multiple selection) does not reach this dereference.
			panel.certificate = panel.selectedSignature.getCertificate();

			//Pobieramy identyfikator zaznaczonego podpisu/kontrasygnaty/znacznika czasu
			String idValue = panel.selectedSignature.getId();
			
			/* Weryfikacja podpisow w formacie XAdES/ASiC
			 * uzupelnienie pola DOM z dokumentem z podpisami
			 */
			if(panel.format.equals(SignaturePanel.SignatureFormat.XADES) || panel.format.equals(SignaturePanel.SignatureFormat.ASIC)) {
				// With no parsed XML document the XAdES signature field is left as it was.
				if(panel.xmlDocument != null) {
					Element signatureOrTimeStampElement = null;

					//Tylko jesli podpis/znacznik ma ustawiony atrybut Id, mozemy zindywidualizowac podpis
					if(idValue != null) {
						// Takes the first element anywhere under the root whose Id matches; get(0)
						// expects at least one match.
						signatureOrTimeStampElement = (Element) DOMUtil.getElement(panel.xmlDocument.getDocumentElement(), null, null, idValue).get(0);
					}
					else {
						if(signatures.size() == 1) {
							// Without an Id the first ds:Signature child of the root is used, so
							// only that first top-level signature can be shown.
							signatureOrTimeStampElement = DOMUtil.getChildElement(panel.xmlDocument.getDocumentElement(),
								"http://www.w3.org/2000/09/xmldsig#", "Signature");
						}
						else {
							SignaturePanel.logger.warn("Elementy Signature bez atrybutu Id nie są obsługiwane w przypadku plików z kilkoma podpisami równoważnymi");
						}
					}

					if(signatureOrTimeStampElement != null) {
						// The context is built on the found element, so only that signature is
						// unmarshalled.
						DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureOrTimeStampElement);
						try {
							XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
							panel.xadesSignature = (XAdESSignature) fac.unmarshalXMLSignature(ctx);
						} catch (MarshalException e1) {
							// On failure the error is logged and xadesSignature keeps its previous
							// value.
							SignaturePanel.logger.error("Błąd parsowania podpisu XAdES", e1);
						}
					}
				}
			}
			/* Weryfikacja podpisow w formacie UniETSI
			 * uzupelnienie pola ETSI z dokumentem w formacie UniETSI
			 */
			else if((panel.format.equals(SignaturePanel.SignatureFormat.ETSI)) || (panel.format.equals(SignaturePanel.SignatureFormat.TIMESTAMP))) {
				// The Id is parsed as an int, so a null or non-numeric Id throws
				// NumberFormatException here.
				Object etsiSignatureElement = UniETSIUtils.searchForSignById(panel.signedDataStream, Integer.parseInt(idValue));
				if(etsiSignatureElement instanceof SignerInfo) {
					panel.signerInfo = (SignerInfo) etsiSignatureElement;
				}
				else if(etsiSignatureElement instanceof CounterSignature) {
					CounterSignature cs = (CounterSignature) etsiSignatureElement;
					try {
						// A counter-signature is re-encoded to ASN.1 and rebuilt as a SignerInfo
						// so the panel handles it like a signer; any other result leaves
						// signerInfo unchanged.
						panel.signerInfo = new SignerInfo(cs.toASN1Object());
					} catch (CodingException e2) {
						SignaturePanel.logger.error("Błąd metody toASN1Object dla wybranej kontrasygnaty", e2);
					}
				}	
			}
			
	        // Each table gets a fresh model from a panel inner-class builder, fed with the newly
	        // selected signature.
	        panel.mainAttrTable.setModel(panel.new CertificatePropertiesBuilder(panel.selectedSignature, panel.certificate));
	        panel.signedAttrTable.setModel(panel.new SignedPropertiesBuilder(panel.selectedSignature));
	        panel.unsignedAttrTable.setModel(panel.new UnsignedPropertiesBuilder(panel.selectedSignature, panel.certificate));
	        

	        // Renderer and single-row selection are reapplied after every model swap.
	        panel.mainAttrTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
	        panel.mainAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
	        panel.signedAttrTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
	        panel.signedAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	        
	        panel.unsignedAttrTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
	        panel.unsignedAttrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	        
	        // Replacing the models clears table selection, so the detail areas are emptied to
	        // match.
	        panel.signedAttrValueArea.setText("");
	        panel.mainValueArea.setText("");
	        panel.unsignedValueArea.setText("");
			
			// The certificate button is usable for any single selected signature, while the
			// unsigned-attribute button starts disabled.
			panel.showCertificateButton.setEnabled(true);
			panel.showUnsignedButton.setEnabled(false);
		}
	}
}
