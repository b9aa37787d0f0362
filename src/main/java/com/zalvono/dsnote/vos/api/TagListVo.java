/*
 * Response holding one page of tags: TagsDataVo pairs a list of TagVo entries with offset and
 * total counters, and each TagVo has an id, category, title and a list of item strings.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class TagListVo extends BasicVo {

    public static class TagVo {
        private String tag_id;
        private String category;
        private String title;
        private List<String> items;

        public String getTagId() {
            return tag_id;
        }

        public String getCategory() {
            return category;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getItems() {
            return items;
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing TagListVo.
     */
    public class TagsDataVo {
        private List<TagVo> tags;
        private int offset;
        private int total;

        public List<TagVo> getTags() {
            return tags;
        }

        public int getOffset() {
            return offset;
        }

        public int getTotal() {
            return total;
        }
    }

    private TagsDataVo data;

    public TagsDataVo getData() {
        return data;
    }
}
