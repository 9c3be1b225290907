/*
 * Runs PatchDeleteJar in a child JVM against a local NexusStub that serves a temporary repository,
 * then checks what it prints and which version folders are left on disk. Each test gets a fresh
 * tree and a stub that accepts only session s1. runTool passes the address and cookie as system
 * properties and requires exit status 0. The third test calls getDeleteURIListOfDasc directly,
 * without a server.
 */
package com.melnelor.dasc.patchDeleteJar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnelor.dasc.ChildJvm;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;

import nexus.NexusStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchDeleteJarTest {
    @Rule
    public TemporaryFolder repository = new TemporaryFolder();

    private HttpServer nexus;
    private File artifacts;

    @Before
    public void startNexus() throws Exception {
        artifacts = new File(repository.getRoot(), "com/melnelor");
        // bdf-core and bdf-orm hold 6.19.0 and are the ones expected to go. bdf-web has only
        // 6.18.0, and dasc-web is not a bdf artifact.
        for (String folder : new String[] {"bdf-core/6.19.0", "bdf-orm/6.19.0", "bdf-web/6.18.0", "dasc-web/6.19.0"}) {
            assertTrue(new File(artifacts, folder).mkdirs());
        }
        // A file inside the version folder makes the delete remove a non-empty folder.
        assertTrue(new File(artifacts, "bdf-core/6.19.0/bdf-core-6.19.0.jar").createNewFile());
        // Port 0 takes a free port; runTool reads it back from the server address.
        nexus = NexusStub.start(repository.getRoot(), 0, "s1");
    }

    @After
    public void stopNexus() {
        nexus.stop(0);
    }

    @Test
    public void deletesTheVersionOfEachBdfArtifact() throws Exception {
        String output = runTool("NXSESSIONID=s1");
        // Splitting with limit -1 keeps trailing empty parts, so a count of 2 means "删除成功"
        // (deleted) appears exactly twice.
        assertEquals(output, 2, output.split("删除成功", -1).length - 1);
        assertTrue(output, output.contains("该目录不存在"));
        assertTrue(output, output.contains("共删除2个目录"));
        assertFalse(new File(artifacts, "bdf-core/6.19.0").exists());
        assertFalse(new File(artifacts, "bdf-orm/6.19.0").exists());
        // Only the version folder goes; the artifact folder above it stays.
        assertTrue(new File(artifacts, "bdf-core").exists());
        assertTrue(new File(artifacts, "bdf-web/6.18.0").exists());
        assertTrue(new File(artifacts, "dasc-web/6.19.0").exists());
    }

    @Test
    public void wrongCookieDeletesNothingAndTheRunEnds() throws Exception {
        String output = runTool("NXSESSIONID=expired");
        // All three attempts print "删除失败" (failed), including the one that met a missing folder in
        // the first test. The stub checks the cookie before it checks whether the path exists, so
        // every attempt gets 401.
        assertEquals(output, 3, output.split("删除失败", -1).length - 1);
        assertTrue(output, output.contains("共删除0个目录"));
        assertTrue(new File(artifacts, "bdf-core/6.19.0").exists());
        assertTrue(new File(artifacts, "bdf-orm/6.19.0").exists());
    }

    @Test
    public void dascListGivesSsoItsOwnVersionAndSkipsOtherArtifacts() {
        // The expected URIs keep this host as given, with no port. The dasc-sso entry gets
        // 3.5.2.42.RELEASE with a trailing slash, dasc-web gets 6.19.0 without one, and bdf-core
        // is dropped.
        String base = "http://127.0.0.1/nexus/service/local/repositories/releases/content/com/melnelor/";
        assertEquals(Arrays.asList(base + "dasc-sso/3.5.2.42.RELEASE/", base + "dasc-web/6.19.0"),
                PatchDeleteJar.getDeleteURIListOfDasc(Arrays.asList(
                        "{\"resourceURI\":\"" + base + "dasc-sso/\"}",
                        "{\"resourceURI\":\"" + base + "dasc-web/\"}",
                        "{\"resourceURI\":\"" + base + "bdf-core/\"}")));
    }

    private String runTool(String cookie) throws Exception {
        ChildJvm child = ChildJvm.run(
                "-DpathUrl=http://127.0.0.1:" + nexus.getAddress().getPort()
                        + "/nexus/service/local/repositories/releases/content/com/melnelor/?isLocal",
                "-Dcookie=" + cookie, PatchDeleteJar.class.getName());
        // Exit status 0 is required even when every delete failed.
        assertEquals(child.output, 0, child.exitCode);
        return child.output;
    }
}
