/*
 * Holds the response for a smart item: SmartDataVo carries the item's metadata and its saved
 * QueryVo, and QueryVo holds the filter values (parent ids, tags, modify and create time bounds,
 * title, keyword) and whether tags combine with and or or. QueryVo is immutable and built only
 * through createQueryVo, which turns the boolean choice into a stored operator word. getTag hands
 * out cleaned copies of the stored tags.
 */
package com.zalvono.dsnote.vos.api;

import java.util.ArrayList;
import java.util.List;

public class SmartVo extends BasicVo {
    /**
     * Immutable: every field is final and set once by the private constructor, so instances come
     * only from createQueryVo.
     */
    public static class QueryVo {
        private static final String TAG_OPERATOR_AND = "and";
        private static final String TAG_OPERATOR_OR = "or";
        private final List<String> parent_id;
        private final List<String> tag;
        private final Long mtime_end;
        private final Long mtime_start;
        private final Long ctime_end;
        private final Long ctime_start;
        private final String title;
        private final String keyword;
        private final String tag_operator;

        public List<String> getParentId() {
            return parent_id;
        }

        /**
         * Builds a new list on each call, cutting each tag at its last '@': "work@x" gives "work",
         * "a@b@c" gives "a@b", and a tag without '@' is kept whole. Returns null, not an empty
         * list, when no tags are stored.
         */
        public List<String> getTag() {
            List<String> result = null;
            if (tag != null) {
                result = new ArrayList<>();
                for (String t : tag) {
                    int index = t.lastIndexOf('@');
                    if (index != -1) {
                        t = t.substring(0, index);
                    }
                    result.add(t);
                }
            }
            return result;
        }

        public Long getMtimeEnd() {
            return mtime_end;
        }

        public Long getMtimeStart() {
            return mtime_start;
        }

        public Long getCtimeEnd() {
            return ctime_end;
        }

        public Long getCtimeStart() {
            return ctime_start;
        }

        public String getTitle() {
            return title;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getTagOperator() {
            return tag_operator;
        }

        /**
         * True only when the stored word is exactly "and"; null or any other value gives false.
         */
        public boolean getTagAndOperatorBoolean() {
            return tag_operator != null && tag_operator.equals(TAG_OPERATOR_AND);
        }

        public static QueryVo createQueryVo(List<String> parent_id, List<String> tag, final Long mtime_end, final Long mtime_start,
                                            final Long ctime_end, final Long ctime_start, final String title, final String keyword,
                                            boolean and_operator) {
            return new QueryVo(parent_id, tag, mtime_end, mtime_start, ctime_end, ctime_start, title, keyword, and_operator);
        }

        private QueryVo(List<String> parent_id, List<String> tag, final Long mtime_end, final Long mtime_start,
                        final Long ctime_end, final Long ctime_start, final String title, final String keyword, boolean and_operator) {
            // The lists are kept by reference as passed in, so later changes the caller makes to
            // them show through the getters.
            this.parent_id = parent_id;
            this.tag = tag;
            this.mtime_end = mtime_end;
            this.mtime_start = mtime_start;
            this.ctime_end = ctime_end;
            this.ctime_start = ctime_start;
            this.title = title;
            this.keyword = keyword;
            // The operator is stored as a word, "and" for true and "or" for false, so it is never
            // null for an instance built here.
            this.tag_operator = and_operator ? TAG_OPERATOR_AND : TAG_OPERATOR_OR;
        }
    }

    /**
     * Read-only metadata of one smart item together with its QueryVo; fields are exposed through
     * getters only.
     */
    public static class SmartDataVo {
        private AclVo acl;
        private String category;
        private long ctime;
        private String link_id;
        private long mtime;
        private String object_id;
        private OwnerVo owner;
        private String perm;
        private QueryVo query;
        private String title;

        public AclVo getAcl() {
            return acl;
        }

        public String getCategory() {
            return category;
        }

        public long getCtime() {
            return ctime;
        }

        public String getLinkId() {
            return link_id;
        }

        public long getMtime() {
            return mtime;
        }

        public String getObjectId() {
            return object_id;
        }

        public OwnerVo getOwner() {
            return owner;
        }

        public String getPerm() {
            return perm;
        }

        public String getTitle() {
            return title;
        }

        public QueryVo getQuery() {
            return query;
        }
    }

    private SmartDataVo data;

    public SmartDataVo getData() {
        return data;
    }
}
