package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * An exception that reports the input position and the cause of a failure.
 */
public final class PositionException extends Exception {
    private Throwable cause;

    public PositionException(String message){
        super(message);
    }

    /**
     * @param message a custom error message
     * @param source the source whose position is reported
     * @param cause causing exception
     */
    public PositionException(String message, XmlPullParser source, Throwable cause) {
        // Each part is left out when null, giving e.g. "bad token (position:12) caused by: ...".
        super(	(message != null ? message + " " : "") +
                (source != null ? "(position:" + source.getPositionDescription() + ") " : "") +
                (cause != null ? "caused by: " + cause : ""));

        this.cause = cause;
    }

    /**
     * When a cause exists, its trace is printed instead of this one, holding the System.err lock
     * so the lines stay together.
     */
    public final void printStackTrace() {
        if (this.cause == null)
            super.printStackTrace();
        else
            synchronized (System.err) {
                this.cause.printStackTrace();
            }
    }

}
