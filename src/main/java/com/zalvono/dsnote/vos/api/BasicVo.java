/*
 * Base of the response types, holding a success flag and an error that are final and set once by a
 * constructor.
 */
package com.zalvono.dsnote.vos.api;

public class BasicVo {
	private final boolean success;
	private final ErrorCodeVo error;

	public boolean isSuccess() {
		return this.success;
	}
	public ErrorCodeVo getError() {
		return this.error;
	}
	
	public BasicVo() {
		this.success = true;
		this.error = null;
	}
	/**
	 * Failure form: success is false and error holds the code.
	 */
	public BasicVo(ErrorCodeVo error) {
		this.success = false;
		this.error = error;
	}
	
	public static class ErrorCodeVo {
		private int code;
		public int getCode() {
			return this.code;
		}
	}
}
