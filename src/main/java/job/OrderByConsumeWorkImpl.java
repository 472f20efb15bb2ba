/*
 * Timer task that, on each tick, scans the orderby_workdir directory. For each subdirectory that
 * OrderByTool.canConsume accepts, it feeds the saved message files, sorted, to the handler
 * registered for each file's queue. A file is deleted only after its handler returns true, so
 * failed files stay for the next tick. The number of successes is reported back through
 * OrderByTool.updateOrderPoolOfConsume.
 */
package job;

import Bean.ConsumeMessageBean;

import Common.ComparatorMessage;
import Common.OrderByTool;
import Common.WriteBakMessage;

import Queue.MessageHandler;

import config.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import shaded.org.apache.commons.lang3.StringUtils;

public class OrderByConsumeWorkImpl extends TimerTask {
	private static Logger loger = Logger.getLogger(OrderByConsumeWorkImpl.class.getName());
	/**
	 * JobControl replaces this before scheduling with a map from queue name to handler.
	 */
	private HashMap<String, MessageHandler> consume_class = new HashMap<String, MessageHandler>();
	
	
	

	public HashMap<String, MessageHandler> getConsume_class() {
		return consume_class;
	}

	public void setConsume_class(HashMap<String, MessageHandler> consume_class) {
		this.consume_class = consume_class;
	}

	@Override
	public void run() {
		loger.info("排序消费启动");
		String dataDir = UserSettings.getOrderByDir();
		File dir = new File(dataDir);
		if(!(dir.exists() && dir.isDirectory())){
			return;
		}
		File[] dirs = dir.listFiles();
		//遍历目录
		for(int i=0;i<dirs.length;i++){
			if(dirs[i].exists() && dirs[i].isDirectory()){
				String dirName = dirs[i].getName();
				boolean can_process = OrderByTool.canConsume(dirName);
				if(!StringUtils.isBlank(dirName) && can_process){
					ConsumeMessage(dirs[i],dirName);
				}
			}
			
		}
	}
	
	private void ConsumeMessage(File dir,String key){
		File[] files = dir.listFiles();
		loger.info("排序消费文件个数:" + files.length);
		
		String orderBy_key = "";
		String queue = "";
		
		List<ConsumeMessageBean> file_list = new ArrayList<ConsumeMessageBean>();
		for(int i=0;i<files.length;i++){
			File temp = files[i];
			String fileName = temp.getName();
			// A name must split into exactly three parts on '='. For example, 12=orders=abc gives
			// order 12 and queue orders, while 12=orders= loses its trailing empty part in split
			// and is skipped.
			if(fileName.split("=").length != 3){
				//非消息文件
				continue;
			}
			orderBy_key = fileName.split("=")[0];
			String queuename = fileName.split("=")[1];
			long order;
			try {
				order = Long.parseLong(orderBy_key);
			} catch (NumberFormatException e) {
				//非消息文件
				continue;
			}
			// Holds the queue of the last file parsed, in listing order; only this queue is passed
			// to the pool update below.
			queue = queuename;
			ConsumeMessageBean t = new ConsumeMessageBean(order,temp,queuename);
			file_list.add(t);
		}
		
		//单个目录文件总的消费成功个数
		int consume_success_num = 0;
		
		//排序消费
		if(file_list.size()>0){
			ComparatorMessage compare = new ComparatorMessage();
			Collections.sort(file_list, compare);
			// A failing file does not stop the rest; they are still handed over in sorted order.
			for(int i=0;i<file_list.size();i++){
				ConsumeMessageBean t = file_list.get(i);
				File temp = t.getFile();
				String cur_queuename = t.getQueue();
				try {
					String data_xml = WriteBakMessage.getString(temp);
					// A queue with no handler in the map gives null here, so the call throws
					// NullPointerException; the catch below logs it and keeps the file.
					boolean consume_result = consume_class.get(cur_queuename).processMessage(data_xml);
					if(consume_result){
						temp.delete();
						consume_success_num++;
					}else{
						loger.info("排序消费失败,请检查业务日志");
					}
					
				} catch (Exception e) {
					loger.error(temp.getName() + "排序消费异常:" + e);
				}
				
			}
		}
		
		if(consume_success_num >0){
			//成功后更新pool池数据
			OrderByTool.updateOrderPoolOfConsume(queue,consume_success_num);
		}
		
		loger.info("排序消费核减:" + consume_success_num);
	}

}
