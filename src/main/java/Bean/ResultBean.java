/*
 * Carries the outcome of one send: a code, a text, an error flag and the message id. The constants
 * pair each code with its default text. Each preset method writes the code, the text and the flag
 * together so they always agree. Of the preset methods, only setMessSuccess clears the error flag.
 */
package Bean;

public class ResultBean {
	public final static String code_succ = "200";
	public final static String result_succ = "已成功发送";
	
	public final static String code_create_error = "110";
	public final static String result_create_error = "数据转换消息失败:";
	
	public final static String code_message_isnull = "100";
	public final static String result_message_isnull = "待发送的消息为空";
	
	public final static String code_message_targetError = "120";
	public final static String result_message_targetError = "未配置队列名称";
	
	
	public final static String code_message_network = "130";
	public final static String result_message_network = "Something wrong with the network connection between client and MNS service";
	
	public final static String code_message_serviceException = "140";
	/**
	 * The text is empty because setServiceException supplies its own content together with code
	 * 140.
	 */
	public final static String result_message_serviceException = "";
	
	/**
	 * Has no paired text; setUnknownException takes the text from its caller.
	 */
	public final static String code_other_error = "190";
	
	public final static String code_message_no_resend_dir = "150";
	public final static String result_message_no_resend_dir = "未配置重发目录";
	
	
	
	
	
	/**
	 * A fresh bean has an empty code and text and no error until one of the setters runs.
	 */
	private String resultCode = "";
	private String resultContent = "";
	private boolean haveError = false;
	private String messageid = "";
	
	public String getMessageid() {
		return messageid;
	}
	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}
	
	
	
	public boolean isHaveError() {
		return haveError;
	}
	public void setHaveError(boolean haveError) {
		this.haveError = haveError;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultContent() {
		return resultContent;
	}
	public void setResultContent(String resultContent) {
		this.resultContent = resultContent;
	}
	
	public void setMessIsNullError(){
		this.resultCode = code_message_isnull;
		this.resultContent = result_message_isnull;
		this.haveError = true;
	}
	
	public void setMessSuccess(){
		this.resultCode = code_succ;
		this.resultContent = result_succ;
		this.haveError = false;
	}
	
	public void setClientException(){
		this.resultCode = code_message_network;
		this.resultContent = result_message_network;
		this.haveError = true;
	}
	
	/**
	 * The caller's content replaces the default text, so the message comes from the service error
	 * itself.
	 */
	public void setServiceException(String content){
		this.resultCode = code_message_serviceException;
		this.resultContent = content;
		this.haveError = true;
	}
	
	
	
	public void setMessTargetError(){
		this.resultCode = code_message_targetError;
		this.resultContent = result_message_targetError;
		this.haveError = true;
	}
	
	public void setNoSendDirError(){
		this.resultCode = code_message_no_resend_dir;
		this.resultContent = result_message_no_resend_dir;
		this.haveError = true;
	}
	
	/**
	 * Code 190 is used for anything outside the other cases, with the caller's text.
	 */
	public void setUnknownException(String content){
		this.resultCode = code_other_error;
		this.resultContent = content;
		this.haveError = true;
	}
	
	
	
}
