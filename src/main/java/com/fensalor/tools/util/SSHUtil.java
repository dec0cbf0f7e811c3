package com.fensalor.tools.util;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOException;

/**
 * A SSHUtil.
 * depend on <a href="http://www.ganymed.ethz.ch/ssh2/">Ganymed SSH-2</a>
 * @see Connection
 *
 */
public class SSHUtil {
    private static final String HOME = System.getProperty("user.home");
    private static final String NL = System.getProperty("line.separator");
    private static final String DEFAULT_KEY = String.format("%s/.ssh/id_rsa", HOME);
    private static final String DEFAULT_PUBKEY = String.format("%s/.ssh/id_rsa.pub", HOME);

    private Connection connection;
    private boolean unixLike;

    /**
     * Auth order: key file, then non-empty password, then an interactive console prompt if
     * promptPassword is set; throws IOException if all fail.
     */
    public boolean connect(String host, String username, String password, int port, String pemFile, String keyPassPhrase, boolean promptPassword) throws IOException {
        connection = new Connection(host, port);
        connection.connect();
        if (pemFile == null) {
            pemFile = DEFAULT_KEY;
        }
        boolean auth = false;
        //以rsa为例
        try {
            auth = connection.authenticateWithPublicKey(username, new File(pemFile), keyPassPhrase);
        } catch (FileNotFoundException e) {
        }
        if (!auth && password != null && !password.equals("")) {
            auth = connection.authenticateWithPassword(username, password);
        }
        if (!auth && promptPassword) {
            System.out.print(String.format("Enter remote password for %s@%s: ", username, host));
            // System.console() is null without a terminal, so prompting needs an interactive
            // session.
            password = new String(System.console().readPassword());
            auth = connection.authenticateWithPassword(username, password);
        }
        if (auth) {
            Session session = connection.openSession();
            // Probe: on Windows "cmd /c" prints output; empty stdout on a Unix shell marks the
            // host as unixLike.
            session.execCommand("cmd /c echo hello world");
            while (session.getExitStatus() == null) {
                // wait for exit status or exit signal
                session.waitForCondition(96, 50);
            }
            int std = session.getStdout().read();
            if (std == -1) {
                unixLike = true;
            }
            return true;
        } else {
            throw new IOException(String.format("%s@%s auth fail", username, host));
        }
    }

    /**
     * setup public key to ~/.ssh/authorized_keys
     * @return 如果连接成功将返回true,反之一般都是抛出异常
     * @throws IOException
     */
    public boolean setupKey(String host, String username, String passwd, int port, String keyPassPhrase) throws IOException {
        if (!new File(DEFAULT_KEY).exists()) {
            throw new FileNotFoundException(String.format("%s,请生成ssh RSA连接密钥文件", DEFAULT_KEY));
        }
        connect(host, username, passwd, port, null, keyPassPhrase, true);
        List<String> stderr = new ArrayList<>();
        List<String> stdout = new ArrayList<>();
        // exec returns true only when stderr was empty, so an existing .ssh directory still counts
        // as success.
        if (exec("cd ~;[ ! -e .ssh ] && mkdir .ssh", stderr, stdout)) {
            SCPClient scpClient = connection.createSCPClient();
            byte[] bytes = readFile(DEFAULT_PUBKEY).getBytes(); //公钥文件
            scpClient.put(bytes, "key.tmp", "~/.ssh");
            stderr.clear();
            stdout.clear();
            if (exec("cd ~/.ssh; cat key.tmp >> authorized_keys; rm -rf key.tmp", stderr, stdout)) {
                // Closes the password session so the reconnect below has to use the newly
                // installed key.
                close();
                if (connect(host, username, passwd, port, null, keyPassPhrase, false)) {
                    return true;
                } else {
                    throw new IIOException(String.format("%s@%s setup-ssh fail", username, host));
                }
            } else {
                StringBuilder s = new StringBuilder(64);
                for (String msg : stderr) {
                    s.append(msg).append("\n");
                }
                throw new IOException(s.toString());
            }
        } else {
            StringBuilder s = new StringBuilder(64);
            for (String msg : stderr) {
                s.append(msg).append("\n");
            }
            throw new IOException(s.toString());
        }
    }

    /**
     * Runs one command and waits for it to exit; returns true only if it wrote nothing to stderr.
     */
    public boolean exec(String cmd, List<String> stderror, List<String> stdout) throws IOException {
        Session session = connection.openSession();
        session.execCommand(cmd);
        InputStream stderrStream = new StreamGobbler(session.getStderr());
        InputStream stdoutStream = new StreamGobbler(session.getStdout());
        while (session.getExitStatus() == null) {
            // wait for exit status or exit signal
            session.waitForCondition(96, 50);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8 * 1024);
        byte[] buf = new byte[4096];
        int len;
        boolean flag = true;
        while ((len = stderrStream.read(buf)) != -1) {
            bos.write(buf, 0, len);
            flag = false;
        }
        if (stderror != null) {
            // Output is decoded as UTF-8 on Unix-like hosts and GBK otherwise.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), unixLike ? "utf-8" : "gbk"));
            String line;
            while ((line = reader.readLine()) != null) {
                stderror.add(line);
            }
        }

        bos.reset();
        while ((len = stdoutStream.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        if (stdout != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), unixLike ? "utf-8" : "gbk"));
            String line;
            while ((line = reader.readLine()) != null) {
                stdout.add(line);
            }
        }
        session.close();
        return flag;
    }


    public SCPClient createSCPClient() throws IOException {
        return connection.createSCPClient();
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    public boolean isUnixLike() {
        return unixLike;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Every line, including the last, gets a line separator appended, which the key checks below
     * rely on.
     */
    private static String readFile(String file) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader bf = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = bf.readLine()) != null) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
        } finally {
            try {
                bf.close();
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

    /**
     * is encrypted rsa key
     */
    public static boolean isEncryptedKey(String keyFile) throws IOException {
        String f = readFile(keyFile);
        // Needs the PEM header, an ENCRYPTED marker and a footer ending with the platform
        // separator from readFile.
        if (f.startsWith("-----BEGIN ") && f.contains("ENCRYPTED") && f.endsWith(" PRIVATE KEY-----" + NL)) {
            return true;
        }
        return false;
    }

    public static boolean validateKeyFile(String file) throws IOException {
        File f = new File(file);
        if (f.exists()) {
            // Public key files are only checked for existence; private keys must carry PEM header
            // and footer lines.
            if (!f.getName().endsWith(".pub")) {
                //不验证公钥正确性
                String key = readFile(file);
                if (!key.startsWith("-----BEGIN ")
                        || !key.endsWith(" PRIVATE KEY-----" + NL)) {
                    throw new IllegalStateException(String.format("invalid file %s", file));
                }
            }
            return true;
        } else {
            throw new FileNotFoundException(file);
        }
    }
}
