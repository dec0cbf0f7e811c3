/*
 * Holds shared helpers for the open-API command-line tools: turning option/value arguments into a
 * parameter map or a URL query string, reading a JSON file, and getting an auth token. The
 * argument parsers read the command object's declared fields only for their names, which act as
 * the accepted option names. Options whose prefix matches an entry of legalParams are passed
 * through under their name minus the dash. getToken reads vm.options for the domain under the
 * com.fensalor.home system property, encrypts the credentials with EncryptUtil and posts them to
 * the authToken endpoint, prompting through readPasswd when no password was given.
 */
package com.fensalor.tools.open.api;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.security.FailedAuthenticationException;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CommandLineUtil {

    
    //确定是否启用认证
    public static final String  OPENAPI_AUTH_ENABLED = "openapi.auth.enabled";
    //定义认证加密的KEY
    public static final String  OPENAPI_ENCRYPT_KEY = "openapi.encrypt.key";

    /**
     * 此KEY不可修改
     */
    public static final String key = "PLACEHOLDER_KEY_";

    /**
     * Scans args from argIndex to the end and puts each recognised option, with the argument after
     * it, into param; entity's fields are only matched by name and never read or written, and
     * arguments that match nothing are skipped. A recognised option given last makes
     * args[++argIndex] throw ArrayIndexOutOfBoundsException to the caller.
     */
    public static <T> void parseArgsReflect(String[] args,  int argIndex,T entity,Map<String,Object> param,List<String> legalParams) throws IllegalAccessException {
        Class clazz = entity.getClass();
        Field[] fields = clazz.getDeclaredFields();
        Field field;
        for (; argIndex < args.length; argIndex++) {
            if(!isLegalParam(args[argIndex],legalParams)){
                for(int j=0; j<fields.length; j++){
                    field = fields[j];
                    field.setAccessible(true);
                    if (args[argIndex].equals("-" + field.getName())){
                        // Type.toString() gives "interface java.util.List", hence the suffix test;
                        // repeats accumulate, so -driverClassPath a.jar -driverClassPath b.jar
                        // gives [a.jar, b.jar].
                        if(field.getType().toString().endsWith("java.util.List")){
                            String name = field.getName();
                            putList(param,name,args[++argIndex]);
                            break;
                        }
                        if(field.getType().toString().endsWith("java.io.File")){
                            File file = new File(args[++argIndex]);
                            param.put(field.getName(),file);
                            break;
                        }
                        // Every other field type, Integer and boolean included, stores the raw
                        // string, and a repeated option overwrites the earlier value.
                        String name = field.getName();
                        param.put(name,args[++argIndex]);
                        break;
                    }
                }
            }else{
                // Drops only the leading dash, so -pName x is stored as pName=x.
                String s = args[argIndex].substring(1);
                param.put(s,args[++argIndex]);
            }
        }
    }

    /**
     * Same scan as parseArgsReflect, but each recognised option is appended to url as name=value&,
     * e.g. -dsName ds1 after .../stopDS? gives .../stopDS?dsName=ds1&.
     */
    public static  <T> void parseArgsUrlReflect(String[] args,  int argIndex, T entity, StringBuffer url,List<String> legalParams) throws IllegalAccessException {
        Class clazz = entity.getClass();
        Field[] fields = clazz.getDeclaredFields();
        Field field;
        for (; argIndex < args.length; argIndex++) {
            if(isLegalParam(args[argIndex],legalParams)){
                StringBuffer buffer = url.append(args[argIndex].substring(1)).append("=");
                buffer.append(args[++argIndex]).append("&");
            }else {
                for(int j=0; j<fields.length; j++){
                    field = fields[j];
                    field.setAccessible(true);
                    if (args[argIndex].equals("-" + field.getName())){
                        StringBuffer buffer = url.append(field.getName()).append("=");
                        buffer.append(args[++argIndex]).append("&");
                    }
                }
            }

        }
    }

    /**
     * Reads the whole file as UTF-8. On an IOException the failure is printed and the exception
     * thrown on, so the caller does not send a request without the file's content.
     */
    public static String parseJsonFile(String filePath) throws IOException {
        System.out.println("read json file: " + filePath);
        Reader reader = null;
        String jsonStr = "";
        try {
            File jsonFile = new File(filePath);
            reader = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            int ch = 0;
            StringBuffer sb = new StringBuffer();
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            jsonStr = sb.toString();
            return jsonStr;
        } catch (IOException e) {
            System.out.println("read json file failed");
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Prefix match, so any argument that starts with an entry counts, e.g. -pNameX matches -pName.
     */
    private static boolean isLegalParam(String name,List<String> legalParams){
        for (String legalParam : legalParams) {
            if(name.startsWith(legalParam)){
                return true;
            }
        }
        return false;
    }

    /**
     * Appends val to the list already under key, or stores a new one-element ArrayList on first
     * use; any existing value under key is cast to List.
     */
    private static void putList(Map<String, Object> param,String key,String val) {
        if(param.get(key)!=null){
            List<String> list= (List<String>) param.get(key);
            list.add(val);
        }else {
            List<String> list = new ArrayList<>();
            list.add(val);
            param.put(key,list);
        }
    }

    /**
     * Returns the token, or null when vm.options turns auth off. Throws
     * FailedAuthenticationException when com.fensalor.home is unset or blank or the server returns
     * no response; an empty domain falls back to mydomain. url is copied, so the caller's buffer
     * is left as it was.
     */
    public static  String getToken(String domain,StringBuffer url,String user,String password,String spec) throws Exception {
        String fensalorHome = System.getProperty("com.fensalor.home");
        if (fensalorHome==null||fensalorHome.trim().equals("")) {
            System.err.print("Env fensalorHome is not exist,please check the command.");
            throw new FailedAuthenticationException("Auth failed.");
        } else {
            if (domain==null||domain.equals("")) {
                domain = "mydomain";
            }
            StringBuffer sb = new StringBuffer();
            sb.append(fensalorHome).append(File.separator).append("domains").append(File.separator).append(domain)
              .append(File.separator).append("config").append(File.separator).append("vm.options");
            File sys = new File(sb.toString());
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(sys);
            props.load(in);
            // Boolean.parseBoolean is true only for "true" in any case, so a value such as yes
            // disables auth, while a missing property counts as true.
            boolean enabled = Boolean.parseBoolean(props.getProperty(OPENAPI_AUTH_ENABLED,"true"));
            if (!enabled) {
                return null;
            }
            Gson gson =new Gson();
            String token = null;
            if (user==null||user.equals("")) {
                user = "admin";
            }
            if (password==null||password.equals("")) {
                System.err.print("Enter user password:");
                System.err.flush();
                password = readPasswd(System.in);
            }
            // Without -i a 16-character spec is built: nextInt() gives at most 11 characters, e.g.
            // -123 (4), which twelve appended zeros bring to 16.
            if (spec==null||spec.equals("")) {
                SecureRandom random = new SecureRandom();
                spec = String.valueOf(random.nextInt());
                int tmp = 16 - spec.length();
                StringBuilder specBuilder = new StringBuilder(spec);
                for(int i=0; i< tmp; i++){
                    specBuilder.append("0");
                }
                spec = specBuilder.toString();
            }
            // Credentials are joined with a trailing bar, e.g. admin and secret become
            // admin|secret|.
            String userpass = user+"|"+password+"|";
            String useKey = props.getProperty(OPENAPI_ENCRYPT_KEY,key);
            String encrypt = EncryptUtil.encrypt(userpass, useKey, spec);
            Map<String,String> body = new HashMap<>();
            body.put("data", encrypt);
            body.put("spec",spec);
            String json = gson.toJson(body);
            StringBuffer apiUrl = new StringBuffer(url);
            apiUrl.append("/open/api/auth/authToken");
            // token is still null here, so this request carries none.
            String res = HttpClientUtil.doPostJson(apiUrl.toString(), json,token);
            if (res!=null) {
                Map map = gson.fromJson(res, Map.class);
                Map<String,Object> data = (Map<String, Object>) map.get("data");
                token = (String) data.get("token");
            } else {
                throw new FailedAuthenticationException("Auth failed.");
            }
            return token;
        }
    }

    /**
     * Reads a password line, from the Console without echo when one is attached, else from in. The
     * console path returns an empty string at end of input, while the fallback returns null when
     * no character came before the line end.
     */
    private static String readPasswd(InputStream in) throws IOException{
        Console console = System.console();
        if (console!=null) {//双保险，在ide环境下获取不到console
            char[] passwd = console.readPassword();
            return new String(passwd==null?new char[0]:passwd);
        } else {//在ide里，断点调试时就到了这里
            // Fallback reads bytes until LF, end of stream, or CR followed by LF or end of stream;
            // each byte is stored as one char.
            char[] lineBuffer;
            char[] buf;
            buf = lineBuffer = new char[128];
            int room = buf.length;
            int offset = 0;
            int c;
            l1:
            while (true) {
                switch(c = in.read()) {
                    case -1:
                    case 10:
                        break l1;
                    // A CR followed by another byte pushes that byte back and falls through to
                    // default, so the CR itself is kept in the password.
                    case 13:
                        int c2 = in.read();
                        if (c2!=10&&c2!=-1) {
                            if (!(in instanceof PushbackInputStream)) {
                                in = new PushbackInputStream(in);
                            }
                            ((PushbackInputStream) in).unread(c2);
                        } else {
                            break l1;
                        }
                    default:
                        // room counts free slots; when it goes negative the buffer grows by 128,
                        // e.g. the 129th char gives a 256-char buffer with room 256-128-1=127, as
                        // the slot being filled is already counted.
                        --room;
                        if (room<0) {
                            buf = new char[offset+128];
                            room = buf.length-offset-1;
                            System.arraycopy(lineBuffer, 0, buf, 0, offset);
                            Arrays.fill(lineBuffer,' ');
                            lineBuffer = buf;
                        }

                        buf[offset++] = (char) c;
                }
            }

            if (offset==0) {
                return null;
            }

            String ret = new String(buf, 0, offset);
            // Blanks the buffer once its characters are copied into the returned String.
            Arrays.fill(buf, ' ');
            return ret;
        }
    }
}
