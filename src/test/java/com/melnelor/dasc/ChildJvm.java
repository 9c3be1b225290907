package com.melnelor.dasc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a tool in a child JVM on the test classpath, for the paths that call System.exit or read
 * system properties once, and fails when it takes more than a minute.
 */
public class ChildJvm {
    public final int exitCode;
    public final String output;

    private ChildJvm(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * @param arguments JVM options, the main class and its arguments
     */
    public static ChildJvm run(String... arguments) throws Exception {
        // The child uses the same java binary and classpath as the test JVM, so it sees the test
        // classes and stubs. With UTF-8 output, the Chinese messages decode correctly further
        // down.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(arguments));
        File output = File.createTempFile("child-jvm", ".out");
        try {
            // Stderr shares the file, so stack traces end up in assertion messages. A file, unlike
            // a pipe, never fills up and stalls the child.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
            boolean ended = process.waitFor(60, TimeUnit.SECONDS);
            if (!ended) {
                process.destroyForcibly();
            }
            String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            // This check must come before exitValue, which throws IllegalThreadStateException if
            // the killed process has not yet ended.
            assertTrue("still running after a minute:\n" + text, ended);
            return new ChildJvm(process.exitValue(), text);
        } finally {
            // The file is deleted on every path, including a timeout.
            output.delete();
        }
    }
}
