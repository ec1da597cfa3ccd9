package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, MessageListener {
	
	/**
	 * Текущая задача: 1 - отправить сообщение, 2 - принять входящее сообщение
	 */
	private int task = 0;

    /**
	 * Слушатель, который получит результат отсылки сообщения
	 */
	private SmsResultListener listener = null;

    /**
	 * Точка подключения для обмена SMS
	 */
	private MessageConnection connection = null;

    /**
	 * Адрес подключения вида sms://номер[:порт]
	 */
	private String address;

    /**
	 * Текст сообщения
	 */
	private String text;

    /**
	 * Номер телефона, куда надо отослать сообщение
	 */
	private String phoneNumber;

	/**
	 * Порт получателя, -1 - без порта
	 */
	private int port;

    /** {@inheritDoc} */
	public final void run() {
    	// Result codes are 1 for sent, 3 for security, 4 for interrupted I/O, 5 for illegal
    	// argument, 6 for other I/O, 7 for null pointer and 2 for any other exception.
    	// InterruptedIOException is caught before IOException because it is a subclass of it.
    	if (task == 1) {
    		// Попытка отсылки сообщения
			int result = 0;
			boolean close = false;
			
			try {
				// A connection that already exists, such as one passed to notifyIncomingMessage,
				// is reused and left open; only a connection opened here is closed in finally.
				if (connection == null) {
					connection = (MessageConnection) Connector.open(address);
					close = true;
				}
				
			    // Create a text message
				final TextMessage m = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				m.setAddress(address);
				m.setPayloadText(text);
				connection.send(m);
				result = 1;
			} catch (SecurityException e) {
				result = 3;
				e.toString();
				e.printStackTrace();
			} catch (InterruptedIOException e) {
				result = 4;
				e.toString();
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				result = 5;
				e.toString();
				e.printStackTrace();
			} catch (IOException e) {
				result = 6;
				e.toString();
				e.printStackTrace();
			} catch (NullPointerException e) {
				result = 7;
				e.toString();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
				result = 2;
			} finally {
				if (close) {
					try {
						connection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Cleared so that the next send opens a fresh connection.
					connection = null;
				}
			}
			// Called after finally, so a connection opened here is already closed when the
			// listener runs.
			listener.onResult(result);
		} else if (task == 2) {
			// Пришло входящее сообщение
			try {
			    // Check for available packets
				final Message m = connection.receive();
				if (m instanceof TextMessage) {
					final TextMessage m2 = (TextMessage)m;
					m2.getAddress();
					m2.getPayloadText();
				} else {	
					m.getAddress();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void send(final String phoneNumber, final int mode, final String text) {
		this.phoneNumber = phoneNumber;
		this.text = text;
		this.port = -1;
		final String addn = this.phoneNumber;
		final int port = this.port;
		String url = "sms://" + addn;
		if (port != -1) {
			url += ":" + String.valueOf(port);
		}
		address = url;
		task = 1;
		new Thread(this).start();
	}

	/**
	 * Replaces any stored connection, so a later send reuses it instead of opening its own.
	 */
	public final void notifyIncomingMessage(final MessageConnection conn) {
        connection = conn;
        task = 2;
        new Thread(this).start();
	}

    /**
	 * Слушатель, который обработает результат отсылки сообщения
	 */
	public final void setListener(final SmsResultListener listener) {
		this.listener = listener;
	}
}
