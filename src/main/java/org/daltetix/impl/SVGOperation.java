package org.daltetix.impl;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.daltetix.LEAFManager;
import org.daltetix.OperationException;
import org.daltetix.XMLOperation;
import org.daltetix.XMLOperationDescriptor;
import org.daltetix.util.HttpUtil;
import org.daltetix.util.XMLDocumentLoader;

/**
 * It is responsible to process an XML document and generate the non-animated SVG (Scalable Vector Graphics) code for it.
 * 
 * The XML document may be processed twice: first with the XSL given as XSLT_SOURCE and then, if the <TT>SvgXsltSource</TT> parameter is set,
 * the result of the first transformation is processed again with that XSL to form the SVG code.
 * 
 * If <TT>SvgXsltSource</TT> is not provided then the result of the XSLT_SOURCE transformation is taken as the SVG code.<BR/>
 * 
 * The SVG code is then transcoded to the imaging format requested (PNG, JPEG or TIFF).
 * 
 * Other optional parameters are:
 *  <UL>
 *     <LI>ImageFormat:<TT>&amp;ImageFormat=png|tif|tiff</TT>; any other value gives a JPEG image</LI>
 *     <LI>HINT_JPEGTranscoder.KEY_QUALITY:&nbsp;quality&nbsp;of&nbsp;the&nbsp;JPEG&nbsp;image&nbsp;(1&nbsp;if&nbsp;not&nbsp;set)</LI>
 *     <LI>HINT_ImageTranscoder.KEY_WIDTH&nbsp;=&nbsp;Width&nbsp;of&nbsp;the&nbsp;final&nbsp;image</LI>
 *     <LI>HINT_ImageTranscoder.KEY_HEIGHT&nbsp;=&nbsp;Height&nbsp;of&nbsp;the&nbsp;final&nbsp;image</LI>
 *     <LI>HINT_ImageTranscoder.KEY_AOI_X,&nbsp;HINT_ImageTranscoder.KEY_AOI_Y,&nbsp;HINT_ImageTranscoder.KEY_AOI_WIDTH,&nbsp;HINT_ImageTranscoder.KEY_AOI_HEIGHT&nbsp;-&gt;&nbsp;these&nbsp;values&nbsp;let&nbsp;the&nbsp;final&nbsp;image&nbsp;contain&nbsp;only&nbsp;the&nbsp;area&nbsp;of&nbsp;interest&nbsp;of&nbsp;the&nbsp;original&nbsp;image;&nbsp;all&nbsp;four&nbsp;must&nbsp;be&nbsp;set</LI>
 * </UL>
 * Other optional parameters are:
 * <UL>
 *  <LI>showSVGSource:show&nbsp;postfixed&nbsp;value&nbsp;<TT>&amp;showSVGSource=true</TT></LI>
 *  <LI>showPreSVGSource:show&nbsp;postfixed&nbsp;value&nbsp;<TT>&amp;showPreSVGSource=true</TT></LI>
 *  <LI>nocacheSVG:cache&nbsp;postfixed&nbsp;value&nbsp;<TT>&amp;nocacheSVG=true</TT></LI>
 * </UL>
 *@see org.apache.batik.transcoder.image.PNGTranscoder 
 *@see org.apache.batik.transcoder.image.JPEGTranscoder
 *@see org.apache.batik.transcoder.image.TIFFTranscoder
 *@see org.apache.batik.transcoder.image.ImageTranscoder
 */
public class SVGOperation extends XMLOperation
{
	private static final long serialVersionUID = 968057199507673449L;
	/**
	 * This request parameter tells if the SVG source should be shown to the client (<TT>showSVGSource=true</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String SHOW_SVG_TAG="showSVGSource";
	/**
	 * This request parameter tells if the result of the first XSL transformation should be shown to the client (<TT>showPreSVGSource=true</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String SHOW_PRE_SVG_TAG="showPreSVGSource";
	/**
	 * This request parameter tells if the image shall not be cached (<TT>nocacheSVG=true</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String NO_CACHE_SVG_TAG="nocacheSVG";
	/**
	 * This config parameter defines the preffix for transcoding hint properties (<TT>HINT_ImageTranscoder.KEY_WIDTH</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String HINT_TAG="HINT_";
	/**
	 * This config parameter specify the image format to which the SVG code must be transcoded (<TT>ImageFormat</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String IMAGE_FORMAT_TAG="ImageFormat";
	/**
	 * This config parameter specify the XSL source document to form the SVG code from the result of the first transformation (<TT>SvgXsltSource</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String SVG_XSLT_TAG="SvgXsltSource";
	/**
	 * Tag used to resolve the stylesheet that forms the SVG code (<TT>XSLT_SVG_SOURCE</TT>)
	 * @see <A HREF="SVGOperation.html"><I>SVGOperation</I> </A>
	 */
	public static final String XSLT_SVG_SOURCE_TAG="XSLT_SVG_SOURCE";
	
	/**
	 * @see org.daltetix.XMLOperation#_processXML(javax.xml.transform.stream.StreamSource, org.daltetix.XMLOperationDescriptor, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext, java.util.Map, java.util.Map)
	 */
	@Override
	protected void _processXML(StreamSource xmlSource, XMLOperationDescriptor theXMLOperationDescriptor, HttpServletRequest request, HttpServletResponse response,
			ServletContext theContext, Map theParameters, Map theEnvironment) throws TransformerException, IOException, OperationException
	{
		ByteArrayOutputStream theBAOS = null;
		try
		{
			//Check if it is possible to "SHOW" XML documents.
			if(((Boolean.valueOf(request.getParameter("showXMLSource"))).booleanValue()||(Boolean.valueOf(request.getParameter("showTXTSource"))).booleanValue()) && !(Boolean.valueOf((String)request.getAttribute("XML_ALLOW_SHOW"))).booleanValue())
			{
				try
				{
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					java.util.Locale defaultLocale = (java.util.Locale)request.getAttribute("theDefaultLocale");
					java.util.Locale currentLocale = (java.util.Locale)request.getAttribute("theLocale");
					request.setAttribute("theLocale",currentLocale);
					Object[] messageArguments = {};
					HttpUtil.redirect(null, messageArguments, defaultLocale.getLanguage(), defaultLocale.getCountry(),"XMLSHOW_DISALLOWED_message", theContext, request, response,theLogger);
				}
				catch(Exception e)
				{
					throw new OperationException("Error displaying XML show forbidden message."
							, e);
				}
				return;
			}
			if((Boolean.valueOf(request.getParameter("showXMLSource"))).booleanValue())
			{
				response.setContentType("text/xml");
				showXMLPlain(response.getOutputStream(), xmlSource);
			}
			else if((Boolean.valueOf(request.getParameter("showTXTSource"))).booleanValue())
			{
				response.setContentType("text/plain");
				showXMLPlain(response.getOutputStream(), xmlSource);
			}
			else
			{
				theBAOS=new ByteArrayOutputStream();
				XMLDocumentLoader theLoader=LEAFManager.getXMLDocumentLoader();
				theLoader._processXML(xmlSource,_getStylesheetRootName(theXMLOperationDescriptor,theXMLOperationDescriptor.getXsltSource(),"XSLT_SOURCE", request, theContext), _getStylesheetPreffixes(theXMLOperationDescriptor, theXMLOperationDescriptor.getXsltSource(), "XSLT_SOURCE", request), theParameters, theEnvironment, request, null, theBAOS, theContext, theLogger);
				theBAOS.close();
				//Is the result of the first transformation being shown ?
				if((Boolean.valueOf(request.getParameter(SVGOperation.SHOW_PRE_SVG_TAG))).booleanValue())
				{
					//Send the result to the client
					response.setContentType("text/plain");
					theBAOS.writeTo(response.getOutputStream());
				}
				else
				{
					//Is there an XSL to obtain the SVG code ?
					String xsltToGetSVG=(String)theParameters.get(SVGOperation.SVG_XSLT_TAG);
					if(xsltToGetSVG!=null&&xsltToGetSVG.trim().length()>0)
					{
						//We must obtain the SVG source code.
						//First we construct the new source and reuse the ByteArrayOutputStream instance
						java.io.ByteArrayInputStream theBAIS=null;
						try
						{
							theBAIS=new ByteArrayInputStream(theBAOS.toByteArray());
							StreamSource theNewStreamSource=new StreamSource(theBAIS);
							theBAOS.reset();
							
							//Process to obtain the SVG formated content
							theLoader._processXML(theNewStreamSource,_getStylesheetRootName(theXMLOperationDescriptor,xsltToGetSVG,XSLT_SVG_SOURCE_TAG, request, theContext), _getStylesheetPreffixes(theXMLOperationDescriptor, xsltToGetSVG, XSLT_SVG_SOURCE_TAG, request), theParameters, theEnvironment, request, null, theBAOS, theContext, theLogger);
						}
						catch(Exception e)
						{
							throw new OperationException("Error processing XML to SVG with "+xsltToGetSVG+e.getMessage(), e);
						}
						finally
						{
							if(theBAIS!=null)
							{
								try{theBAIS.reset(); theBAIS.close();} catch (Exception e){}
							}
						}
					}
					//Is the SVG source code being shown ?
					if((Boolean.valueOf(request.getParameter(SVGOperation.SHOW_SVG_TAG))).booleanValue())
					{
						//Send the SVG source to the client
						response.setContentType("text/plain");
						theBAOS.writeTo(response.getOutputStream());
					}
					else
					{
						//Shall the image be cached ?
						if((Boolean.valueOf(request.getParameter(SVGOperation.NO_CACHE_SVG_TAG))).booleanValue())
						{
							theLogger.logln("LOG_DEBUGGING", "NO_CACHE_SVG_TAG set to true, image won't be cached ");
							response.setHeader("Cache-Control", "no-cache");
							response.setHeader("Pragma","no-cache");
							response.setDateHeader ("Expires", 0);
						}
						try
						{
							String theValue=null;
							java.lang.Float theFloatValue=null;
							Transcoder theTranscoder=null;
							
							//What kind of image is requested ?
							
							String imgFormat = getParam (IMAGE_FORMAT_TAG, request, theParameters); 
							if(imgFormat!=null && imgFormat.equalsIgnoreCase("png"))
							{
								theTranscoder = new PNGTranscoder();
								response.setContentType("image/png");
							}
							else if(imgFormat!=null && (imgFormat.equalsIgnoreCase("tif") || imgFormat.equalsIgnoreCase("tiff")))
							{
								theTranscoder = new TIFFTranscoder();
								response.setContentType("image/tiff");
							}
							else
							{
								theTranscoder = new JPEGTranscoder();
								//get the quality requested for the jpeg image
								theValue=getParam (HINT_TAG+"JPEGTranscoder.KEY_QUALITY", request, theParameters);
								try
								{
									if(theValue!=null)
										theFloatValue=new Float(theValue);
									else
										theFloatValue=new Float(1);
									theTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, theFloatValue);
									theLogger.logln("LOG_DEBUGGING", "JPEGTranscoder.KEY_QUALITY set to ", theFloatValue.toString());
								}
								catch(Exception e)
								{
									theLogger.logln("LOG_ERRORS", "Error setting JPEGTranscoder.KEY_QUALITY to ", theValue, ":", e.getMessage());
								}
								response.setContentType("image/jpeg");
							}
							//process the transcoding hints for this transcoder
							//image width
							theValue=getParam (HINT_TAG+"ImageTranscoder.KEY_WIDTH", request, theParameters);
							if(theValue!=null)
							{
								try
								{
									theFloatValue=new Float(theValue);
									theTranscoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, theFloatValue);
									theLogger.logln("LOG_DEBUGGING", "ImageTranscoder.KEY_WIDTH set to ", theFloatValue.toString());
								}
								catch(Exception e)
								{
									theLogger.logln("LOG_ERRORS", "Error setting ImageTranscoder.KEY_WIDTH to ", theValue, ":", e.getMessage());
								}
							}
							//image height
							theValue=getParam (HINT_TAG+"ImageTranscoder.KEY_HEIGHT", request, theParameters);
							if(theValue!=null)
							{
								try
								{
									theFloatValue=new Float(theValue);
									theTranscoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, theFloatValue);
									theLogger.logln("LOG_DEBUGGING", "ImageTranscoder.KEY_HEIGHT set to ", theFloatValue.toString());
								}
								catch(Exception e)
								{
									theLogger.logln("LOG_ERRORS", "Error setting ImageTranscoder.KEY_HEIGHT to ", theValue, ":", e.getMessage());
								}
							}
							//KEY_AOI -> Selection of the image to show, built from
							//HINT_ImageTranscoder.KEY_AOI_WIDTH, HINT_ImageTranscoder.KEY_AOI_HEIGHT,
							//HINT_ImageTranscoder.KEY_AOI_X and HINT_ImageTranscoder.KEY_AOI_Y
							String theValueWidth=getParam (HINT_TAG+"ImageTranscoder.KEY_AOI_WIDTH", request, theParameters);
							String theValueHeight=getParam (HINT_TAG+"ImageTranscoder.KEY_AOI_HEIGHT", request, theParameters);
							String theValueX=getParam (HINT_TAG+"ImageTranscoder.KEY_AOI_X", request, theParameters);
							String theValueY=getParam (HINT_TAG+"ImageTranscoder.KEY_AOI_Y", request, theParameters);
							if(theValueWidth!=null&&theValueHeight!=null&&theValueX!=null&&theValueY!=null)
							{
								try
								{
									java.awt.Rectangle theAOI=new java.awt.Rectangle(Integer.parseInt(theValueX), Integer.parseInt(theValueY), Integer.parseInt(theValueWidth), Integer.parseInt(theValueHeight));
									theTranscoder.addTranscodingHint(ImageTranscoder.KEY_AOI, theAOI);
									theLogger.logln("LOG_DEBUGGING", "ImageTranscoder.KEY_AOI set to ", theAOI.toString());
								}
								catch(Exception e)
								{
									theLogger.logln("LOG_ERRORS", "Error setting ImageTranscoder.KEY_AOI to (x,y,width,height):(", theValueX, ",", theValueY, ",", theValueWidth, ",", theValueHeight, "): ", e.getMessage());
								}
							}
							
							TranscoderInput input = new TranscoderInput(new java.io.ByteArrayInputStream(theBAOS.toByteArray())) ;
							TranscoderOutput output = new TranscoderOutput(response.getOutputStream());
							theTranscoder.transcode(input, output) ;
						}
						catch(Exception e)
						{
							throw new OperationException("Image could not be created."+e.getMessage(),e);
						}
					}
				}
			}
		}
		finally
		{
			if(theBAOS!=null)
			{
				try{theBAOS.reset(); theBAOS.close();} catch (Exception e){}
			}
		}
	}

	
	/**
	 * It searches a string in the params map. If not successful it searches the properties for the request and user session
	 * @param name
	 * @param request
	 * @param theParameters
	 * @return the value found, or null
	 */
	private String getParam (String name, HttpServletRequest request, Map theParameters)
	{
		String result=null;
		if (theParameters!=null)
			result=(String)theParameters.get(name);
		if(result==null)
			result=this.getProperty(request.getSession(), request, name);
		return result;
	}
}
