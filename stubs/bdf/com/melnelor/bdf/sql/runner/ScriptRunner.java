/*
 * Stand-in for the ScriptRunner of the maker's library com.melnelor.bdf, which can't be had here.
 * It hands on to MyBatis's ScriptRunner, whose setters and runScript(Reader) SqlScriptExecutor calls.
 */
package com.melnelor.bdf.sql.runner;

import java.sql.Connection;

public class ScriptRunner extends org.apache.ibatis.jdbc.ScriptRunner {
    public ScriptRunner(Connection connection) {
        super(connection);
    }
}
