/*
 * Response whose data carries cipherkey, ciphertoken and public_key strings plus server_time as an
 * int. The getters rename these in camel case and compute nothing else.
 */
package com.zalvono.dsnote.vos.api;

public class EncryptVo extends BasicVo {
	private CipherDataVo data;

	public CipherDataVo getData() {
		return this.data;
	}

	public static class CipherDataVo {
		private String cipherkey;
		private String ciphertoken;
		private String public_key;
		private int server_time;

		public String getCipherKey() {
			return this.cipherkey;
		}
		public String getCipherToken() {
			return this.ciphertoken;
		}
		public String getPublicKey() {
			return this.public_key;
		}
		public int getServerTime() {
			return this.server_time;
		}
	}
}
