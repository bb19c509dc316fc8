/*
 * Stand-in for the social services behind the Sina Weibo, QQ Weibo and KaiXin SDKs, which are sign-in services
 * that cannot be had here: per network, an account list with passwords and tokens, and the posts and follows
 * made through it, kept in memory so a run can read them back.
 */
package socialstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SocialNetwork {

	public static final class Account {
		public final String name;
		public final String password;
		public final String uid;
		public final String token = UUID.randomUUID().toString().replace("-", "");
		public final String secret = UUID.randomUUID().toString().replace("-", "");
		public final List<String> posts = new ArrayList<String>();
		public final List<String> follows = new ArrayList<String>();

		Account(String name, String password, String uid) {
			this.name = name;
			this.password = password;
			this.uid = uid;
		}
	}

	private static final Map<String, SocialNetwork> NETWORKS = new HashMap<String, SocialNetwork>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> codes = new HashMap<String, Account>();

	/** "sina", "qq" or "kaixin". */
	public static synchronized SocialNetwork get(String network) {
		return NETWORKS.computeIfAbsent(network, n -> new SocialNetwork());
	}

	public synchronized Account addAccount(String name, String password) {
		return accounts.computeIfAbsent(name, n -> new Account(n, password, String.valueOf(1000000 + accounts.size())));
	}

	/** The account when the password is right, else null. */
	public synchronized Account login(String name, String password) {
		Account a = accounts.get(name);
		return a != null && a.password.equals(password) ? a : null;
	}

	public synchronized Account byToken(String token) {
		for (Account a : accounts.values()) {
			if (a.token.equals(token)) {
				return a;
			}
		}
		return null;
	}

	public synchronized Account byUid(String uid) {
		for (Account a : accounts.values()) {
			if (a.uid.equals(uid)) {
				return a;
			}
		}
		return null;
	}

	/** An authorisation code for a signed-in account (OAuth2 code flow), else null. */
	public synchronized String authorize(String name, String password) {
		Account a = login(name, password);
		if (a == null) {
			return null;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, a);
		return code;
	}

	/** The account a code was issued for, leaving the code good. */
	public synchronized Account peek(String code) {
		return codes.get(code);
	}

	/** The account a code was issued for; each code is good once. */
	public synchronized Account redeem(String code) {
		return codes.remove(code);
	}
}
