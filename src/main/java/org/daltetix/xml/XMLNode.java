/*
 * Builds a small in-memory XML tree and renders it as text. Each node keeps a name, optional text,
 * attributes in insertion order and child nodes in order, and the attribute map and child list are
 * created only on first use. The addAttribute overloads turn values into strings with
 * DefaultXMLSource.printXML and store them through addNormalisedAttribute. Add and set methods
 * return the node so calls can be chained. toStringBuilder walks the tree recursively to produce
 * markup, and clear tears it down recursively.
 */
package org.daltetix.xml;

import java.sql.Clob;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class XMLNode {

	private String nodeName = null;

	private String nodeContent = null;

	/**
	 * Null until the first child is added and reset to null by clear, so a non-null list always
	 * holds at least one child.
	 */
	private List nodeElements = null;

	private Map nodeAttributes = null;

	public XMLNode(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * This method empties the contents of nodeContent,
	 * the attributes and elements, clearing child
	 * elements recursively.
	 */
	public void clear() {
		// The name is kept; afterwards isEmpty returns true, and since children are held by
		// reference, any other parent that shares a child sees it cleared too.
		nodeContent = null;
		if(nodeAttributes != null) {
			nodeAttributes.clear();
			nodeAttributes = null;
		}
		if(nodeElements != null) {
			Iterator iter = nodeElements.iterator();
			while (iter.hasNext()) {
				XMLNode element = (XMLNode) iter.next();
				element.clear();
			}
			nodeElements.clear();
			nodeElements = null;
		}
	}

	public XMLNode(String nodeName, String nodeContent) {
		this.nodeName = nodeName;
		this.nodeContent = nodeContent;
	}

	public XMLNode(String nodeName, XMLNode childNode) {
		this(nodeName);
		nodeElements = new LinkedList();
		nodeElements.add(childNode);
	}

	public boolean isEmpty() {
		// Only the name survives in an empty node; content "" counts as present, so such a node is
		// not empty.
		if(nodeAttributes == null && nodeElements == null && nodeContent == null) {
			return true;
		}
		else {
			return false;
		}
	}

	public String getNodeName() {
		return nodeName;
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean prettyPrint) {
		if (prettyPrint) {
			return toStringBuilder().toString();
		} else {
			return toStringBuilder().toString();
		}
	}

	/**
	 * Attribute values and content are appended exactly as stored, so any escaping must already
	 * have happened when they were set. Example: node "a" with attribute x="1" renders as <a x="1"
	 * />, and with content "t" as <a x="1">t</a>; content always comes before children.
	 */
	public StringBuilder toStringBuilder() {
		Iterator iter;
		StringBuilder theSB = new StringBuilder();
		theSB.append("<");
		theSB.append(getNodeName());
		if (nodeAttributes != null) {
			iter = nodeAttributes.keySet().iterator();
			while (iter.hasNext()) {
				String attrName = (String) iter.next();
				theSB.append(" ");
				theSB.append(attrName);
				theSB.append("=\"");
				theSB.append(nodeAttributes.get(attrName));
				theSB.append("\"");
			}
		}
		// Only a node with neither content nor children self-closes; empty-string content still
		// produces an opening and closing tag.
		if (nodeElements == null && nodeContent == null) {
			theSB.append(" />");
		} else {
			theSB.append(">");
			if (nodeContent != null) {
				theSB.append(nodeContent);
			}
			if (nodeElements != null) {
				iter = nodeElements.iterator();
				XMLNode element = null;
				while (iter.hasNext()) {
					element = (XMLNode) iter.next();
					theSB.append(element.toStringBuilder());
				}
			}
			theSB.append("</");
			theSB.append(getNodeName());
			theSB.append(">");
		}
		return theSB;
	}

	/**
	 * Each overload only selects the matching printXML variant; reusing a name replaces the
	 * earlier value but keeps its original position in the LinkedHashMap.
	 */
	public XMLNode addAttribute(String name, boolean toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, int toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, int toPrint, NumberFormat theNF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint,
				theNF));
	}

	public XMLNode addAttribute(String name, long toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, long toPrint, NumberFormat theNF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint,
				theNF));
	}

	public XMLNode addAttribute(String name, byte toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, short toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, short toPrint, NumberFormat theNF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint,
				theNF));
	}

	public XMLNode addAttribute(String name, double toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, double toPrint, NumberFormat theNF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint,
				theNF));
	}

	public XMLNode addAttribute(String name, float toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, float toPrint, NumberFormat theNF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint,
				theNF));
	}

	public XMLNode addAttribute(String name, char toPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(toPrint));
	}

	public XMLNode addAttribute(String name, Object objectToPrint) {
		return addNormalisedAttribute(name, DefaultXMLSource
				.printXML(objectToPrint));
	}

	public XMLNode addAttribute(String name, Date objectToPrint,
			SimpleDateFormat theDF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(
				objectToPrint, theDF));
	}

	public XMLNode addAttribute(String name, java.sql.Date objectToPrint,
			SimpleDateFormat theDF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(
				objectToPrint, theDF));
	}

	public XMLNode addAttribute(String name, Timestamp objectToPrint,
			SimpleDateFormat theDF) {
		return addNormalisedAttribute(name, DefaultXMLSource.printXML(
				objectToPrint, theDF));
	}

	/**
	 * printXMLClob has already escaped the text, so it is added as it is.
	 */
	public XMLNode addElement(String name, Clob objectToPrint) {
		return addElement(name, DefaultXMLSource.printXMLClob(objectToPrint), false);
	}

	public XMLNode addElement(String name, Clob objectToPrint,  String nullString,
			boolean keepNewLines) {
		return addElement(name, DefaultXMLSource.printXMLClob(objectToPrint,nullString,keepNewLines), false);
	}

	public XMLNode addAttribute(String name, Object objectToPrint,
			String nullString) {
		return addNormalisedAttribute(name, DefaultXMLSource
				.printXML(objectToPrint, nullString));
	}

	/**
	 * The value is stored unchanged, so callers pass text already fit for an attribute; a null
	 * value renders as null.
	 */
	public XMLNode addNormalisedAttribute(String name, String value) {
		if(nodeAttributes == null) {
			nodeAttributes = new LinkedHashMap();
		}
		nodeAttributes.put(name, value);
		return this;
	}

	public XMLNode setContent(String theContent) {
		return setContent(theContent, true);
	}

	/**
	 * With normalise true the text goes through printXML, otherwise it is stored raw and printed
	 * verbatim; each call replaces any earlier content.
	 */
	public XMLNode setContent(String theContent, boolean normalise) {
		if(normalise) {
			nodeContent = DefaultXMLSource.printXML(theContent);
		}
		else {
			nodeContent = theContent;
		}
		return this;
	}

	public XMLNode setContent(Clob theContent, boolean normalise) {
		if(normalise) {
			nodeContent = DefaultXMLSource.printXMLClob(theContent);
		}
		else {
			nodeContent = DefaultXMLSource.printClob(theContent,"");
		}
		return this;
	}

	public XMLNode setContent(Clob theContent) {
		return setContent(theContent,true);
	}

	/**
	 * The child is stored by reference, so later changes to it show up in this node's output, and
	 * adding it twice prints it twice.
	 */
	public XMLNode addElement(XMLNode theElement) {
		if(nodeElements == null) {
			nodeElements = new LinkedList();
		}
		nodeElements.add(theElement);
		return this;
	}

	public XMLNode addElement(String name,String content, boolean normalise) {
		XMLNode elementXMLNode = new XMLNode(name);
		elementXMLNode.setContent(content,normalise);
		return addElement(elementXMLNode);
	}

	public XMLNode addElement(String name,String content) {
		return addElement(name,content,true);
	}

	public Iterator elements() {
		// An empty iterator is returned when there are no children, so callers need no null check;
		// otherwise the iterator runs over the live list.
		if(nodeElements != null) {
			return nodeElements.iterator();
		}
		else {
			return new LinkedList().iterator();
		}
	}
}
