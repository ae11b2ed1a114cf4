/*
 * Gives a service provider its handle on one registered service: getReference and setProperties go
 * straight to the wrapped STServiceReference, while unregister asks that reference's bundle
 * manager to drop this registration.
 */
package org.obsaro.core;

import java.io.Serializable;
import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * STServiceRegistration is an internal class
 */
public class STServiceRegistration implements 
    ServiceRegistration,
    Serializable
{
    STServiceReference m_reference;

    public STServiceRegistration(STServiceReference reference) 
    {
        m_reference = reference;
    }

    /**
     * Finalize method for service registration
     */
    protected void finalize() throws Throwable
    {
        // Unregistering when the object is collected; any error is swallowed so finalization still
        // reaches the superclass.
        try { unregister(); } catch(Throwable e) { }
        super.finalize();
    }

    public ServiceReference getReference()
    {
        return m_reference;
    }

    public void setProperties(Dictionary properties)
    {
        m_reference.setProperties(properties);
    }

    public void unregister()
    {
        m_reference.getBundleManager().unregisterService(this);
    }
}
