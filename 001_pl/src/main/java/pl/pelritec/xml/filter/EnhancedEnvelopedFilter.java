package pl.pelritec.xml.filter;

import iaik.xml.filter.impl.dsig.FilterIterator;
import iaik.xml.filter.impl.dsig.SkipException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * EnhancedEnvelopedFilter jest opakowanie dla standardowego z IAIK filtra i tylko niektóre rzeczy są generyczne
 *
 */
public class EnhancedEnvelopedFilter extends FilterIterator
{
	/**
	 * Records nodes already passed, so their descendants can be passed without walking up the tree
	 * again. Skipped nodes are never added, and the set keeps growing for the life of the filter.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(EnhancedEnvelopedFilter.class);


	private Set<Node> processedNodes = new HashSet<Node>();
	
	private String signatureId;
	
	/**
	 * Konstruktor
	 * @param dataSet iterator filtrowanych węzłów
	 * @param __sigId wartość atrybutu Id usuwanego elementu &lt;ds:Signature&gt;; pusta oznacza dowolny
	 */
	public EnhancedEnvelopedFilter(Iterator dataSet, String __sigId)
	{
		super(dataSet);
		this.signatureId = __sigId;
	}

	/**
	 * Pomija węzły DOM należące do usuwanej sygnatury; pozostałe obiekty przepuszcza
	 */
	@Override
	protected boolean skip(Object obj) throws SkipException
	{
		if (obj instanceof Node)
		{
			return skip((Node)obj);
		}
		return false;
	}
	
	/**
	 * Czy dany wezeł ma zostać usunięty
	 * @param __node
	 * @return true, jeżeli węzeł należy do usuwanego elementu &lt;ds:Signature&gt;
	 */
	private boolean skip(Node __node) 
	{
		// A ds:Signature element itself is skipped when signatureId is blank or matches its Id.
		if ("http://www.w3.org/2000/09/xmldsig#".equals(__node.getNamespaceURI())
			&& "Signature".equals(__node.getLocalName())
			&& (StringUtils.isBlank(signatureId)
				|| (__node instanceof Element && signatureId.equals(((Element)__node).getAttribute("Id"))))
			)
		{
			return true;
		}
		
		// to, żeby nie sprawdzać za każdym razem każdego elementu drzewa
		// zachowuję wcześniej wyfiltrowaną listę elementów których to
		// nie zawiera <ds:Signature> (czyli element dokumentu)
		// i dzięki temu nie sprawdzam całych poddrzew, jeżeli ich 
		// gałąź-rodzic jest już wcześniej zmapowany
		Element p = getParentElement(__node);
		// If the nearest parent element was already passed, no enclosing signature is being
		// removed, so this node passes too.
		if (processedNodes.contains(p))
		{
			processedNodes.add(__node);
			return false;
		}
		
		
		// idz w górę łańcucha i sprawdź
		while (p != null)
		{
			if ("http://www.w3.org/2000/09/xmldsig#".equals(p.getNamespaceURI())
				&& "Signature".equals(p.getLocalName())
				)
			{
				// A null or blank signatureId means any enclosing ds:Signature removes the node.
				if (!StringUtils.isNotBlank(signatureId))
				{ // nie mam jak sprawdzić, który to nasz element
					return true;
				}
				String v = p.getAttribute("Id");
				// A signature with a different Id does not end the walk; outer ancestors are still
				// checked.
				if (this.signatureId.equals(v))
				{
					return true;
				}
			}
			p = getParentElement(p);
		}
	
		processedNodes.add(__node);
		
		return false;
	}

	
	private Element getParentElement(Node __node)
	{
		// An attribute has no parent node in DOM, so its owner element is used instead.
		if (Node.ATTRIBUTE_NODE == __node.getNodeType())
		{
			return ((Attr)__node).getOwnerElement();
		}
		
		Node p = __node.getParentNode();
		if (p == null)
		{ // koniec listy, bo nie ma rodzica
			return null;
		}
		else if (Node.ELEMENT_NODE == p.getNodeType())
		{
			return (Element)p;
		}
		
		// A Document or other non-element parent ends the walk up the tree.
		return null;
	}
	
	
}
