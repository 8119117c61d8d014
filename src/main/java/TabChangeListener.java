import java.io.IOException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * TabChangeListener listens for tab change events to reset the status
 * field, reset tab scroll positions, and update the configuration file text. 
 */
final class TabChangeListener implements ChangeListener {
	private TextSearch search;

    /**
     * Instantiates a TabChangeListener.
     * 
     * @param search the <code>TextSearch</code> that created this TabChangeListener
     */
    TabChangeListener(TextSearch search) {
        this.search = search;
    }
	
    /**
     * Clears the status field on the first tab. Reloads the configuration file text
     * on the second tab and resets the scroll position of the second and third tabs.
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        // Each tab index has its own reset; indexes beyond 2 do nothing.
        if (search.tabbedPane.getSelectedIndex() == 0) {
            search.statusField.setText("");
        }
        else if (search.tabbedPane.getSelectedIndex() == 1) {
            try {
                // The text is reloaded from disk on every visit so that changes made outside the
                // tab are shown.
                search.outputArea.setText(TextSearch.readFileText(search.configFile));
                search.dbStatusField.setText("");
                // The scroll bar is reset after the text is set so the view starts at the top.
                search.outputScroll.getVerticalScrollBar().setValue(0);
            }
            catch (IOException ex) {
                // a file that cannot be read leaves the tab unchanged
            }             
        }
        else if (search.tabbedPane.getSelectedIndex() == 2) {
            search.helpScroll.getVerticalScrollBar().setValue(0);
        }
    }
}
