/*
 * Parses an iiop:, iiopname:, corbaloc: or corbaname: URL once, in the constructor, into a scheme,
 * an address array, an optional key string and an optional string name, and formats them back.
 * parse splits off the scheme, then the trailing string name or key. It then cuts the remaining
 * text at commas and hands each piece to parseObjectAddress. toString rebuilds the URL in its
 * scheme's own form, while getLocation always renders a corbaloc: URL and uses NameService when no
 * key is given. Malformed input makes the constructor throw IllegalArgumentException.
 */
package com.fensalor.naming.ins;

import com.fensalor.util.Utils;

import java.util.List;

/**
 * 实现用于解析 URI(corbaloc: 和 corbaname:) 的解析器。
 */
public class CorbaLoc {
    private String scheme;
    private Address[] address_list;
    private String key_string;
    private String string_name;

    /**
     * One parsed endpoint, whose missing parts keep these defaults; for example, the piece
     * "iiop:h" gets version 1.0 and port 6888.
     */
    public static class Address {
        public String protocol = "iiop";
        public int major = 1;
        public int minor = 0;
        public String host = null;
        public int port = 6888;
    }

    /**
     * 建立一个 URI 解析器并解析 spec.<br>
     * spec 可以被描述为以下格式：
     *
     * <PRE>
     * iiop_url  = "iiop://"  [iiop_addr_list] ["/" [string_name]]
     * iiopname_url = "iiopname://" [iiop_addr_list] ["/" [string_name]]
     * corbaloc  = "corbaloc:" obj_addr_list ["/" [key_string]]
     * corbaname = "corbaname:" obj_addr_list ["/" [key_string]["#" string_name]]
     *
     * iiop_addr_list = iiop_addr ["," iiop_addr]...
     *
     * iiop_addr = [version "@"] host [":" port]
     *
     * obj_addr_list  = obj_addr ["," obj_addr]...
     *
     * obj_addr = ["iiop"] ":" [version "@"] host [":" port]
     *            | "rir:"
     * </PRE>
     * @param spec 规范化的 URI
     * @see #getScheme
     * @see #getAddressList
     * @see #getKeyString
     * @see #getStringName
     */
    public CorbaLoc(String spec) {
        parse(spec);
    }

    /**
     * 返回 scheme.
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * 返回从 URI 解析的地址清单。
     */
    public Address[] getAddressList() {
        return address_list;
    }

    /**
     * 返回从 URI 解析的 key string。
     */
    public String getKeyString() {
        return key_string;
    }

    /**
     * 返回从 URI 解析的 string name。
     */
    public String getStringName() {
        return string_name;
    }

    /**
     * 返回代表 URI 的字符串。
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(scheme);
        sb.append(":");
        if (scheme.equals("iiop")) {
            sb.append("//");
            sb.append(address_list[0].host);
            sb.append(":");
            sb.append(address_list[0].port);
            if (string_name != null) {
                sb.append("/");
                sb.append(string_name);
            }
        } else if (scheme.equals("iiopname")) {
            sb.append("//");
            for (int i = 0; i < address_list.length; i++) {
                if (i > 0)
                    sb.append(",");
                Address addr = address_list[i];
                sb.append(addr.major);
                sb.append(".");
                sb.append(addr.minor);
                sb.append("@");
                sb.append(addr.host);
                sb.append(":");
                sb.append(addr.port);
            }
            if (string_name != null) {
                sb.append("/");
                sb.append(string_name);
            }
        } else {
            // corbaloc and corbaname share the address-and-key form, and a corbaname string name
            // follows "#". A URL parsed without a key comes back with "/NameService" added.
            getLocation(sb, key_string);
            if (string_name != null) {
                sb.append("#");
                sb.append(string_name);
            }
        }
        return sb.toString();
    }

    /**
     * 返回代表 corbaloc: URI 的字符串。如果当前 URI 是 corbaname: URI，
     * 返回的将是 corbaloc: URI, 省略从 corbaname: URI 解析的 string name。
     */
    public String getLocation() {
        return getLocation(key_string);
    }

    /**
     * 返回代表 corbaloc: URI 的字符串。
     */
    public String getLocation(String keyString) {
        StringBuffer sb = new StringBuffer("corbaloc:");
        getLocation(sb, keyString);
        return sb.toString();
    }

    private void getLocation(StringBuffer sb, String keyString) {
        for (int i = 0; i < address_list.length; i++) {
            if (i > 0)
                sb.append(",");
            Address addr = address_list[i];
            // An rir address is written as just "rir:"; only iiop addresses get version, host and
            // port.
            sb.append(addr.protocol);
            sb.append(":");
            if (addr.protocol.equals("iiop")) {
                sb.append(addr.major);
                sb.append(".");
                sb.append(addr.minor);
                sb.append("@");
                sb.append(addr.host);
                sb.append(":");
                sb.append(addr.port);
            }
        }
        // A null key and an empty key both fall back to NameService, for example
        // "corbaloc:iiop:1.0@h:6888/NameService".
        if ((keyString != null) && (keyString.length() > 0)) {
            sb.append("/");
            sb.append(keyString);
        } else {
            sb.append("/NameService");
        }
    }

    private void parse(String spec) {
        int start = 0;
        int limit = spec.length();

        // The scheme is everything before the first colon, so "corbaloc:iiop:h:1" gives
        // "corbaloc", and start then points just past that colon.
        int i = spec.indexOf(':');
        if (i == -1)
            throw new IllegalArgumentException("No scheme in URL: " + spec);
        scheme = spec.substring(start, i);
        if (!isValidScheme(scheme))
            throw new IllegalArgumentException("Invalid scheme in URL: " + spec);
        start = ++i;

        if (scheme.equals("iiop") || scheme.equals("iiopname")) {
            // The iiop forms need "//" right after the colon, and the first test keeps charAt in
            // range when fewer than two characters remain.
            if (start > limit - 2 || spec.charAt(start) != '/' || spec.charAt(start + 1) != '/')
                throw new IllegalArgumentException("Invalid iiop URL: " + spec);
            start += 2;
            i = spec.indexOf('/', start);
            if (i >= start && i < limit) {
                string_name = spec.substring(i + 1, limit);
                limit = i;
            } else
                string_name = null;
        } else {
            // corbaloc or corbaname -- 解析对象地址和(可选的)key string。
            if (scheme.equals("corbaname")) {
                // '#' is found first so that slashes inside the string name are not taken as the
                // key separator. For example, "corbaname::h#a/b" gives string name "a/b" and no
                // key.
                i = spec.indexOf('#', start);
                if (i >= start && i < limit) {
                    string_name = spec.substring(i + 1, limit);
                    limit = i;
                } else
                    string_name = null;
            }

            // The key is the text between the first '/' and limit; for example,
            // "corbaloc::h/NameService" gives "NameService", and a trailing '/' gives an empty
            // key.
            i = spec.indexOf('/', start);
            if (i >= start && i < limit) {
                key_string = spec.substring(i + 1, limit);
                limit = i;
            } else
                key_string = null;
        }

        // 对象地址清单(string).
        List<Address> list = Utils.newList();
        // Addresses are comma-separated between start and limit, and an empty piece, such as the
        // middle one in "a,,b", is still passed to parseObjectAddress.
        while (start < limit) {
            String addr;
            i = spec.indexOf(',', start);
            if (i >= start && i < limit) {
                addr = spec.substring(start, i);
                start = i + 1;
            } else {
                addr = spec.substring(start, limit);
                start = limit;
            }
            list.add(parseObjectAddress(addr));
        }
        if (list.size() == 0) {
            if (!scheme.equals("iiop") && !scheme.equals("iiopname"))
                throw new IllegalArgumentException("No object address in URL: " + spec);
            Address address = new Address();
            address.protocol = "iiop";
            address.host = "localhost";
            list.add(address);
        }
        address_list = list.toArray(new Address[list.size()]);
    }

    private boolean isValidScheme(String scheme) {
        return scheme.equals("corbaloc") ||
               scheme.equals("corbaname") ||
               scheme.equals("iiopname") ||
               scheme.equals("iiop");
    }

    private Address parseObjectAddress(String addr) {
        Address result = new Address();

        //解析协议规范
        int ind = -1;
        // In the iiop forms ind stays at -1, so the whole piece is read as version and host, for
        // example "1.2@h:900".
        if (scheme.equals("iiop") || scheme.equals("iiopname")) {
            result.protocol = "iiop";
        } else if (addr.equals("rir:")) {
            //解析RIR协议
            result.protocol = "rir";
            return result;
        } else {
            // 方案必须是 corbaloc 或 corbaname.
            ind = addr.indexOf(':');
            // In the corbaloc forms the protocol ends at the first colon, so a piece with no
            // colon, such as "h", is rejected.
            if (ind == -1)
                throw new IllegalArgumentException("Illegal object address format: " + addr);
            // A leading colon, as in ":h:900", means the default iiop; a bare "rir:" was handled
            // above, and any other named protocol is rejected.
            if (ind == 0)
                result.protocol = "iiop";   // 没有协议 -- 默认是 IIOP
            else {
                result.protocol = addr.substring(0, ind);
                if (!result.protocol.equals("iiop"))
                    throw new IllegalArgumentException("Illegal object address protocol: " + addr);
            }
        }

        String host = addr.substring(ind + 1);
        // An '@' splits a "major.minor" version off the host, so "1.2@h" gives 1 and 2. A version
        // with no dot or with non-numeric parts is rejected.
        ind = host.indexOf('@');
        if (ind != -1) {
            String vers = host.substring(0, ind);
            host = host.substring(ind + 1);
            ind = vers.indexOf('.');
            if (ind == -1)
                throw new IllegalArgumentException("Illegal version format for IIOP protocol: " + addr);
            try {
                result.major = Integer.parseInt(vers.substring(0, ind));
                result.minor = Integer.parseInt(vers.substring(ind + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Illegal version format for IIOP protocol: " + addr);
            }
        }

        // The port follows the last colon, so "h:900" gives 900 while "h" keeps 6888. An empty or
        // non-numeric port, as in "h:", is rejected.
        ind = host.lastIndexOf(':');
        if (ind >= 0) {
            try {
                result.port = Integer.parseInt(host.substring(ind + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Illegal port number for IIOP protocol: " + addr);
            }
            host = host.substring(0, ind);
        }

        result.host = host;
        return result;
    }
}
