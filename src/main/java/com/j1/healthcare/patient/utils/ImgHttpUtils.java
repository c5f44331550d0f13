/*
 * Converts between comma-separated image path strings and lists, and uploads local images as a
 * multipart POST. Both upload methods call ImageCommon.getimage with each path and its file name,
 * then attach the file of that name under J1/Photo_Cache on external storage, show a cancellable
 * progress dialog and hand the params to imageHttpUtils. The static progressDialog and
 * updateResult are shared by all uploads: the response callbacks dismiss whichever dialog was
 * stored last and report to whichever listener is set at that moment.
 */
package com.j1.healthcare.patient.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImgHttpUtils {
	/**
	 * Receives each upload's outcome; setting it again replaces the previous listener.
	 */
	private static IUploadImageResult updateResult;
	/**
	 * Holds only the most recently shown dialog; onSuccess and onFailure dismiss whatever it holds
	 * when they run.
	 */
	private static ProgressDialog progressDialog;

	

	/**
	 * 返回一个图片地址集合
	 * @param albumsStr
	 * @return
	 */
	public static ArrayList<String> getImgListFromServerUrl(String albumsStr,int serverWidth,int serverHeight){
		 ArrayList<String> imgList=new ArrayList<String>();

		 if(albumsStr!=null&&albumsStr.trim().length()!=0){
			 // Example: "/a.jpg, b.jpg" splits into "/a.jpg" and " b.jpg"; the first loses its
			 // leading slash, the second is trimmed, giving [a.jpg, b.jpg]. The slash check runs
			 // before trimming, so " /b.jpg" keeps its slash.
			 String[] albums=albumsStr.split(",");//逗号分割单个图片的路径
			 if(albums!=null&&albums.length!=0){
				 for (String imgPathStr : albums) {
					 if(imgPathStr.startsWith("/")){
						 imgPathStr=imgPathStr.substring(1);
					 }
					 String aImagePath=setImageSize(imgPathStr.trim(), serverWidth, serverHeight);
					 imgList.add(aImagePath);
				}
			 }
		 }
		return imgList;
		
	}
	
	/**
	 * 通过图片地址集合返回一个"1.jpg,2.jpg"的字符串
	 * @param albumsList
	 * @return
	 */
	public static String setImgListToServerUrl(ArrayList<String> albumsList){
		 StringBuffer albumsStr=new StringBuffer();
		 // Puts a comma between items but none after the last: [a.jpg, b.jpg] gives "a.jpg,b.jpg",
		 // and an empty list gives "".
		 for(int i=0;i<albumsList.size();i++){
			 albumsStr.append(albumsList.get(i));
			 if(i==albumsList.size()-1){
				 break;
			 }
			 albumsStr.append(",");
		 }
		 return albumsStr.toString();
		
	}
	
	/**
	 * 设置更新服务上图片的监听
	 * @param listener
	 */
	public static void setUpdateImageResultListener(IUploadImageResult listener){
		updateResult=listener;
	}
	
	/**
	 * 传入本地图片路径和上下文，上传图片
	 * @param path 图片路径
	 * @param mContext
	 */
	public static void setImageToServer(List<String> path,Context mContext){
		// A null or empty list does nothing and shows no dialog.
		if(path!=null&&path.size()>0){
			progressDialog=ProgressDialog.show(mContext, "", "正在上传图片...", true);
			progressDialog.setCancelable(true);
			
			RequestParams params = new RequestParams();
			for (int i=0;i<path.size();i++) {
				String imageLocalPath=path.get(i);
				File file=new File(imageLocalPath);
				ImageCommon.getimage(path.get(i),file.getName());		
				// Part names follow list order: file0, file1, and so on.
				params.addBodyParameter("file"+i,new File(Environment.getExternalStorageDirectory().getAbsoluteFile()+"/J1/Photo_Cache/"+file.getName()));
			}
			
			imageHttpUtils(params,mContext);
		}
	}
	
	/**
	 * 传入本地图片路径和上下文，上传图片
	 * @param imgPaths 图片路径
	 * @param mContext
	 */
	public static void setSingleImageToServer(String imgPaths,Context mContext){
		if(imgPaths!=null&&!"".equals(imgPaths)){
			progressDialog=ProgressDialog.show(mContext, "", "正在上传图片...", true);
			progressDialog.setCancelable(true);
			
			RequestParams params = new RequestParams();
			
			File file=new File(imgPaths);
			ImageCommon.getimage(imgPaths,file.getName());		
			// The single upload sends one part named "file", without an index.
			params.addBodyParameter("file",new File(Environment.getExternalStorageDirectory().getAbsoluteFile()+"/J1/Photo_Cache/"+file.getName()));
			
			imageHttpUtils(params,mContext);
		}
	}
	
	private static void imageHttpUtils(RequestParams params,Context mContext) {
		HttpUtils http = new HttpUtils();
		// 3 * 60 * 1000 = 180000 ms, a three-minute timeout.
		http.configTimeout(3 * 60 * 1000);
		http.send(HttpRequest.HttpMethod.POST,"http://api.example/upload/upload",
				params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d("conn......");
					}

					@Override
					public void onLoading(long total, long current,

							boolean isUploading) {
						if (isUploading) {
							LogUtils.d("upload: " + current + "/" + total);
						} else {
							LogUtils.d("reply: " + current + "/" + total);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// ImageCommon.bitmapRecycle runs on both outcomes, before the dialog is
						// dismissed.
						ImageCommon.bitmapRecycle();
						LogUtils.d("upload response:" + responseInfo.result);
						progressDialog.dismiss();
						LogUtils.d("上传图片成功");
						if(updateResult!=null){
							// On success the server's response body is passed as the result
							// string.
							updateResult.uploadResult(IUploadImageResult.SUCCESS,responseInfo.result);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ImageCommon.bitmapRecycle();
						LogUtils.d(msg);
						progressDialog.dismiss();
						if(updateResult!=null){
							// On failure the library's error message is passed instead.
							updateResult.uploadResult(IUploadImageResult.FAIL,msg);
						}
					}
				});

	}
	
	
	public interface IUploadImageResult{
		/**
		 * Result codes sent as the first argument of uploadResult.
		 */
		public int SUCCESS=1;
		public int FAIL=2;
		
		/**
		 * 上传图片的结果
		 * @param code 结果码：1为成功，2为失败
		 * @param result 结果信息：成功时为上传图片的地址码
		 */
		public void uploadResult(int code,String result);
	}
	
	/**
	 * Returns srcImage unchanged; width and height are ignored, so getImgListFromServerUrl yields
	 * just the cleaned paths.
	 */
	public static String setImageSize(String srcImage,int width,int height){
		return srcImage;
	}
	
	
}
