/*
 * Tests MainForm by driving it through reflection on the Swing event thread: showForm builds and
 * shows a form with its window listeners removed, private fields are read or replaced by name, and
 * private methods run inside invokeAndWait so the test thread waits for their result. One test
 * instead starts the whole program in a separate JVM through OutputDialogAnswerer and checks the
 * file it writes. The other tests need showForm first, since every helper acts on the form it
 * creates.
 */
package ralnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs under a display, with calc on the path, from the project folder, where calc-path.txt and
 * ralnonix-functions.txt are.
 */
public class MainFormTest {
    /**
     * Assigned by showForm on the event thread and used by every helper, so it is null until
     * showForm has run.
     */
    private MainForm form;

    /**
     * A showing MainForm whose window-opened work is not started, so its steps can be called one
     * by one.
     */
    private void showForm() throws Exception {
        // invokeAndWait returns only after the Runnable finishes, so form is assigned and showing
        // before the test goes on.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                form = new MainForm();
                // The listeners are removed before setVisible, so the window-opened event finds
                // none to run.
                for (java.awt.event.WindowListener listener : form.getWindowListeners()) {
                    form.removeWindowListener(listener);
                }
                form.setVisible(true);
            }
        });
    }

    /**
     * Throws NoSuchFieldException if the form declares no field of this name.
     */
    private Object field(String name) throws Exception {
        Field field = MainForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(form);
    }

    @SuppressWarnings("unchecked")
    private void define(Function.Type type, Object definition) throws Exception {
        ((ArrayList<Function>) field("functions")).add(new Function(type, definition));
    }

    /**
     * Calls a private method of the form on the event thread, as the program does.
     */
    private Object call(String name, Class<?>[] types, final Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, such as boolean.class rather than
        // Boolean.class, which is why callers pass a types array.
        final Method method = MainForm.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // A one-element array lets the anonymous Runnable hand its result out, since the local it
        // captures must be final.
        final Object[] result = new Object[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = method.invoke(form, args);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    // invokeAndWait rethrows this wrapped in an InvocationTargetException, so a
                    // failing method fails the test.
                    throw new RuntimeException(ex);
                }
            }
        });
        return result[0];
    }

    /**
     * Points outFile at an in-memory buffer, so whatever gridRecord writes can be compared as a
     * string.
     */
    private String gridRecord(Record record) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Field outFile = MainForm.class.getDeclaredField("outFile");
        outFile.setAccessible(true);
        outFile.set(form, new DataOutputStream(buffer));
        call("gridRecord", new Class<?>[] { Record.class }, record);
        return buffer.toString("US-ASCII");
    }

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
        // The child JVM uses the running java.home and the compiled class folders, so the classes
        // must already be built and the test run from the project folder.
        Process program = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
                "ralnonix.OutputDialogAnswerer", dir.getPath(), "out.txt", template.getPath())
                .inheritIO().start();
        // waitFor returns false if the program has not exited within 60 seconds, for instance when
        // the dialog goes unanswered.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        // The expected text holds neither the comment line, the line without a separator nor the
        // field starting with *; Alpha and Size form one record and Beta another.
        assertEquals("*BEGIN*\r\n\r\n\r\nName := Alpha\r\nSize := 3\r\n\r\n"
                + "Name := Beta\r\n\r\n*END*",
                new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "US-ASCII"));
    }

    @Test
    public void commentsAreCutAtADoubleSlashOutsideBrackets() throws Exception {
        showForm();
        // The // inside brackets is kept, while the one outside cuts the rest of the line, leaving
        // the space before it.
        assertEquals("[7//2] is 1/2 speed ", call("removeComment",
                new Class<?>[] { String.class }, "[7//2] is 1/2 speed // note"));
    }

    @Test
    public void expressionsSeeEveryDefinition() throws Exception {
        showForm();
        define(Function.Type.GLOBAL, new ralnonix.Field("base", "10"));
        define(Function.Type.GLOBAL, new ralnonix.Field("double(x)", "x*2"));
        define(Function.Type.LOCAL, new ralnonix.Field("bonus", "1"));
        // Expected: double(base) + bonus is 10*2 + 1 = 21, the string literal gives abc, and the
        // escaped brackets appear without backslashes.
        assertEquals("21 abc [x] and 2", call("evaluate",
                new Class<?>[] { String.class, boolean.class, int.class },
                "[double(base) + bonus] [\"abc\"] \\[x\\] and [1+1]", false, 0));
    }

    @Test
    public void gridAreasRepeatTheRecordLikeAnOdometer() throws Exception {
        showForm();
        // a runs from 1 to 2 and b from 0 to [1+1] = 2, with b changing fastest, giving 2 × 3 = 6
        // records.
        define(Function.Type.GRID, new TechGridArea("a", "1", "2", 1));
        define(Function.Type.GRID, new TechGridArea("b", "0", "[1+1]", 0));
        Record record = new Record();
        record.add(new ralnonix.Field("Name", "X[a][b]"));
        assertEquals("Name := X10\r\n\r\nName := X11\r\n\r\nName := X12\r\n\r\n"
                + "Name := X20\r\n\r\nName := X21\r\n\r\nName := X22\r\n\r\n",
                gridRecord(record));
        assertEquals("Generating record 6 of 6 for this template",
                ((javax.swing.JLabel) field("lblRecordStatus")).getText());
    }

    @Test
    public void weaponDamageIsComputedForEachRangeAndPaddedToTwenty() throws Exception {
        showForm();
        Record record = new Record();
        // For ranges 2 to 7, 20 - range*3 gives 14, 11, 8, 5, 2 and -1; the expected line has 14
        // to 2 after a leading 0 and zeros in the remaining slots, twenty values in all.
        record.add(new ralnonix.Field("~Weapon Range", "2..[3+4]"));
        record.add(new ralnonix.Field("Weapon Damage At Rng", "[20 - range*3]"));
        assertEquals("Weapon Damage At Rng := 0 14 11 8 5 2 0 0 0 0 0 0 0 0 0 0 0 0 0 0 \r\n\r\n",
                gridRecord(record));
    }
}
