package com.obnolor.storage;

import java.util.Date;

/**
 * One local record of a camera's album folder: an image (.jpg) or a video clip.
 */
public class ALBUM_ITEM
{
	private boolean image;
	private Date date;
	private long size;
	private String path;

	public ALBUM_ITEM(boolean image, Date date, long size, String path)
	{
		this.image = image;
		this.date = date;
		this.size = size;
		this.path = path;
	}

	public boolean getImage() { return image; }
	public Date getDate() { return date; }
	public long getSize() { return size; }
	public String getPath() { return path; }
}
