/*
 * Parses an XMLOPERATION element once into fields that are read on each request. The fields are
 * the ordered source list, the optional encoding, transform and template sources, and two
 * name-to-value maps. Through OperationDescriptor it also carries UI_URL and ERROR_URL.
 */
package org.daltetix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The XMLOPERATION element: XML_SOURCE children (the source URLs), GLOBAL_TAG (the root around
 * several sources), ENCODING, XSLT_SOURCE, TEMPLATE_SOURCE, and EXTRA_PARAM / EXTRA_ENV children
 * (NAME, VALUE) added to the parameters and environment of every request.
 */
public class XMLOperationDescriptor extends OperationDescriptor {

    private static final long serialVersionUID = -6386389005924434420L;

    private String[] xmlSources;
    private String globalTag;
    private String encoding;
    private String xsltSource;
    private String fmTemplateSource;
    private Map extraParam;
    private Map extraEnv;

    public XMLOperationDescriptor(Element e,String baseDir,ApplicationDescriptor theApplicationDescriptor)
            throws AbstractElementException {
        // Passing the tag name through gives this element the UI_URL and ERROR_URL handling of
        // OperationDescriptor.
        super(e,baseDir,"XMLOPERATION",theApplicationDescriptor);
        List list=getChildElements(e,"XML_SOURCE");
        // The array is sized to the number of XML_SOURCE children, so an element without any gives
        // an empty array, not null.
        xmlSources=new String[list.size()];
        for (int i=0;i<list.size();i++)
            xmlSources[i]=((Element)list.get(i)).getTextContent().trim();
        globalTag=getAttribute(e,"GLOBAL_TAG");
        encoding=getAttribute(e,"ENCODING");
        xsltSource=getAttribute(e,"XSLT_SOURCE");
        fmTemplateSource=getAttribute(e,"TEMPLATE_SOURCE");
        extraParam=readMap(e,"EXTRA_PARAM");
        extraEnv=readMap(e,"EXTRA_ENV");
    }

    /**
     * A HashMap does not keep document order, unlike the LinkedHashMap of FMOperationDescriptor.
     * When NAME is repeated, the last entry wins.
     */
    private static Map readMap(Element e,String tagName) {
        Map result=new HashMap();
        List list=getChildElements(e,tagName);
        for (int i=0;i<list.size();i++) {
            Element entry=(Element)list.get(i);
            result.put(entry.getAttribute("NAME"),entry.getAttribute("VALUE"));
        }
        return result;
    }

    /**
     * A copy: callers may change it for one request.
     */
    public String[] getXmlSources() {
        // Strings cannot be changed, so the shallow copy is enough to keep a caller's edits out of
        // the descriptor.
        return xmlSources.clone();
    }

    public String getGlobalTag() {
        return globalTag;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getXsltSource() {
        return xsltSource;
    }

    public String getFMTemplateSource() {
        return fmTemplateSource;
    }

    /**
     * Unlike getXmlSources, this returns the stored map itself, not a copy.
     */
    public Map getExtraParam() {
        return extraParam;
    }

    public Map getExtraEnv() {
        return extraEnv;
    }
}
