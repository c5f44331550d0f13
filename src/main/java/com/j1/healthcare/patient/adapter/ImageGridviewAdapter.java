package com.j1.healthcare.patient.adapter;

import android.app.Activity;

import com.j1.healthcare.patient.R;

import java.util.List;

/**
 * The treatment pictures of a dossier course: the same grid as a question's pictures.
 */
public class ImageGridviewAdapter extends QuestionDetailGvAdapter {

	public ImageGridviewAdapter(Activity activity, List<String> imgPaths, List<String> bigImgPaths) {
		super(activity, imgPaths, bigImgPaths, R.layout.image_gridview_item);
	}
}
