/* Stand-in for the KaiXin SDK (kx2_4j): a user of the KaiXin stand-in network. */
package kx2_4j;

public class User {

	private final String uid;
	private final String name;

	public User(String uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	@Override
	public String toString() {
		return "User[uid=" + uid + ", name=" + name + "]";
	}
}
