package Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class OrderByToolTest {
	private static final File WORKDIR = new File("target/test-data/orderby");

	/** Removes the parked files before OrderByTool counts them at class load. */
	@BeforeClass
	public static void emptyWorkdir() {
		TestSupport.delete(WORKDIR);
	}

	@Test
	public void routesBodiesByTheirOrderKey() throws Exception {
		HashMap<String, String> r = OrderByTool.putMessageToOrderCache("temp-test", "plain", "m1");
		assertEquals("1", r.get("code"));
		assertEquals("plain", r.get("con"));

		r = OrderByTool.putMessageToOrderCache("temp-test", "5<mns_sort>body", "m2");
		assertEquals("2", r.get("code"));
		assertEquals("", r.get("con"));
		assertEquals("body", WriteBakMessage.getString(new File(WORKDIR, "temp-test/5=temp-test=m2")));

		// A queue with no folder at start is counted from its first parked message.
		assertEquals("2", OrderByTool.putMessageToOrderCache("blw", "1<mns_sort>x", "m6").get("code"));

		r = OrderByTool.putMessageToOrderCache("temp-test", "5<mns_sort>a<mns_sort>b", "m3");
		assertEquals("3", r.get("code"));
		assertEquals("5<mns_sort>a<mns_sort>b", r.get("con"));

		// A key that would leave the queue folder is not parked: the body goes on unordered.
		r = OrderByTool.putMessageToOrderCache("temp-test", "../../x<mns_sort>body", "m4");
		assertEquals("3", r.get("code"));
		assertEquals("body", r.get("con"));
		assertFalse(new File("target/x=temp-test=m4").exists());
	}

	@Test
	public void orderingTurnedOffPassesTheBodyWithoutItsKey() throws Exception {
		Field needOrder = OrderByTool.class.getDeclaredField("need_order");
		needOrder.setAccessible(true);
		needOrder.set(null, false);
		try {
			HashMap<String, String> r = OrderByTool.putMessageToOrderCache("temp-test", "5<mns_sort>body", "m5");
			assertEquals("1", r.get("code"));
			assertEquals("body", r.get("con"));
		} finally {
			needOrder.set(null, true);
		}
	}

	/** Test settings: orderby_pool=3, orderby_processtimeout=2. */
	@Test
	public void canConsumeOnceThePoolFillsOrTheQueueIsQuiet() throws Exception {
		for (int i = 1; i <= 3; i++) {
			assertFalse(OrderByTool.canConsume("temp-test2"));
			assertEquals("2", OrderByTool.putMessageToOrderCache("temp-test2", i + "<mns_sort>b", "id" + i).get("code"));
		}
		assertTrue(OrderByTool.canConsume("temp-test2"));
		OrderByTool.updateOrderPoolOfConsume("temp-test2", 3);
		assertFalse(OrderByTool.canConsume("temp-test2"));
		Thread.sleep(2100);
		assertTrue(OrderByTool.canConsume("temp-test2"));
	}
}
