/*
 * Holds an access-control record decoded with Gson: an enabled flag, per-user and per-group
 * permission entries keyed by long id, and a public entry. The JSON key "public" is bound to the
 * field public_ because public is a Java keyword. getPerm reduces the user and group entries to
 * one permission string. equals compares all four fields, and the map entries compare through
 * their own equals.
 */
package com.zalvono.dsnote.vos.api;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class AclVo {
	private boolean enabled;
	private HashMap<Long, DSMUserVo> dsm_user;
	private HashMap<Long, DSMGroupVo> dsm_group;
	@SerializedName("public")
	private PublicVo public_;
	
	public boolean isEnabled() {
		return this.enabled;
	}
	public HashMap<Long, DSMUserVo> getDSMUser() {
		return this.dsm_user;
	}
	public HashMap<Long, DSMGroupVo> getDSMGroup() {
		return this.dsm_group;
	}
	public PublicVo getPublic() {
		return this.public_;
	}

	@Override
	public boolean equals(Object o) {
		if(o==null) return false;
		if(!(o instanceof AclVo)) return false;
		AclVo that = ((AclVo)o);

		return new EqualsBuilder()
				.append(this.enabled, that.enabled)
				.append(this.dsm_user, that.dsm_user)
				.append(this.dsm_group, that.dsm_group)
				.append(this.public_, that.public_)
				.isEquals();
	}
	
	// return "rw", ...
	public String getPerm() {
		// Groups are checked before users, and the first entry whose perm is "rw" returns at once.
		// Otherwise myPerm keeps the perm of the last entry visited. Because HashMap order is
		// unspecified, which non-"rw" value wins depends on map order when there are several.
		// Example: a group with "r" and a user with "rw" give "rw". A lone group with "r" gives
		// "r". Both maps null or empty give null.
		String myPerm = null;
		
		// iterate all group
		if (dsm_group != null) {
			for (DSMGroupVo group : dsm_group.values()) {
				myPerm = group.getPerm();
				if ("rw".equals(myPerm)) {
					return myPerm;
				}
			}
		}
		
		// iterate all users
		if (dsm_user != null) {
			for (DSMUserVo user : dsm_user.values()) {
				myPerm = user.getPerm();
				if ("rw".equals(myPerm)) {
					return myPerm;
				}
			}
		}
		
		return myPerm;
	}
	
	/**
	 * One user's entry. equals compares inherit, name and perm, and returns false for null because
	 * instanceof fails on null.
	 */
	public static class DSMUserVo {
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof DSMUserVo)) return false;
			DSMUserVo that = ((DSMUserVo)o);
			return new EqualsBuilder()
					.append(this.inherit, that.inherit)
					.append(this.name, that.name)
					.append(this.perm, that.perm)
					.isEquals();
		}
		private boolean inherit;
		private String name;
		private String perm;
		public boolean isInherit() {
			return this.inherit;
		}
		public String getName() {
			return this.name;
		}
		public String getPerm() {
			return this.perm;
		}
	}

	/**
	 * Same shape and equals rule as DSMUserVo, but for a group entry.
	 */
	public static class DSMGroupVo {
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof DSMGroupVo)) return false;
			DSMGroupVo that = ((DSMGroupVo)o);
			return new EqualsBuilder()
					.append(this.inherit, that.inherit)
					.append(this.name, that.name)
					.append(this.perm, that.perm)
					.isEquals();
		}
		private boolean inherit;
		private String name;
		private String perm;
		public boolean isInherit() {
			return this.inherit;
		}
		public String getName() {
			return this.name;
		}
		public String getPerm() {
			return this.perm;
		}
	}

	/**
	 * The public entry has no name, so equals compares only inherit and perm.
	 */
	public static class PublicVo {
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof PublicVo)) return false;
			PublicVo that = ((PublicVo)o);
			return new EqualsBuilder()
					.append(this.inherit, that.inherit)
					.append(this.perm, that.perm)
					.isEquals();
		}
		private boolean inherit;
		private String perm;
		public boolean isInherit() {
			return this.inherit;
		}
		public String getPerm() {
			return this.perm;
		}
	}
}
