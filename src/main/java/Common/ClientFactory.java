/*
 * Builds one MNS client per process from the SDK's ServiceSettings credentials and endpoint,
 * limited to 20 connections. The holder class creates the only instance on the first getInstance
 * call. The constructor sets a static flag, so a second construction, which the private
 * constructor leaves to reflection, throws. getClient hands out the stored client and builds a
 * fresh one from the saved account when the current one reports it is closed.
 */
package Common;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.http.ClientConfiguration;
import com.aliyun.mns.common.utils.ServiceSettings;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class ClientFactory {
	private static Logger loger = Logger.getLogger(ClientFactory.class.getName());
	private static boolean flag = false;
	private static int ThreadNum = 20;
	private CloudAccount account = null;
	private MNSClient mnsClient = null;

	/**
	 * Relies on init having set account and mnsClient. The constructor always runs init, so both
	 * are non-null here.
	 */
	public MNSClient getClient() {
		//判断当前client是否还能使用
		if(!mnsClient.isOpen()){
			mnsClient = account.getMNSClient();
		}
		return mnsClient;
	}
	
	private ClientFactory(){
		 synchronized (ClientFactory.class) {
		        if(flag){
		        	throw new RuntimeException("ClientFactory is bad!");
		        }
		        flag = !flag;
		        loger.info("first init");
		        init();
		}
	}
	
	private void init(){
		String accessKeyId = ServiceSettings.getMNSAccessKeyId();
        String accessKeySecret = ServiceSettings.getMNSAccessKeySecret();
        String endpoint = ServiceSettings.getMNSAccountEndpoint();
         
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Total and per-route limits both equal ThreadNum, so all 20 connections can go to the
        // single endpoint.
        clientConfiguration.setMaxConnections(ThreadNum);
        clientConfiguration.setMaxConnectionsPerRoute(ThreadNum);
        
		account = new CloudAccount(accessKeyId,accessKeySecret, endpoint, clientConfiguration);
		mnsClient = account.getMNSClient();
	}
	
	/**
	 * The JVM initialises this class only once, on first access, so the instance is built lazily
	 * and once.
	 */
	private static final class SingletonHandler {
        private static final ClientFactory instance = new ClientFactory();
	}
	
	public static ClientFactory getInstance(){
		return SingletonHandler.instance;
	}
	
	public static void main(String[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
	}
}
