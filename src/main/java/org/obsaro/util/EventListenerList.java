package org.obsaro.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners, each kept with the listener class it was added under.
 * Every getter returns a copy, so listeners may be added or removed while
 * the copy is used to deliver an event.
 */
public class EventListenerList
{
    /**
     * A listener and the class it was added under
     */
    public static class Entry
    {
        public Entry(Class listenerClass, EventListener listener)
        {
            m_class = listenerClass;
            m_listener = listener;
        }

        public EventListener getListener()
        {
            return m_listener;
        }

        Class m_class;
        EventListener m_listener;
    }

    public synchronized void add(Entry entry)
    {
        // Duplicates are kept, so the same listener can be added twice.
        m_entries.add(entry);
    }

    public synchronized void remove(Entry entry)
    {
        // Entry does not override equals, so only the very same Entry object is removed.
        m_entries.remove(entry);
    }

    /**
     * Removes every entry of the given listener under the given class
     */
    public synchronized void remove(Class listenerClass, EventListener listener)
    {
        for (Iterator i = m_entries.iterator(); i.hasNext();)
        {
            Entry entry = (Entry)i.next();
            // Class and listener are compared by identity, so an entry under a subclass or
            // superclass does not match.
            if (entry.m_class == listenerClass && entry.m_listener == listener)
            {
                i.remove();
            }
        }
    }

    /**
     * Returns all entries
     */
    public synchronized Entry[] getListenerList()
    {
        // Returns a copy, so the caller can iterate while entries change.
        return (Entry[])m_entries.toArray(new Entry[m_entries.size()]);
    }

    /**
     * Returns the listeners added under the given class
     */
    public synchronized Object[] getListenerList(Class listenerClass)
    {
        Object[] entries = getEntries(listenerClass);
        for (int i = 0; i < entries.length; i++)
        {
            // Overwrites a fresh array, so no shared state is touched.
            entries[i] = ((Entry)entries[i]).m_listener;
        }
        return entries;
    }

    /**
     * Returns the entries added under the given class
     */
    public synchronized Object[] getEntries(Class listenerClass)
    {
        List entries = new ArrayList();
        for (Iterator i = m_entries.iterator(); i.hasNext();)
        {
            Entry entry = (Entry)i.next();
            if (entry.m_class == listenerClass)
            {
                entries.add(entry);
            }
        }
        // Entries come back in the order they were added.
        return entries.toArray();
    }

    List m_entries = new ArrayList();
}
