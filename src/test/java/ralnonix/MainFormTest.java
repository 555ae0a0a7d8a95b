package ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs under a display, with calc on the path, from the project folder, where calc-path.txt and
 * ralnonix-functions.txt are.
 */
public class MainFormTest {
    @Test
    public void templateBecomesRecordsInTheChosenFile() throws Exception {
        File dir = Files.createTempDirectory("ralnonix").toFile();
        File template = new File(dir, "template.txt");
        Files.write(template.toPath(), ("// a comment line\n"
                + "Name := Alpha\n"
                + "Size := 3\n"
                + "a line without a separator\n"
                + "\n"
                + "*unused := 1\n"
                + "\n"
                + "Name := Beta").getBytes("US-ASCII"));
        Process program = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
                "ralnonix.OutputDialogAnswerer", dir.getPath(), "out.txt", template.getPath())
                .inheritIO().start();
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        assertEquals("*BEGIN*\r\n\r\n\r\nName := Alpha\r\nSize := 3\r\n\r\n"
                + "Name := Beta\r\n\r\n*END*",
                new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "US-ASCII"));
    }
}
