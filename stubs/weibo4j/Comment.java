/* Stand-in for the Sina Weibo SDK (weibo4j, v1 API): the comment type, as the app names it. */
package weibo4j;

public class Comment {
}
