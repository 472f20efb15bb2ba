package Common;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes the message files kept on disk: resend backups and ordered messages.
 */
public class WriteBakMessage {
	private static Logger loger = Logger.getLogger(WriteBakMessage.class.getName());

	private WriteBakMessage(){}

	/**
	 * Names of the files directly inside dir; an empty list when dir can't be read.
	 */
	public static List<String> getFileList(String dir){
		List<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if(files == null){
			return list;
		}
		for(int i=0;i<files.length;i++){
			if(files[i].isFile()){
				list.add(files[i].getName());
			}
		}
		return list;
	}

	/**
	 * Writes the file, making dir first when missing; false when it can't be written.
	 */
	public static boolean createFileAndReturn(byte[] content, String dir, String fileName){
		try {
			createFile(content, dir, fileName);
			return true;
		} catch (Exception e) {
			loger.error(fileName + "写文件失败:" + e);
			return false;
		}
	}

	public static void createFile(byte[] content, String dir, String fileName) throws Exception{
		File folder = new File(dir);
		folder.mkdirs();
		Files.write(new File(folder, fileName).toPath(), content);
	}

	/**
	 * The whole file as text, in the default charset that String.getBytes() wrote it with.
	 */
	public static String getString(File file) throws Exception{
		return new String(Files.readAllBytes(file.toPath()));
	}
}
