/*
 * Parses an XML stream into a DOM, walks its nodes and returns the URIs named by xml-stylesheet
 * processing instructions whose type is text/xsl. Results go into a HashSet, so duplicate hrefs
 * collapse and their order is not kept.
 */
package pl.pelritec.swing;

import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

public class DOMUtils
{
    public static Set<URI> getXMLStyleSheetURLs(InputStream xml) throws IOException, SAXException,
            ParserConfigurationException, URISyntaxException
    {
        Document doc = iaik.xml.crypto.utils.DOMUtils.parse(xml);
        Traverser t = new Traverser(doc, false, false);

        Set<URI> uris = new HashSet<URI>();

        while (t.hasNext())
        {
            Node n = (Node) t.next();

            if (n.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)
                continue;

            ProcessingInstruction pi = (ProcessingInstruction) n;
            String target = pi.getTarget();

            if (target.equals("xml-stylesheet"))
            {
                String data = pi.getData();

                String href = null;
                String type = null;

                // The lazy group stops at the first closing double quote; the attribute name
                // matches in any case, but the value must equal text/xsl exactly. Example:
                // type="text/xsl" href="a.xsl" yields a.xsl.
                Pattern p = Pattern.compile("type=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(data);
                if (m.find())
                    type = m.group(1);

                if ("text/xsl".equals(type))
                {
                    p = Pattern.compile("href=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(data);
                    if (m.find())
                    {
                        href = m.group(1);
                    }
                }

                // only XSL stylesheets with an href are collected
                if (href != null)
                {
                    // The href is kept as written, relative or absolute; a malformed value throws
                    // URISyntaxException and ends the whole call.
                    URI uri = new URI(href);
                    uris.add(uri);
                }
            }
        }

        return uris;

    }

}
