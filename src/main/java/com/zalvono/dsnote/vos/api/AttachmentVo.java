/*
 * Describes one attachment through read-only getters. There are no setters or constructor, so the
 * fields keep whatever values are set from outside the class. size is a long, while ctime and
 * mtime are int, unlike the long times in the note types that hold attachments.
 */
package com.zalvono.dsnote.vos.api;

public class AttachmentVo {
	private String name;
	private String md5;
	private long size;
	private String type;
	private int width;
	private int height;
	private int ctime;
	private int mtime;
	private String ref;
	private String extra;
	private boolean convert;
	private boolean rotate;
	private String source;
	
	public String getName() {
		return this.name;
	}
	public String getMD5() {
		return this.md5;
	}
	public long getSize() {
		return this.size;
	}
	public String getType() {
		return this.type;
	}
	public int getWidth() {
		return this.width;
	}
	public int getHeight() {
		return this.height;
	}
	public int getCtime() {
		return this.ctime;
	}
	public int getMtime() {
		return this.mtime;
	}
	public String getRef() {
		return this.ref;
	}
	public String getExtra() {
		return this.extra;
	}
	public boolean isConvert() {
		return this.convert;
	}
	public boolean isRotate() {
		return this.rotate;
	}
	public String getSource() {
		return this.source;
	}
}
