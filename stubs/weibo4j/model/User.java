/* Stand-in for the Sina Weibo SDK (weibo4j, OAuth2 API): a user of the Sina stand-in network. */
package weibo4j.model;

public class User {

	private final String id;
	private final String name;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "User[id=" + id + ", name=" + name + "]";
	}
}
