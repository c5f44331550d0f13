/*
 * Runs the first-launch guide: three inflated pages are shown in a ViewPager through GuideAdapter,
 * and a page-change listener moves the three indicator dots. The start button handler records in
 * the firstLogin preferences that the guide was passed, then opens the home page.
 */
package com.j1.healthcare.patient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.GuideAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
* @Description：应用引导界面
*/
public class GuideActivity extends Activity {
    //---------------------------------------成员变量-------------------------------------
    @ViewInject(R.id.vp_guide_image) private ViewPager guideImage;
    /**
     * Indicator dots, one per page; the page listener swaps their solid and hollow drawables and
     * hides them on the last page.
     */
    @ViewInject(R.id.iv_page0) private ImageView mPage0;
    @ViewInject(R.id.iv_page1) private ImageView mPage1;
    @ViewInject(R.id.iv_page2) private ImageView mPage2;

    private ArrayList<View> views;
    private GuideAdapter adapter;

    //---------------------------------------初始化----------------------------------------
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_guide);
          ViewUtils.inject(this);

          setValue();

          guideImage.setOnPageChangeListener(new MyOnPageChangeListener());
          guideImage.setAdapter(adapter);
     }

     /** 
      * @Description：赋值
      */
     public void setValue(){
          // The order in which the views are added is the page order, and it must match the
          // indices 0 to 2 handled in onPageSelected.
          LayoutInflater mLi = LayoutInflater.from(this);
          View view1 = mLi.inflate(R.layout.whats1, null);
          View view2 = mLi.inflate(R.layout.whats2, null);
          View view3 = mLi.inflate(R.layout.whats3, null);
          views = new ArrayList<View>();
          views.add(view1);
          views.add(view2);
          views.add(view3);

          adapter  = new GuideAdapter(views);
     }

     /**
      * @Description：点击开始按钮
      */
     public void startbutton(View view){
          // Its public (View) signature lets a layout's onClick attribute bind it. It stores name
          // = second in the private firstLogin preferences. finish() removes the guide from the
          // back stack, so Back from the home page does not return here.
          SharedPreferences preferences = getSharedPreferences("firstLogin", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("name", "second");
          editor.commit();
          Intent intent = new Intent(this, HomePageActivity.class);
          startActivity(intent);
          finish();
    }

    /**
     * @Description：引导界面ViewPager监听类
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

       
        /**
         * The interface requires this callback and onPageScrolled; only page selection is acted
         * on.
         */
        public void onPageScrollStateChanged(int position) {

        }

        
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        
        public void onPageSelected(int position) {
            // Pages 0 and 1 show all dots with the current one solid; page 1, for example, makes
            // dot 1 solid and dots 0 and 2 hollow. Page 0 leaves dot 2's drawable as it was.
            switch(position){
            case 0 :
                mPage0.setVisibility(View.VISIBLE);
                mPage1.setVisibility(View.VISIBLE);
                mPage2.setVisibility(View.VISIBLE);
                mPage0.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_solid));
                mPage1.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_hollow));
                break;
            case 1 :
                mPage0.setVisibility(View.VISIBLE);
                mPage1.setVisibility(View.VISIBLE);
                mPage2.setVisibility(View.VISIBLE);
                mPage1.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_solid));
                mPage0.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_hollow));
                mPage2.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_hollow));
                break;
            case 2 : 	
                // On the last page all three dots are hidden, so the drawables set next are not
                // seen until an earlier page is selected and sets them again.
                mPage0.setVisibility(View.GONE);
                mPage1.setVisibility(View.GONE);
                mPage2.setVisibility(View.GONE);
                mPage2.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_solid));
                mPage1.setImageDrawable(getResources().getDrawable(R.drawable.guide_roll_hollow));
                break ;
            }
        }
    }
}
