/*
 * Login response whose data holds the sid and did strings and the is_portal_port flag, each read
 * through a plain getter.
 */
package com.zalvono.dsnote.vos.api;

public class LoginVo extends BasicVo {
	private SidVo data;
	
	public SidVo getData() {
		return this.data;
	}
	
	public static class SidVo {
		private String sid;
		private boolean is_portal_port;
		private String did;
		public String getSid() {
			return this.sid;
		}
		public boolean isPortalPort() {
			return this.is_portal_port;
		}
		public String getDid() {
			return this.did;
		}
	}
}
