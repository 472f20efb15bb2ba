/*
 * Holds one parked message file with its sort timestamp and queue name. ComparatorMessage sorts
 * lists of these by timestamp.
 */
package Bean;

import java.io.File;

public class ConsumeMessageBean {
	private Long timestamp;
	private File file;
	private String queue;
	
	/**
	 * The timestamp comes first here, which is not the field order.
	 */
	public ConsumeMessageBean(Long orderby,File cur_file,String cur_queue){
		this.file = cur_file;
		this.timestamp = orderby;
		this.queue = cur_queue;
	}
	
	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	/**
	 * Takes a primitive long, which is boxed into the Long field, so null cannot be set through
	 * this method.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
