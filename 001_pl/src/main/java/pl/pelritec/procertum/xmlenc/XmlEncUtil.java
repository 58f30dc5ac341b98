/*
 * Walks a DOM tree to find XML Encryption EncryptedData elements and to read parts of them. An
 * element counts as EncryptedData when its namespace is the XML Encryption namespace and its node
 * name is EncryptedData, either bare or with a prefix. The public helpers start at the document
 * element and recurse through element children only.
 */
package pl.pelritec.procertum.xmlenc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.util.DOMUtil;

class XmlEncUtil {

	private static final Logger logger = LoggerFactory.getLogger(XmlEncUtil.class);
	
	private static boolean isEncryptedData(Element e) {
        if (null == e) {
            return false;
        }
		String ns = e.getNamespaceURI();
		// A null namespace becomes empty so the check below cannot throw, and elements without a
		// namespace never match.
		ns = (null == ns) ? "" : ns;
		String nme = e.getNodeName();
		nme = (null == nme) ? "" : nme;
		// getNodeName returns the qualified name, so endsWith lets a prefixed name such as
		// xenc:EncryptedData match.
		return ( (ns.equals("http://www.w3.org/2001/04/xmlenc#")) && (nme.equals("EncryptedData")||(nme.endsWith(":EncryptedData")))) ;
	}
	
	private static List<Element> collectEncryptedData(Element xmlE) {
		List<Element> retList = new ArrayList<Element>();
    	// Recursion stops at a match, so an EncryptedData nested inside another one is not
    	// collected; the results come in document order.
    	if ( XmlEncUtil.isEncryptedData(xmlE) ) {
    		retList.add(xmlE);
    	} else {
        	NodeList nl = xmlE.getChildNodes();
        	for(int i = 0; i < nl.getLength(); i++ ) {
        		Node cn = nl.item(i);
        		if (cn.getNodeType() == Node.ELEMENT_NODE) {
        			retList.addAll(XmlEncUtil.collectEncryptedData((Element) cn));
        		}
        	}
    	}
    	return retList;
	}
    
    private static Element findEncryptedDataById(Element xmlE, String dataId) {
    	Element retE = null;
    	// Like collectEncryptedData, this does not look inside a matched EncryptedData, even when
    	// its Id differs.
    	if ( XmlEncUtil.isEncryptedData(xmlE) ) {
    		if (xmlE.getAttribute("Id").equals(dataId)) {
    			retE = xmlE;
    		}
    	} else {
        	NodeList nl = xmlE.getChildNodes();
        	for(int i = 0; i < nl.getLength(); i++ ) {
        		Node cn = nl.item(i);
        		if (cn.getNodeType() == Node.ELEMENT_NODE) {
        			Element fE = XmlEncUtil.findEncryptedDataById((Element) cn, dataId);
        			if (null != fE) {
                		retE = fE;
            			// The depth-first search returns the first match in document order, so
            			// later elements with the same Id are never returned.
            			break;
        			} 
        		}
        	}
    	}
    	return retE;
    }

    
    
    public static boolean documentHasEncryptedData(Document xmlD) {
    	// True only when the root element itself is EncryptedData; EncryptedData further down does
    	// not count.
    	return XmlEncUtil.isEncryptedData(xmlD.getDocumentElement());
    }
    
    public static List<Element> getEncryptedKeyElements(Element xmlE){
		ArrayList<Element> retList = new ArrayList<Element>();
    	// Collects EncryptedKey children of each ds:KeyInfo child; for an element that is not
    	// EncryptedData the list is empty.
    	if ( XmlEncUtil.isEncryptedData(xmlE) ) {
			List<Element> keyInfos = DOMUtil.getChildElements(xmlE, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
			Iterator<Element> kiIT = keyInfos.iterator();
			while(kiIT.hasNext()) {
				List<Element> eKeysE = DOMUtil.getChildElements(kiIT.next(), "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
				retList.addAll(eKeysE);
			}
    	}
    	return retList;
    }
    
    
    public static List<Element> getEncryptedDataElements(Document inputXML) {
    	return XmlEncUtil.collectEncryptedData(inputXML.getDocumentElement());
    }
    
    public static Element findEncryptedDataById(Document inputXML, String dataId) {
    	return findEncryptedDataById(inputXML.getDocumentElement(), dataId);
    }

    
    public static String getEncryptionMethodAlgorithm(Element encryptedDataE) {
        String retAlgorithm = null;
        if ( XmlEncUtil.isEncryptedData(encryptedDataE) ) {
            List<Element> encryptionMethodElist =
                DOMUtil.getChildElements(encryptedDataE, "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
            // Only the first EncryptionMethod is read; the result is null when there is none or
            // when the element is not EncryptedData.
            if ( encryptionMethodElist.size() > 0) {
                Element encryptionMethodE = encryptionMethodElist.get(0);
                retAlgorithm = encryptionMethodE.getAttribute("Algorithm");
            }
        }
        return retAlgorithm;
    }
    
}
