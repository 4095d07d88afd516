// Stand-in for the sign-in service's SDK, which is not rebuilt here. It signs in under the name
// typed on the sign-in screen and hands back the account the app keeps: one name is one account
// id (from a name-based UUID, so different names get different ids), and every sign-in gets fresh tokens.
package com.signin.sdk;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInClient {
	private static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

	public static class Account {
		public long id;
		public String token;
		public String refreshToken;
		public long expiresAt;
		public String bindType;
		public String bindToken;
		public String nickName;
	}

	public static Account signIn(String name) {
		Account account = new Account();
		account.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()
				& Long.MAX_VALUE;
		account.token = UUID.randomUUID().toString();
		account.refreshToken = UUID.randomUUID().toString();
		account.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
		account.bindType = "signin";
		account.bindToken = UUID.randomUUID().toString();
		account.nickName = name;
		return account;
	}
}
