/*
 * Shared singleton response that always reports success with no error, whatever the inherited
 * fields hold.
 */
package com.zalvono.dsnote.vos.api;

public class NoteNotExistVo extends BasicVo {
	public static final NoteNotExistVo INSTANCE = new NoteNotExistVo();
	
	private NoteNotExistVo() {}	
	
	@Override
	public boolean isSuccess() {
		return true;
	}
	
	@Override
	public ErrorCodeVo getError() {
		return null;
	}
}
