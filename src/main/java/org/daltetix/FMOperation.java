/*
 * Renders FreeMarker templates, either for an FM operation of its own or for XML produced by an
 * XML operation. perform builds the model from the request parameters and attributes, the request
 * environment and one entry per data source. It then picks the template and writes it to the
 * response in the WAD's encoding, closing every data source it opened even after a failure. The
 * _processXML methods instead parse a stream into a DOM model. Both paths end in process, which
 * reads the template directory from a request attribute and takes its Configuration from a cache
 * shared by directory.
 */
package org.daltetix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import org.daltetix.log.Logger;
import org.daltetix.util.DataSource;
import org.daltetix.util.HttpUtil;
import org.daltetix.xml.ClassSource;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.EJBHibernateSource;
import org.daltetix.xml.EJBSource;
import org.daltetix.xml.HibernateSource;
import org.daltetix.xml.ScriptSource;
import org.xml.sax.InputSource;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * FreeMarker operation: renders a template of the WAD's FM_TEMPLATES_DIR. The template's model
 * holds "param" (the request parameters and attributes), "env" (the request environment) and,
 * for an FM operation, each data source under its name; for XML made by an XML operation, the
 * document as "doc".
 */
public class FMOperation extends Operation {

    private static final long serialVersionUID = 2986017734361516405L;

    /**
     * Maps each template directory to its FreeMarker Configuration and is shared by all instances
     * and threads; only the synchronized getConfiguration reads or fills it.
     */
    private static Map configurations=new HashMap();

    public OperationResult perform(BasicOperationDescriptor theDescriptor,HttpServletRequest request,
            HttpServletResponse response,ServletContext theContext) throws ServletException,IOException {
        FMOperationDescriptor theFMDescriptor=(FMOperationDescriptor)theDescriptor;
        OperationResult theResult=new OperationResult();
        Map theParameters=new HashMap();
        Enumeration names=request.getParameterNames();
        while (names.hasMoreElements()) {
            String name=(String)names.nextElement();
            String[] values=request.getParameterValues(name);
            // A single value is stored as a String and several as the String array; for example,
            // ?a=1&a=2 gives {"1","2"}.
            theParameters.put(name,(values.length==1)?(Object)values[0]:values);
        }
        // Attributes are added after parameters, so an attribute with the same name replaces that
        // parameter.
        names=request.getAttributeNames();
        while (names.hasMoreElements()) {
            String name=(String)names.nextElement();
            theParameters.put(name,request.getAttribute(name));
        }
        Map theEnvironment=new HashMap();
        DefaultXMLSource.addSpecialParams(request,theEnvironment);
        Map model=new HashMap();
        model.put("param",theParameters);
        model.put("env",theEnvironment);
        // Each source is recorded as {source, url} before it is read, so the finally block also
        // closes a source whose getDataSource call failed.
        List opened=new ArrayList();
        try {
            // The template name is resolved from TEMPLATE_SOURCE by XMLOperation._getTemplateName
            // before any data source is opened.
            String templateName=XMLOperation._getTemplateName(theFMDescriptor,
                    theFMDescriptor.getTemplateSource(),"TEMPLATE_SOURCE",request,theContext,theLogger);
            Iterator iter=theFMDescriptor.getDataSources().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry=(Map.Entry)iter.next();
                String url=(String)entry.getValue();
                // The URL scheme picks the source class; an unknown scheme throws
                // OperationException, which the catch below handles like any other failure.
                DataSource theSource=getDataSource(url);
                opened.add(new Object[]{theSource,url});
                // Each source's result goes into the model under the entry's key, and templates
                // read it by that name; a key of param or env would replace those entries.
                model.put(entry.getKey(),theSource.getDataSource(url,request,theContext,
                        theParameters,theEnvironment,theFMDescriptor));
            }
            String encoding=getEncoding(theFMDescriptor.getApplicationDescriptor());
            // The content type is set before the writer is opened and names the same encoding the
            // writer uses.
            response.setContentType("text/html; charset="+encoding);
            process(templateName,model,request,new OutputStreamWriter(response.getOutputStream(),encoding));
            theResult.setCode(WAS_PERFORMED);
        } catch (Exception e) {
            theResult.setCode(THREW_EXCEPTION);
            theLogger.log("LOG_PRODUCTION",e,"Error executing FM operation:(",theDescriptor.getName(),")");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            Object[] messageArguments={theDescriptor.getName(),e.getMessage()};
            HttpUtil.redirect(null,messageArguments,theDescriptor.getDefaultLanguage(),
                    theDescriptor.getDefaultCountry(),"OP_OPERATION_ERROR_message",e,theContext,request,response,theLogger);
        } finally {
            // This runs after success and after failure alike; an IOException from one source is
            // logged, and the loop goes on to close the next.
            for (int i=0;i<opened.size();i++) {
                Object[] source=(Object[])opened.get(i);
                try {
                    ((DataSource)source[0]).closeDataSource((String)source[1],request,theContext,
                            theParameters,theEnvironment,theFMDescriptor);
                } catch (IOException e) {
                    theLogger.log("LOG_ERRORS",e,"Error closing data source:",(String)source[1]);
                }
            }
        }
        return theResult;
    }

    private static DataSource getDataSource(String url) throws OperationException {
        String lower=url.toLowerCase();
        if (lower.startsWith("class://"))
            return new ClassSource();
        else if (lower.startsWith("ejbhb://"))
            return new EJBHibernateSource();
        else if (lower.startsWith("ejb://"))
            return new EJBSource();
        else if (lower.startsWith("hb://"))
            return new HibernateSource();
        else if (lower.startsWith("script://"))
            return new ScriptSource();
        throw new OperationException("No data source for "+url);
    }

    private static String getEncoding(ApplicationDescriptor theApplicationDescriptor) {
        String encoding=theApplicationDescriptor.getDefaultEncoding();
        // Without DEFAULT_ENCODING on the WAD, XMLOperation.DEFAULT_ENCODING_VALUE is used.
        return (encoding!=null)?encoding:XMLOperation.DEFAULT_ENCODING_VALUE;
    }

    /**
     * Renders the XML with the template into the response.
     */
    public static void _processXML(StreamSource xmlSource,HttpServletRequest request,
            HttpServletResponse response,ServletContext theContext,String templateName,Logger theLogger,
            Map theParameters,Map theEnvironment) throws IOException,OperationException {
        // The descriptor is read from the request attribute named by LEAF_DESCRIPTOR_TAG, so that
        // attribute must be set before this overload is called.
        String encoding=getEncoding(((BasicOperationDescriptor)request.getAttribute(
                LEAFManager.LEAF_DESCRIPTOR_TAG)).getApplicationDescriptor());
        response.setContentType("text/html; charset="+encoding);
        _processXML(xmlSource,request,response.getOutputStream(),theContext,templateName,theLogger,
                theParameters,theEnvironment,encoding);
    }

    /**
     * Renders the XML with the template into the stream, in the given encoding.
     */
    public static void _processXML(StreamSource xmlSource,HttpServletRequest request,OutputStream out,
            ServletContext theContext,String templateName,Logger theLogger,Map theParameters,
            Map theEnvironment,String encoding) throws IOException,OperationException {
        Map model=new HashMap();
        model.put("param",theParameters);
        model.put("env",theEnvironment);
        try {
            // The source's reader is used when it has one; otherwise its byte stream is parsed.
            InputSource theInput=(xmlSource.getReader()!=null)?new InputSource(xmlSource.getReader())
                    :new InputSource(xmlSource.getInputStream());
            model.put("doc",NodeModel.parse(theInput));
        } catch (Exception e) {
            throw new OperationException("Error parsing the XML for template "+templateName,e);
        }
        theLogger.logln("LOG_DEBUGGING","Processing template:",templateName);
        process(templateName,model,request,new OutputStreamWriter(out,encoding));
    }

    private static void process(String templateName,Map model,HttpServletRequest request,Writer out)
            throws IOException,OperationException {
        // The directory comes from a request attribute, not from a descriptor, so it must be set
        // on the request before any rendering; without it the call throws OperationException.
        String directory=(String)request.getAttribute("FM_TEMPLATES_DIR");
        if (directory==null)
            throw new OperationException("FM_TEMPLATES_DIR is not set for template "+templateName);
        Template theTemplate;
        try {
            // An IOException while loading, such as a missing template file, is wrapped in
            // OperationException.
            theTemplate=getConfiguration(directory).getTemplate(templateName);
        } catch (IOException e) {
            throw new OperationException("Error loading template "+templateName+": "+e.getMessage(),e);
        }
        try {
            theTemplate.process(model,out);
            // Flushing pushes the characters buffered in the OutputStreamWriter to the underlying
            // stream, which is not closed here.
            out.flush();
        } catch (TemplateException e) {
            throw new OperationException("Error processing template "+templateName,e);
        }
    }

    /**
     * Synchronized so that simultaneous first requests for one directory share a single
     * Configuration, which later calls reuse. Template files are read as UTF-8 whatever the
     * response encoding is.
     */
    private static synchronized Configuration getConfiguration(String directory) throws IOException {
        Configuration theConfiguration=(Configuration)configurations.get(directory);
        if (theConfiguration==null) {
            theConfiguration=new Configuration(Configuration.VERSION_2_3_34);
            theConfiguration.setDirectoryForTemplateLoading(new File(directory));
            theConfiguration.setDefaultEncoding("UTF-8");
            configurations.put(directory,theConfiguration);
        }
        return theConfiguration;
    }
}
