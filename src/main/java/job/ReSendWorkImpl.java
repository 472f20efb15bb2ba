/*
 * Resend timer task. Each tick walks every non-blank subdirectory of the data directory and sends
 * each saved message file again through SendMessageTool. A file is deleted only when the result
 * reports no error, so failures are retried on the next tick.
 */
package job;

import Bean.ResultBean;

import Common.WriteBakMessage;

import Queue.SendMessageTool;

import java.io.File;

import org.apache.log4j.Logger;

import shaded.org.apache.commons.lang3.StringUtils;

public class ReSendWorkImpl extends ReSendWork {
	private static Logger loger = Logger.getLogger(ReSendWorkImpl.class.getName());
	
	@Override
	public void run() {
		loger.info("补推任务启动");
		String dataDir = getDataDir();
		File dir = new File(dataDir);
		if(!(dir.exists() && dir.isDirectory())){
			return;
		}
		
		File[] dirs = dir.listFiles();
		//遍历目录
		for(int i=0;i<dirs.length;i++){
			if(dirs[i].exists() && dirs[i].isDirectory()){
				String dirName = dirs[i].getName();
				if(!StringUtils.isBlank(dirName)){
					SendMessage(dirs[i],dirName);
				}
			}
			
		}
	}
	
	private void SendMessage(File dir,String key){
		File[] files = dir.listFiles();
		String fileName = "";
		String messageType_key = "";
		String queuename = "";
		loger.info("补发文件个数:" + files.length);
		for(int i=0;i<files.length;i++){
			File temp = files[i];
			fileName = temp.getName();
			// File names split on '=' into a type, a queue and a third part; e.g. order=orders=abc
			// sends to queue orders with type key order. Files are handled in listing order,
			// without sorting.
			if(fileName.split("=").length != 3){
				//非消息文件
				continue;
			}
			messageType_key = fileName.split("=")[0];
			queuename = fileName.split("=")[1];
			try {
				String data_xml = WriteBakMessage.getString(temp);
				ResultBean r = SendMessageTool.sendMessage(data_xml, queuename, messageType_key);
				if(!r.isHaveError()){
					temp.delete();
				}else{
					loger.info(fileName + "补发失败:" + r.getResultContent());
				}
			} catch (Exception e) {
				loger.error(fileName + "补发异常:" + e);
			}
			
		}
	}
	

}
