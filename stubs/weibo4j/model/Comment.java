/* Stand-in for the Sina Weibo SDK (weibo4j, OAuth2 API): the comment type, as the app names it. */
package weibo4j.model;

public class Comment {
}
