package org.obsaro.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.obsaro.util.CaselessProfile;
import org.obsaro.util.CollectionUtils;

/**
 * STServiceReference is an internal class which is a wrapper for OSGi
 * service in the bundle framework.
 */
public class STServiceReference implements 
    ServiceReference,
    Serializable
{   
	BundleManager m_manager;
    
	Bundle m_bundle;
	
    Dictionary m_properties;
    
	String[] m_clazzes;
    
    Object m_service = null;

    /**
     * Use count per bundle id, held as Long; a bundle with no uses has no entry.
     */
    HashMap m_counts = new HashMap();
    
    /**
     * Per-bundle service objects, filled only for ServiceFactory services.
     */
    HashMap m_services = new HashMap();
    
    STServiceRegistration m_registration = null;

    /**
     * Initializes this service reference with important data.    
     * @param manager the bundle manager for this service
     * @param registration the registration data if this service
     * @param bundle the bundle the service came from
     * @param clazzes the classes implemented by this service
     * @param service the service object
     * @param properties the service properties
     */
	public void init(
        BundleManager manager,
        STServiceRegistration registration,
        Bundle bundle, 
        String[] clazzes, 
        Object service, 
        Dictionary properties)
	{
		m_manager = manager;
		m_bundle = bundle;
        m_clazzes = clazzes;
        m_service = service;
        
        m_registration = registration;

        // copy the properties, whose keys are case-insensitive, and add the implemented classes
        // as objectClass
        Map m = new CaselessProfile();
        CollectionUtils.putAll(m, properties);
        m_properties = CollectionUtils.toDictionary(m);
        // Written after the copy, so it replaces any objectClass the caller supplied.
        m_properties.put("objectClass", m_clazzes);
    }
    
    /**
     * Returns the service registration object for this service reference
     * @return the service registration object for this service reference
     */
    public STServiceRegistration getServiceRegistration()
    {
        return m_registration;
    }

    /**
     * Sets the service properties for this service
     * @param properties the new service properties for this service
     */
    public void setProperties(Dictionary properties)
	{
		// Only a registered service may change its properties; otherwise IllegalStateException is
		// thrown.
		if (!m_manager.isRegisteredService(this))
		{
			throw new IllegalStateException("Service is not registered");
		}

        // copy the properties, whose keys are case-insensitive, and add the implemented classes
        // as objectClass
        Map m = new CaselessProfile();
        CollectionUtils.putAll(m, properties);
        m_properties = CollectionUtils.toDictionary(m);
        m_properties.put("objectClass", m_clazzes);
        
        // The event is fired after the dictionary is replaced, so listeners read the new
        // properties.
        ServiceEvent event = new ServiceEvent(ServiceEvent.MODIFIED, this);
        
        m_manager.fireServiceEvent(event);
	}
	
    /**
     * Retrieves the service object registration for the specified
     * contextual bundle.  This is where the reference count is incremented.
     * @param bundleID the id of the contextual bundle
     * @return the service object registered for the contextual bundle
     */
	public synchronized Object getService(long bundleID)
	{
        Long id = new Long(bundleID);
        Object service = m_services.get(id);
        
        if (service == null)
        {
        	// A factory is asked once per bundle, and that bundle's object is cached until its
        	// last use is released.
        	if (m_service instanceof ServiceFactory)
        	{
        		Bundle bundle = m_manager.getBundle(bundleID);
                service = ((ServiceFactory)m_service).getService(bundle, m_registration);
                m_services.put(id, service);
        	}
        	else
        	{
                // A plain service object is shared by all bundles and is never put in m_services.
                service = m_service;
        	}
        }

        // Counted on every call, including calls that return a cached object.
        incrUseCount(bundleID);
        return service;
	}

    /**
     * Returns the service registration for the specified bundle by
     * releasing the service for the specified bundle and decrementing
     * the use count
     * @param bundleID the id of the contextual bundle
     * @return true, if successfull, otherwise false
     */
	public synchronized boolean ungetService(long bundleID)
	{
        Long id = new Long(bundleID);
        Object service = m_services.get(id);
        
        if (getUseCount(bundleID) <= 0)
        {
            return false;
        }
        
        long count = decrUseCount(bundleID);
        
        // decrUseCount reports 0 when the last use is released or when no count exists.
        if (count <= 0)
        {
        	if (m_service instanceof ServiceFactory)
            {
                Bundle bundle = m_manager.getBundle(bundleID);
            	((ServiceFactory)m_service).ungetService(bundle, m_registration, service);
            }
            
            // Removing the cached object means the next getService for this bundle asks the
            // factory again.
            m_services.remove(id);
        }

        return true;
	}

    /**
     * Unregisters a service when a service provider calls unregister
     */
	public synchronized void unregisterService()
	{
        if (m_service instanceof ServiceFactory)
		{
            Iterator i = m_services.entrySet().iterator();
			
			while (i.hasNext())
            {
            	Map.Entry entry = (Map.Entry)i.next();
                Long id = (Long)entry.getKey();
                long bundleID = id.longValue();
                Object service = entry.getValue();

                // if the bundle resolves, then release using bundle
        		STBundle stBundle = m_manager.getBundle(bundleID);
                // Bundles that no longer resolve are skipped, so their objects are not handed back
                // to the factory.
                if (stBundle == null) continue;
                
                // release id if service factory
        		((ServiceFactory)m_service).ungetService(stBundle, m_registration, service);
            }
		}
		
        // All counts and cached objects are dropped after the factory has been called.
        m_counts.clear();
        m_services.clear();
	}
	
	public BundleManager getBundleManager()
	{
		return m_manager;
	}
	
    public String[] getClasses()
	{
		// A clone, so callers cannot alter the class list held here.
		return m_clazzes.clone();
	}

    public Dictionary getProperties()
    {
        // Returns the live dictionary, which setProperties replaces as a whole.
        return m_properties;
    }

    public synchronized void clearUseCount(long bundleID)
    {
        Long id = new Long(bundleID);
        m_counts.remove(id);
    }

    public synchronized long incrUseCount(long bundleID)
    {
        Long id = new Long(bundleID);
        Long count = (Long)m_counts.get(id);
        
        long value = 1;
        
        if (count != null)
        {
            value = count.longValue();
            value++;
        }

        // The first use for a bundle stores 1; after that, for example, 3 becomes 4.
        m_counts.put(id, new Long(value));
        return value;
    }
    
    public synchronized long decrUseCount(long bundleID)
    {
        Long id = new Long(bundleID);
        Long count = (Long)m_counts.get(id);
        
        if (count == null)
        {
        	return 0;
        }

        long value = count.longValue();

        // A count of 1 or less removes the entry, so the map only holds counts of 2 or more after
        // a decrement; for example, 3 becomes 2.
        if (value <= 1)
        {
            m_counts.remove(id);
            return 0;
        }

        value--;
        m_counts.put(id, new Long(value));
        return value;
    }

    public synchronized long getUseCount(long bundleID)
	{
        Long id = new Long(bundleID);
        Long count = (Long)m_counts.get(id);
        
        if (count == null)
        {
        	return 0;
        }

        return count.longValue();
	}

    public Object getProperty(String key)
    {
        return m_properties.get(key);
    }

    public String[] getPropertyKeys()
    {
        ArrayList list = new ArrayList();
        // Always includes objectClass, which init and setProperties add.
        Enumeration e = m_properties.keys();
        
        while (e.hasMoreElements())
        {
            list.add(e.nextElement());
        }
        
        String[] keys = new String[list.size()];
        list.toArray(keys);
        
        return keys;
    }

    /*
     * @see ServiceReference#getBundle()
     */
    public Bundle getBundle()
    {
    	// Once the service is unregistered this returns null rather than the registering bundle.
    	if (!m_manager.isRegisteredService(this))
        {
            return null;
        }

        // service reference valid so return the bundle.
        return m_bundle;
    }

    /*
     * @see ServiceReference#getUsingBundles()
     */
    public synchronized Bundle[] getUsingBundles()
    {
        // m_counts only holds the bundles whose use count is above 0.
        ArrayList bundles = new ArrayList();
        for (Iterator i = m_counts.keySet().iterator(); i.hasNext();)
        {
            Bundle bundle = m_manager.getBundle(((Long)i.next()).longValue());
            if (bundle != null)
            {
                bundles.add(bundle);
            }
        }

        if (bundles.isEmpty())
        {
            return null;
        }
        return (Bundle[])bundles.toArray(new Bundle[bundles.size()]);
    }

    /*
     * @see ServiceReference#isAssignableTo(Bundle, String)
     */
    public boolean isAssignableTo(Bundle bundle, String className)
    {
        try
        {
            return bundle.loadClass(className) == m_bundle.loadClass(className);
        }
        catch (ClassNotFoundException x)
        {
            return false;
        }
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof ServiceReference)
        {
            // References are equal when they share a registration, which matches hashCode.
            return m_registration.equals(((STServiceReference)obj).m_registration);
        }
            
        return super.equals(obj);
    }
 
    public int hashCode()
    {
        return m_registration.hashCode();
    }
}
