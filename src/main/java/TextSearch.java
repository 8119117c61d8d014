import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * TextSearch is the main window. It searches text in Composition Center data, either in the
 * database or in the files that Data Load writes.
 */
final class TextSearch extends JFrame {
    /** The tables that Data Load writes, each to NAME.CCDAT. */
    private static final String[] DATA_FILES = {"RESOURCES", "RESOURCES_DD", "RESOURCEVERSIONS", "RELRESOURCERESOURCES", "RESOURCEBINARIES"};
    /** Each resource version's name, version and first 2000 bytes of text. */
    private static final String SEARCH_SQL = "SELECT r.NAME, rv.VERSIONCOUNTER, UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(rb.BINARYDATA, 2000, 1)) BINDATA"
            + " FROM RESOURCES r INNER JOIN RESOURCEVERSIONS rv ON rv.OBJECTID=r.OBJECTID"
            + " INNER JOIN RESOURCEBINARIES rb ON rb.RESOURCEBINARYID=rv.RESOURCEBINARYID";
    private static final String HELP = "Search: type a text and press Enter or Search. Every row that holds the text,\n"
            + "ignoring case, is listed. Loaded data is searched when there is any, else the database.\n\n"
            + "Data Load: writes the Composition Center Data of LOAD_TABLES to .CCDAT files under\n"
            + "APPLICATION_DATA_DIRECTORY. It needs a valid KEY_LOAD_COMPOSITION_CENTER_DATA.\n\n"
            + "Settings: DB_SERVER, DB_USER, DB_PASSWORD, LOAD_TABLES, BINARY_PARTS,\n"
            + "APPLICATION_DATA_DIRECTORY, KEY_LOAD_COMPOSITION_CENTER_DATA. Save stores them.";

    final String openTextName = "TextSearch";
    final String configFile;
    String dbServer = "";
    String dbUser = "";
    String dbPassword = "";
    String loadTables = "";
    String binaryParts = "";
    String appDataDirectory = "";
    String keyLoadCompositionData = "";
    /**
     * Set on the event thread by requestSearch and read by another thread, so it is volatile to
     * make the write visible there. The tests wait for it to become false again.
     */
    volatile boolean searchPending;
    private Connection connection;
    /**
     * Filled only in the constructor. While it holds any row, processSearch never queries the
     * database.
     */
    private final List<String> loadedRows = new ArrayList<>();

    final JTabbedPane tabbedPane = new JTabbedPane();
    final JTextField searchField = new FocusTextField(this, "");
    final JButton searchButton = new JButton("Search");
    final JTextArea resultArea = new JTextArea();
    final JTextField statusField = new JTextField();
    final JTextArea outputArea = new JTextArea();
    final JScrollPane outputScroll = new JScrollPane(outputArea);
    final JButton saveButton = new JButton("Save");
    final JButton dataLoadButton = new JButton("Data Load");
    final JTextField dbStatusField = new JTextField();
    final JScrollPane helpScroll = new JScrollPane(new JTextArea(HELP));

    /**
     * Creates the window, reads the settings and the loaded data.
     *
     * @param configFile the settings file
     */
    TextSearch(String configFile) {
        super("TextSearch");
        this.configFile = configFile;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        statusField.setEditable(false);
        dbStatusField.setEditable(false);

        JPanel searchBar = new JPanel(new BorderLayout());
        searchBar.add(searchField, BorderLayout.CENTER);
        searchBar.add(searchButton, BorderLayout.EAST);
        JPanel searchTab = new JPanel(new BorderLayout());
        searchTab.add(searchBar, BorderLayout.NORTH);
        searchTab.add(new JScrollPane(resultArea), BorderLayout.CENTER);
        searchTab.add(statusField, BorderLayout.SOUTH);
        searchField.addActionListener(e -> requestSearch());
        searchButton.addActionListener(e -> requestSearch());

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(saveButton, BorderLayout.WEST);
        buttons.add(dataLoadButton, BorderLayout.EAST);
        buttons.add(dbStatusField, BorderLayout.CENTER);
        JPanel settingsTab = new JPanel(new BorderLayout());
        settingsTab.add(outputScroll, BorderLayout.CENTER);
        settingsTab.add(buttons, BorderLayout.SOUTH);
        saveButton.addActionListener(e -> saveSettings());
        dataLoadButton.addActionListener(new DataLoadListener(this));

        tabbedPane.addTab("Search", searchTab);
        tabbedPane.addTab("Settings", settingsTab);
        tabbedPane.addTab("Help", helpScroll);
        tabbedPane.addChangeListener(new TabChangeListener(this));
        add(tabbedPane);
        setSize(800, 600);

        try {
            readSettings();
            for (String name : DATA_FILES) {
                // The name is joined with a backslash. For example, "C:\cc" gives
                // "C:\cc\RESOURCES.CCDAT".
                String fileName = appDataDirectory + "\\" + name + ".CCDAT";
                // With no directory set, nothing is read, instead of looking for
                // "\RESOURCES.CCDAT".
                if (!appDataDirectory.equals("") && new File(fileName).exists()) {
                    // Rows are split on "\r\n", the same ending runQuery writes. Files are
                    // appended in DATA_FILES order.
                    loadedRows.addAll(Arrays.asList(readFileText(fileName).split("\r\n")));
                }
            }
        }
        catch (IOException ex) {
            statusField.setText("Could not read " + ex.getMessage());
        }
    }

    /**
     * Starts TextSearch.
     *
     * @param args the settings file, TextSearch.cfg when none is given
     */
    public static void main(String[] args) {
        String configFile = args.length > 0 ? args[0] : "TextSearch.cfg";
        SwingUtilities.invokeLater(() -> {
            TextSearch search = new TextSearch(configFile);
            search.setVisible(true);
            // The window is already visible when this thread starts.
            new Thread(new SearchStartupTask(search)).start();
        });
    }

    /**
     * Reads the settings, one NAME=value a line, from the settings file.
     */
    void readSettings() throws IOException {
        Map<String, String> settings = new HashMap<>();
        // Accepts both "\n" and "\r\n" line endings.
        for (String line : readFileText(configFile).split("\r?\n")) {
            int i = line.indexOf('=');
            // Skips lines without '=' and lines starting with '='.
            if (i > 0) {
                // Only the name is trimmed: "DB_USER = x" gives the value " x". A repeated name
                // keeps its last value.
                settings.put(line.substring(0, i).trim(), line.substring(i + 1));
            }
        }
        // A missing setting becomes "" rather than null, so the equals("") checks hold.
        dbServer = settings.getOrDefault("DB_SERVER", "");
        dbUser = settings.getOrDefault("DB_USER", "");
        dbPassword = settings.getOrDefault("DB_PASSWORD", "");
        loadTables = settings.getOrDefault("LOAD_TABLES", "");
        binaryParts = settings.getOrDefault("BINARY_PARTS", "");
        appDataDirectory = settings.getOrDefault("APPLICATION_DATA_DIRECTORY", "");
        keyLoadCompositionData = settings.getOrDefault("KEY_LOAD_COMPOSITION_CENTER_DATA", "");
    }

    /**
     * Writes the Settings tab's text to the settings file and reads the settings again.
     */
    void saveSettings() {
        try {
            // Written before it is reread. If the write fails, the settings in memory stay
            // unchanged.
            writeFile(configFile, outputArea.getText());
            readSettings();
            dbStatusField.setText("Settings saved.");
        }
        catch (IOException ex) {
            dbStatusField.setText("Could not save settings to " + configFile);
        }
    }

    /**
     * Returns the whole text of a file.
     *
     * @param fileName the file to read
     */
    static String readFileText(String fileName) throws IOException {
        return Files.readString(Path.of(fileName));
    }

    /**
     * Writes text to a file, replacing what was there.
     *
     * @param fileName the file to write
     * @param text the text to write
     */
    void writeFile(String fileName, String text) throws IOException {
        Files.writeString(Path.of(fileName), text);
    }

    /**
     * Opens the database connection. When it cannot connect, the loaded data can still be searched.
     */
    void initOracleObj() {
        try {
            // On failure the error only shows in the status field. A later database search then
            // fails and is reported by processSearch.
            connection = DriverManager.getConnection(dbServer, dbUser, dbPassword);
        }
        catch (SQLException ex) {
            statusField.setText("Could not connect to " + dbServer);
        }
    }

    /**
     * Starts the UpdatePoller on a thread of its own.
     */
    void startUpdateThread() {
        new Thread(new UpdatePoller(this)).start();
    }

    /**
     * Runs a query and returns its rows, one line a row, each column as LABEL=value, tab separated.
     *
     * @param sql the query
     */
    String runQuery(String sql) throws SQLException {
        StringBuilder rows = new StringBuilder();
        // Both the statement and the result set are closed, even when a row fails to read.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Columns are 1-based. A SQL NULL is appended as "null". A row reads, for
                    // example, "NAME=Invoice Letter\tVERSIONCOUNTER=2\tBINDATA=...".
                    rows.append(i > 1 ? "\t" : "").append(meta.getColumnLabel(i)).append('=').append(rs.getString(i));
                }
                rows.append("\r\n");
            }
        }
        return rows.toString();
    }

    /**
     * Asks the UpdatePoller for a search.
     */
    void requestSearch() {
        // The status stays "Searching..." until processSearch replaces it. The tests wait on both
        // this text and the flag.
        statusField.setText("Searching...");
        searchPending = true;
    }

    /**
     * Lists the rows of the loaded data, or else of the database, that hold the search text.
     */
    void processSearch() {
        // The text is trimmed and lowercased once, and each row is lowercased, so " PAYMENT "
        // matches "Payment Plan".
        String text = searchField.getText().trim().toLowerCase();
        // Blank text returns before any query and leaves the earlier results shown.
        if (text.equals("")) {
            statusField.setText("Please enter a search text.");
            return;
        }
        try {
            // An empty query result splits into one empty row, which never holds non-empty text,
            // so the count is 0.
            List<String> rows = loadedRows.isEmpty() ? Arrays.asList(runQuery(SEARCH_SQL).split("\r\n")) : loadedRows;
            StringBuilder found = new StringBuilder();
            int count = 0;
            for (String row : rows) {
                if (row.toLowerCase().contains(text)) {
                    found.append(row).append("\n");
                    count++;
                }
            }
            resultArea.setText(found.toString());
            // The tests compare this exact text, for example "1 rows found.".
            statusField.setText(count + " rows found.");
        }
        catch (Exception ex) {
            statusField.setText("Could not search " + dbServer + ": " + ex.getMessage());
        }
    }

    /**
     * Decrypts a Data Load key.
     *
     * @param secret the secret the key is issued with
     * @param text the key, Base64 text of AES
     */
    String decrypt(String secret, String text) throws Exception {
        // The key is the first 16 of the 32 SHA-256 bytes of the secret, which makes it an AES-128
        // key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Text that is not Base64 throws IllegalArgumentException. A wrong secret usually fails
        // the padding check in doFinal.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
