/*
 * Implements the Odnoklassniki provider as a lazily created singleton whose app id and keys come
 * from setParams or from an XML config element read by ExternalSDK. Login and token state are
 * delegated to the Odnoklassniki SDK object. Each data operation first checks login, then queues
 * an OkOperation on MCSOkQueue: execute issues the API request, and onSuccess or onError delivers
 * the result to the caller through MCSUiThreadHelper. The queue is started at construction and
 * afterwards started or stopped as activities come and go. Large user lookups are split into
 * batches whose results are merged by MCSUserListBuffer.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class MCSOdnoklassniki extends MCSocial {
	/**
	 * Batch size for users.getInfo in getUsers, e.g. 250 ids become requests of 100, 100 and 50.
	 */
	private static final int USERS_MAX_COUNT = 100;
	private static final String USER_FIELDS = "UID,FIRST_NAME,LAST_NAME,NAME,GENDER,BIRTHDAY,pic50x50,pic128x128,pic190x190,pic640x480,LOCATION";
	private static String APP_ID;
	private static String APP_PUBLIC_KEY;
	private static String APP_SECRET_KEY;
	private static MCSOdnoklassniki mInstance;
	private final Context mContext;
	private final MCSUiThreadHelper mUiThread;
	private final Odnoklassniki mOdnoklassniki;
	private final MCSOkQueue mQueue;

	/**
	 * Returns null until all three settings are non-empty, so setParams or readSettings must run
	 * first. Once created, later parameter changes do not reach the SDK object built in the
	 * constructor.
	 */
	public static synchronized MCSOdnoklassniki instance() {
		if (mInstance == null && isEnabled()) mInstance = new MCSOdnoklassniki();
		return mInstance;
	}

	private MCSOdnoklassniki() {
		mContext = getAppContext();
		mUiThread = new MCSUiThreadHelper(mContext, this);
		// The SDK takes the id, then the secret key, then the public key, which differs from the
		// order of the static fields.
		mOdnoklassniki = Odnoklassniki.createInstance(mContext, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
		mQueue = new MCSOkQueue(mOdnoklassniki, mContext);
		mQueue.start();
		MCSLifecycle.registerListener(new ActivityListener());
	}

	public int socialId() {
		// The same value is stamped as a literal on posts and invites in postOnWall and
		// sendInvite.
		return 3;
	}

	public static void setParams(String applicationId, String applicationKey, String secretKey) {
		// The secret key is masked in the log while the id and public key are printed.
		MCSLog.v("MCSOdnoklassniki.setParams('%s', '%s', '***')", applicationId, applicationKey);
		APP_ID = applicationId;
		APP_PUBLIC_KEY = applicationKey;
		APP_SECRET_KEY = secretKey;
	}

	public MCSAuthInfo getAuthInfo() {
		// Carries only the current access token; the other fields are left null and 0.
		return mOdnoklassniki == null ? null : new MCSAuthInfo(socialId(), mOdnoklassniki.getCurrentAccessToken(), null, 0L);
	}

	public void login(final LoginCallback callback) {
		// Every outcome removes the listener, so a single login call gets exactly one callback.
		mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
			public void onSuccess(String token) {
				mOdnoklassniki.removeTokenRequestListener();
				callback.onSuccess(MCSOdnoklassniki.this);
				MCSocialTracker.instance().trackLogin(MCSOdnoklassniki.this);
			}

			public void onError() {
				mOdnoklassniki.removeTokenRequestListener();
				callback.onError(MCSOdnoklassniki.this, new MCSocialException());
			}

			public void onCancel() {
				mOdnoklassniki.removeTokenRequestListener();
				callback.onError(MCSOdnoklassniki.this, new MCSUserCancelException());
			}
		});
		// An existing token is refreshed rather than re-authorized; a fresh authorization needs a
		// current activity from MCSLifecycle.
		if (isLoggedIn()) mOdnoklassniki.refreshToken(mContext);
		else mOdnoklassniki.requestAuthorization(MCSLifecycle.currentActivity(), false, new String[]{"VALUABLE ACCESS"});
	}

	public void logout() {
		mOdnoklassniki.clearTokens(mContext);
	}

	public boolean isLoggedIn() {
		return mOdnoklassniki.hasAccessToken();
	}

	public void getCurrentUser(final UserCallback callback) {
		// Even the not-logged-in error goes through mUiThread, so callers get every result the
		// same way as queued results.
		if (!isLoggedIn()) mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
		else mQueue.add(new MCSOkQueue.OkOperation() {
				public String execute(Odnoklassniki api) throws IOException {
					Map<String, String> params = new Hashtable<String, String>();
					params.put("fields", USER_FIELDS);
					return api.request("users.getCurrentUser", params, "get");
				}

				public void onSuccess(JSONObject result) throws JSONException {
					MCSOkUser user = MCSOkUser.fromJsonObject(result);
					mUiThread.invokeUserSuccess(callback, user);
					MCSocialTracker.instance().sendUserInfo(MCSOdnoklassniki.this, user);
				}

				public void onError(MCSocialException e) {
					mUiThread.invokeUserError(callback, e);
				}
			});
	}

	public void getFriendsIds(final UserIdsCallback callback) {
		if (!isLoggedIn()) mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
		else mQueue.add(new MCSOkQueue.OkOperation() {
				public String execute(Odnoklassniki api) throws IOException {
					return api.request("friends.get", "get");
				}

				public void onSuccess(JSONObject result) throws JSONException {
					// Ids are read as strings from the response's "array" field.
					List<String> ids = extractIds(result);
					mUiThread.invokeUserIdsSuccess(callback, ids);
					MCSocialTracker.instance().sendFriends(MCSOdnoklassniki.this, ids.size(), null);
				}

				public void onError(MCSocialException e) {
					mUiThread.invokeUserIdsError(callback, e);
				}
			});
	}

	public void getUser(final String id, final UserCallback callback) {
		if (!isLoggedIn()) mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
		else mQueue.add(new MCSOkQueue.OkOperation() {
				public String execute(Odnoklassniki api) throws IOException {
					Map<String, String> params = new Hashtable<String, String>();
					params.put("uids", id);
					params.put("fields", USER_FIELDS);
					return api.request("users.getInfo", params, "get");
				}

				public void onSuccess(JSONObject result) throws JSONException {
					List<MCSUser> users = userListFromApiResponse(result);
					// Anything other than exactly one user, including an empty array, is reported
					// as not found for this id.
					if (users.size() == 1) mUiThread.invokeUserSuccess(callback, users.get(0));
					else mUiThread.invokeUserError(callback, new MCSNotFoundException("user", id));
				}

				public void onError(MCSocialException e) {
					mUiThread.invokeUserError(callback, e);
				}
			});
	}

	public void getUsers(List<String> ids, UserListCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
			return;
		}
		// No batch would answer, so an empty list is answered here.
		if (ids.isEmpty()) {
			mUiThread.invokeUserListSuccess(callback, new ArrayList<MCSUser>());
			return;
		}

		// Split the ids into batches of at most 100 per request
		List<List<String>> idsListOfList = new ArrayList<List<String>>();
		// Each subList is a view on the caller's list, so that list should not be modified while
		// the batches are pending.
		for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT) {
			int tail = Math.min(i + USERS_MAX_COUNT, ids.size());
			List<String> subList = ids.subList(i, tail);
			idsListOfList.add(subList);
		}

		// The buffer is told the batch count so it can tell when every part has reported.
		MCSUserListBuffer buffer = new MCSUserListBuffer(idsListOfList.size(), callback, mUiThread);

		for (List<String> subList : idsListOfList) {
			mQueue.add(new UserListPartOperation(subList, buffer));
		}
	}

	public void isGroupMember(String id, MCSGroupMemberCallback callback) {
	}

	public void joinGroup(String id, MCSOperationCallback callback) {
	}

	public void leaveGroup(String id, MCSOperationCallback callback) {
	}

	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		// A link is required. The message, if any, is sent as given.
		if (post.link == null || post.link.length() == 0) mUiThread.invokePostError(callback, new MCSIncompleteDataException("MCSPost", "link"));
		else if (!isLoggedIn()) mUiThread.invokePostError(callback, new MCSNotLoggedInException());
		else mQueue.add(new MCSOkQueue.OkOperation() {
				public String execute(Odnoklassniki api) throws IOException {
					Map<String, String> params = new Hashtable<String, String>();
					params.put("linkUrl", post.link);
					if (post.message != null) params.put("comment", post.message);
					return api.request("share.addLink", params, "get");
				}

				public void onSuccess(JSONObject result) throws JSONException {
					post.setSocialId(3);
					// A missing object_id leaves the post id null but still counts as success.
					post.setId(result.optString("object_id", null));
					mUiThread.invokePostSuccess(callback, post);
				}

				public void onError(MCSocialException e) {
					mUiThread.invokePostError(callback, e);
				}
			});
	}

	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSOdnoklassniki.postOnWallDialog does nothing!");
	}

	public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {
		MCSLog.w("MCSOdnoklassniki.postOnUserWall does nothing!");
	}

	public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
		if (!isLoggedIn()) mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
		else mQueue.add(new MCSOkQueue.OkOperation() {
				public String execute(Odnoklassniki api) throws IOException {
					// The invite targets the three named platforms in one call.
					return api.inviteFriends(invite.userIdsToInvite(), invite.message, "ANDROID", "IOS", "WEB");
				}

				public void onSuccess(JSONObject result) throws JSONException {
					// A positive count means at least one invite went out; otherwise the response
					// is treated as an error.
					if (result.has("count") && result.getInt("count") > 0) {
						// Users listed under "errors" were not invited
						List<String> invitedUsers = new ArrayList<String>(invite.userIdsToInvite());
						if (result.has("errors")) {
							JSONArray usersArray = result.getJSONArray("errors");
							for (int i = 0; i < usersArray.length(); ++i) {
								JSONObject user = usersArray.getJSONObject(i);
								// Failed uids are removed from the requested list, e.g. requested
								// [a, b, c] with errors [{uid: b}] reports [a, c] as invited.
								if (user.has("uid")) invitedUsers.remove(user.getString("uid"));
							}
						}
						invite.setSocialId(3);
						invite.setInvitedUserIds(invitedUsers);
						mUiThread.invokeInviteSuccess(callback, invite);
						MCSocialTracker.instance().trackInvite(MCSOdnoklassniki.this, invite);
					} else {
						// A positive error_code and its message are passed on; without one, a
						// fixed message with code -1 is reported.
						int errorCode = result.has("error_code") ? result.getInt("error_code") : 0;
						if (errorCode > 0) {
							String errorMessage = result.has("error_msg") ? result.getString("error_msg") : "";
							mUiThread.invokeInviteError(callback, new MCSocialException(errorCode, errorMessage));
						} else {
							mUiThread.invokeInviteError(callback, new MCSocialException(-1, "Не удалось отправить ни одного приглашения"));
						}
					}
				}

				public void onError(MCSocialException e) {
					mUiThread.invokeInviteError(callback, e);
				}
			});
	}

	public void sendGameRequest(MCSInvite invite, InviteCallback callback) {
		MCSLog.w("MCSOdnoklassniki.sendGameRequest does nothing!");
	}

	public void sendGift(MCSGift gift, GiftCallback callback) {
		MCSLog.w("MCSOdnoklassniki.sendGift does nothing!");
	}

	public void checkGifts(GiftCheckCallback callback) {
		MCSLog.w("MCSOdnoklassniki.checkGift does nothing!");
	}

	/**
	 * A parse failure is logged and caught, so null is returned instead of a list.
	 */
	private List<String> extractIds(JSONObject result) {
		List<String> ids = null;
		try {
			JSONArray array = result.getJSONArray("array");
			ids = new ArrayList<String>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				ids.add(array.getString(i));
			}
		} catch (JSONException e) {
			MCSLog.error("Fail to parse friend id list from Odnoklassniki", e);
		}
		return ids;
	}

	/**
	 * Unlike extractIds, parse errors are thrown to the calling onSuccess rather than caught here.
	 */
	private List<MCSUser> userListFromApiResponse(JSONObject response) throws JSONException {
		JSONArray array = response.getJSONArray("array");
		List<MCSUser> users = new ArrayList<MCSUser>(array.length());
		for (int i = 0; i < array.length(); ++i) {
			users.add(MCSOkUser.fromJsonObject(array.getJSONObject(i)));
		}
		return users;
	}

	/**
	 * Requires all three settings to be non-null and non-empty; instance() creates nothing until
	 * this holds.
	 */
	static boolean isEnabled() {
		return APP_ID != null && APP_ID.length() > 0
				&& APP_PUBLIC_KEY != null && APP_PUBLIC_KEY.length() > 0
				&& APP_SECRET_KEY != null && APP_SECRET_KEY.length() > 0;
	}

	/**
	 * One instance per batch from getUsers; both success and failure are handed to the shared
	 * buffer, which reports to the caller.
	 */
	private final class UserListPartOperation implements MCSOkQueue.OkOperation {
		private final List<String> mIds;
		private final MCSUserListBuffer mBuffer;

		private UserListPartOperation(List<String> ids, MCSUserListBuffer buffer) {
			mIds = ids;
			mBuffer = buffer;
		}

		public String execute(Odnoklassniki api) throws IOException {
			Map<String, String> params = new Hashtable<String, String>();
			params.put("uids", MCSUtils.listToString(mIds, ","));
			params.put("fields", USER_FIELDS);
			return api.request("users.getInfo", params, "get");
		}

		public void onSuccess(JSONObject result) throws JSONException {
			mBuffer.addUsers(userListFromApiResponse(result));
		}

		public void onError(MCSocialException e) {
			mBuffer.onError(e);
		}
	}

	private final class ActivityListener implements MCSLifecycle.ActivityListener {
		/**
		 * A non-null activity restarts the queue and null stops it, so queued requests wait while
		 * no activity is reported.
		 */
		public void onActivityChanged(Activity activity) {
			if (activity != null) mQueue.start();
			else mQueue.stop();
		}
	}

	static class ExternalSDK implements MCSConfig.ExternalSDK {
		/**
		 * Only the attributes of the element named by getSdkName are read, and unknown attribute
		 * names are ignored.
		 */
		public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
			String tagName = getSdkName();
			parser.require(XmlPullParser.START_TAG, null, tagName);
			int attribsCount = parser.getAttributeCount();

			for (int i = 0; i < attribsCount; ++i) {
				String attr = parser.getAttributeName(i);
				String value = parser.getAttributeValue(i);
				if (attr.equals("AppId")) MCSOdnoklassniki.APP_ID = value;
				else if (attr.equals("AppPublicKey")) MCSOdnoklassniki.APP_PUBLIC_KEY = value;
				else if (attr.equals("AppSecretKey")) MCSOdnoklassniki.APP_SECRET_KEY = value;
			}

			// The element must have no child elements: the next tag has to be its own end tag, or
			// require throws.
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, tagName);
		}

		public String getSdkName() {
			return "Odnoklassniki";
		}
	}
}
