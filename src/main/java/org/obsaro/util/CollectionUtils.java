/*
 * Static helpers convert between the legacy Dictionary, Vector and Properties types and the Map
 * and List interfaces, and turn the current row of a JDBC ResultSet into a Map. The two ResultSet
 * readers share one pattern: read the metadata, walk the columns, rename a column through
 * columnToAccessor when it has an entry, and store the value. Other helpers swap or re-key map
 * entries and read typed values from a map through LangUtils.
 */
package org.obsaro.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class CollectionUtils {
	public CollectionUtils() {
	}//CollecitonUtils


	public static Dictionary toDictionary (final Map map) {
		// The Dictionary is a live view rather than a copy: every call, put and remove included,
		// goes straight to the wrapped map, so changes show on both sides.
		return new Dictionary() {
			public int size() { return map.size(); }
			public boolean isEmpty() { return map.isEmpty(); }
			public Enumeration keys() { return Collections.enumeration(map.keySet()); }
			public Enumeration elements() { return Collections.enumeration(map.values()); }
			public Object get(Object key) { return map.get(key); }
			public Object put(Object key, Object value) {return map.put(key, value); }
			public Object remove(Object key) { return map.remove(key); }			
		};//return new dictionary
	}


    public static Properties toProperties (Map map) {
        Properties p = new Properties();
        addAll(p, map);
        return p;
    }//toProperties


	public static Map toMap(Dictionary table) {
		// Sizing the HashMap from table.size() avoids rehashing while the entries are copied in.
		Map map = new HashMap(table.size());
		putAll(map, table);
		return map;
	}//toMap

	public static void putAll(Map map, Dictionary table) {
		Enumeration e = table.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			map.put(key, table.get(key));
		}//while more elements
	}//putAll
	
	
	
	public static Vector toVector(Collection collection) {
		// A Vector argument is returned as is, not copied, so changes to the result also change
		// the argument; other collections are copied in iteration order.
		if (collection instanceof Vector) return (Vector) collection;
		Vector v = new Vector(collection.size());
		for (Iterator i = collection.iterator(); i.hasNext();) {
			v.addElement(i.next());
		}//for
		return v;
	}//toVector
	
	
	public static Vector toVector(Object[] objs) {
		Vector v = new Vector(objs.length);
		int i = 0;
		while (i < objs.length) {
			v.addElement(objs[i++]);
		}//while	
		return v;
	}//toVector

	
	public static List toList(Collection collection) {
		// As with toVector, a List comes back as the same object and only other collections are
		// copied into a new ArrayList.
		if (collection instanceof List) return (List) collection;
		return new ArrayList(collection);
	}//toList
	

    public static void addAll(Properties props, Map map) {
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Both sides are stored as their toString() text, e.g. an Integer 5 becomes "5"; a
			// null key or value throws NullPointerException.
			props.put(key.toString(), value.toString());
		}//for		
	}//addAll	
	
	
	
	public static final Map toMap(ResultSet rs) throws SQLException {
		// Passing null for the rename map keeps every key as the raw column name.
		return toMap(rs, null);
	} // toMap
	
	
     public static Map toMap(ResultSet rs, Map columnToAccessor) throws SQLException {
        
        ResultSetMetaData md = rs.getMetaData();
        
        int columns = md.getColumnCount();
        Map map = new HashMap(columns);
        
        // JDBC numbers columns from 1, so the loop runs from 1 to columns inclusive; values come
        // from the row the cursor is on, so the caller must have moved it to a row first.
        for(int iColumn=1; iColumn<=columns; ++iColumn) {
            String key = md.getColumnName(iColumn);
            if (null != columnToAccessor) {
                // A column missing from columnToAccessor keeps its name, e.g. with USER_ID mapped
                // to userId, column USER_ID is stored under "userId" and NAME under "NAME"; two
                // columns that end up with the same key leave only the later one.
                String c2k = (String) columnToAccessor.get(key);
                if (null != c2k) {
                    key = c2k;
                }//end if
            }//end if
            Object value =  rs.getObject(iColumn);
            map.put(key, value);
        } // end for
        
        return map;
    } // end toMap

	
	public static Map toProperties(ResultSet rs, Map columnToAccessor) throws SQLException  {

        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        Map map = new HashMap(columns);
        
        for(int iColumn=1; iColumn<=columns; ++iColumn) {
            String columnName = md.getColumnName(iColumn);
            String key = columnName;
            if (null != columnToAccessor) {
                String c2k = (String) columnToAccessor.get(key);
                if (null != c2k) {
                    key = c2k;
                }//end if
            }//end if
            try {
                // Unlike toMap, each value is read with getString, so every value arrives as text.
                Object value =  rs.getString(iColumn);
                map.put(key, value);
            } catch(SQLException x) {
                // The failing column's index, name and type are printed before the same exception
                // is rethrown, so the caller still sees the failure.
                System.out.println("iColumn="+iColumn);
                System.out.println("columnName="+columnName);
                System.out.println("columnType="+md.getColumnType(iColumn));
                System.out.println("columnTypeName="+md.getColumnTypeName(iColumn));
                x.printStackTrace();
                throw x;
            }//end try
        } // end for

        return map;	
	}//toProperties



     public static Map toProperties(ResultSet rs) throws SQLException  {
         return toProperties(rs, null);
     }//toProperties


     public static Map reverseMap(Map map) {
        Map M = new HashMap(map.size());
        for(Iterator iMap=map.entrySet().iterator(); iMap.hasNext(); ) {
            Map.Entry entry=(Map.Entry)iMap.next();
            // Values become keys, so if two entries share a value only the one iterated last
            // survives, e.g. {a=1, b=1} reverses to {1=a} or {1=b} depending on map order.
            M.put(entry.getValue(), entry.getKey());
        }//end for
        return M;
     }//reverseMap


     public static Map transform(Map keyMap/*old key=>new key*/, Map data) {
        Map m2m = new HashMap(keyMap.size());
        for(Iterator iKeys=keyMap.entrySet().iterator(); iKeys.hasNext(); ) {
            Map.Entry entry=(Map.Entry) iKeys.next();
            Object key    = entry.getKey();
            Object newKey = entry.getValue();
            Object value  = data.get(key);
            // Keys absent from data or mapped to null are left out, so the result holds only the
            // keyMap entries that found a value.
            if (null != value) {
                m2m.put(newKey, value);
            }//end if
        }//end for
        return m2m;
     }//transform


     /**
      * Non-static, like getBool, so both need a CollectionUtils instance; a missing key gives null
      * and r.toString() then throws NullPointerException.
      */
     public final String getString(Map m, Object k /*key*/) {
        Object r = m.get(k);
        if (r instanceof String) return (String)r;
        return r.toString();
     }//getString
     

     /**
      * The typed getters hand the raw value to LangUtils for conversion; the int, byte and boolean
      * versions also pass the caller's default.
      */
     public static final java.util.Date getDate(Map m, String k /*key*/) {
         return LangUtils.toDate(m.get(k));
     }//getDate     


     public static final int getInt(Map map, String key, int defaultValue) {
        return LangUtils.toInt(map.get(key), defaultValue);
     }//getInt
 

     public static final byte getByte(Map map, String key, byte defaultValue) {
         return LangUtils.toByte(map.get(key), defaultValue);
     }//getByte


     public boolean getBool(Map map, String key, boolean defaultValue) {
         return LangUtils.toBoolean(map.get(key), defaultValue);
     }//getBool


}//CollectionUtils
