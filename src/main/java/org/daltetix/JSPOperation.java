/*
 * Runs the subclass's work once per request and routes the request on its outcome. A normal return
 * sends it to the localised UI page. An OperationException replaces the result with
 * THREW_EXCEPTION and sends the request to an error page. In both cases the result code is stored
 * as a request attribute before the request is routed.
 */
package org.daltetix;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.daltetix.util.HttpUtil;

/**
 * An operation whose page is a JSP: the subclass does its work in _performOperation, the result
 * code goes into the request attribute LEAF_OPERATION_RESULT, and the request is forwarded to the
 * descriptor's UI_URL (ERROR_URL, or the exception's forward URL, when the work fails).
 */
public abstract class JSPOperation extends Operation {

    private static final long serialVersionUID = -6185207472340930951L;

    protected abstract OperationResult _performOperation(BasicOperationDescriptor theDescriptor,
            HttpServletRequest request,ServletContext theContext) throws OperationException;

    public OperationResult perform(BasicOperationDescriptor theDescriptor,HttpServletRequest request,
            HttpServletResponse response,ServletContext theContext) throws ServletException,IOException {
        // The descriptor must be an OperationDescriptor or one of its subclasses, or this cast
        // fails before the subclass's work starts.
        OperationDescriptor theOperationDescriptor=(OperationDescriptor)theDescriptor;
        HttpSession theSession=request.getSession();
        // Used only on the success path; the failure path builds its own arguments with the name
        // and the exception message.
        Object[] messageArguments={theDescriptor.getName()};
        OperationResult theResult;
        try {
            theResult=_performOperation(theDescriptor,request,theContext);
        } catch (OperationException e) {
            // A fresh result is built here, since the exception leaves no result from the
            // subclass.
            theResult=new OperationResult();
            theResult.setCode(THREW_EXCEPTION);
            request.setAttribute(LEAFManager.LEAF_OPERATION_RESULT,theResult.getCode());
            theLogger.log("LOG_PRODUCTION",e,"Error executing JSP operation:(",theDescriptor.getName(),")");
            // A forward URL carried by the exception takes precedence over the descriptor's
            // ERROR_URL, so errorURL is null only when both are absent.
            String errorURL=(e.getForwardURL()!=null)?e.getForwardURL()
                    :theOperationDescriptor.getOperationErrorURL(theSession,request,theLogger);
            if (errorURL==null)
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            HttpUtil.redirect(errorURL,new Object[]{theDescriptor.getName(),e.getMessage()},
                    theDescriptor.getDefaultLanguage(),theDescriptor.getDefaultCountry(),
                    "OP_OPERATION_ERROR_message",e,theContext,request,response,theLogger);
            // Returning here skips the success routing below, so each request is routed once.
            return theResult;
        }
        // Set before routing so that the target JSP can read the code.
        request.setAttribute(LEAFManager.LEAF_OPERATION_RESULT,theResult.getCode());
        HttpUtil.redirect(theOperationDescriptor.getUiURL(theSession,request,theLogger),messageArguments,
                theDescriptor.getDefaultLanguage(),theDescriptor.getDefaultCountry(),
                "OP_SUCCESS_message",theContext,request,response,theLogger);
        return theResult;
    }
}
