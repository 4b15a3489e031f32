package org.daltetix;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * An XMLOperation that implements it adds its own parameters and environment to those of the
 * request.
 */
public interface ExtraInfoInterface {

    Map _getExtraParameters(HttpServletRequest request,ServletContext theContext,
            XMLOperationDescriptor theDescriptor) throws Exception;

    Map _getExtraEnvironment(HttpServletRequest request,ServletContext theContext,
            XMLOperationDescriptor theDescriptor) throws Exception;
}
