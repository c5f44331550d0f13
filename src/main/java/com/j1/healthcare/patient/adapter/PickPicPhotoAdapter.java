/*
 * Feeds a grid of one album's photos, each with a check box, and keeps the picks across the whole
 * gallery. The caller sets three lists: the album photos shown (setPhotoData), every gallery photo
 * (setAllPhotoData) and a checked flag per gallery photo at the same indexes (setPhotoStatus);
 * getView maps each shown photo to its gallery index, so picks stay attached to the right photo
 * when another album is shown. Toggling a box updates the flag list and selPhoPathMap, then
 * reports the map size to the PickPicNumListener, which must be set before any box can change.
 * getSelectedPhotos turns the map into a list of paths.
 */
package com.j1.healthcare.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.model.PhotoThumbnail;
import com.j1.healthcare.patient.utils.BitmapHelper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PickPicPhotoAdapter extends BaseAdapter {
    private ArrayList<PhotoThumbnail> photoList;
    // every photo of the gallery, in the order of the status list
    private ArrayList<PhotoThumbnail> allPhotoList;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    /**
     * Checked flag per gallery index; when null or empty every box renders unchecked and toggles
     * are recorded only in selPhoPathMap.
     */
    private ArrayList<Boolean> phoStatusList;

    /**
     * Reused as the result of getSelectedPhotos; each call clears and refills this same list.
     */
    private ArrayList<String> selPhoPath;
    private int checkedCount = 0;
    private PickPicNumListener pickNumListener;
    /**
     * Gallery index to photo path for each checked box; its size is the pick count reported to the
     * listener.
     */
    private HashMap<Integer, String> selPhoPathMap;
    private Context context;

    public interface PickPicNumListener {
        public void setPickPicNum(int pickPicNum);
    }

    public PickPicPhotoAdapter(Context context) {
        super();
        this.context = context;
        selPhoPath = new ArrayList<String>();
        selPhoPathMap = new HashMap<Integer, String>();
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPickNumListener(PickPicNumListener listener) {
        this.pickNumListener = listener;
    }

    public void setPhotoData(ArrayList<PhotoThumbnail> photoThumbList) {
        this.photoList = photoThumbList;

    }

    public void setPhotoStatus(ArrayList<Boolean> phoStatusList) {
        this.phoStatusList = phoStatusList;
    }

    public void setAllPhotoData(ArrayList<PhotoThumbnail> allPhotoList) {
        this.allPhotoList = allPhotoList;
    }

    /**
     * Must run before the grid shows any cell, since getView calls display on bitmapUtils for
     * every cell.
     */
    public void getBitmapUtils(Context context) {
        this.bitmapUtils = BitmapHelper.getBitmapUtils(context);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // Same settings as the album list: RGB_565 and at most one third of the screen on each
        // side.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
                .getScreenSize(this.context).scaleDown(3));
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    @Override
    public Object getItem(int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoHolder photoHolder = null;
        if (convertView == null) {
            photoHolder = new PhotoHolder();
            convertView = inflater.inflate(R.layout.pickpic_grid_item, null);
            ViewUtils.inject(photoHolder, convertView);
            convertView.setTag(photoHolder);
        } else {
            photoHolder = (PhotoHolder)convertView.getTag();
        }
        final PhotoThumbnail photoThumb = photoList.get(position);
        // the grid shows one album; its photo's status and pick are kept by its index in the whole gallery
        final int index = allPhotoList.indexOf(photoThumb);
        photoHolder.photoTumb.setImageResource(R.drawable.add_picture);
        bitmapUtils.display(
                photoHolder.photoTumb,
                photoThumb.getPhotoPath(),
                BitmapHelper.setBitmapDisplayConfig(context.getResources()
                        .getDrawable(R.drawable.default_picture), context
                        .getResources().getDrawable(R.drawable.fail_picture)));

        // The listener is replaced on every bind, so a recycled box always writes to this row's
        // gallery index and path.
        photoHolder.checkStatus
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // 将当前点击位置修改状态
                        if (phoStatusList != null && phoStatusList.size() != 0) {
                            phoStatusList.set(index, isChecked);
                        }
                        String curPhoPath = photoThumb.getPhotoPath();
                        if (isChecked) {
                            // Selections are keyed by gallery index, so the same path at two indexes
                            // counts as two picks.
                            selPhoPathMap.put(index, curPhoPath);
                        } else {
                            // Removal is by gallery index. It happens only if this path is stored under
                            // some key.
                            if (selPhoPathMap.containsValue(curPhoPath)) {
                                selPhoPathMap.remove(index);
                            }
                        }
                        // The count is taken from the map size instead of being incremented:
                        // checking gallery indexes 3 and 7 gives 2, and then unchecking 3 leaves
                        // 1.
                        checkedCount = selPhoPathMap.size();
                        pickNumListener.setPickPicNum(checkedCount);
                    }
                });
                
        if (phoStatusList != null && phoStatusList.size() != 0) {
            // indexOf returns -1 for a photo missing from allPhotoList and get(-1) throws, so
            // every shown photo must also be in the gallery list.
            boolean isPhoChecked = phoStatusList.get(index);
            // The listener is attached before this call, so when the recycled box's state differs
            // from this row's flag, setChecked fires it with this row's index, writing the same
            // flag back and reporting the count again.
            photoHolder.checkStatus.setChecked(isPhoChecked);
        }else{
            photoHolder.checkStatus.setChecked(false);
        }
        
        return convertView;
    }

    private class PhotoHolder {

        @ViewInject(R.id.iv_photo_thumb)
        ImageView photoTumb;

        @ViewInject(R.id.cb_photo_check)
        CheckBox checkStatus;
    }

    /**
     * Paths come out in HashMap key iteration order, which need not follow gallery or pick order,
     * and the returned list is the adapter's own selPhoPath.
     */
    public ArrayList<String> getSelectedPhotos() {
        if (selPhoPathMap == null) {
            return null;
        }
        selPhoPath.clear();
        Iterator iterator = selPhoPathMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer pos = (Integer)iterator.next();
            selPhoPath.add(selPhoPathMap.get(pos));
        }
        return selPhoPath;
    }
}
