/*
 * Checks a data load key and, once the user confirms, copies selected database tables into local
 * files, then ends the process. The single listener method reads and writes fields of the shared
 * TextSearch. It decrypts a key stored there and checks the key's type tag and expiry date. Then,
 * for each table name found in the configured load list, it runs queries through the search object
 * and writes each result to its own file in the application data directory. After a successful
 * load it tells the user to restart and exits.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * DataLoadListener listens for Data Load actions.
 */
final class DataLoadListener implements ActionListener {
	/**
	 * Shared host object. The listener reads its key, settings and server name through it, and
	 * writes status fields and files through it.
	 */
	private TextSearch search;
    
    /**
     * Instantiates a DataLoadListener.
     * 
     * @param search the <code>TextSearch</code> that created this DataLoadListener
     */
    DataLoadListener(TextSearch search) {
        this.search = search;
    }
    
    /**
     * Performs Data Load. Loads Composition Center Data to local files.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Any exception that escapes the key check or the load, including a failed query or file
        // write, lands in the final catch. That catch shows a load error dialog instead of
        // exiting.
        try {
        	search.statusField.setText("");
            search.dbStatusField.setText("");
        	// valid stays false unless the key passes every check below; keyString carries the
        	// expiry text that is appended to later dialogs.
        	Boolean valid = false;
        	String keyString = "";
        	
        	try {
        		// The decrypted key is split on underscores into a type tag and a yyyy-MM-dd date.
        		// A key with no underscore makes arr[1] throw, and a null result makes split
        		// throw; both are caught below and leave valid false.
        		String key = search.decrypt(search.openTextName,search.keyLoadCompositionData);
        		String[] arr = key.split("_");
	            String keyType = "";
	            String sDate1 = "";
	
	            keyType = arr[0];
	            sDate1 = arr[1];
	            
	            // Any tag other than cc leaves valid false and keyString empty, so the invalid key
	            // dialog shows no date.
	            if (keyType.equals("cc")) {
	            	Date today = new Date();
	            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	            	DateFormat outDf = new SimpleDateFormat("dd MMM yyyy");
	            	Date date1 = formatter.parse(sDate1);
	            	// The parsed date is midnight at its start, while today carries the current
	            	// time. So a key dated today already counts as expired, and only dates after
	            	// today pass.
	            	if (today.compareTo(date1) > 0) {
	            		keyString = "\r\nThis key expired on " + outDf.format(date1) + ".";
	            	}
	            	else {
	            		keyString = "\r\n[ Data Load Key valid  until " + outDf.format(date1) + " ]";
	            		valid = true; 
	            	}
	            }
        	}
        	catch (ParseException pe) {
        		// A date that is not in yyyy-MM-dd form ends up here.
        		valid = false;
        	}
        	catch (Exception ex) {
        		valid = false;
        	}        	
        
        	if (!valid) {
        		// The load does not start; the message names the setting to fix and adds the
        		// expiry text when the key had a cc tag.
        		JOptionPane.showMessageDialog(null, "Please enter a valid key for Settings Variable KEY_LOAD_COMPOSITION_CENTER_DATA." + keyString,
        				"Invalid Key", JOptionPane.INFORMATION_MESSAGE);
        	}
        	else {
		    	// An empty data directory blocks the load, because every output file path is built
		    	// from it.
		    	if (!search.appDataDirectory.equals("")) { 
		        	int result = JOptionPane.showConfirmDialog(
		                    null, "Are you sure you want to load Composition Center Data from " + search.dbServer + "?\r\n"
		                    + "This may take between 10 - 30 minutes." + keyString, "Confirmation", JOptionPane.YES_NO_OPTION);
		        	// NO or closing the dialog leaves everything unchanged.
		        	if (result == JOptionPane.YES_OPTION) {
                        String res = "";
                        String sqltxt = "";
                        
                        // loadTables is matched by substring, so each table runs when its name
                        // appears anywhere in the setting. Tables run in this fixed order, and a
                        // failure partway leaves the files already written in place.
                        if (search.loadTables.indexOf("RESOURCES_ALL") >= 0) { // RESOURCES
	                        sqltxt = "SELECT COUNT(*) from RESOURCES";	
	                        res = search.runQuery(sqltxt);
	                        // The row count is taken as the text between the first and second
	                        // equals sign of the count query's result. A result with no equals
	                        // sign throws and ends in the load error dialog. The count then caps
	                        // the full select through ROWNUM.
	                        String numrows = res.split("=")[1];
	                        // Only the listed columns are fetched, and the two date columns are
	                        // cast to DATE under names ending in STR.
	                        sqltxt = "SELECT * FROM (SELECT OBJECTID,CAST(CREATIONDATE AS DATE) CREATIONDATESTR,CAST(MODIFICATIONDATETIME AS DATE) MODIFICATIONDATETIMESTR," 
	                        		+ "OWNERID,ATTENTIONFLAG,DISCRIMINATORTYPE,CONTENTSCOPE,MARKEDFORDELETION,NAME,PARENTID FROM RESOURCES) WHERE ROWNUM <=" 
	                        		+ numrows;
	                        res = search.runQuery(sqltxt);
	                        // The path joins the data directory and the file name with a
	                        // backslash, one .CCDAT file per table.
	                        String fileName = search.appDataDirectory + "\\RESOURCES.CCDAT";
	                        search.writeFile(fileName,res);                           		
                        }
                        
                        if (search.loadTables.indexOf("RESOURCES_DD") >= 0) { // RESOURCES_DD
	                        // Selects every DD resource not marked for deletion, with its latest
	                        // version number and its highest PUBLISHED version. A published
	                        // version is ignored when a later version of the same resource carries
	                        // an unpublished property. The left joins keep such rows with a null
	                        // published version. There is no count step, so no ROWNUM cap applies.
	                        sqltxt = " SELECT r.ObjectID, r.ParentID, lp.PublishedVersion, l.LatestVersion FROM Resources r"
	                        		+ " LEFT JOIN (SELECT rv.ObjectID, MAX(rv.VersionCounter) AS PublishedVersion FROM ResourceVersions rv INNER JOIN Resources r ON r.ObjectID=rv.ObjectID"
	                        		+ " INNER JOIN Property p ON p.ResourceVersionID=rv.ResourceVersionID AND (p.PropertyName='ApprovalManager.state')"
	                        		+ " AND p.PropertyValue='PUBLISHED' WHERE r.DiscriminatorType='DD'"
	                        		+ " AND r.ObjectID NOT IN (SELECT rv2.ObjectID FROM ResourceVersions rv2"
	                        		+ "  INNER JOIN Resources r2 ON r2.ObjectID=rv2.ObjectID"
	                        		+ " INNER JOIN Property p2 ON p2.ResourceVersionID=rv2.ResourceVersionID AND (p2.PropertyName='unpublished')"
	                        		+ " WHERE r2.DiscriminatorType='DD' AND rv2.VersionCounter > rv.VersionCounter"
	                        		+ " AND rv2.ObjectID = r.ObjectID) GROUP BY rv.ObjectID) lp ON lp.ObjectID=r.ObjectID"
	                        		+ " LEFT JOIN (SELECT rv.ObjectID, MAX(rv.VersionCounter) AS LatestVersion FROM ResourceVersions rv"
	                        		+ " LEFT JOIN Resources r ON r.ObjectID=rv.ObjectID WHERE r.DiscriminatorType='DD'"
	                        		+ " GROUP BY rv.ObjectID) l ON l.ObjectID=r.ObjectID"
	                        		+ " LEFT JOIN ResourceVersions rv ON rv.ObjectID=r.ObjectID"
	                        		+ " AND rv.VersionCounter=l.LatestVersion WHERE r.DiscriminatorType='DD' AND R.MARKEDFORDELETION not in ('1')";
	                        res = search.runQuery(sqltxt);	
	                        String fileName = search.appDataDirectory + "\\RESOURCES_DD.CCDAT";
	                        search.writeFile(fileName,res);                           		                      	
                        }
                        
                        // Same count-then-select pattern as RESOURCES, over the listed
                        // RESOURCEVERSIONS columns.
                        if (search.loadTables.indexOf("RESOURCEVERSIONS") >= 0) { // RESOURCEVERSIONS                                           
	                        sqltxt = "SELECT COUNT(*) from RESOURCEVERSIONS";	
	                        res = search.runQuery(sqltxt);
	                        String numrows = res.split("=")[1];
	                        sqltxt = "SELECT * FROM (SELECT RESOURCEVERSIONID,BINARYSIZE,BYUSER,VERSIONCOMMENT,CONTENTTYPE," 
	                        		+ "CAST(CREATIONDATE AS DATE) CREATIONDATESTR,RESOURCEDESCRIPTION,RESOURCESTOREID,VERSIONCOUNTER," 
	                        		+ "OBJECTID,RESOURCEBINARYID FROM RESOURCEVERSIONS) WHERE ROWNUM <=" 
	                        		+ numrows;
	                        res = search.runQuery(sqltxt);
	                        String fileName = search.appDataDirectory + "\\RESOURCEVERSIONS.CCDAT";
	                        search.writeFile(fileName,res);                        		
                        }
                        
                        if (search.loadTables.indexOf("RELRESOURCERESOURCES") >= 0) { // RELRESOURCERESOURCES                       
	                        sqltxt = "SELECT COUNT(*) from RELRESOURCERESOURCES";	
	                        res = search.runQuery(sqltxt);
	                        String numrows = res.split("=")[1];
	                        // Here every column of the table is fetched.
	                        sqltxt = "SELECT * FROM (SELECT * FROM RELRESOURCERESOURCES) WHERE ROWNUM <=" + numrows;
	                        res = search.runQuery(sqltxt);     
	                        String fileName = search.appDataDirectory + "\\RELRESOURCERESOURCES.CCDAT";
	                        search.writeFile(fileName,res);                      		
                        }
                        
                        if (search.loadTables.indexOf("RESOURCEBINARIES") >= 0) { // RESOURCEBINARIES
                        	sqltxt = "SELECT COUNT(*) from RESOURCEBINARIES";	
	                        res = search.runQuery(sqltxt);
	                        String numrows = res.split("=")[1];
	                        // Each BINARYDATA part is a 2000-byte slice cast to text at offsets 1,
	                        // 2001, 4001 and so on. So 8 parts cover the first 16000 bytes and 4
	                        // parts cover the first 8000; bytes beyond that are not copied.
	                        if (search.binaryParts.equals("8")) {
		                        sqltxt = "SELECT * FROM (SELECT RESOURCEBINARYID,CAST(CREATIONDATE AS DATE) CREATIONDATESTR," 
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,1)) BINDATAPART1,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,2001)) BINDATAPART2,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,4001)) BINDATAPART3,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,6001)) BINDATAPART4,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,8001)) BINDATAPART5,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,10001)) BINDATAPART6,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,12001)) BINDATAPART7,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,14001)) BINDATAPART8"
		                        		+ " FROM RESOURCEBINARIES) WHERE ROWNUM <=" + numrows;
	                        }
	                        else {
		                        // Any binaryParts value other than the exact string 8 selects this
		                        // four-part query.
		                        sqltxt = "SELECT * FROM (SELECT RESOURCEBINARYID,CAST(CREATIONDATE AS DATE) CREATIONDATESTR," 
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,1)) BINDATAPART1,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,2001)) BINDATAPART2,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,4001)) BINDATAPART3,"
		                        		+ "UTL_RAW.CAST_TO_VARCHAR2(DBMS_LOB.SUBSTR(BINARYDATA, 2000,6001)) BINDATAPART4"
		                        		+ " FROM RESOURCEBINARIES) WHERE ROWNUM <=" + numrows;		                        	
	                        }
	                        res = search.runQuery(sqltxt);   
	                        String fileName = search.appDataDirectory + "\\RESOURCEBINARIES.CCDAT";
	                        search.writeFile(fileName,res);                        		                        			                        	
                        }
                        
                        // The status is set before the blocking dialog, so it is visible while the
                        // dialog is open.
                        search.dbStatusField.setText("Data Loaded.");
                        JOptionPane.showMessageDialog(null,
                                "Data Loaded. Please restart application.",
                                "Restart Application", JOptionPane.INFORMATION_MESSAGE);
                        
                        // Ends the whole JVM once the dialog is dismissed, stopping any other
                        // threads too; nothing in the listener runs afterwards.
                        System.exit(0);
		            }
		        }
		        else {
		        	JOptionPane.showMessageDialog(null,
	                        "Cannot perform Data Load. Please set variable APPLICATION_DATA_DIRECTORY under the \"Settings\" Tab.",
	                        "Message", JOptionPane.INFORMATION_MESSAGE);                
		        }     
            }
        }
        catch (Exception ex) {
            // Also reached when the row count text cannot be split or a write fails. Files written
            // before the failure are not removed, and the application keeps running.
            JOptionPane.showMessageDialog(null,
            		"Could not load Composition Center Data from " + search.dbServer, "Data Load Error",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }    
}
