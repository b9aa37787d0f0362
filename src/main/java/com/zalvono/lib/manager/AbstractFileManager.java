/*
 * Base class for storing small text files in one folder, given by the root folder plus a prefix.
 * Subclasses decide how a logical name becomes a file name through encodeFilePath, and every read,
 * write and remove goes through getFileRealPath. Helpers create the folder on demand, wipe it, and
 * find the most recently modified file. An MD5 hex helper is included.
 */
package com.zalvono.lib.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public abstract class AbstractFileManager
{
	protected String	mPrefixFolderName;
	protected File		mRootFolder;

	public AbstractFileManager(String prefixFolderName, File rootPath)
	{
		mPrefixFolderName = prefixFolderName;
		mRootFolder = rootPath;
	}

    public final String getBaseFolderName() {
        // The parts are joined as plain strings, so the prefix must carry its own separators. For
        // example, root "/data/x" with prefix "/profile/" gives "/data/x/profile/".
        return mRootFolder + mPrefixFolderName;
    }

	public final void clearFiles()
	{
		final String baseFolderName = mRootFolder + mPrefixFolderName;
		final File baseFolder = new File(baseFolderName);
		if (!baseFolder.exists()) {
            // mkdir creates only the final directory, so the root folder must already exist.
            baseFolder.mkdir();
        } else {
			for (final File f : new File(baseFolderName).listFiles()) {
                f.delete();
            }
		}
	}

	/**
	 * @return Get the latest file full path name
	 */
	protected final String getLatestFilename()
	{
		final String baseFolderName = getBaseFolderName();
		final File baseFolder = new File(baseFolderName);
		if (!baseFolder.exists()) {
            baseFolder.mkdir();
        } else {
			final File[] files = new File(baseFolderName).listFiles();
			if (files.length > 0) {
				// The comparator sorts by lastModified in descending order, so files[0] is the
				// newest file.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File object1, File object2) {
						return Long.compare(object2.lastModified(), object1.lastModified());
					}
				});
				return files[0].getAbsolutePath();
			}
		}
		// Returns null when the folder was missing (it is created) or holds no files.
		return null;
	}

    protected boolean createFile(String name, String content) {
        return createFile(new File(getFileRealPath(name)), content);
    }

    protected boolean createFile(File target, String content) {
        try {
            if (!target.exists()) {
                target.createNewFile();
            }
            // FileWriter truncates the file, so the content replaces anything already there. Any
            // IOException is reported as false.
            FileWriter fw = new FileWriter(target);
            fw.write(content);
            fw.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    protected abstract String encodeFilePath(String name);

    public boolean removeFile(String name) {
        File target = new File(getFileRealPath(name));
        if (target.exists()) {
            return target.delete();
        }
        // A file that does not exist reports false, the same as a failed delete.
        return false;
    }

    public String getFileRealPath(String name) {
        return getBaseFolderName() + encodeFilePath(name);
    }

    protected BufferedReader readFile(String name) throws FileNotFoundException {
        return readFile(new File(getFileRealPath(name)));
    }

    protected BufferedReader readFile(File target) throws FileNotFoundException {
        return new BufferedReader(new FileReader(target));
    }

	public static String getMd5Hash( String str )
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5Hash = md5.digest(str.getBytes());

			// Signum 1 keeps the digest positive. toString drops leading zeros, which the loop
			// restores to a fixed 32 hex digits.
			BigInteger bigInt = new BigInteger(1, md5Hash);
			String md5Str = bigInt.toString(16);

			while ( 32 > md5Str.length() )
				md5Str = "0" + md5Str;

			return md5Str;
		}
		catch (NoSuchAlgorithmException e)
		{
			// If MD5 is unavailable, the input comes back unchanged instead of a hash.
			return str;
		}
	}
}
