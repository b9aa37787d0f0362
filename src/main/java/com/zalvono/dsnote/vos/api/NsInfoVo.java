/*
 * Response whose data holds account and server details: hash, uid, username, an admin flag, and a
 * version split into major, minor and build strings that getFullVersion joins.
 */
package com.zalvono.dsnote.vos.api;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class NsInfoVo extends BasicVo {
	private NsInfoDataVo data;
	
	public NsInfoDataVo getData() {
		return this.data;
	}
	
	public static class NsInfoDataVo {
		/**
		 * allow_share starts true and search_precisely starts false, and these are the values
		 * returned until something overwrites them.
		 */
		private boolean allow_share = true;
		private boolean search_precisely = false;
		
		private String hash;
		private long uid;
		private String username;
		private VersionVo version;
		/**
		 * The JSON key is_admin is bound to the camel-case field isAdmin.
		 */
		@SerializedName("is_admin")
		private boolean isAdmin;
		
		public boolean isAllowShare() {
			return this.allow_share;
		}
		public boolean isSupportSearchPrecisely() {
			return this.search_precisely;
		}
		public String getHash() {
			return this.hash;
		}
		public long getUid() {
			return this.uid;
		}
		public String getUsername() {
			return this.username;
		}
		public VersionVo getVersion() {
			return this.version;
		}
		public boolean isAdmin() { 
			return this.isAdmin; 
		}
	}
	
	public static class VersionVo {
		private String major;
		private String minor;
		private String build;
		public String getBuild() { 
			return this.build; 
		}
		public String getMajor() { 
			return this.major; 
		}
		public String getMinor() { 
			return this.minor; 
		}
		/**
		 * Joins the parts as major.minor-build, so "7", "2" and "1234" give "7.2-1234". A null
		 * part prints as "null", and Locale.ENGLISH fixes the formatting locale.
		 */
		public String getFullVersion() {
			return String.format(Locale.ENGLISH, "%s.%s-%s", major, minor, build);
		}
	}
}
