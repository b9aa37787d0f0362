/*
 * Paged shortcut list response: data holds ShortcutVo entries with offset and total. Each shortcut
 * has an id, category, title, string items, an owner and an acl whose getPerm gives one permission
 * string. These fields match the notebook payload, except that id takes the place of object_id.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class ShortcutListVo extends BasicVo {
	private ShortcutsDataVo data;
	
	public ShortcutsDataVo getData() {
		return this.data;
	}
	
	public class ShortcutsDataVo {
		private List<ShortcutVo> shortcuts;
		private int offset;
		private int total;
		
		public List<ShortcutVo> getShortcuts() {
			return this.shortcuts;
		}
		public int getOffset() {
			return this.offset;
		}
		public int getTotal() {
			return this.total;
		}
	}
	
	public static class ShortcutVo {
		private String id;
		private String category;
		private String title;
		private List<String> items;
		private OwnerVo owner;
		private AclVo acl;
		
		public String getId() {
			return this.id;
		}
		public String getCategory() {
			return this.category;
		}
		public String getTitle() {
			return this.title;
		}
		public List<String> getItems() {
			return this.items;
		}
		public OwnerVo getOwner() {
			return this.owner;
		}
		public AclVo getAcl() {
			return this.acl;
		}
	}
}
