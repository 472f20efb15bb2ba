package job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Common.TestSupport;
import Common.WriteBakMessage;

import config.UserSettings;

import java.io.File;

import org.junit.Test;

public class ReSendWorkImplTest {

	@Test
	public void resendsKeptFilesAndKeepsThoseThatFail() throws Exception {
		TestSupport.startService();
		File dir = new File(UserSettings.getResendDir());
		TestSupport.delete(dir);
		WriteBakMessage.createFile("again".getBytes(), dir + "/queue_temp-test", "k=temp-test=20261212000000000");
		WriteBakMessage.createFile("lost".getBytes(), dir + "/queue_nosuch", "k=nosuch=20261212000000000");
		ReSendWorkImpl task = new ReSendWorkImpl();
		task.setDataDir(UserSettings.getResendDir());
		task.run();
		assertEquals("again", TestSupport.queue("temp-test").popMessage(1).getMessageBodyAsString());
		assertFalse(new File(dir, "queue_temp-test/k=temp-test=20261212000000000").exists());
		assertTrue(new File(dir, "queue_nosuch/k=nosuch=20261212000000000").exists());
	}
}
