/*
 * Runs one admin operation on HTTP server settings from the command line. Global options are read
 * first, and the next word picks one of three commands. An auth token is then fetched against the
 * base admin URL, and the chosen command appends its endpoint path and posts a JSON body. The URL
 * buffer and the param map are created in run and shared with the command, which writes into both
 * in parseArgs and reads them in its own run. A -f file takes precedence over -j text, and a file
 * read failure is recorded in the map so that run can refuse to send.
 */
package com.fensalor.tools.open.api.httpserver;

import com.fensalor.tools.open.api.CommandLineUtil;
import com.fensalor.tools.open.api.HttpClientUtil;
import com.fensalor.util.StringManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

    /**
     * Stream for usage text, auth errors and server replies; the inner command classes are
     * non-static, so they print here too.
     */
    private PrintStream out;
    private static StringManager sm = StringManager.getManager();
    private static List<String> legalParams = Arrays.asList(new String[0]);

    public Main(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        Main datasource = new Main(System.out);
        // Exit status is 0 when run reports success and 1 for usage errors, auth failure, file
        // errors or a thrown request.
        System.exit(datasource.run(args)?0:1);
    }

    private void printUsage(){
        out.println(sm.get("httpserver.usage"));
    }
    
    public boolean run(String[] args){
        String server=null, user=null, password=null, spec = null, domain = null, token = null;
        com.fensalor.tools.open.api.httpserver.Main.Command command=null;
        StringBuffer url = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        try{
            String filePath = null, json = null;
            int argIndex;
            // Each recognised option takes two slots: ++argIndex reads its value and the loop's
            // own increment steps past it. The first token without a leading dash stops the scan
            // and is left at argIndex as the command word, so "-s h:1 httpconfig" leaves argIndex
            // at 2.
            for(argIndex=0; argIndex<args.length; argIndex++){
                if(args[argIndex].equals("-s")) server=args[++argIndex];
                else if(args[argIndex].equals("-u")) user=args[++argIndex];
                else if(args[argIndex].equals("-p")) password=args[++argIndex];
                else if(args[argIndex].equals("-i")) spec=args[++argIndex];
                else if(args[argIndex].equals("-d")) domain=args[++argIndex];
                else if(args[argIndex].equals("-f")) filePath=args[++argIndex];
                else if(args[argIndex].equals("-j")) json=args[++argIndex];
                else if(args[argIndex].startsWith("-")){
                    printUsage();
                    return false;
                }else break;
            }
            param.put("filePath", filePath);
            param.put("json", json);
            // If the options run to the end of args, or an option such as "-u" comes last with no
            // value, the array access throws and the outer catch prints usage.
            String cmdstr=args[argIndex++];
            if(cmdstr.equals("httpconfig")) command=new HttpConfigCommand();
            else if(cmdstr.equals("httpsession")) command=new HttpSessionCommand();
            else if(cmdstr.equals("httpsessionstore")) command=new HttpSessionStoreCommand();
            else{
                printUsage();
                return false;
            }
            if(server==null) server = "localhost:6888";
            url.append("http://").append(server).append("/admin");
            try{
            	// The token is obtained while url still holds only the base admin address, before
            	// any command path is appended. Any exception here ends the run with the auth
            	// message.
            	token = CommandLineUtil.getToken(domain, url, user, password, spec);
            }catch(Exception e){
            	out.println("Auth failed,please check auth info.");
            	return false;
            }
            
            // This call is still inside the index-guarded try, so an out-of-range access during
            // command parsing also ends in usage.
            argIndex = command.parseArgs(args, argIndex, url, param);
        }catch(ArrayIndexOutOfBoundsException e){
            printUsage();
            return false;
        }
        try{
            // Exceptions from the request are printed and turned into false, so the exit status
            // becomes 1.
            return command.run(url.toString(), param, token);
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * parseArgs must be called before run. It appends the endpoint path to the shared url buffer
     * and prepares param; run then sends to the finished URL with the token.
     */
    private interface Command{
        int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param);
        boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception;
    }
    

    private class HttpConfigCommand implements Command{
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	url.append("/open/api/aasconfig/http/modifyHttpConfig");
        	// If the file cannot be read, the trace is printed and parsing still returns. The
        	// request is then not sent and the command reports failure.
        	try {
				// A -f path replaces any -j value in the map with the file's content. With neither
				// option, the json entry stays null and that null is what run posts.
				if(param.get("filePath")!=null)param.put("json", CommandLineUtil.parseJsonFile((String)param.get("filePath")));
			} catch (IOException e) {
				e.printStackTrace();
				param.put("fileError", e);
			}
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            // A true result only means the POST returned without an exception; the reply text is
            // printed but not inspected.
            if(param.get("fileError")!=null) return false;
            String res=HttpClientUtil.doPostJson(url, (String)param.get("json"), oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class HttpSessionCommand implements Command{
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	// Same flow as the config command, but it posts to the session endpoint.
        	url.append("/open/api/aasconfig/http/updateHttpSession");
        	try {
				if(param.get("filePath")!=null)param.put("json", CommandLineUtil.parseJsonFile((String)param.get("filePath")));
			} catch (IOException e) {
				e.printStackTrace();
				param.put("fileError", e);
			}
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            if(param.get("fileError")!=null) return false;
            String res=HttpClientUtil.doPostJson(url, (String)param.get("json"), oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class HttpSessionStoreCommand implements Command{
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	// Same flow again for the session store endpoint; the three commands differ only in
        	// this path.
        	url.append("/open/api/aasconfig/http/modifyHttpSessionStore");
        	try {
				if(param.get("filePath")!=null)param.put("json", CommandLineUtil.parseJsonFile((String)param.get("filePath")));
			} catch (IOException e) {
				e.printStackTrace();
				param.put("fileError", e);
			}
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            if(param.get("fileError")!=null) return false;
            String res=HttpClientUtil.doPostJson(url, (String)param.get("json"), oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
}
