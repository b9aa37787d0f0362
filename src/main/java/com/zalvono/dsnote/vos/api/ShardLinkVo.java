/*
 * Response whose data holds a single url string, returned by getURL.
 */
package com.zalvono.dsnote.vos.api;

public class ShardLinkVo extends BasicVo {
	private ShardLinkDataVo data;

	public ShardLinkDataVo getData() {
		return this.data;
	}
	
	public static class ShardLinkDataVo {
		private String url;
		public String getURL() {
			return this.url;
		}
	}
}
