package org.obsaro.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.obsaro.util.ProfileMap;

/**
 * STBundle is the framework's Bundle.  Its map holds what storage persists
 * (location, id and state), so a bundle read back from storage is a plain
 * STBundle with only these entries.
 */
public class STBundle extends ProfileMap implements Bundle
{
    /**
     * These keys name the entries that storage persists, so renaming one changes the stored
     * format.
     */
    static final String KEY_LOCATION = "location";
    static final String KEY_ID = "id";
    static final String KEY_STATE = "state";

    /**
     * Constructs an empty bundle, to be filled from storage
     */
    STBundle()
    {
    }

    /**
     * Constructs an installed bundle
     * @param manager the manager of the bundle
     * @param loader the class loader of the bundle
     * @param location the location of the bundle
     * @param id the bundle id
     */
    STBundle(BundleManager manager, STClassLoader loader, String location, long id)
    {
        // Methods that use the manager or the loader need this constructor; the empty one leaves
        // both null.
        m_manager = manager;
        m_loader = loader;
        put(KEY_LOCATION, location);
        setBundleId(id);
        // Taken at install time and never changed by this class.
        m_lastModified = System.currentTimeMillis();
    }

    public int getState()
    {
        // A map with no state entry reads as UNINSTALLED, as does a freshly filled empty bundle.
        return getInt(KEY_STATE, UNINSTALLED);
    }

    /**
     * Sets the state and wakes the threads waiting for it to change
     * @param state the new state
     */
    public synchronized void setState(int state)
    {
        // notifyAll must hold this monitor, so the method is synchronized.
        setInt(KEY_STATE, state);
        notifyAll();
    }

    public long getBundleId()
    {
        // A bundle without a stored id reads as -1.
        return getLong(KEY_ID, -1);
    }

    public void setBundleId(long id)
    {
        setLong(KEY_ID, id);
    }

    public String getLocation()
    {
        return getString(KEY_LOCATION);
    }

    public ClassLoader getClassLoader()
    {
        return m_loader;
    }

    /**
     * Returns the activator named by the Bundle-Activator header, made once
     * through the bundle's class loader
     * @return the activator, or null if the bundle has none
     * @throws BundleException if the activator cannot be created
     */
    public synchronized BundleActivator getBundleActivator() throws BundleException
    {
        String name = (String)getHeaders().get(Constants.BUNDLE_ACTIVATOR);
        // A bundle without a Bundle-Activator header gets null. Once made, the same activator is
        // returned on every call.
        if (m_activator != null || name == null)
        {
            return m_activator;
        }

        try
        {
            // The name is trimmed because manifest values may carry spaces. Loading asks the
            // framework's class loader first.
            m_activator = (BundleActivator)loadClass(name.trim()).newInstance();
        }
        catch (Throwable t)
        {
            // Catching Throwable also turns a wrong type, a failing constructor or static
            // initializer into an STException that keeps the cause.
            throw new STException("Could not create the activator of bundle '" + getLocation() + "'", t);
        }
        return m_activator;
    }

    public synchronized BundleContext getBundleContext()
    {
        if (m_context == null)
        {
            // Made on first use and then kept, so a bundle has one context.
            m_context = new STBundleContext(m_manager, this);
        }
        return m_context;
    }

    public void start() throws BundleException
    {
        // The lifecycle calls go to the manager by id, which is read from the map on each call.
        m_manager.startBundle(getBundleId());
    }

    public void stop() throws BundleException
    {
        m_manager.stopBundle(getBundleId());
    }

    public void update() throws BundleException
    {
        m_manager.updateBundle(getBundleId());
    }

    public void update(InputStream in) throws BundleException
    {
        m_manager.updateBundle(getBundleId(), in);
    }

    public void uninstall() throws BundleException
    {
        m_manager.uninstallBundle(getBundleId());
    }

    public Dictionary getHeaders()
    {
        return m_loader.getContents().getHeaders();
    }

    public Dictionary getHeaders(String locale)
    {
        // The locale is ignored; every locale gets the raw headers.
        return getHeaders();
    }

    public String getSymbolicName()
    {
        return (String)getHeaders().get(Constants.BUNDLE_SYMBOLICNAME);
    }

    public ServiceReference[] getRegisteredServices()
    {
        ArrayList refs = new ArrayList();
        ServiceReference[] registered = m_manager.getRegisteredServices();
        for (int i = 0; i < registered.length; i++)
        {
            // Identity comparison, as in equals, so only services registered by this very object
            // count.
            if (registered[i].getBundle() == this)
            {
                refs.add(registered[i]);
            }
        }
        // Gives an empty array, not null, when the bundle registered nothing.
        return (ServiceReference[])refs.toArray(new ServiceReference[refs.size()]);
    }

    public ServiceReference[] getServicesInUse()
    {
        return m_manager.getServicesInUse(getBundleId());
    }

    /**
     * No policy is defined, so the bundle has every permission
     */
    public boolean hasPermission(Object permission)
    {
        return true;
    }

    public URL getResource(String name)
    {
        return m_loader.getResource(name);
    }

    public Enumeration getResources(String name) throws IOException
    {
        return m_loader.getResources(name);
    }

    public Class loadClass(String name) throws ClassNotFoundException
    {
        return m_loader.loadClass(name);
    }

    /**
     * Returns an entry of the bundle's own contents, without asking the
     * framework's class loader
     */
    public URL getEntry(String name)
    {
        // Jar entry names have no leading slash, so "/a/b.txt" and "a/b.txt" name the same entry.
        // Calling findResource directly skips the parent loader.
        return m_loader.findResource(name.startsWith("/") ? name.substring(1) : name);
    }

    public Enumeration getEntryPaths(String path)
    {
        Vector names = getEntryNames(path, false);
        // Gives null, not an empty enumeration, when nothing is found.
        return names.isEmpty() ? null : names.elements();
    }

    public Enumeration findEntries(String path, String filePattern, boolean recurse)
    {
        // Each * becomes .* and the rest is quoted literally. For example, "*.txt" becomes
        // "\Q\E.*\Q.txt\E" and matches "hello.txt". A null pattern matches every name.
        String pattern = "\\Q" + (filePattern == null ? "*" : filePattern).replace("*", "\\E.*\\Q") + "\\E";
        Vector urls = new Vector();
        for (Iterator i = getEntryNames(path, recurse).iterator(); i.hasNext();)
        {
            String name = (String)i.next();
            // A folder entry such as "a/b/" is matched by its own last name "b".
            String file = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            if (file.substring(file.lastIndexOf('/') + 1).matches(pattern))
            {
                urls.add(getEntry(name));
            }
        }
        return urls.isEmpty() ? null : urls.elements();
    }

    /**
     * Returns the names of the entries below the given path, only the direct
     * children unless recurse is set
     */
    Vector getEntryNames(String path, boolean recurse)
    {
        // Normalizes "/a" and "a" to "a/". An empty path or "/" gives an empty prefix, which means
        // the whole jar.
        String prefix = path.startsWith("/") ? path.substring(1) : path;
        if (prefix.length() > 0 && !prefix.endsWith("/"))
        {
            prefix += "/";
        }

        Vector names = new Vector();
        for (Iterator i = m_loader.getContents().getEntryNames().iterator(); i.hasNext();)
        {
            String name = (String)i.next();
            // The slash is searched only after the prefix. A direct child has none, or only a
            // trailing one for a folder. With prefix "a/", "a/b.txt" and "a/c/" are kept, while
            // "a/c/d.txt" is kept only with recurse.
            int slash = name.indexOf('/', prefix.length());
            // The length test leaves out the folder entry "a/" itself.
            if (name.startsWith(prefix) && name.length() > prefix.length()
                && (recurse || slash < 0 || slash == name.length() - 1))
            {
                names.add(name);
            }
        }
        return names;
    }

    public long getLastModified()
    {
        return m_lastModified;
    }

    /**
     * A bundle changes while it sits in hash sets, so it is only equal to itself
     */
    public boolean equals(Object obj)
    {
        return obj == this;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    BundleManager m_manager = null;

    STClassLoader m_loader = null;

    BundleActivator m_activator = null;

    BundleContext m_context = null;

    long m_lastModified = 0;
}
