package org.daltetix.impl;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.JSPOperation;
import org.daltetix.Operation;
import org.daltetix.OperationException;
import org.daltetix.OperationResult;

/**
 * This operation sets the locale of the HttpSession from the
 * <CODE>Language</CODE> and <CODE>Country</CODE> request parameters.
 *
 */
public class SetConfig extends JSPOperation {

	private static final long serialVersionUID = -2350555397160109553L;
	/**
	 * Performs the operation
	 * It reads the <CODE>Language</CODE> and <CODE>Country</CODE> parameters from the <CODE>request</CODE> and based on them sets the <CODE>theLocale</CODE> attribute in the <CODE>HttpSession</CODE>
	 * 
	 * @param theDescriptor the descriptor
	 * @param request the servlet request
	 * @param theContext the servlet context object
	 * @return the result of the operation
	 * @throws OperationException when a recoverable error occurs
	 */
	@Override
	protected OperationResult _performOperation(
			BasicOperationDescriptor theDescriptor, HttpServletRequest request,
			ServletContext theContext) throws OperationException
	{
		String newLanguage=request.getParameter("Language");
		String newCountry=request.getParameter("Country");
		if(newLanguage!=null && newCountry==null)
			newCountry="";
		OperationResult resultado=new OperationResult();
		if(newLanguage!=null)
		{
			java.util.Locale newLocale=new java.util.Locale(newLanguage, newCountry);
			try
			{
				HttpSession theSession=request.getSession();
				theSession.setAttribute("theLocale", newLocale);
				resultado.setCode(Operation.WAS_PERFORMED);
			}
			catch (Exception e)
			{
				theLogger.log("LOG_ERRORS", e, "Error setting configuration ");
				resultado.setCode(Operation.UNSUCCESSFUL);
			}
		}
		return resultado;
	}

}
