/*
 * Holds the program's settings in one static Properties table, which the static initializer fills
 * from mns_user.properties. It first tries to open it as a file on disk at the classpath
 * resource's location, and otherwise reads it as a stream from the classpath. Each getter returns
 * the raw string for one key, or null when the key is absent, and leaves parsing and defaults to
 * callers such as JobControl. load(String) can later merge values from another file into the same
 * table, with that file's keys overriding earlier ones.
 */
package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UserSettings {
	/**
	 * Shared by every getter; it stays empty if neither way of loading finds a file, so every
	 * getter then returns null.
	 */
	private static Properties properties = new java.util.Properties();
	private static Logger loger = Logger.getLogger(UserSettings.class.getName());
	
	static {
		// Runs after properties and loger are initialized because their declarations come first in
		// the text; moving this block above them would make load() work on null fields.
		load();
	}
	
	//重发文件目录
	public static String getResendDir(){
		return properties.getProperty("resend.dir");
	}
	
	//默认队列名称
	public static String getDefaultQueueName(){
		return properties.getProperty("default.queue.name");
	}
	
	//队列消费线程数
	public static String getOneQueueThreadNum(){
		// One thread count shared by all queues; JobControl falls back to 1 when it is missing or
		// not an integer.
		return properties.getProperty("one_queu_consume_thread_num");
	}
	
	
	
	//队列消费类配置
	public static String getQueueConsumeClass(String queue){
		// The key is the prefix plus the queue name, e.g. queue orders reads queuename_orders,
		// whose value is a class name loaded by reflection.
		return properties.getProperty("queuename_"+queue);
	}
	
	//消费队列列表
	public static String getConsumeQueueList(){
		// Comma-separated queue names, split without trimming, so entries must not carry spaces.
		return properties.getProperty("consume_list");
	}
	
	
	//是否启动补发程序
	public static String getResendIsNeedTimer(){
		return properties.getProperty("resend_needtimer");
	}
	
	//补发程序轮询时间间隔
	public static String getResendLooptime(){
		// JobControl reads this as minutes.
		return properties.getProperty("resend_looptime");
	}
	
	//补发处理程序
	public static String getResendProcessor(){
		return properties.getProperty("resend_processor");
	}
	
	 //监控未消费消息数
	public static String getAlarmMessageNum(){
		return properties.getProperty("alarm_activemessage");
	}
	
	//是否开启队列监控
	public static String getIsOpenMonitorQueue(){
		return properties.getProperty("monitor_queue");
	}
	
	//队列监控轮询时间
	public static String getMonitorQueueLoopTime(){
		return properties.getProperty("alarm_looptime");
	}
	
	
	public static String getOrderByDir(){
		return properties.getProperty("orderby_workdir");
	}
	
	
	public static String getOrderNeedtimer(){
		return properties.getProperty("orderby_needtimer");
	}
	
	
	public static String getOrderIsOpen(){
		return properties.getProperty("orderby_open");
	}
	
	public static String getOrderPool(){
		return properties.getProperty("orderby_pool");
	}
	
	public static String getOrderLoopTime(){
		// JobControl reads this as seconds, unlike the minute-based resend and monitor intervals.
		return properties.getProperty("orderby_looptime");
	}
	
	public static String getOrderProcessTimeOut(){
		return properties.getProperty("orderby_processtimeout");
	}
	
	
	
	/**
	 * Load the properties file from the classpath.
	 */
	public static void load() {
		InputStream is = null;
		String temp_confFilePath = "";
		try {
			try {
				// getResource returns null when the file is not on the classpath, which makes this
				// line throw. Inside a jar the URL's path is not a plain file, so the
				// FileInputStream below fails. Both cases fall through to the second way.
				File config = new File(UserSettings.class.getResource("/mns_user.properties").getFile());//第一种方式读jar包外的config文件
				temp_confFilePath = config.getAbsolutePath();
				is = new FileInputStream(config);
				System.out.println("MNS:第一种方式读取配置文件成功");
			} catch (Exception e) {
				loger.info("第一种方式读取目录配置文件异常：" + e.getMessage());
			}
			
			try {
				//第二种是读取jar包内的config文件
				if (is == null) {
					is = UserSettings.class .getResourceAsStream("/mns_user.properties");//在jar包中只能用这种方式读取文件
					System.out.println("MNS:第二种方式读取配置文件成功");
				}
			} catch (Exception e) {
				loger.info("第二种方式读取jar配置文件异常：" + e.getMessage());
			}
			
			// If both steps failed, is is still null here and the file counts as missing.
			if (is == null) {
				throw new FileNotFoundException("mns_user.properties");
			}
			// Properties.load adds to the table without clearing it, so a value changes only when
			// the file holds the same key.
			properties.load(is);
		} catch (FileNotFoundException e) {
			// temp_confFilePath is still empty here if the first way failed before the path was
			// taken.
			loger.warn("The settings file '" + temp_confFilePath + "' does not exist.");
		} catch (IOException e) {
			loger.warn("Failed to load the settings from the file: " + temp_confFilePath );
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Load the properties file from an external file.
	 */
	public static void load(String configFile) {
		InputStream is = null;
		try {
			is = new FileInputStream(configFile);
			// Same merge as the classpath load: keys in this file override, the others keep their
			// values, and a missing file leaves the table as it was.
			properties.load(is);
		} catch (FileNotFoundException e) {
			loger.warn("The settings file '" + configFile + "' does not exist.");
		} catch (IOException e) {
			loger.warn("Failed to load the settings from the file: " + configFile);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Touching the class runs the static load, so this prints the configured thread count or null.
	 */
	public static void main(String[] args) {
		System.out.println(UserSettings.getOneQueueThreadNum());
	}
}
