package job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.OrderByTool;
import Common.TestSupport;

import Queue.ConsumerOfLongPolling;
import Queue.MessageHandler;
import Queue.SendMessageTool;

import com.aliyun.mns.model.QueueMeta;

import config.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class OrderByConsumeWorkImplTest {

	@Test
	public void replaysParkedMessagesInKeyOrderAndKeepsFailures() throws Exception {
		TestSupport.delete(new File(UserSettings.getOrderByDir()));
		TestSupport.startService();
		final List<String> direct = Collections.synchronizedList(new ArrayList<String>());
		Thread consumer = new Thread(new ConsumerOfLongPolling("temp-test", 1, body -> direct.add(body)));
		consumer.start();
		for (String body : new String[] { "30<mns_sort>c", "10<mns_sort>a", "20<mns_sort>b" }) {
			SendMessageTool.sendMessage(body, "temp-test", false, "k");
		}
		final File parked = new File(UserSettings.getOrderByDir(), "temp-test");
		assertTrue(TestSupport.await(() -> {
			QueueMeta meta = TestSupport.queue("temp-test").getAttributes();
			return parked.list().length == 3 && meta.getActiveMessages() + meta.getInactiveMessages() == 0;
		}));
		ConsumerOfLongPolling.stop();
		assertEquals(Collections.emptyList(), direct);

		final List<String> replayed = new ArrayList<String>();
		HashMap<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
		handlers.put("temp-test", body -> replayed.add(body) && !"b".equals(body));
		OrderByConsumeWorkImpl task = new OrderByConsumeWorkImpl();
		task.setConsume_class(handlers);
		// A file whose key is not a number is skipped; the timer task must not end on it.
		assertTrue(new File(parked, "x=temp-test=bad").createNewFile());
		task.run();
		assertEquals(Arrays.asList("a", "b", "c"), replayed);
		String[] left = parked.list();
		Arrays.sort(left);
		assertEquals(2, left.length);
		assertTrue(left[0].startsWith("20=temp-test="));
		// Two of three consumed: the count is below orderby_pool (3) again and the queue just changed.
		assertFalse(OrderByTool.canConsume("temp-test"));
	}
}
