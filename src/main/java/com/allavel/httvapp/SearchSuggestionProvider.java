/*
 * Serves search suggestions for an Android search box by querying a remote search service, and
 * falls back to the recent-queries store kept by SearchRecentSuggestionsProvider when that yields
 * nothing usable. query(Uri, ...) takes the typed text from selectionArgs and hands it to
 * query(String), which builds the request URL. parse then fetches and SAX-parses the response into
 * an AssetList, and each returned VideoAsset becomes one cursor row. The systemConfigs field is
 * reassigned on every lookup rather than cached.
 */
package com.allavel.httvapp;

import android.app.Application;
import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	
    private static final String TAG = "SearchSuggestionProvider";	
    /**
     * DATABASE_MODE_QUERIES (1) | DATABASE_MODE_2LINES (2) gives 3, so stored recent queries also
     * carry a second display line.
     */
    public final static int MODE= DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
    public static String AUTHORITY = "com.allavel.vodapp.SearchSuggestionProvider";
    SystemConfigs systemConfigs = null;
	
    public SearchSuggestionProvider() {
        // Registers with the recent-suggestions base under AUTHORITY; a subclass that calls
        // setupSuggestions again after this replaces the authority.
        setupSuggestions(AUTHORITY, MODE);
    }	
	
    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query begin");
        Cursor cursor = null;
        List list = null;
        try {
            // A null or empty selectionArgs throws here and lands in the catch, which answers from
            // the recent-queries store instead.
            String query = selectionArgs[0];
            String[] columnNames = {"_ID", 
                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                                    SearchManager.SUGGEST_COLUMN_FORMAT,
                                    SearchManager.SUGGEST_COLUMN_QUERY};

            SearchCursor c = new SearchCursor(columnNames);
            cursor = c;
            list = query(query);
            if(list != null) {
                for(int i = 0; i < list.size(); i++) {
                    VideoAsset va = (VideoAsset)list.get(i);
                    String[] classField = {Integer.toString(i),
                            va.getAssetName(), va.getAssetActor(), "0", va.getAssetName()};
                    c.addRow(classField);
                }			
                Log.v(TAG, "query end");
                return cursor;
            }else{
                // query(String) returns null only for blank input or a failed fetch, and only then
                // are stored recent queries used; an empty but non-null list returns an empty
                // cursor.
                cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }catch(Exception e) {
            e.printStackTrace();		
            cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }
	
    private class SearchCursor extends MatrixCursor {
        public SearchCursor(String[] columnNames) {
            super(columnNames);
        }
    }
    //返回值是Video对象（VideoAsset类），业务逻辑
    public List query(String query) {
        List list = null;
        // Null or blank input skips the network entirely and returns null, which makes the caller
        // fall back; otherwise "  abc " is searched as "abc".
        if (query != null && query.trim().length() != 0) {
            query = query.trim();
            String urlPrefix = InterfaceConstants.SEARCHSERVICEPREFIX;
            
            // Cuts the result count from 20 to 5 only if the prefix contains exactly "&rows=20";
            // the type filter is appended either way.
            urlPrefix = urlPrefix.replace("&rows=20", "&rows=5");
            urlPrefix += "&fq=type%3A0";
	
            // The trimmed text is URL-encoded with the platform default charset before it replaces
            // the {query} placeholder.
            String url = urlPrefix.replace("{query}", URLEncoder.encode(query));
            systemConfigs = SystemConfigs.instance((Application)getContext().getApplicationContext());
            SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
            // Without site configs the download-source parameters are left out and the request
            // still goes ahead.
            if (siteConfigs != null) { 
                url += "&";
                url += siteConfigs.getDownloadSourcesQueryString((Application)getContext().getApplicationContext());
            } else {
                Log.v(TAG, "SiteConfigs is null");
            }
            Log.v(TAG, url);
            AssetList assetList = parse(url);
            if(assetList != null) {
                list = assetList.getList();
            }
	}
	return list;
    }
	
    private AssetList parse(String assetsListUrl){
		
        // Any exception while creating the parser, fetching or parsing, including a null stream,
        // sets the result to null, so callers get null rather than a partly filled list.
        AssetList assetList = new AssetList();
        AssetListSaxHandler handler = new AssetListSaxHandler(getContext(), assetList);
        try{
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();        
            InputStream is = KSHttpClient.getStreamFromGet(assetsListUrl);
            try {
                parser.parse(is, handler);
            } finally {
                // Closes the stream whether or not parsing succeeded; a failure here also ends in
                // the outer catch.
                is.close();
            }
        }catch(Exception e){
            assetList = null;
            e.printStackTrace();
        }
        return assetList;
    }
	
	
}
