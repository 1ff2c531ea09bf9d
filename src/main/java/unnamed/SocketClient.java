/*
 * Keeps a connection to a server, either a raw socket or, when useHttp is set, a single HTTP
 * connection. connect records the target, sets the connecting state and starts a worker thread.
 * run opens the socket, sends a CHECKCON greeting and then stays in readLoop, which reads frames
 * of a six-digit length followed by that many bytes and passes each through the subclass's
 * parseMessage to MessageDispatcher. sendBytes prefixes outgoing data with its length and "G|" and
 * gathers the frames in a SendTask that runs one second later. disconnect stops the reader, the
 * send timer and the streams; subclasses supply parseMessage, onError and onDisconnect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public abstract class SocketClient implements Runnable
{
    private SocketConnection socket;
    private HttpConnection httpConnection;
    private InputStream input;
    OutputStream output;
    private volatile Thread thread;
    /**
     * State codes 0 idle, 1 connecting and 2 connected. They are held in fields and exposed
     * through the static accessors below; state always holds one of them.
     */
    private int idleState;
    private int connectingState;
    private int connectedState;
    public int state;
    public String host;
    public String port;
    boolean useHttp;
    private boolean running;
    /**
     * Time of the last connect or send in milliseconds, which other classes can read through
     * getLastActivity.
     */
    private long lastActivity;
    public int bytesReceived;
    public int retryCount;
    public int maxRetries;
    private Timer keepAliveTimer;
    private Timer sendTimer;
    /**
     * The SendTask still collecting frames. Only the frame that creates a new task schedules it,
     * and disconnect drops it.
     */
    SendTask pendingSend;
    public int keepAliveMinutes;
    
    public SocketClient() {
        this.idleState = 0;
        this.connectingState = 1;
        this.connectedState = 2;
        this.state = this.idleState;
        this.host = "server.example";
        this.port = "110";
        this.useHttp = false;
        this.running = false;
        this.bytesReceived = 0;
        this.retryCount = 0;
        this.maxRetries = 2;
        this.keepAliveMinutes = 1;
        this.keepAliveTimer = new Timer();
    }
    
    private HttpConnection openHttpConnection() {
        try {
            this.httpConnection = (HttpConnection) Connector.open("http://server.example/HTTPBridge/bridge");
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return this.httpConnection;
    }
    
    /**
     * Runs on the thread started by connect. If the socket fails to open, run sets the idle state,
     * calls onDisconnect and then onError with code 3, and disconnects. That clears running, so
     * readLoop returns at once and the loop ends.
     */
    public void run() {
        final Thread currentThread = Thread.currentThread();
        // disconnect clears thread, and connect replaces it. Either way this worker leaves the
        // loop once its current pass returns. Over HTTP it opens the bridge connection once and
        // leaves; disconnect closes it.
        while (this.thread == currentThread) {
            if (this.useHttp) {
                this.openHttpConnection();
                break;
            }
            else {
                if (this.state == this.connectingState) {
                    try {
                        // The watchdog is started with this client before Connector.open is
                        // called.
                        new ConnectionWatchdog(this).start();
                        this.socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString());
                        this.input = this.socket.openDataInputStream();
                        this.output = this.socket.openOutputStream();
                        this.running = true;
                        this.state = this.connectedState;
                        // This is true here because socket was just assigned, so every new socket
                        // connection begins by sending the CHECKCON frame.
                        if (this.isConnected()) {
                            this.send("CHECKCON|4.0|");
                        }
                    }
                    catch (SecurityException e) {
                        this.state = this.idleState;
                        this.onDisconnect();
                        this.onError(e.getMessage(), 3);
                        this.disconnect();
                    }
                    catch (ConnectionNotFoundException e) {
                        this.state = this.idleState;
                        this.onDisconnect();
                        this.onError(e.getMessage(), 3);
                        this.disconnect();
                    }
                    catch (IOException e) {
                        this.state = this.idleState;
                        this.onDisconnect();
                        this.onError(e.getMessage(), 3);
                        this.disconnect();
                    }
                }
                this.readLoop();
            }
        }
    }
    
    /**
     * Setting the connecting state before the thread starts is what makes run open a socket.
     * lastActivity starts from this moment.
     */
    public final void connect(final String host, final String port, final boolean useHttp) {
        this.lastActivity = System.currentTimeMillis();
        this.useHttp = useHttp;
        this.host = host;
        this.port = port;
        this.state = this.connectingState;
        (this.thread = new Thread(this)).start();
    }
    
    /**
     * UTF-8 is tried first; if encoding throws, the platform's default encoding is used instead.
     */
    public void send(final String s) {
        try {
            this.sendBytes(s.getBytes("UTF-8"));
        }
        catch (Exception e) {
            this.sendBytes(s.getBytes());
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized, so frames sent from several threads join the pending task in call order.
     */
    public synchronized void sendBytes(final byte[] buffer) {
	    /*
	     * Initialize the timer
	     */
	    if (sendTimer == null) {
		    sendTimer = new Timer();
	    }
	    
	    /*
	     * Calculate the size of our data
	     */
	    boolean okToSend = true;
	    int requiredLength = buffer.length;
	    // The header counts the two bytes of "G|" and is padded to six digits. Example: the
	    // 13-byte CHECKCON text gives 15 and goes out as "000015G|" followed by the text. A
	    // payload of 99998 bytes or more would need seven digits, so it is not sent, though
	    // lastActivity is still updated.
	    String requiredLengthString = Integer.toString(requiredLength+2);
	    if (requiredLength + 2 < 10) {
		    requiredLengthString = "00000" + requiredLengthString;
	    } else if (requiredLength + 2 < 100) {
		    requiredLengthString = "0000" + requiredLengthString;
	    } else if (requiredLength + 2 < 1000) {
		    requiredLengthString = "000" + requiredLengthString;
	    } else if (requiredLength + 2 < 10000) {
		    requiredLengthString = "00" + requiredLengthString;
	    } else if (requiredLength + 2 < 100000) {
		    requiredLengthString = "0" + requiredLengthString;
	    } else {
		    okToSend = false;
	    }
	    
	    /*
	     * Send the data if it's ok to
	     */
	    if (okToSend) {
		    try {
			    // Construct a stream to send to the server
			    ByteArrayOutputStream frame = new ByteArrayOutputStream();
			    frame.write(requiredLengthString.getBytes());
			    frame.write("G|".getBytes());
			    frame.write(buffer);
			    frame.flush();
			    
			    // The first frame creates the task; on a socket it also schedules the task to run
			    // once after one second, while over HTTP it is not scheduled here. Later frames
			    // join the task while accepting is true and are not queued otherwise.
			    if (pendingSend == null) {
				    pendingSend = new SendTask(this);
				    pendingSend.append(frame.toByteArray());
				    if (!useHttp) {
					    sendTimer.schedule(pendingSend, 1000);
				    }
			    } else if (pendingSend.accepting) {
				    // Append this data to the pending send
				    try {
					    pendingSend.append(frame.toByteArray());
				    } catch (Exception e) {
					    // If appending fails, the whole send is tried again with the same bytes,
					    // which builds the frame anew.
					    sendBytes(buffer);
					    return;
				    }
			    }


                frame.close();
		    }catch (IOException ioe) {
			    ioe.printStackTrace();
		    }
	    }
	    
	    /*
	     *  Record the time of this send
	     */
	    lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Does nothing while running is false. Otherwise it schedules a keep-alive task every second,
     * starting at once, then reads frames until the stream ends or disconnect clears running.
     */
    private void readLoop() {
        boolean open = true;
        if (this.running) {
            this.keepAliveTimer.scheduleAtFixedRate(new KeepAliveTask(this), 0L, 1000L);
        }
        while (this.running && open) {
            boolean validHeader = true;
            if (this.input != null) {
                try {
                    // Each message starts with a six digit length header
                    final byte[] header = new byte[6];
                    // All six bytes are read even after a non-digit or the end of the stream. A
                    // bad header discards them, and the next read starts right after them.
                    for (int i = 0; i < 6; ++i) {
                        final int read = this.input.read();
                        final char c = (char)read;
                        if (read == -1) {
                            open = false;
                            validHeader = false;
                        }
                        if (Character.isDigit(c) && read >= 0) {
                            header[i] = (byte)read;
                        }
                        else {
                            validHeader = false;
                        }
                    }
                    // disconnect clears running, so the outer loop stops after this pass.
                    if (!open) {
                        // The server closed the socket.
                        this.disconnect();
                        this.onDisconnect();
                    }
                    if (validHeader) {
                        // Example: the header "000015" gives 15, so 15 more bytes are read one at
                        // a time as the payload.
                        final long length = Long.parseLong(new String(header));
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        for (long index = 0L; index < length; ++index) {
                            final int read = this.input.read();
                            if (read == -1) {
                                // The server closed the socket partway through the payload, which
                                // is dropped.
                                this.disconnect();
                                this.onDisconnect();
                                return;
                            }
                            byteArrayOutputStream.write(read);
                        }
                        byteArrayOutputStream.flush();
                        final byte[] payload = byteArrayOutputStream.toByteArray();
                        byteArrayOutputStream.close();
                        this.bytesReceived += payload.length;
                        // bytesReceived counts payload bytes only, not headers. The payload is
                        // parsed by the subclass, and the result is dispatched on this reader
                        // thread.
                        MessageDispatcher.getInstance().dispatch(this.parseMessage(payload));
                    }
                }
                catch (IOException e) {
                    this.disconnect();
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Clearing running ends readLoop, and clearing thread ends run. The state returns to idle only
     * if every close succeeds, but thread is cleared either way.
     */
    public void disconnect() {
        this.running = false;
        if (this.sendTimer != null) {
            this.sendTimer.cancel();
        }
        this.sendTimer = null;
        this.pendingSend = null;
        try {
            if (!this.useHttp && this.socket != null) {
                this.socket.close();
            }
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
            if (this.httpConnection != null) {
                this.httpConnection.close();
            }
            this.state = this.idleState;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.thread = null;
    }
    
    /**
     * Turns one payload, without its header, into the PacketReader that readLoop dispatches.
     */
    public abstract PacketReader parseMessage(final byte[] p0);
    
    /**
     * True once run has assigned a socket.
     */
    public final boolean isConnected() {
        return this.socket != null;
    }
    
    public abstract void onError(final String p0, final int p1);
    
    public abstract void onDisconnect();

	/**
	 * Static accessors that give other classes the state codes and the last activity time of a
	 * given client.
	 */
	static int getIdleState(SocketClient socketclient)
	{
		return socketclient.idleState;
	}

	static int getConnectingState(SocketClient socketclient)
	{
		return socketclient.connectingState;
	}

	static int getConnectedState(SocketClient socketclient)
	{
		return socketclient.connectedState;
	}

	static long getLastActivity(SocketClient socketclient)
	{
		return socketclient.lastActivity;
	}

	long getLastActivity()
	{
		return this.lastActivity;
	}
}
