/*
 * Keeps the process-wide login session as a lazily created singleton holding the token, the
 * current user and several in-memory lists. login stores the user and token in memory and writes
 * them to the SQLite user table. initDataFromDb reloads them, plus the department list, using the
 * id kept in the "user_profile" shared preferences. logout and deleteUserAndTokenFromDb clear
 * those preferences, delete that user's row and null the fields; logout also disconnects the
 * keep-alive connection. The database helper is built in the private constructor from
 * AppContextObject.appContext, so that context must be set before the first shareInstance call.
 */
package com.j1.wireless.viewcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.AppContextObject;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYTrade;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class HYUserSessionCacheBean extends HYViewCacheBean{
	
	public String token;
	public String deviceToken;
	public HYUser.User user;
	/**
	 * Created once in the constructor and used for every select, insert and delete below.
	 */
	private SQLOperateImpl sqlOperateImpl;
	public List<HYDoctor.Doctor> myDoctorList = new ArrayList<HYDoctor.Doctor>();
	public List<HYChat.SingleConsult> myConsultList = new ArrayList<HYChat.SingleConsult>();
	public List<HYTrade.ConsultOrder> myConsultOrderList = new ArrayList<HYTrade.ConsultOrder>();
	public List<HYQuestion.SingleQuestion> myQuestionList = new ArrayList<HYQuestion.SingleQuestion>();
	/**
	 * Filled by getDepartmentFromDb, which appends each stored row to whatever the list already
	 * holds.
	 */
	public List<HYQuestion.Department> departmentList = new ArrayList<HYQuestion.Department>();
	public List<HYDoctor.Doctor> recommendDoctorList = new ArrayList<HYDoctor.Doctor>();
	public List<HYHome.HomeSession> myNoteList = new ArrayList<HYHome.HomeSession>();
	public List<HYHome.HomeBanner> homeBanner = new ArrayList<HYHome.HomeBanner>();
	
	private HYUserSessionCacheBean(){
		
		sqlOperateImpl = new SQLOperateImpl(AppContextObject.appContext);
	}
	
	private static HYUserSessionCacheBean instance = null;
	/**
	 * Synchronized so concurrent first calls build only one instance. A new instance has no user
	 * yet, so it gets a placeholder user with id -1 and user is not null right after creation.
	 */
	public synchronized static HYUserSessionCacheBean shareInstance(){
		
		if (instance != null) {
			
			return instance;
		}
		
		instance = new HYUserSessionCacheBean();
		if (instance.user == null) {
			
			HYUser.User.Builder builder = HYUser.User.newBuilder();
			builder.setId(-1);
			instance.user = builder.build();
		}
		return instance;
	}
	
	/**
	 * Clears both tokens, wipes the stored session and then drops the long connection; afterwards
	 * isLogin returns false and user is null.
	 */
	public void logout(){
		
		deviceToken = null;
		token = null;
		deleteUserAndTokenFromDb();
		//退出登陆清除登录信息并断开长连接
		HYKeepAliveManager.shareInstance().disconnect();
	}
	
	public boolean isLogin(){
		
		// Login state depends only on the token, not on user, so the placeholder user with id -1
		// still counts as logged out.
		return token != null;
	}
	
	/**
	 * Restores the session first and then the department list; token, user and departmentList hold
	 * stored values only after this runs.
	 */
	public void initDataFromDb() {
		
		getUserAndTokenFromDb();
		getDepartmentFromDb();
	}
	
	public void getUserAndTokenFromDb() {

        SharedPreferences pref = AppContextObject.appContext.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        // -1 is the default when no id has been saved; in that case the database lookup is skipped
        // and token and user keep their current values.
        int id = pref.getInt("id", -1);	
       
		if (id != -1) {
			
			String [] args = {String.valueOf(id)};
			Cursor cursor = sqlOperateImpl.select(SQLOperateImpl.SELECT_USER_SQL, args);
			// Each matching row overwrites user and token, so if several rows match, the last one
			// wins.
			while (cursor != null && cursor.moveToNext()) {
				
				byte[] userBytes;
				// getColumnIndexOrThrow raises IllegalArgumentException for a missing column, and
				// parseFrom raises InvalidProtocolBufferException for a bad blob. Both close the
				// cursor and return early, and values set from earlier rows stay. A bad blob also
				// leaves token unchanged, because parsing fails before the token is read.
				try {
					userBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("user"));
					user = HYUser.User.parseFrom(userBytes);
					token = cursor.getString(cursor.getColumnIndexOrThrow("user_token"));
					
				} catch (IllegalArgumentException ex) {

					LogUtils.w("The column does not exist!");
					
					if (cursor != null) {
						
						cursor.close();
					}
					
					return;
					
				} catch (InvalidProtocolBufferException e) {
					
					e.printStackTrace();
					
					if (cursor != null) {
						
						cursor.close();
					}
					
					return;
				}
			}
			
			// Reached only when the loop ends normally; the early returns close the cursor
			// themselves.
			if (cursor != null) {
				
				cursor.close();
			}
		}
	}	
	
	private void getDepartmentFromDb() {
		
		// Each row's blob is parsed as a Department message. On a missing column or an unparsable
		// blob, the rows parsed before it stay in departmentList.
		Cursor cursor = sqlOperateImpl.select(SQLOperateImpl.SELECT_DEPARTMENT_SQL, null);
		while (cursor != null && cursor.moveToNext()) {
			
			byte[] data;
			try {
				data = cursor.getBlob(cursor.getColumnIndexOrThrow("department"));
				departmentList.add(HYQuestion.Department.parseFrom(data));
				
			} catch (IllegalArgumentException ex) {
				
				LogUtils.w("The column does not exist!");
				
				if (cursor != null) {
					
					cursor.close();
				}
				
				return;
				
			} catch (InvalidProtocolBufferException e) {
				
				e.printStackTrace();
				
				if (cursor != null) {
					
					cursor.close();
				}
				
				return;
			}
		}
		
		if (cursor != null) {
			
			cursor.close();
		}
	}
	
	public void deleteUserAndTokenFromDb(){

        SharedPreferences pref = AppContextObject.appContext.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        // The id must be read before the preferences are cleared below, since afterwards the
        // lookup would return -1.
        int uid = pref.getInt("id", -1);
        SharedPreferences.Editor prefEditor = pref.edit();
		// commit writes the removal synchronously, so a later getUserAndTokenFromDb finds no id
		// and skips loading.
		prefEditor.clear();
		prefEditor.commit();
		
		// If no id was saved, the delete runs with the argument "-1".
		Object[] delArgs = new Object[] { String.valueOf(uid) };
		sqlOperateImpl.delete(SQLOperateImpl.DELETE_USER_SQL, delArgs);
		
		token = null;
		deviceToken = null;
		// After this, user is null rather than the -1 placeholder set by shareInstance, so code
		// reading user.getId() after logout needs a null check.
		user = null;
	}
	
	/**
	 * Sets the fields in memory first, so the session is usable even when the save below is
	 * skipped for a null argument; the save does not touch the "user_profile" preferences.
	 */
	public void login(HYUser.User user, String token) {
		
		this.token = token;
		this.user = user;
		saveUserAndTokenToDb(user, token);
	}
	
	
	private void saveUserAndTokenToDb(HYUser.User user, String token){

		// A null helper, user or token skips the write and only logs a warning; the in-memory
		// values set by login remain.
		if (sqlOperateImpl != null && user != null && token != null) {
			
			// Earlier users are deleted before the insert, so a new login replaces them instead of
			// adding to them.
			sqlOperateImpl.delete(SQLOperateImpl.DELETE_USERS_SQL);
			//在登录或者注册之前，先清除所有的user表中的数据
			byte[] userBytes = user.toByteArray();
			
			// The argument order (id, serialized user, token) must match the placeholders in
			// INSERT_USER_SQL.
			Object[] objs = new Object[]{user.getId(), userBytes, token}; 
			
			sqlOperateImpl.insert(SQLOperateImpl.INSERT_USER_SQL, objs);
			
		} else {
			
			LogUtils.w("没有成功缓存user token数据");
		}
	}
}
