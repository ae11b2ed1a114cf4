package org.obsaro.service.http;

/*
 * Constants for the http service
 */
public interface STHttpConstants {
   /** the property for the protocol to use - <code>org.osgi.service.http.protocol</code>*/
   String KEY_PROTOCOL = "org.osgi.service.http.protocol";

   /** the default value for the protocol - <code>http</code>*/
   String DEFAULT_PROTOCOL = "http";
   
   /** the property for the hostname to use - <code>org.osgi.service.http.hostname</code>*/
   String KEY_HOSTNAME = "org.osgi.service.http.hostname";
   
   /** the property for the port to use - <code>org.osgi.service.http.port</code>*/
   String KEY_PORT = "org.osgi.service.http.port";
   
   /** the default port - <code>8080</code> */
   int DEFAULT_PORT = 8080;

}
