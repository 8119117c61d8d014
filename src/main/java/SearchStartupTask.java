/**
 * SearchStartupTask runs the TextSearch startup steps.
 */
final class SearchStartupTask implements Runnable {
	private TextSearch search;

    /**
     * Instantiates a SearchStartupTask.
     * 
     * @param search the <code>TextSearch</code> that created this SearchStartupTask
     */
    SearchStartupTask(TextSearch search) {
        this.search = search;
    }
    
    /**
     * Initializes the database link and then starts the update thread.
     */
    @Override
    public final void run() {
        // The database link must exist before the update thread starts, since that thread may run
        // queries.
        search.initOracleObj();
		search.startUpdateThread();
    }
}
