/*
 * Parses a request's parameters from the URL query string and, for POST form submissions, from the
 * body, into a map of names to value arrays, and layers extra query strings on top during forward
 * or include. getParameters parses the request once. When a dispatch query is active, it parses
 * that query into a fresh map and appends the request's own values after it. The result is cached
 * in activeParams until preDispatch clears it or postDispatch restores the saved one. preDispatch
 * and postDispatch keep a stack of saved states and must be called in pairs, and recycle resets
 * everything for the next request.
 */
package com.fensalor.web.container;

import com.fensalor.util.Utils;
import com.fensalor.web.http.util.B2CConverter;
import com.fensalor.web.http.util.ByteChunk;
import com.fensalor.web.http.util.MessageBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

class RequestParameters {
    private Request request;
    private Response response;

    private static final int DEFAULT_BUF_INITIAL = 1024;
    private static final String FORM_DATA_TYPE = "application/x-www-form-urlencoded";
    private static final Charset DEFAULT_CHARSET = Charset.forName("GBK");
    private static final int POST_BUF_LIMIT_SIZE = 1024*10;

    /**
     * One saved dispatch level: the parameter map and dispatch query that were active before a
     * preDispatch, linked to the level below it.
     */
    private static class State {
        Map<String, String[]> params;
        String query;
        State next;
    }
    /**
     * Preallocated State reused for the first dispatch level; cacheStateUsed records whether it is
     * on the stack, so nested dispatches allocate new ones.
     */
    private State cacheState = new State();
    private boolean cacheStateUsed = false;
    /**
     * Parameters of the request itself; the map is kept across recycle and only cleared.
     */
    private Map<String, String[]> requestParams;
    /**
     * Cached answer of getParameters; null means it must be rebuilt.
     */
    private Map<String, String[]> activeParams;
    private String dispatchQuery;
    private boolean parsed = false;
    /**
     * convertBuf collects the bytes of the current name or value during parsing and turns them
     * into strings with the charset set by resetCharset; postBuf holds the raw form body.
     */
    private ByteChunk convertBuf = new ByteChunk(DEFAULT_BUF_INITIAL);
    private ByteChunk postBuf = new ByteChunk(DEFAULT_BUF_INITIAL);

    /**
     * Encoding and charset last applied to convertBuf, so resetCharset only switches when the name
     * changes.
     */
    private String encoding = null;
    private Charset charset = null;

    private State dispatchStack;

    RequestParameters(Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    Map<String, String[]> getParameters() {
        if ((activeParams != null)) {
            return activeParams;
        }
        try {
            // parsed stays true until recycle, so the query and body are read only once even when
            // the map is rebuilt after a dispatch.
            if (!parsed) {
                parseRequestParameters(); // 请求中不带参数时亦不应再解析
                parsed = true;
            }
            // Dispatch values come first: with request a=1 and dispatch query a=2 the result is
            // a=[2,1], because mergeParameters appends the request values after the dispatch ones.
            if (dispatchQuery != null && dispatchQuery.length() != 0) { // dispath后参数要重新解析
                activeParams = Utils.newMap();
                byte[] bytes = dispatchQuery.getBytes(getCharacterEncoding());
                parseParameters(bytes, 0, bytes.length, activeParams, getCharacterEncoding());

                mergeParameters(activeParams, requestParams);
            } else {
                activeParams = requestParams;
            }
        } catch (IOException ex) {
            // A read or decode failure yields an empty map, which is then cached like a normal
            // result.
            activeParams = Utils.newMap();
        }
        return activeParams;
    }

    // 在forward/include时调用，把参数相关部分换掉，保存栈
    void preDispatch(String query) {
        // The first dispatch level reuses cacheState; deeper levels allocate a new State.
        State current = null;
        if (cacheStateUsed) {
            current = new State();
        } else {
            current = cacheState;
            cacheStateUsed = true;
        }
        // The current state is saved before it is replaced, so postDispatch can restore it
        // exactly.
        current.params = activeParams;
        current.query = dispatchQuery;
        current.next = dispatchStack;
        dispatchStack = current;

        // A new query is placed before any earlier dispatch query; for example, existing "a=1"
        // with query "a=2" gives "a=2&a=1", so the innermost dispatch's values come first.
        if (dispatchQuery == null || dispatchQuery.length() <= 0) {
            dispatchQuery = query;
        } else {
            if (query != null && query.length() >= 0)
                dispatchQuery = query + "&" + dispatchQuery;
        }
        // Clearing activeParams makes the next getParameters reparse with the combined query.
        activeParams = null;
    }

    /**
     * Restores the state saved by the matching preDispatch, so dispatchStack must not be empty
     * when this is called.
     */
    void postDispatch() {
        // When the popped level is the preallocated State, it is marked free for the next
        // first-level dispatch.
        if (cacheState == dispatchStack) {
            cacheState = dispatchStack;
            cacheStateUsed = false;
        }
        // 弹出
        State current = dispatchStack;
        activeParams = current.params;
        dispatchQuery = current.query;
        dispatchStack = current.next;
        // Unlinks the popped level so it holds no reference to the rest of the stack.
        current.next = null;
    }

    /**
     * Query bytes are parsed straight from the raw query chunk. Body values of a POST form go into
     * the same map after them, so a name present in both keeps its query values first.
     */
    private Map<String, String[]> parseRequestParameters() throws IOException {
        if (requestParams == null)
            requestParams = Utils.newMap();
        ByteChunk byteChunk = request.getQueryMB().getByteChunk();
        String uriEncoding = null;
        if(byteChunk.getLength() > 0) {
            uriEncoding = getCharacterEncoding();
            parseParameters(byteChunk.getBytes(), byteChunk.getStart(),
                    byteChunk.getLength(), requestParams, uriEncoding);
        }
        // 可能需要从body中解析POST参数
        if(hasPostParameters()) {
            fillPostFormData();
            String postCharacterEncoding = getCharacterEncoding();
            parseParameters(postBuf.getBuffer(), postBuf.getStart(), postBuf.getLength(),
                    requestParams, postCharacterEncoding);
        }
        return requestParams;
    }

    /**
     * Tries the request, then the response, then the protocol's URI encoding, then ISO-8859-1.
     * Each candidate is skipped when it is null or not supported by the JVM, so the result is
     * always a usable charset name.
     */
    private String getCharacterEncoding() {
        String encoding = request.getCharacterEncoding();
        if(encoding == null || !Charset.isSupported(encoding))
            encoding = response.getCharacterEncoding();
        if(encoding == null || !Charset.isSupported(encoding))
            encoding = request.getHttpProtocol().getURIEncoding();
        if(encoding == null || !Charset.isSupported(encoding))
            encoding = "ISO-8859-1"; // 默认
        return encoding;
    }

    private boolean hasPostParameters() {
        // True only when the method equals "POST" exactly and the content type is non-empty and
        // contains the form type anywhere, ignoring case, so "application/x-www-form-urlencoded;
        // charset=UTF-8" also counts.
        if("POST".equals(request.getMethod())) {
            MessageBytes contentTypeMB = request.getContentTypeMB();
            if (contentTypeMB == null ||
                    contentTypeMB.isNull() ||
                    contentTypeMB.getLength() <= 0)
                return false;
            return (contentTypeMB.indexOfIgnoreCase(FORM_DATA_TYPE) >= 0);
        }
        return false;
    }

    private void fillPostFormData() throws IOException {
        InputStream in = request.getInputStream();
        postBuf.readAll(in);
    }

    /*
     * 解析请求中的参数内容
     */
    protected void parseParameters(byte[] query, int start, int length,
                                   Map<String, String[]> table, String encoding) throws IOException {


        String key = null;
        String value = null;

        // Decodes the form bytes in query[start, start+length) into table, appending each value to
        // any existing array for its name. For example, a=1&a=2&b gives a=[1,2] and b=[""], and
        // a=b=c gives a=[b=c]. Pairs with an empty name, as in &&, are dropped. This step empties
        // convertBuf before the first name.
        convertBuf.setEnd(convertBuf.getStart());

        resetCharset(encoding);

        int pos = start;
        while (true) {
            // Bytes are read unsigned; -1 marks the end and is handled like '&', so the last pair
            // is stored before the loop exits at the bottom.
            int ch = ((pos < start + length) ? (int) query[pos++] & 0xff
                    : -1);

            switch (ch) {
                case -1:
                case '&':
                    if (key == null) { // 没有等号时，整段作为参数名，值为空串
                        key = convertBuf.toStringInternal();
                        if(key.length() == 0)
                            key = null;
                        value = "";
                    } else if (convertBuf.getLength() != 0) {
                        value = convertBuf.toStringInternal();
                    } else {
                        value = "";
                    }
                    // A null key here means the name was empty, so nothing is stored.
                    if (key != null) {
                        String[] valArray = null;
                        // A repeated name grows its array by one copy per occurrence.
                        if (table.containsKey(key)) {
                            String[] oldVals = table.get(key);
                            valArray = new String[oldVals.length + 1];
                            System.arraycopy(oldVals, 0, valArray, 0,
                                    oldVals.length);
                            valArray[oldVals.length] = value;
                        } else {
                            valArray = new String[1];
                            valArray[0] = value;
                        }
                        table.put(key, valArray);
                    }
                    key = null;
                    value = null;
                    convertBuf.setEnd(convertBuf.getStart());
                    break;
                // '+' decodes to a space.
                case '+':
                    convertBuf.append((byte) ' ');
                    break;
                case '%':
                    if( pos == start + length ){ //如果字符%后面没有字符, 则把该%加到参数值里面. 如xxxx=%
                        convertBuf.append((byte) '%');
                    }else if( (pos+1) == start + length ){ //如果字符%后面只有一个字符，则不处理，也把该%加到参数之里面.如xxxx=%a
                        convertBuf.append((byte) '%');
                        convertBuf.append(query[pos++]);
                    }else{ //字符%后面还有2个字符
                        if( ( query[pos] & 0xFF ) == 'u' && (pos+4 < start+length) ){ // %u后面还有4个字符，才处理
                            // decodeUnicode reads the 'u' at pos and the four bytes after it;
                            // skipping five bytes moves past all of them.
                            decodeUnicode(query,pos);
                            pos = pos+5;
                        }else{
                            int ch1 = query[pos];
                            int ch2 = query[pos + 1];

                            // Two hex digits form one byte; for example, %41 gives 4*16+1 = 65.
                            // Bytes are turned into text only when the name or value ends, so a
                            // multi-byte character sent as several %XX escapes is reassembled in
                            // convertBuf.
                            int c = decodeBase64(ch1, ch2);
                            // On a non-hex pair only the '%' is kept and pos is not advanced, so
                            // the two following bytes are parsed as ordinary input.
                            if(c == -1) {
                                convertBuf.append((byte) '%');
                            } else {
                                convertBuf.append((byte) c);
                                pos += 2;
                            }
                        }
                    }
                    break;
                case '=':
                    // The first '=' ends the name; any later '=' becomes part of the value.
                    if (key == null) {
                        key = convertBuf.toStringInternal();
                        if(key.length() == 0) {
                            key = null;
                        }
                        convertBuf.setEnd(convertBuf.getStart());
                    } else {
                        convertBuf.append((byte) '=');
                    }
                    break;
                default:
                    convertBuf.append((byte) ch);
                    break;
            }
            if (ch == -1)
                break;
        }

    }

    /**
     * A null encoding selects the default charset, and an unsupported name falls back to it as
     * well; an unchanged name leaves convertBuf's charset as it is.
     */
    private void resetCharset(String encoding) {
        if(encoding == null) {
            charset = DEFAULT_CHARSET;
            this.encoding = "GBK";
            convertBuf.setCharset(charset);
        } else if (!encoding.equals(this.encoding)) {
            try {
                charset = B2CConverter.getCharset(encoding);
                this.encoding = encoding;
            } catch (UnsupportedEncodingException ex) {
                charset = DEFAULT_CHARSET;
                this.encoding = "GBK";
            }
            convertBuf.setCharset(charset);
        }
    }

    // 解码%uXXXX形式的字符
    private void decodeUnicode(byte[] query, int pos) throws IOException {
        // If the four bytes after 'u' are not all hex, they are copied as they are, without the
        // %u.
        if( !(isHexDigit(query[pos + 1]) &&
                isHexDigit(query[pos + 2]) &&
                isHexDigit(query[pos + 3]) &&
                isHexDigit(query[pos + 4])) ) {
            convertBuf.append(query, pos + 1, 4);
            // 不丢弃数据
            return;
        }

        int ch1 = hexToChar(query[pos + 1]);//every byte to int
        int ch2 = hexToChar(query[pos + 2]);
        int ch3 = hexToChar(query[pos + 3]);
        int ch4 = hexToChar(query[pos + 4]);

        // Four hex digits build one 16-bit char; for example, %u4E2D gives 0x4E2D, which is then
        // encoded into bytes with the current charset.
        int cint = 0;
        cint = (cint << 4 ) | ch1;
        cint = (cint << 4 ) | ch2;
        cint = (cint << 4 ) | ch3;
        cint = (cint << 4 ) | ch4;

        byte[] bytes = toBytes(charset, cint);
        convertBuf.append(bytes, 0, bytes.length);
    }

    private static boolean isHexDigit(int c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F');
    }

    private byte[] toBytes(Charset charset, int cint) throws UnsupportedEncodingException {
        // Encodes one char; copying from position to limit drops any unused capacity of the
        // backing array.
        ByteBuffer bb = charset.encode(CharBuffer.wrap(new char[] { (char)cint }));
        return Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
    }

    private static int hexToChar(int b1) {
        // Letters are folded to upper case by clearing bit 0x20; for example, 'b' is 98, 98 & 0xDF
        // = 66, and 66 - 'A' + 10 = 11. Callers check with isHexDigit first.
        return (b1 >= 'A') ? (b1 & 0xDF) - 'A' + 10: b1 - '0';
    }

    /**
     * Returns the byte value of two hex digits, or -1 if either one is not hex.
     */
    private static int decodeBase64(int ch1, int ch2) {
        if (ch1 >= '0' && ch1 <= '9')
            ch1 -= '0';
        else if (ch1 >= 'a' && ch1 <= 'f')
            ch1 = ch1 - 'a' + 10;
        else if (ch1 >= 'A' && ch1 <= 'F')
            ch1 = ch1 - 'A' + 10;
        else
            return -1;
        if (ch2 >= '0' && ch2 <= '9')
            ch2 -= '0';
        else if (ch2 >= 'a' && ch2 <= 'f')
            ch2 = ch2 - 'a' + 10;
        else if (ch2 >= 'A' && ch2 <= 'F')
            ch2 = ch2 - 'A' + 10;
        else
            return -1;
        return (ch1 << 4) + ch2;
    }

    /**
     * For a shared name, from's values are appended after to's; a name found only in from is
     * stored with the same array instance.
     */
    private void mergeParameters(Map<String, String[]> to,
                                 Map<String, String[]> from) {
        Set<Map.Entry<String, String[]>> entries = from.entrySet();
        for (Map.Entry<String, String[]> e : entries){
            String key = e.getKey();
            String[] newValue = e.getValue();
            if (to.containsKey(key)) {
                String[] oldValue = to.get(key);
                String[] value = new String[oldValue.length + newValue.length];
                System.arraycopy(oldValue, 0, value, 0, oldValue.length);
                System.arraycopy(newValue, 0, value, oldValue.length,
                        newValue.length);
                to.put(key, value);
            } else {
                to.put(key, newValue);
            }
        }
    }

    /**
     * Clears the request map in place rather than replacing it. If postBuf grew past 10240 bytes,
     * it is shrunk back to 1024 bytes so one large form body does not keep a big buffer alive
     * across requests.
     */
    public void recycle() {
        if (requestParams != null) {
            requestParams.clear();
        }
        dispatchQuery = null;
        dispatchStack = null;
        activeParams = null;
        parsed = false;
        if(postBuf.getBuffer() != null && postBuf.getBuffer().length > POST_BUF_LIMIT_SIZE)
            postBuf.allocate(DEFAULT_BUF_INITIAL, -1);
        postBuf.recycle();
        convertBuf.recycle();
        // Keeps convertBuf on the charset last chosen by resetCharset, which matches the cached
        // encoding field.
        convertBuf.setCharset(charset);
    }
}
