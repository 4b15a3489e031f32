package org.daltetix;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The FMOPERATION element: TEMPLATE_SOURCE, the FreeMarker template, and DATA_SOURCE children
 * (NAME, the source URL as text) whose objects fill the template's model under their names.
 */
public class FMOperationDescriptor extends BasicOperationDescriptor {

    private static final long serialVersionUID = -1167640395290373404L;

    private String templateSource;
    private Map dataSources=new LinkedHashMap();

    public FMOperationDescriptor(Element e,String baseDir,ApplicationDescriptor theApplicationDescriptor)
            throws AbstractElementException {
        super(e,baseDir,"FMOPERATION",theApplicationDescriptor);
        templateSource=getAttribute(e,"TEMPLATE_SOURCE");
        List list=getChildElements(e,"DATA_SOURCE");
        for (int i=0;i<list.size();i++) {
            Element source=(Element)list.get(i);
            dataSources.put(source.getAttribute("NAME"),source.getTextContent().trim());
        }
    }

    public String getTemplateSource() {
        return templateSource;
    }

    /**
     * Name to source URL, in document order.
     */
    public Map getDataSources() {
        return dataSources;
    }
}
