/*
 * Starts the interactive domain tool by running a new DomainExecutor's execute method.
 */
package com.fensalor.tools.domain;

/**
 * 应用服务器域命令工具
 * 该工具主要为用户提供了通过命令行的方式来创建应用服务器的域信息
 */
public class Main {
    public static void main(String args[]) {
        DomainExecutor executor = new DomainExecutor();
        executor.execute();
    }
}
