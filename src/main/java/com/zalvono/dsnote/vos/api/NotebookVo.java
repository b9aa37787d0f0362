/*
 * Single-notebook response whose data holds the notebook payload, which is also the element type
 * of NotebookListVo. The payload shares the acl, owner, times, ver and link_id fields of the note
 * payload in NoteVo. It adds preset and archive flags, a stack string and an items list.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class NotebookVo extends BasicVo {
	private NotebookDataVo data;
	
	public NotebookDataVo getData() {
		return this.data;
	}

	public static class NotebookDataVo {
		private String object_id;
		private String category;
		private String title;
		/**
		 * AclVo.getPerm can reduce this to a single permission string.
		 */
		private AclVo acl;
		private OwnerVo owner;
		private long mtime;
		private long ctime;
		private String ver;
		private String link_id;
		
		private boolean preset;
		private boolean individual_shared;
		
		/**
		 * Items are kept as plain strings rather than nested payloads.
		 */
		private List<String> items;
		private boolean archive;
		private String stack;
		
		public String getObjectId() {
			return this.object_id;
		}
		public String getCategory() {	
			return this.category;
		}
		public String getTitle() {
			return this.title;
		}
		public AclVo getAcl() {
			return this.acl;
		}
		public OwnerVo getOwner() {
			return this.owner;
		}
		public long getMtime() {
			return this.mtime;
		}
		public long getCtime() {
			return this.ctime;
		}
		public String getVer() {
			return this.ver;
		}
		public String getLinkId() {
			return this.link_id;
		}
		public boolean isPreset() {
			return this.preset;
		}
		public boolean isIndividualShared() {
			return this.individual_shared;
		}
		public List<String> getItems() {
			return this.items;
		}
		public boolean isArchive() {
			return this.archive;
		}
		public String getStack() {
			return this.stack;
		}
	}
}
