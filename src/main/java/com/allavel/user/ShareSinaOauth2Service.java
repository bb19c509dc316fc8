/*
 * Declares the abstract contract for an OAuth2-based share backend, typed with the weibo4j.model
 * Status and Comment classes. ShareSinaOauth2Factory obtains an implementation by share type and
 * calls update on it. One concrete helper, downloadFile, copies an HTTP GET response into a local
 * file. All implementations share the static appName.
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

import weibo4j.model.Comment;
import weibo4j.model.Status;

public abstract class ShareSinaOauth2Service {
	
	/**
	 * A static field separate from ShareService.appName; setting one leaves the other unchanged.
	 */
	public static String appName = null;
	
	public abstract String getUserId (String token, String userName);
	public abstract String login(String userName, String password);
	public abstract List<Status> getRetweet(String token, String id);
	public abstract long transmitBlog(String token, String content,String class_id,String video_id,int type);
	/**
	 * The factory counts a share as successful only when the returned map contains a "result" key;
	 * a null map counts as failure.
	 */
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
			// Opening this stream truncates an existing file, so any earlier contents are
			// replaced.
			fileOut = new FileOutputStream(f); //文件输出流
			in = KSHttpClient.getStreamFromGet(imageurl);
			byte[] buffer = new byte[1024]; // 缓存
			int byteRead = -1; // 读取的数目
			while ((byteRead = in.read(buffer)) != -1) {
				fileOut.write(buffer, 0, byteRead);  //写入到输出流
			}
			
			Log.v("ShareService","download smallphoto image end !");
			
			// Both streams are closed in finally before f reaches the caller.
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
 		
 		// Reached only after an exception was caught and printed; a partly written file may still
 		// exist at filepath.
 		return null;
	}
   
 
}
