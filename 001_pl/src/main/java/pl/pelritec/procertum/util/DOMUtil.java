/*
 * Static helpers for W3C DOM trees. They search for elements by Id, name or namespace, build a
 * prefix-to-namespace map that backs the private PrefixNamespaceContext, remove child nodes,
 * serialize through either a JAXP Transformer or DOM Load and Save, canonicalize with the IAIK
 * Canonicalizer, and compare documents or elements. Most searches walk getChildNodes recursively,
 * depth first and in document order. canonizeNode and canonizeDocument first flatten the tree with
 * getAllChildNodes into the node list the canonicalizer consumes, and compareDocuments builds on
 * canonizeDocument. Apart from its logger the class holds no state and is used only through static
 * methods.
 */
package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public abstract class DOMUtil {
	/**
	 * Used only by compareElements, to trace each check and mismatch at debug level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DOMUtil.class);
	
	/**
	 * Collects the namespace of every element in the subtree, keyed by prefix, by recursing
	 * through element children. Namespaces that appear only on attributes, or in xmlns
	 * declarations not used by any element name, are not collected.
	 */
	public static HashMap<String, String> getNameSpaceMap(Element parent)
	{
		HashMap<String, String> namespaceMap = new HashMap<String, String>();
		
		if (null != parent.getNamespaceURI())
		{
			String prefix = parent.getPrefix();
			
			// An unprefixed element in a namespace is stored under the literal key
			// "DefaultPrefix", so PrefixNamespaceContext resolves the default namespace only
			// through that key.
			if (null == prefix)
			{
				prefix = "DefaultPrefix";
			}
			
			namespaceMap.put(prefix, parent.getNamespaceURI());
		}
					
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				// The child maps are merged after the parent's entry, so a prefix bound again
				// deeper or later in the tree wins. For example, with root a:x in urn:1 and child
				// a:y in urn:2, the result maps a to urn:2.
				namespaceMap.putAll(getNameSpaceMap((Element)children.item(i)));
			}
		}
		
		return namespaceMap;
	}
	
	public static HashMap<String, String> getNameSpaceMap(Document doc)
	{
		return getNameSpaceMap(doc.getDocumentElement());
	}
	
	/**
	 * Wraps the namespace map of the subtree in a NamespaceContext, so only prefixes actually used
	 * on element names in that subtree can be resolved.
	 */
	public static NamespaceContext getNamespaceContext(Element root)
	{
		NamespaceContext cnt = new PrefixNamespaceContext(getNameSpaceMap(root));
		
		return cnt;
	}
	
	public static NamespaceContext getNamespaceContext(Document doc)
	{
		NamespaceContext cnt = new PrefixNamespaceContext(getNameSpaceMap(doc));
		
		return cnt;
	}
	
	/**
	 * Searches only the descendants of parent, depth first in document order, and never tests
	 * parent itself. It returns the first element whose unqualified Id attribute equals id, or
	 * null if none does.
	 */
	public static Element getElementById(Element parent, String id)
	{		
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)children.item(i);
				
				// Only the no-namespace attribute named Id is considered. An Id attribute in some
				// namespace is ignored.
				if (element.hasAttributeNS(null, "Id"))
				{
					if (element.getAttributeNS(null, "Id").equals(id))
					{
						return element;
					}
				}
				
				// Recursing into an element before moving on to its next sibling keeps the search
				// in document order.
				Element child = getElementById(element, id);
				
				if (null != child)
				{
					return child;
				}
			}
		}
		
		return null;
	}
		
	public static Element getElementById(Document doc, String id)
	{
		return getElementById(doc.getDocumentElement(), id);
	}
	
	/**
	 * Each criterion left null is not checked. If parent passes every criterion it is returned
	 * alone and its subtree is not searched. Otherwise each element child is searched the same
	 * way, so a match nested inside another match is never returned.
	 */
	public static List<Element> getElement(Element parent, String namespace, String localName, String id)
	{
		Element element;
		List<Element> found = new ArrayList<Element>();
		Boolean accepted = true;
		
		// An element without a namespace passes this test whatever namespace is requested.
		if ((namespace != null) && (parent.getNamespaceURI() != null))
		{
			accepted = parent.getNamespaceURI().equals(namespace);
		}
			
		if ((localName != null) && (accepted))
		{
			// The qualified node name is compared, so "ds:Signature" matches the localName
			// "Signature" by its suffix. The prefix itself is not checked here.
			accepted
				= parent.getNodeName().equals(localName) || parent.getNodeName().endsWith(":"+localName);
		}
		
        if (id != null && accepted)
        {        	
        	// getAttribute looks the attribute up by its qualified name "Id", not by namespace.
        	accepted = parent.getAttribute("Id").equals(id);
        }
        
        if (accepted)
        {
        	element = (Element)parent;
    		found.add(element);
        }
        else
        {
            NodeList children = parent.getChildNodes();
    		
    		if (null != children)
    		{
    			for (int i = 0; i < children.getLength(); i++)
    			{
    				if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
    				{
    					List<Element> childFound = getElement((Element)children.item(i), namespace, localName, id);
    					
    					for (Iterator<Element> it = childFound.iterator(); it.hasNext(); )
    					{
    						found.add(it.next());
    					}
    				}
    			}
    		}
        }
		
		return found;
	}
	
	/**
	 * Only direct children are examined, matched by local name and namespace URI. A child with no
	 * namespace never matches, because the equals call against a null URI is false.
	 */
	public static List<Element> getChildElements(Element parent, 
			String namespaceURI, String localName)
	{
		List<Element> elements = new ArrayList<Element>();
		
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				if (localName.equals(child.getLocalName()) && 
						namespaceURI.equals(child.getNamespaceURI()))
				{
					elements.add((Element)child);
				}
			}
		}
		
		return elements;
	}
	
	
	/**
	 * Returns the attributes in NamedNodeMap order, skipping any whose namespace URI equals one of
	 * omittedNamespaces. StringUtils.equals treats two nulls as equal, so passing null skips
	 * attributes that have no namespace.
	 */
	public static List<Attr> getAttributes(Element parent, String... omittedNamespaces)
	{
		List<Attr> attributes = new ArrayList<Attr>();
		NamedNodeMap attrs = parent.getAttributes();
		
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attribute = (Attr) attrs.item(i);
			boolean isOmitted = false;
			
			for (String omitted : omittedNamespaces)
			{
				if (StringUtils.equals(omitted, attribute.getNamespaceURI()))
				{
					isOmitted = true;
					break;
				}
			}
			
			if (!isOmitted)
			{
				attributes.add(attribute);
			}
		}
		
		return attributes;
	}
	
	/**
	 * Returns the direct element children in document order. Text, comment and other non-element
	 * nodes are dropped.
	 */
	public static List<Element> getChildElements(Element parent)
	{
		List<Element> elements = new ArrayList<Element>();
		
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				elements.add((Element)child);
			}
		}
		
		return elements;
	}
	
	/**
	 * Returns the first direct child that would be kept by the filtering getChildElements, or null
	 * if there is none.
	 */
	public static Element getChildElement(Element parent, 
			String namespaceURI, String localName)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				if (localName.equals(child.getLocalName()) && 
						namespaceURI.equals(child.getNamespaceURI()))
				{
					return (Element)child;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Flattens the subtree in pre-order, listing each node, then its attributes, then its
	 * descendants. The starting node and its own attributes are left out. For a document holding
	 * <a x="1"><b/>t</a> the list is a, x, b, then the text node t.
	 */
	public static List<Node> getAllChildNodes(Node node)
	{
		List<Node> childNodes = new ArrayList<Node>();
		
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			childNodes.add(children.item(i));
			
			NamedNodeMap attributes = children.item(i).getAttributes();
			
			if (null != attributes)
			{
				for (int j = 0; j < attributes.getLength(); j++)
				{
					childNodes.add(attributes.item(j));
				}
			}
			
			childNodes.addAll(getAllChildNodes(children.item(i)));
        }
					
		return childNodes;
	}
	
	/**
	 * Removes direct children only. Because StringUtils.equals is null-safe, a null namespace or
	 * localName matches children whose value is null, and this includes text and comment nodes
	 * when both arguments are null.
	 */
	public static void removeNodes(Node parent, String namespace, String localName)
	{
		NodeList nodes = parent.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);

			String nodeNS = node.getNamespaceURI();
			String nodeLN = node.getLocalName();

			if (StringUtils.equals(namespace, nodeNS) && 
					StringUtils.equals(localName, nodeLN))
			{
				parent.removeChild(node);
				// The NodeList is live, so removing index i shifts the next sibling into i.
				// Stepping back makes the loop examine it. Without this, two adjacent matches at 0
				// and 1 would leave the second in place.
				i--;
			}
		}
	}
	
	/**
	 * Serializes through the DOM Level 3 Load and Save feature without an XML declaration. The
	 * encoding is taken from the declared encoding of a Document, lowercased. For other node
	 * types, or a document with no declared encoding, the serializer's default is used. The stream
	 * is left open.
	 */
	public static void serializeNodeToStreamLS(Node node, OutputStream os)
		throws ParserConfigurationException
	{	
	    DOMImplementationLS impl = (DOMImplementationLS) 
	    		(DOMImplementationLS) DocumentBuilderFactory
	    		.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
	    LSSerializer serializer = impl.createLSSerializer();
	    serializer.getDomConfig().setParameter("xml-declaration", false);

	    LSOutput output = impl.createLSOutput();
	    if (node.getNodeType() == Node.DOCUMENT_NODE)
	    {
		    String enc = ((Document)node).getXmlEncoding();

		    if (StringUtils.isNotBlank(enc))
		    {
		    	output.setEncoding(enc.toLowerCase());
		    }
	    }
	    
	    output.setByteStream(os);
	    
	    serializer.write(node, output);
	}
	
	/**
	 * Uses an identity Transformer. The verbose flag is passed straight into OMIT_XML_DECLARATION,
	 * so true drops the declaration and false writes it.
	 */
	public static void serializeNodeToStream(Node node, OutputStream os, boolean verbose)
		throws TransformerException
	{
		if (null == node)
		{
			throw new IllegalArgumentException("node is null");
		}
		
		if (null == os)
		{
			throw new IllegalArgumentException("os is null");
		}
		
	    Transformer trans  = TransformerFactory.newInstance().newTransformer();

	    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(verbose));

	    // Only a Document carries getXmlEncoding, so a declared encoding is copied only when
	    // serializing a whole document.
	    if (node.getNodeType() == Node.DOCUMENT_NODE)
	    {
		    String enc = ((Document)node).getXmlEncoding();
		    
		    if (StringUtils.isNotBlank(enc))
		    {
		    	trans.setOutputProperty(OutputKeys.ENCODING, enc.toLowerCase());
		    }
	    }
	    
	    StreamResult result = new StreamResult(os);
	    DOMSource source = new DOMSource(node);	    
	    trans.transform(source, result);
	}
	
	/**
	 * With verbose false, the XML declaration is written.
	 */
	public static void serializeNodeToStream(Node node, OutputStream os)
		throws TransformerException
	{
		serializeNodeToStream(node, os, false);
	}
	
	/**
	 * Writes one UTF-8 declaration and then appends each node with its own declaration omitted. An
	 * IOException from the header write is wrapped, so callers handle a single exception type.
	 */
	public static void serializeNodeListToStream(NodeList list, OutputStream os)
		throws TransformerException
	{
		try
		{
			os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes());
			
			for (int i = 0; i < list.getLength(); i++)
			{
				serializeNodeToStream(list.item(i), os, true);
			}
		}
		catch (IOException e)
		{
			throw new TransformerException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns a one-element list holding only the document element. Its descendants are not added
	 * separately.
	 */
	public static List<Node> getAllNodes(Document doc)
	{
		List<Node> toSign = new ArrayList<Node>();
		
		
		toSign.add(doc.getDocumentElement());
		
		return toSign;
	}
	
	/**
	 * Builds the node set the canonicalizer needs: the node, its attributes, then every descendant
	 * with its attributes from getAllChildNodes. It then streams the canonical bytes into a
	 * buffer.
	 */
	public static byte[] canonizeNode(Node node, String c14nID)
		throws IOException
	{
		List<Node> inputNode = new ArrayList<Node>();
		inputNode.add(node);
		
		NamedNodeMap attrs = node.getAttributes();
		if (null != attrs)
		{
			for (int i = 0; i < attrs.getLength(); i++)
			{
				inputNode.add(attrs.item(i));
			}
		}
		inputNode.addAll(getAllChildNodes(node));
		
		Canonicalizer c14n;
		
		// Four algorithm URIs are supported. The second constructor flag is true for the
		// WithComments variants and the third is true for the xml-exc-c14n variants. Any other URI
		// throws IllegalArgumentException.
		if (c14nID.equals("http://www.w3.org/2001/10/xml-exc-c14n#"))
		{
			c14n = new Canonicalizer(inputNode.iterator(),
					false, true, null);
		}
		else if (c14nID.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"))
		{
			c14n = new Canonicalizer(inputNode.iterator(),
					true, true, null);
		}
		else if (c14nID.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
		{
			c14n = new Canonicalizer(inputNode.iterator(), 
					false, false, null);
		}
		else if (c14nID.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))
		{
			c14n = new Canonicalizer(inputNode.iterator(), 
					true, false, null);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported canonicalization method: " + c14nID);
		}
		
		byte[] buff = null;
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		// processNextNode returns the output in chunks and returns null once the node set is
		// exhausted.
		while (null != (buff = c14n.processNextNode()))
		{
			bout.write(buff);
		}
		
		// Closing this in-memory stream leaves its buffer intact, so toByteArray afterwards still
		// returns all the written bytes.
		IOUtils.closeQuietly(bout);
		return bout.toByteArray();
	}

	/**
	 * Defaults to inclusive canonicalization with comments.
	 */
	public static byte[] canonizeNode(Node node)
		throws IOException
	{
		return canonizeNode(node, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * Parses the stream with the IAIK DOMUtils parser, then canonicalizes the resulting Document.
	 */
	public static byte[] canonizeDocument(InputStream stream, String algorithm)
		throws IOException, ParserConfigurationException, SAXException
	{
		Document doc = DOMUtils.parse(stream);
	
		return canonizeDocument(doc, algorithm);
	}
	
	public static byte[] canonizeDocument(InputStream stream)
		throws IOException, ParserConfigurationException, SAXException
	{
		return canonizeDocument(stream, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * Takes its node set from getAllChildNodes(doc). The Document node itself is excluded, but
	 * every top-level child, such as the root element, comments and processing instructions, is
	 * included with all descendants and attributes. The URI mapping is the same as in
	 * canonizeNode.
	 */
	public static byte[] canonizeDocument(Document doc, String algorithm)
		throws IOException
	{
		
		
		List<Node> nodes = getAllChildNodes(doc);
		byte[] buff = null;
		Canonicalizer c14n;

		if (algorithm.equals("http://www.w3.org/2001/10/xml-exc-c14n#"))
		{
			c14n = new Canonicalizer(nodes.iterator(), false, true, null);
		}
		else if (algorithm.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"))
		{
			c14n = new Canonicalizer(nodes.iterator(), true, true, null);
		}
		else if (algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
		{
			c14n = new Canonicalizer(nodes.iterator(), false, false, null);
		}
		else if (algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))
		{
			c14n = new Canonicalizer(nodes.iterator(), true, false, null);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported canonicalization method: " + algorithm);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while (null != (buff = c14n.processNextNode()))
		{
			bos.write(buff);
		}
		
		bos.close();
		
		return bos.toByteArray();
	}
	
	public static byte[] canonizeDocument(Document doc)
		throws IOException
	{
		return canonizeDocument(doc, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
	}
	
	/**
	 * With canonicalize set, both documents are canonicalized inclusively with comments and their
	 * bytes compared. Otherwise each is serialized by IAIK DOMUtils and compared byte for byte, so
	 * any difference in the serialized form counts.
	 */
	public static boolean compareDocuments(Document doc1, Document doc2, boolean canonicalize)
		throws TransformerException, IOException
	{
		if (canonicalize)
		{
			byte[] can1 = canonizeDocument(doc1);
			byte[] can2 = canonizeDocument(doc2);
		
			return Arrays.equals(can1, can2);
		}
		else
		{
			ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
			DOMUtils.serialize(doc1, bos1);
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			DOMUtils.serialize(doc2, bos2);
			
			return Arrays.equals(bos1.toByteArray(), bos2.toByteArray());
		}
	}

	/**
	 * Parses both streams and then delegates to the Document comparison.
	 */
	public static boolean compareDocuments(InputStream is1, InputStream is2, boolean canonicalize)
		throws SAXException, ParserConfigurationException, TransformerException, IOException
	{
		Document doc1 = DOMUtils.parse(is1);
		Document doc2 = DOMUtils.parse(is2);
		
		return compareDocuments(doc1, doc2, canonicalize);
	}
	
	/**
	 * Checks, in order, the namespace, the local name, the full text content, and the attributes
	 * other than xmlns declarations. Text content concatenates all descendant text, so child
	 * elements are compared only through their text and not their structure or attributes.
	 */
	public static boolean compareElements(Element element1, Element element2)
	{
		logger.debug("Porównywanie elementów DOM.");
		
		if (!StringUtils.equals(element1.getNamespaceURI(), element2.getNamespaceURI()))
		{
			logger.debug("Niezgodne przestrzenie nazw: {}, {}", new Object[]{element1.getNamespaceURI(), element2.getNamespaceURI()});
			return false;
		}
		
		if (!StringUtils.equals(element1.getLocalName(), element2.getLocalName()))
		{
			logger.debug("Niezgodne nazwy: {}, {}", new Object[]{element1.getLocalName(), element2.getLocalName()});
			return false;
		}
		
		if (!StringUtils.equals(element1.getTextContent(), element2.getTextContent()))
		{
			logger.debug("Niezgodne wartości elementów: {}, {}", new Object[]{element1.getTextContent(), element2.getTextContent()});
			return false;
		}
		
		logger.debug("Pobieranie atrybutów");
		// Namespace declarations are excluded, so elements that declare different prefixes but
		// otherwise agree can still match.
		List<Attr> attributes1 = getAttributes(element1, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		List<Attr> attributes2 = getAttributes(element2, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
		logger.debug("Pobrano: {} i {} atrybutów", new Object[]{attributes1.size(), attributes2.size()});
		
		if (attributes1.size() != attributes2.size())
		{
			logger.debug("Niezgodne ilości atrybutów");
			return false;
		}
		
		// Attributes are paired by index. The result therefore depends on both NamedNodeMaps
		// listing matching attributes in the same order.
		for (int i = 0; i < attributes1.size(); i++)
		{
			Node attr1 = attributes1.get(i);
			Node attr2 = attributes2.get(i);
			
			logger.debug("Porównywanie atrybutów: {}, {}", new Object[]{
					attr1.getNodeName() + "=" + attr1.getNodeValue(),
					attr2.getNodeName() + "=" + attr2.getNodeValue()});
			
			// The node name is the qualified name, so the same attribute under a different prefix
			// counts as a mismatch.
			if (!StringUtils.equals(attr1.getNodeName(), attr2.getNodeName()))
			{
				logger.debug("Niezgodne nazwy atrybutów: {}, {}", new Object[]{
						attr1.getNodeName(), attr2.getNodeName()});
				
				return false;
			}
			
			if (!StringUtils.equals(attr1.getNodeValue(), attr2.getNodeValue()))
			{
				logger.debug("Niezgodne wartości atrybutów: {}, {}", new Object[]{
						attr1.getNodeValue(), attr2.getNodeValue()});
				
				return false;
			}
		}
		
		
		return true;
	}
	
	/**
	 * Serializes to a string through Load and Save, with an XML declaration and pretty printing
	 * switched on.
	 */
	public static String serializeNodeToStringLS(Node node)
		throws ParserConfigurationException
	{
	    DOMImplementationLS impl = (DOMImplementationLS) 
	    		(DOMImplementationLS) DocumentBuilderFactory
	    		.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
	    LSSerializer lsSerializer = impl.createLSSerializer();
	    lsSerializer.getDomConfig().setParameter("xml-declaration", true);
	    lsSerializer.getDomConfig().setParameter("format-pretty-print", true);
	    String ret = lsSerializer.writeToString(node);
	    
	    return ret;
	}
	
	/**
	 * Uses an identity Transformer with indentation on. The declaration is omitted unless
	 * xmlDeklaration is true.
	 */
	public static String serializeNodeToString(Node node, boolean xmlDeklaration)
		throws ParserConfigurationException, TransformerException
	{
		TransformerFactory tfactory = TransformerFactory.newInstance();
        Transformer serializer;
		
		serializer = tfactory.newTransformer();
		
        serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
				BooleanUtils.toStringYesNo(!xmlDeklaration));
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");

        StringWriter sw = new StringWriter();
        StreamResult res = new StreamResult(sw);
        DOMSource dom = new DOMSource(node);
        serializer.transform(dom, res);
        return sw.toString();
	}
	
	/**
	 * Produces indented output without an XML declaration.
	 */
	public static String serializeNodeToString(Node node)
		throws ParserConfigurationException, TransformerException
	{
		return serializeNodeToString(node, false);		
	}

	/**
	 * Looks only at direct children. Deeper elements do not count.
	 */
	public static boolean hasElementNodes(Node parent)
	{
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static Document parse(File source)
		throws FileNotFoundException, IOException, SAXException, ParserConfigurationException
	{		
		return DOMUtils.parse(new FileInputStream(source));
	}
	
	/**
	 * The string is treated as a file path and opened with FileInputStream, not parsed as XML
	 * text.
	 */
	public static Document parse(String source)
		throws FileNotFoundException, IOException, SAXException, ParserConfigurationException
	{
		return DOMUtils.parse(new FileInputStream(source));
	}
	
	/**
	 * Tests start itself and then each ancestor, stopping after the Document, whose parent is
	 * null. Under DOM an Attr has no parent node, so for an attribute start only the attribute
	 * itself is tested, and that test never matches.
	 */
	public static boolean isContainedInElementNS(Node start, String namespaceURI,
			String localName)
	{
		Node node = start;
		
		do
		{
			if (Node.ELEMENT_NODE == node.getNodeType())
			{
				Element elem = (Element) node;
				
				if (StringUtils.equals(namespaceURI, elem.getNamespaceURI()) && StringUtils.equals(localName, elem.getLocalName()))
				{
					return true;
				}
			}
			
			node = node.getParentNode();
		}
		while (null != node);
		
		return false;		
	}
	
	
	/**
	 * A NamespaceContext over a prefix-to-URI map from getNameSpaceMap. The xml and xmlns prefixes
	 * are answered from XMLConstants and never from the map.
	 */
	private static class PrefixNamespaceContext implements NamespaceContext
	{
		/**
		 * Holds the map that was passed in rather than a copy, so later changes to that map are
		 * visible here.
		 */
		private HashMap<String, String> prefixToUri;
		
		
		public PrefixNamespaceContext(HashMap<String, String> map)
		{
			prefixToUri = map;
		}
		
		public String getNamespaceURI(String prefix)
		{
	        if (null == prefix)
	        {
	            throw new IllegalArgumentException("Parameter prefix is null");
	        }
	        else if ("".equals(prefix))
	        {
	            // The empty prefix resolves to no namespace. It is not looked up under
	            // "DefaultPrefix".
	            return "";
	        }
	        else if (XMLConstants.XML_NS_PREFIX.equals(prefix))
	        {
	            return XMLConstants.XML_NS_URI;
	        }
	        else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
	        {
	            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
	        }
	        
	        // A prefix missing from the map resolves to the empty no-namespace URI rather than
	        // null.
	        String result = this.prefixToUri.get(prefix);
	        
	        if (null == result)
	        {
	            return "";
	        }
	        else
	        {
	            return result;
	        }
		}

		/**
		 * Returns the first key in HashMap iteration order that maps to the URI, or null if none
		 * does. When several prefixes share one URI, which of them is returned is not fixed by
		 * insertion order.
		 */
		public String getPrefix(String namespaceURI)
		{
	        if (null == namespaceURI)
	        {
	            throw new IllegalArgumentException("Parameter namespaceURI is null");
	        }
	        else if (XMLConstants.XML_NS_URI.equals(namespaceURI))
	        {
	            return XMLConstants.XML_NS_PREFIX;
	        }
	        else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
	        {
	            return XMLConstants.XMLNS_ATTRIBUTE;
	        }
	        
	        
	        String result = null;
	        for (String key: this.prefixToUri.keySet())
	        {
	            if (namespaceURI.equals(this.prefixToUri.get(key)))
	            {
	                result = key;
	                break;
	            }
	        }
	        
	        if (null == result)
	        {
	            return null;
	        }
	        else
	        {
	            return result;
	        }
		}

		/**
		 * Collects every prefix bound to the URI. The list is empty when none is.
		 */
		public Iterator<String> getPrefixes(String namespaceURI)
		{
	        List<String> collection = new ArrayList<String>();
	        if (null == namespaceURI)
	        {
	            throw new IllegalArgumentException("Parameter namespaceURI is null");
	        }
	        if (XMLConstants.XML_NS_URI.equals(namespaceURI))
	        {
	            collection.add(XMLConstants.XML_NS_PREFIX);
	        }
	        else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
	        {
	            collection.add(XMLConstants.XMLNS_ATTRIBUTE);
	        }
	        else 
	        {
	            for (String key: this.prefixToUri.keySet())
	            {
	                if (namespaceURI.equals(this.prefixToUri.get(key)))
	                {
	                    collection.add(key);
	                }
	            }
	        }
	        
	        return collection.iterator();
		}
		
	}
}
