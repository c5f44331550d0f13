/*
 * Shows one banner image at a time with a row of dot indicators, advanced every three seconds by a
 * background timer and by horizontal swipes, and opens the banner's target on a tap. Callers set
 * the count with setMaxNumber, the banners with addHomeBanner and the dots with addALlIndicator,
 * then call startAutoPlay. maxNumber drives swipe wrap-around, the dot loop and the timer's
 * modulus, so it should match both lists. The timer thread only advances currentAutoIndex and
 * posts a message, and autoHandler redraws the image and dots. A press stops the timer and a
 * release or cancel restarts it.
 */
package com.j1.healthcare.patient.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.activity.DoctorProfileActivity;
import com.j1.healthcare.patient.activity.WebViewActivity;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.model.H5Request;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.pb.model.HYHome;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 类AdvertView的实现描述：广告
 */
public class AdvertView extends RelativeLayout {

    /**
     * Prefixes compared with a banner's target URL in onTouchEvent to choose how it is opened;
     * since only startsWith is used, "http" also matches "https".
     */
    private static final String SCHEME_J1_WIRELESS = "j1wireless";
    private static final String SCHEME_HTTP = "http";

    /**
     * Message codes that AutoTask posts to autoHandler; STOP also shuts the timer down, while
     * RUNNING only redraws.
     */
    private final int RUNNING = 1; // 自动播放消息：继续
    private final int STOP = 2; // 自动播放消息：停止
    private int currentIndex = 0;// 当前位置
    /**
     * Horizontal travel in raw pixels that separates a tap from a swipe. Under 50 counts as a tap
     * and over 50 either way as a swipe. Exactly 50 or -50 falls into neither branch but still
     * redraws the current banner.
     */
    private final int MAX_GAP = 50;// 最大滑动间隔

    /**
     * Number of banners and dots: the wrap limit for swipes, the loop bound in updateIndictor and
     * the modulus in AutoTask.
     */
    private int maxNumber = 0;

    /**
     * Raw screen x on press and release, compared in ACTION_UP to classify the gesture.
     */
    private float xDown = 0;
    private float xUp = 0;

    private float yDown = 0;
    private float yUp = 0;

    private Context mContext;
    private LayoutInflater inflater;

    private RelativeLayout advertLayout;
    
    @ViewInject(R.id.iv_recommend_advert)
    private ImageView advertView;

    private ImageView advertIndicator;
    private ArrayList<ImageView> indicatorList;

    @ViewInject(R.id.ll_indicator)
    private LinearLayout indicatorLayout;

    @ViewInject(R.id.rl_recommend)
    private RelativeLayout recommendLayout;

    private BitmapUtils bitmapUtils;
    
    private SQLOperateImpl sqlOperation;
    
    /**
     * Holds the caller's list as passed in. It stays empty until addHomeBanner is called, and
     * while empty, touches fall through and AutoTask does nothing.
     */
    private ArrayList<HYHome.HomeBanner> homeBannerList;
    /**
     * Set on ACTION_DOWN so that only a gesture that stopped auto play restarts it on ACTION_UP or
     * ACTION_CANCEL.
     */
    private boolean isDown = false;
    public AdvertView(Context context) {
        super(context);
        initLayout(context);
    }

    public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public AdvertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.mContext = context;
        this.sqlOperation = new SQLOperateImpl(mContext);
        this.indicatorList = new ArrayList<ImageView>();
        this.homeBannerList = new ArrayList<HYHome.HomeBanner>();
        this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.advertLayout = (RelativeLayout) inflater.inflate(R.layout.advert_view, null);
        ViewUtils.inject(this, advertLayout);
        this.addView(advertLayout);
        initBitmapUtils();
    }
    
    private void initBitmapUtils() {
        bitmapUtils = BitmapHelper.getBitmapUtils(mContext);
        // RGB_565 stores two bytes per pixel with no alpha, and the maximum size is tied to the
        // screen size, which keeps banner bitmaps small in memory.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
    }
    
    public void setMaxNumber(int number)
    {
        this.maxNumber = number;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
       
        // Ignores touches until banners exist. While currentAutoIndex is still -1 a gesture passes
        // this check, so swipes work before the first timer tick.
        if(homeBannerList == null||homeBannerList.size() ==0||currentAutoIndex > homeBannerList.size() -1 )
        {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the timer on press keeps the banner from changing under the finger;
                // isDown marks that this gesture owns the restart.
                xDown = event.getRawX();
                yDown = event.getY();
                stopAutoPlay();
                isDown = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent that takes the gesture sends a cancel instead of the finger up.
                if(isDown)
                {
                    startAutoPlay();
                    isDown = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isDown)
                {
                    startAutoPlay();
                    isDown = false;
                }
                xUp = event.getRawX();
                yUp = event.getY();
                if(Math.abs(xUp - xDown) < MAX_GAP)
                {                   
                  // Before the first tick currentAutoIndex is -1, so a tap at that point is
                  // consumed without opening anything.
                  if(homeBannerList == null||homeBannerList.size() ==0||currentAutoIndex > homeBannerList.size() ||currentAutoIndex < 0 )
                  {
                      return true;
                  }else
                  {
                     Intent i_webview = new Intent(mContext,DoctorProfileActivity.class);
                        Bundle bundle_webview = new Bundle();
                        bundle_webview.putString("homebanner", this.homeBannerList.get(currentAutoIndex).getTargetUrl());
                        i_webview.putExtras(bundle_webview);
                        String targetUrl = homeBannerList.get(currentAutoIndex).getTargetUrl();
                        if(StringUtils.isNotBlank(targetUrl))
                        {
                            // Web links open inside WebViewActivity through a serializable
                            // H5Request with a back button and no action bar. The break leaves the
                            // switch, so the method returns true.
                            if (targetUrl.startsWith(SCHEME_HTTP)) {
                                H5Request h5ProfileRequest = new H5Request();
                                h5ProfileRequest.setUrl(targetUrl);
                                h5ProfileRequest.setIsBackable(true);
                                h5ProfileRequest.setIsShowActionBar(false);
                                Intent intentWebview = new Intent(mContext, WebViewActivity.class);
                                Bundle bundleProfile = new Bundle();
                                bundleProfile.putSerializable("h5Request", h5ProfileRequest);
                                intentWebview.putExtras(bundleProfile);
                                this.mContext.startActivity(intentWebview);
                                break;
                            }else if(targetUrl.startsWith(SCHEME_J1_WIRELESS))
                            {
                                Uri uri = Uri.parse(targetUrl);  
                                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                mContext.startActivity(intent);
                            }else
                            {
                                Toast.makeText(mContext, targetUrl, Toast.LENGTH_SHORT).show();
                                Uri uri = Uri.parse(targetUrl);  
                                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                mContext.startActivity(intent);
                            }
                        }
                  }
                }
                else
                {
                    // Swipes need at least two banners; with one or none the touch is reported as
                    // unhandled.
                    if(homeBannerList != null&&homeBannerList.size() > 1)
                    {
                       
                        // Example with maxNumber 3: a right swipe from 2 wraps to 0, and a left
                        // swipe from 0 is first set to 3 and then reduced to 2.
                        if (xUp - xDown > MAX_GAP) { // 向右滑动
                            currentAutoIndex = currentAutoIndex + 1;
                            if (currentAutoIndex >= maxNumber) {
                                currentAutoIndex = 0;
                            }
                        } else if (xUp - xDown < -MAX_GAP) { // 向左滑动
                            if (currentAutoIndex <= 0) {
                                currentAutoIndex = maxNumber;
                            }
                            currentAutoIndex = currentAutoIndex - 1;
                        } 

                        updateAdvertView(currentAutoIndex);
                        updateIndictor(currentAutoIndex);
                    }else
                    {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 更改显示
     * 
     * @param position
     *            页面的位置
     */
    private void updateAdvertView(int position) {

        // Out-of-range positions, including the initial -1, leave the current image as it is.
        if(homeBannerList == null||position >= homeBannerList.size() ||homeBannerList.size() ==0||position < 0){
            return;
        }
        HYHome.HomeBanner homeBanner = homeBannerList.get(position);
        if (homeBanner.getImageUrl() != null && homeBanner.getImageUrl().trim().length() > 0) {
            String url = homeBanner.getImageUrl();
            // Loads asynchronously through BitmapUtils, with default_picture shown while loading
            // and fail_picture on error; a blank image URL keeps the previous picture.
            bitmapUtils.display(advertView, url, BitmapHelper.setBitmapDisplayConfig(
                mContext.getResources().getDrawable(R.drawable.default_picture),
                mContext.getResources().getDrawable(R.drawable.fail_picture)));
        }
        invalidate();
    }

    /**
     * 更新指示图层
     * 
     * @param position
     *            页面的位置
     */
    private void updateIndictor(int position) {
        // Checks position only against indicatorList, but the loop runs up to maxNumber, so
        // maxNumber must not exceed the number of dots added.
        if (indicatorList == null||position >= indicatorList.size() ||position < 0) {
            return;
        }
        for (int i = 0; i < maxNumber; i++) {
            if (position == i) {
                indicatorList.get(position).setImageResource(R.drawable.advert_indicator_selected);
            } else {
                indicatorList.get(i).setImageResource(R.drawable.advert_indicator);
            }
        }
        // A single dot carries no information, so the row is hidden when maxNumber is 1.
        if(maxNumber ==1)
        {
            indicatorLayout.setVisibility(View.GONE);
        }else
        {
            indicatorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void addHomeBanner(ArrayList<HYHome.HomeBanner> homeBannerList) {
        this.homeBannerList = homeBannerList;
    }

    /**
     * 添加图层指示
     */
    public void addImageIndicator() {
        // Each call appends one dot with resource-defined right and bottom margins and re-pins the
        // dot row to the bottom centre of the banner image. It also marks dot 0 as selected,
        // because currentIndex stays 0.
        advertIndicator = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(
            R.dimen.dimen_6px);
        layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(
            R.dimen.dimen_10px);
        advertIndicator.setLayoutParams(layoutParams);
        advertIndicator.setImageResource(R.drawable.advert_indicator);
        indicatorLayout.addView(advertIndicator);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_recommend_advert);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        indicatorLayout.setLayoutParams(lp);
        indicatorList.add(advertIndicator);
        indicatorList.get(currentIndex).setImageResource(R.drawable.advert_indicator_selected);
    }
    
    /**
     * 添加所有的指示
     */
    public void addALlIndicator()
    {
        // Clears old dots first, so repeated calls rebuild exactly maxNumber dots instead of
        // appending more; nothing is added when maxNumber is zero or negative.
        indicatorLayout.removeAllViews();
        indicatorList.clear();
        if(maxNumber > 0)
        {
            for(int i = 0 ; i< maxNumber ;i++)
            {
                addImageIndicator();
            }
        }
    }

    private ScheduledExecutorService autoService;// 自动播放定时任务
    /**
     * Index of the banner on screen, shared by the touch handler, the timer thread and
     * autoHandler; -1 means no banner has been shown yet.
     */
    private int currentAutoIndex = -1;
    /**
     * 开始自动播放
     */
    public void startAutoPlay()
    {
        // Each call creates a new single-thread executor whose first tick comes after four seconds
        // and then every three; stopAutoPlay shuts down only the executor currently referenced.
        autoService = Executors.newSingleThreadScheduledExecutor();
        autoService.scheduleAtFixedRate(new AutoTask(), 4, 3, TimeUnit.SECONDS);
    }
    
    public void stopAutoPlay()
    {
        if(autoService!= null)
        {
            // shutdown stops further periodic runs, and setting the field to null lets the check
            // above tell that no timer is active.
            autoService.shutdown();
            autoService = null;
        }
    }
    
    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs the view and applies view updates there rather than on the timer thread.
     */
    private Handler autoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP:
                    stopAutoPlay();
                    break;
            }
            // The redraw runs for both message codes, so a single banner is still drawn once
            // before the timer stops.
            updateAdvertView(currentAutoIndex);
            updateIndictor(currentAutoIndex);
        }
    };
    
    private class AutoTask implements Runnable
    {
        @Override
        public void run()
        {
            if(homeBannerList == null||homeBannerList.size() ==0)
            {
                return;
            }
            // Advances and wraps the index; with maxNumber 3 the sequence starting from -1 is 0,
            // 1, 2, 0.
            currentAutoIndex = (currentAutoIndex + 1) % maxNumber;
            // A lone banner needs no rotation, so the task asks the handler to stop the timer
            // after drawing it.
            if (homeBannerList.size() == 1) {
                Message msg = autoHandler.obtainMessage();
                msg.what = STOP;
                autoHandler.sendMessage(msg);
            } else {
                Message msg = autoHandler.obtainMessage();
                msg.what = RUNNING;
                autoHandler.sendMessage(msg);
            }
        }
    }
}
