/*
 * Command-line entry point that reads database connection options and a script path, then hands
 * them to SqlScriptExecutor.dataInit to run pending patch scripts. Arguments are read as
 * option/value pairs, and any unknown token prints usage and returns before the database is
 * touched. A missing or dash-prefixed value throws IllegalArgumentException, which is caught to
 * print the stack trace and usage. The database platform is taken from the JDBC URL rather than
 * passed as an option.
 */
package com.melnelor.dasc.sqlPatcher;

import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExecutor {
    private static final Logger logger = LoggerFactory.getLogger(SqlExecutor.class);
    public static void main(String[] args) {

        String url = "jdbc:mysql://vmhost:8784/dasc";
        String name = "root";
        String pass = "<password>";
        int index = 0;
        // Default script location is the "patch" resource on the classpath, decoded (e.g. "%20" to a
        // space), or the current directory when that resource is absent.
        URL patch = SqlExecutor.class.getClassLoader().getResource("patch");
        String path = patch == null ? "." : URI.create(patch.toString()).getSchemeSpecificPart();
        logger.info("默认识别到的补丁脚本路径为：{}", path);
        try {
            while(index < args.length) {
                switch (args[index]) {
                    case "-u":
                        url = getOptionValue(args, index);
                        // This extra step skips the value just read, so together with the
                        // increment at the end of the loop each option moves the index by two.
                        index++;
                        break;
                    case "-n":
                        name = getOptionValue(args, index);
                        index++;
                        break;
                    case "-p":
                        pass = getOptionValue(args, index);
                        index++;
                        break;
                    case "-h":
                        path = getOptionValue(args, index);
                        logger.info("指定的补丁脚本路径为：{}", path);
                        index++;
                        break;
                    default:
                        // Any unrecognised token, including a stray value with no option before
                        // it, ends main here without running any script.
                        help();
                        return;
                }
                index ++;
            }
            String platform = determinePlatform(url);
            SqlScriptExecutor sqlScriptExecutor = new SqlScriptExecutor(url, name, pass, platform, path);
            sqlScriptExecutor.dataInit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            help();
        }
    }

    private static String determinePlatform(String url) {
        return url.split(":")[1];
    }

    private static String getOptionValue(String[] args, int index) {
        if (index + 1 >= args.length){
            throw new IllegalArgumentException();
        }
        String value = args[index + 1];
        // A value beginning with "-" is taken as the next option, so a password or path that
        // starts with a dash cannot be passed.
        if (value.startsWith("-")){
            throw new IllegalArgumentException();
        }
        return value;
    }

    private static void help() {
        System.out.println("参数错误\n" +
                "使用帮助：-u url -n username -p password -h path\n" +
                "\t-u url：数据库连接url，必填\n" +
                "\t-n username：数据库登录名，必填\n" +
                "\t-p password：数据库登录密码，必填\n" +
                "\t-h path：脚本存放路径，可选，可以是目录或者指定一个脚本文件，默认值为当前目录");
    }

}
