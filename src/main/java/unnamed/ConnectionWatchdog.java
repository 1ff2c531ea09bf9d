package unnamed;

/**
 * Used to implement a watchdog for the connection
 */
final class ConnectionWatchdog extends Thread {
    private final SocketClient socketClient;

    /**
     * Full constructor
     */
    ConnectionWatchdog(SocketClient socketClient) {
	this.socketClient = socketClient;
    }

    /**
     * Runs once. After the wait, a client that is not connected is switched to the fallback host.
     */
    public final void run() {

	try {
	    // Wait a little
	    synchronized (this) {
		// A 60-second wait. An interrupt ends it early, and the checks run straight away.
		Thread.sleep(60000);
	    }
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}

	// Check if fail connection
	if (!socketClient.isConnected()) {
	    // Change host
	    socketClient.host = "www.fallback-host.example";
	    System.out.println("Connection Time Out");


	}

	// A connection still in the connecting state after the wait is forced back to idle.
	if (socketClient.state == SocketClient.getConnectingState(socketClient)) {
	    socketClient.state = SocketClient.getIdleState(socketClient);
	}

	System.out.println(socketClient.state + "connection-status");
	System.out.println("isConnected" + socketClient.isConnected());
    }
}
