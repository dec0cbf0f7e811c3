package com.fensalor.tools.open.api.datasource;

import com.fensalor.tools.open.api.CommandLineUtil;
import com.fensalor.tools.open.api.HttpClientUtil;
import com.fensalor.util.StringManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示数据源相关的命令行的执行程序，主要处理如下的命令行参数：
 *
 * <pre>Usage: ds [options] subcommand [ds object]</pre>
 * 其中：
 * <pre>
 * -s 服务器地址和端口
 * -u 认证用户名
 * -p 认证密码
 * -i 认证加密使用的向量
 * -d 执行操作的域名称
 *
 * <b>数据源</b>
 * subcommand:
 *   <b>create</b> 创建数据源
 *     -name 数据源名称
 *     -jndiName 数据源jndi名称
 *     -host 数据源所在的数据库的主机名称
 *     -port 数据源所在的数据库主机的端口号
 *     -userName 连接数据库的用户名称
 *     -password 连接数据库的密码
 *     &lt;- connectionURL 数据源连接url&gt;
 *     &lt;- driverClassName 数据源driver类名&gt;
 *     &lt;- driverClassPath driver运行的额外类路径&gt;
 *     &lt;- testCommand 数据源连接测试命令&gt;
 *
 *   <b>remove</b> 移除数据源
 *     -dsName 数据源名称
 *
 *   <b>modify</b> 更新数据源
 *     -name 数据源名称
 *     &lt;- jndiName jndi名称&gt;
 *     &lt;- userName 连接数据库的用户名称&gt;
 *     &lt;- password 连接数据库的密码&gt;
 *     &lt;- connectionURL 数据源连接url&gt;
 *     &lt;- supprotJTA 是否支持JTA&gt;
 *     &lt;- idleTimeout 空闲超时时间&gt;
 *     &lt;- initialPoolSize 初始化连接池大小&gt;
 *     &lt;- maxPoolSize 连接池最大值&gt;
 *     &lt;- maxFreePoolSize 最大空闲池大小&gt;
 *     &lt;- maxWaitTime 最大等待时间&gt;
 *     &lt;- minFreePoolSize 最小空闲池大小&gt;
 *     &lt;- minWaitTime 最小等待时间&gt;
 *     &lt;- preFetchSize 预获取大小&gt;
 *     &lt;- stmtCacheSize 预编译语句缓存大小&gt;
 *     &lt;- testBeforeReused 是否在连接使用前检测&gt;
 *     &lt;- testCommand 数据源连接测试命令&gt;
 *     &lt;- driverClassName 数据源driver类名&gt;
 *     &lt;- driverClassPath driver运行的额外类路径&gt;
 *     -pName 参数名称
 *     -pValue 参数值
 *
 *   <b>start</b> 启用数据源
 *     -dsName 数据源名称
 *
 *   <b>stop</b> 停用数据源
 *     -dsName 数据源名称
 *
 *   <b>restart</b> 重启数据源
 *     -dsName 数据源名称
 *
 * 样例：
 * 1、在服务器 127.0.0.1:6888上，创建mysql数据源mysql55 ,指定数据源读取到driver类的额外类路径
 *    数据源创建到域mydomain启用认证
 *    ./ds -s 127.0.0.1:6888 -u admin -p *** -d mydomain -i **** create -name mysql55ds -jndiName test_mysql_55 -host 127.0.0.1 -port 3306 -userName root -password ****** -driverClassPath /home/admin/mysql-connector-java-5.1.46-bin.jar
 *
 * 2、在服务器 127.0.0.1:6888上，更新sqlserver数据源sqlserver2014参数
 *    ./ds -s 127.0.0.1:6888 -u admin -p *****  modify -name sqlserver2014 -maxWaitTime 50 -minWaitTime 200 -minFreePoolSize 10 -maxFreePoolSize 800
 *
 * 3、在服务器 127.0.0.1:6888上，启动sqlserver数据源sqlserver2014
 *   ./ds -s 127.0.0.1:6888 -u admin -p ***** start -dsName sqlserver2014
 *
 * ...
 * </pre>
 */
public class Main {

    /**
     * Stream for the usage text, the auth error and command results; main passes System.out.
     */
    private PrintStream out;

    private static StringManager sm = StringManager.getManager();

    /**
     * Options passed to the server under their own name, used by modify's -pName/-pValue pairs;
     * CommandLineUtil matches them by prefix.
     */
    private static List<String> legalParams = Arrays.asList("-pName","-pValue");

    public Main(PrintStream out) {
        this.out = out;
    }


    /**
     * 主方法。
     *
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        Main datasource = new Main(System.out);
        // Exit code 0 when run returns true, 1 otherwise.
        System.exit(datasource.run(args) ? 0 : 1);
    }

    /**
     * 输出帮助信息。
     */
    private void printUsage() {
        out.println(sm.get("datasource.usage"));
    }

    /**
     * 解析命令行参数，由main()调用。
     *
     * @param args 命令行参数
     * @return 执行成功返回true，表示main程序退出码返回0，否则返回false，表示main退出码返回1
     */
    public boolean run(String[] args) {
        String server = null, user = null, password = null,spec = null,domain=null;
        String token = null;
        Command command = null;
        StringBuffer url = new StringBuffer();

        Map<String, Object> param = new HashMap<String, Object>();

        try {
            int argIndex = 0;
            // Global options must come before the subcommand; an unknown dash option ends with
            // usage, and the first argument without a dash ends the loop with argIndex on it.
            for (argIndex=0; argIndex<args.length; argIndex++) {
                // A flag given as the last argument throws ArrayIndexOutOfBoundsException on
                // args[++argIndex], which the outer catch reports as usage.
                if (args[argIndex].equals("-s"))
                    server = args[++argIndex];
                else if (args[argIndex].equals("-u"))
                    user = args[++argIndex];
                else if (args[argIndex].equals("-p"))
                    password = args[++argIndex];
                else if (args[argIndex].equals("-i"))
                    spec = args[++argIndex];
                else if (args[argIndex].equals("-d"))
                    domain = args[++argIndex];
                else if (args[argIndex].startsWith("-")) {
                    printUsage();
                    return false;
                } else
                    break;
            }

            // With no subcommand argIndex equals args.length and this throws, also reported as
            // usage; after it argIndex points at the first subcommand option.
            String cmdstr = args[argIndex++];
            if (cmdstr.equals("create")) {
                command = new CreateCommand();
            } else if (cmdstr.equals("modify")) {
                command = new ModifyCommand();
            } else if (cmdstr.equals("remove")) {
                command = new RemoveCommand();
            } else if (cmdstr.equals("start")) {
                command = new StartCommand();
            }
            else if (cmdstr.equals("restart")) {
                command = new RestartCommand();
            }
            else if (cmdstr.equals("stop")) {
                command = new StopCommand();
            }else {
                printUsage();
                return false;
            }

            if (server == null)
                server ="localhost:6888";
            url.append("http://").append(server).append("/admin");
            try {
                // Must run before command.parseArgs, since getToken builds the authToken URL from
                // url while it still holds only the base. A null token, returned when auth is off,
                // is passed on to the request as it is.
                token= CommandLineUtil.getToken(domain,url,user,password,spec);
            } catch (Exception e) {
                out.println("Auth failed,please check auth info.");
                return false;
            }

            argIndex = command.parseArgs(args, argIndex, url, param);

        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage();
            return false;
        }
        try {
            // Runs outside the first try, so an exception here is printed as a stack trace rather
            // than as usage.
            return command.run(url.toString(), param,token);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * parseArgs must be called before run: it appends the endpoint to url and fills param or the
     * query string that run then sends.
     */
    private interface Command {
        int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param);

        boolean run(String url, Map<String, Object> param,String token) throws Exception;
    }

    /**
     * Declared fields give the option names create accepts; their values stay unset, as
     * CommandLineUtil reads only the names.
     */
    private class CreateCommand  implements Command {
        private  String name;

        private  String jndiName;

        private  String host;


        private  String port;

        private  String userName;

        private   String password;

        private  String connectionURL;

        private  String driverClassName;

        /**
         * A List field makes repeated -driverClassPath options collect every path into one list.
         */
        private  List<String> driverClassPath;

        private  String testCommand;


        public CreateCommand() {

        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/datasource/createDataSource");

            try {
                CommandLineUtil.parseArgsReflect(args,argIndex,this,param, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            // POSTs param, pName/pValue entries and list or File values included, with the token;
            // a null response prints nothing and still counts as success.
            String res = HttpClientUtil.doPost(url, param,token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }

    /**
     * Option names for modify; the Integer and boolean types do not change parsing, since every
     * value that is not a List or File is stored as the raw string.
     */
    private class ModifyCommand implements Command {

        private  String name;

        private  String jndiName;


        private  String driverClassName;

        private  String userName;

        private  String password;

        private  String connectionURL;

        private  Integer maxPoolSize;

        private  Integer maxFreePoolSize;

        private  Integer minFreePoolSize;

        private  Integer idleTimeout;

        private  Integer maxWaitTime;

        private  Integer minWaitTime;

        private  Integer initialPoolSize;

        private  Integer stmtCacheSize;

        private  Integer preFetchSize;

        private  boolean testBeforeReused;

        private  boolean supprotJTA;

        private  String testCommand;

        /**
         * driverClassPath, users and groups are Lists, so repeated options of each collect into
         * one list.
         */
        private  List<String> driverClassPath;

        private  List<String> users;

        private  List<String> groups;


        public ModifyCommand() {
        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/datasource/updateDataSource");

            try {
                CommandLineUtil.parseArgsReflect(args,argIndex,this,param, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            String res = HttpClientUtil.doPost(url, param,token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }

    /**
     * Puts -dsName into the query string and sends a GET; param is neither filled nor read.
     */
    private class RemoveCommand implements Command {

        private String dsName;

        public RemoveCommand() {
        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            // The trailing ? lets parseArgsUrlReflect append pairs directly, e.g.
            // .../removeDS?dsName=ds1&.
            url.append("/open/api/datasource/removeDS?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args,argIndex,this,url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            // Returns true whenever the call completes without an exception, whatever the response
            // says.
            String res = HttpClientUtil.doGet(url,token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }

    /**
     * Same flow as RemoveCommand against the startDS endpoint.
     */
    private class StartCommand implements Command {

        private String dsName;

        public StartCommand() {
        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/datasource/startDS?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args,argIndex,this,url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            String res = HttpClientUtil.doGet(url, token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }

    /**
     * Same flow as RemoveCommand against the restartDS endpoint.
     */
    private class RestartCommand implements Command {

        private String dsName;

        public RestartCommand() {
        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/datasource/restartDS?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args,argIndex,this,url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            String res = HttpClientUtil.doGet(url, token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }

    /**
     * Same flow against stopDS; without -dsName the URL ends at stopDS? with no parameters.
     */
    private class StopCommand implements Command {

        private String dsName;

        public StopCommand() {
        }

        public int parseArgs(String[] args, int argIndex, StringBuffer url, Map<String, Object> param) {
            url.append("/open/api/datasource/stopDS?");
            try {
                CommandLineUtil.parseArgsUrlReflect(args,argIndex,this,url, legalParams);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return argIndex;
        }

        public boolean run(String url, Map<String, Object> param,String token) throws Exception {
            // Any response body, error messages from the server included, is printed as it is.
            String res = HttpClientUtil.doGet(url, token);
            if(res!=null)
                out.println(res);
            return true;
        }
    }




}
