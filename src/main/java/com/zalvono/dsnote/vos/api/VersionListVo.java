/*
 * Response listing versions: VersionsDataVo carries the VersionVo list with count, offset and
 * total, and each VersionVo gives author, id, modify time, version string, the last_version list
 * and a CommitMsgVo with a device string and a listable flag.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

public class VersionListVo extends BasicVo{
    /**
     * VersionsDataVo and VersionVo are non-static inner classes, so each needs an enclosing
     * VersionListVo; CommitMsgVo is static.
     */
    public class VersionsDataVo {
        private List<VersionVo> versions;
        private int count;
        private int offset;
        private int total;

        public List<VersionVo> getVersions() {
            return versions;
        }

        public int getCount() {
            return count;
        }

        public int getOffset() {
            return offset;
        }

        public int getTotal() {
            return total;
        }
    }

    public static class CommitMsgVo {
        private String device;
        private boolean listable;
        public String getDevice() { return device; }
        /**
         * Accessor for the flag, named without the usual is prefix.
         */
        public boolean listable() { return listable; }
    }

    public class VersionVo {
        private String author;
        private CommitMsgVo commit_msg;
        private int id;
        private List<String> last_version;
        private long mtime;
        private String version;

        public String getAuthor() {
            return author;
        }

        public CommitMsgVo getCommitMsg() {
            return commit_msg;
        }

        public int getId() { return id; }

        public List<String> getLastVersion() {
            return last_version;
        }

        public long getMtime() {
            return mtime;
        }

        public String getVersion() {
            return version;
        }
    }

    private VersionsDataVo data;

    public VersionsDataVo getData() {
        return data;
    }
}
