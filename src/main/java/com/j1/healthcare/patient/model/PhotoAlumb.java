/*
 * Groups local photos under one album id and name. Photos are appended one at a time with
 * addPhotoList, and the list is created in the constructor, so a new album starts with an empty
 * list rather than null.
 */
package com.j1.healthcare.patient.model;

import java.util.ArrayList;

/**
 * 本地图库专辑
 * 
 */
public class PhotoAlumb
{

	private long alumbId;
	// 专辑名称
	private String alumbName;
	// 专辑相片集
	private ArrayList<PhotoThumbnail> photoThmnails;

	public PhotoAlumb()
	{
		this.photoThmnails = new ArrayList<PhotoThumbnail>();

	}

	public void setAlumbId(long id)
	{
		this.alumbId = id;
	}

	public long getALumbId()
	{
		return this.alumbId;
	}

	public void setAlumbName(String alumbName)
	{
		this.alumbName = alumbName;
	}

	public String getAlumbName()
	{
		return this.alumbName;
	}

	public void addPhotoList(PhotoThumbnail photo)
	{
		this.photoThmnails.add(photo);

	}

	/**
	 * 获取相册中的所有相片
	 */
	public ArrayList<PhotoThumbnail> getPhotoList()
	{
		// Returns the live list, so changes a caller makes to it alter the album's contents and
		// its count.
		return photoThmnails;
	}

	public long getAlumbNum()
	{
		// The list is only ever assigned in the constructor, so this returns its size widened to
		// long, 0 for an empty album.
		return photoThmnails == null ? 0 : photoThmnails.size();
	}

}
