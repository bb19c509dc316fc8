/* Stand-in for the Sina Weibo SDK (weibo4j, OAuth2 API): a published status. */
package weibo4j.model;

public class Status {

	private final String source;

	public Status(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}
}
