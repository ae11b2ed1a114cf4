package org.obsaro.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Evaluates LDAP-style filters such as "(&(name=foo*)(n>=5))" against a Dictionary. Keys are
 * looked up in lower case, so the dictionary must hold its keys in lower case to be found.
 */
public class LDAPUtils {

    /**
     * Checks syntax only. With a null dictionary every simple component parses and then evaluates
     * to false, so the only outcome is success or InvalidSyntaxException.
     */
    public static void parse(String filterString) throws InvalidSyntaxException {
        match((Dictionary) null, filterString);
    }

    public static boolean match(Dictionary dict, String filterString) throws InvalidSyntaxException {
        // if filter is null, return true
        if (filterString == null) {
            return true;
        }
        // Positions in the exception messages count from the trimmed filter, while the message
        // carries the untrimmed text.
        LDAPQuery q = new LDAPQuery(filterString);
        char[] filterChars = filterString.trim().toCharArray();
        boolean b = q.compile(dict, filterChars, 0);
        // compile leaves currentIndex on the closing ')' of the outermost component, so trailing
        // text such as the second half of "(a=b)(c=d)" is rejected.
        if (q.currentIndex != filterChars.length - 1) {
            throw new InvalidSyntaxException(
                    "extra characters starting at " + (q.currentIndex + 1), q.filter
            );
        }
        return b;
    }


    /* ---------------------- LDAPQuery ---------------------------------------------------- */


    private static class LDAPQuery {

        String filter = null;
        int currentIndex;
        char[] approxFilter;

        LDAPQuery(String filterString) {
            this.filter = filterString;
        }


        /**
         * Parses one parenthesised component starting at index, with leading white space allowed,
         * and evaluates it against dict. currentIndex is left on its closing ')'. Every operand is
         * parsed even when the result is already decided, because parsing is what moves
         * currentIndex forward.
         */
        private boolean compile(Dictionary dict, char[] filterChars, int index) throws InvalidSyntaxException {
            int first;
            for (first = index; first < filterChars.length && Character.isWhitespace(filterChars[first]); first++) ;
            if (first >= filterChars.length) {
                throw new InvalidSyntaxException(
                        "unexpected end of filter at " + first, filter
                );
            }
            if (filterChars[first] != '(') {
                throw new InvalidSyntaxException(
                        "missing '(' at " + first, filter
                );
            }
            int last = first;
            index = first + 1;
            // skip white space
            for (; index < filterChars.length && Character.isWhitespace(filterChars[index]); index++) ;
            if (index >= filterChars.length) {
                throw new InvalidSyntaxException(
                        "unexpected end of filter at " + index, filter
                );
            }
            char c = filterChars[index];
            if (c == '&' || c == '|' || c == '!') {
                // '!' takes exactly this one operand. '&' and '|' take this one plus at least one
                // more in the loops below, so "(&(a=b))" fails with "missing '('".
                boolean b = compile(dict, filterChars, index + 1);
                index = currentIndex + 1;
                switch (c) {
                    case '|':
                        do {
                            // The compound assignment always evaluates compile. With || or && a
                            // decided result would skip parsing, and currentIndex would not move
                            // past the operand.
                            b |= compile(dict, filterChars, index);
                            // currentIndex is on the operand's ')'. The pre-increment steps past
                            // it and over white space, and the loop goes on while another '('
                            // follows.
                            index = currentIndex;
                            // skip white space
                            for (; ++index < filterChars.length && Character.isWhitespace(filterChars[index]); ) ;
                        } while (index < filterChars.length && filterChars[index] == '(');
                        break;

                    case '&':
                        do {
                            b &= compile(dict, filterChars, index);
                            index = currentIndex;
                            // skip white space
                            for (; ++index < filterChars.length && Character.isWhitespace(filterChars[index]); ) ;
                        } while (index < filterChars.length && filterChars[index] == '(');
                }
                // skip white space
                for (; index < filterChars.length && Character.isWhitespace(filterChars[index]); ) index++;
                if (index >= filterChars.length || filterChars[index] != ')') {
                    throw new InvalidSyntaxException(
                            "missing ')' near " + index, filter
                    );
                }
                currentIndex = index;
                if (c == '!') {
                    return !b;
                }
                return b;
            } else {
                // Simple component: scan to the unescaped ')' and remember the last '=' seen, so
                // "(a=b=c)" has key "a=b" and value "c". A backslash skips the following
                // character, so "\)" neither ends nor breaks the scan.
                int i = index;
                int opindex = -1;
                int len = filterChars.length;
                while (i < len) {
                    // skip escaped characters
                    if (filterChars[i] == '\\') {
                        i += 2;
                        continue;
                    }
                    if (filterChars[i] == ')') break;
                    if (filterChars[i] == '(') {
                        throw new InvalidSyntaxException(
                                "'(' unexpected at " + i, filter
                        );
                    }
                    if (filterChars[i] == '=') opindex = i;
                    i++;
                }
                // There is no closing ')'. This also covers a trailing backslash whose skip of 2
                // pushed i past the end.
                if (i >= filterChars.length) {
                    throw new InvalidSyntaxException(
                            "unmatched '(' near " + index, filter
                    );
                }
                if (opindex == -1) {
                    throw new InvalidSyntaxException(
                            "no valid filtertype found in the filtercomp starting at " + index, filter
                    );
                }
                currentIndex = i;

                // Syntax is already checked at this point. Without a dictionary nothing matches,
                // and parse relies on that.
                if (dict == null) {
                    return false;
                }
                // OK - now we need to find the attribute value of the dict.
                // check the operator type before instantiating any Strings:
                char op = filterChars[opindex - 1];
                {
                    String key;
                    Object prop;
                    boolean b;
                    char[] value = null;
                    // The character before '=' selects '~=', '<=' or '>=', and for those the key
                    // ends one character earlier: "(n>=5)" gives key "n", value "5" and op '>'.
                    // The key keeps white space before the operator and the value keeps everything
                    // up to ')', so "(n = 5)" looks up "n " and compares " 5".
                    if (op != '~' && op != '<' && op != '>') {
                        op = filterChars[opindex + 1];
                        key = new String(filterChars, index, opindex - index);
                        if (op == '*' && i - opindex - 1 <= 1) {
                            opindex++;
                        } else {
                            op = filterChars[opindex];
                        }
                    } else {
                        key = new String(filterChars, index, opindex - index - 1);
                    }
                    // "(Name=x)" looks up "name". A missing property is false for every operator.
                    prop = dict.get(key.toLowerCase());
                    if (prop == null) {
                        b = false;
                    } else if (op == '*') {
                        b = true;
                    } else {
                        // The value is the raw text between the operator and ')', backslashes
                        // included. starEquals interprets them.
                        value = new char[i - opindex - 1];
                        System.arraycopy(filterChars, opindex + 1, value, 0, i - opindex - 1);
                        // approxFilter caches the '~=' template of one simple component. Clearing
                        // it here keeps an earlier component's template from being reused.
                        approxFilter = null;
                        b = evaluate(prop, value, op);
                    }
                    return b;
                }
            }
        }

        /**
         *
         * Match the property against a simple string or an array of strings.
         *
         * @param prop    Object whose string value will be matched on.
         * @param value   Template for Object.toString(). See toString().
         * @param op      the operator found by LDAPQuery.compile
         * @return        true if match is successful.
         *
         */
        private boolean evaluate(Object prop, char[] value, char op) {
            if (prop == null) {
                return false;
            }
            Class clazz = prop.getClass();
            // Object arrays and primitive arrays (boxed by Array.get) match if any element
            // matches. An empty array never matches, and any reflection failure yields false.
            if (clazz.isArray()) {
                try {
                    int len = Array.getLength(prop);
                    for (int i = 0; i < len; i++) {
                        if (evaluate(Array.get(prop, i), value, op)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            } else if (prop instanceof Vector) {
                Vector v = (Vector) prop;
                Enumeration en = v.elements();
                while (en.hasMoreElements()) {
                    if (evaluate(en.nextElement(), value, op)) {
                        return true;
                    }
                }
                return false;
            }
            return evaluateSimple(prop, value, op);
        }

        /**
         *
         * Match the property against a template. op is "=" | "<=" | ">=" | "~=".
         *
         * @param prop    Object whose string value will be matched on.
         * @param value   Template for Object.toString(). See in-line comments.
         * @param op      the operator found by LDAPQuery.compile
         * @return        true if match is successful.
         *
         */
        private boolean evaluateSimple(Object prop, char[] value, char op) {
            if (prop == null) {
                return false;
            }
            // '*' has already been handled by the caller.
            String templ = new String(value);
            try {
                switch (op) {
                    case '<':
                        // Any Number
                        if (prop instanceof Number
                                || prop instanceof Character && value.length == 1) {
                            // A Character is compared numerically only against a one-character
                            // template. Otherwise it falls through to string matching.
                            return numberCompare(prop, templ) <= 0;
                        }
                        //  String
                        if (prop instanceof String) {
                            // Case-sensitive comparison by UTF-16 code unit: "B" <= "a" is true.
                            return prop.toString().compareTo(templ) <= 0;
                        }
                        // other values are checked for equality below
                        break;
                    case '=':
                        break;
                    case '>':
                        // Any Number
                        if (prop instanceof Number || prop instanceof Character && value.length == 1) {
                            return numberCompare(prop, templ) >= 0;
                        }
                        // String
                        if (prop instanceof String) {
                            return prop.toString().compareTo(templ) >= 0;
                        }
                        return false;
                    case '~':
                        // Numbers never match approximately
                        if (prop instanceof Number) {
                            return false;
                        }
                        // Other values are compared as lower-cased strings
                        if (approxFilter == null) { // create comparable version
                            approxFilter = new char[value.length + 2];
                            for (int i = 0; i < value.length; i++) {
                                approxFilter[i + 1] = value[i];
                                if (approxFilter[i + 1] >= 'A' && approxFilter[i + 1] <= 'Z') {
                                    approxFilter[i + 1] += ('a' - 'A');
                                }
                            }
                            approxFilter[0] = '*';
                            approxFilter[value.length + 1] = '*';
                        }
                        // Wrapping in '*' makes this a case-insensitive substring test: "Foo"
                        // becomes "*foo*" and matches "My Food". Only A–Z in the template are
                        // folded, while the property goes through toLowerCase(). The template is
                        // built once and reused for every element of an array or Vector.
                        return starEquals(prop.toString().toLowerCase(), approxFilter);
                    default:
                        return false;
                }
                // Numbers compare by value, so "(n=5)" matches Integer 5 and Long 5. "(n=5.0)"
                // against an Integer throws NumberFormatException and is therefore false.
                if (prop instanceof Number || prop instanceof Character && value.length == 1) {
                    return numberCompare(prop, templ) == 0;
                }
                if (prop instanceof Boolean) {
                    // Boolean.valueOf is true only for "true" in any case. Any other text, e.g.
                    // "yes", reads as false and so matches Boolean.FALSE.
                    Boolean bb = Boolean.valueOf(templ);
                    return ((Boolean) prop).equals(bb);
                }
                // Any other type: case-sensitive wildcard match on toString().
                return starEquals(prop.toString(), value);
            } catch (NumberFormatException e) {
                return false; // if string is no valid number, templ is false.
            }
        }

        /**
         * Returns -1, 0 or 1 after parsing templ as prop's own type. Integer, Short, Byte, Long
         * and any other Number not listed compare as long, so their template must be an integer
         * literal. NumberFormatException propagates to evaluateSimple.
         */
        private int numberCompare(Object prop, String templ) {
            if (prop instanceof BigInteger) {
                return ((BigInteger) prop).compareTo(new BigInteger(templ));
            }
            if (prop instanceof BigDecimal) {
                // compareTo ignores scale, so 2.0 equals "2.00".
                return ((BigDecimal) prop).compareTo(new BigDecimal(templ));
            }
            if (prop instanceof Double) {
                double dd = ((Number) prop).doubleValue();
                double bb = new Double(templ).doubleValue();
                // A NaN on either side is neither greater nor equal and yields -1.
                if (dd > bb) {
                    return 1;
                }
                return dd == bb ? 0 : -1;
            }
            if (prop instanceof Float) {
                float dd = ((Number) prop).floatValue();
                float bb = new Float(templ).floatValue();
                if (dd > bb) {
                    return 1;
                }
                return dd == bb ? 0 : -1;
            }
            if (prop instanceof Character) {
                char dd = ((Character) prop).charValue();
                // Callers reach this only with a one-character template.
                char bb = templ.charAt(0);
                if (dd > bb) {
                    return 1;
                }
                return dd == bb ? 0 : -1;
            }
            long dd = ((Number) prop).longValue();
            long bb = Long.parseLong(templ);
            if (dd > bb) {
                return 1;
            }
            return dd == bb ? 0 : -1;
        }

        /**
         * Matches a string against a pattern in which '*' stands for any
         * run of characters and '\\' escapes the following character.
         * @param pString the string to match
         * @param pWithStar the pattern
         * @return true if the string matches the pattern
         */
        boolean starEquals(String pString, char[] pWithStar) {
            // Single pass that can backtrack only to the most recent '*'. After a star the string
            // is skipped to the next occurrence of the pattern character that follows the star. On
            // a later mismatch, matching resumes from that star one past where its match began.
            // Example: "*foo*" against "my food" skips "my " to 'f', matches "foo", and the last
            // star consumes "d". Matching is case-sensitive.
            char[] mString = pString.toCharArray();
            int mStarPos = -1;
            int mBackStar = -1;
            int mStringPos = 0;
            int mWithStarPos = 0;
            boolean mMaskNext = false;
            // An empty string skips this loop. It then matches an empty pattern, or one whose
            // first character is an unescaped '*'.
            while (mStringPos < mString.length) {
                if (mWithStarPos < pWithStar.length && pWithStar[mWithStarPos] == '\\') {
                    mMaskNext = true;
                    mWithStarPos++;
                }
                if (mWithStarPos < pWithStar.length && pWithStar[mWithStarPos] == '*' && !mMaskNext) {
                    mStarPos = mWithStarPos++;
                    //get until next star
                    char mUntilTokenVal;
                    if (mWithStarPos < pWithStar.length) {
                        mUntilTokenVal = pWithStar[mWithStarPos];
                        if (mUntilTokenVal == '\\') {
                            if (mWithStarPos + 1 < pWithStar.length) {
                                mUntilTokenVal = pWithStar[++mWithStarPos];
                                mMaskNext = true;
                            } else {
                                mUntilTokenVal = (char) 0xffff; //max char -> skip
                            }
                        }
                    } else {
                        // A star with nothing after it targets a character assumed absent from the
                        // string, so it consumes the rest.
                        mUntilTokenVal = (char) 0xffff; //max char -> skip
                    }
                    while (mStringPos < mString.length) {
                        if (mString[mStringPos] != mUntilTokenVal) { //did not find -> go to next position
                            mStringPos++;
                        } else {
                            break;
                        }
                    }
                    if (mStringPos >= mString.length) { //token end of string, no
                        break;
                    }
                    mBackStar = mStringPos;
                }
                if (mWithStarPos < pWithStar.length && mString[mStringPos] == pWithStar[mWithStarPos]) { //equal at position
                    mStringPos++;
                    mWithStarPos++;
                    mMaskNext = false;
                    //do not set mStarPos
                } else if (mStarPos == -1) { //did not find and no star to go to
                    return false;
                } else { //did not find but star. Retry one past where the star's match began
                    mWithStarPos = mStarPos;
                    mStringPos = mBackStar + 1;
                    mMaskNext = false;
                }
            }
            //At this point we have no more chars from string. that means
            //we are okay, if we reached end of 'WithStar' or if there is
            //nothing left on 'WithStar' && the char before was a star.
            if (mStringPos == mString.length &&
                    (mWithStarPos == pWithStar.length ||
                    //nothing left and a single star.
                    (pWithStar[mWithStarPos] == '*' && !mMaskNext))) {
                return true;
            } else {
                return false;
            }

        }
    }
}
