package Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Bean.ResultBean;

import config.UserSettings;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SendMessageToolTest {

	private static void assertRefused(String code, ResultBean r) {
		assertTrue(r.isHaveError());
		assertEquals(code, r.getResultCode());
		assertEquals("", r.getMessageid());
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
		assertRefused("150", SendMessageTool.sendMessage("body", "temp-test", true, "k"));
	}
}
