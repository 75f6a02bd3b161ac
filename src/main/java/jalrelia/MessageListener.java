/*
 * Callbacks that Fetcher's loop makes after each fetch: success, or error text.
 */
package jalrelia;

public interface MessageListener {
    void onDataFetched();
    void onErrorOccured(String errorMessage);
}
