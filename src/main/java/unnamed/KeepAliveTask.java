/*
 * Sends "IMALIVE|" once a socket has been idle keepAliveMinutes minutes; 2 gives 120000 ms.
 */
package unnamed;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {
	private final SocketClient connection;

	KeepAliveTask(SocketClient pConnection) {
		this.connection = pConnection;
	}

	public final void run() {
		if (System.currentTimeMillis() - connection.getLastActivity() >= 60000
				* connection.keepAliveMinutes) {
			connection.send("IMALIVE|");
		}
	}
}
