package ralnonix;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;

/**
 * Starts the program as a user would, with args[2] as the template, and answers its output file
 * dialog with the folder args[0] and the file name args[1].
 */
public class OutputDialogAnswerer {
    public static void main(final String[] args) {
        Thread answerer = new Thread(new Runnable() {
            public void run() {
                // Polls every 100 ms because the dialog shows up only after the program has
                // started.
                while (true) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof FileDialog && window.isShowing()) {
                            final FileDialog dialog = (FileDialog) window;
                            // Dialog changes are made on the event thread.
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    dialog.setDirectory(args[0] + "/");
                                    dialog.setFile(args[1]);
                                    // Hiding the dialog ends its modal wait, as if the user had
                                    // chosen this folder and file.
                                    dialog.setVisible(false);
                                }
                            });
                            // Only the first dialog found is answered; then the thread ends.
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        });
        // As a daemon, the polling thread never keeps the JVM alive once the program ends.
        answerer.setDaemon(true);
        answerer.start();
        MainForm.main(new String[] { args[2] });
    }
}
