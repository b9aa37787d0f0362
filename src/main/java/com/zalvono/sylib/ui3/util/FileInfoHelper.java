/*
 * Looks up the MIME type, file category and icon for a file name or extension from a two-level XML
 * resource: fileinfoset lists file tags, each pointing at a separate XML resource that holds one
 * FileInfo tag. A single application-wide instance starts loading that data on a background thread
 * when created, and every lookup calls makeSureLoadInfo first so it waits for, or performs, the
 * load. Once loaded, the map is only read. Unknown or missing extensions give a null MIME type,
 * OTHER and the default icon.
 */
package com.zalvono.sylib.ui3.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvono.sylib.ui3.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provide the function to get the attribute of a file or extension. The attribute is defined in the fileinfoset.xml file.
 */

public class FileInfoHelper {

    private static final String XML_TAG_FILE_INFO_SET = "FileInfoSet";
    private static final String XML_TAG_FILE = "file";
    private static final String XML_TAG_FILE_INFO = "FileInfo";

    private static final String XML_ATTRIBUTE_EXT = "ext";

    private static final String XML_ATTRIBUTE_MIMETYPE = "mimetype";
    private static final String XML_ATTRIBUTE_FILEINFO = "fileinfo";
    private static final String XML_ATTRIBUTE_ICON = "icon";

    // The attribute is from the extended attribute
    private static final String XML_ATTRIBUTE_TYPE = "type";
    // Define the xml namespace for extended attribute, it is use for Android Library.
    // When lib user use it, you must add follow code in the xml. xmlns:app="http://schemas.android.com/apk/res-auto".
    private static final String XML_NAMESPACE_RES_AUTO = "http://schemas.android.com/apk/res-auto";

    /**
     * Created lazily by initInstance and never reset; getInstance returns null until initInstance
     * has run.
     */
    private static FileInfoHelper sInstance;
    private Map<String, FileInfo> mFileInfoMap;
    private Context mContext;
    /**
     * Volatile so the unsynchronized first check in makeSureLoadInfo sees the flag set by the
     * loading thread.
     */
    private volatile boolean mIsInfoLoad;

    public static void initInstance(Context context) {
        if (sInstance == null) {
            // Holds the application context so the singleton does not keep an activity alive.
            sInstance = new FileInfoHelper(context.getApplicationContext());
        }
    }

    public static FileInfoHelper getInstance() {
        return sInstance;
    }

    /**
     * @deprecated Use {@link #initInstance(Context)} and {@link #getInstance()} should be better.
     */
    @Deprecated
    public static FileInfoHelper getInstance(Context context) {
        initInstance(context);
        return getInstance();
    }

    private FileInfoHelper(Context context) {
        mContext = context;

        // Load file info when constructor, avoid that use again
        // But there have some methods that is public for clients to use.
        // We need load file info when they use any public method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                makeSureLoadInfo();
            }
        }).start();
    }

    /**
     * Immutable record of one extension's MIME type, category and icon. The icon starts from a
     * category default and can be overridden by an explicit icon resource.
     */
    private static class FileInfo {
        private FileType mFileType;
        private int mResIdIcon;
        private String mMimeType;

        FileInfo(FileType fileType, int resIdIcon, String mimeType) {
            this(fileType, mimeType);

            // Only a positive id replaces the category default, so an absent icon attribute (read
            // as 0) keeps the default.
            if (resIdIcon > 0) {
                mResIdIcon = resIdIcon;
            }
        }

        FileInfo(FileType fileType, String mimeType) {
            mFileType = fileType;
            mMimeType = mimeType;

            switch (mFileType) {
                case DOCUMENT:
                    mResIdIcon = R.drawable.icon_txt;
                    break;
                case AUDIO:
                    mResIdIcon = R.drawable.icon_audio;
                    break;
                case IMAGE:
                    mResIdIcon = R.drawable.icon_image;
                    break;
                case VIDEO:
                    mResIdIcon = R.drawable.icon_video;
                    break;
                default:
                    mResIdIcon = R.drawable.icon_default;
                    break;
            }
        }

        public String getMimeType() {
            return mMimeType;
        }

        public FileType getFileType() {
            return mFileType;
        }

        public int getResIdIcon() {
            return mResIdIcon;
        }
    }

    /**
     * Double-checked locking: the outer check avoids locking once loaded, and the inner check
     * stops a second thread from parsing again after waiting on the lock.
     */
    private void makeSureLoadInfo() {
        if (!mIsInfoLoad) {
            synchronized (this) {
                if (!mIsInfoLoad) {
                    readFileInfoFromFile();
                    // Set even if parsing stopped on an exception, so a partly filled map is kept
                    // and never retried.
                    mIsInfoLoad = true;
                }
            }
        }
    }

    private void readFileInfoFromFile() {
        mFileInfoMap = new HashMap<>();
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.fileinfoset);
        // Starts at 0, which is START_DOCUMENT, so the first pass only advances the parser.
        int eventType = 0;
        try {
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case XML_TAG_FILE_INFO_SET:
                                break;
                            case XML_TAG_FILE:
                                String ext = parser.getAttributeValue(null, XML_ATTRIBUTE_EXT);
                                int resIdFileItem = parser.getAttributeResourceValue(null, XML_ATTRIBUTE_FILEINFO, 0);
                                FileInfo fileInfo = parseFileInfo(resIdFileItem);
                                if (fileInfo != null) {
                                    // Keys are stored exactly as written in the XML while
                                    // file-name lookups are lowercased, so entries need lowercase
                                    // extensions to be found by name; a repeated ext overwrites
                                    // the earlier entry.
                                    mFileInfoMap.put(ext, fileInfo);
                                }
                                break;
                        }
                        break;
                }

                eventType = parser.next();
            } while (eventType != XmlResourceParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first FileInfo tag of the referenced resource, or null for id 0, a resource
     * without such a tag, or a parse error.
     */
    private FileInfo parseFileInfo(int resIdFileItem) {
        if (resIdFileItem == 0) {
            return null;
        }

        XmlResourceParser parser = mContext.getResources().getXml(resIdFileItem);
        int eventType = 0;
        try {
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case XML_TAG_FILE_INFO:
                                String mimeType = parser.getAttributeValue(null, XML_ATTRIBUTE_MIMETYPE);
                                int resIdIcon = parser.getAttributeResourceValue(null, XML_ATTRIBUTE_ICON, 0);
                                // The type attribute is read from the res-auto namespace as an
                                // integer ordinal of FileType, defaulting to OTHER's ordinal when
                                // absent.
                                FileType fileType = FileType.valueOf(parser.getAttributeIntValue(XML_NAMESPACE_RES_AUTO, XML_ATTRIBUTE_TYPE, FileType.OTHER.ordinal()));
                                return new FileInfo(fileType, resIdIcon, mimeType);
                        }
                        break;
                }

                eventType = parser.next();
            } while (eventType != XmlResourceParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Deprecated
    public String getMIMETypeByFileName(String fileName) {
        makeSureLoadInfo();
        return getMimeTypeByFileName(fileName);
    }

    public String getMimeTypeByFileName(String fileName) {
        String extName = getFileExtension(fileName);
        return getMimeTypeByExtension(extName);
    }

    public String getMimeTypeByExtension(String extension) {
        FileInfo fileInfo = getFileInfoByExtension(extension);
        if (fileInfo != null) {
            return fileInfo.getMimeType();
        } else {
            return null;
        }
    }

    public FileType getFileTypeByFileName(String fileName) {
        String extName = getFileExtension(fileName);
        return getFileTypeByExtension(extName);
    }

    public FileType getFileTypeByExtension(String extension) {
        FileInfo fileInfo = getFileInfoByExtension(extension);
        if (fileInfo != null) {
            return fileInfo.getFileType();
        } else {
            return FileType.OTHER;
        }
    }

    public int getIconResIdByFileName(String fileName) {
        String extName = getFileExtension(fileName);
        return getIconResIdByExtension(extName);
    }

    public int getIconResIdByExtension(String extension) {
        FileInfo fileInfo = getFileInfoByExtension(extension);
        if (fileInfo != null) {
            return fileInfo.getResIdIcon();
        } else {
            return R.drawable.icon_default;
        }
    }

    /**
     * Blocks until loading is done before reading the map, which is why every public lookup goes
     * through here.
     */
    public FileInfo getFileInfoByExtension(String extension) {
        makeSureLoadInfo();
        return mFileInfoMap.get(extension);
    }

    /**
     * Takes the text after the last dot, lowercased: "Report.TXT" gives "txt". A dot at index 0
     * (".profile"), no dot, or null all give "", which normally finds no entry.
     */
    private String getFileExtension(String filePath) {
        if (filePath != null) {
            int lastIndexOf = filePath.lastIndexOf(".");
            if (lastIndexOf > 0) {
                return filePath.substring(lastIndexOf + 1).toLowerCase();
            }
        }

        return "";
    }

    /**
     * Ordinals are the integers stored in the XML type attribute, so reordering these constants
     * changes how existing data is read.
     */
    public enum FileType {
        OTHER, DOCUMENT, AUDIO, IMAGE, VIDEO;

        /**
         * Linear scan by ordinal; any value outside 0..4 maps to OTHER instead of throwing.
         */
        public static FileType valueOf(int ordinal) {
            for (FileType fileType : values()) {
                if (fileType.ordinal() == ordinal) {
                    return fileType;
                }
            }
            return OTHER;
        }
    }
}
