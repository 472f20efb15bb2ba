package Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Bean.ResultBean;

import Common.TestSupport;
import Common.WriteBakMessage;

import com.aliyun.mns.model.Message;

import config.UserSettings;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class SendMessageToolTest {

	@BeforeClass
	public static void startService() throws Exception {
		TestSupport.startService();
	}

	private static void assertRefused(String code, ResultBean r) {
		assertTrue(r.isHaveError());
		assertEquals(code, r.getResultCode());
		assertEquals("", r.getMessageid());
	}

	private static void assertSent(ResultBean r) {
		assertFalse(r.isHaveError());
		assertEquals("200", r.getResultCode());
		assertFalse(r.getMessageid().isEmpty());
	}

	@Test
	public void sendsToTheDefaultOrANamedQueueWithDelayAndPriority() throws Exception {
		ResultBean r = SendMessageTool.sendMessage("hello", false, "k");
		assertSent(r);
		Message got = TestSupport.queue("temp-test").popMessage(1);
		assertEquals(r.getMessageid(), got.getMessageId());
		assertEquals("hello", got.getMessageBodyAsString());

		r = SendMessageTool.sendMessage("later", "temp-test2", false, "k", 1, 1);
		assertSent(r);
		assertNull(TestSupport.queue("temp-test2").popMessage());
		got = TestSupport.queue("temp-test2").popMessage(3);
		assertEquals("later", got.getMessageBodyAsString());
		assertEquals(1, got.getPriority().intValue());
	}

	@Test
	public void sendsAnOrderedBodyAfterItsKey() throws Exception {
		long before = System.currentTimeMillis();
		assertSent(SendMessageTool.sendMessageOfOrder("body", "temp-test", false, "k", 0));
		String[] sent = TestSupport.queue("temp-test").popMessage(1).getMessageBodyAsString().split("<mns_sort>");
		assertEquals("body", sent[1]);
		assertTrue(Long.parseLong(sent[0]) >= before);
	}

	@Test
	public void keepsAFailedSendForResend() throws Exception {
		File dir = new File(UserSettings.getResendDir(), "queue_nosuch");
		TestSupport.delete(dir);
		ResultBean r = SendMessageTool.sendMessage("kept", "nosuch", true, "k1");
		assertTrue(r.isHaveError());
		assertEquals("140", r.getResultCode());
		File[] kept = dir.listFiles();
		assertEquals(1, kept.length);
		assertTrue(kept[0].getName().matches("k1=nosuch=\\d{17}"));
		assertEquals("kept", WriteBakMessage.getString(kept[0]));
	}

	@Test
	public void refusesBadSendsBeforeAnyNetworkCall() throws Exception {
		assertRefused("100", SendMessageTool.sendMessage(" ", "temp-test", false, "k"));
		assertRefused("120", SendMessageTool.sendMessage("body", "", false, "k"));
		assertRefused("190", SendMessageTool.sendMessage("body", "temp-test", false, "k", 0, 9));
		File noResendDir = File.createTempFile("mns_user", ".properties");
		noResendDir.deleteOnExit();
		FileWriter w = new FileWriter(noResendDir);
		w.write("resend.dir=\n");
		w.close();
		UserSettings.load(noResendDir.getPath());
		try {
			assertRefused("150", SendMessageTool.sendMessage("body", "temp-test", true, "k"));
		} finally {
			UserSettings.load();
		}
	}
}
