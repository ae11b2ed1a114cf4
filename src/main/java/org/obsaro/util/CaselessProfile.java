/*
 * Gives a map whose lookups ignore letter case: entries stay in the parent map under their
 * original keys, while m_names maps each key's upper-cased text to the last original key put under
 * it. Reads and removals try the exact key first and use that index only on a miss.
 */
package org.obsaro.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Profile whose keys are case-insenstive strings.
 * 
 */
public class CaselessProfile extends ProfileMap
{
    // maps the upper-cased names to the original keys
    protected HashMap m_names = new HashMap();

    public CaselessProfile(Map map)
    {
        super(map);
    }

    public CaselessProfile()
    {
    }

    public CaselessProfile(int size)
    {
        super(size);
    }

    public boolean containsKey(Object key)
    {
        boolean result = super.containsKey(key);
        // On a miss the upper-cased text is swapped for the stored original, e.g. after
        // put("Name", v), containsKey("NAME") finds "Name" in m_names and retries; key must be
        // non-null here.
        if (!result
            && (key = m_names.get(key.toString().toUpperCase())) != null)
        {
            result = super.containsKey(key);
        }
        return result;
    }

    public Object get(Object key)
    {
        Object result = super.get(key);
        if (result == null
            && (key = m_names.get(key.toString().toUpperCase())) != null)
        {
            result = super.get(key);
        }
        return result;
    }

    public Object put(Object key, Object value)
    {
        Object result = super.put(key, value);

        // A later key with the same upper-cased text, such as "NAME" after "Name", replaces the
        // index entry, so case-blind lookups then reach the newer key while both entries stay in
        // the parent map.
        m_names.put(key.toString().toUpperCase(), key);

        return result;
    }

    public Object remove(Object key)
    {
        Object result = super.remove(key);
        if (result == null
            && (key = m_names.get(key.toString().toUpperCase())) != null)
        {
            result = super.remove(key);
        }
        return result;
    }

    public void putAll(Map t)
    {
        for (Iterator i = t.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            // Going through put makes sure every copied key is also indexed in m_names.
            put(entry.getKey(), entry.getValue());
        } // for
    }

    public void clear()
    {
        super.clear();
        // The index is cleared too, so no old name leads back to a removed key.
        m_names.clear();
    }

} // CaselessProfile
