package job;

import Common.ClientFactory;

import config.UserSettings;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Timer task that reads the active message count of every queue in consume_list and logs an
 * alarm when it is above alarm_activemessage.
 */
public class MonitorQueueWork extends TimerTask {
	private static Logger loger = Logger.getLogger(MonitorQueueWork.class.getName());

	@Override
	public void run() {
		loger.info("队列监控启动");
		String queues = UserSettings.getConsumeQueueList();
		if(queues == null){
			return;
		}
		long alarm = 1000;
		try {
			alarm = Long.parseLong(UserSettings.getAlarmMessageNum());
		} catch (Exception e) {
			loger.info("队列监控告警数配置无效，默认使用1000");
		}
		String [] queue = queues.split(",");
		for(int i=0;i<queue.length;i++){
			String queuename = queue[i];
			try {
				long active = ClientFactory.getInstance().getClient().getQueueRef(queuename).getAttributes().getActiveMessages();
				if(active > alarm){
					loger.error("队列告警:" + queuename + "未消费消息数" + active + ",超过" + alarm);
				}else{
					loger.info(queuename + "未消费消息数:" + active);
				}
			} catch (Exception e) {
				loger.error(queuename + "队列监控异常:" + e);
			}
		}
	}
}
