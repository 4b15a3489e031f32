package org.daltetix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.log.Logger;

/**
 * Base of the elements that the configuration names by class: operations, log pipes, security
 * models and policies, application life cycles. Each one gets its properties and a logger.
 */
public abstract class AbstractElement implements Serializable {

    private static final long serialVersionUID = -5146183306427040432L;

    protected Logger theLogger;

    private Properties theProperties=new Properties();

    /**
     * The properties of the file, overridden by the init properties of the element.
     */
    public static Properties prepareProperties(String propertyFileName,Properties initProperties)
            throws AbstractElementException {
        Properties result=new Properties();
        if (propertyFileName!=null) {
            try (InputStream in=new FileInputStream(propertyFileName)) {
                result.load(in);
            } catch (IOException e) {
                throw new AbstractElementException("Error reading property file "+propertyFileName,e);
            }
        }
        if (initProperties!=null)
            result.putAll(initProperties);
        return result;
    }

    /**
     * Creates the class that the descriptor names, which must be a baseClass, with the given
     * properties and logger.
     */
    public static AbstractElement getAbstractElement(AbstractElementDescriptor theDescriptor,
            Properties theProperties,Class baseClass,Logger theLogger) throws AbstractElementException {
        String className=theDescriptor.getClassName();
        try {
            Class theClass=Class.forName(className);
            if (!baseClass.isAssignableFrom(theClass))
                throw new AbstractElementException(className+" is not a "+baseClass.getName());
            AbstractElement theElement=(AbstractElement)theClass.getDeclaredConstructor().newInstance();
            theElement.theProperties=theProperties;
            theElement.theLogger=theLogger;
            return theElement;
        } catch (AbstractElementException e) {
            throw e;
        } catch (Exception e) {
            throw new AbstractElementException("Error creating "+className+": "+e,e);
        }
    }

    public String getProperty(String name) {
        return theProperties.getProperty(name);
    }

    public Enumeration getPropertiesNames() {
        return theProperties.propertyNames();
    }

    /**
     * Searches the properties for the locale of the request or of the user session:
     * name_language_COUNTRY, then name_language, then name.
     */
    public String getProperty(HttpSession theSession,HttpServletRequest theRequest,String name) {
        Locale theLocale=(Locale)theRequest.getAttribute("theLocale");
        if ((theLocale==null)&&(theSession!=null))
            theLocale=(Locale)theSession.getAttribute("theLocale");
        String value=null;
        if (theLocale!=null) {
            if (theLocale.getCountry().length()>0)
                value=getProperty(name+"_"+theLocale.getLanguage()+"_"+theLocale.getCountry());
            if (value==null)
                value=getProperty(name+"_"+theLocale.getLanguage());
        }
        return (value!=null)?value:getProperty(name);
    }

    public Logger getLogger() {
        return theLogger;
    }

    public void setLogger(Logger theLogger) {
        this.theLogger=theLogger;
    }
}
