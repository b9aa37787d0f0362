package com.zalvono.dsnote.models;

import android.text.TextUtils;

/**
 * A tag as shown in the tag lists. items is the JSON array of the local note ids carrying the
 * tag, as stored in the tag row. added marks a tag the edited note already has. A faked tag is a
 * placeholder row (a header in the lists) with an empty id and title.
 */
public class Tag {
	private final String tagId;
	private final String title;
	private final boolean faked;
	private String items;
	private boolean added;

	public static Tag createTag(String tagId, String title, boolean added) {
		Tag tag = new Tag(tagId, title, false);
		tag.added = added;
		return tag;
	}

	public static Tag createFakeTag() {
		return new Tag("", "", true);
	}

	private Tag(String tagId, String title, boolean faked) {
		this.tagId = tagId;
		this.title = title;
		this.faked = faked;
	}

	public String getTagId() {
		return tagId;
	}

	public String getTitle() {
		return title;
	}

	public String getItems() {
		return items;
	}

	public void setItems(String items) {
		this.items = items;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public boolean isFaked() {
		return faked;
	}

	/**
	 * Tags are equal when id, title and placeholder flag are; items and added are row state and
	 * do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Tag)) {
			return false;
		}
		Tag tag = (Tag) o;
		return faked == tag.faked && TextUtils.equals(tagId, tag.tagId) && TextUtils.equals(title, tag.title);
	}

	@Override
	public int hashCode() {
		int result = tagId != null ? tagId.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		return 31 * result + (faked ? 1 : 0);
	}
}
