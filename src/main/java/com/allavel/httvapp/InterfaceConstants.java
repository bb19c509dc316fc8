package com.allavel.httvapp;

import com.allavel.common.BaseInterfaceConstants;

/**
 * The screens' server addresses and preference-file names.
 */
public class InterfaceConstants {

	/** Vote markers of this device, by asset id. */
	public static String NEW_PREFS_NAME = "ksVoteRecords";
	/** The vote markers of older versions; posted once to HISTORYVOTEURL, then deleted. */
	public static String PREFS_NAME = "ksVote";
	/** The source last played, by asset id: "resourceCode,urlType". */
	public static String LASTPLAYASSET = "ksLastPlayAsset";

	/**
	 * Every address hangs off BaseInterfaceConstants.SERVER, so changing the server moves them
	 * all. This one already carries a query, so any further parameter must follow with '&'.
	 */
	public static String VOTEURL = BaseInterfaceConstants.SERVER + "/vod/vote.jsp?v=1";
	public static String HISTORYVOTEURL = BaseInterfaceConstants.SERVER + "/vod/historyvote.jsp";
	public static String PUSH_URL = BaseInterfaceConstants.SERVER + "/cloudshare/push.jsp";

	/** Search, Solr style: {query}, 20 rows. */
	public static String SEARCHSERVICEPREFIX = BaseInterfaceConstants.SERVER + "/search/select?q={query}&rows=20";
}
