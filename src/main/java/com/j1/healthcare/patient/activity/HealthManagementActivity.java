/*
 * Shows the health-management menu, whose tiles lead to the doctor and medical-record screens.
 * clickView, bound to the tile ids through xUtils' @OnClick, checks the shared user session. When
 * a user is logged in it opens the target screen; otherwise it shows a toast and opens
 * LoginActivity. startAnim and clickAnim hold the tile animations, and clickAnim chains a
 * translate, a scale on a copy image, and finally the given intent.
 */
package com.j1.healthcare.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.wireless.viewcache.HYUserSessionCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
* @ClassName: HealthManagementActivity.java
* @Description：健康管理Activity
*/
public class HealthManagementActivity extends BaseActivity {
    //---------------------------------控件集合-------------------------------------
    @ViewInject(R.id.ab_title) private ActionBar titleBar;
    @ViewInject(R.id.lv_my_doctor) private ImageView myDoctor;
    @ViewInject(R.id.lv_my_case) private ImageView myCase;
    @ViewInject(R.id.lv_more) private ImageView more;
    @ViewInject(R.id.rl_health) private RelativeLayout rlHealth;
    
     //---------------------------------属性集合-------------------------------------
    private Intent intent;
    /**
     * Replaced on each clickAnim call and started on the copy image by that call's translate
     * listener.
     */
    private Animation scaleAnimation;
    private Context mContext;
    
    //---------------------------------生命周期方法---------------------------------
    /*
       * 初始化
    */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_health_management);
          ViewUtils.inject(this);
          setValue();
     }

      /**
       * @Description：赋值
       */
     public void setValue(){
    	mContext = this;
        titleBar.setTitle("健康管理");
        // This screen shows only a title; the back and confirm buttons are both hidden.
        titleBar.setBackVisible(View.GONE);
        titleBar.setConfirmVisible(View.GONE);
      }

      @Override
      protected void onResume() {
          super.onResume();
      }

      
    /** 
     * @Description：点击
     */
    @OnClick({
        R.id.lv_my_doctor, R.id.lv_my_case, R.id.lv_more
    })
    public void clickView(View view){
        // Each branch checks HYUserSessionCacheBean first, so the target screens open only for a
        // logged-in user; anyone else is sent to LoginActivity with a short toast.
        switch(view.getId()){
        case R.id.lv_my_doctor :
        	if(HYUserSessionCacheBean.shareInstance().isLogin()){
                intent = new Intent(mContext, MyDoctorActivity.class);
                startActivity(intent);
        	}else {
        		Toast.makeText(mContext, "你还没有登录，请先登录",Toast.LENGTH_SHORT).show();
        		intent = new Intent(mContext,LoginActivity.class);
        		startActivity(intent);
			}
            break;
        case R.id.lv_my_case :
        	if(HYUserSessionCacheBean.shareInstance().isLogin()){
        		// DossierFolderActivity requests its history with the session user's id, which is
        		// why the login check comes first.
        		intent = new Intent(mContext, DossierFolderActivity.class);
				startActivity(intent);
			}else{
        		Toast.makeText(mContext, "你还没有登录，请先登录",Toast.LENGTH_SHORT).show();
        		intent = new Intent(mContext,LoginActivity.class);
        		startActivity(intent);
			}
            break;
        }
    }

    /** 
     * @Description：开始页面滑动动画
     */
    public void startAnim(ImageView imageView, int translate){
        // Pairs the given translate resource with R.anim.my_alpha; AnimationSet(true) makes both
        // share the set's interpolator.
        Animation translateAnimation = AnimationUtils.loadAnimation(this, translate);
        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.my_alpha);
        AnimationSet  animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        imageView.startAnimation(animationSet);
    }


    /** 
     * @Description：点击按下动画
     */
    public void clickAnim(final ImageView imageView, final int translate, 
    		final Intent intent, final ImageView imageViewCopy){
        // Order of steps: the translate runs on imageView; when it ends, imageViewCopy replaces it
        // and runs the scale; when the scale ends, the intent starts.
        final Animation translateAnimation = AnimationUtils.loadAnimation(this, translate);
        imageView.startAnimation(translateAnimation);
        scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.my_scale);
        // Fill-after keeps the copy in its scaled state once the scale ends, until its listener
        // hides the copy.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setFillEnabled(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swaps the moved image for its copy, so the scale plays on a view that has no
                // translate applied.
                translateAnimation.cancel();
                imageView.setVisibility(View.GONE);
                imageViewCopy.setVisibility(View.VISIBLE);
                imageViewCopy.startAnimation(scaleAnimation);
            }
        });
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The activity starts before the copy is hidden, so the scaled copy stays on
                // screen until the new screen is launched.
                startActivity(intent);
                imageViewCopy.setVisibility(View.GONE);
            }
        });
    }
}
