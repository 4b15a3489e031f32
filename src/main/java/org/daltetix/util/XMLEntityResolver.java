package org.daltetix.util;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver that, given a system ID starting with LEAF_DTD_ID, obtains an InputSource
 * for the class resource named by the rest of the system ID (e.g. nodeName.dtd).
 * Returns null if the system ID is not a valid one or the resource is not found.
 */
public class XMLEntityResolver implements EntityResolver{

  public static final String LEAF_DTD_ID = "http://www.uib.es/leaf/";

  /**
   * A system ID under LEAF_DTD_ID is mapped to a class resource relative to this package. For
   * example, LEAF_DTD_ID + "node.dtd" is loaded as org/daltetix/util/node.dtd. Returning null leaves
   * resolution to the parser.
   */
  public InputSource resolveEntity(String publicId, String systemId){
    if (systemId!=null && systemId.startsWith(LEAF_DTD_ID)){
      String resourceName = systemId.substring(LEAF_DTD_ID.length());
      InputStream theStream = XMLEntityResolver.class.getResourceAsStream(resourceName);
      if (theStream!=null) {
        InputSource theIS = new InputSource(theStream);
        theIS.setSystemId(systemId);
        theIS.setPublicId(publicId);
        return theIS;
      } else return null;
    } else return null;
  }
}
