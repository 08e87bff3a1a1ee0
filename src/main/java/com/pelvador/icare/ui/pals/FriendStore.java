/*
 * Keeps a locally cached list of friends and the index of the focused one, stored in the default
 * SharedPreferences as one JSON string plus one int. Each static helper follows the same pattern:
 * load a fresh store, change it, then save it. Loading parses the cached JSON first and applies
 * the saved focus after that. Saving writes the JSON and the focus together. A focus index is
 * accepted only if it points at an existing entry, so it stays in range for the list it was set
 * against. Each FriendItem is serialised to its own string and kept under a "data" field.
 */
package com.pelvador.icare.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvador.ilib.MCare;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendStore {
	private static final String TAG = "h";
	/**
	 * Read from "ver" when parsing and written back unchanged by toJson.
	 */
	private int version = 1;
	/**
	 * Stays 0 unless setFocus accepts an in-range index.
	 */
	private int focusIndex = 0;
	private ArrayList<FriendItem> friends;

	public FriendStore() {
		focusIndex = 0;
		friends = new ArrayList();
	}

	/**
	 * Returns -1 when there is no cached friend at the stored focus index, for example when the
	 * cache is empty.
	 */
	public static long getFocusedUid(Context context) {
		FriendStore store = load(context);
		FriendItem focused = store.getFocused();
		return focused != null ? focused.uid : -1L;
	}

	public static FriendItem fromUser(MCare.User user) {
		FriendItem item = new FriendItem();
		item.userName = user.name;
		item.uid = user.uid;
		item.alias = user.alias;
		item.userPicUrl = user.thumbUrl;
		item.gender = PalStickerCache.genderToInt(user.gender);
		item.region = user.region;
		return item;
	}

	/**
	 * Writes only the focus key; the cached friend list is left untouched.
	 */
	public static void saveFocus(Context context, int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MA_KEY_CARE_FOCUS", index);
		editor.apply();
	}

	/**
	 * If the focused friend is removed, focus falls back to index 0. Otherwise the loop finds the
	 * focused uid at its shifted index. Example: friends [A,B,C] with focus 2 (C); removing A
	 * moves C to index 1, so focus becomes 1. If the list ends up empty, the focus is left as it
	 * was.
	 */
	public static void removeFriend(Context context, long uid) {
		boolean defaultValue = false;
		FriendStore store = load(context);
		FriendItem focused = store.getFocused();
		boolean focusedRemoved;
		if (focused != null && focused.uid == uid) {
			focusedRemoved = true;
		} else {
			focusedRemoved = defaultValue;
		}

		store.removeByUid(uid);
		if (store.size() > 0) {
			if (focusedRemoved) {
				store.setFocus(0);
			} else {
				// keep the focus on the same friend, whose index may have shifted
				for (int i = 0; i < store.size(); ++i) {
					FriendItem item = store.get(i);
					if (item.uid == focused.uid) {
						store.setFocus(i);
						break;
					}
				}
			}
		}

		save(context, store);
	}

	/**
	 * Both keys go through one editor, so apply() commits list and focus together; apply() writes
	 * to disk asynchronously.
	 */
	public static void save(Context context, FriendStore store) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MA_KEY_CARE_CACHE", store.toJson());
		editor.putInt("MA_KEY_CARE_FOCUS", store.getFocus());
		editor.apply();
	}

	/**
	 * A duplicate uid adds nothing, but the store is still saved. The first friend added gets
	 * focus 0, because getFocused returns null while the list is empty.
	 */
	public static void addFriend(Context context, MCare.User user) {
		FriendStore store = load(context);
		if (store.findByUid(user.uid) == null) {
			store.add(fromUser(user));
			if (store.getFocused() == null) {
				store.setFocus(0);
			}
		}

		save(context, store);
	}

	/**
	 * Clears the current entries first, so a failed parse leaves the list empty or holding the
	 * entries read before the exception. Returns false on any exception.
	 */
	private boolean parseFriends(String json) {
		while (this.friends.size() > 0) {
			this.friends.remove(0);
		}

		boolean result;
		try {
			JSONObject object = new JSONObject(json);
			if (object != null) {
				this.version = object.getInt("ver");
				JSONArray array = object.getJSONArray("friend");

				// Each array element must be an object with a "data" string that
				// FriendItem.fromJson can read.
				for (int i = 0; i < array.length(); ++i) {
					String data = array.getJSONObject(i).getString("data");
					FriendItem item = FriendItem.fromJson(data);
					this.friends.add(item);
				}

				result = true;
				return result;
			}
		} catch (Exception ignored) {
		}

		result = false;
		return result;
	}

	public static FriendStore load(Context context) {
		FriendStore store = new FriendStore();
		store.loadFromPrefs(context);
		return store;
	}

	/**
	 * Saves an empty store, so the cache becomes a JSON object with version 1 and an empty
	 * "friend" array, and the focus becomes 0.
	 */
	public static void clear(Context context) {
		save(context, new FriendStore());
	}

	/**
	 * Returns an empty string on a JSON exception; loadFromPrefs skips parsing an empty cache.
	 */
	private String toJson() {
		JSONObject object = new JSONObject();

		String result;
		try {
			object.put("ver", this.version);
			JSONArray array = new JSONArray();

			for (int i = 0; i < this.friends.size(); ++i) {
				FriendItem item = this.friends.get(i);
				JSONObject entry = new JSONObject();
				entry.put("data", item.toJson());
				array.put(entry);
			}

			object.put("friend", array);
			result = object.toString();
			return result;
		} catch (Exception e) {
			result = "";
		}

		return result;
	}

	/**
	 * Zeroes lastSyncTime on every cached friend and saves the result.
	 */
	public static void resetPairTimes(Context context) {
		FriendStore store = load(context);

		for (int i = 0; i < store.size(); ++i) {
			FriendItem item = store.get(i);
			item.lastSyncTime = 0L;
		}

		save(context, store);
	}

	/**
	 * The focus is applied after parsing because setFocus checks it against the list size. A
	 * stored index that no longer fits is dropped, and the focus stays 0.
	 */
	private void loadFromPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String cache = prefs.getString("MA_KEY_CARE_CACHE", "");
		if (cache.length() > 0) {
			this.parseFriends(cache);
		}

		int focus = prefs.getInt("MA_KEY_CARE_FOCUS", 0);
		this.setFocus(focus);
	}

	public int size() {
		return this.friends.size();
	}

	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public FriendItem get(int index) {
		FriendItem item;
		if (index >= 0 && index < this.friends.size()) {
			item = this.friends.get(index);
		} else {
			item = null;
		}

		return item;
	}

	/**
	 * Removes only the first entry whose uid matches.
	 */
	public boolean removeByUid(long uid) {
		FriendItem item = this.findByUid(uid);
		boolean removed;
		if (item != null) {
			this.friends.remove(item);
			removed = true;
		} else {
			removed = false;
		}

		return removed;
	}

	public boolean add(FriendItem item) {
		return this.friends.add(item);
	}

	public int getFocus() {
		return this.focusIndex;
	}

	/**
	 * Linear search that returns the first match, or null when the list is empty or has no match.
	 */
	public FriendItem findByUid(long uid) {
		FriendItem found = null;
		int i = 0;
		if (this.friends != null) {
			if (this.friends.size() <= 0) {
				return null;
			}

			do {
				found = null;
				if (i >= this.friends.size()) {
					break;
				}

				FriendItem item = this.friends.get(i);
				if (item.uid == uid) {
					found = item;
					break;
				}

				++i;
			} while (true);
		}

		return found;
	}

	/**
	 * Returns false and leaves focusIndex unchanged when the index is out of range. Example: with
	 * 3 friends, setFocus(3) returns false.
	 */
	public boolean setFocus(int index) {
		boolean changed = false;
		if (this.friends.size() > 0) {
			int last = this.friends.size() - 1;

			for (int i = 0; i <= last; ++i) {
				if (index == i) {
					this.focusIndex = i;
					changed = true;
					break;
				}
			}
		}

		return changed;
	}

	/**
	 * Returns null when focusIndex is not below the list size, for example after entries were
	 * removed.
	 */
	public FriendItem getFocused() {
		FriendItem focused = null;

		for (int i = 0; i < this.friends.size(); ++i) {
			if (this.focusIndex == i) {
				focused = this.friends.get(i);
				break;
			}
		}

		return focused;
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
