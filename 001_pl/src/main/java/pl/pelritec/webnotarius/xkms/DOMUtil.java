package pl.pelritec.webnotarius.xkms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasa zawierająca wspólne metody, używane przy przetwarzaniu obiektów XML-DOM.
 * 
 */
public abstract class DOMUtil {
	
	/**
	 * Klasa implementująca interfejs NamespaceContext, na podstawie deklaracji namespace'ów z DOM'a.
	 * 
	 */
	private static class DOMUtilNamespaceContext implements NamespaceContext {

		/**
		 * Prefix to namespace URI, collected from the whole element tree; a default namespace is
		 * stored under the key "DefaultPrefix".
		 */
		private HashMap<String, String> namespaceMap;

		/**
		 * Konstruktor zapamiętujący mapę namespace'ów.
		 * 
		 * @param map
		 *            mapa <prefix, namespaceURI>
		 */
		public DOMUtilNamespaceContext(HashMap<String, String> map) {
			namespaceMap = map;
		}

		/**
		 * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
		 */
		public String getNamespaceURI(String prefix) {
			if (null == prefix) {
				throw new IllegalArgumentException("Parameter prefix is null");
			}
			// The empty prefix always resolves to no namespace, even if the tree declares a
			// default namespace.
			if ("".equals(prefix)) {
				return "";
			}
			if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
				return XMLConstants.XML_NS_URI;
			}
			if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			}
			// An unknown prefix returns "" rather than null, which makes XPath treat the name as
			// unqualified.
			String s = (String) namespaceMap.get(prefix);
			if (null == s) {
				return "";
			} else {
				return s;
			}
		}

		/**
		 * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
		 */
		public String getPrefix(String namespaceURI) {
			if (null == namespaceURI) {
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
				return XMLConstants.XML_NS_PREFIX;
			}
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
				return XMLConstants.XMLNS_ATTRIBUTE;
			}
			String prefix = null;
			// When several prefixes map to the same URI, the result depends on HashMap iteration
			// order.
			for (String key : namespaceMap.keySet()) {
				String value = (String) namespaceMap.get(key);
				if (namespaceURI.equals(value)) {
					prefix = key;
					break;
				}
			}
			if (null == prefix) {
				return null;
			} else {
				return prefix;
			}
		}

		/**
		 * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
		 */
		public Iterator<String> getPrefixes(String namespaceURI) {
			// Created before the null check, so a null argument still throws before anything is
			// returned.
			List<String> prefixList = new ArrayList<String>();
			if (null == namespaceURI) {
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
				prefixList.add(XMLConstants.XML_NS_PREFIX);
			} else {
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
					prefixList.add(XMLConstants.XMLNS_ATTRIBUTE);
				} else {
					for (String key : namespaceMap.keySet()) {
						String value = (String) namespaceMap.get(key);
						if (namespaceURI.equals(value)) {
							prefixList.add(key);
						}
					}
				}
			}
			return prefixList.iterator();
		}
	}

	/**
	 * Metoda wyciągająca mapę namespace'ów(<prefix, namespaceURI>) z DOM'a.
	 * 
	 * @param elem
	 *            element DOM, z którego wyciągnięte zostaną namespace'y
	 * @return mapa <prefix, namespaceURI>
	 */
	public static HashMap<String, String> getNameSpaceMap(Element elem) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Only namespace-qualified elements add an entry; unqualified ones are skipped but their
		// children are still visited.
		if (null != elem.getNamespaceURI()) {
			String s = elem.getPrefix();
			if (null == s) {
				s = "DefaultPrefix";
			}
			map.put(s, elem.getNamespaceURI());
		}
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < (nl.getLength()); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element elem2 = (Element) nl.item(i);
				HashMap<String, String> map2 = getNameSpaceMap(elem2);
				// Children are merged after the parent, so a prefix reused for a different URI
				// deeper in the tree overwrites the outer binding.
				map.putAll(map2);
			}
		}
		return map;
	}

	/**
	 * Metoda wyciągająca mapę namespace'ów(<prefix, namespaceURI>) z DOM'a.
	 * 
	 * @param doc
	 *            dokument XML
	 * @return mapa <prefix, namespaceURI>
	 */
	public static HashMap<String, String> getNameSpaceMap(Document doc) {
		Element elem = doc.getDocumentElement();
		return getNameSpaceMap(elem);
	}

	/**
	 * Metoda tworząca i zwracająca obiekt NamespaceContext dla drzewa elementu
	 * DOM.
	 * 
	 * |correct use of XPath
	 * XPathFactory xpathFactory = XPathFactory.newInstance(); 
	 * XPath xpath = xpathFactory.newXPath(); 
	 * xpath.setNamespaceContext(DOMUtil.getNamespaceContext(signature));
	 * 
	 * @param elem
	 *            element DOM
	 * @return obiekt NamespaceContext
	 */
	public static NamespaceContext getNamespaceContext(Element elem) {
		// The map is captured once here; later changes to the DOM do not reach the returned
		// context.
		return new DOMUtilNamespaceContext(getNameSpaceMap(elem));
	}

	/**
	 * Metoda tworząca i zwracająca obiekt NamespaceContext dla drzewa elementu
	 * DOM.
	 * 
	 * |correct use of XPath
	 * XPathFactory xpathFactory = XPathFactory.newInstance(); 
	 * XPath xpath = xpathFactory.newXPath(); 
	 * xpath.setNamespaceContext(DOMUtil.getNamespaceContext(signature));
	 * 
	 * @param doc
	 *            dokument XML
	 * @return obiekt NamespaceContext
	 */
	public static NamespaceContext getNamespaceContext(Document doc) {
		return new DOMUtilNamespaceContext(getNameSpaceMap(doc));
	}
	
	/**
	 * Metoda pomocnicza zwracająca element dokumentu XML o podanym Id.
	 * 
	 * @param elem
	 *            deklaracja elementu wewnątrz którego szukany jest element
	 * @param Id
	 *            wartość identyfikatora elementu
	 * @return element lub <b>null</b> jeśli nie znaleziono elementu.
	 */
	public static Element getElementById(Element elem, String Id) {
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < (nl.getLength()); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element elem2 = (Element) nl.item(i);
				// Only an unqualified "Id" attribute is matched, and the search is depth-first in
				// document order; the element passed in is never tested itself.
				if (elem2.hasAttributeNS(null, "Id")) {
					if ((elem2.getAttributeNS(null, "Id")).equals(Id)) {
						return elem2;
					}
				}
				Element elem3 = getElementById(elem2, Id);
				if (null != elem3) {
					return elem3;
				}
			}
		}
		return null;
	}
	
	/**
	 * Metoda zwracająca element o podanym Id.
	 * 
	 * @param doc
	 *            dokument XML
	 * @param Id
	 *            identyfikator wyszukiwanego elementu
	 * @return element znaleziony element, lub <b>null</b> jeśli nie znaleziono
	 *         elementu
	 */
	public static Element getElementById(Document doc, String Id) {
		Element elem = doc.getDocumentElement();
		return getElementById(elem, Id);
	}
	
	/**
	 * Metoda zwracająca wszystkie elementy, w podanym elemencie, o nazwie oraz
	 * namespacie oraz wartości atrybutu "Id" zgodnej z podaną.
	 * 
	 * @param elem
	 *            element DOM
	 * @param elementNS
	 *            namespace elementu do znalezienia
	 * @param elementName
	 *            nazwa elementu do znalezienia
	 * @param elementId
	 *            Id elementu szukanego
	 * @return lista znalezionych elementów (pusta, jeśli nie znaleziono
	 *         elementu)
	 */
	public static List<Element> getElement(Element elem, String elementNS, String elementName, String elementId) {
		List<Element> ret_nl = new ArrayList<Element>();
		boolean ok = true;

		// An element without a namespace passes the namespace test whatever elementNS is.
		if (elementNS != null && elem.getNamespaceURI() != null)
			if (!elem.getNamespaceURI().equals(elementNS))
				ok = false;

		if (elementName != null && ok == true)
			if (!elem.getNodeName().equals(elementName))
				if (!elem.getNodeName().endsWith(":" + elementName))
					ok = false;

		if (elementId != null && ok == true)
			if (!elem.getAttribute("Id").equals(elementId))
				ok = false;

		// A matching element is returned without searching its descendants, so nested matches
		// under it are not reported.
		if (ok == true)
			ret_nl.add(elem);
		else {
			NodeList nl = elem.getChildNodes();
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						List<Element> l = getElement((Element) nl.item(i), elementNS, elementName, elementId);
						for (Element e : l)
							ret_nl.add(e);
					}
				}
			}
		}
		return ret_nl;
	}

	/**
	 * Zwraca bezpośrednie dzieci elementu o podanej nazwie i przestrzeni
	 * nazw.<br>
	 * 
	 * @param element
	 *            element, którego dzieci wybieramy.
	 * @param namespaceURI
	 *            przestrzeń nazw szukanych elementów.
	 * @param localName
	 *            nazwa elementu szukanych elementów.
	 * @return lista elementów.
	 */
	public static List<Element> getChildElements(Element element, String namespaceURI, String localName) {
		List<Element> result = new ArrayList<Element>();

		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// localName and namespaceURI must be non-null, since equals is called on them.
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
					&& namespaceURI.equals(node.getNamespaceURI())) {
				result.add((Element) node);
			}
		}

		return result;
	}
	
	/**
	 * Zwraca atrybuty elementu, których przestrzeń nazw nie należy do podanych.
	 */
	public static List<Attr> getAttributes(Element element, String... namespaceURIs) {
		
		List<Attr> result = new ArrayList<Attr>();
		NamedNodeMap attributes = element.getAttributes();
		
		for (int i = 0; i < attributes.getLength(); i++) {
			
			Attr attr = (Attr)attributes.item(i);
			boolean found = false;
			
			for (String uri : namespaceURIs) {
				// StringUtils.equals treats two nulls as equal, so passing null excludes
				// attributes that have no namespace.
				if (StringUtils.equals(uri, attr.getNamespaceURI())) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				result.add(attr);
			}
		}
		
		return result;
	}

	/**
	 * Zwraca wszystkie bezpośrednie dzieci elementu.
	 * 
	 * @param element
	 *            element, którego dzieci wybieramy.
	 * @return lista elementów.
	 */
	public static List<Element> getChildElements(Element element) {
		List<Element> result = new ArrayList<Element>();

		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) node);
			}
		}

		return result;
	}

	/**
	 * Zwraca bezpośrednie dziecko elementu o podanej nazwie i przestrzeni
	 * nazw.<br>
	 * 
	 * @param element
	 *            element, którego dzieci wybieramy.
	 * @param namespaceURI
	 *            przestrzeń nazw szukanych elementów.
	 * @param localName
	 *            nazwa elementu szukanych elementów.
	 * @return element lub null
	 */
	public static Element getChildElement(Element element, String namespaceURI, String localName) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
					&& namespaceURI.equals(node.getNamespaceURI())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Zwraca wszystkie elementy podrzędne w podanym węźle.
	 * 
	 * @param root
	 *            rodzic dla wszystkich wybieranych elementów.
	 * @return lista elementów.
	 */
	public static List<Node> getAllChildNodes(Node root) {
		List<Node> result = new ArrayList<Node>();

		NodeList childNodes = root.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			result.add(childNodes.item(i));

			// Attributes follow their owning node and come before its descendants in the result.
			NamedNodeMap attrs = childNodes.item(i).getAttributes();
			if (null != attrs) {
				for (int j = 0; j < attrs.getLength(); j++) {
					result.add(attrs.item(j));
				}
			}
			result.addAll(getAllChildNodes(childNodes.item(i)));
		}

		return result;
	}

	/**
	 * Usuwa podrzędne węzły o podanych nazwie i przestrzeni nazw.
	 * 
	 * @param node
	 *            rodzic dla usuwanych elementów.
	 * @param namespaceURI
	 *            przestrzeń nazw usuwanych elementów.
	 * @param localName
	 *            nazwa usuwanych elementów.
	 */
	public static void removeNodes(Node node, String namespaceURI, String localName) {
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node childNode = nodes.item(i);

			String namespace = childNode.getNamespaceURI();
			String ln = childNode.getLocalName();

			if (StringUtils.equals(namespaceURI, namespace) && StringUtils.equals(localName, ln)) {
				// Only direct children are removed; deeper matches stay in place.
				node.removeChild(childNode);
				// lista dzieci jest aktualizowana na bieżąco, więc indeks się cofa
				i--;
			}
		}
	}

	/**
	 * Serializuje wybrany węzeł w formie deklaracji XML do wybranego strumienia
	 * wyjściowego.
	 * 
	 * @param root
	 *            węzeł XML
	 * @param out
	 *            strumień wyjściowy
	 * @param omitXMLDeclaration
	 *            jeśli <b>true</b> to zostanie pominięta deklaracja XML,
	 *            inaczej zostanie dołączona do wyjścia "<?xml
	 *            version="1.0"?>"
	 * @throws TransformerException
	 *             błąd serializacji
	 */
	public static void serializeNodeToStream(Node root, OutputStream out, boolean omitXMLDeclaration)
			throws TransformerException {
		if (null == root) {
			throw new IllegalArgumentException("node is null");
		}
		if (null == out) {
			throw new IllegalArgumentException("os is null");
		}
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		// BooleanUtils gives "yes" or "no", the values the OMIT_XML_DECLARATION key expects.
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(omitXMLDeclaration));
		
		if (root.getNodeType() == Node.DOCUMENT_NODE) {
			// Only a Document node keeps its declared encoding; other nodes use the transformer
			// default.
			String encoding = ((Document) root).getXmlEncoding();
			if (StringUtils.isNotBlank(encoding)) {
				trans.setOutputProperty(OutputKeys.ENCODING, encoding.toLowerCase());
			}
		}
		
		StreamResult streamResult = new StreamResult(out);
		DOMSource domSource = new DOMSource(root);
		trans.transform(domSource, streamResult);
	}

	/**
	 * Serializuje wybrany węzeł w formie deklaracji XML do wybranego strumienia
	 * wyjściowego. Domyślnie zostanie dołączona do wyjścia deklaracji XML
	 * "<?xml version="1.0"?>".
	 * 
	 * @param root
	 *            węzeł DOM XML
	 * @param out
	 *            strumień wyjściowy
	 * @throws TransformerException
	 *             błąd serializacji
	 */
	public static void serializeNodeToStream(Node root, OutputStream out) throws TransformerException {
		serializeNodeToStream(root, out, false);
	}

	/**
	 * Serializuje węzły dostarczone przy pomocy listy do ciągu znaków.
	 * 
	 * @param nodes
	 *            lista węzłów DOM XML
	 * @param out
	 *            strumień wyjściowy
	 * @throws TransformerException
	 *             błąd serializacji
	 */
	public static void serializeNodeListToStream(NodeList nodes, OutputStream out) throws TransformerException {
		try {
			// getBytes uses the platform charset, but this ASCII-only declaration has the same
			// bytes in UTF-8.
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
			for (int i = 0; i < nodes.getLength(); i++) {
				// Each node is written without its own declaration so only the single one above
				// appears.
				serializeNodeToStream(nodes.item(i), out, true);
			}
		} catch (IOException e) {
			throw new TransformerException(e.getMessage(), e);
		}
	}
}
