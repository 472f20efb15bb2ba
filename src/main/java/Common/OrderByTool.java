/*
 * Parks ordered messages as files so they can be consumed later in key order. A body
 * "key<mns_sort>payload" is split; when ordering is on, the payload is written to a per-queue
 * folder as key=queue=messageid. A shared map counts the parked files and stamps the last change
 * for each queue. canConsume releases a queue once its count reaches the pool size or it has been
 * idle past the timeout. Consumers report drained files through updateOrderPoolOfConsume. The
 * static block reads settings, creates the queue folders and seeds the map from disk.
 */
package Common;

import config.UserSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class OrderByTool {
	private static Logger loger = Logger.getLogger(OrderByTool.class.getName());
	
	/**
	 * Keys are file_num or latest_time plus the queue name, e.g. "num_blw"; both are set for a
	 * queue whose folder exists at start or once its first message is parked. Count or time
	 * lookups before that unbox and would throw on a missing key.
	 */
	private static HashMap<String,Long> orderbyCache = new HashMap<String,Long>();
	public final static String file_num = "num_";
	public final static String latest_time = "time_";
	public final static String split_key = "<mns_sort>";
	
	
	/**
	 * These defaults are overwritten by the static block.
	 */
	private static String orderBy_dir = "";
	private static int pool = 1000;
	/**
	 * Given in seconds; canConsume multiplies it by 1000.
	 */
	private static int timeout = 30;
	private static boolean need_order = false;
	
	

	static{
		orderBy_dir = UserSettings.getOrderByDir();
		// parseInt throws on a missing or non-numeric setting, which makes class initialisation
		// fail.
		pool = Integer.parseInt(UserSettings.getOrderPool());
		timeout = Integer.parseInt(UserSettings.getOrderProcessTimeOut());
		
		String param_needOrder = UserSettings.getOrderIsOpen();
		// Only a case-insensitive "true" enables ordering; any other value or null leaves it off.
		if(param_needOrder!=null&&"true".equals(param_needOrder.toLowerCase())){
			need_order = true;
			loger.info("打开排序============");
		}else{
			loger.info("关闭排序============");
		}
		
		
		String queues = UserSettings.getConsumeQueueList();
		if(queues!=null){
			// Names are not trimmed, so "a, b" creates a folder named " b".
			String[] queue = queues.split(",");
			for(int i=0;i<queue.length;i++){
				String queuename = queue[i];
				
				File temp = new File(orderBy_dir+File.separator+queuename);
				if(!temp.exists()){
					temp.mkdirs();
				}
			}
		}
		
		//创建orderbycache
		File file = new File(orderBy_dir);
		// Every subfolder counts as a queue. Its time is set to now, so after a restart the idle
		// timeout starts again.
		if(file.exists()){
			File[] files = file.listFiles();
			for(int i=0;i< files.length;i++){
				//获取队列的目录
				if(files[i].isDirectory()){
					//获取队列的名称
					String queue_name = files[i].getName();
					List<String> temp_file_list = WriteBakMessage.getFileList(files[i].getAbsolutePath());
					orderbyCache.put(file_num+queue_name, (long)temp_file_list.size());
					orderbyCache.put(latest_time+queue_name, System.currentTimeMillis());
				}
			}
		}
	}
	

	private OrderByTool(){}
	
	/**
	 * The result has "con", the body to deliver now, and "code". Code "1" means deliver as is, "2"
	 * means parked with nothing to deliver, and "3" means not parked after all. Example: queue
	 * "blw", id "m1", content "42<mns_sort>hello" writes "hello" to file "42=blw=m1" and returns
	 * code 2.
	 */
	public static HashMap<String,String> putMessageToOrderCache(String queue,String content,String messageid){
		HashMap<String,String> re_map = new HashMap<String,String>();
		try{
			if(need_order){
				//消息正常或需要堵塞
				if(content!=null&&content.contains(split_key)){
					//有序队列
					String[] temp = content.split(split_key);
					// Needs exactly two parts. split drops trailing empty strings, so
					// "key<mns_sort>" yields one part and is rejected; a second marker yields
					// three.
					if(temp!=null&&temp.length==2){
						//符合排序规范
						//存入缓存目录
						String target_dir = orderBy_dir + File.separator+queue;
						
						String valid_content = temp[1];
						String order_key = temp[0];
						//需要转化的文件名称  排序子=队列名=消息id
						String fileName = order_key+"="+queue+"="+messageid;
						// Accepts a name only if it resolves directly inside the queue folder, so
						// a key or id containing separators or ".." falls back to code 3.
						boolean create = isDirectChild(target_dir, fileName)
								&& WriteBakMessage.createFileAndReturn(valid_content.getBytes(), target_dir+File.separator, fileName);
						if(create){
							synchronized(orderbyCache){
								Long size = orderbyCache.get(file_num+queue);
								// A missing count is treated as zero, so a queue without a folder
								// at startup gets its entries here.
								orderbyCache.put(file_num+queue, (size == null ? 0 : size)+1);
								
								orderbyCache.put(latest_time+queue, System.currentTimeMillis());
							}
							
							
							re_map.put("con", "");
							re_map.put("code", "2");
						}else{
							loger.info("创建排序消息失败，不参与排序:="+messageid);
							re_map.put("con", valid_content);
							re_map.put("code", "3");
						}
					}else{
						// Here "con" keeps the whole body, marker included, unlike the
						// failed-write case, which returns only the payload.
						re_map.put("con", content);
						re_map.put("code", "3");
						loger.info("无效的排序消息:="+content);
					}
				}else{
					re_map.put("con", content);
					re_map.put("code", "1");
				}
			}else{
				// With ordering off, a well-formed key is stripped and a malformed body passes
				// through unchanged.
				if(content!=null&&content.contains(split_key)){
					String[] temp = content.split(split_key);
					if(temp!=null&&temp.length==2){
						//符合排序规范
						String valid_content = temp[1];
						content = valid_content;
					}else{
						loger.info("无效的排序消息:="+content);
					}
				}
				
				re_map.put("con", content);
				re_map.put("code", "1");
			}
		}catch(Exception e){
			loger.error(e);
			
			// Any exception falls back to plain delivery with code 1, after the same key
			// stripping.
			if(content!=null&&content.contains(split_key)){
				String[] temp = content.split(split_key);
				if(temp!=null&&temp.length==2){
					//符合排序规范
					String valid_content = temp[1];
					content = valid_content;
				}else{
					loger.info("无效的排序消息:="+content);
				}
			}
			
			re_map.put("con", content);
			re_map.put("code", "1");
		}
		
		return re_map;
		
	}
	
	
	/**
	 * Resolves both paths canonically and compares parents. Example: name "a/b" has parent base/a,
	 * so the result is false.
	 */
	private static boolean isDirectChild(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return base.equals(target.getParentFile());
	}
	
	
	/**
	 * Strips a well-formed sort key; null or unmarked content is returned unchanged.
	 */
	public static String getContentFromBody(String content){
		if(content!=null&&content.contains(split_key)){
			String[] temp = content.split(split_key);
			if(temp!=null&&temp.length==2){
				//符合排序规范
				return temp[1];
			}else{
				loger.info("无效的排序消息:="+content);
			}
		}
		return content;
	}
	
	
	/**
	 * Produces the format putMessageToOrderCache parses, with the current millisecond as the key.
	 */
	public static String  addOrderByKey(String content){
		return System.currentTimeMillis()+split_key+content;
	}
	
	/**
	 * Subtracts decreate from the count and restarts the idle clock. An unseeded queue throws
	 * NullPointerException on unboxing. Always returns true.
	 */
	public static boolean updateOrderPoolOfConsume(String queue,int decreate){
		
		synchronized(orderbyCache){
			long size = orderbyCache.get(file_num+queue);
			orderbyCache.put(file_num+queue, size-decreate);
			
			orderbyCache.put(latest_time+queue, System.currentTimeMillis());
		}
		
		loger.info(queue+"================"+orderbyCache.get(file_num+queue));
		loger.info(queue+"----------------"+orderbyCache.get(latest_time+queue));
		
		return true;
	}
	
	
	/**
	 * Reads the map without the lock; a queue missing from the map throws on unboxing. Example:
	 * pool 1000 and count 1000 gives true; count 3 with the last change 31 s ago and a timeout of
	 * 30 also gives true.
	 */
	public static boolean canConsume(String queue){
		
		boolean r = false;
		long size = orderbyCache.get(file_num+queue);
		if(size>=pool){
			//到了处理上限
			r = true;
			loger.info(queue+"排序消息处理=数量判断");
		}else{
			//拿当前时间和最后一次更新时间做差值
			long t = orderbyCache.get(latest_time+queue);
			long period = System.currentTimeMillis() - t;
			if(period>=timeout*1000){
				//超时就处理
				r = true;
				loger.info(queue+"排序消息处理=时间判断");
			};
		}
		return r;
		
	}
	
	
	
	/**
	 * Runs 8 tasks, even indexes on "blw" and odd on "chn", and each writes a real file under the
	 * configured folder. It then prints both queues' counts and times.
	 */
	public static void main(String[] args) throws InterruptedException {
		ExecutorService pool = Executors.newCachedThreadPool(); 
		for(int i=0;i<8;i++){
			
			if(i%2==0){
				pool.execute(new MyTask("blw",i+"mawb","blw"+i+"messageid"));
			}else{
				pool.execute(new MyTask("chn",i+"mawb","chn"+i+"messageid"));
			}
		}
		
		Thread.sleep(10000);
		System.out.println(orderbyCache.get(file_num+"blw"));
		System.out.println(orderbyCache.get(latest_time+"blw"));
		System.out.println(orderbyCache.get(file_num+"chn"));
		System.out.println(orderbyCache.get(latest_time+"chn"));
		
		pool.shutdown();
		
		
		pool.awaitTermination(1, TimeUnit.DAYS);
		
	}

	/**
	 * Each task parks one message with key 0 and its own message id, so the file names differ only
	 * by id.
	 */
	static class MyTask implements Runnable {
		   public String queue = "";
		   public String key = "";
		   public String messageid = "";
		   public MyTask(){}
		   public MyTask(String queuename, String key,String messageid){
		     this.queue = queuename;
		     this.key = key;
		     this.messageid = messageid;
		   }
		   public void run() {
			   for(int i=0;i<1;i++){
				   addup(queue,i,messageid);
			   }
		   }
		   private void addup(String queue, int i,String messageid){
			   
			   OrderByTool.putMessageToOrderCache(queue, i+split_key+"bbbbbbbb", messageid);
		   }
	 }
}
