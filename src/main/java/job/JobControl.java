/*
 * Starts background work from UserSettings: one long-polling consumer thread per configured queue,
 * plus up to three Timer jobs that resend saved messages, monitor queues and consume in order,
 * each enabled by its own settings. Every Timer created goes into the shared timers list, so
 * shunDown can cancel them before it stops the consumers and closes the shared client. Handlers
 * and the resend processor are built by reflection from class names in the settings, so those
 * classes need public no-argument constructors.
 */
package job;

import Common.ClientFactory;

import Queue.ConsumerOfLongPolling;
import Queue.MessageHandler;

import config.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

import shaded.org.apache.commons.lang3.StringUtils;

public class JobControl {
	private static Logger loger = Logger.getLogger(JobControl.class.getName());
	/**
	 * Plain ArrayList without synchronization; the start methods add to it, and shunDown cancels
	 * and clears it.
	 */
	private static List<Timer> timers = new ArrayList<Timer>();
	
	public static void startJob(){
		//启动消费程序
		startConsume();
		
		//启动补发程序
		startReProduce();
		
		//启动队列监控程序
		startMonitor();
		
		//启动排序消费程序
		startOrderBy();
	}
	
	/**
	 * Each queue gets its own handler instance and a thread running ConsumerOfLongPolling with the
	 * same thread count. The try wraps the whole loop, so a missing or wrong class for one queue
	 * stops the queues after it from starting, while those already started keep running.
	 */
	public static void startConsume(){
		try {
			String queues = UserSettings.getConsumeQueueList();
			if(queues == null){
				return;
			}
			String [] queue = queues.split(",");
			for(int i=0;i<queue.length;i++){
				String queuename = queue[i];
				MessageHandler busiClass= (MessageHandler) Class.forName(UserSettings.getQueueConsumeClass(queuename)).newInstance();
				int consume_threads = 1;
				try {
					// Integer.parseInt(null) throws NumberFormatException, so a missing key also
					// ends in the default of 1.
					consume_threads = Integer.parseInt(UserSettings.getOneQueueThreadNum());
				} catch (Exception e) {
					loger.error(queuename + "未配置队列消费的线程数，默认使用1个线程");
				}
				Thread t = new Thread(new ConsumerOfLongPolling(queuename,consume_threads,busiClass));
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			loger.error("启动消费器出现异常:" + e);
			 
		}
	}
	
	public static void startReProduce(){
		String needtimer = UserSettings.getResendIsNeedTimer();
		String looptime = UserSettings.getResendLooptime();
		String processor = UserSettings.getResendProcessor();
		String dataDir = UserSettings.getResendDir();
		int loop = 10;
		if("true".equals(needtimer) && !StringUtils.isBlank(processor) && !StringUtils.isBlank(dataDir)){
			try {
				loop = Integer.parseInt(looptime);
			} catch (Exception e) {
				loger.info("补发程序轮询时间间隔配置无效，默认使用10分钟一次补发");
			}
			
			try {
				ReSendWork proctask = (ReSendWork) Class.forName(processor).newInstance();
				proctask.setDataDir(dataDir);
				Timer timer = new Timer();
				timers.add(timer);
				// The first run comes after 20 s, then one every loop minutes: the default 10
				// gives 10*60*1000 = 600000 ms. A loop of 0 or less gives an invalid period, so
				// schedule throws IllegalArgumentException and the catch below logs it; by then
				// the timer is already in the list.
				timer.schedule(proctask, 20 * 1000L, loop*60L*1000L);
			} catch (Exception e) {
				loger.info("启动定时补发应用失败:" + e);
			}
			
		}else{
			loger.error("未能启动定时补发应用,参数配置不全");
		}
	}
	
	public static void startMonitor(){
		String needtimer = UserSettings.getIsOpenMonitorQueue();
		String looptime = UserSettings.getMonitorQueueLoopTime();
		int loop = 30;
		if("true".equals(needtimer)){
			try {
				loop = Integer.parseInt(looptime);
			} catch (Exception e) {
				loger.info("队列监控轮询时间间隔配置无效，默认使用30分钟监控一次");
			}
			try {
				MonitorQueueWork monitortask = new MonitorQueueWork();
				Timer timer = new Timer();
				timers.add(timer);
				// Same 20 s delay; the default of 30 minutes gives 1800000 ms.
				timer.schedule(monitortask, 20 * 1000L, loop*60L*1000L);
			} catch (Exception e) {
				loger.info("启动队列监控失败:" + e);
			}
			
		}else{
			loger.error("无需启动队列监控");
		}
	}
	
	
	public static void startOrderBy(){
		String needtimer = UserSettings.getOrderNeedtimer();
		String looptime = UserSettings.getOrderLoopTime();
		String dataDir = UserSettings.getOrderByDir();
		int loop = 20;
		if("true".equals(needtimer) && !StringUtils.isBlank(dataDir)){
			try {
				loop = Integer.parseInt(looptime);
			} catch (Exception e) {
				loger.info("排序消费程序轮询时间间隔配置无效，默认使用20秒检查");
			}
			
			try {
				String queues = UserSettings.getConsumeQueueList();
				// Fresh handler instances, separate from those the consumer threads use, keyed by
				// queue name so each message file's queue can find its handler.
				HashMap<String, MessageHandler> consume_class = new HashMap<String, MessageHandler>();
				if(queues != null){
					String [] queue = queues.split(",");
					for(int i=0;i<queue.length;i++){
						String queuename = queue[i];
						MessageHandler busiClass= (MessageHandler) Class.forName(UserSettings.getQueueConsumeClass(queuename)).newInstance();
						consume_class.put(queuename, busiClass);
					}
				}
				OrderByConsumeWorkImpl proctask = new OrderByConsumeWorkImpl();
				proctask.setConsume_class(consume_class);
				Timer timer = new Timer();
				timers.add(timer);
				// The period is in seconds here: the default 20 gives 20000 ms.
				timer.schedule(proctask, 20 * 1000L, loop*1000L);
			} catch (Exception e) {
				loger.info("启动排序消费应用失败:" + e);
			}
			
		}else{
			loger.error("启动排序消费应用,参数配置不全");
		}
	}
	
	/**
	 * Cancels the timers and stops the consumers, then allows 2 s for in-flight messages before
	 * the shared client is closed.
	 */
	public static void shunDown(){
		for(Timer timer : timers){
			timer.cancel();
		}
		timers.clear();
		ConsumerOfLongPolling.stop();
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientFactory.getInstance().getClient().close();
	}
	
	
	/**
	 * Timer threads and consumer threads are not daemon threads, so the JVM keeps running after
	 * this 10 s sleep returns until shunDown or an exit.
	 */
	public static void main(String[] args) {
		JobControl.startJob();
		try {
			Thread.sleep(10000);
		} catch (Exception e) {
		}
	}
	

}
