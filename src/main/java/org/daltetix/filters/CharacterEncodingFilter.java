/*
 * Sets the character encoding of every request before handing it down the chain, so that later
 * parameter or body reads decode with it. init reads the encoding once from the CHARACTER_ENCODING
 * init parameter, and doFilter applies that stored value to each request.
 */
package org.daltetix.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Esta clase es un filtro de servlet que simplemente asigna el 
 * Caracter Encoding del request.
 */

public class CharacterEncodingFilter implements Filter{

	private FilterConfig filterConfig;
	private String characterEncoding;
	public final static String DEFAULT_CHARACTER_ENCODING="ISO-8859-1";
	public final static String CHARACTER_ENCODING_PARAM="CHARACTER_ENCODING";

	public CharacterEncodingFilter(){
	}

	public void init(FilterConfig filterConfig){
		this.filterConfig=filterConfig;
		String tempCharEnc=filterConfig.getInitParameter(
		   CharacterEncodingFilter.CHARACTER_ENCODING_PARAM);
		// A missing or blank parameter falls back to ISO-8859-1. Otherwise the value is trimmed
		// and upper-cased, so " utf-8 " becomes "UTF-8".
		if (tempCharEnc!=null && tempCharEnc.trim().length()>0) {
			characterEncoding=tempCharEnc.trim().toUpperCase();
		}else{
			characterEncoding=CharacterEncodingFilter.DEFAULT_CHARACTER_ENCODING;
		}
		System.out.println("Character encoding filter set to: "+characterEncoding);
	}

	public void destroy(){
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	  throws IOException, ServletException{
		// This must run before anything reads the request's parameters or body, because the
		// servlet API ignores the encoding once they have been read.
		request.setCharacterEncoding(characterEncoding);
		chain.doFilter(request, response);
	}
	public FilterConfig getFilterConfig(){
		return this.filterConfig;
	}
}
