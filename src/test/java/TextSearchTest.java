/*
 * Drives TextSearch end to end: each test starts the program through main, polls until its window
 * or dialog is showing, then acts on the Swing components and checks what the window shows.
 * Actions that change components run on the event thread through invokeAndWait or invokeLater.
 * Searching and connecting run on other threads, so results are awaited with waitFor, which
 * retries a condition for up to 30 seconds. Settings files are built from STAND_IN plus extra
 * lines, in a temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests TextSearch as its main method starts it.
 */
public class TextSearchTest {
    /**
     * Settings file used as is by most tests and as the base for the files config writes.
     */
    private static final String STAND_IN = "stubs/TextSearch.cfg";

    /**
     * JUnit gives each test a fresh folder and deletes it after the test, so files and folders
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closes the windows a test opened.
     */
    @After
    public void closeWindows() {
        // Disposed frames no longer count as showing, so shown in the next test cannot return a
        // window left over from this one.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /**
     * Starts the program as a user does and returns its window.
     */
    private static TextSearch start(String configFile) throws Exception {
        // main only schedules the window with invokeLater, so it may not exist yet when main
        // returns.
        TextSearch.main(new String[] {configFile});
        return shown(TextSearch.class);
    }

    /**
     * Waits for a showing window of the given type and returns it.
     */
    private static <T extends Window> T shown(Class<T> type) throws InterruptedException {
        List<T> shown = new ArrayList<>();
        // Each poll adds every showing window of the type, and polling stops at the first poll
        // that finds one.
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    shown.add(type.cast(window));
                }
            }
            return !shown.isEmpty();
        });
        return shown.get(0);
    }

    /**
     * Waits until the condition holds, failing after 30 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 tries with 100 ms sleeps gives the 30 seconds; the last check runs once more
        // so that a timeout fails as an assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes a settings file: the stand-in's, with the given lines after it (a later line wins).
     */
    private String config(String... lines) throws Exception {
        File file = tmp.newFile();
        // readSettings puts each line into a map, so a NAME repeated in the appended lines
        // overwrites the STAND_IN value.
        Files.writeString(file.toPath(), TextSearch.readFileText(STAND_IN) + String.join("\n", lines) + "\n");
        return file.getPath();
    }

    /**
     * Searches as the Search button does and waits for the UpdatePoller to finish.
     */
    private static void search(TextSearch search, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            search.searchField.setText(text);
            search.searchButton.doClick();
        });
        // requestSearch sets both the flag and "Searching...", so the wait ends only once both
        // have changed back.
        waitFor(() -> !search.searchPending && !search.statusField.getText().equals("Searching..."));
    }

    @Test
    public void tabsShowSettingsAndClearStatus() throws Exception {
        TextSearch search = start(STAND_IN);
        assertEquals(3, search.tabbedPane.getTabCount());
        assertEquals("Settings", search.tabbedPane.getTitleAt(1));
        search.statusField.setText("Searching...");
        SwingUtilities.invokeAndWait(() -> search.tabbedPane.setSelectedIndex(1));
        assertEquals(TextSearch.readFileText(STAND_IN), search.outputArea.getText());
        SwingUtilities.invokeAndWait(() -> search.tabbedPane.setSelectedIndex(0));
        assertEquals("", search.statusField.getText());
    }

    @Test
    public void runQueryCountsStandInResources() throws Exception {
        TextSearch search = start(STAND_IN);
        waitFor(() -> {
            try {
                // The single row reads "COUNT(*)=3" plus CRLF; split on "=" and trim leave "3".
                // Calls that fail before the connection is open return false, so the wait retries.
                return search.runQuery("SELECT COUNT(*) from RESOURCES").split("=")[1].trim().equals("3");
            }
            catch (Exception ex) {
                return false;
            }
        });
    }

    @Test
    public void searchFindsDatabaseRowsIgnoringCase() throws Exception {
        TextSearch search = start(STAND_IN);
        search(search, "  ");
        assertEquals("Please enter a search text.", search.statusField.getText());
        assertEquals("", search.resultArea.getText());
        search(search, "PAYMENT");
        assertEquals("2 rows found.", search.statusField.getText());
        assertTrue(search.resultArea.getText().contains("NAME=Invoice Letter\tVERSIONCOUNTER=2"));
        assertTrue(search.resultArea.getText().contains("NAME=Reminder Letter\tVERSIONCOUNTER=1"));

        // A search asked for while another is processed runs after it.
        AbstractDocument results = (AbstractDocument) search.resultArea.getDocument();
        // Holding the read lock makes setText block on the write lock, so the next search stalls
        // inside processSearch.
        results.readLock();
        SwingUtilities.invokeAndWait(search.searchButton::doClick);
        waitFor(() -> Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.toString(stack).contains("processSearch") && Arrays.toString(stack).contains("writeLock")));
        SwingUtilities.invokeAndWait(() -> {
            // Asked for while the "PAYMENT" search is stalled. The version 1 invoice row is not
            // among the two "PAYMENT" results, so seeing it proves this later search ran.
            search.searchField.setText("invoice");
            search.searchButton.doClick();
        });
        results.readUnlock();
        waitFor(() -> search.resultArea.getText().contains("NAME=Invoice Letter\tVERSIONCOUNTER=1"));
    }

    @Test
    public void loadedDataIsSearchedWhenDatabaseIsUnreachable() throws Exception {
        String configFile = config("DB_SERVER=jdbc:oracle:thin:@localhost:1/none",
                "APPLICATION_DATA_DIRECTORY=" + tmp.getRoot() + "/data");
        TextSearch first = start(configFile);
        waitFor(() -> first.statusField.getText().equals("Could not connect to jdbc:oracle:thin:@localhost:1/none"));
        // Built the same way as the constructor's path, so the second window loads these two CRLF
        // rows and searches them instead of the database.
        first.writeFile(first.appDataDirectory + "\\RESOURCES.CCDAT", "NAME=Payment Plan\r\nNAME=Welcome Letter\r\n");
        first.dispose();
        TextSearch search = start(configFile);
        search(search, "payment");
        assertEquals("1 rows found.", search.statusField.getText());
        assertEquals("NAME=Payment Plan\n", search.resultArea.getText());
    }

    @Test
    public void dataLoadRefusesEmptyAndUndecryptableKeys() throws Exception {
        for (String key : new String[] {"", "AAAAAAAAAAAAAAAAAAAAAA=="}) {
            File data = tmp.newFolder();
            TextSearch search = start(config("APPLICATION_DATA_DIRECTORY=" + data + "/cc",
                    "KEY_LOAD_COMPOSITION_CENTER_DATA=" + key));
            // invokeLater, not invokeAndWait, because the modal dialog would block the event
            // thread until closed.
            SwingUtilities.invokeLater(search.dataLoadButton::doClick);
            JDialog dialog = shown(JDialog.class);
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            assertEquals("Invalid Key", dialog.getTitle());
            assertTrue(pane.getMessage().toString().startsWith("Please enter a valid key"));
            SwingUtilities.invokeAndWait(dialog::dispose);
            // The folder is still empty, so a refused key writes no data files.
            assertEquals(0, data.list().length);
            search.dispose();
        }
    }

    @Test
    public void saveStoresSettingTypedUnderSettingsTab() throws Exception {
        String configFile = config();
        TextSearch search = start(configFile);
        SwingUtilities.invokeAndWait(() -> {
            search.tabbedPane.setSelectedIndex(1);
            // The value is read back untrimmed and replace inserts before any old value, so this
            // exact match needs the value to be empty in STAND_IN.
            search.outputArea.setText(search.outputArea.getText().replace("APPLICATION_DATA_DIRECTORY=", "APPLICATION_DATA_DIRECTORY=/data/cc"));
            search.saveButton.doClick();
        });
        assertEquals("Settings saved.", search.dbStatusField.getText());
        assertEquals("/data/cc", search.appDataDirectory);
        assertTrue(TextSearch.readFileText(configFile).contains("APPLICATION_DATA_DIRECTORY=/data/cc\n"));
    }
}
