/*
 * Static helpers that put a message on an MNS queue and report the outcome in a ResultBean rather
 * than throwing for validation or send failures. Every overload funnels into the six-argument
 * sendMessage, filling in the default queue from UserSettings, no delay and priority 8. The
 * ordered variants first pass the body through OrderByTool.addOrderByKey. When needResend is set
 * and the send fails, the body is written to a backup file under the configured resend directory,
 * and only a failure to write that file is thrown to the caller.
 */
package Queue;

import Bean.ResultBean;

import Common.ClientFactory;
import Common.OrderByTool;
import Common.WriteBakMessage;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.common.ClientException;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.Message;

import config.UserSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import shaded.org.apache.commons.lang3.StringUtils;

public class SendMessageTool {
	private static Logger loger = Logger.getLogger(SendMessageTool.class
			.getName());

	public static ResultBean sendMessage(String data_xml, boolean needResend,
			String key) throws Exception {
		return SendMessageTool.sendMessage(data_xml,
				UserSettings.getDefaultQueueName(), needResend, key);
	}

	public static ResultBean sendMessageOfOrder(String data_xml,
			boolean needResend, String key, int delaySeconds) throws Exception {
		return SendMessageTool.sendMessageOfOrder(data_xml,
				UserSettings.getDefaultQueueName(), needResend, key,
				delaySeconds);
	}

	/**
	 * Sends with needResend false, so a failed send leaves no backup file.
	 */
	public static ResultBean sendMessage(String data_xml, String queueName,
			String key) throws Exception {
		return SendMessageTool.sendMessage(data_xml, queueName, false, key);
	}

	public static ResultBean sendMessage(String data_xml, String queueName,
			boolean needResend, String key) throws Exception {
		return SendMessageTool.sendMessage(data_xml, queueName, needResend,
				key, 0, 8);
	}

	public static ResultBean sendMessage(String data_xml, String queueName,
			boolean needResend, String key, int delaySeconds) throws Exception {
		return SendMessageTool.sendMessage(data_xml, queueName, needResend,
				key, delaySeconds, 8);
	}

	public static ResultBean sendMessageOfOrder(String data_xml,
			String queueName, boolean needResend, String key, int delaySeconds)
			throws Exception {
		// The ordering key is added to the body itself, so the backup file also holds the tagged
		// body.
		data_xml = OrderByTool.addOrderByKey(data_xml);
		return SendMessageTool.sendMessage(data_xml, queueName, needResend,
				key, delaySeconds, 8);
	}

	public static ResultBean sendMessage(String data_xml, String queueName,
			boolean needResend, String key, int delaySeconds, int priority)
			throws Exception {
		ResultBean r=new ResultBean();
		String resend_filePath = "";
		// Every check runs even after an earlier one fails; isHaveError below decides whether
		// anything is sent.
		if (StringUtils.isBlank(data_xml)) {
			r.setMessIsNullError();
		}
		if (StringUtils.isBlank(queueName)) {
			r.setMessTargetError();
		}
		// Valid priorities are 1 to 8 inclusive; for example 0 or 9 records an error and nothing
		// is sent.
		if (priority > 8 || priority < 1) {
			r.setUnknownException("优先级范围错误 1-8");
		}
		if (needResend) {
			resend_filePath = UserSettings.getResendDir();
			if (StringUtils.isBlank(resend_filePath)) {
				r.setNoSendDirError();
			}
		}
		if (r.isHaveError()) {
			return r;
		}
		// key only prefixes log lines and the backup file name, so null becomes an empty string.
		key=alter(key);
		try {
			CloudQueue queue = ClientFactory.getInstance().getClient()
					.getQueueRef(queueName);
			Message message = new Message();
			message.setMessageBody(data_xml);
			// A zero or negative delay leaves the message's delay unset.
			if (delaySeconds > 0) {
				message.setDelaySeconds(delaySeconds);
			}
			message.setPriority(priority);
			Message putMsg = queue.putMessage(message);
			loger.info(key+"Send message id is:" + putMsg.getMessageId());
			r.setMessageid(putMsg.getMessageId());
			r.setMessSuccess();
		} catch (ClientException ce) {
			loger.info(key+"Something wrong with the network connection between client and MNS service."
					+ "Please check your network and DNS availablity.");
			r.setClientException();
			ce.printStackTrace();
		} catch (ServiceException se) {
			// Only these two codes get a specific log line; every ServiceException stores its code
			// in r.
			if (se.getErrorCode().equals("QueueNotExist")) {
				loger.info(key+"Queue is not exist.Please create before use");
			} else if (se.getErrorCode().equals("TimeExpired")) {
				loger.info(key+"The request is time expired. Please check your local machine timeclock");
			}
			r.setServiceException(se.getErrorCode());
			se.printStackTrace();
		} catch (Exception e) {
			loger.info(key+"Unknown exception happened!");
			r.setUnknownException(e.getMessage());
			e.printStackTrace();
		}
		// Validation errors already returned above, so only send failures reach this backup.
		if (needResend&&r.isHaveError()) {
			try {
				SimpleDateFormat sf = new SimpleDateFormat(
						"yyyyMMddHHmmssSSS");
				// For key "k" and queue "q", the name is "k=q=" plus a 17-digit millisecond
				// timestamp, stored in the directory resend_dir/queue_q.
				String fileName = key+"=" + queueName + "=" + sf.format(new Date());
				// getBytes() encodes with the platform default charset.
				WriteBakMessage.createFile(data_xml.getBytes(),
						resend_filePath + File.separator + "queue_"
								+ queueName, fileName);
			} catch (Exception e) {
				loger.error(key+"写备份文件失败,由调用方补发"+e);
				// Rethrown so the caller knows the message was neither sent nor backed up.
				throw e;
			}
		}
		return r;
	}
	
	/**
	 * Maps null to an empty string and returns any other value unchanged.
	 */
	public static String alter(String value){
		if(value==null){
			value="";
		}
		return value;
	}

	/**
	 * Manual run that sends 100 ordered messages to each of two queues with a 2-second delay and
	 * backup on, printing each result.
	 */
	public static void main(String[] args) {
		String xml = "队列一=";
		try {
			for (int i = 0; i < 100; i++) {
				ResultBean r = SendMessageTool.sendMessageOfOrder(xml + i, "temp-test", true,
						"999-18839236", 2);
				System.out.println(r.isHaveError());
				System.out.println(r.getMessageid());
				System.out.println(r.getResultCode());
				System.out.println(r.getResultContent());
			}
			xml = "队列二=";
			for (int i = 0; i < 100; i++) {
				ResultBean r = SendMessageTool.sendMessageOfOrder(xml + i, "temp-test2", true,
						"999-18839236", 2);
				System.out.println(r.isHaveError());
				System.out.println(r.getMessageid());
				System.out.println(r.getResultCode());
				System.out.println(r.getResultContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
