/*
 * Keeps installed bundles on disk under a root directory taken from the manager's configuration.
 * Each bundle location gets its own folder, named by escaping the location, holding the bundle
 * jar, its .bak copy and data files. An XML index, storage.xml in the root, holds one property map
 * per bundle location; it is read once, cached in m_index, and rewritten whole after each update
 * or uninstall. Install copies the jar bytes into the folder and opens them as STBundleContents,
 * while backup and restore copy the jar to and from its .bak file.
 */
package org.obsaro.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.osgi.framework.BundleException;
import org.obsaro.util.ElementMap;
import org.obsaro.util.IOUtils;
import org.obsaro.util.LangUtils;
import org.xml.sax.SAXException;

/**
 * STStorage persists service tango in an internal storage structure
 * 
 */
public class STStorage
{
    static final String BUNDLE_FOLDER_PREFIX = "bundle.";
    static final String FILE_SEPARATOR = System.getProperty("file.separator");
    static final String STORAGE_DIRECTORY_FILE_NAME = "storage.xml";

    /**
     * Index key for the bundle entries; getStorageElements reads it and putBundleElements writes
     * it back.
     */
    public static final String KEY_BUNDLES = "bundle";

    /**
     * Constructs a STStorage object 
     * @param bundleManager the manager for storage
     * @throws BundleException if there is an error
     */
    public STStorage(BundleManager bundleManager) throws BundleException
    {
        super();

        m_manager = bundleManager;
        
        // Unless configured otherwise, this is the default ./stcache, relative to the working
        // directory.
        m_rootName = m_manager.getConfiguration().getRootDirectory();
        m_root = new File(m_rootName);
    
        // A missing root is created together with any missing parents; if that fails, construction
        // aborts with STException.
        if (!m_root.exists())
        {
            if (!m_root.mkdirs())
            {
                throw new STException("Could not create storage directory '"
                    + m_rootName + "'");
            }
        }
    
        // Also reached when the path already exists as a plain file, since mkdirs is then never
        // tried.
        if (!m_root.isDirectory())
        {
            throw new STException("Invalid storage directory name '"
                + m_rootName + "'");
        }
    }
   
    public File getRootDirectory()
    {
        return m_root;
    }

    public String getIndexName()
    {
        File root = getRootDirectory();
        return root.getAbsolutePath() 
                + FILE_SEPARATOR + STORAGE_DIRECTORY_FILE_NAME;
    }

    /**
     * Loads the index lazily and caches it, so later calls and all updates share one in-memory map
     * and the file is not read again.
     */
    protected synchronized ElementMap getIndex() throws SAXException, IOException
    {
        if (m_index != null)
        {
            return m_index;
        }

        InputStream in = null;

        try
        {
            String indexName = getIndexName();
            
            File fileIndex = new File(indexName);
            
            if (!fileIndex.exists())
            {
                // With no index file yet, it starts from an empty storage element, so callers
                // always get a map.
                m_index = new ElementMap(new ByteArrayInputStream("<storage></storage>".getBytes()));
            }
            else
            {
                in = new FileInputStream(indexName);
                in = new BufferedInputStream(in);
                m_index = new ElementMap(in);
            }
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch(Throwable t) { }
            }
        }

        return m_index;
    }
    
    /**
     * Rewrites the whole index file from the given map; a null index writes nothing.
     */
    protected synchronized void saveIndex(ElementMap index) throws IOException
    {
        if (index == null)
        {
            return;
        }

        String indexName = getIndexName();
        OutputStream out = new FileOutputStream(indexName);

        try
        {
            out = new BufferedOutputStream(out);
            index.save(out);
        }
        finally
        {
            if (out != null)
            {
                try { out.close(); } catch(Throwable t) { }
            }
        }
    }

    /**
     * Replaces the stored entry for this bundle's location, then saves. Walking the list backwards
     * keeps the indexes of unvisited entries valid as matches are removed, and removes every
     * duplicate for the location, not just the first.
     */
    public void updateBundleState(STBundle stBundle) throws SAXException, IOException
    {
        ElementMap index = getIndex();
        List bundles = getStorageElements(index);
       
        String location = stBundle.getLocation();
       
        for (int i = bundles.size(); i-- > 0;)
        {
            Map m = (Map)bundles.get(i);
            
            String l = LangUtils.toString(m.get("location"));
            if (l != null && l.equals(location))
            {
                bundles.remove(i);
            }
        }
        
        // The STBundle itself is stored as the entry, so the index records its current properties.
        bundles.add(stBundle);
        // The list may be a new list built by getStorageElements, so it must be put back into the
        // index before saving.
        putBundleElements(index, bundles);
        saveIndex(index);
    }

    void putBundleElements(Map index, List bundles)
    {
        index.put(KEY_BUNDLES, bundles);
    }
    
    /**
     * Normalizes the bundle entries to a list: none gives an empty list, a list is returned as is
     * (edits change the index), and a single value is wrapped in a one-element list.
     */
    public List getStorageElements(Map index) throws IOException, SAXException
    {
        Object value = index.get(KEY_BUNDLES);
        
        List bundles = null;
        
        if (value == null)
        {
            bundles = new ArrayList(0);
        }
        else if (value instanceof List)
        {
            bundles = (List)value;
        }
        else
        {
            bundles = new ArrayList(1);
            bundles.add(value);
        }
        
        return bundles;
    }

    /**
     * Builds a fresh STBundle for each index entry by copying its properties, so changes to the
     * returned bundles do not touch the cached index.
     */
    protected Set getInstalledBundles() throws IOException, SAXException
    {
        Map index = getIndex();
        
        List bundles = getStorageElements(index);
        Set all = new HashSet(bundles.size());
        
        for (Iterator i = bundles.iterator(); i.hasNext();)
        {
            Map properties = (Map)i.next();

            STBundle bundle = new STBundle();
            bundle.putAll(properties);
            
            all.add(bundle);
        }
        
        return all;
    }

    /**
     * Turns a location into one folder name: letters, digits and other Java identifier characters
     * stay, while '$' and everything else become '$' plus four hex digits. For example
     * "file:a.jar" becomes "file$003aa$002ejar".
     */
    protected String toValidPath(String string)
    {
        StringBuffer buffer = new StringBuffer();
        int length = string.length();
        
        for (int i=0; i<length; i++)
        {
            char c = string.charAt(i);
            
            if ((Character.isJavaIdentifierPart(c) 
                || Character.isDigit(c))
                && c != '$')
            {
                buffer.append(c);
            }
            else
            {
                // escape as '$' followed by four hex digits
                buffer.append('$');
                
                String hex = Integer.toHexString(c);
                // Pads to four digits: for ':' the hex is "3a", so j runs 2 then 3 and two zeros
                // are added, giving "003a".
                for (int j=hex.length(); j++<4;)
                {
                    buffer.append('0');
                }

                buffer.append(hex);
            }
        }

        return buffer.toString();
    }

    /**
     * Reverses toValidPath, expecting every '$' to be followed by exactly four hex digits, which
     * it decodes and skips.
     */
    protected String fromValidPath(String pathname)
    {
        StringBuffer buffer = new StringBuffer();
        int length = pathname.length();
        
        for (int i=0; i<length; i++)
        {
            char c = pathname.charAt(i);
            
            if (c != '$')
            {
                buffer.append(c);
            }
            else
            {
                String hex = pathname.substring(i+1, i+5);
                c = (char)Integer.parseInt(hex, 16);
                buffer.append(c);
                i += 4;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns null when no jar has been installed for the location; I/O errors are rethrown as
     * STException naming the location.
     */
    protected STBundleContents getBundleContents(String location) throws BundleException
    {
        JarFile jarFile = null;
        
        try
        {
            String jarName = getJarName(location);
            
            File file = new File(jarName);
            if (!file.exists())
            {
                return null;
            }
                
            jarFile = new JarFile(file);
            
            return new STBundleContents(jarFile);
        }
        catch (IOException e)
        {
            throw new STException("Error getting jar file for bundle '" + location + "'", e);
        }
        finally
        {
            // The jar is closed as soon as STBundleContents has been built from it.
            if (jarFile != null)
            {
                try { jarFile.close(); } catch (Throwable x) { }
            }
        }
    }

    /**
     * Copies the bundle jar into the location's folder and opens it. The bytes come from the given
     * stream or, when it is null, from the source.
     */
    STBundleContents installBundle(String source, String location, InputStream in) throws BundleException
    {
        String contentDirName = getFolderName(location);
        String jarName = getJarName(location);
        
        File contentDir = new File(contentDirName);
        boolean createdDir = false;
        
        InputStream inContent = in;
        OutputStream out = null;

        JarFile jfile = null;

        try 
        {
            if (inContent == null)
            {
                try
                {
                    URL url = new URL(source);
                    inContent = url.openStream();
                }
                catch (MalformedURLException malformed) // try local classpath
                {
                    // A source that is not a valid URL is looked up as a resource on the system
                    // class path.
                    inContent = ClassLoader.getSystemResourceAsStream(source);
                }
                inContent = new BufferedInputStream(inContent);
            }

            if (!contentDir.exists())
            {
                // createdDir records that this call made the folder, so only a folder it created
                // is deleted on failure.
                if (!contentDir.mkdirs())
                {
                    throw new STException("Could not create bundle content folder '" + contentDir + "'");
                }
                createdDir = true;
            }
        
            out = new FileOutputStream(jarName);
            out = new BufferedOutputStream(out);

            byte[] buffer = new byte[32768];
            
            for (;;)
            {
                int count = inContent.read(buffer);
                if (count == -1) break;
                out.write(buffer, 0, count);
            }
            
            // Flushing before opening the JarFile puts every copied byte on disk before the jar is
            // read.
            out.flush();

            jfile = new JarFile(jarName);
            return new STBundleContents(jfile);
        }
        catch (IOException e)
        {
            try
            {
                if (createdDir)
                {
                    // Removing the new folder also drops the partial jar; an existing folder and
                    // its files are left in place.
                    try { IOUtils.removeAll(contentDirName); } catch (Throwable x) { }
                }
            }
            finally
            {
                // Thrown from the finally block, so an IOException always ends in STException even
                // if the cleanup fails.
                throw new STException("Error while loading bundle '" + location + "'", e);
            }
        }
        finally
        {
            // A caller-supplied stream is left open for the caller; only a stream this method
            // opened is closed here.
            if (in == null && inContent != null)
            {
                try{ inContent.close(); } catch (Throwable t) { }
            }

            if (out != null)
            {
                try{ out.close(); } catch (Throwable t) { }
            }

            if (jfile != null)
            {
                try { jfile.close(); } catch (Throwable x) { }
            }
        }
    }

    /** 
     * Copies the current bundle jar to a backup file. 
     */
    void backupBundle(String location)
        throws IOException
    {
        // The backup sits beside the jar as service.tango.bundle.jar.bak and overwrites any
        // earlier backup.
        String jarName = getJarName(location);
        String backupName = jarName + ".bak";

        InputStream in = null;
        OutputStream out = null;
        
        try
        {            
           in = new FileInputStream(jarName);
           in = new BufferedInputStream(in);

           out = new FileOutputStream(backupName);
           out = new BufferedOutputStream(out);
           
           byte[] buf = new byte[32768];
           int count;
           for (;;)
           {
              count = in.read(buf);
              if (count < 0) break;
              out.write(buf, 0, count);
           }
           // Flushed here, so a write error reaches the caller instead of the close below.
           out.flush();
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (Throwable thr) { }
            }
            if (out != null)
            {
                try { out.close(); } catch (Throwable thr) { }
            }
        }
    }

    /**
     * Overwrites the bundle jar with its .bak copy; without a backup the FileInputStream throws
     * and the jar is left untouched.
     */
    public void restoreBundle(String location)
        throws IOException
    {
        String jarName = getJarName(location);
        String backupName = jarName + ".bak";

        InputStream in = null;
        OutputStream out = null;
        try
        {            
           in = new FileInputStream(backupName);
           in = new BufferedInputStream(in);

           out = new FileOutputStream(jarName);
           out = new BufferedOutputStream(out);
           byte[] buf = new byte[32768];
           int count;
           for (;;)
           {
              count = in.read(buf);
              if (count < 0) break;
              out.write(buf, 0, count);
           }
           out.flush();
        }
        finally
        {
            if (in != null)
            {
                try { in.close(); } catch (Throwable thr) { }
            }
            if (out != null)
            {
                try { out.close(); } catch (Throwable thr) { }
            }
        }
    }

    /**
     * Deletes the bundle's folder, including jar, backup and data files, before removing every
     * index entry for the location and saving the index.
     */
    void uninstallBundle(String location) throws SAXException, IOException
    {
        String contentDirName = getFolderName(location);
        IOUtils.removeAll(contentDirName);
        
        ElementMap index = getIndex();
        List bundles = getStorageElements(index);
       
        for (int i = bundles.size(); i-- > 0;)
        {
            Map m = (Map)bundles.get(i);
            
            String l = LangUtils.toString(m.get("location"));
            if (l != null && l.equals(location))
            {
                bundles.remove(i);
            }
        }
    
        putBundleElements(index, bundles);
        saveIndex(index);
    }

    /**
     * Example: a root of /r and location "a/b" give /r/a$002fb.
     */
    String getFolderName(String location)
    {
        File root = getRootDirectory();
        String rootName = root.getAbsolutePath();
        
        String contentName = toValidPath(location);
    
        return rootName
                + FILE_SEPARATOR + contentName;
    }

    /**
     * The jar always has the same name inside the location's folder, so each location holds one
     * current jar.
     */
    String getJarName(String location)
    {
        File root = getRootDirectory();
        String rootName = root.getAbsolutePath();
        
        String contentName = toValidPath(location);
    
        String contentDirName 
          = rootName
                + FILE_SEPARATOR + contentName;
    
        return contentDirName 
                + FILE_SEPARATOR + "service.tango.bundle.jar";
    }

    /**
     * The name is joined as given, without escaping, under the bundle's folder.
     */
    public File getDataFile(String location, String name)
    {
        String dataName 
            = getFolderName(location)
                + FILE_SEPARATOR + name;

        return new File(dataName);
    }

    BundleManager m_manager = null;
    
    File m_root = null;
    
    String m_rootName = null;

    /**
     * Index cache filled by getIndex; methods that change it save it straight away to keep memory
     * and file in step.
     */
    ElementMap m_index = null;
    
}
