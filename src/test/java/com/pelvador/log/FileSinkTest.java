/*
 * Checks how a Logger writing to a file behaves once the file passes its limit of 200. Each test
 * logs twelve warnings, releases the logger and reads the JUnit temporary folder back. With
 * NEW_FILE, all lines must appear in order across test.log, then test-1.log, test-2.log and so on;
 * with REWIND, only one file may remain, and it must end with the last message.
 */
package com.pelvador.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> read(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void fileReceivesMessagesAndRotatesToNewFiles() throws Exception {
        File log = new File(folder.getRoot(), "test.log");
        Logger logger = new Logger(null, "test", true, false);
        logger.enableFileOutput(false, log, 200, FileSink.Rotation.NEW_FILE);
        for (int i = 0; i < 12; i++) logger.log(Logger.Level.WARN, "T", "message number %d", i);
        logger.release(null);

        List<String> lines = new ArrayList<>();
        lines.addAll(read(log));
        // Stops at the first missing number: with test-1.log and test-2.log present and no
        // test-3.log, it reads n = 1 and 2.
        for (int n = 1; new File(folder.getRoot(), "test-" + n + ".log").exists(); n++)
            lines.addAll(read(new File(folder.getRoot(), "test-" + n + ".log")));
        assertTrue(new File(folder.getRoot(), "test-1.log").exists());
        // Exactly twelve lines across all files means no message was lost or written twice during
        // rotation.
        assertEquals(12, lines.size());
        // The line is passed as the failure message, so a failing run shows which line was out of
        // place.
        for (int i = 0; i < 12; i++) assertTrue(lines.get(i), lines.get(i).endsWith("message number " + i));
    }

    @Test
    public void rewindStartsTheSameFileAgain() throws Exception {
        File log = new File(folder.getRoot(), "test.log");
        Logger logger = new Logger(null, "test", true, false);
        logger.enableFileOutput(false, log, 200, FileSink.Rotation.REWIND);
        for (int i = 0; i < 12; i++) logger.log(Logger.Level.WARN, "T", "message number %d", i);
        logger.release(null);

        List<String> lines = read(log);
        // Fewer than twelve lines shows that the file was started over and older lines were
        // dropped.
        assertTrue(lines.size() < 12);
        assertTrue(lines.get(lines.size() - 1).endsWith("message number 11"));
        assertEquals(1, folder.getRoot().list().length);
    }
}
