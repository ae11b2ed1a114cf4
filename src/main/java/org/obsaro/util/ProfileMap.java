/*
 * Keeps string properties in a map that remembers key order, the comment lines written before each
 * key, and a set of header lines, so a loaded text can be saved back with a similar layout. load
 * parses properties-style text: '#' lines become comments attached to the next key, '!' lines
 * become headers, and every other line gives a key and an escaped value that goes through put. put
 * and remove keep m_list in step with the map, and save walks m_list to write headers, comments
 * and escaped values in that order.
 */
package org.obsaro.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProfileMap extends FilterMap {

    /**
     * Used by load to make sure the text ends with a line break. save ends each entry with a plain
     * '\n', which load also accepts because it treats both '\r' and '\n' as line ends.
     */
    public final String LINE_SEPARATOR =
            System.getProperty("line.separator");

    /**
     * Maps a key to the '#' lines, without the marker, that came directly before that key in
     * loaded text.
     */
    protected HashMap m_comments = new HashMap();
    /**
     * Holds the '!' lines, without the marker, from the last load that had any.
     */
    protected String[] m_headers = new String[0];
    /**
     * Holds the keys in first-insertion order, and save writes entries in this order.
     */
    protected List m_list = new ArrayList();

    public ProfileMap(Map map) {
        super(map);
        // The starting order is whatever order the given map's key set iterates in.
        m_list.addAll(map.keySet());
    }

    public ProfileMap(int initialCapacity) {
        super(new HashMap(initialCapacity));
    }

    public ProfileMap() {
        super(new HashMap());
    }

    protected Map getMap() {
        return super.getMap();
    }
    
    protected void setMap(Map m) {
        super.setMap(m);
    }

    public String getProperty(String key) {
        // A value that is not a String makes the cast throw ClassCastException.
        return (String)get(key);
    }

    public String getProperty(String key, String defaultValue) {
        Object o = get(key);

        return (o == null) ? defaultValue : (String)o;
    }

    /**
     * Reads the whole stream into memory using the platform default charset, then parses the copy.
     * New entries are merged into the existing ones rather than replacing them, and the stream is
     * left open.
     */
    public synchronized void load(InputStream is) throws IOException {
        int i;
        Reader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buf = new StringBuffer();

        while ((i = in.read()) != -1) {
            buf.append((char)i);
        }

        String s = buf.toString();

        // An empty stream leaves entries, comments and headers unchanged.
        if (s.length() <= 0) {
            return;
        }

        if (! s.endsWith(LINE_SEPARATOR)) {
            s += LINE_SEPARATOR;
        }

        in = new StringReader(s);

        Vector comments = new Vector();
        Vector headers = new Vector();
        boolean isHeader = false;

        i = in.read();

        while (i != -1) {

            // Leading blanks and empty lines are skipped, so '#' and '!' only act as markers when
            // they are the first non-blank character of a line.
            switch (i) {
                case ' ' :

                case '\t' :

                case '\n' :

                case '\r' :
                    i = in.read();

                    continue;

                case '#' :
                    isHeader = false;
                    break;

                case '!' :
                    isHeader = true;
                    break;

                default :
                    String key;
                    StringBuffer str = new StringBuffer();

                    // The key ends at the first '=', ':', blank or line end, and backslashes in a
                    // key are kept as written.
                    while ((i >= 0) && (i != '=') && (i != ':')
                           && (i != ' ') && (i != '\t') && (i != '\n')
                           && (i != '\r')) {
                        str.append((char)i);

                        i = in.read();
                    }

                    // Blanks, then at most one '=' or ':', then more blanks are skipped, so "a =
                    // b", "a:b" and "a b" all give key "a" and value "b".
                    while ((i == ' ') || (i == '\t')) {
                        i = in.read();
                    }

                    if ((i == '=') || (i == ':')) {
                        i = in.read();
                    }

                    while ((i == ' ') || (i == '\t')) {
                        i = in.read();
                    }

                    StringBuffer value = new StringBuffer();

                    while ((i >= 0) && (i != '\n') && (i != '\r')) {
                        char c = 0;
                        int next = 0;

                        // 'next' holds the character after the decoded one, so that the loop below
                        // can append i and then advance.
                        if (i == '\\') {
                            i = in.read();

                            switch (i) {
                                case 'n' :
                                    i = '\n';
                                    next = in.read();
                                    break;

                                case 'r' :
                                    i = '\r';
                                    next = in.read();
                                    break;

                                case 't' :
                                    i = '\t';
                                    next = in.read();
                                    break;

                                // A backslash followed by '\r' and some other character drops
                                // both, and decoding goes on from that character.
                                case '\r' :
                                    i = in.read();

                                    if ((i != '\n') && (i != ' ')
                                            && (i != '\t')) {
                                        continue;
                                    }
                                    // fall through

                                case '\n' :
                                    // line continuation: skip the leading white space of the next line
                                    do {
                                        i = in.read();
                                    } while ((i == ' ') || (i == '\t'));

                                    continue;

                                case 'u' :

                                    do {
                                        i = in.read();
                                    } while (i == 'u');

                                    // a malformed escape stops decoding and keeps the digits read so far
                                    hex:
                                    for (int j = 0; j < 4; j++) {
                                        next = in.read();

                                        switch (i) {
                                            case '0' :

                                            case '1' :

                                            case '2' :

                                            case '3' :

                                            case '4' :

                                            case '5' :

                                            case '6' :

                                            case '7' :

                                            case '8' :

                                            case '9' :
                                                // Each hex digit shifts the code left by four bits;
                                                // for "0041" c goes 0, 0, 4, then 4*16+1 = 0x41,
                                                // which is 'A'.
                                                c = (char)(((c << 4)
                                                    + i - '0'));
                                                break;

                                            case 'a' :

                                            case 'b' :

                                            case 'c' :

                                            case 'd' :

                                            case 'e' :

                                            case 'f' :
                                                c = (char)(((c << 4) + 10
                                                    + i - 'a'));
                                                break;

                                            case 'A' :

                                            case 'B' :

                                            case 'C' :

                                            case 'D' :

                                            case 'E' :

                                            case 'F' :
                                                c = (char)(((c << 4) + 10
                                                    + i - 'A'));
                                                break;

                                            default :
                                                break hex;
                                        }

                                        i = next;
                                    }

                                    i = c;
                                    break;

                                default :
                                    // An unknown escape keeps only the character after the
                                    // backslash, so "\=" gives '=' and "\\" gives one backslash.
                                    next = in.read();
                                    break;
                            }
                        } else {
                            next = in.read();
                        }

                        value.append((char)i);

                        i = next;
                    }

                    key = str.toString();

                    // A repeated key replaces the earlier value but keeps its first place in
                    // m_list.
                    put(key, value.toString());

                    int k = comments.size();

                    // Pending comments attach only to the key that follows them, and comments
                    // after the last key are never stored.
                    if (k > 0) {
                        String[]cStr = new String[k];

                        comments.copyInto(cStr);

                        if (m_comments == null) {
                            m_comments = new HashMap();
                        }

                        m_comments.put(key, cStr);

                        comments.removeAllElements();
                    }

                    continue;
            }

            // comment
            StringBuffer str = new StringBuffer();

            // The rest of the line after the marker is kept as it is, with no escape decoding.
            while (true) {
                i = in.read();

                if ((i < 0) || (i == '\n') || (i == '\r')) {
                    break;
                }

                str.append((char)i);
            }

            String curComment = str.toString();

            if (isHeader) {
                headers.addElement(curComment);

                isHeader = false;
            } else {
                comments.addElement(curComment);
            }

        }

        int k = headers.size();

        // When the text had no '!' lines, the headers from an earlier load stay in place.
        if (k > 0) {
            m_headers = new String[k];
            for (int j = headers.size(); j-- > 0;) {
                m_headers[j] = (String)headers.elementAt(j);
            }

        }

    }

    public Object put(Object key, Object value) {
        Object retValue = super.put(key, value);

        // The linear contains check keeps each key in m_list only once.
        if (!m_list.contains(key)) {
            m_list.add(key);
        }

        return retValue;
    }

    public void putAll(Map t) {
        for (Iterator i=t.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            put(entry.getKey(), entry.getValue());
        }
    }
    
    public Object remove(Object key) {
        Object ret = super.remove(key);
        // Comments recorded for the key stay in m_comments, so they are written again if the key
        // is put back.
        m_list.remove(key);
        return ret;
    }

    /**
     * Keys must be Strings, since each one is cast when written. The writer is flushed but not
     * closed, so the caller still owns the stream.
     */
    public synchronized void save(OutputStream os, String header) {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os);
        PrintWriter prnt = new PrintWriter(outputStreamWriter);
        boolean comp = true;

        // The header argument is written first.
        if (header != null) {
            prnt.write('!');
            prnt.println(header);
        }

        for (int i = 0; i < m_headers.length; i++) {
            // A header read back from an earlier save with the same argument is written once.
            if (m_headers[i].equals(header)) continue;
            prnt.write('!');
            prnt.print(m_headers[i]);
            prnt.println();
        }

        boolean lastCommented = false;
        String lastKey = "";
        for (Iterator i=m_list.iterator();i.hasNext();) {
            String key = (String)i.next(); 
            Object strarr = m_comments.get(key);
            boolean curCommented = false;

            if (strarr != null) {
                String[]curComments = (String[]) strarr;

                prnt.println();

                for (int j = 0; j < curComments.length; j++) {
                    prnt.write('#');
                    prnt.println(curComments[j]);
                }

                curCommented = true;
            }

            // After a commented entry, a blank line is written only when the key prefix before the
            // first '.' changes: "db.url" then "db.user" stays together, but "db.url" then
            // "log.level" is split. A dot in the first position does not count as a prefix end.
            if (!curCommented && lastCommented) {
                String lk = lastKey;
                String kk = key;
                int pos;

                if ((pos = lastKey.indexOf('.')) > 0) {
                    lk = lastKey.substring(0, pos);
                }

                if ((pos = key.indexOf('.')) > 0) {
                    kk = key.substring(0, pos);
                }

                if (!(lk.equals(kk))) {
                    prnt.println();
                }

            }

            prnt.print(key);
            prnt.write('=');

            String val = LangUtils.toString(get(key));
            int len = val.length();
            boolean nextIsFirstChar = true;

            for (int j = 0; j < len; j++) {
                int ch = val.charAt(j);

                switch (ch) {
                    case '\n' :
                        prnt.write('\\');
                        prnt.write('n');
                        break;

                    case '\t' :
                        prnt.write('\\');
                        prnt.write('t');
                        break;

                    case '\r' :
                        prnt.write('\\');
                        prnt.write('r');
                        break;

                    case '\\' :
                        prnt.write('\\');
                        prnt.write('\\');
                        break;

                    default :
                        if ((ch >= 0x20) && (ch < 0x7F)
                                && !(nextIsFirstChar && (ch == ' '))) {
                            prnt.write(ch);
                        } else if ((ch > 0xFF) && comp) {
                            prnt.write(ch);
                        } else {
                            prnt.write('\\');
                            prnt.write('u');
                            prnt.write(toHex((ch >> 12) & 0xF));
                            prnt.write(toHex((ch >> 8) & 0xF));
                            prnt.write(toHex((ch >> 4) & 0xF));
                            prnt.write(toHex((ch >> 0) & 0xF));
                        }
                        break;
                }

                nextIsFirstChar = false;
            }

            prnt.write('\n');

            lastCommented = curCommented;
            lastKey = key;
        }

        prnt.flush();
    }

    private static char toHex(int nibble) {
        // Masking keeps the index in 0 to 15, and the digits are upper case, so a nibble of 14
        // gives 'E'.
        return hexDigit[(nibble & 0xF)];
    }
    private static char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
        'D', 'E', 'F'};
}
