/*
 * Tests the update checker end to end by installing it into a temporary folder and running its
 * main class in a separate java process. install builds appUpdate.jar and writes an update.xml at
 * version 1 whose request URL points at the local port of the server from Desk.server(). check
 * runs that process, fails the test on a nonzero exit code, and returns the trimmed output without
 * the leading log-creation flag. Each test calls install before check, because the process needs
 * the jar and update.xml in place.
 */
package com.obrira.koala.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.obrira.koala.update.CheckUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterJobTest {

    /** The updater as installed: appUpdate.jar beside update.xml, run in a JVM of its own. */
    private static String check(Path dir) throws Exception {
        // The classpath holds only appUpdate.jar, so every class the updater loads must be packed
        // inside that jar.
        Process process = new ProcessBuilder("java", "-cp", dir.resolve("appUpdate.jar").toString(),
                CheckUpdate.class.getName()).redirectErrorStream(true).start();
        // Reading all merged output before waitFor drains the pipe, so the child cannot block on a
        // full buffer.
        String output = new String(process.getInputStream().readAllBytes());
        // The child's output is the failure message, so a crash shows its stack trace.
        assertEquals(0, process.waitFor(), output);
        // BatPerform prints whether it created its log file ("true") before the answer
        return output.trim().replaceFirst("^(true|false)", "");
    }

    /** appUpdate.jar and an update.xml at version 1, asking the stand-in server. */
    private static void install(Path dir) throws Exception {
        int port = Desk.server().getPort();
        // When tests run from a build folder, this location is a directory of class files rather
        // than a jar.
        Path classes = Paths.get(CheckUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path updater = dir.resolve("appUpdate.jar");
        if (Files.isRegularFile(classes)) {
            Files.copy(classes, updater);
        } else {
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(updater.toFile()));
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Jar entry names need forward slashes, so a Windows path such as
                    // com\obrira\X.class becomes com/obrira/X.class.
                    jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    jar.write(Files.readAllBytes(file));
                }
            }
        }
        Files.writeString(dir.resolve("update.xml"), "<update><requestUrl>http://127.0.0.1:" + port
                + "/koala/rest/getNewVersion.do?versionNo=</requestUrl><version>1</version></update>");
    }

    @Test
    void downloadsTheNewerClientOnceThenReportsOk(@TempDir Path dir) throws Exception {
        install(dir);
        // The first run downloads koala.jar and raises update.xml to version 2.
        assertEquals("Yes", check(dir));
        assertTrue(Files.size(dir.resolve("koala.jar")) > 0);
        assertTrue(Files.readString(dir.resolve("update.xml")).contains("<version>2</version>"));
        // The second run finds version 2 already recorded and answers OK.
        assertEquals("OK", check(dir));
    }

    @Test
    void aBackupThatCannotBeReplacedLeavesTheInstalledClient(@TempDir Path dir) throws Exception {
        install(dir);
        Files.writeString(dir.resolve("koala.jar"), "installed");
        // koala.jar cannot be renamed onto a koala.jar.old that is a folder holding a file
        Files.createDirectories(dir.resolve("koala.jar.old")).resolve("kept").toFile().createNewFile();

        // Only the start is checked, so any text after "Yes" is accepted.
        assertTrue(check(dir).startsWith("Yes"));
        // The failed rename must leave both the old client and the recorded version untouched.
        assertEquals("installed", Files.readString(dir.resolve("koala.jar")));
        assertTrue(Files.readString(dir.resolve("update.xml")).contains("<version>1</version>"));
    }
}
