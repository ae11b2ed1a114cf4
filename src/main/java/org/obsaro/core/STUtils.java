package org.obsaro.core;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * STUtils contains OSGi related utility methods
 */
public class STUtils
{
    /**
     * Returns a map of service reference properties
     * @param ref the service reference
     * @return a map of service reference properties
     */
    public static Map getProperties(ServiceReference ref)
    {
        // Keys are read once, and each value is stored as getProperty returns it.
        String[] keys = ref.getPropertyKeys();
        
        Map m = new HashMap(keys.length);
        
        for (int i = keys.length; i-- > 0;)
        {
            m.put(keys[i], ref.getProperty(keys[i]));
        }
        
        return m;
    }
}
