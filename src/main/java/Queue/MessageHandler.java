/*
 * Consumer callback; returning true makes ConsumerOfLongPolling delete the message.
 */
package Queue;

public interface MessageHandler {
	public boolean processMessage(String body_msg);
}
