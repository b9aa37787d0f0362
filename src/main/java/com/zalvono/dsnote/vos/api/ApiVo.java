/*
 * Holds one API's path and the lowest and highest version it accepts; all three are set once in
 * the constructor and only read afterwards.
 */
package com.zalvono.dsnote.vos.api;

import java.io.Serializable;

/**
 * One entry of the API discovery answer: the CGI path serving the API and the version range it
 * accepts. Serializable because the known APIs are kept in a file between runs.
 */
public class ApiVo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored objects readable after recompiling, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int minVersion;
	private int maxVersion;
	private String path;

	public ApiVo(int minVersion, int maxVersion, String path) {
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.path = path;
	}

	public int getMinVersion() {
		return this.minVersion;
	}
	public int getMaxVersion() {
		return this.maxVersion;
	}
	public String getPath() {
		return this.path;
	}
}
