package org.daltetix.impl;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.daltetix.BasicOperationDescriptor;
import org.daltetix.Operation;
import org.daltetix.OperationDescriptor;
import org.daltetix.OperationResult;
import org.daltetix.util.HttpUtil;

public class ForwardOperation extends Operation {
	private static final long serialVersionUID = 4172513115778756427L;
	/**
	 * Realiza la operación
	 *
	 * @param theDescriptor  EL descriptor de la operación
	 * @param request        El objeto servlet request
	 * @param response       El objeto servlet response
	 * @param theContext     El objeto servlet context
	 *
	 * @return               El resultado de la operación
	 */

	@Override
	public synchronized OperationResult perform(
			BasicOperationDescriptor theDescriptor,
			HttpServletRequest request,
			HttpServletResponse response,
			ServletContext theContext){

		OperationResult theResult = new OperationResult();

		OperationDescriptor theOperationDescriptor = (OperationDescriptor) theDescriptor;
			theResult.setCode(Operation.NOT_YET_PERFORMED);

		// Obtiene la sesión
		
		String redirectURL=null;
		HttpSession theSession=request.getSession();
			
		redirectURL = theOperationDescriptor.getUiURL(theSession,
				request,theLogger);
		
		// Redirige el conjunto de operaciones...


		try {
			theLogger.logln("LOG_DEBUGGING","Forwarding Operation:(",theDescriptor.getName(),")");

			Object[] messageArguments =
				{
					theDescriptor.getName(),
				};

			HttpUtil.redirect(redirectURL, messageArguments,
					theOperationDescriptor.getDefaultLanguage(),
					theOperationDescriptor.getDefaultCountry(),
					"OP_SUCCESS_message",
					theContext,
					request,
					response,
					theLogger);

		}catch(ServletException se){
			theLogger.log("LOG_ERRORS",se, "Error forwarding operation:(UI,",
					theDescriptor.getName(), ",",
					redirectURL, ")");
		}catch(IOException ioe){
			theLogger.log("LOG_ERRORS",ioe, "Error forwarding operation:(UI,",
					theDescriptor.getName(), ",",
					redirectURL, ")");
		}
		return theResult;
	}
}
