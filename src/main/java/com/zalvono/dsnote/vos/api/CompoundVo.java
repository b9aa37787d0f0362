/*
 * Response whose data pairs a has_fail flag with a list of results kept as raw Gson JsonObject
 * values, left undecoded for the caller to read.
 */
package com.zalvono.dsnote.vos.api;

import com.google.gson.JsonObject;

import java.util.List;

public class CompoundVo extends BasicVo {
	private CompoundDataVo data;
	
	public CompoundDataVo getData() {
		return this.data;
	}
	
	public static class CompoundDataVo {
		private boolean has_fail;
		private List<JsonObject> result;
		
		public boolean hasFail() {
			return this.has_fail;
		}
		public List<JsonObject> getResult() {
			return this.result;
		}
	}
}
