package job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Common.TestSupport;

import Queue.SendMessageTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class MonitorQueueWorkTest {

	/** Test settings: alarm_activemessage=2. */
	@Test
	public void alarmsOnlyForQueuesAboveTheLimit() throws Exception {
		TestSupport.startService();
		for (int i = 0; i < 3; i++) {
			SendMessageTool.sendMessage("m" + i, "temp-test", false, "k");
		}
		for (int i = 0; i < 2; i++) {
			SendMessageTool.sendMessage("m" + i, "temp-test2", false, "k");
		}
		final List<String> alarms = new ArrayList<String>();
		Logger.getLogger(MonitorQueueWork.class.getName()).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.ERROR) {
					alarms.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		new MonitorQueueWork().run();
		assertEquals(1, alarms.size());
		assertTrue(alarms.get(0).contains("temp-test未消费消息数3"));
	}
}
