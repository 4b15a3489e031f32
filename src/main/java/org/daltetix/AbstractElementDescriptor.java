package org.daltetix;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes an element of the configuration that is built from a class name: its class, its
 * property file and its init properties. In the XML the element carries the attributes CLASS and
 * PROPERTY_FILE, and its init properties as
 * <code>&lt;Parameters&gt;&lt;Parameter name="..." value="..."/&gt;&lt;/Parameters&gt;</code>.
 */
public class AbstractElementDescriptor implements Serializable {

    private static final long serialVersionUID = 3779186390637262405L;

    private String className;
    private String baseDir;
    private String propertyFileName;
    private Properties initProperties;

    public AbstractElementDescriptor(String className,String baseDir,String propertiesFileName,
            Properties initProperties) {
        this.className=className;
        this.baseDir=baseDir;
        this.initProperties=(initProperties!=null)?initProperties:new Properties();
        if ((propertiesFileName!=null)&&(propertiesFileName.trim().length()>0))
            this.propertyFileName=getRelativePath(propertiesFileName.trim(),false);
    }

    /**
     * Reads the element, whose name must be tagName (in any case).
     */
    public AbstractElementDescriptor(Element e,String baseDir,String tagName)
            throws AbstractElementException {
        this(e.getAttribute("CLASS").trim(),baseDir,e.getAttribute("PROPERTY_FILE"),null);
        if (!e.getNodeName().equalsIgnoreCase(tagName))
            throw new AbstractElementException("The XML node is not from the proper type:"
                    +e.getNodeName()+"!="+tagName);
        List parameters=getChildElements(e,"Parameters");
        for (int i=0;i<parameters.size();i++) {
            List list=getChildElements((Element)parameters.get(i),"Parameter");
            for (int j=0;j<list.size();j++) {
                Element parameter=(Element)list.get(j);
                initProperties.setProperty(parameter.getAttribute("name"),parameter.getAttribute("value"));
            }
        }
    }

    /**
     * The child elements of e with the given name, in document order.
     */
    protected static List getChildElements(Element e,String tagName) {
        List result=new ArrayList();
        NodeList children=e.getChildNodes();
        for (int i=0;i<children.getLength();i++) {
            Node child=children.item(i);
            if ((child.getNodeType()==Node.ELEMENT_NODE)&&child.getNodeName().equals(tagName))
                result.add(child);
        }
        return result;
    }

    /**
     * The attribute, or null when it is absent or blank.
     */
    protected static String getAttribute(Element e,String name) {
        String value=e.getAttribute(name);
        return (value.trim().length()>0)?value:null;
    }

    public String getClassName() {
        return className;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

    public Properties getInitProperties() {
        return initProperties;
    }

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * A URL or an absolute path is kept (with addProtocol, file:/// is put before a path); a
     * relative path is resolved against the base directory.
     */
    public String getRelativePath(String thePath,boolean addProtocol) {
        File tempFile=new File(thePath);
        if (thePath.indexOf("://")!=-1||tempFile.isAbsolute()) {
            if (addProtocol&&thePath.indexOf("://")==-1&&!thePath.startsWith("file:///"))
                return "file:///"+thePath;
            return thePath;
        }
        String temp=new File(baseDir,thePath).getAbsolutePath();
        if (addProtocol)
            temp="file:///"+temp;
        return temp;
    }
}
