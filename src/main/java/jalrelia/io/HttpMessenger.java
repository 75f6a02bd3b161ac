/*
 * Runs a worker thread that takes queued messages first in, first out and performs each as one
 * HTTP exchange, a POST with a body for requests and a GET otherwise. The queue, the worker
 * reference and the listener list change only while holding this object's monitor. For each
 * message every listener gets onStart, then the exchange runs, then every listener gets onEnd,
 * also after a failure. Messages sent before start() stay queued until the worker takes them.
 */
package jalrelia.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpMessenger implements Runnable, IMessenger, IMessengerListener {

	private Vector pendingMessages, listeners;

	/** The thread that start() made last; stop() clears it, and any other worker ends. */
	private Thread worker;

	public HttpMessenger() {
		pendingMessages	= new Vector(); 
		listeners = new Vector();
		addListener( this );
	}

	public final synchronized void sendMessage(IMessage message) {
		pendingMessages.addElement(message);
		// Wakes a worker that is waiting in nextMessage on an empty queue.
		notify();
	}

	public final synchronized void start() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Clearing the queue and the worker makes nextMessage return null, which ends the worker loop,
	 * also when the worker is busy with a message.
	 */
	public final synchronized void stop() {
		worker = null;
		pendingMessages.removeAllElements();
		notify();
	}
	
	public synchronized void addListener( IMessengerListener messageListener ){
		listeners.addElement(messageListener);
	}
	
	public synchronized void dropListener( IMessengerListener messageListener ){
		listeners.removeElement(messageListener);
	}
	
	public void onStart( IMessage message ){
	}
	
	public void onEnd( IMessage message ){
	}
	
	public void run() {
		IMessage message;
		while (null != (message = nextMessage())) {
			HttpConnection connection = null;
			try {
				// Callbacks run while this lock is held, so other threads calling sendMessage,
				// addListener or dropListener wait for them; an exception from one listener is
				// dropped and the rest are still called.
				synchronized( this ){
					for( int i = 0; i < listeners.size(); i++ ){
						try {
							((IMessengerListener)listeners.elementAt(i)).onStart(message);
						} 
						catch( Exception e ){}
					}
				}
				connection = openConnection(message);
				try {
					write( connection, message );
					int responseCode = connection.getResponseCode();
					// On a 404 the text set here is overwritten by the catch below, so the message
					// ends with Error: Http-Response-Code:404.
					if (responseCode != HttpConnection.HTTP_OK) {
						message.setErrorMessage("HTTP response code: " + connection.getResponseCode());
						throw new IOException("Http-Response-Code:"
								+ String.valueOf(connection.getResponseCode()));
					}
					read( connection, message );
					connection.close();
					connection = null;
				} catch (Exception e) {
					message.setErrorMessage("Error: " + e.getMessage());
					// Closes the open connection before rethrowing, so the outer catch records the
					// error as well.
					if (connection != null) connection.close();
					throw e;
				}
			} catch (Exception e) {
				// Also reached when openConnection fails, where there is no connection to close.
				message.setErrorMessage("Error: " + e.getMessage());
			}
			synchronized( this ){
				for( int i = 0; i < listeners.size(); i++ ){
					try {
						((IMessengerListener)listeners.elementAt(i)).onEnd(message);
					} 
					catch( Exception e ){}
				}
			}
		}
	}

	/**
	 * Waits at most once. A wake-up with the queue still empty returns null, and so does a thread
	 * that is no longer the worker.
	 */
	private synchronized IMessage nextMessage() {
		IMessage message = null;
		if (null != pendingMessages && Thread.currentThread() == worker) {
			if (0 == pendingMessages.size())
				try { wait(); } 
				catch (InterruptedException ignore) {}
			if (null != pendingMessages && pendingMessages.size() > 0 && Thread.currentThread() == worker){
				message = (IMessage)pendingMessages.firstElement();
				pendingMessages.removeElementAt(0);
			}
		}
		return message;
	}

	private static HttpConnection openConnection(IMessage message) throws Exception {
		HttpConnection connection = (HttpConnection)Connector.open(message.getURI(),
				message.isRequest() ? Connector.READ_WRITE : Connector.READ, true);
		try {
			// If setting the header fails, the connection is closed before rethrowing so it does
			// not stay open.
			connection.setRequestProperty("connection", "close");
		} catch (Exception e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	public void write(HttpConnection connection, IMessage message) throws IOException {
		if (message.isRequest()) {
			connection.setRequestMethod(HttpConnection.POST);
			DataOutputStream dataOutputStream = connection.openDataOutputStream();
			try {
				message.getRequest(dataOutputStream);
			} finally {
				dataOutputStream.close();
				dataOutputStream = null;
			}
		}
		else {
			connection.setRequestMethod(HttpConnection.GET);
		}
	}

	public void read(HttpConnection connection, IMessage message) throws IOException {
		DataInputStream inputStream = connection.openDataInputStream();
		try {
			message.setResponse(inputStream);
		} finally {
			inputStream.close();
			inputStream = null;
		}
	}
}
