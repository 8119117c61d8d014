/**
 * UpdatePoller checks once a second whether a search is pending and runs it.
 */
final class UpdatePoller implements Runnable {
	private TextSearch search;
    
    /**
     * Instantiates a UpdatePoller.
     * 
     * @param search the <code>TextSearch</code> that created this UpdatePoller
     */
    UpdatePoller(TextSearch search) {
        this.search = search;
    }
    
    /**
     * Runs a pending search at fixed intervals until the thread is interrupted.
     */
    @Override
    public final void run() {
        try {
            // The interrupt flag is read and cleared each pass, so an interrupt during processing
            // ends the loop before the next sleep.
            while (!Thread.interrupted()) {
                if (search.searchPending) {
                    search.searchPending = false;
                    search.processSearch();
                }
                Thread.sleep(1000);
            }     
        } catch (InterruptedException ie) {
            search.searchPending = false;
        }
    }
}
