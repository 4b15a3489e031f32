package org.daltetix.util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.FMOperationDescriptor;

/**
 * Provider of a named resource, obtained and closed with the request, servlet context, application
 * and session maps, and operation descriptor.
 */
public interface DataSource
{
  public abstract Object getDataSource(String name, HttpServletRequest request, ServletContext servletContext, Map applicationMap, Map sessionMap, FMOperationDescriptor theOperationDescriptor) throws IOException;
  public abstract void closeDataSource(String name, HttpServletRequest request, ServletContext servletContext, Map applicationMap, Map sessionMap, FMOperationDescriptor theOperationDescriptor) throws IOException;
  
}
