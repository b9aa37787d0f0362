/*
 * Keeps login profiles as small text files in a profile folder, each file named from an ip and
 * account, and reads them back as list items. A ProfileAccessor does the reading and writing of
 * single files. The constructor installs one that stores four lines (ip, account, password, https
 * flag) and keeps the password encrypted through KeyStoreHelper. saveLatestLogin writes a profile
 * and reports whether it differs from the last login. enumProfile reads every file in the folder,
 * and encodeFilePath escapes names so each profile stays one file.
 */
package com.zalvono.lib.manager;

import android.os.Bundle;

import com.zalvono.lib.object.BaseItem;
import com.zalvono.sylib.security.KeyStoreHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileManager extends AbstractFileManager
{
	public static final String IP = "ip";
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String PORT = "port";
	public static final String HTTPS = "https";

	private static final String PREFIX = "profile";
	private static final String PROFILE_DIR = "/profile/";
	
	public interface ProfileAccessor {
		public BaseItem read(File target);
		public boolean save(File target, Bundle profile);
	}
	
	private ProfileAccessor	mAccessor;

	public ProfileManager(File rootFolder) {
		super(PROFILE_DIR, rootFolder);
		mAccessor = null;

        setProfileAccessor(new ProfileAccessor() {

            @Override
            public BaseItem read(File target) {
                // Lines are read in the order save writes them, so changing one side means
                // changing the other.
                try {
                    final BufferedReader reader = readFile(target);
                    final String ip = reader.readLine();
                    final String account = reader.readLine();
                    // A password saved before it was kept encrypted is read back as it is.
                    final String saved = reader.readLine();
                    final String password = KeyStoreHelper.get().decryptAsString(saved, saved);
                    final String https = reader.readLine();

                    final BaseItem profile = new BaseItem(BaseItem.LayoutMode.TWOROW_MODE, PREFIX + createProfileName(ip, account), ip, account, password);
                    // Boolean.valueOf gives true only for "true" in any letter case; a missing
                    // fourth line (null) or an empty string gives false.
                    profile.setMarked(Boolean.valueOf(https));
                    reader.close();
                    return profile;
                } catch (IOException e) {
                    // A null result makes enumProfile skip this file and makes loadLatestLogin
                    // return null.
                    return null;
                }
            }

            @Override
            public boolean save(File target, Bundle profile) {
                final StringBuffer sb = new StringBuffer();
                final String ip = profile.containsKey(IP) ? profile.getString(IP) : "";
                final String account = profile.containsKey(ACCOUNT) ? profile.getString(ACCOUNT) : "";
                final String plain = profile.containsKey(PASSWORD) ? profile.getString(PASSWORD) : "";
                // Kept only encrypted; when it can't be, no password is kept.
                final String encoded = KeyStoreHelper.get().encryptAndEncode(plain);
                final String password = encoded != null ? encoded : "";
                final String https = profile.containsKey(HTTPS) ? profile.getString(HTTPS) : "";

                // Each field ends with a newline, so an empty field still takes its line and later
                // fields keep their place for read.
                sb.append(ip + "\n").append(account + "\n").append(password + "\n").append(https + "\n");
                return createFile(target, sb.toString());
            }
        });
    }

	public void setProfileAccessor(ProfileAccessor accessor)
	{
		mAccessor = accessor;
	}
	public boolean saveLatestLogin(Bundle data)
	{
		boolean isChanged = true;
		// Read before the save below, so it holds the earlier login to compare against.
		final BaseItem prev = loadLatestLogin();
		final String ip = data.containsKey(IP) ? data.getString(IP) : "";
		final String account = data.containsKey(ACCOUNT) ? data.getString(ACCOUNT) : "";
		mAccessor.save(createProfile(ip, account), data);
		// Returns true when there was no earlier login or its ip or account differ, and false when
		// both match.
		if(prev == null || ip.compareTo(prev.getTitle()) != 0 || account.compareTo(prev.getTipMaster()) != 0)	return isChanged;
		return !isChanged;
	}
	
	public String createProfileName(String ip, String account)
	{
		return ip + "-" + account;
	}
	public File createProfile(String ip, String account) {
		return  new File( getFileRealPath(createProfileName(ip, account)));
	}
	public List<BaseItem> enumProfile()
	{
		final List<BaseItem> data = new ArrayList<BaseItem>();

        final String baseFolderName = getBaseFolderName();
		final File baseFolder = new File(baseFolderName);
		// A missing folder is created and an empty list is returned, without any read.
		if (!baseFolder.exists()) {
            baseFolder.mkdir();
        } else {
			for (final File f : new File(baseFolderName).listFiles()) {
				final BaseItem profile = mAccessor.read(f);
				if (profile != null) {
                    data.add(profile);
                }
			}
		}
		return data;
	}

	public BaseItem loadLatestLogin() {
		final String latestFilename = getLatestFilename();
		if(null != latestFilename){
			return readProfile(latestFilename);
		}
		return null;
	}
	
	private BaseItem readProfile(String filename)
	{
		return readProfile(new File(filename));
	}
	private BaseItem readProfile(File target)
	{
		return mAccessor.read(target);
	}

    @Override
    protected String encodeFilePath(String name) {
        final StringBuilder sb = new StringBuilder(name.length());
        for (final char c : name.toCharArray()) {
            // Escaping '%' too keeps names distinct and reversible: '/' becomes "%2F", while a
            // literal '%' becomes "%25".
            if (c == '%' || c == '/' || c == '\\' || c == File.separatorChar) {
                sb.append(String.format(Locale.ROOT, "%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        final String encoded = sb.toString();
        // Names "." and ".." would mean the folder itself or its parent, so they become "%2E" and
        // "%2E%2E".
        if (encoded.equals(".") || encoded.equals("..")) {
            return encoded.replace(".", "%2E");
        }
        return encoded;
    }
}
