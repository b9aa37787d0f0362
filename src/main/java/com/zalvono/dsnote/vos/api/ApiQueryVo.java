/*
 * Response whose data maps string keys to ApiVo entries.
 */
package com.zalvono.dsnote.vos.api;

import java.util.HashMap;

public class ApiQueryVo extends BasicVo {
	private HashMap<String, ApiVo> data;
	
	public HashMap<String, ApiVo> getData() {
		return this.data;
	}
	
}
