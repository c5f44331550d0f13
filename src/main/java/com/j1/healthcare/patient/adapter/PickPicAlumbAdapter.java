/*
 * Feeds a list with one row per photo album, showing the album's first photo as a thumbnail, its
 * name and its photo count. The caller hands over the albums with setAlumbData and must call
 * getBitmapUtils before the list shows any album that has photos, because getView loads thumbnails
 * through the bitmapUtils field it sets. Rows reuse recycled views through an AlbumHolder stored
 * as the view's tag.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.PhotoAlumb;
import com.j1.healthcare.patient.model.PhotoThumbnail;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

public class PickPicAlumbAdapter extends BaseAdapter {
    
    /**
     * Null until setAlumbData runs; getCount, getItem and getView read it directly, so the data
     * must be set before the adapter is attached.
     */
    private ArrayList<PhotoAlumb> photoAlumbs;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
  
    private Context context;

    public PickPicAlumbAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAlumbData(ArrayList<PhotoAlumb> albumList) {
        this.photoAlumbs = albumList;
    }

    public void getBitmapUtils(Context context) {
        this.bitmapUtils = BitmapHelper.getBitmapUtils(context);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // RGB_565 stores two bytes per pixel instead of four, and scaleDown(3) divides each side
        // of the screen by three, so a 1080x1920 screen caps decoded thumbnails at 360x640.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(this.context).scaleDown(3));
    }

    @Override
    public int getCount() {
        return photoAlumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return photoAlumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumHolder albumHolder = null;
        if (convertView == null) {
            albumHolder = new AlbumHolder();
            convertView = inflater.inflate(R.layout.pickpic_list_item, null);
            ViewUtils.inject(albumHolder,convertView);
            convertView.setTag(albumHolder);
        }else{
            albumHolder = (AlbumHolder)convertView.getTag();
        }
        
        PhotoAlumb photoAlumb = photoAlumbs.get(position);
        ArrayList<PhotoThumbnail> photoInfoList = photoAlumb.getPhotoList();
        // Only a non-empty photo list gives a thumbnail path; the first photo stands for the
        // album, with default_picture shown while loading and fail_picture if loading fails.
        if (photoAlumb != null && photoInfoList != null
                && photoInfoList.size() > 0) {
            bitmapUtils.display(albumHolder.thumbnail,
                    photoInfoList.get(0).getPhotoPath(),BitmapHelper.setBitmapDisplayConfig(context.getResources().getDrawable(R.drawable.default_picture),
                            context.getResources().getDrawable(R.drawable.fail_picture)));
        }else{
            // The default image is set explicitly so a recycled row does not keep another album's
            // thumbnail.
            albumHolder.thumbnail.setImageResource(R.drawable.default_picture);
        }
        
        albumHolder.albumName.setText(photoAlumb.getAlumbName());
        
        // The count is wrapped in parentheses, so an album of 12 photos shows (12).
        albumHolder.albumNum.setText("(" + photoAlumb.getAlumbNum() +")");
        albumHolder.albumGo.setImageResource(R.drawable.album_go);
        return convertView;
    }
    
    /**
     * ViewUtils.inject fills these fields from the ids in their annotations, so each id must exist
     * in pickpic_list_item.
     */
    private class AlbumHolder{
        
        @ViewInject(R.id.iv_thumbnail)
        ImageView thumbnail;
        
        @ViewInject(R.id.tv_album_name)
        TextView albumName;
        
        @ViewInject(R.id.tv_album_num)
        TextView albumNum;
        
        @ViewInject(R.id.iv_album_go)
        ImageView albumGo;
    }
    
}
