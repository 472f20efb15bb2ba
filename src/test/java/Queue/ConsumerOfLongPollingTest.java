package Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Common.TestSupport;

import com.aliyun.mns.model.QueueMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConsumerOfLongPollingTest {

	@Test
	public void deletesWhatTheHandlerTookAndLeavesTheRestForRedelivery() throws Exception {
		TestSupport.startService();
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		MessageHandler handler = body -> {
			seen.add(body);
			if ("boom".equals(body)) {
				throw new IllegalStateException(body);
			}
			return "ok".equals(body);
		};
		for (String body : new String[] { "ok", "no", "boom" }) {
			SendMessageTool.sendMessage(body, "temp-test", false, "k");
		}
		Thread consumer = new Thread(new ConsumerOfLongPolling("temp-test", 2, handler));
		consumer.start();
		assertTrue(TestSupport.await(() -> {
			QueueMeta meta = TestSupport.queue("temp-test").getAttributes();
			return seen.size() == 3 && meta.getActiveMessages() == 0 && meta.getInactiveMessages() == 2;
		}));
		ConsumerOfLongPolling.stop();
		consumer.join(5000);
		assertEquals(3, seen.size());
	}
}
