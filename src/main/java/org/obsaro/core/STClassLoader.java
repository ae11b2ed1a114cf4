package org.obsaro.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;

/**
 * STClassLoader loads the classes and resources of a bundle from its
 * contents.  The framework's own class loader is asked first, so bundles
 * share the framework, OSGi, servlet and Tomcat classes with it.
 */
public class STClassLoader extends ClassLoader
{
    /**
     * Constructs the class loader of a bundle
     * @param manager the manager of the bundle
     * @param location the location of the bundle
     * @param contents the contents of the bundle
     */
    public STClassLoader(BundleManager manager, String location, STBundleContents contents)
    {
        // The framework's loader is the parent and is asked first, so a bundle's own copy of a
        // class it can load is never used.
        super(BundleManager.class.getClassLoader());
        m_manager = manager;
        m_location = location;
        m_contents = contents;
    }

    /**
     * Creates the bundle of these contents with the next free id
     * @return the new bundle
     */
    public STBundle createBundle()
    {
        // The id comes from the manager's getOpenId at the moment the bundle is created.
        return new STBundle(m_manager, this, m_location, m_manager.getOpenId());
    }

    public STBundleContents getContents()
    {
        return m_contents;
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
        // "org.x.A" is looked up as "org/x/A.class" and "org.x.A$B" as "org/x/A$B.class".
        byte[] bytes = m_contents.getEntry(name.replace('.', '/') + ".class");
        if (bytes == null)
        {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /**
     * Returns a URL that reads the entry from the bundle's contents
     */
    protected URL findResource(String name)
    {
        final byte[] bytes = m_contents.getEntry(name);
        if (bytes == null)
        {
            return null;
        }

        try
        {
            // The URL carries its own handler, so the "bundle" protocol needs no global handler.
            // Entry "a/b.txt" gives "bundle:/a/b.txt", which reads the bytes captured here.
            return new URL("bundle", "", -1, "/" + name, new URLStreamHandler()
            {
                protected URLConnection openConnection(URL url)
                {
                    return new URLConnection(url)
                    {
                        public void connect()
                        {
                        }

                        public InputStream getInputStream()
                        {
                            // Each call gives a new stream that reads from the first byte.
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
        }
        catch (MalformedURLException x)
        {
            // An unbuildable URL is treated as a missing resource.
            return null;
        }
    }

    protected Enumeration findResources(String name)
    {
        URL url = findResource(name);
        if (url == null)
        {
            // There is at most one URL, because the contents hold one entry per name.
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        return Collections.enumeration(Collections.singletonList(url));
    }

    BundleManager m_manager;

    String m_location;

    STBundleContents m_contents;
}
