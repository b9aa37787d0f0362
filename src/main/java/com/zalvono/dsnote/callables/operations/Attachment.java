/*
 * Holds the fields of one attachment as public mutable fields, which other code can only fill
 * through the nested Builder because the constructor is private. The builder writes straight into
 * a single Attachment it creates up front, and create hands back that same instance.
 */
package com.zalvono.dsnote.callables.operations;

public class Attachment {
    public String ref;
    public String name;
    public String format;
    public String action;
    public String file_id;
    /**
     * Boxed, so it stays null when setCtime is never called, while the primitive convert defaults
     * to false.
     */
    public Long ctime;
    public String extra;
    public boolean convert;

    private Attachment(){}

    public static class Builder{
        Attachment attachment;

        public Builder(){
            attachment = new Attachment();
        }

        public Builder setAction(String action) {
            this.attachment.action = action;
            return this;
        }

        public Builder setExtra(String extra) {
            this.attachment.extra = extra;
            return this;
        }

        public Builder setName(String name) {
            this.attachment.name = name;
            return this;
        }

        public Builder setFileId(String file_id) {
            this.attachment.file_id = file_id;
            return this;
        }

        public Builder setFormat(String format) {
            this.attachment.format = format;
            return this;
        }

        public Builder setRef(String ref) {
            this.attachment.ref = ref;
            return this;
        }

        public Builder setCtime(Long ctime) {
            this.attachment.ctime = ctime;
            return this;
        }

        public Builder setConvert(boolean convert) {
            this.attachment.convert = convert;
            return this;
        }

        /**
         * Returns the live instance rather than a copy, so setter calls made after create still
         * change the returned object.
         */
        public Attachment create() {
            return attachment;
        }
    }
}
