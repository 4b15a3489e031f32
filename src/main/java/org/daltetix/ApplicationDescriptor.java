/*
 * Reads one WAD element into a descriptor that holds the application's settings and the
 * descriptors of its parts. The constructor reads the attributes first. It then takes the first
 * SECURITY and LIFECYCLE children, or empty descriptors when they are absent. Finally it walks
 * every child element once, storing connection pools by NAME and indexing each operation
 * descriptor by suffix and by prefix. Each operation descriptor is given this object, so its
 * language and country getters can fall back to the WAD's values. After construction the getters
 * return the stored values and maps.
 */
package org.daltetix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltetix.util.db.DBPoolDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WAD element: one application with its operations (XMLOPERATION, OPERATION, FMOPERATION),
 * connection pools (DBPOOL), SECURITY and LIFECYCLE, and the attributes NAME, INIT_MODE,
 * DEFAULT_LANGUAGE, DEFAULT_COUNTRY, DEFAULT_ENCODING, DEFAULT_PREFFIX, CUT_PREFFIX,
 * XSLT_NO_CACHE, XSLT_CACHE_SIZE, XML_ALLOW_SHOW, FM_TEMPLATES_DIR, NO_OP_URL,
 * WAD_ON_ERROR_URL and WAD_DISABLED_URL.
 */
public class ApplicationDescriptor implements Serializable {

    private static final long serialVersionUID = -8850366186385046546L;

    private String name;
    private Application.InitMode initMode;
    private String defaultLanguage;
    private String defaultCountry;
    private String defaultEncoding;
    private String defaultPreffix;
    private String cutPreffix;
    private boolean styleSheetCacheDisabled;
    private Integer xsltCacheSize;
    private boolean xmlShowEnabled;
    private String fmTemplatesDir;
    private String noOpURL;
    private String wadOnErrorURL;
    private String wadDisabledURL;
    private SecurityDescriptor theSecurityDescriptor;
    private AppLifeCycleDescriptor theLCDescriptor;
    /**
     * Connection pool descriptors keyed by the DBPOOL element's NAME attribute; when a name
     * repeats, the later element replaces the earlier one.
     */
    private Map cPoolDescriptors=new HashMap();
    /**
     * Two levels: suffix, then a map from operation name to descriptor, so operations that share a
     * suffix are kept apart by their NAME.
     */
    private Map operationDescriptorSufixesMap=new HashMap();
    /**
     * Prefix to descriptor; a second operation with the same prefix replaces the first.
     */
    private Map operationDescriptorPrefixesMap=new HashMap();

    public ApplicationDescriptor(Element wadElement,String baseDir) throws AbstractElementException {
        name=wadElement.getAttribute("NAME");
        initMode=Application.InitMode.getFromName(wadElement.getAttribute("INIT_MODE"));
        // Optional attributes go through getAttribute, so an absent or blank value becomes null;
        // NAME and DEFAULT_PREFFIX are read directly and come back as they appear in the XML.
        defaultLanguage=AbstractElementDescriptor.getAttribute(wadElement,"DEFAULT_LANGUAGE");
        defaultCountry=AbstractElementDescriptor.getAttribute(wadElement,"DEFAULT_COUNTRY");
        defaultEncoding=AbstractElementDescriptor.getAttribute(wadElement,"DEFAULT_ENCODING");
        defaultPreffix=wadElement.getAttribute("DEFAULT_PREFFIX");
        // Stored as the string "true" or "false": Boolean.valueOf is true only for "true" in any
        // case, so a missing attribute or any other text gives "false".
        cutPreffix=Boolean.toString(Boolean.valueOf(wadElement.getAttribute("CUT_PREFFIX")).booleanValue());
        styleSheetCacheDisabled=Boolean.valueOf(wadElement.getAttribute("XSLT_NO_CACHE")).booleanValue();
        String cacheSize=AbstractElementDescriptor.getAttribute(wadElement,"XSLT_CACHE_SIZE");
        // Integer.valueOf throws NumberFormatException for a non-numeric value such as "ten". That
        // exception is not an AbstractElementException, so it leaves the constructor as it is.
        if (cacheSize!=null)
            xsltCacheSize=Integer.valueOf(cacheSize.trim());
        xmlShowEnabled=Boolean.valueOf(wadElement.getAttribute("XML_ALLOW_SHOW")).booleanValue();
        // A descriptor with no class or property file, used here only to resolve FM_TEMPLATES_DIR
        // against baseDir through getRelativePath.
        AbstractElementDescriptor base=new AbstractElementDescriptor(null,baseDir,null,null);
        fmTemplatesDir=AbstractElementDescriptor.getAttribute(wadElement,"FM_TEMPLATES_DIR");
        if (fmTemplatesDir!=null)
            fmTemplatesDir=base.getRelativePath(fmTemplatesDir,false);
        noOpURL=AbstractElementDescriptor.getAttribute(wadElement,"NO_OP_URL");
        wadOnErrorURL=AbstractElementDescriptor.getAttribute(wadElement,"WAD_ON_ERROR_URL");
        wadDisabledURL=AbstractElementDescriptor.getAttribute(wadElement,"WAD_DISABLED_URL");

        // Only the first SECURITY and LIFECYCLE children are read; with none, an empty descriptor
        // is built, so these two fields are never null.
        List list=AbstractElementDescriptor.getChildElements(wadElement,"SECURITY");
        theSecurityDescriptor=(list.size()>0)?new SecurityDescriptor((Element)list.get(0),baseDir):new SecurityDescriptor();
        list=AbstractElementDescriptor.getChildElements(wadElement,"LIFECYCLE");
        theLCDescriptor=(list.size()>0)?new AppLifeCycleDescriptor((Element)list.get(0),baseDir):new AppLifeCycleDescriptor(baseDir);

        // Every element child is visited in document order, and tags other than the four below are
        // skipped.
        NodeList children=wadElement.getChildNodes();
        for (int i=0;i<children.getLength();i++) {
            if (children.item(i).getNodeType()!=Node.ELEMENT_NODE)
                continue;
            Element child=(Element)children.item(i);
            String tag=child.getNodeName();
            BasicOperationDescriptor opDescriptor=null;
            // DBPOOL matches in any case, while the operation tags must match exactly; for
            // example, xmloperation is not built at all.
            if (tag.equalsIgnoreCase("DBPOOL"))
                cPoolDescriptors.put(child.getAttribute("NAME"),new DBPoolDescriptor(child));
            else if (tag.equals("XMLOPERATION"))
                opDescriptor=new XMLOperationDescriptor(child,baseDir,this);
            else if (tag.equals("OPERATION"))
                opDescriptor=new OperationDescriptor(child,baseDir,this);
            else if (tag.equals("FMOPERATION"))
                opDescriptor=new FMOperationDescriptor(child,baseDir,this);
            // An operation with neither SUFFIX nor PREFIX is still built, which checks its CLASS,
            // but it is stored in neither map. An operation with both is stored in both.
            if (opDescriptor!=null) {
                if (opDescriptor.getSuffix()!=null) {
                    Map byName=(Map)operationDescriptorSufixesMap.get(opDescriptor.getSuffix());
                    // The inner map is created the first time a suffix is seen.
                    if (byName==null) {
                        byName=new HashMap();
                        operationDescriptorSufixesMap.put(opDescriptor.getSuffix(),byName);
                    }
                    byName.put(opDescriptor.getName(),opDescriptor);
                }
                if (opDescriptor.getPrefix()!=null)
                    operationDescriptorPrefixesMap.put(opDescriptor.getPrefix(),opDescriptor);
            }
        }
    }

    public String getName() {
        return name;
    }

    public Application.InitMode getInitMode() {
        return initMode;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getDefaultCountry() {
        return defaultCountry;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public String getDefaultPreffix() {
        return defaultPreffix;
    }

    public String getCutPreffix() {
        return cutPreffix;
    }

    public boolean getStyleSheetCacheDisabled() {
        return styleSheetCacheDisabled;
    }

    public Integer getXsltCacheSize() {
        return xsltCacheSize;
    }

    public boolean getXmlShowEnabled() {
        return xmlShowEnabled;
    }

    public String getFmTemplatesDir() {
        return fmTemplatesDir;
    }

    public String getNoOpURL() {
        return noOpURL;
    }

    public String getWadOnErrorURL() {
        return wadOnErrorURL;
    }

    public String getWadDisabledURL() {
        return wadDisabledURL;
    }

    public SecurityDescriptor getSecurityDescriptor() {
        return theSecurityDescriptor;
    }

    public AppLifeCycleDescriptor getLCDescriptor() {
        return theLCDescriptor;
    }

    public Map getCPoolDescriptors() {
        return cPoolDescriptors;
    }

    public Map getOperationDescriptorSufixesMap() {
        return operationDescriptorSufixesMap;
    }

    public Map getOperationDescriptorPrefixesMap() {
        return operationDescriptorPrefixesMap;
    }
}
