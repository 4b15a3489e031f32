package org.daltetix.util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.daltetix.FMOperationDescriptor;

/**
 * Provider of the resource that a data source URL names, obtained and closed with the request,
 * servlet context, operation parameters and environment, and operation descriptor.
 */
public interface DataSource
{
  public abstract Object getDataSource(String dataSourceURL, HttpServletRequest request, ServletContext servletContext, Map theParameters, Map theEnvironment, FMOperationDescriptor theOperationDescriptor) throws IOException;
  public abstract void closeDataSource(String dataSourceURL, HttpServletRequest request, ServletContext servletContext, Map theParameters, Map theEnvironment, FMOperationDescriptor theOperationDescriptor) throws IOException;
  
}
