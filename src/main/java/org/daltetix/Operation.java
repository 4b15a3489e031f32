/*
 * Base of every operation: it holds the four result codes that operations share and declares
 * perform, the one entry point a subclass implements.
 */
package org.daltetix;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An operation of an application, created by its OperationFactory from the class that its
 * descriptor names.
 */
public abstract class Operation extends AbstractElement {

    private static final long serialVersionUID = 6470981823016632286L;

    /**
     * Each code is a single static instance that results refer to; JSPOperation sets
     * THREW_EXCEPTION when its work throws.
     */
    public static final OperationResult.ResultCode NOT_YET_PERFORMED=
        new OperationResult.ResultCode("NOT_YET_PERFORMED","The operation has not been performed yet.");

    public static final OperationResult.ResultCode WAS_PERFORMED=
        new OperationResult.ResultCode("WAS_PERFORMED","The operation was performed.");

    public static final OperationResult.ResultCode UNSUCCESSFUL=
        new OperationResult.ResultCode("UNSUCCESSFUL","The operation was not successful.");

    public static final OperationResult.ResultCode THREW_EXCEPTION=
        new OperationResult.ResultCode("THREW_EXCEPTION","The operation threw an exception.");

    /**
     * OperationFactory shares one instance among all requests of an operation, so state kept in a
     * subclass's fields is shared between requests.
     */
    public abstract OperationResult perform(BasicOperationDescriptor theDescriptor,
            HttpServletRequest request,HttpServletResponse response,ServletContext theContext)
            throws ServletException,IOException;
}
