package com.fensalor.naming.ins;

import com.fensalor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * Conversions between names and their stringified forms (CosNaming 2.4):
 * components are separated by '/', id and kind by '.', and '\' escapes
 * these three characters. "." alone is the component with empty id and kind.
 */
public class NamingUtils {
    /** Characters a URL may hold unescaped besides letters and digits (RFC 2396). */
    private static final String URL_CHARS = ";/:?@&=+$,-_.!~*'()";

    public static String to_string(NameComponent[] n) throws InvalidName {
        if (n == null || n.length == 0)
            throw new InvalidName();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length; i++) {
            if (i > 0)
                sb.append('/');
            // Both parts empty is written as ".", since an empty string would leave two '/' side
            // by side.
            if (n[i].id.length() == 0 && n[i].kind.length() == 0) {
                sb.append('.');
                continue;
            }
            escape(sb, n[i].id);
            // An empty kind adds no '.'. So id "a" gives "a", kind "b" gives "a.b", and an empty
            // id with kind "b" gives ".b".
            if (n[i].kind.length() > 0) {
                sb.append('.');
                escape(sb, n[i].kind);
            }
        }
        return sb.toString();
    }

    public static NameComponent[] to_name(String sn) throws InvalidName {
        if (sn == null || sn.length() == 0)
            throw new InvalidName();
        List<NameComponent> list = Utils.newList();
        StringBuilder id = new StringBuilder();
        StringBuilder kind = null;
        boolean bare = true; // no character of the component seen yet
        for (int i = 0; i <= sn.length(); i++) {
            // A virtual '/' after the last character ends the final component with the same code.
            // So a trailing '/' in sn yields an empty component and InvalidName.
            char c = i < sn.length() ? sn.charAt(i) : '/';
            if (c == '\\') {
                // A backslash at the very end has nothing to escape.
                if (++i == sn.length())
                    throw new InvalidName();
                (kind != null ? kind : id).append(sn.charAt(i));
                bare = false;
            } else if (c == '/') {
                // Rejects empty components, such as those in "a//b" or "/a".
                if (bare) // an empty component
                    throw new InvalidName();
                // "." alone is the empty component; "id." and ".kind" keep their empty parts.
                list.add(new NameComponent(id.toString(), kind == null ? "" : kind.toString()));
                id = new StringBuilder();
                kind = null;
                bare = true;
            } else if (c == '.') {
                // A second unescaped '.' in one component is invalid, for example "a.b.c".
                if (kind != null)
                    throw new InvalidName();
                kind = new StringBuilder();
                bare = false;
            } else {
                (kind != null ? kind : id).append(c);
                bare = false;
            }
        }
        // For example, "a.b/c" gives the components (a, b) and (c, "").
        return list.toArray(new NameComponent[list.size()]);
    }

    /**
     * Returns the corbaname URL of the stringified name sn at the address
     * addr, e.g. to_url(":host:6888", "a/b") gives corbaname::host:6888#a/b.
     */
    public static String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        try {
            // Validation only; the CorbaLoc is not kept. An IllegalArgumentException from it
            // becomes InvalidAddress.
            new CorbaLoc("corbaloc:" + addr);
        } catch (IllegalArgumentException ex) {
            throw new InvalidAddress();
        }
        // Validation only, so a malformed name throws InvalidName before any URL is built.
        to_name(sn);
        StringBuilder sb = new StringBuilder("corbaname:").append(addr).append('#');
        try {
            // Escapes the UTF-8 bytes, not the chars. A space becomes %20, '%' becomes %25, and
            // "é" becomes %c3%a9.
            for (byte b : sn.getBytes("UTF-8")) {
                // The mask maps the signed byte to 0..255, so c >> 4 is a single hex digit.
                char c = (char)(b & 0xff);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URL_CHARS.indexOf(c) != -1) {
                    sb.append(c);
                } else {
                    sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform supports UTF-8, so this branch is not reached.
            throw new InvalidName();
        }
        return sb.toString();
    }

    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the three separator characters are escaped, which is what to_name expects.
            if (c == '/' || c == '.' || c == '\\')
                sb.append('\\');
            sb.append(c);
        }
    }
}
