package com.fensalor.tools.open.api.threadpool;

import com.fensalor.tools.open.api.CommandLineUtil;
import com.fensalor.tools.open.api.HttpClientUtil;
import com.fensalor.util.StringManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line client for thread-pool admin calls; run returns false on any usage, auth or request
 * failure and main maps that to exit code 1.
 */
public class Main {
    private PrintStream out;
    private static StringManager sm = StringManager.getManager();
    public static void main(String[] args) {
        Main datasource = new Main(System.out);
        System.exit(datasource.run(args) ? 0 : 1);
    }

    public Main(PrintStream out) {
        this.out = out;
    }

    /**
     * Empty list passed to every parse call as the set of extra allowed parameters.
     */
    private static List<String> legalParams = Arrays.asList(new String[0]);

    private void printUsage() {
        out.println(sm.get("threadpool.usage"));
    }

    public boolean run(String[] args) {
        String server = null;
        String user = null;
        String password = null;
        String spec = null;
        String domain = null;
        String token = null;
        Command command = null;
        // Built up in stages: base admin address here, then the command appends its endpoint path
        // and, for GET commands, query parameters.
        StringBuffer url = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        try {
            int argIndex = 0;
            // Options must come before the command word; the first argument not starting with "-"
            // ends option parsing.
            while (argIndex < args.length) {
                if (args[argIndex].equals("-s")) {
                    // An option given as the last argument has no value, so the next read throws
                    // ArrayIndexOutOfBoundsException and usage is printed.
                    argIndex++;
                    server = args[argIndex];
                } else if (args[argIndex].equals("-u")) {
                    argIndex++;
                    user = args[argIndex];
                } else if (args[argIndex].equals("-p")) {
                    argIndex++;
                    password = args[argIndex];
                } else if (args[argIndex].equals("-i")) {
                    argIndex++;
                    spec = args[argIndex];
                } else if (args[argIndex].equals("-d")) {
                    argIndex++;
                    domain = args[argIndex];
                } else if (args[argIndex].startsWith("-")) {
                    printUsage();
                    return false;
                } else {
                    break;
                }
                argIndex++;
            }

            // first, get command type.
            String cmdstr = args[argIndex++];
            if (cmdstr.equals("start")) {
                command = new StartCommand();
            } else if (cmdstr.equals("restart")) {
                command = new RestartCommand();
            } else if (cmdstr.equals("stop")) {
                command = new StopCommand();
            } else if (cmdstr.equals("modify")) {
                command = new ModifyCommand();
            } else {
                printUsage();
                return false;
            }
            // parse the arguments with a common algorithm.
            if (server == null) {
                server = "localhost:6888";
            }
            url.append("http://").append(server).append("/admin");
            // Authentication happens before the command appends its path, so the token is fetched
            // against the plain admin base address.
            try {
                token = CommandLineUtil.getToken(domain, url, user, password, spec);
            } catch (Exception e) {
                out.println("Auth failed,please check auth info.");
                return false;
            }
            // Parsing errors inside the command also land in the usage handler; the returned index
            // is not used further.
            argIndex = command.parseArgs(args, argIndex, url, param);
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage();
            return false;
        }
        // Request failures are printed as stack traces and reported as false instead of
        // propagating out of run.
        try {
            return command.run(url.toString(), param, token);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Each command first appends its endpoint and parameters to url or param, then sends the
     * request with the token.
     */
    private interface Command {
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param);

        public boolean run(String url, Map<String, Object> param, String token) throws Exception;
    }

    /**
     * Sends a GET to startPool; the query string is filled from this object's fields by
     * parseArgsUrlReflect.
     */
    private class StartCommand implements Command {

        private String poolName;

        /**
         * The trailing "?" is appended so the reflected name=value pairs can follow directly.
         */
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/aasconfig/threadpool/startPool?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args, argIndex, this, url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param, String token) throws Exception {
            String res = HttpClientUtil.doGet(url, token);
            if (res != null) {
                out.println(res);
            }
            // Returns true whenever the call does not throw, whatever the response body says.
            return true;
        }

    }

    /**
     * Same flow as StartCommand, aimed at restartPool.
     */
    private class RestartCommand implements Command {
        private String poolName;

        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/aasconfig/threadpool/restartPool?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args, argIndex, this, url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String token) throws Exception {
            String res = HttpClientUtil.doGet(url, token);
            if (res != null) {
                out.println(res);
            }
            return true;
        }
    }

    /**
     * Same flow as StartCommand, aimed at stopPool.
     */
    private class StopCommand implements Command {
        private String poolName;

        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/aasconfig/threadpool/stopPool?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args, argIndex, this, url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String token) throws Exception {
            String res = HttpClientUtil.doGet(url, token);
            if (res != null) {
                out.println(res);
            }
            return true;
        }
    }

    /**
     * Sends a POST to updateHandler; the fields are reflected into the param map as the request
     * body, not into the URL.
     */
    private class ModifyCommand implements Command {
        private String threadPoolName;
        private String minSpareThreads;
        private String maxSpareThreads;
        private String maxThreads;
        private String maxQueueSize;
        private String idleTimeout;
        private String priority;

        @Override
        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            // No "?" here because parameters travel in the POST body.
            url.append("/open/api/aasconfig/threadpool/updateHandler");
            try {
                CommandLineUtil.parseArgsReflect(args, argIndex, this, param, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        @Override
        public boolean run(String url, Map<String, Object> param, String token) throws Exception {
            String res = HttpClientUtil.doPost(url, param, token);
            if (res != null) {
                out.println(res);
            }
            return true;
        }
    }
}
