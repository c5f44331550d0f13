/*
 * Holds one local image's id, file path, display name and album name, set and read back through
 * plain accessors with no checks. The album name here is stored apart from PhotoAlumb's own name,
 * so nothing in either class keeps the two in step.
 */
package com.j1.healthcare.patient.model;

/**
 * 本地图片集
 * 
 */
public class PhotoThumbnail
{

	// 相片ID
	private long id;
	// 图片路径
	private String path;
	// 图片展示名称
	private String displayName;
	// 专辑名称
	private String alumbName;

	public void setPhotoPath(String path)
	{
		this.path = path;
	}

	public String getPhotoPath()
	{
		return path;
	}

	public void setPhotoId(long id)
	{
		this.id = id;
	}

	public long getPhotoId()
	{
		return this.id;
	}

	public void setPhotoDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getPhotoDisplayName()
	{
		return displayName;
	}

	public void setPhotoAlumbName(String name)
	{
		this.alumbName = name;
	}

	public String getPhotoAlumbName()
	{
		return alumbName;
	}

}
