/*
 * Holds the criteria of a search query that a NotebookDao can carry. The criteria are notebook
 * IDs, tags with a flag for combining them with AND, and optional modified-time and created-time
 * ranges. Title and keyword text complete the set. The time bounds are nullable Long values, so an
 * absent bound is told apart from zero. Instances come from createSearchQueryDao, and every field
 * can be replaced later through a setter.
 */
package com.zalvono.dsnote.daos;

import java.util.List;

public class SearchQueryDao {
	private List<String> notebookIds;
	private List<String> tags;
	private boolean tagAndOperator;
	/**
	 * Each time bound is a boxed Long so that null can mark a missing bound; unboxing these
	 * getters into a long throws when the value is null.
	 */
	private Long mtime_end;
	private Long mtime_start;
	private Long ctime_end;
	private Long ctime_start;
	private String title;
	private String keyword;

	public List<String> getNotebookIds() {
		return notebookIds;
	}

	public void setNotebookIds(List<String> notebookIds) {
		this.notebookIds = notebookIds;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * Named with get rather than is, so callers must use getTagAndOperator().
	 */
	public boolean getTagAndOperator() {
		return tagAndOperator;
	}

	public void setTagAndOperator(boolean tagAndOperator) {
		this.tagAndOperator = tagAndOperator;
	}

	public Long getMtimeEnd() {
		return mtime_end;
	}

	public void setMtimeEnd(Long mtime_end) {
		this.mtime_end = mtime_end;
	}

	public Long getMtimeStart() {
		return mtime_start;
	}

	public void setMtimeStart(Long mtime_start) {
		this.mtime_start = mtime_start;
	}

	public Long getCtimeEnd() {
		return ctime_end;
	}

	public void setCtimeEnd(Long ctime_end) {
		this.ctime_end = ctime_end;
	}

	public Long getCtimeStart() {
		return ctime_start;
	}

	public void setCtimeStart(Long ctime_start) {
		this.ctime_start = ctime_start;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Each range is passed end before start, and all four bounds share the type Long, so swapping
	 * them compiles silently; tagAndOperator comes last, not next to tags.
	 */
	public static SearchQueryDao createSearchQueryDao(List<String> notebookIds,
	                                                  List<String> tags,
	                                                  Long mtime_end,
	                                                  Long mtime_start,
	                                                  Long ctime_end,
	                                                  Long ctime_start,
	                                                  String title,
	                                                  String keyword,
	                                                  boolean tagAndOperator) {
		return new SearchQueryDao(notebookIds, tags, mtime_end, mtime_start, ctime_end, ctime_start, title, keyword,
								  tagAndOperator);
	}

	private SearchQueryDao(List<String> notebookIds,
	                       List<String> tags,
	                       Long mtime_end,
	                       Long mtime_start,
	                       Long ctime_end,
	                       Long ctime_start,
	                       String title,
	                       String keyword,
	                       boolean tagAndOperator) {
		this.notebookIds = notebookIds;
		this.tags = tags;
		this.mtime_end = mtime_end;
		this.mtime_start = mtime_start;
		this.ctime_end = ctime_end;
		this.ctime_start = ctime_start;
		this.title = title;
		this.keyword = keyword;
		this.tagAndOperator = tagAndOperator;
	}
}
