/*
 * Check-in screen for one asset, which is rebuilt from intent extras and then used to query and
 * submit. load fetches the first page of check-ins in the background and fills the list through
 * CheckInAdapter. checkIn posts the user's comment and, only when the post succeeds, shares it to
 * each chosen weibo. comment adds a comment to a tapped check-in. Both checkIn and comment call
 * load again afterwards, so the list always reflects the server after a change. Every network call
 * goes through the shared CheckInMethods singleton.
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Check-ins on an asset (layout checkindialog, rows checkin_listview): the list, checking in with a comment and
 * the chosen weibo shares (share_checkindialog), and comments on a check-in.
 */
public class CheckInActivity extends ListActivity {

	/**
	 * The placeholders are filled by methods.QueryUrl from the asset; load passes 0 and 20 as the
	 * paging values.
	 */
	static final String LIST_URL = BaseInterfaceConstants.SERVER
			+ "/checkin/list.jsp?assetid={assetid}&itemid={itemid}&rows={rows}&start={start}";
	static final String SUBMIT_URL = BaseInterfaceConstants.SERVER + "/checkin/submit.jsp";
	static final String COMMENT_URL = BaseInterfaceConstants.SERVER
			+ "/checkin/comment.jsp?uid={uid}&username={username}&comment={comment}";
	/**
	 * Preference-file names handed to CheckInMethods for remembered comments and per-user check-in
	 * counts.
	 */
	static final String COMMENTED_PREFS = "checkin_comment";
	static final String COUNT_PREFS = "checkin_count";

	private final CheckInMethods methods = CheckInMethods.getInstance();
	private VideoAsset asset;
	/**
	 * Inflated once so checkbox states survive between share dialogs, and read again on submit.
	 */
	private View shareView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkindialog);
		asset = new VideoAsset();
		// Missing extras leave ids at 0 and strings null.
		asset.setAssetId(getIntent().getLongExtra("assetid", 0));
		asset.setItemId(getIntent().getLongExtra("itemid", 0));
		asset.setAssetName(getIntent().getStringExtra("assetname"));
		asset.setAssetType(getIntent().getStringExtra("assettype"));
		asset.setAssetKey(getIntent().getStringExtra("assetKey"));
		asset.setAssetCode(getIntent().getStringExtra("assetcode"));
		asset.setBigImageUrl(getIntent().getStringExtra("bigimageurl"));
		((TextView) findViewById(R.id.title_back)).setText(asset.getAssetName());
		shareView = LayoutInflater.from(this).inflate(R.layout.share_checkindialog, null);

		findViewById(R.id.checkin_hint_content_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] hints = getResources().getStringArray(R.array.checkin_hint_array);
				((EditText) findViewById(R.id.checkin_content)).setText(hints[new Random().nextInt(hints.length)]);
			}
		});
		findViewById(R.id.checkin_share_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A view that already has a parent cannot be added to a new dialog, so it is
				// detached from the previous one first.
				if (shareView.getParent() != null) {
					((ViewGroup) shareView.getParent()).removeView(shareView);
				}
				CheckInMethods.buildShareDlg(CheckInActivity.this, shareView).show();
			}
		});
		findViewById(R.id.checkin_submitbtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkIn();
			}
		});
		load();
	}

	private void load() {
		final TextView status = (TextView) findViewById(R.id.loadcheckincontext);
		status.setText(R.string.getdata);
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context c, Map<String, Object> in) throws Exception {
				List<CheckIn> list = new ArrayList<CheckIn>();
				// A null array means the request failed; the loop guard then skips parsing.
				JSONArray array = methods.getJsonArray(methods.QueryUrl(LIST_URL, asset, 0, 20));
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					CheckIn checkIn = new CheckIn();
					checkIn.setId(o.getLong("id"));
					checkIn.setUsername(o.getString("username"));
					checkIn.setText_comments(o.getString("text_comments"));
					checkIn.setCreatetime(o.getString("createtime"));
					checkIn.setUseful(o.getInt("useful"));
					list.add(checkIn);
				}
				// Null marks failure and an empty list marks no check-ins, so the callback can
				// tell the two apart.
				setCallbackParameter("list", array == null ? null : list);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			@SuppressWarnings("unchecked")
			public void callback(Context c, Map<String, Object> out, Message m) {
				List<CheckIn> list = (List<CheckIn>) out.get("list");
				// The status reads network problem on null, the "no check-ins" label when empty,
				// and blank when rows exist.
				status.setText(list == null ? getString(R.string.network_problem)
						: list.isEmpty() ? getString(R.string.checkin_uncheckin_label) : "");
				if (list != null) {
					// On failure the adapter is left alone, so the previous rows stay visible.
					setListAdapter(new CheckInAdapter(list));
				}
			}
		});
		asynchronous.start();
	}

	private void checkIn() {
		final String username = methods.isLogin(this);
		// An empty name means no one is logged in, and the login prompt is shown instead of
		// submitting.
		if (username.length() == 0) {
			methods.ShowAlertDialog(this).show();
			return;
		}
		final CheckIn checkIn = new CheckIn();
		checkIn.setUsername(username);
		// Count stored under "username_assetId", for example "user1_42", with 0 when none is
		// stored.
		int count = methods.checkinCount(getApplication(), COUNT_PREFS, username + "_" + asset.getAssetId(), 0);
		// The typed text, count, asset and fallback string go to isNullcomments, and its result
		// becomes the posted comment.
		checkIn.setText_comments(methods.isNullcomments(username, count,
				((EditText) findViewById(R.id.checkin_content)).getText().toString(), asset,
				getString(R.string.checkin_isnull_comments)));
		Map<String, Object> boxes = new HashMap<String, Object>();
		boxes.put("sinaShareCb", shareView.findViewById(R.id.checkin_sinaweibo_cbox1));
		boxes.put("qqShareCb", shareView.findViewById(R.id.checkin_qqweibo_cbox1));
		boxes.put("kaixinShareCb", shareView.findViewById(R.id.checkin_kaixin_cbox1));
		boxes.put("username", username);
		// Checkbox states are turned into share types on the UI thread, before the background work
		// reads them.
		final int[] shares = methods.checkBindShare(this, boxes, shareView);
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.getdata));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context c, Map<String, Object> in) throws Exception {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("username", username);
				params.put("assetid", asset.getAssetId());
				params.put("itemid", asset.getItemId());
				params.put("assettype", asset.getAssetType());
				params.put("comment", checkIn.getText_comments());
				int status = methods.getFromUrltoPost(SUBMIT_URL, params);
				List<Integer> shared = new ArrayList<Integer>();
				for (int type : shares) {
					// Sharing happens only when the submit returned status 0, and types equal to 0
					// are skipped; each share's result is collected.
					if (status == 0 && type != 0) {
						shared.add(methods.sendShareWeibo(asset, type, getString(R.string.app_name), checkIn, c));
					}
				}
				setCallbackParameter("status", status);
				setCallbackParameter("shared", shared);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			@SuppressWarnings("unchecked")
			public void callback(Context c, Map<String, Object> out, Message m) {
				// The submit status is always toasted, but share results only when they are
				// non-zero.
				methods.getCheckInToast((Integer) out.get("status"), c);
				for (int shareStatus : (List<Integer>) out.get("shared")) {
					if (shareStatus != 0) {
						methods.getCheckInToast(shareStatus, c);
					}
				}
				load();
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's item at the tapped position is the check-in being commented on.
		final CheckIn checkIn = (CheckIn) getListAdapter().getItem(position);
		final EditText comment = new EditText(this);
		new AlertDialog.Builder(this).setTitle(checkIn.getText_comments()).setView(comment)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						comment(checkIn, comment.getText().toString());
					}
				}).setNegativeButton(R.string.str_cancel, null).show();
	}

	private void comment(final CheckIn checkIn, final String text) {
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context c, Map<String, Object> in) {
				setCallbackParameter("result", methods.addComment(getApplication(), COMMENTED_PREFS, c,
						COMMENT_URL, checkIn, text));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> out, Message m) {
				String result = (String) out.get("result");
				// "ok" maps to success and "repeat" to already commented; anything else, including
				// null, maps to failure.
				methods.getCheckInToast("ok".equals(result) ? methods.CHECKIN_COMMENT_SUCC
						: "repeat".equals(result) ? methods.CHECKIN_COMMENT_REPEAT : methods.CHECKIN_COMMENT_FAIL, c);
				load();
			}
		});
		asynchronous.start();
	}

	private class CheckInAdapter extends ArrayAdapter<CheckIn> {

		CheckInAdapter(List<CheckIn> list) {
			super(CheckInActivity.this, R.layout.checkin_listview, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list offers one, and inflates a new one otherwise.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.checkin_listview, parent, false);
			CheckIn c = getItem(position);
			((TextView) row.findViewById(R.id.unametx)).setText(c.getUsername());
			((TextView) row.findViewById(R.id.checkincreatetime)).setText(c.getCreatetime());
			((TextView) row.findViewById(R.id.text_comments)).setText(c.getText_comments());
			((TextView) row.findViewById(R.id.useful)).setText(String.valueOf(c.getUseful()));
			return row;
		}
	}
}
