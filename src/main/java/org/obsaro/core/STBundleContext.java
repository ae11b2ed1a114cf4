/*
 * Gives one bundle its view of the framework by passing each call on to the BundleManager. Calls
 * made on behalf of the bundle (adding listeners, registering, getting and ungetting services)
 * also pass the bundle's id. Removing listeners, looking up services and installing go to the
 * manager without the id. Data files are found in the manager's storage by the bundle's location.
 */
package org.obsaro.core;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.obsaro.util.LDAPUtils;

/**
 * STBundleContext is the BundleContext of a bundle; each call goes to the
 * bundle manager on behalf of the bundle.
 */
public class STBundleContext implements BundleContext
{
    public STBundleContext(BundleManager manager, STBundle bundle)
    {
        m_manager = manager;
        m_bundle = bundle;
    }

    /**
     * The id is read from the bundle on each call rather than kept here, so a later setBundleId on
     * the bundle is seen by every call that follows.
     */
    long getId()
    {
        return m_bundle.getBundleId();
    }

    public String getProperty(String key)
    {
        return m_manager.getConfiguration().getSTProperty(key);
    }

    public Bundle getBundle()
    {
        return m_bundle;
    }

    public Bundle installBundle(String location) throws BundleException
    {
        return m_manager.installBundle(location);
    }

    public Bundle installBundle(String location, InputStream in) throws BundleException
    {
        return m_manager.installBundle(location, in);
    }

    public Bundle getBundle(long id)
    {
        return m_manager.getBundle(id);
    }

    public Bundle[] getBundles()
    {
        return m_manager.getBundles();
    }

    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException
    {
        m_manager.addServiceListener(getId(), listener, filter);
    }

    public void addServiceListener(ServiceListener listener)
    {
        m_manager.addServiceListener(getId(), listener);
    }

    public void removeServiceListener(ServiceListener listener)
    {
        m_manager.removeServiceListener(listener);
    }

    public void addBundleListener(BundleListener listener)
    {
        m_manager.addBundleListener(getId(), listener);
    }

    public void removeBundleListener(BundleListener listener)
    {
        m_manager.removeBundleListener(listener);
    }

    public void addFrameworkListener(FrameworkListener listener)
    {
        m_manager.addFrameworkListener(getId(), listener);
    }

    public void removeFrameworkListener(FrameworkListener listener)
    {
        m_manager.removeFrameworkListener(listener);
    }

    public ServiceRegistration registerService(String[] clazzes, Object service, Dictionary properties)
    {
        return m_manager.registerService(getId(), clazzes, service, properties);
    }

    public ServiceRegistration registerService(String clazz, Object service, Dictionary properties)
    {
        return registerService(new String[] { clazz }, service, properties);
    }

    public ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException
    {
        return m_manager.getServiceReferences(clazz, filter);
    }

    public ServiceReference[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException
    {
        // This is the same manager call as getServiceReferences, so both methods give the same
        // result for the same arguments.
        return m_manager.getServiceReferences(clazz, filter);
    }

    public ServiceReference getServiceReference(String clazz)
    {
        return m_manager.getServiceReference(clazz);
    }

    public Object getService(ServiceReference reference)
    {
        // The cast means only references made by this framework may be passed; any other
        // ServiceReference throws ClassCastException here, and the same holds for ungetService and
        // the filter's match.
        return m_manager.getService(getId(), (STServiceReference)reference);
    }

    public boolean ungetService(ServiceReference reference)
    {
        return m_manager.ungetService(getId(), (STServiceReference)reference);
    }

    public File getDataFile(String name)
    {
        // Files are looked up by the bundle's location, not by its id.
        return m_manager.getStorage().getDataFile(m_bundle.getLocation(), name);
    }

    /**
     * Returns a filter that matches the properties of services, or any
     * dictionary, through LDAPUtils
     */
    public Filter createFilter(final String filter) throws InvalidSyntaxException
    {
        // The parsed result is discarded: this call only checks the syntax, so a bad filter throws
        // InvalidSyntaxException when it is created, and match parses the string again on every
        // call.
        LDAPUtils.parse(filter);
        return new Filter()
        {
            public boolean match(ServiceReference reference)
            {
                // Matching a reference means matching the properties of the STServiceReference it
                // is cast to.
                return match(((STServiceReference)reference).getProperties());
            }

            public boolean match(Dictionary dictionary)
            {
                try
                {
                    return LDAPUtils.match(dictionary, filter);
                }
                catch (InvalidSyntaxException x)
                {
                    // An InvalidSyntaxException raised while matching counts as no match and does
                    // not reach the caller.
                    return false;
                }
            }

            public boolean matchCase(Dictionary dictionary)
            {
                // There is no separate case-sensitive match; this gives exactly what
                // match(Dictionary) gives.
                return match(dictionary);
            }

            public String toString()
            {
                return filter;
            }

            public boolean equals(Object obj)
            {
                // Equality compares the filter text exactly, so it also holds for any other Filter
                // whose toString returns the same string; hashCode uses that same string so that
                // the two stay consistent.
                return obj instanceof Filter && filter.equals(obj.toString());
            }

            public int hashCode()
            {
                return filter.hashCode();
            }
        };
    }

    BundleManager m_manager;

    STBundle m_bundle;
}
