/*
 * Binds chat message records to three row layouts: incoming rows on the left, outgoing rows on the
 * right, and a centred layout for message type number 3. getItemViewType picks the layout by
 * comparing each record's toId with the one given to the constructor. getView reuses that choice
 * both to inflate a row and to pick which avatar URL and placeholder to show. Content is drawn per
 * type as HTML text, a loaded image or a voice icon. Tapping an image opens BigPictureActivity
 * with a screen-sized URL, tapping a voice row streams it through one shared MediaPlayer, and
 * avatars load only once setIconUrl has supplied non-null URLs.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.BigPictureActivity;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.ImgHttpUtils;
import com.j1.pb.model.HYChat;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * Row kinds returned by getItemViewType; VIEW_COUNT must equal the number of kinds because
	 * getViewTypeCount returns it and ListView keeps one recycle pool per type index below that
	 * count.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
		int IMVT_MIDDLE_MSG = 2;

		int VIEW_COUNT = 3;
	}
	
	/**
	 * toUrl is drawn on incoming (left) rows and fromUrl on the other non-type-3 rows; while they
	 * are null no avatar request is made.
	 */
	private String fromUrl;
	private String toUrl;
	private BitmapUtils bitmapUtils;

	private List<HYChat.MessageRecord> msgRecordList;
	
	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * One player is shared by every voice row, so starting one clip stops whichever clip is
	 * playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	
	private Intent intent;
	private WindowManager wm;
	
	
	/**
	 * Stays -1 when the session has no user at construction time.
	 */
	private int userId = -1;
	/**
	 * A record whose toId equals this value counts as outgoing and is drawn on the right.
	 */
	private int toId = -1;

	public ChatMsgViewAdapter(Context context, List<HYChat.MessageRecord> coll,int toId) {
		mContext = context;
		msgRecordList = coll;
		if(HYUserSessionCacheBean.shareInstance().user!=null)
			userId = HYUserSessionCacheBean.shareInstance().user.getId();
		this.toId =toId;
		mInflater = LayoutInflater.from(context);
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		intBitmapUtils();
	}
	
	public void setIconUrl(String fromUrl,String toUrl){
		this.fromUrl = fromUrl;
		this.toUrl = toUrl;
	}
	
	/**
	 * Memory settings on the shared loader: RGB_565 uses 2 bytes per pixel, and decoded bitmaps
	 * are capped at the screen size scaled down by 3.
	 */
	public void intBitmapUtils() {
		bitmapUtils = BitmapHelper.getBitmapUtils(mContext);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
	}

	public int getCount() {
		return msgRecordList.size();
	}

	public Object getItem(int position) {
		return msgRecordList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return IMsgViewType.VIEW_COUNT;
	}

	/**
	 * Type number 3 is checked before direction, so such a record always uses the middle layout
	 * whatever its toId. With toId 7, a type-0 record addressed to 7 is IMVT_TO_MSG and one
	 * addressed to 5 is IMVT_COM_MSG.
	 */
	public int getItemViewType(int position) {
		HYChat.MessageRecord entity = msgRecordList.get(position);
		if(3 == entity.getMsg().getMsgType().getNumber())
			return IMsgViewType.IMVT_MIDDLE_MSG; 
		else if (entity.getToId() == toId) {
			return IMsgViewType.IMVT_TO_MSG;
		} else {
			return IMsgViewType.IMVT_COM_MSG;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final HYChat.MessageInfo msg = msgRecordList.get(position).getMsg();
		final int msgType = msg.getMsgType().getNumber();
		ViewHolder viewHolder = null;
		// A recycled convertView comes from this position's type pool, so its tagged holder
		// already matches the layout and can be reused directly.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (getItemViewType(position)) {
			case IMsgViewType.IMVT_COM_MSG:
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
				break;
			case IMsgViewType.IMVT_TO_MSG:
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
				break;
			case IMsgViewType.IMVT_MIDDLE_MSG:
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_middle, null);
				break;
			}
			// Fills the holder's @ViewInject fields from the inflated row; storing it as the tag
			// lets later binds skip the lookup.
			ViewUtils.inject(viewHolder,convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Middle rows get no avatar. Left rows show the other party's avatar with a doctor
		// placeholder, right rows the user's avatar with a patient placeholder, both requested at
		// 140x140.
		if (msgType != 3) {
			
			if (getItemViewType(position) == IMsgViewType.IMVT_COM_MSG) {
				if (toUrl != null) {
					bitmapUtils.display(viewHolder.ivIcon,""+ ImgHttpUtils.setImageSize(toUrl, 140, 140), BitmapHelper
							.setBitmapDisplayConfig(mContext.getResources().getDrawable(
									R.drawable.doctor_default), mContext.getResources().getDrawable(
									R.drawable.doctor_default)));
				}
			} else {
				if (fromUrl != null) {
					bitmapUtils.display(viewHolder.ivIcon, ""+ImgHttpUtils.setImageSize(fromUrl, 140, 140), BitmapHelper
							.setBitmapDisplayConfig(mContext.getResources().getDrawable(
									R.drawable.patient_head_male_0_20), mContext.getResources().getDrawable(
									R.drawable.patient_head_male_0_20)));
				}
			}
		}

		viewHolder.tvSendTime.setText(msg.getCreateDate());
		// Each branch resets the views the other branches change, because a recycled left or right
		// row may last have shown a different message type.
		switch(msgType){
			case 0:
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.ivContent.setVisibility(View.GONE);
				viewHolder.tvContent.setText(Html.fromHtml(msg.getMsgValue()));
				viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewHolder.tvTime.setText("");
				break;
			case 1:
				viewHolder.tvContent.setVisibility(View.GONE);
				viewHolder.ivContent.setVisibility(View.VISIBLE);
				viewHolder.tvContent.setText("");
				// These defaults are changed on the shared loader, so they also apply to any later
				// display call that passes no config of its own.
				bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_picture);
				bitmapUtils.display(viewHolder.ivContent,""+ImgHttpUtils.setImageSize(msg.getMsgValue(), 140,140));
				break;
			// A voice message shows only a playing icon at the right of the text view; its audio
			// URL is played from the click listener below.
			case 2:
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.ivContent.setVisibility(View.GONE);
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.chatto_voice_playing_list, 0);
				break;
			case 3:
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.ivContent.setVisibility(View.GONE);
				viewHolder.tvContent.setText(Html.fromHtml(msg.getMsgValue()));
				viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// Listeners are replaced on every bind, so a recycled row never acts on the message it
		// showed before; only type 2 reacts to this click.
		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(msgType == 2){
					LogUtils.e(""+msg.getMsgValue());//有声文件地址
					playAudio(""+msg.getMsgValue());
				}
			}
		});
		
		// Requests the same image at the current display width and height, and passes that URL to
		// BigPictureActivity under the "imgPath" extra.
		viewHolder.ivContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int width = wm.getDefaultDisplay().getWidth();  
				int height = wm.getDefaultDisplay().getHeight();  
				String bigImagePath = ""+ImgHttpUtils.setImageSize(msg.getMsgValue(),width,height);
				intent = new Intent(mContext,BigPictureActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imgPath", bigImagePath);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	 /**
	  * Stops any clip that is playing, then resets the player to the idle state that setDataSource
	  * requires and prepares it asynchronously. Playback starts in the prepared listener, not in
	  * this method, and any exception, such as a bad URL, is only printed.
	  */
	 private void playAudio(String name) {
	    	try {  
                if (mMediaPlayer == null) {  
                    mMediaPlayer = new MediaPlayer();  
                } else {  
                    if (mMediaPlayer.isPlaying()) {  
                    	mMediaPlayer.stop();
                    }  
                }
                 mMediaPlayer.reset();
                 mMediaPlayer.setDataSource(name);
                 mMediaPlayer.prepareAsync();  
                 
                 mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					// Stopping on completion leaves the player needing a reset before reuse, which
					// playAudio does on each call.
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.stop();
					}
				});
                 
                 
                 mMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() { 
                     public void onPrepared(MediaPlayer mediaPlayer) { 
                         // 就绪
                    	 mediaPlayer.start();  
                     } 
                 }); 
                 mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Shows a short toast on every buffering update below 100 percent.
						if (percent < 100) {
							Toast.makeText(mContext, "正在加载", Toast.LENGTH_SHORT).show();
						}
						LogUtils.d("percent:  " + percent);
					}
				});
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
	    }
	 
	 /**
	  * Frees the player's native resources; an exception from release is only printed.
	  */
	 public void stopPlayer(){
		 if (mMediaPlayer != null) {
			 try{
				 mMediaPlayer.release();
				}catch(Exception e){
					e.printStackTrace();
				}
		 }
	 }
	 /**
	  * Views are looked up once per inflated row and cached in the row's tag.
	  */
	 static class ViewHolder {
		@ViewInject(R.id.tv_username)
		public TextView tvUserName;
		@ViewInject(R.id.tv_sendtime)
		public TextView tvSendTime;
		@ViewInject(R.id.tv_time)
		public TextView tvTime;
		@ViewInject(R.id.iv_userhead)
		public ImageView ivIcon;
		@ViewInject(R.id.tv_chatcontent)
		public TextView tvContent;
		@ViewInject(R.id.iv_chatcontent)
		public ImageView ivContent;
		@ViewInject(R.id.rl_userhead)
		public RelativeLayout rlUserhead;
	}

}
