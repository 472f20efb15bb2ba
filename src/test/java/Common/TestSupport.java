package Common;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.common.utils.ServiceSettings;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.MnsServer;

/**
 * Test helpers: the MNS stand-in on a free port, polling, and removing work folders.
 */
public class TestSupport {

	/** Starts the stand-in with the test queues and points the SDK at it, before the client is built. */
	public static MnsServer startService() throws IOException {
		MnsServer server = new MnsServer(0, "temp-test", "temp-test2");
		ServiceSettings.setMNSAccountEndpoint("http://127.0.0.1:" + server.port());
		ServiceSettings.setMNSAccessKeyId("test");
		ServiceSettings.setMNSAccessKeySecret("test");
		return server;
	}

	public static CloudQueue queue(String name) {
		return ClientFactory.getInstance().getClient().getQueueRef(name);
	}

	/** Polls the condition for up to 10 s and returns its last answer. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
