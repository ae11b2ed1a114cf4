package org.obsaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A map read from and saved to an XML document. Each child of the root
 * element is an entry under its tag name: an element with children is a
 * nested map, a tag repeated among its siblings is a List, and any other
 * element is its trimmed text.
 */
public class ElementMap extends FilterMap
{
    public ElementMap()
    {
        // LinkedHashMap keeps document order, so save writes entries in the order load read them.
        super(new LinkedHashMap());
    }

    public ElementMap(InputStream in) throws SAXException, IOException
    {
        this();
        load(in);
    }

    /**
     * Adds the entries of the document to this map and takes its root name
     */
    public void load(InputStream in) throws SAXException, IOException
    {
        // load adds to the existing entries. A key already present turns into a List, so loading
        // twice doubles values.
        Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (ParserConfigurationException x)
        {
            // A parser configuration failure is reported as a SAXException.
            throw new SAXException(x);
        }
        // The root name is kept so that save writes the same root back.
        m_name = root.getTagName();
        toMap(root, this);
    }

    static Map toMap(Element element, Map map)
    {
        NodeList children = XMLUtils.getElementChildNodes(element);
        for (int i = 0; i < children.getLength(); i++)
        {
            Element child = (Element)children.item(i);
            String key = child.getTagName();
            // An element with element children becomes a map, and its own text between them is
            // dropped. An empty element gives "".
            Object value = (XMLUtils.getElementChildNodes(child).getLength() > 0)
                ? toMap(child, new LinkedHashMap())
                : child.getTextContent().trim();

            // The first occurrence is stored plain, the second turns both into a List, and later
            // ones append. For example, <a>1</a><a>2</a><a>3</a> gives a=[1, 2, 3].
            Object old = map.get(key);
            if (old instanceof List)
            {
                ((List)old).add(value);
            }
            else if (old != null)
            {
                List list = new ArrayList();
                list.add(old);
                list.add(value);
                map.put(key, list);
            }
            else
            {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Writes this map as a document in the shape that load reads
     */
    public void save(OutputStream out) throws IOException
    {
        // The encoding must match the UTF-8 declaration written next.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(writer, m_name, this, "");
        // The writer is flushed but not closed, so the caller still owns the stream.
        writer.flush();
    }

    static void write(Writer writer, String name, Object value, String indent) throws IOException
    {
        // A List is written as repeated siblings with the same name, which load reads back as a
        // List. A one-element List reads back as a plain value.
        if (value instanceof List)
        {
            for (Iterator i = ((List)value).iterator(); i.hasNext();)
            {
                write(writer, name, i.next(), indent);
            }
            return;
        }

        writer.write(indent + "<" + name + ">");
        if (value instanceof Map)
        {
            writer.write("\n");
            for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                write(writer, entry.getKey().toString(), entry.getValue(), indent + "  ");
            }
            // Indents the closing tag of a nested map to line up with its opening tag.
            writer.write(indent);
        }
        else if (value != null)
        {
            // & is escaped first so that the &lt; and &gt; just added are not escaped again. A
            // null value writes an empty element, which load reads back as "".
            writer.write(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        writer.write("</" + name + ">\n");
    }

    /**
     * This is the root name used by save when nothing was loaded.
     */
    String m_name = "map";
}
