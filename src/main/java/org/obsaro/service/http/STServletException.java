package org.obsaro.service.http;

import javax.servlet.ServletException;

/**
 * ServletException thrown when the server cannot register a servlet.
 */
public class STServletException extends ServletException {

	public STServletException(String msg, Throwable rootCause) {
		// The root cause is passed on so getRootCause returns it.
		super(msg, rootCause);
	}
}
