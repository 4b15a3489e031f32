package org.daltetix.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.OperationException;
import org.daltetix.log.Logger;
import org.daltetix.util.db.ConnectionPool;
import org.daltetix.util.db.InvalidStateOfPoolException;
import org.daltetix.util.db.NoConnectionAvailableException;
import org.daltetix.util.db.PLSQLCall;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class that loads a XMLDocument from a text source.
 * Useful when creating an XMLDocument out of plsql: procedures
 */
public abstract class XMLDocumentLoader{

  /**
   * Obtains a Document from a given URL and ServletContext
   * @param theURL String with the URL
   * @param theContext ServletContext asociado
   * @param theParameters Map<String,String[]> cuyos Keys son los argumentos y los values arrays de Strings con los valores.
   * @return Document Document containing xmlText
   * @throws IOException
   */
  public abstract Document getDocument(String theURL, ServletContext theContext, Map theParameters) throws IOException;
  
  /**
   * Obtains a Document from a given InputSource
   * @param theIS Stream pointing to the info in order to make the XMLDocument
   * @return Document Document containing xmlText
   * @throws SAXParseException
   * @throws SAXException
   * @throws IOException
   */
  public abstract Document getDocument(InputSource theIS) throws SAXParseException,SAXException,IOException;
  
  /**
  * Obtains a Document from a given InputStream
  * @param theStream Stream pointing to the info in order to make the XMLDocument
  * @return Document Document containing xmlText
  * @throws SAXParseException
  * @throws SAXException
  * @throws IOException
  */
  public abstract Document getDocument(InputStream theStream) throws SAXParseException,SAXException,IOException;

  

  /**
   * Processes a XML document obtained from a text source (either plsql or plain xml file) and a XSL Stylesheet.
   * @param xmlSource
   * @param xsltSheetName
   * @param preffixes
   * @param theParameters Map<String,String[]> con los nombres de los parametros y sus valores.
   * @param theEnvironment Map<String,String[]> con los nombres de las variables de entorno y sus valores.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param fileOut
   * @param theContext
   * @param theLogger
   * @throws TransformerException
   * @throws IOException
   * @throws OperationException
   */
  public abstract void _processXML(StreamSource xmlSource,
                                 String xsltSheetName,
                                 String[] preffixes,
                                 Map theParameters,
                                 Map theEnvironment,
                                 HttpServletRequest request,
                                 HttpServletResponse response,
                                 OutputStream fileOut,
                                 ServletContext theContext,
                                 Logger theLogger) throws TransformerException,IOException,OperationException;

  /**
   * Processes a XML document obtained from a text source (either plsql or plain xml file) and a XSL Stylesheet.
   * @param xmlSource
   * @param xsltSheetName
   * @param preffixes
   * @param theParameters Map<String,String[]> con los nombres de los parametros y sus valores.
   * @param theEnvironment Map<String,String[]> con los nombres de las variables de entorno y sus valores.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param theContext
   * @param theLogger
   * @throws TransformerException
   * @throws IOException
   * @throws OperationException
   */
  public void _processXML(StreamSource xmlSource,
                         String xsltSheetName,
                         String[] preffixes,
                         Map theParameters,
                         Map theEnvironment,
                         HttpServletRequest request,
                         HttpServletResponse response,
                         ServletContext theContext,
                         Logger theLogger) throws TransformerException,IOException,OperationException{
    // fileOut is passed as null; the implementing class decides what a null output stream means.
    _processXML(xmlSource,
          xsltSheetName,
          preffixes,
          theParameters,
          theEnvironment,
          request,
          response,
          null,
          theContext,
          theLogger);
  }
  
  /**
   * Processes a XML document obtained from a text source (either plsql or plain xml file) and a XSL Stylesheet.
   * @param xmlSource
   * @param xsltSheetName
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param theContext
   * @param theLogger
   * @throws TransformerException
   * @throws IOException
   * @throws OperationException
   */
  public void _processXML(StreamSource xmlSource,
                         String xsltSheetName,
                         HttpServletRequest request,
                         HttpServletResponse response,
                         ServletContext theContext,
                         Logger theLogger) throws TransformerException,IOException,OperationException{
    // Defaults are an empty prefix array and null parameter and environment maps.
    _processXML(xmlSource,
                xsltSheetName,
                new String[0],
                null,
                null,
                request,
                response,
                theContext,
                theLogger);
  }

  protected InputSource getPLSQLInputSource(String theURL, ServletContext theContext, String defaultPreffix, boolean cutPreffixes, Map theParameters, Map theEnvironment) throws IOException{
    String inicioURL = "plsql://";
    String plsqlProcedureName = null;
    String connectionPoolID = null;
    String[] prefixesArray = null;
    ConnectionPool cPool = null;
    Connection theConnection = null;
    try{
      // If there is no "/" after the pool id, indexOf returns -1, substring throws, and the catch
      // below reports "Invalid URL".
      int finalCPoolID = theURL.indexOf("/",inicioURL.length());
      connectionPoolID = theURL.substring(inicioURL.length(),finalCPoolID);
      // lastIndexOf is used, so any earlier "?" stays part of the procedure name.
      int finalProcedureName = theURL.lastIndexOf("?");
      List prefixesList;
      if (finalProcedureName != -1){
        plsqlProcedureName=theURL.substring(finalCPoolID+1,finalProcedureName);
        String prefixes = theURL.substring(finalProcedureName+1);
        // StringTokenizer drops empty tokens, so "A;;B" yields only A and B.
        StringTokenizer prefixesST = new StringTokenizer(prefixes, ";");
        prefixesList = new ArrayList(prefixesST.countTokens());
        while (prefixesST.hasMoreTokens()) prefixesList.add(prefixesST.nextToken());
      } else {
        prefixesList = new ArrayList();
        plsqlProcedureName=theURL.substring(finalCPoolID+1);
      }
      if (defaultPreffix!=null && defaultPreffix.trim().length()>0){
        prefixesList.add(defaultPreffix);
      }
      prefixesArray = new String[prefixesList.size()];
      prefixesList.toArray(prefixesArray);
      // The pool is found as a servlet context attribute keyed by the pool id.
      // DBPoolDescriptor.initCPool stores it there under its pool name.
      cPool = (ConnectionPool) theContext.getAttribute(connectionPoolID);
      // This is thrown inside the try, so it reaches the caller wrapped as "Invalid URL", with
      // this message as the cause.
      if (cPool == null) throw new IOException ("Connection pool "+connectionPoolID+" not found for URL :"+theURL);
    } catch (Exception e){
      // Any parsing or lookup failure, including a null URL or context, becomes an IOException
      // that carries the original as its cause.
      IOException theEx = new IOException ("Invalid URL: "+theURL);
      theEx.initCause(e);
      throw theEx;
    }
    try{
      theConnection = cPool.getConnection();
      // The whole procedure result is buffered in memory. A ByteArrayInputStream supports reset(),
      // which showError depends on to re-read it.
      return new InputSource(new ByteArrayInputStream(PLSQLCall.performPLSQLCall(theConnection,
                                                                 plsqlProcedureName,
                                                                 prefixesArray,
                                                                 cutPreffixes,
                                                                 theParameters,
                                                                 theEnvironment)));
    }catch (NoConnectionAvailableException e){
      IOException theEx = new IOException ("No connection available at pool "+connectionPoolID+": "+e.getMessage());
      theEx.initCause(e);
      throw theEx;
    } catch (InvalidStateOfPoolException e){
      IOException theEx = new IOException ("Connection pool "+connectionPoolID+" is in invalid state.");
      theEx.initCause(e);
      throw theEx;
    }finally{
      // The connection goes back to the pool on every exit path, but only if one was actually
      // obtained.
      if (cPool != null && theConnection != null){
        cPool.giveBackConnection(theConnection);
      }
    }
  }

  /**
   * Rewinds the byte stream with reset() and logs it line by line, numbered from 1. The stream
   * must support reset. It is closed at the end, so the InputSource cannot be read again.
   */
  protected void showError(InputSource theIS,Logger theLogger) throws IOException{
    if (theIS != null && theIS.getByteStream()!=null){
      theLogger.logln("LOG_ERRORS","XML Document follows:");
      InputStream theStream = theIS.getByteStream();
      theStream.reset();
      InputStreamReader theISR = new InputStreamReader(theStream);
      BufferedReader theBR = new BufferedReader (theISR);
      int i=1;
      String line = theBR.readLine();
      while (line!=null){
        theLogger.logln("LOG_ERRORS",Integer.toString(i++),":",line);
        line = theBR.readLine();
      }
      theBR.close();
    }
  }
}
