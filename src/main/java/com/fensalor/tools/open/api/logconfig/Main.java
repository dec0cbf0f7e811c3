/*
 * Runs one admin operation on logging configuration from the command line, with four commands
 * selected by the first word that is not an option. After the options are parsed, a token is
 * fetched against the base admin URL, and the command then appends its endpoint to the shared url
 * buffer. Two commands clear the shared param map, rebuild it from the remaining arguments and
 * send it as a form post. The other two post a JSON body taken from -j or from the file named by
 * -f. SaveLogCommand also passes the url buffer, whose path ends in "?", to the reflective URL
 * parser. A file read error is stored under fileError and makes run return false without sending.
 */
package com.fensalor.tools.open.api.logconfig;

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

    private PrintStream out;
    private static StringManager sm = StringManager.getManager();
    /**
     * An empty list, passed unchanged to every reflective argument parser call in this class.
     */
    private static List<String> legalParams = Arrays.asList(new String[0]);

    public Main(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        Main datasource = new Main(System.out);
        System.exit(datasource.run(args)?0:1);
    }

    private void printUsage(){
        out.println(sm.get("logconfig.usage"));
    }
    
    public boolean run(String[] args){
        String server=null, user=null, password=null, spec = null, domain = null, token = null;
        com.fensalor.tools.open.api.logconfig.Main.Command command=null;
        StringBuffer url = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        try{
            String filePath = null, json = null;
            int argIndex;
            // Each option and its value take two slots. The first word without a leading dash
            // stops the scan and becomes the command, so "-d dom savelog" leaves argIndex at 2,
            // pointing at "savelog".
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
            // Both entries are stored even when null, so the JSON commands see the -j value unless
            // a file replaces it.
            param.put("filePath", filePath);
            param.put("json", json);
            // A missing command word, or an option with no value, raises
            // ArrayIndexOutOfBoundsException and therefore prints usage.
            String cmdstr=args[argIndex++];
            // Names are matched case-sensitively, so "saveGlobalLog" must keep its capitals.
            if(cmdstr.equals("fastsave")) command=new FastSaveCommand();
            else if(cmdstr.equals("savelog")) command=new SaveLogCommand();
            else if(cmdstr.equals("saveGlobalLog")) command=new SaveGlobalLogCommand();
            else if(cmdstr.equals("dellog")) command=new DelLogCommand();
            else{
                printUsage();
                return false;
            }
            if(server==null) server = "localhost:6888";
            url.append("http://").append(server).append("/admin");
            try{
            	// Called with only the base admin URL, since the command path is appended later in
            	// parseArgs. Any exception here ends the run as an auth failure.
            	token = CommandLineUtil.getToken(domain, url, user, password, spec);
            }catch(Exception e){
            	out.println("Auth failed,please check auth info.");
            	return false;
            }
            
            argIndex = command.parseArgs(args, argIndex, url, param);
        }catch(ArrayIndexOutOfBoundsException e){
            printUsage();
            return false;
        }
        try{
            // Request exceptions are printed and mapped to false, which gives exit status 1.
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
    

    private class FastSaveCommand implements Command{
        /**
         * This field is only declared here; the command instance itself is handed to
         * parseArgsReflect as the target, together with the argument array.
         */
        private String checkValues;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            // Drops the filePath and json entries placed by run, so this command sends only what
            // the reflective parser adds from the remaining arguments.
            param.clear();
        	url.append("/open/api/logconfig/fastSaveGloLogger");
            try {
                CommandLineUtil.parseArgsReflect(args, argIndex, this,param,legalParams);
            } catch (IllegalAccessException e) {
                // A reflection failure is only printed; parsing still returns, and run goes on to
                // post whatever param holds.
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            // Sent as a form post of the map. A true result means only that no exception was
            // thrown, whatever the reply says.
            String res=HttpClientUtil.doPost(url, param, oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class SaveLogCommand implements Command{
        private String operateType;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            // The trailing "?" and the url buffer passed to parseArgsUrlReflect let the remaining
            // arguments extend the URL rather than param.
            url.append("/open/api/logconfig/saveLogConfig?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args, argIndex, this,url,legalParams);
                // This shares the try with the URL parser, so if that parser throws
                // IllegalAccessException the file is never read and json keeps the -j value.
                if(param.get("filePath")!=null)param.put("json", CommandLineUtil.parseJsonFile((String)param.get("filePath")));
			} catch (IOException e) {
				e.printStackTrace();
				param.put("fileError", e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String oauthToken) throws Exception {
            // fileError is set only when the -f file could not be read; the request is then
            // skipped and the exit status becomes 1.
            if(param.get("fileError")!=null) return false;
            String res=HttpClientUtil.doPostJson(url, (String)param.get("json"), oauthToken);
            if(res!=null)out.println(res);
            return true;
        }
    }
    
    private class SaveGlobalLogCommand implements Command{

        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
        	url.append("/open/api/logconfig/saveGlobalLogConfig");
        	try {
				// With -f, the file content replaces the -j text; with neither option, null is
				// what run posts.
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

    private class DelLogCommand implements Command{
        /**
         * This field is only declared here; the instance is the target passed to parseArgsReflect.
         */
        private String logName;
        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            // Because the map is cleared first, -f and -j are ignored for deletion; only the
            // arguments after the command word reach param.
            param.clear();
        	url.append("/open/api/logconfig/delLogger");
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
}
