/*
 * Base for resend Timer tasks; holds the directory JobControl assigns before scheduling.
 */
package job;

import java.util.TimerTask;

public abstract class ReSendWork extends TimerTask {
	 String dataDir = "";

	public String getDataDir() {
		return dataDir;
	}
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

}
