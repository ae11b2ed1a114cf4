package org.obsaro.service.http;

import javax.servlet.Servlet;

import org.apache.tomcat.core.ServletWrapper;

/**
 * Each servlet that is registered will have a wrapper, so that the
 * ServletWrapper functionality can be reused for a preloaded servlet.
 */
public class STServletWrapper extends ServletWrapper
{

    /** Wraps a preloaded servlet object and sets the servlet class name
     * from it.
     */
    STServletWrapper(Servlet servlet ) {
	// The class name is taken from the instance so the wrapper reports the real servlet class.
	String name=servlet.getClass().getName();
	setServletClass(name);
	// Storing the instance means the wrapper uses this object instead of loading the class.
	this.servlet=servlet;
    }

}
