/*
 * Runs one admin operation on system parameters from the command line. Options -s, -u, -p, -i and
 * -d are read first, the next word picks one of four commands, and a token is fetched against the
 * base admin URL. The command then appends its endpoint and fills the shared param map. Three
 * commands hand the remaining arguments and themselves to CommandLineUtil.parseArgsReflect and
 * send param as a form post, while defaultvm sends a GET. There is no -f or -j option here, so
 * param starts empty.
 */
package com.fensalor.tools.open.api.sysparam;

import com.fensalor.tools.open.api.CommandLineUtil;
import com.fensalor.tools.open.api.HttpClientUtil;
import com.fensalor.util.StringManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

    /**
     * Receives usage text, the auth message and server replies; the non-static command classes
     * print through it too.
     */
    private PrintStream out;
    private static StringManager sm = StringManager.getManager();
    /**
     * An empty list, passed unchanged to every parseArgsReflect call in this class.
     */
    private static List<String> legalParams = Arrays.asList(new String[0]);

    public Main(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        Main datasource = new Main(System.out);
        // Exit status is 0 on success and 1 for usage errors, auth failure or a thrown request.
        System.exit(datasource.run(args)?0:1);
    }

    private void printUsage(){
        out.println(sm.get("sysparam.usage"));
    }
    
    public boolean run(String[] args){
        String server=null, user=null, password=null, spec = null, domain = null, token = null;
        Command command=null;
        StringBuffer url = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        try{
            int argIndex;
            // Each option and its value take two slots, so "-s h:1 -u admin savevm" leaves
            // argIndex at 4, pointing at "savevm".
            for(argIndex=0; argIndex<args.length; argIndex++){
                if(args[argIndex].equals("-s")) server=args[++argIndex];
                else if(args[argIndex].equals("-u")) user=args[++argIndex];
                else if(args[argIndex].equals("-p")) password=args[++argIndex];
                else if(args[argIndex].equals("-i")) spec=args[++argIndex];
                else if(args[argIndex].equals("-d")) domain=args[++argIndex];
                else if(args[argIndex].startsWith("-")){
                    printUsage();
                    return false;
                }else break;
            }
            // A missing command word, or an option given without its value, raises an index
            // exception, and the outer catch prints usage.
            String cmdstr=args[argIndex++];
            if(cmdstr.equals("savevm")) command=new SavevmCommand();
            else if(cmdstr.equals("defaultvm")) command=new DefaultvmCommand();
            else if(cmdstr.equals("delops")) command=new DelopsCommand();
            else if(cmdstr.equals("addops")) command=new AddopsCommand();
            else{
                printUsage();
                return false;
            }
            if(server==null) server = "localhost:6888";
            url.append("http://").append(server).append("/admin");
            try{
            	// Called before any command path is appended, so url holds only the base address.
            	// Any exception here is reported as an auth failure.
            	token = CommandLineUtil.getToken(domain, url, user, password, spec);
            }catch(Exception e){
            	out.println("Auth failed,please check auth info.");
            	return false;
            }
            
            // This call is still inside the index-guarded try, so an out-of-range access here also
            // ends in usage.
            argIndex = command.parseArgs(args, argIndex, url, param);
        }catch(ArrayIndexOutOfBoundsException e){
            printUsage();
            return false;
        }
        try{
            return command.run(url.toString(), param, token);
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    
    private interface Command{
        int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param);
        boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception;
    }
    

    private class SavevmCommand implements Command{
        /**
         * These fields are only declared here; the instance carrying them is passed as the target
         * of parseArgsReflect, along with the arguments after the command word.
         */
        private String xms;
        private String xmx;
        private String xmn;
        private String gc;
        private String details;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	url.append("/open/api/sysconfig/sysparam/savevm");
            try {
                CommandLineUtil.parseArgsReflect(args, argIndex, this,param,legalParams);
            } catch (IllegalAccessException e) {
                // A reflection failure is only printed; run still posts whatever param holds.
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            // Form post of param. A true result means only that no exception was thrown; the reply
            // is printed, not checked.
            String res=HttpClientUtil.doPost(url, param, oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class DefaultvmCommand implements Command{
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	// The path ends in "?" but nothing is appended after it, and param stays empty because
        	// run does not use it.
        	url.append("/open/api/sysconfig/sysparam/setdefault?");
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            String res=HttpClientUtil.doGet(url, oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class DelopsCommand implements Command{
        /**
         * Only declared here; the instance is the target handed to parseArgsReflect.
         */
        private String ids;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	url.append("/open/api/sysconfig/sysparam/delops");
            try {
                CommandLineUtil.parseArgsReflect(args, argIndex, this,param,legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            String res=HttpClientUtil.doPost(url, param, oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class AddopsCommand implements Command{
        /**
         * key and value are only declared here; the instance is the target handed to
         * parseArgsReflect.
         */
        private String key;
        private String value;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	url.append("/open/api/sysconfig/sysparam/addops");
            try {
                CommandLineUtil.parseArgsReflect(args, argIndex, this,param,legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            // Same form post as the other map-based commands; a true result means only that no
            // exception was thrown.
            String res=HttpClientUtil.doPost(url, param, oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
}
