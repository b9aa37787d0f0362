package com.zalvono.dsnote.models;

/**
 * One attachment in the mail attachment list and the state of its download. A new item is
 * WAITING, since the list queues every attachment as soon as it is loaded.
 */
public class DownloadAttachmentInfo {

    public enum Status {
        WAITING,
        DOWNLOADING,
        COMPLETED,
        REMOVED,
        ERROR
    }

    private final String fileId;
    private final String filename;
    private final long size;
    private final String token;
    private Status status = Status.WAITING;
    private int progress;
    private String filePath;
    private Exception exception;

    public DownloadAttachmentInfo(String fileId, String filename, long size, String token) {
        this.fileId = fileId;
        this.filename = filename;
        this.size = size;
        this.token = token;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public String getToken() {
        return token;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
