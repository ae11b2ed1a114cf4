package org.obsaro.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * STBundleContents holds the manifest headers and the entries of a bundle
 * jar.  Everything is read when it is constructed, so the jar file may be
 * closed right afterwards.
 */
public class STBundleContents
{
    /**
     * Reads the headers and the entries of the given jar
     * @param jarFile the bundle jar
     * @throws IOException if the jar cannot be read
     */
    public STBundleContents(JarFile jarFile) throws IOException
    {
        // A jar without a manifest gives null here, and the headers stay empty.
        Manifest manifest = jarFile.getManifest();
        if (manifest != null)
        {
            Map attributes = manifest.getMainAttributes();
            for (Iterator i = attributes.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                // Keys become plain Strings, so later lookups are case-sensitive on the header
                // name as written in the manifest.
                m_headers.put(entry.getKey().toString(), entry.getValue());
            }
        }

        // One buffer is reused for every entry; each entry's bytes go into a fresh stream.
        byte[] buffer = new byte[32768];
        for (Enumeration e = jarFile.entries(); e.hasMoreElements();)
        {
            JarEntry entry = (JarEntry)e.nextElement();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = jarFile.getInputStream(entry);
            try
            {
                for (int count; (count = in.read(buffer)) != -1;)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                // Closed even when reading fails, and the IOException still reaches the caller.
                in.close();
            }
            // Every entry is held in memory for the life of these contents.
            m_entries.put(entry.getName(), out.toByteArray());
        }
    }

    /**
     * Returns the main attributes of the manifest
     * @return the manifest headers
     */
    public Dictionary getHeaders()
    {
        return m_headers;
    }

    /**
     * Returns the bytes of an entry
     * @param name the entry name, such as "org/obsaro/A.class"
     * @return the bytes of the entry, or null if there is no such entry
     */
    public byte[] getEntry(String name)
    {
        return (byte[])m_entries.get(name);
    }

    /**
     * Returns the names of all entries
     * @return the names of all entries
     */
    public Set getEntryNames()
    {
        // Returns the live key set of the entries, not a copy.
        return m_entries.keySet();
    }

    Hashtable m_headers = new Hashtable();

    Map m_entries = new HashMap();
}
