package org.obsaro.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Passes every Map call through to m_map; subclasses can replace the backing map with setMap.
 */
public class FilterMap implements Map, Serializable {

	protected Map m_map;

	public FilterMap(Map map) {
		m_map = map;
	}//c'tor

	public FilterMap(int size) {
		this(new HashMap(size));
	}//c'tor
	
	public FilterMap() {
		this(new HashMap());
	}//c'tor
	
	
	protected Map getMap() {
		return m_map;
	}//getMap 
	
	protected void setMap(Map map) {
		m_map = map;
	}//setMap


    public int size() {
        return m_map.size();
    }//size


    public boolean isEmpty() {
        return m_map.isEmpty();
    }//isEmpty


    public boolean containsKey(Object key) {
        return m_map.containsKey(key);
    }//containsKey


    public boolean containsValue(Object value) {
        return m_map.containsValue(value);
    }//containsValue


    public Object get(Object key) {
        return m_map.get(key);
    }//get


    public Object put(Object key, Object value) {
        return m_map.put(key, value);
    }//put


    public Object remove(Object key) {
        return m_map.remove(key);
    }//remove


    public void putAll(Map t) {
        m_map.putAll(t);
    }//putAll


    public void clear() {
        m_map.clear();
    }//clear


    public Set keySet() {
        return m_map.keySet();
    }//keySet


    public Collection values() {
        return m_map.values();
    }//values


    public Set entrySet() {
        return m_map.entrySet();
    }//entrySet


    public int hashCode() {
        return m_map.hashCode();
    }//hashCode

    
    public String toString() {
        return m_map.toString();
    }//toString
    

    private Collection equals_object_list = null;
    
    /**
     * Compares the specified object with this map for equality.  Returns
     * <tt>true</tt> if the given object is also a map and the two Maps
     * represent the same mappings.  More formally, two maps <tt>t1</tt> and
     * <tt>t2</tt> represent the same mappings if
     * <tt>t1.entrySet().equals(t2.entrySet())</tt>.  This ensures that the
     * <tt>equals</tt> method works properly across different implementations
     * of the <tt>Map</tt> interface.
     *
     * @param o object to be compared for equality with this map.
     * @return <tt>true</tt> if the specified object is equal to this map.
     */
    public synchronized boolean equals(Object o) {
        if (o == this) {
            return true;
		}//end if
  
		if (!(o instanceof Map)) {
            return false;
		}//end if

		Map t = (Map) o;
		if (t.size() != size()) {
			return false;
		}//end if

        // equals_object_list holds the maps already being compared, so a map that contains itself
        // does not recurse forever. Only the outermost call creates and clears it.
        boolean clear_equals_object_list=false;
        if (null == equals_object_list) {
            clear_equals_object_list = true;
            equals_object_list = Collections.newSetFromMap(new IdentityHashMap());
        }//end if
		
		// A map seen again during the same comparison counts as equal, which ends the cycle.
		if (equals_object_list.contains(o)) {
			return true; // break circle at all cost!
		}//end if
		// The outermost call clears the list after the loop finishes, including when it exits
		// early through break or an exception.
		equals_object_list.add(o);
		
		boolean isEqual = true;
		try {
		Iterator i = entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			Object key = e.getKey();
			Object value = e.getValue();
			if (value == null) {
                    // A null value matches only if the other map has the key mapped to null, not
                    // if the key is missing.
                    if (!((t.get(key)==null) && (t.containsKey(key))))
                    {
					    isEqual=false;
					    break;
				    }//end if
			} else {
                if (!value.equals(t.get(key))) {
					isEqual=false;
					break;
				}//end if
			}//end if
		}//wend I
		} finally {
        if (clear_equals_object_list) {
            equals_object_list = null;
        }//end if
		}
        
		return isEqual;
    }//equals
    

	public String getString(String key) {
		// All typed getters pass the raw value to LangUtils for conversion.
		return LangUtils.toString(get(key));
	}//getString

	public java.util.Date getDate(String key) {
		return LangUtils.toDate(get(key));
	}//getDate

	public Integer getInteger(String key) {
		return LangUtils.toInteger(get(key));
	}//getInteger

	public int getInt(String key, int defaultValue) {
		return LangUtils.toInt(get(key), defaultValue);
	}//getInt

	public void setInt(String key, int value) {
		put(key, new Integer(value));
	}//setInt

	public void setLong(String key, long value) {
		put(key, new Long(value));
	}//setLong

	public long getLong(String key, long defaultValue) {
		return LangUtils.toLong(get(key), defaultValue);
	}//getLong

	public byte getByte(String key, byte defaultValue) {
		return LangUtils.toByte(get(key), defaultValue);
	}//getByte

	public void setByte(String key, byte value) {
		put(key, new Byte(value));
	}//setByte

	public boolean getBoolean(String key, boolean defaultValue) {
		return LangUtils.toBoolean(get(key), defaultValue);
	}//getBoolean

	public void setBoolean(String key, boolean value) {
		put(key, new Boolean(value));
	}//setBoolean

	public TimeZone getTimeZone(String key) {
		return LangUtils.toTimeZone(get(key));		
	}//getTimeZone

}//FilterMap
