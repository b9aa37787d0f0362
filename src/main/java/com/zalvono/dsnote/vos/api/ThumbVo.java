/*
 * Carries a thumbnail's name, size, type, md5 and source file id. Only md5 and source can be read
 * back, and only those two take part in the static equals comparison.
 */
package com.zalvono.dsnote.vos.api;

import android.text.TextUtils;

/**
 * A note's thumbnail as sent by the server and stored as JSON in the note row. source is the file
 * id of the attachment the thumbnail was made from.
 */
public class ThumbVo {
	private String name;
	private long size;
	private String type;
	private String md5;
	private String source;

	public void setName(String name) {
		this.name = name;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMD5() {
		return this.md5;
	}
	public String getThumbSource() {
		return this.source;
	}
	public void setThumbSource(String source) {
		this.source = source;
	}

	/**
	 * Two thumbnails are the same when both are absent, or when both exist and come from the same
	 * source file with the same md5.
	 */
	public static boolean equals(ThumbVo a, ThumbVo b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Name, size and type are ignored here; TextUtils.equals counts two null strings as equal,
		// so two thumbnails with neither md5 nor source match.
		return TextUtils.equals(a.md5, b.md5) && TextUtils.equals(a.source, b.source);
	}
}
