package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Collects the frames queued while it waits on the send timer and writes them to the socket
 * in one go.
 */
final class SendTask extends TimerTask
{
    private final SocketClient client;
    private final ByteArrayOutputStream buffer;
    boolean accepting;

    SendTask(SocketClient client) {
        this.client = client;
        this.buffer = new ByteArrayOutputStream();
        this.accepting = true;
    }

    final void append(byte[] frame) {
        this.buffer.write(frame, 0, frame.length);
    }

    public final void run() {
        // Frames queued before the socket first opens wait for it.
        while (this.client.output == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        // From here on new frames start the next task.
        synchronized (this.client) {
            this.accepting = false;
            if (this.client.pendingSend == this) {
                this.client.pendingSend = null;
            }
        }
        try {
            this.client.output.write(this.buffer.toByteArray());
            this.client.output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
