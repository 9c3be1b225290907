/*
 * Runs SqlExecutor and SqlScriptExecutor against a live MySQL-protocol database, using script
 * files written as UTF-8 into a temporary folder. Each test starts with a log table created from
 * the dcc_sql_script_exe_log.sql resource and drops both tables afterwards. Most runs call main
 * in-process through run, which captures System.out, and results are checked from the printed
 * Chinese messages and the tables. One test uses ChildJvm because it needs the exit status.
 * runWithPatchResource loads SqlExecutor afresh so the test controls what the resource "patch"
 * resolves to.
 */
package com.melnelor.dasc.sqlPatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnelor.dasc.ChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the MariaDB on 127.0.0.1:3306 (root, empty password, database test) that .ci/run makes sure of.
 */
public class SqlExecutorTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection db;

    @Before
    public void createLogTable() throws Exception {
        db = DriverManager.getConnection(URL, "root", "");
        // Dropping first clears tables left by an aborted run, so the create below does not fail.
        dropTables();
        String schema = new String(Files.readAllBytes(Paths.get(
                getClass().getResource("/dcc_sql_script_exe_log.sql").toURI())), StandardCharsets.UTF_8);
        try (Statement statement = db.createStatement()) {
            statement.execute(schema);
        }
    }

    @After
    public void dropTables() throws Exception {
        try (Statement statement = db.createStatement()) {
            statement.execute("drop table if exists dcc_sql_script_exe_log");
            statement.execute("drop table if exists sql_executor_test_steps");
        }
    }

    @Test
    public void folderRunsPendingScriptsOfThePlatformInOrderAndLogsThem() throws Exception {
        // The files are written out of order, so any ordering in the results comes from their
        // names. The _0 script fails because its table does not exist. The oracle file is for
        // another platform, and patch_2020_1_3 lacks two-digit month and day.
        script("patch_2020_01_02_mysql.sql", "insert into sql_executor_test_steps (step) values ('b');");
        script("patch_2020_01_01_1_mysql.sql", "insert into sql_executor_test_steps (step) values ('a1 中文');");
        script("patch_2020_01_01_0_mysql.sql", "insert into no_such_table values (1);");
        script("patch_2020_01_01_mysql.sql", "create table sql_executor_test_steps"
                + " (id int auto_increment primary key, step varchar(20));\n"
                + "insert into sql_executor_test_steps (step) values ('a');");
        script("patch_2020_01_01_oracle.sql", "insert into sql_executor_test_steps (step) values ('oracle');");
        script("patch_2020_1_3_mysql.sql", "insert into sql_executor_test_steps (step) values ('misnamed');");
        String path = folder.getRoot().getPath();

        String first = run("-u", URL, "-n", "root", "-p", "", "-h", path);
        // The pending list puts the name without a serial before _0 and _1, then the next date.
        // The oracle and misnamed files are not in it.
        assertTrue(first, first.contains("检查到有未执行的补丁脚本[\"patch_2020_01_01_mysql.sql\",\"patch_2020_01_01_0_mysql.sql\","
                + "\"patch_2020_01_01_1_mysql.sql\",\"patch_2020_01_02_mysql.sql\"]"));
        // A failure in _0 does not stop the scripts after it: _1 and 2020_01_02 still ran, while
        // _0 is not reported as a success.
        assertTrue(first, first.contains("脚本执行成功:patch_2020_01_02_mysql.sql"));
        assertFalse(first, first.contains("脚本执行成功:patch_2020_01_01_0_mysql.sql"));
        // The row 'a1 中文' shows the UTF-8 bytes were read as UTF-8.
        assertEquals(Arrays.asList("a", "a1 中文", "b"), column("select step from sql_executor_test_steps order by id"));
        // The failed _0 script is not logged. In filename order, patch_2020_01_01_1 comes before
        // patch_2020_01_01_mysql because '1' sorts before 'm'.
        assertEquals(Arrays.asList("patch_2020_01_01_1_mysql.sql", "patch_2020_01_01_mysql.sql", "patch_2020_01_02_mysql.sql"),
                column("select filename from dcc_sql_script_exe_log order by filename"));

        // On the second run only the failed script is pending again. It fails again, and the
        // logged ones are not rerun, so there are still 3 rows.
        String second = run("-u", URL, "-n", "root", "-p", "", "-h", path);
        assertTrue(second, second.contains("检查到有未执行的补丁脚本[\"patch_2020_01_01_0_mysql.sql\"]"));
        assertEquals(3, column("select step from sql_executor_test_steps").size());
    }

    @Test
    public void oneFileRunsOnlyWhenNamedForThePlatformAndNotLogged() throws Exception {
        File pending = script("patch_2020_01_01_mysql.sql", "create table sql_executor_test_steps (step varchar(20));");
        File oracle = script("patch_2020_01_01_oracle.sql", "create table sql_executor_test_steps (step varchar(20));");
        try (Statement statement = db.createStatement()) {
            // Logs the name by hand. Running it would fail on no_such_table, so seeing the
            // "已经执行过了" (already run) message proves it was skipped.
            statement.execute("insert into dcc_sql_script_exe_log (filename) values ('patch_2020_01_02_mysql.sql')");
        }
        File logged = script("patch_2020_01_02_mysql.sql", "insert into no_such_table values (1);");

        assertTrue(run("-u", URL, "-n", "root", "-p", "", "-h", logged.getPath()).contains("该脚本已经执行过了！"));
        // For the mysql platform, an oracle-suffixed file is rejected with the naming-format
        // message.
        assertTrue(run("-u", URL, "-n", "root", "-p", "", "-h", oracle.getPath()).contains("该脚本命名格式不符合规范！"));
        assertTrue(run("-u", URL, "-n", "root", "-p", "", "-h", pending.getPath()).contains("脚本执行成功:patch_2020_01_01_mysql.sql"));
        // A single-file run logs the file too, so running it a second time is refused.
        assertTrue(run("-u", URL, "-n", "root", "-p", "", "-h", pending.getPath()).contains("该脚本已经执行过了！"));
    }

    @Test
    public void withoutPathTheClasspathPatchFolderIsRead() throws Exception {
        // Without -h the folder "patch" on the test classpath is scanned, and the expected message
        // says no pending script was found there.
        assertTrue(run("-u", URL, "-n", "root", "-p", "").contains("没有未执行的补丁脚本！"));
    }

    @Test
    public void explicitPathRunsWhenTheClasspathHasNoPatchFolder() throws Exception {
        File pending = script("patch_2020_01_01_mysql.sql", "create table sql_executor_test_steps (step varchar(20));");
        // With a null "patch" resource the classpath has no patch folder, and an explicit -h must
        // still run and log the file.
        runWithPatchResource(null, "-u", URL, "-n", "root", "-p", "", "-h", pending.getPath());
        assertEquals(Arrays.asList(pending.getName()), column("select filename from dcc_sql_script_exe_log"));
    }

    @Test
    public void defaultPatchFolderIsFoundUnderAFolderWithASpace() throws Exception {
        // File.toURI writes the space in "my classes" as %20. The script is found only if that
        // escape is undone when the URL becomes a path.
        folder.newFolder("my classes", "patch");
        File pending = script("my classes/patch/patch_2020_01_01_mysql.sql", "create table sql_executor_test_steps (step varchar(20));");
        runWithPatchResource(pending.getParentFile().toURI().toURL(), "-u", URL, "-n", "root", "-p", "");
        assertEquals(Arrays.asList("patch_2020_01_01_mysql.sql"), column("select filename from dcc_sql_script_exe_log"));
    }

    @Test
    public void wrongArgumentsPrintTheHelpAndRunNothing() throws Exception {
        // The three cases are an unknown option, -h with no value, and -u followed by another
        // option instead of a URL.
        for (String[] args : new String[][] {{"-x"}, {"-u", URL, "-h"}, {"-u", "-n", "root"}}) {
            String output = run(args);
            assertTrue(output, output.contains("使用帮助"));
            // The absence of "补丁脚本" (patch script) shows no folder was scanned after the help was
            // printed.
            assertFalse(output, output.contains("补丁脚本"));
        }
    }

    @Test
    public void unreachableDatabaseEndsWithStatusOne() throws Exception {
        script("patch_2020_01_01_mysql.sql", "select 1;");
        // Port 1 refuses the connection. The child JVM lets the test see exit status 1 without
        // ending this JVM.
        ChildJvm child = ChildJvm.run(SqlExecutor.class.getName(),
                "-u", "jdbc:mysql://127.0.0.1:1/test", "-n", "root", "-p", "", "-h", folder.getRoot().getPath());
        assertEquals(child.output, 1, child.exitCode);
        assertTrue(child.output, child.output.contains("数据库连接失败！"));
    }

    @Test
    public void comparatorOrdersByDateThenSerialAndPutsUnparseableNamesLast() {
        SqlScriptExecutor executor = new SqlScriptExecutor(URL, "root", "", "mysql", "");
        File[] files = {new File("patch_2020_01_02_mysql.sql"), new File("patch_2020_01_01_1_mysql.sql"),
                new File("notes_mysql.sql"), new File("patch_2020_01_01_0_mysql.sql"), new File("patch_2020_01_01_mysql.sql")};
        // Names are sorted by date, then by serial, with the missing serial first. notes_mysql.sql
        // has no date to parse and goes last.
        Arrays.sort(files, executor.defaultComparator);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        assertEquals(Arrays.asList("patch_2020_01_01_mysql.sql", "patch_2020_01_01_0_mysql.sql", "patch_2020_01_01_1_mysql.sql",
                "patch_2020_01_02_mysql.sql", "notes_mysql.sql"), names);
    }

    @Test
    public void plainAsciiFileFallsBackToGbk() throws Exception {
        File ascii = script("patch_2020_01_01_mysql.sql", "select 1;");
        // Bytes that are plain ASCII are also valid UTF-8, yet GBK is reported for them.
        assertEquals("GBK", new SqlScriptExecutor(URL, "root", "", "mysql", "").determineFileEncode(ascii));
    }

    /**
     * Always writes UTF-8 and returns the file, so tests can pass a single path to -h.
     */
    private File script(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Collects the first column of each row as a string, in the query's order.
     */
    private List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** Runs SqlExecutor in its own class loader, whose resource "patch" is the given URL. */
    private static void runWithPatchResource(URL patch, String... args) throws Exception {
        // Rebuilds the test classpath as URLs so the new loader can load SqlExecutor and its
        // libraries itself.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent skips the application loader, so the classes are loaded again by this loader
        // and resource lookups go through it. Only the name "patch" is redirected; other names
        // resolve as usual.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()) {
            @Override
            public URL getResource(String name) {
                return "patch".equals(name) ? patch : super.getResource(name);
            }
        };
        // The cast to Object passes args as main's single String[] argument instead of spreading
        // it as varargs.
        loader.loadClass(SqlExecutor.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush with UTF-8 keeps the Chinese messages intact in the buffer.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            SqlExecutor.main(args);
        } finally {
            System.setOut(out);
        }
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }
}
