package org.obsaro.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.obsaro.util.ElementMap;
import org.obsaro.util.LangUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * STConfiguration provides access to the ObsaRo and OSGi configuration
 * parameters.  The OSGi parameters with defaults are:
 * 
 * org.osgi.framework.language
 * org.osgi.framework.os.name
 * org.osgi.framework.os.version
 * org.osgi.framework.processor
 * org.osgi.framework.vendor
 * org.osgi.framework.version
 * 
 *  The ObsaRo parameters are:
 *  root-directory
 *  bundle-timeout-minutes
 */
public class STConfiguration
{
    /**
     * Config keys; only root-directory and bundle-timeout-minutes also have entries in DEFAULTS,
     * so log-bundle-url reads as null unless configured.
     */
    static final String KEY_ROOT_DIRECTORY = "root-directory";
    static final String KEY_BUNDLE_TIMEOUT_MINUTES = "bundle-timeout-minutes";
    static final String KEY_LOG_BUNDLE_URL = "log-bundle-url";

    /**
     * Constructs a STConfiguration from an XML input stream
     * @param in the input stream containing the XML configuration
     * @throws IOException if an I/O error occurs
     * @throws SAXException if there is a SAX error parsing the XML
     */
    public STConfiguration(InputStream in) throws SAXException, IOException
    {
        super();
        // Load is the only step, so a stream that fails to parse fails construction with the same
        // exception.
        load(in);
    }

    /**
     * Load configuration from XML.
     * @param in an input stream containing XML data
     * @throws IOException if an I/O error occurs
     * @throws SAXException if a SAX error occurs
     */
    public void load(InputStream in) throws SAXException, IOException
    {
        // Called again on an existing instance, this reads into the same map rather than starting
        // from a fresh one.
        m_map.load(in);
    }

    /**
     * Saves the configuration to an output stream in XML format
     * @param out the output stream
     * @throws IOException if an I/O error occurs
     */
    public void save(OutputStream out) throws IOException
    {
        m_map.save(out);
    }

    /**
     * Retrieves a configuration property for ObsaRo
     * @param key the property key
     * @return the property value
     */
    public String getSTProperty(String key)
    {
        // A configured value wins over a default; DEFAULTS is consulted only when the configured
        // value is null.
        String value = LangUtils.toString(m_map.get(key));

        if (value == null)
        {
            value = LangUtils.toString(DEFAULTS.get(key));
        }

        return value;
    }

    /**
     * Sets a configuration property for ObsaRo
     * @param key the property key
     * @param value the property value
     */
    public void setSTProperty(String key, String value)
    {
        // Stored in the configured map, so it shadows any default for the same key from then on.
        m_map.put(key, value);
    }
    
    /**
     * Returns the keys of the default and configured properties
     * @return the keys of the default and configured properties
     */
    public String[] getSTPropertyKeys()
    {
        // Defaults first, then configured keys, with no de-duplication: a key that is both
        // defaulted and configured is listed twice.
        ArrayList keys = new ArrayList(DEFAULTS.keySet());
        keys.addAll(m_map.keySet());
        String[] results = new String[keys.size()];
        keys.toArray(results);
        return results;
    }

    /**
     * Returns the root directory for ObsaRo storage
     * @return the root directory for ObsaRo storage
     */
    public String getRootDirectory()
    {
        return getSTProperty(KEY_ROOT_DIRECTORY);
    }

    /**
     * Returns the bundle timeout in minutes
     * @return the bundle timeout in minutes
     */
    public int getBundleTimeoutMinutes()
    {
        String value = getSTProperty(KEY_BUNDLE_TIMEOUT_MINUTES);
        // The fallback of 2 matches the bundle-timeout-minutes entry in DEFAULTS.
        return LangUtils.toInt(value, 2);
    }

    Element m_element = null;

    ElementMap m_map = new ElementMap();
    
    /**
     * Shared by every STConfiguration and filled once when the class is initialized.
     */
    static final Map DEFAULTS = new HashMap();

    static
    {
        DEFAULTS.put(KEY_BUNDLE_TIMEOUT_MINUTES, "2");
        DEFAULTS.put("org.osgi.framework.version", "1.0");
        DEFAULTS.put("org.osgi.framework.vendor", "obsaro.org");
        DEFAULTS.put("org.osgi.framework.language", "en");
        // The OS values are read from system properties at class initialization; later changes to
        // those properties are not seen.
        DEFAULTS.put("org.osgi.framework.os.name", System.getProperty("os.name"));
        DEFAULTS.put("org.osgi.framework.os.version", System.getProperty("os.version"));
        DEFAULTS.put("org.osgi.framework.processor", System.getProperty("os.arch"));
        DEFAULTS.put(KEY_ROOT_DIRECTORY, "./stcache");
    }
}
