package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CryptoContextUtil {

	
	/**
	 * Registers every "Id" attribute under referenceNode, including on the node itself, as an ID
	 * so that same-document references can resolve. Only the exact, un-namespaced name "Id" is
	 * registered.
	 */
	private static void registerIdAttributes(DOMCryptoContext cryptoContext, Node referenceNode) {
		List<Node> nodes = DOMUtil.getAllChildNodes(referenceNode);
		// The list from getAllChildNodes must be mutable, because the root is appended to it.
		nodes.add(referenceNode);
		
		for(Node child : nodes) {
			if(child.getNodeType() == Node.ELEMENT_NODE){
				if (((Element)child).hasAttribute("Id"))
					cryptoContext.setIdAttributeNS((Element)child, null, "Id");				
			}
		}
	}

	
	/**
	 * Creates DOM sign context. 
	 * Registers all "Id" attributes within referenceRootNode as IDs for prefix-less references. 
	 * @param key
	 * @param parentNode
	 * @param referenceRootNode root node within looking of "Id" attributes
	 * @return
	 */
	public static DOMSignContext createSignContext (Key key, Node parentNode, Node referenceRootNode) {
		DOMSignContext signContext = new DOMSignContext(key, parentNode);
		
		if (null != referenceRootNode) {
			registerIdAttributes(signContext, referenceRootNode);
		}
		
		return signContext;
	}
	
	
	/**
	 * Creates DOM counter sign context. 
	 * Registers all "Id" attributes within referenceRootNode as IDs for prefix-less references. 
	 * @param key
	 * @param parentNode
	 * @param referenceRootNode root node within looking of "Id" attributes
	 * @return
	 */
	public static DOMSignContext createCounterSignContext (DOMExtensionContext extensionContext, Key key, Node parentNode, Node referenceRootNode) {
		// The extension context takes a KeySelector, so the fixed key is wrapped in a singleton
		// selector.
		DOMSignContext signContext = extensionContext.createCounterSignContext(KeySelector.singletonKeySelector(key), parentNode);
		
		if (null != referenceRootNode) {
			registerIdAttributes(signContext, referenceRootNode);
		}
		
		return signContext;
	}
	
	/**
	 * Creates DOM validate context. 
	 * Registers all "Id" attributes within referenceRootNode as IDs for prefix-less references. 
	 * @param key
	 * @param parentNode
	 * @param referenceRootNode root node within looking of "Id" attributes
	 * @return
	 */
	public static DOMValidateContext createValidateContext(Key key, Node parentNode, Node referenceRootNode) {

		DOMValidateContext validateContext;
		
		// With no key, a KeySelectorImpl is supplied instead of a fixed validating key.
		if (null == key)
			validateContext = new DOMValidateContext(new KeySelectorImpl(), parentNode);
		
		else
			validateContext = new DOMValidateContext(key, parentNode);

		if (null != referenceRootNode) {
			registerIdAttributes(validateContext, referenceRootNode);
		}
		
		return validateContext;
	}

	/**
	 * Creates DOM Extension Context.
	 * Registers all "Id" attributes within referenceRootNode as IDs for prefix-less references.
	 * @param referenceRootNode root node within looking of "Id" attributes
	 * @return
	 */
	public static DOMExtensionContext createExtensionContext(Node referenceRootNode) {
		DOMExtensionContext extensionContext = new DOMExtensionContext();

		// Unlike the other factories, referenceRootNode is not checked for null before
		// registration.
		registerIdAttributes(extensionContext, referenceRootNode);
			
		return extensionContext;
	}
	
}
