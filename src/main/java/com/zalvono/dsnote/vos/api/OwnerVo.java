/*
 * Owner reference with a long uid and a display name, used by notes, notebooks and shortcuts.
 */
package com.zalvono.dsnote.vos.api;

public class OwnerVo {
	private long uid;
	private String display_name;
	
	public String getDisplayName() {
		return this.display_name;
	}
	public long getUID() {
		return this.uid;
	}
}
