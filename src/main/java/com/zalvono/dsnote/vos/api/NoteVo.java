/*
 * Single-note response whose data holds the full note payload, which is also the element type of
 * NoteListVo, NoteVoV2 and the polling status responses. getApproximateSize turns the payload into
 * a rough size figure: a fixed base plus text lengths, attachment count and tag lengths.
 */
package com.zalvono.dsnote.vos.api;

import java.util.HashMap;
import java.util.List;

public class NoteVo extends BasicVo {
	private NoteDataVo data;
	
	public NoteDataVo getData() {
		return this.data;
	}

	/**
	 * Returns 0 when there is no data. Otherwise it starts at 1000 and adds the lengths of title,
	 * brief and content (a null one counts as 0), 100 per attachment, and the length of each tag.
	 * Example: a 5-character title, 20-character content, no brief, 2 attachments and tags "a" and
	 * "bc" give 1000+5+20+200+3 = 1228.
	 */
	public long getApproximateSize() {
		if(data == null) return 0;
		long total = 1000;
		total += (data.title == null ? 0 : data.title.length());
		total += (data.brief == null ? 0 : data.brief.length());
		total += (data.content == null ? 0 : data.content.length());
		
		if(data.attachment != null)
			total += data.attachment.size() * 100L;

		if(data.tag != null)
			for (String tag : data.tag)
				total += tag.length();

		return total;
	}
	
	public static class NoteDataVo {
		private boolean recycle;
		private long mtime;
		private long ctime;
		private String object_id;
		private String link_id;
		private boolean individual_joined;
		private boolean individual_shared;
		private String old_parent_id;
		private String parent_id;
		private String category;
		private String ver;
		private double latitude;
		private double longitude;
		private String location;
		private String title;
		private String brief;
		private boolean encrypt;
		
		/**
		 * Permission record for the note, which AclVo.getPerm can reduce to one string. It is held
		 * apart from the perm field below.
		 */
		private AclVo acl;
		
		private String source_url;
		private OwnerVo owner;
		
		private String perm;
		
		private List<String> tag;
		private String content;
		private HashMap<String, AttachmentVo> attachment;
		
		private ThumbVo thumb;

		public String getObjectId() {
			return this.object_id;
		}
		public String getCategory() {
			return this.category;
		}
		public String getTitle() {
			return this.title;
		}
		public String getBrief() {
			return this.brief;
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
		public boolean isEncrypt() {
			return encrypt;
		}
		public String getVer() {
			return this.ver;
		}
		public double getLatitude() {
			return this.latitude;
		}
		public double getLongitude() {
			return this.longitude;
		}
		public String getLocation() {
			return this.location;
		}
		public String getPerm() {
			return this.perm;
		}
		public boolean isRecycle() {
			return this.recycle;
		}
		public ThumbVo getThumb() {
			return this.thumb;
		}
		public String getSourceURL() {
			return this.source_url;
		}
		public String getLinkId() {
			return link_id;
		}
		public String getParentId() {
			return parent_id;
		}
		public String getOldParentId() {
			return old_parent_id;
		}
		public List<String> getTags() {
			return this.tag;
		}
		public String getContent() {
			return this.content;
		}
		public HashMap<String, AttachmentVo> getAttachment() {
			return this.attachment;
		}
		public boolean isIndividualJoined() {
			return individual_joined;
		}
		public boolean isIndividualShared() {
			return individual_shared;
		}
	}
}
