/*
 * Runs SQL patch scripts against a database and records each one in a log table so it is not run
 * again. dataInit first picks the JDBC driver from the platform, then handles either a single file
 * or a whole directory. A file is eligible when its name matches the patch pattern, its platform
 * suffix equals the configured platform, and it is absent from dcc_sql_script_exe_log. Directory
 * scripts are sorted by date, then by serial number, and each runs through ScriptRunner using its
 * detected charset. One lazily opened connection in conn serves both the log lookups and the
 * script runs, and it is closed at the end of dataInit.
 */
package com.melnelor.dasc.sqlPatcher;

import com.alibaba.fastjson.JSON;
import com.melnelor.bdf.sql.runner.ScriptRunner;
import com.melnelor.bdf.util.base.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class SqlScriptExecutor {
    private Connection conn;

    /**
     * Groups 1 to 3 are year, month and day, group 4 is the optional serial with its leading
     * underscore, and group 5 is the platform suffix.
     */
    Pattern sqlScriptPattern = Pattern.compile("^patch_(\\d{4})_(\\d{2})_(\\d{2})(_\\d+)?_(\\w+).sql$");
    private String url;
    private String name;
    private String pass;
    private String platform = "unknown";
    private String driver;
    private String path;

    private static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
    private static final String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
    private static final String DRIVER_DAMENG = "dm.jdbc.driver.DmDriver";

    public SqlScriptExecutor(String url, String name, String pass, String platform, String path) {
        this.url = url;
        this.name = name;
        this.pass = pass;
        this.platform = platform;
        this.path = path;
    }

    /**
     * A platform other than mysql, oracle or dm leaves driver unset.
     */
    private void determineDriver (String platform){
        if ("mysql".equals(platform)) {
            driver = DRIVER_MYSQL;
        }else if ("oracle".equals(platform)) {
            driver = DRIVER_ORACLE;
        }else if ("dm".equals(platform)) {
            driver = DRIVER_DAMENG;
        }
    }

    public void dataInit(){
        // This must run before the first getConnection call, which loads the driver class named
        // here.
        determineDriver(platform);
        File sqlFolder = new File(path);
        if (sqlFolder.isFile()){
            try {
                Matcher matcher = sqlScriptPattern.matcher(sqlFolder.getName());
                // Group 5 is compared case-sensitively with the platform taken from the URL, so a
                // mysql URL only accepts names ending in "_mysql.sql".
                if (matcher.find() && platform.equals(matcher.group(5))) {
                    if (!existByName(sqlFolder.getName())){
                        executeSqlFile(sqlFolder);
                    } else {
                        System.out.println("该脚本已经执行过了！");
                    }
                } else {
                    System.out.println("该脚本命名格式不符合规范！");
                }
            } catch (Exception e) {
                System.out.println("数据库连接失败！");
                System.exit(1);
            }
        } else {
            // load sql files of this platform which not exist in log
            File[] scriptFiles = sqlFolder.listFiles(getFileNameFilter());
            if (!ArrayUtil.isEmpty(scriptFiles)) {
                //sort scripts by date and serial number
                Arrays.sort(scriptFiles, defaultComparator);
                //list sql scripts to execute
                String fileNames = listFileNames(scriptFiles);
                System.out.println("检查到有未执行的补丁脚本" + fileNames);
                executeSqlFile(scriptFiles);
            } else {
                System.out.println("没有未执行的补丁脚本！");
            }
        }
        try {
            // Closes the single connection that both the log lookups and the script runs used.
            if (conn != null) conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String determineFileEncode(File sqlFile) throws IOException {
        try (InputStream in = new FileInputStream(sqlFile)) {
            UniversalDetector detector = new UniversalDetector(null);
            byte[] buf = new byte[1024];
            int nread;
            // Reads 1 KB chunks until end of file or until the detector is confident. If no
            // charset can be detected, GBK is returned.
            while ((nread = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();
            if (encoding == null) {
                encoding = "GBK";
            }
            detector.reset();
            return encoding;
        }
    }

    private void executeSqlFile(File file) {
        Connection conn = getConnection();
        try {
            conn.setAutoCommit(true);
            ScriptRunner runner = getScriptRunner(conn);

            //determine encoding type and run script
            String encode = determineFileEncode(file);
            System.out.println("脚本:"+file.getName()+"编码为:" + encode);
            System.out.println("开始执行脚本:" + file.getName());
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), encode)) {
                // If runScript throws, the log insert below is skipped and the file stays pending
                // for the next run; the exception is only printed, and the caller moves on to the
                // next file.
                runner.runScript(reader);
            }
            System.out.println("脚本执行成功:" + file.getName());

            // This row is what existByName later finds, and it is written only after the script
            // ran without throwing.
            try (PreparedStatement log = conn.prepareStatement("insert into dcc_sql_script_exe_log (filename) values (?)")) {
                log.setString(1, file.getName());
                log.executeUpdate();
            }
            conn.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
     }

    /**
     * Runs the files in the order given; a failing file does not stop the ones after it.
     */
    private void executeSqlFile(File[] scriptFiles) {
        for (File file : scriptFiles){
            executeSqlFile(file);
        }
    }

    private ScriptRunner getScriptRunner(Connection conn) {
        ScriptRunner runner = new ScriptRunner(conn);
        // init runner config
        runner.setAutoCommit(false);
        runner.setStopOnError(true);
        runner.setSendFullScript(false);
        // Statements are split on ";" wherever it appears in a line, not only on a line holding
        // just the delimiter, and they are sent one at a time.
        runner.setDelimiter(";");
        runner.setFullLineDelimiter(false);
        runner.setLogWriter(null);

        return runner;
    }

    private String listFileNames(File[] files) {
        List<String> fileNames = new ArrayList<>();
        if (!ArrayUtil.isEmpty(files)) {
            for (File file : files) {
                if (file != null && file.exists() && file.isFile()) {
                    fileNames.add(file.getName());
                }
            }
        }
        // Files that are null, missing or not regular files are skipped, and the result is a JSON
        // array string such as ["a.sql","b.sql"].
        return JSON.toJSONString(fileNames);
    }

    public FilenameFilter getFileNameFilter() {
        return (dir, name) -> {
             boolean right = false;
             try{
                 Matcher matcher = sqlScriptPattern.matcher(name);
                 // Uses the same name and platform check as the single-file path, and queries the
                 // log only for names that pass it.
                 right = matcher.find() && platform.equals(matcher.group(5));
                 if (right) {
                     right = !existByName(name);
                 }
             } catch (Exception e) {
                 System.out.println("数据库连接失败！");
                 System.exit(1);
             }
             return right;
        };
    }

    /**
     * Names that do not match, or whose date parses to 0, sort after valid ones. When two dates
     * are equal the serials are subtracted, and a missing serial counts as -1. For example, serial
     * 2 against none gives 2 - (-1) = 3, so the numbered script runs later.
     */
    Comparator<File> defaultComparator = ((o1, o2) -> {
        Matcher match = sqlScriptPattern.matcher(o1.getName());
        if (!match.find()) return 1;
        long time1 = getScriptDateTime(o1.getName(), match);
        if (time1 == 0) return 1;

        Matcher match2 = sqlScriptPattern.matcher(o2.getName());
        if (!match2.find()) return -1;
        long time2 = getScriptDateTime(o2.getName(), match2);
        if (time2 == 0) return -1;

        if (time1 == time2) return getSerialNumber(match) - getSerialNumber(match2);
        else if (time1 > time2) return 1;
        else return -1;
    });

    int getSerialNumber(Matcher match) {
        if (match.group(4) == null) {
            return -1;
        }
        // substring(1) drops the underscore captured with the digits, so "_12" gives 12.
        return Integer.parseInt(match.group(4).substring(1));
    }

    /**
     * SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll over
     * instead of failing to parse.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    long getScriptDateTime(String fileName, Matcher match){
        String dateString = String.format("%s-%s-%s", match.group(1), match.group(2), match.group(3));
        try {
            return sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Any count above zero counts as executed, so duplicate log rows are harmless. Query errors
     * propagate to the callers, which exit the program.
     */
    public boolean existByName(String name) throws Exception {
         String sql = "select count(0) from dcc_sql_script_exe_log where filename =?";
         try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
             statement.setString(1, name);
             ResultSet rs = statement.executeQuery();
             rs.next();
             return rs.getInt(1) > 0 ;
         }
     }

    /**
     * Opens the connection once and caches it in conn. Failures are only printed, leaving conn
     * null, so the next call tries again and callers that use the result then throw.
     */
    public Connection getConnection(){
        if(conn == null){
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                conn = DriverManager.getConnection(url, name, pass);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return conn;
    }

}
