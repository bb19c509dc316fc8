/*
 * Declares the abstract contract a share backend implements (login, user lookup, posting updates,
 * comments, retweets and following), typed with the weibo4j Status and Comment classes. It
 * supplies one concrete helper, downloadFile, which copies an HTTP GET response into a local file.
 * Subclasses supply every abstract operation, and they all share the static appName.
 */
package com.allavel.user;

import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import weibo4j.Comment;
import weibo4j.Status;

public abstract class ShareService {
	
	/**
	 * Process-wide and null until a caller sets it; both sync methods in ShareSinaOauth2Factory
	 * set it to the activity's package name before the first send.
	 */
	public static String appName = null;
	
	public abstract String getUserId (String token, String userName);
	public abstract String login(String userName, String password);
	public abstract List<Status> getRetweet(String token, String id);
	public abstract long transmitBlog(String token, String content,String class_id,String video_id,int type);
	public abstract Map<String,Object> update(String token, String secret, ShareContent w);
	public abstract Comment updateComment(String token, String content, String cid, String id, int bool);
	public abstract List<Comment> getComments(String token, String blog_id);
	public abstract String createFriendship (String token, String access_token, String d_uid);
	public abstract String createFriend(String token, String screen_name, String uid);

	/**
	 * 下载指定的图片到制定的目录
	 * @param imageurl
	 * @param filepath
	 */
	public File downloadFile(String imageurl,String filepath){
		 
		Log.v("ShareService","begin download smallphoto image!");
		
		FileOutputStream fileOut = null;
		InputStream in = null;
 		try{
 			File f = new File(filepath);
			if (!f.exists()) {
				f.createNewFile(); // 建立一个新的文件
			}
			// Opening the stream truncates an existing file, so a repeat download overwrites the
			// file instead of appending to it.
			fileOut = new FileOutputStream(f); //文件输出流
			in = KSHttpClient.getStreamFromGet(imageurl);
			byte[] buffer = new byte[1024]; // 缓存
			int byteRead = -1; // 读取的数目
			while ((byteRead = in.read(buffer)) != -1) {
				fileOut.write(buffer, 0, byteRead);  //写入到输出流
			}
			
			Log.v("ShareService","download smallphoto image end !");
			
			// The finally block still runs before f is handed back, closing both streams.
			return f;
 		}catch(MalformedURLException ue){
 			ue.printStackTrace();
 		}catch(IOException ioe){
 			ioe.printStackTrace();
 		}catch(Exception e){
 			e.printStackTrace();
 			
 		}finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
 		
 		// Reached only after an exception was caught and printed; a partly written file may remain
 		// at filepath.
 		return null;
	}
   
 
}
