/*
 * Builds a tag hierarchy from slash-separated titles. Each TreeTag wraps a Tag together with its
 * depth, a parent link and a sorted set of children. findParentByList picks the deepest listed
 * node whose title is a path prefix of a given tag's title. mComparator gives a separate ordering
 * that puts faked tags last.
 */
package com.zalvono.dsnote.models;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TreeTag implements Comparable {
	Tag tag;

	int level;

	TreeTag parent;
	/**
	 * The TreeSet orders children through compareTo on exact titles, so a second child with the
	 * same title counts as a duplicate and is not added.
	 */
	TreeSet<TreeTag> childs = new TreeSet<>();

	public TreeTag() {
		// The no-argument form creates the level-0 root around a tag titled root.
		tag = Tag.createTag("root", "root", false);
		level = 0;
	}

	public TreeTag(Tag tag) {
		// level stays 0 until setLevel is called.
		this.tag = tag;
	}

	public Tag getTag() {
		return tag;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setParent(TreeTag parent) {
		this.parent = parent;
	}

	public TreeTag getParent() {
		return parent;
	}

	public TreeSet<TreeTag> getChilds() {
		return childs;
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof TreeTag)  {
			// Titles are compared case-sensitively. Any object that is not a TreeTag compares as
			// equal and returns 0.
			return tag.getTitle().compareTo(((TreeTag) o).tag.getTitle());
		}
		return 0;
	}

	public static TreeTag findParentByList(TreeTag child, List<TreeTag> list) {
		String title = child.getTag().getTitle();
		TreeTag maxParent = null;

		if (list.size() <= 0)
			return null;

		for (int i = 0 ; i < list.size(); i++) {
			TreeTag parent = list.get(i);
			String parentTitle = parent.getTag().getTitle();
			// The added slash stops a title like work from matching workshop/a. Among matches, the
			// longest title wins. Example: for a/b/c, with a and a/b in the list, a/b is returned.
			if (title.startsWith(parentTitle + '/')) {
				if (maxParent == null || maxParent.getTag().getTitle().length() < parentTitle.length()) {
					maxParent = parent;
				}
			}
		}
		return maxParent;
	}

	/*This Comparator classes can be used in TreeSet or TreeMap*/
    public static Comparator<TreeTag> mComparator = (treeTag, t1) -> {
        // Faked tags sort after real ones. Within the same group, titles are compared ignoring
        // case.
        if (treeTag.getTag().isFaked() != t1.getTag().isFaked()) {
            if (treeTag.getTag().isFaked())
                return 1;
            else
                return -1;
        } else {
            return treeTag.getTag().getTitle()
                    .compareToIgnoreCase(t1.getTag().getTitle());
        }
    };

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!(o instanceof TreeTag)) {
			return false;
		}
		TreeTag treeTag = (TreeTag) o;
		// Equality and the hash code depend only on the wrapped tag, not on level, parent or
		// children. They can therefore disagree with compareTo, which uses titles.
		return new EqualsBuilder()
				.append(this.tag, treeTag.tag)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.tag).toHashCode();
	}
}
