/*
 * Sample handler that prints each body and always returns true.
 */
package Queue;

public class BusinessProcessMessageExample  implements MessageHandler{
	@Override
	public boolean processMessage(String message) {
		System.out.println("demo_user 消费消息"+message);
		return true;
	}
}
