/*
 * Represents one entry in a share-permission list. The entry is a user or a group, or a header row
 * for either, with a read-only or read-write permission and a numeric ID. It is built through
 * Builder, whose string overloads map text values onto the int constants. Only perm can change
 * after build.
 */
package com.zalvono.dsnote.daos;

import android.text.TextUtils;

public class SharePrivDao {
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_USER_HD = 2;
	public static final int TYPE_GROUP_HD = 3;

	public static final int PERM_RO = 0;
	public static final int PERM_RW = 1;

	private final String name;
	private final int type;
	private int perm;
	private final long id;

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getPerm() {
		return perm;
	}

	public void setPerm(int perm) {
		this.perm = perm;
	}

	public long getId() {
		return id;
	}

	private SharePrivDao(Builder builder) {
		name = builder.name;
		type = builder.type;
		perm = builder.perm;
		id = builder.id;
	}

	public static class Builder {
		private String name;
		private int type;
		private int perm;
		private long id;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * The match on "group" is exact and case-sensitive; any other value, including null, gives
		 * TYPE_USER. The header types are reachable only through the int overload.
		 */
		public Builder setType(String type) {
			if (TextUtils.equals(type, "group")) {
				this.type = TYPE_GROUP;
			} else {
				this.type = TYPE_USER;
			}
			return this;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		/**
		 * Only an exact "ro" gives PERM_RO; any other value, such as "rw", an empty string or
		 * null, gives PERM_RW.
		 */
		public Builder setPerm(String perm) {
			if (TextUtils.equals(perm, "ro")) {
				this.perm = PERM_RO;
			} else {
				this.perm = PERM_RW;
			}
			return this;
		}

		public Builder setPerm(int perm) {
			this.perm = perm;
			return this;
		}

		public Builder setId(long id) {
			this.id = id;
			return this;
		}

		public SharePrivDao build() {
			return new SharePrivDao(this);
		}
	}
}
