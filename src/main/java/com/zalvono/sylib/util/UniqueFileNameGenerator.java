/*
 * Finds a name in a folder that no existing file uses by inserting a counter after the base name
 * and before the extension.
 */
package com.zalvono.sylib.util;

import java.io.File;

public class UniqueFileNameGenerator
{
	private final File 	 mTargetFolder;
	private final String mTargetFileName;
	private String 		 mPattern;
	private final String mMainName;
	private final String mExtName;
	private final boolean mWithDot;
	private int mIndex = 0;
	
	private static final String DEFAULT_FILE_PATTERN = "%s-%d";
	
	public UniqueFileNameGenerator(File targetFolder, String targetFileName, String pattern)
	{
		mPattern = pattern;
		mTargetFolder = targetFolder;
		mTargetFileName = targetFileName;
		
		// Splits at the last dot: a.tar.gz gives main name a.tar and extension gz, so with the
		// default pattern the candidates are a.tar.gz, a.tar-1.gz, a.tar-2.gz.
		int index = targetFileName.lastIndexOf(".");
		mWithDot = index >= 0;
		if (mWithDot)
		{
			mMainName = targetFileName.substring(0, index);	
			mExtName  = targetFileName.substring(index + 1);
		}
		else
		{
			mMainName = targetFileName;
			mExtName	= "";
		}
	}

	public UniqueFileNameGenerator(File targetFolder, String targetFileName)
	{
		this(targetFolder,targetFileName,DEFAULT_FILE_PATTERN);

	}
	
	public final File determineUniqueFile()
	{
		String name = getName();
		File uniqueFile = new File(mTargetFolder, name);
		// Advances the shared counter until a free name turns up; the counter is never reset, so a
		// later call resumes from the last index.
		while (uniqueFile.exists())
		{
			next();
			name = getName();
			uniqueFile = new File(mTargetFolder, name);
		}
		return uniqueFile;
	}
	
	public final String getName()
	{
		if (mIndex == 0)
		{
			return mTargetFileName;	
		}
		
		if (mWithDot)
		{
			// The pattern is formatted with a string and then an int, so a custom pattern needs
			// specifiers in that order.
			return String.format(mPattern, mMainName, mIndex) + "." + mExtName;	
		}
		else
		{
			return String.format(mPattern,  mTargetFileName, mIndex);
		}
	}
	
	public final void next()
	{
		mIndex++;
	}
}
