package Queue;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;

import org.apache.log4j.Logger;

/**
 * Long-polls one queue for a worker until a message comes or canrun turns false.
 */
public class MessageReceiver {
	private static Logger loger = Logger.getLogger(MessageReceiver.class.getName());
	/**
	 * Kept short so that workers see stop() well within the 2 s JobControl.shunDown() allows
	 * before closing the client.
	 */
	private static final int WAIT_SECONDS = 1;
	private static final long RETRY_PAUSE = 1000L;
	public volatile static boolean canrun = true;
	private int workerId;
	private MNSClient client = null;
	private String queueName = "";

	public MessageReceiver(int workerId, MNSClient client, String queueName) {
		this.workerId = workerId;
		this.client = client;
		this.queueName = queueName;
	}

	/**
	 * Returns the next message, or null once canrun is false.
	 */
	public Message receiveMessage() {
		CloudQueue queue = client.getQueueRef(queueName);
		while (canrun) {
			try {
				Message message = queue.popMessage(WAIT_SECONDS);
				if (message != null) {
					return message;
				}
			} catch (Exception e) {
				if (!canrun) {
					break;
				}
				loger.error("Thread" + workerId + " " + queueName + "接收消息异常:" + e);
				try {
					Thread.sleep(RETRY_PAUSE);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		return null;
	}
}
