package ralnonix;

import java.awt.FileDialog;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Master template-making program.
 */
public class MainForm extends javax.swing.JFrame {
    /**
     * Accumulated text meant to be shared across templates; this class only ever assigns it an
     * empty string.
     */
    private String superGlobals = "";
    /**
     * Globals persist across all templates; locals and grid areas are dropped after each template
     * is processed.
     */
    private ArrayList<Function> functions = new ArrayList<Function>();
    private String outFileName = null;
    /**
     * Opened once in formWindowOpened and written to by gridRecord for every template, so it must
     * be open before any record is gridded.
     */
    private DataOutputStream outFile = null;
    private boolean allDone = false;
    /**
     * Executable name used when calc-path.txt cannot be read; it is passed to ProcessBuilder, so
     * it must be on the path or be a full path.
     */
    private String calcPath = "calc";
    /**
     * Only args[0] is used, as the template file; with no arguments the user is asked with a file
     * dialog.
     */
    private String[] args = new String[0];

    public MainForm() {
        initComponents();
    }

    public MainForm(String[] args) {
        initComponents();
        this.args = args;
    }

    // Declare GUI components.
    private javax.swing.JProgressBar pbRecordProgress;
    private javax.swing.JProgressBar pbProgress;
    private javax.swing.JPanel pnlStatus;
    private javax.swing.JLabel lblRecordStatus;
    private javax.swing.JLabel lblStatus;

    // Initialize the components.
    private void initComponents() {

        pbRecordProgress = new javax.swing.JProgressBar();
        pbProgress = new javax.swing.JProgressBar();
        pnlStatus = new javax.swing.JPanel();
        lblRecordStatus = new javax.swing.JLabel();
        lblStatus = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SE4 Ralnonix v3.0.3");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        pbRecordProgress.setMinimumSize(new java.awt.Dimension(320, 16));
        pbRecordProgress.setPreferredSize(new java.awt.Dimension(480, 16));
        getContentPane().add(pbRecordProgress, java.awt.BorderLayout.NORTH);

        pbProgress.setMinimumSize(new java.awt.Dimension(320, 16));
        pbProgress.setPreferredSize(new java.awt.Dimension(480, 16));
        getContentPane().add(pbProgress, java.awt.BorderLayout.CENTER);

        pnlStatus.setLayout(new java.awt.BorderLayout());

        pnlStatus.setMinimumSize(new java.awt.Dimension(320, 16));
        pnlStatus.setPreferredSize(new java.awt.Dimension(480, 16));
        lblRecordStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblRecordStatus.setText("Record Status");
        lblRecordStatus.setAlignmentX(0.5F);
        lblRecordStatus.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblRecordStatus.setMinimumSize(new java.awt.Dimension(240, 16));
        lblRecordStatus.setPreferredSize(new java.awt.Dimension(240, 16));
        pnlStatus.add(lblRecordStatus, java.awt.BorderLayout.WEST);

        lblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblStatus.setText("Ralnonix Status");
        lblStatus.setAlignmentX(0.5F);
        lblStatus.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        lblStatus.setMinimumSize(new java.awt.Dimension(240, 16));
        lblStatus.setPreferredSize(new java.awt.Dimension(240, 16));
        pnlStatus.add(lblStatus, java.awt.BorderLayout.EAST);

        getContentPane().add(pnlStatus, java.awt.BorderLayout.SOUTH);

        pack();
    }

    // Main program started here.
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        // Try to load calc path from calc-path.txt
        try {
            DataInputStream inFile
                    = new DataInputStream(new FileInputStream("calc-path.txt"));
            // Only the first line is used; an empty file makes readLine return null, and later
            // process starts will then fail.
            calcPath = inFile.readLine();
            inFile.close();
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not load calc-path.txt. Using default calc path of \"calc\".\n"
                    + ex.getStackTrace()[0]);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "Could not load calc-path.txt. Using default calc path of \"calc\".\n"
                    + ex.getStackTrace()[0]);
        }

        // Get template input file name
        lblStatus.setText("Awaiting user input...");
        String inFileName;
        if (args.length > 0) {
            inFileName = args[0];
        } else {
            FileDialog templateDialog = new FileDialog(this, "Please select a template file",
                    FileDialog.LOAD);
            templateDialog.setVisible(true);
            // Built before the null check, so a cancelled dialog yields a name ending in "null";
            // the check below exits before that name is used.
            inFileName = templateDialog.getDirectory() + templateDialog.getFile();
            if (templateDialog.getFile() == null) {
                Runtime.getRuntime().exit(1);
            }
        }

        // Load template input file
        lblStatus.setText("Reading input file...");
        ArrayList<String> input = new ArrayList<String>();
        try {
            DataInputStream inFile = new DataInputStream(new FileInputStream(inFileName));
            // Do the reading
            boolean done = false;
            // Reads every line into memory first so the later record pass can see record breaks.
            do {
                String line = inFile.readLine();
                if (line == null) {
                    done = true;
                } else {
                    input.add(line);
                }
            } while (!done);
            inFile.close();
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this,
                    ex.getMessage() + "\n" + ex.getStackTrace()[0]);
            Runtime.getRuntime().exit(1);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    ex.getMessage() + "\n" + ex.getStackTrace()[0]);
            Runtime.getRuntime().exit(1);
        }

        // Get output file name.
        lblStatus.setText("Awaiting user input...");
        FileDialog outputDialog = new FileDialog(this, "Please select an output file",
                FileDialog.SAVE);
        // Starts the save dialog in the template's folder; getParent returns null for a bare file
        // name, which leaves the default directory.
        outputDialog.setDirectory(new File(inFileName).getParent());
        outputDialog.setVisible(true);
        outFileName = outputDialog.getDirectory() + outputDialog.getFile();
        if (outputDialog.getFile() == null) {
            Runtime.getRuntime().exit(1);
        }

        // Delete output file if it exists.
        if (new File(outFileName).exists()) {
            if (JOptionPane.showConfirmDialog(this,
                    "Really overwrite " + outFileName + "?") != JOptionPane.OK_OPTION) {
                Runtime.getRuntime().exit(1);
            }
        }
        // Cleared up front so a stale file never survives, even if the stream below fails to open.
        new File(outFileName).delete();

        // Convert input into Records.
        lblStatus.setText("Converting input file to records...");
        ArrayList<Record> records = new ArrayList<Record>();
        Record curRecord = new Record();
        for (String line : input) { // for each line in the input
            // A blank line ends a record; consecutive blank lines therefore add empty records,
            // which are counted in the progress total but produce no output.
            if (line.equals("") || line == null) {  // if the line is empty or null...
                records.add(curRecord);  // ...add the current record to the list...
                curRecord = new Record();  // ...and start a new one.
                continue;  // Finished with this line!
            }
            if (line.contains(":=")  // It's a field if...
                    && line.length() >= 2  // ...it has a ":=" (obviously)...
                    && !line.trim().startsWith("//")) { // ...and it isn't a comment.
                int separatorPos = line.indexOf(":=");
                // These two results are discarded; Field is built from the whole line.
                line.substring(0, separatorPos - 1).trim(); // separate the key...
                line.substring(separatorPos + 2, line.length()).trim(); // ...and the value.
                try { // Catch problems with processing a field so that one bad field
                    // doesn't prevent the rest from being converted.
                    curRecord.add(new Field(line)); // Make a new Field object out of the line,
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this,
                            ex.getMessage() + "\n" + ex.getStackTrace()[0]);
                }
            } // Otherwise, it was a comment or not a field.
        }
        // The final file might not have a blank line at the end.
        if (curRecord.size() > 0) {
            records.add(curRecord);
        }
        pbProgress.setMaximum(records.size());

        // Main loop: start record processing
        int recNum = 0;
        try {
            outFile = new DataOutputStream(new FileOutputStream(outFileName));
            // Header written once before all records; the matching footer is written only after
            // every record succeeds.
            outFile.writeBytes("*BEGIN*\r\n\r\n\r\n");
            for (Record record : records) {
                // Update progress bar.
                lblStatus.setText("Processing template " + (recNum + 1) + " of " + records.size());
                pbProgress.setValue(recNum);
                paintEverything();

                boolean hasFields = false;

                // Start field processing loop
                for (int i = 0; i < record.size(); i++) {
                    Field field = record.get(i);
                    // more convenient notation:
                    String key = field.getKey();
                    // get value sans comment
                    String value = removeComment(field.getValue());
                    // Add a global if this is one.
                    if (key.length() >= 1 && key.charAt(0) == '*') {
                        functions.add(new Function(Function.Type.GLOBAL,
                                new Field(field.getKey().substring(1),
                                removeComment(field.getValue()))));
                        record.remove(field);
                        i--;
                        // Add a local if this is one.
                    } else if (key.length() >= 1 && key.charAt(0) == '@') {
                        functions.add(new Function(Function.Type.LOCAL,
                                new Field(field.getKey().substring(1),
                                removeComment(field.getValue()))));
                        record.remove(field);
                        i--;
                        // Add a tech grid area if this is one.
                    } else if (key.length() >= 1 && key.charAt(0) == '#') {
                        if (!value.contains("..")) {
                            JOptionPane.showMessageDialog(this, "Tech grid area value " + value
                                    + " does not contain two consecutive periods.");
                            Runtime.getRuntime().exit(1);
                        }

                        // Get tech grid area's bounds and create object.
                        int periodPos = value.indexOf("..");
                        // Bounds may be bracketed expressions, so they are evaluated now; the
                        // result must parse as an integer or parsing throws. Example: "#lvl :=
                        // 1..[2+3]" gives min 1, max 5, current starting at 1.
                        Integer min = Integer.parseInt(
                                evaluate(value.substring(0, periodPos), false, 0));
                        Integer max = Integer.parseInt(
                                evaluate(removeComment(value.substring(periodPos + 2, value.length())), false, 0));
                        functions.add(new Function(Function.Type.GRID,
                                new TechGridArea(key.substring(1), min.toString(), max.toString(), min)));

                        record.remove(field);
                        i--;
                    } else {
                        hasFields = true;
                    }
                } // After the field loop, there should be only fields left in the record.
                // A record holding only definitions writes nothing but still makes its globals
                // visible to later records.
                if (hasFields) {
                    gridRecord(record); // Grid the record.
                }
                recNum++;
                // Make sure that no locals are left behind.
                for (int i = 0; i < functions.size(); i++) {
                    Function function = functions.get(i);
                    if (function.getType() != Function.Type.GLOBAL) {
                        functions.remove(function);
                        i--;
                    }
                }
            }
            outFile.writeBytes("*END*");
            outFile.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage() + "\n");
            try {
                if (outFile != null) { // null when the output file could not be opened
                    outFile.close();
                }
            } catch (IOException closeEx) {
                JOptionPane.showMessageDialog(this, closeEx.getMessage() + "\n");
                Runtime.getRuntime().exit(1);
            }
            Runtime.getRuntime().exit(1);
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * Builds the calc prelude from every current definition. Example: a grid "lvl" at 3 plus a
     * variable x=2 gives "lvl = 3;x = 2;". Keys containing "(" are emitted with "define" as
     * functions, each starting a new line, since calc takes define only at the start of a line.
     */
    private String getAllFunctions() {
        String result = "";
        for (Function function : functions) {
            if (function.getType() == Function.Type.GRID) {
                TechGridArea grid = (TechGridArea) function.getField();
                result += grid.getName() + " = " + grid.getCurrent() + ";";
            } else {
                Field field = (Field) function.getField();
                if (field.getKey().contains("(")) { // Function.
                    result += "\ndefine " + field.getKey() + " = " + field.getValue() + ";";
                } else { // Variable.
                    result += field.getKey() + " = " + field.getValue() + ";";
                }
            }
        }
        return result;
    }

    /**
     * Replaces each top-level [ ... ] with the calc result of that expression, prefixed by all
     * current definitions; text outside brackets is copied, and a backslash makes the next
     * character literal.
     */
    private String evaluate(String value, boolean isWeaponDamage, int range) {
        boolean inExpression = false;
        String result = "";
        String text = "";
        int bracketsLevel = 0;
        boolean lastWasBackslash = false;

        for (char c : value.toCharArray()) {
            if (c == '[' && !lastWasBackslash) { // an escaped '[' is text
                if (bracketsLevel == 0) { // starting a top-level expression
                    result += text;
                    text = ""; // empty as brackets aren't needed for a simple exp
                    inExpression = true;
                } else { // nested [[ starts nested expression
                    text += c;  // put one brackets in the exp
                }
                bracketsLevel++;  // and nest it
                lastWasBackslash = false;
            } else if (c == ']' && inExpression && !lastWasBackslash) {
                if (bracketsLevel == 1) { // ending a top-level expression
                    // Evaluate expression.
                    // Prepare arguments
                    String args;
                    if (isWeaponDamage) {
                        // Weapon damage expressions see the current range as the variable "range".
                        args = getAllFunctions() + "range = " + range + ";" + text;
                    } else {
                        args = getAllFunctions() + text;
                    }

                    String littleResult = "";
                    try {
                        // start up the program
                        ProcessBuilder pb = new ProcessBuilder(calcPath, "-c", "-d",
                                "read", "ralnonix-functions.txt", "\n", args);
                        pb.redirectErrorStream(true);
                        Process process = pb.start();

                        // Get the result
                        DataInputStream resultStream = new DataInputStream(process.getInputStream());
                        // Only the first output line is taken; stderr is merged, so an error
                        // message becomes the result. No output gives an empty result.
                        littleResult = resultStream.readLine();
                        littleResult = littleResult == null ? "" : littleResult.trim();
                        // Terminate the calc process
                        process.destroy();
                        // Trim quotes from either end if they exist
                        if (littleResult.length() > 0
                                && littleResult.charAt(0) == '"') {
                            littleResult = littleResult.substring(1,
                                    littleResult.length() - 1);
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage());
                        Runtime.getRuntime().exit(1);
                    }

                    // Any result starting with '-' is clamped to "0" for weapon damage, whether or
                    // not it is a number.
                    if (isWeaponDamage && littleResult.length() > 0 && littleResult.charAt(0) == '-') {
                        // Don't let weapons have negative damage
                        result += "0";
                    } else {
                        // Cat string version (it may or may not be a number)
                        result += littleResult;
                    }

                    // Reset the buffer 
                    text = "";
                    inExpression = false;
                } else {
                    text += c;  // put one bracket back in the exp
                }
                bracketsLevel--; // and denest it
                lastWasBackslash = false;
            } else if (c == '\\' && !lastWasBackslash) { // a backslash escapes the next character
                lastWasBackslash = true;   // do not add to text
            } else {
                text += c;  // it wasn't a brackets or was an escaped bracket, so DO NOT DISCARD
                lastWasBackslash = false;
            }
        }
        // An unclosed '[' leaves its contents here, so they are output unevaluated.
        result += text; // flush the buffer
        return result;
    }

    /**
     * Truncates at the first "//" outside brackets.
     */
    private String removeComment(String text) {
        // Cut the text at the first double slash outside brackets, which removes // comments.
        // A single slash and slashes inside brackets are kept.

        String result = "";
        int bracketsLevel = 0;
        boolean lastWasSlash = false;
        for (char c : text.toCharArray()) {
            if (c == '[') {
                bracketsLevel++;
                lastWasSlash = false;
            } else if (c == ']') {
                bracketsLevel--;
                lastWasSlash = false;
            }

            // A level below zero from an unbalanced ']' still counts as outside brackets.
            if (c == '/' && bracketsLevel <= 0) {
                if (lastWasSlash) {
                    // Double slash found, so we have a comment.
                    result = result.substring(0, result.length() - 1);
                    break;
                } else {
                    result += c;
                    lastWasSlash = true;
                }
            } else {
                result += c;
                lastWasSlash = false;
            }
        }
        return result;
    }

    private void gridRecord(Record record)
            throws IOException {
        // get list of grids.
        int iterations = 1;
        ArrayList<TechGridArea> techGrids = getGrids();

        for (TechGridArea grid : techGrids) {
            // The number of iterations is the product of the levels of every grid area.
            int max = Integer.parseInt(evaluate(grid.getMaximum(), false, 0));
            int min = Integer.parseInt(evaluate(grid.getMinimum(), false, 0));
            int levels = max - min + 1;
            // Example: grids 1..3 and 0..1 give 3 * 2 = 6 output records.
            iterations *= levels;
        }
        pbRecordProgress.setMaximum(iterations);

        // Main loop: start grid processing
        for (int i = 0; i < iterations; i++) {
            // Update progress bar.
            pbRecordProgress.setValue(i);
            lblRecordStatus.setText("Generating record " + (i + 1)
                    + " of " + iterations + " for this template");
            paintEverything();

            // Initialize weapon range (will change if there's a weapon range field).
            NumberRange weaponRange = new NumberRange("1", "20");

            // Go through the record and evaluate the fields.
            for (Field field : record) {
                String key = field.getKey();
                String value = removeComment(field.getValue());

                if (key.length() >= 1 && key.charAt(0) == '~') {
                    if (!value.contains("..")) {
                        JOptionPane.showMessageDialog(this, "Weapon range value " + value
                                + " does not contain two consecutive periods.");
                        Runtime.getRuntime().exit(1);
                    }
                    int periodPos = value.indexOf("..");
                    weaponRange = new NumberRange(value.substring(0, periodPos),
                            value.substring(periodPos + 2, value.length()));
                } else if (key.equals("Weapon Damage At Rng")) {
                    outFile.writeBytes(key + " := ");

                    int minRange = Integer.parseInt(evaluate(weaponRange.getMinimum(), false, 0));
                    int maxRange = Integer.parseInt(evaluate(weaponRange.getMaximum(), false, 0));

                    // Pad with 0s for range below the beginning of the range.
                    for (int range = 1; range < minRange; range++) {
                        outFile.writeBytes("0 ");
                    }
                    // Main range
                    for (int range = minRange; range <= maxRange; range++) {
                        outFile.writeBytes(evaluate(value, true, range) + " ");
                    }
                    // Pad with 0s for range above end of range.
                    for (int range = maxRange + 1; range <= 20; range++) {
                        outFile.writeBytes("0 ");
                    }
                    outFile.writeBytes("\r\n");
                } else {
                    outFile.writeBytes(key + " := " + evaluate(value, false, 0) + "\r\n");
                }
            }
            // Blank line after every record.
            outFile.writeBytes("\r\n");

            // Advances like an odometer, last grid fastest; the final carry past the first grid
            // throws and is ignored, which also covers having no grids.
            try {
                // Increment the last grid area.
                incrementGrid(techGrids.size() - 1);
            } catch (IllegalArgumentException ex) {
                // This is normal
            }
        }
    }

    private void incrementGrid(int num)
            throws IllegalArgumentException {
        if (num < 0) {
            throw new IllegalArgumentException(
                    "Tried to increment the first tech grid area past its maximum.");
        }
        ArrayList<TechGridArea> grids = getGrids();
        TechGridArea grid = grids.get(num);

        // Maximum is evaluated again each time, so it sees the current values of the other grids.
        if (grid.getCurrent() >= Integer.parseInt(evaluate(grid.getMaximum(), false, 0))) {
            // overflow: reset this and the later grid areas to their minimums and carry into the previous one
            for (int i = num; i < grids.size(); i++) {
                TechGridArea otherGrid = grids.get(i);
                otherGrid.setCurrent(Integer.parseInt(evaluate(otherGrid.getMinimum(), false, 0)));
            }
            incrementGrid(num - 1);
        } else {
            // increment the tech grid area.
            grid.setCurrent(grid.getCurrent() + 1);
        }
    }

    /**
     * Paints directly because this runs on the event thread, which is busy and cannot process
     * repaint requests until the work ends.
     */
    private void paintEverything() {
        // Update progress and status bars manually.
        paint(getGraphics());
        pnlStatus.paint(pnlStatus.getGraphics());
        lblStatus.paint(lblStatus.getGraphics());
        lblRecordStatus.paint(lblRecordStatus.getGraphics());
    }

    private ArrayList<TechGridArea> getGrids() {
        ArrayList<TechGridArea> techGrids = new ArrayList<TechGridArea>();

        for (Function function : functions) {
            if (function.getType() == Function.Type.GRID) {
                techGrids.add((TechGridArea) function.getField());
            }
        }
        return techGrids;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(final String args[]) {
        // The frame is built on the event thread; all processing then runs from windowOpened on
        // that same thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new MainForm(args).setVisible(true);
            }
        });
    }
}
