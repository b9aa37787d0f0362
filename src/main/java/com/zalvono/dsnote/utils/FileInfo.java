/*
 * Plain public-field holder describing one attachment file: its ids, paths, format, name,
 * attachment type and whether it needs a thumbnail.
 */
package com.zalvono.dsnote.utils;

import com.zalvono.dsnote.loaders.CreateAttachmentLoader;

public class FileInfo {
	public String fileId;
	public String origFilePath;
	public String format;
	public String ref;
	public String filePath;
	public String remoteFileId;
	public String filename;
	public boolean needThumb;
	public CreateAttachmentLoader.AttachType attachType;
	public String action;
}
