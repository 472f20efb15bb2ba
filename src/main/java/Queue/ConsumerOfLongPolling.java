/*
 * Runs a pool of worker threads that long-poll one MNS queue, pass each message through
 * OrderByTool's ordering cache, hand the resulting body to a MessageHandler, and delete the
 * message only when the handler returns true. run starts consume_threads workers numbered from 1
 * and blocks until all of them return. Workers keep looping until the static stop() clears the
 * shared canrun flag here and in MessageReceiver, which halts the workers of every instance in the
 * process at once. A false result or an exception leaves the message on the queue, and the failure
 * log line reports the message's next visible time.
 */
package Queue;

import Common.ClientFactory;
import Common.OrderByTool;

import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ConsumerOfLongPolling implements Runnable {
    private static Logger loger = Logger.getLogger(ConsumerOfLongPolling.class.getName());
    private String quene_name = "";
    private MNSClient mnsClient = null;
    private int consume_threads = 1;
    private MessageHandler busiClass = null;
    /**
     * Static and volatile so that a single stop() call is seen by every worker thread of every
     * instance.
     */
    private volatile static boolean canrun = true;

    public ConsumerOfLongPolling(String quene_name, int consume_threads, MessageHandler busiClassProcess) {
        this.quene_name = quene_name;
        mnsClient = ClientFactory.getInstance().getClient();
        this.consume_threads = consume_threads;
        busiClass = busiClassProcess;
    }

    public static void stop() {
        loger.info("===================关闭队列监听===================================");
        canrun = false;
        MessageReceiver.canrun = false;
    }

    public void consumeBusiness(int workerId) {
        MessageReceiver receiver = new MessageReceiver(workerId, mnsClient, quene_name);
        while (canrun) {
            Message message = receiver.receiveMessage();
            // A null receive result just sends the worker back to poll again, re-checking canrun
            // first.
            if (message == null) {
                continue;
            }
            loger.info("Thread" + workerId + " GOT ONE MESSAGE! " + message.getMessageId());
            // Code "2" means the body was parked on disk for ordered consumption, so the queue's
            // copy is deleted here.
            HashMap<String, String> order_check = OrderByTool.putMessageToOrderCache(quene_name, message.getMessageBodyAsString(), message.getMessageId());
            String code = order_check.get("code");
            if ("2".equals(code)) {
                try {
                    mnsClient.getQueueRef(quene_name).deleteMessage(message.getReceiptHandle());
                } catch (Exception ex) {
                    loger.error("消费出现异常:" + ex.getMessage());
                }
                continue;
            }
            try {
                // The handler gets the body from the cache result's "con" entry, not the raw
                // message body.
                boolean process_result = this.busiClass.processMessage(order_check.get("con"));
                if (process_result) {
                    mnsClient.getQueueRef(quene_name).deleteMessage(message.getReceiptHandle());
                } else {
                    loger.info(quene_name + ":消息消费失败:" + message.getMessageId() + ";下次重新消费时间:" + message.getNextVisibleTime());
                }
            } catch (Exception ex) {
                loger.error("消费出现异常:" + ex.getMessage());
            }
        }
    }

    public void run() {
        ArrayList<Thread> threads_list = new ArrayList<Thread>();
        for (int i = 1; i <= consume_threads; i++) {
            final int currentWorkId = i;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    consumeBusiness(currentWorkId);
                }
            });
            thread.start();
            threads_list.add(thread);
        }
        for (int i = 0; i < threads_list.size(); i++) {
            try {
                // Joining keeps run() from returning until every worker has seen canrun become
                // false.
                threads_list.get(i).join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                loger.error(e);
            }
        }
    }
}
