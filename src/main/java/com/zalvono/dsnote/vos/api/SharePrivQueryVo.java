/*
 * Paged query response whose data holds ListVo entries, each a type and name string, plus offset,
 * total and a separate user_list of strings. SharePrivQueryDataVo is a non-static inner class,
 * while ListVo is static.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class SharePrivQueryVo extends BasicVo {
	private SharePrivQueryDataVo data;
	
	public SharePrivQueryDataVo getData() {
		return this.data;
	}
	
	public class SharePrivQueryDataVo {
		private List<ListVo> list;
		private int offset;
		private int total;
		private List<String> user_list;
		
		public List<String> getUserList() {
			return this.user_list;
		}
		public List<ListVo> getList() {
			return this.list;
		}
		public int getOffset() {
			return this.offset;
		}
		public int getTotal() {
			return this.total;
		}
	}
	
	public static class ListVo {
		private String type;
		private String name;
		
		public String getName() {
			return this.name;
		}
		public String getType() {
			return this.type;
		}
	}
}
