package org.obsaro.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    static final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    /**
     * Thrown when an element lacks an expected tag or value.
     */
    public static class Exception extends java.lang.Exception
    {
        Exception(String msg)
        {
            super(msg);
        }
    }

    /**
     * Inside this class "Exception" means XMLUtils.Exception, not java.lang.Exception.
     */
    public static Map toMap(Element docElement) throws Exception {
        Object m = _toValue(docElement);
        // An element without element children gives a non-Map value, and the result is then an
        // empty map.
        if (m == null || (!(m instanceof Map)))
            m = new HashMap(0);
        return (Map) m;
    }
    
    /**
     * Element children become entries keyed by tag name, and for repeated sibling names the last
     * one wins. An element with no element children returns its text.
     */
    static Object _toValue(Element docElement) throws Exception {
        NodeList children = getElementChildNodes(docElement);
        int count;
        if (children != null && ( (count = children.getLength()) > 0)) {
            Map m = new HashMap(count);
            for (int i=0; i < count; i++) {
                // The cast holds because only element nodes are listed.
                Element child = (Element) children.item(i);
                String key = child.getNodeName();
                Object value = _toValue(child);
                m.put(key, value);
            }
            return m;
        } else {
            return docElement.getTextContent();
        }
    }

    public static final NodeList getElementChildNodes(Node node) {
        return getChildNodes(node, Node.ELEMENT_NODE);
    }

    public static final NodeList getTextChildNodes(Node node) {
        return getChildNodes(node, Node.TEXT_NODE);
    }

    /**
     * Returns a snapshot, so later DOM changes are not reflected as they would be in a live
     * NodeList. item() out of range throws IndexOutOfBoundsException instead of returning null. A
     * null node gives an empty list.
     */
    public static NodeList getChildNodes(final Node node, final short nodeType) {
        if (node == null) {
            return new NodeList() {
                public int getLength() {
                    return 0;
                }
                public Node item(int i) {
                    return null;
                }
            };
        }

        NodeList children = node.getChildNodes();
        int count;
        if (children == null)
            count = 0;
        else
            count = children.getLength();

        final List matches = new ArrayList(count);
        for (int i=0;i<count;i++) {
            Node child = children.item(i);
            if (child.getNodeType() == nodeType) {
                matches.add(child);
            }
        }

        return new NodeList() {
            public int getLength() {
                return matches.size();
            }

            public Node item(int i) {
                return (Node) ( matches.get(i) );
            }
        };
    }

    public static String toDateString(Date date)
    {
        return DateUtils.toISO8601String(date);
    }

    /**
     * Returns the trimmed value of the first child of the first element with the given tag name.
     * @param tagName String
     * @return String
     */
    public static String getValueByTagName(Element docElement, String tagName) throws Exception
    {
        // getElementsByTagName searches all descendants in document order, so the first match may
        // be nested below a direct child.
        NodeList nodelistID = docElement.getElementsByTagName(tagName);

        // check that tag exists
        if(nodelistID.getLength() <= 0 )
        {
            throw new Exception("Missing " + tagName + " tag");
        }

        // now check that it has some data
        Element elementID = (Element)nodelistID.item(0);
        NodeList childnodesID = elementID.getChildNodes();

        if( childnodesID.getLength() <= 0 )
        {
            throw new Exception(tagName+" element is empty");
        }

        // Only the first child node is read, and its value is trimmed.
        String value =  childnodesID.item(0).getNodeValue();
        if (value == null)
        {
            throw new Exception(tagName+" element has no text");
        }
        return value.trim();
    }

    /**
     * Returns all elements with the given tag name.
     * @param tagName String
     * @return NodeList
     */
    public static NodeList getAllElementsByTagName(Element docElement, String tagName) throws Exception
    {
        // Never returns an empty list; it throws instead.
        NodeList nodelistID = docElement.getElementsByTagName(tagName);

        // check that tag exists
        if(nodelistID.getLength() <= 0 )
        {
            throw new Exception("Missing " + tagName + " tag");
        }

        return nodelistID;
    }

    public static String toBooleanString(boolean value)
    {
        return (value)?"Yes":"No";
    }

    /**
     * Formats an already parsed Element with added separators so that it might be easier to read.
     *
     * @param element the element to format
     */
    public static void separatize(Element element) {
        // first, merge adjacent text nodes
        element.normalize();

        NodeList nl = element.getChildNodes();
        for (int i = nl.getLength(); i-- > 0;) {
            Node n = nl.item(i);
            int typ = n.getNodeType();
            if (typ == Node.TEXT_NODE) {
                String str = n.getNodeValue();
                // Only a text node that is exactly one space is replaced. After normalize() that
                // node is the whole run between two siblings. Top-level gaps get two line
                // separators, deeper ones one.
                if (str.equals(" ")) {
                    n.setNodeValue(LINE_SEPARATOR + LINE_SEPARATOR);
                }
            } else if (typ == Node.ELEMENT_NODE) {
                _separatize((Element)n);
            }
        }
    }

    /**
     * Same replacement one level down with a single separator. No second normalize is needed
     * because the call in separatize already covered the whole subtree.
     */
    private static void _separatize(Element element) {
        NodeList nl = element.getChildNodes();
        for (int i = nl.getLength(); i-- > 0;) {
            Node n = nl.item(i);
            int typ = n.getNodeType();
            if (typ == Node.TEXT_NODE) {
                String str = n.getNodeValue();
                if (str.equals(" ")) {
                    n.setNodeValue(LINE_SEPARATOR);
                }
            } else if (typ == Node.ELEMENT_NODE) {
                _separatize((Element)n);
            }
        }
    }
}
