package unnamed;

/**
 * Records the last error in the "ErrorDB" store, where MainController.initialize finds it on the
 * next start (ERROR_FOUND "true", ERROR_MSG the text).
 */
public final class ErrorLog {

    public static void log(String msg) {
        System.out.println(msg);
        try {
            FileStore.getInstance().putBytes("ErrorDB", "ERROR_MSG", msg.getBytes(), 'S');
            FileStore.getInstance().putBytes("ErrorDB", "ERROR_FOUND", "true".getBytes(), 'S');
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
