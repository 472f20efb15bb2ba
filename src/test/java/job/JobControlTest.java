package job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.ClientFactory;
import Common.TestSupport;

import Queue.SendMessageTool;

import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.QueueMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JobControlTest {

	private static List<Thread> threadsRunning(String classPrefix) {
		List<Thread> found = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith(classPrefix)) {
					found.add(e.getKey());
					break;
				}
			}
		}
		return found;
	}

	@Test
	public void shunDownEndsTheWorkersThenClosesTheClient() throws Exception {
		TestSupport.startService();
		final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		SendMessageTool.sendMessage("before stop", "temp-test", false, "k");
		int otherTimers = threadsRunning("java.util.TimerThread").size();
		JobControl.startJob();
		assertTrue(TestSupport.await(() -> {
			QueueMeta meta = TestSupport.queue("temp-test").getAttributes();
			return meta.getActiveMessages() + meta.getInactiveMessages() == 0;
		}));
		List<Thread> workers = threadsRunning("Queue.ConsumerOfLongPolling");
		// the resend, monitor and ordering timers
		assertEquals(otherTimers + 3, threadsRunning("java.util.TimerThread").size());
		// 2 queues, each with a runner and one worker (test settings)
		assertEquals(4, workers.size());
		MNSClient client = ClientFactory.getInstance().getClient();
		JobControl.shunDown();
		for (Thread worker : workers) {
			assertFalse(worker.isAlive());
		}
		assertFalse(client.isOpen());
		assertTrue(TestSupport.await(() -> threadsRunning("java.util.TimerThread").size() == otherTimers));
		assertEquals(Collections.emptyList(), uncaught);
	}
}
