/*
 * Static helpers for pal avatar stickers kept in the app-private "pals" directory, plus two
 * background tasks, one for messaging and one for image download. Sticker paths take the form
 * pals/<group>/<user>/sticker.jpg, and every load, save, check and delete rebuilds that path
 * through ensureStickerDirectory or ensureNestedDirectory, which create the folders as a side
 * effect. The sendCommandWith* methods build a BroadcastExtras command and serialize it.
 * SendMessageTask parses that string back on a worker thread and posts its result code to the
 * listener on the main looper. ImageLoadTask downloads a URL into a temp file, decodes it, caches
 * it as the pal's photo_sticker and deletes the temp file. clearPalData wipes the directory and
 * several stores.
 */
package com.pelvador.icare.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.widget.ImageView;

import com.pelvador.icare.AppObject;
import com.pelvador.icare.R;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.icare.ui.notifications.HealthSyncNotificationFragment;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PalStickerCache {
    private static String TAG = PalStickerCache.class.getSimpleName();
    /**
     * Twelve entries: string resources at indices 0–3 and 11, with -1 at indices 4 through 10
     * where no resource is given.
     */
    public static final int[] stickerResIds = {
            R.string.user_intro_wave_face,
            R.string.user_intro_ok_face,
            R.string.user_intro_gift_face,
            R.string.user_intro_closed_eyes_face,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            R.string.user_intro_dog_photo
    };

    /**
     * Each table row maps an input to itself, so the table only tests membership. Only 0 and 1
     * come back unchanged. Every other input yields 1 after touching AppAccount.getInstance, whose
     * return value is discarded.
     */
    public static int toStatusCode(Context context, int icareResult) {
        int res[][] = {{-1, -1}, {0, 0}, {1, 1}, {2, 2}};
        int index = -1;
        for (int i = 0; i < res.length; i++) {
            if (icareResult == res[i][0]) {
                index = i;
                break;
            }
        }

        // Worked cases: 0 returns 0 and 1 returns 1, while 2 returns 1. An unknown value such as 7
        // leaves index at -1 and returns 1, and -1 also returns 1.
        if (index == -1 || res[index][1] == -1 || res[index][1] == 2) {
            AppAccount.getInstance(context);
            return 1;
        } else {        // Code 0 or 1.
            return res[index][1];
        }
    }

    /**
     * Any value other than FEMALE or MALE, including null, gives -1. loadDefaultBitmap treats that
     * -1 like any non-zero value and shows the man face.
     */
    public static int genderToInt(XorMask.Gender gender) {
        if (gender == XorMask.Gender.FEMALE)
            return 0;
        else if (gender == XorMask.Gender.MALE)
            return 1;
        else
            return -1;
    }

    /**
     * Uses the default zone's offset at the current instant, so daylight saving is included.
     * Integer division truncates milliseconds: UTC+5:30 gives 19800000 ms, which becomes 19800.
     */
    public static long getTimezoneOffsetSeconds() {
        return (TimeZone.getDefault().getOffset(new Date().getTime())) / 1000;
    }

    /**
     * Falls back to the friend_si string when the stored pal name is null or empty.
     */
    public static final String getPalDisplayName(Context context) {
        String triedPalName = AppAccount.getInstance(context).getPalName();
        if (TextUtils.isEmpty(triedPalName)) {
            return context.getString(R.string.friend_si);
        } else {
            return triedPalName;
        }
    }

    /**
     * Context.getDir creates the directory if it is absent. The exists/mkdirs check matters again
     * after clearPalData deletes the tree.
     */
    public static File getPalsDirectory(Context context) {
        AppObject appObject = (AppObject) context.getApplicationContext();
        File parent = context.getDir("pals", Context.MODE_PRIVATE);
        if (!parent.exists()) parent.mkdirs();
        return parent;
    }

    /**
     * Builds pals/<parentDir>[/<childDir>] and creates each level. With ("photo_sticker", "42")
     * the result ends in photo_sticker/42. The return values of mkdirs are ignored, so the path
     * comes back even if creation failed.
     */
    public static File ensureStickerDirectory(Context context, String parentDir, String childDir) {
        File parent = getPalsDirectory(context);
        File directory = new File(parent.getPath() + "/" + parentDir);
        if (!directory.exists()) directory.mkdirs();

        // Allow child directory to be null.
        if (childDir != null && !childDir.isEmpty()) {
            directory = new File(directory.getPath() + "/" + childDir);
            if (!directory.exists()) directory.mkdirs();
        }

        return directory;
    }

    /**
     * Unlike ensureStickerDirectory, childDir is appended unconditionally. A null childDir becomes
     * a folder literally named "null" through string concatenation.
     */
    public static File ensureNestedDirectory(Context context, String parentDir, String childDir) {
        File directory = ensureStickerDirectory(context, parentDir, null);
        directory = new File(directory.getPath() + "/" + childDir);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /**
     * Reads the group-scoped tree (<groupId>/<userId>), which is separate from the photo_sticker
     * tree the other loaders use. The image is decoded subsampled to fit 256x256, and the method
     * returns null when no file exists.
     */
    public static Bitmap loadStickerBitmap(Context context, int icareGroupId, String stringUserId) {
        String stringGroupId = AccountStore.AccountInfo.groupIdToString(icareGroupId);
        File directory = ensureNestedDirectory(context, stringGroupId, stringUserId);
        String stickerFilePath = directory.getPath() + "/sticker.jpg";
        File stickerFile = new File(stickerFilePath);
        if (stickerFile.exists()) {
            return UiUtils.decodeSampledBitmapFromFile(stickerFilePath, 256, 256);
        }
        return null;
    }

    /**
     * The long id is written as its decimal string to form the sticker folder name.
     */
    public static Bitmap loadStickerBitmapById(Context context, long stringUserId, int defaultGender) {
        return loadStickerOrDefault(context, String.valueOf(stringUserId), defaultGender);
    }

    /**
     * Reads photo_sticker/<id>/sticker.jpg at full size. If the file is missing or cannot be
     * decoded, ids -1 and -2 get the built-in dog photo and every other id gets the gender
     * default. Every result is rounded with a radius equal to the bitmap width.
     */
    public static Bitmap loadStickerOrDefault(Context context, String stringUserId, int defaultGender) {
        String stringGroupId = "photo_sticker";
        File directory = ensureStickerDirectory(context, stringGroupId, stringUserId);
        String stickerFilePath = directory.getPath() + "/sticker.jpg";
        File stickerFile = new File(stickerFilePath);
        Bitmap bmp = null;
        if (stickerFile.exists()) {
            bmp = BitmapFactory.decodeFile(stickerFilePath);
        }
        if (bmp == null) {
            // The reserved ids -1 and -2 use the built-in photo.
            try {
                // A non-numeric id such as "abc" throws here. The empty catch then lets it fall
                // through to the gender default.
                long userId = Long.valueOf(stringUserId);
                if (userId == -1L || userId == -2L) {
                    Bitmap roundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_intro_dog_photo);
                    return UiUtils.getRoundedCornerBitmap(roundBitmap, roundBitmap.getWidth());
                }
            } catch (Exception e) {
            }
            return loadDefaultBitmap(context, defaultGender);
        } else {
            return UiUtils.getRoundedCornerBitmap(bmp, bmp.getWidth());
        }
    }

    /**
     * Writes into the photo_sticker tree. A null return means either that the file was skipped
     * because it exists, or that the JPEG write failed. Otherwise the written path is returned.
     */
    public static String saveStickerBitmap(Context context, Bitmap bmp, String userIdString, boolean skipIfExists) {
        File directory = ensureStickerDirectory(context, "photo_sticker", userIdString);
        String stickerFilePath = directory.getPath() + "/sticker.jpg";

        // Do not overwrite.
        if (skipIfExists == true) {
            File f = new File(stickerFilePath);
            if (f.exists()) {
                return null;
            }
        }

        if (UiUtils.saveBitmapAsJpeg(stickerFilePath, bmp)) {
            return stickerFilePath;
        }
        return null;
    }

    // e.g. extension = "png"
    public static String getTempFilePath(Context context, String extension, boolean saveInSdCard) {
        return buildTempFilePath(context, extension, saveInSdCard);
    }

    public static String createTempFilePath(Context context, String extension) {
        return buildTempFilePath(context, extension, false);
    }

    /**
     * The file name is the current time in milliseconds, such as <millis>.png. Two calls in the
     * same millisecond and folder therefore get the same path.
     */
    private static String buildTempFilePath(Context context, String extension, boolean saveInSdCard) {
        AppObject appObject = (AppObject) context.getApplicationContext();
        File directory;
        if (saveInSdCard) {
            // The external variant uses a temp subfolder under AppObject.getLogDir(true).
            directory = new File(AppObject.getLogDir(true), "temp");
        } else {
            directory = context.getDir("temp", Context.MODE_PRIVATE);
        }
        if (!directory.exists()) directory.mkdirs();
        long time = System.currentTimeMillis();
        return String.format("%s/%d.%s", directory.getPath(), time, extension);
    }

    /**
     * Returns true only after every byte is copied and flushed. The input stream is not closed
     * here, so closing it is left to the caller.
     */
    public static boolean copyStreamToFile(InputStream src, String dstString) {
        try {
            File dstFile = new File(dstString);
            OutputStream dst = new FileOutputStream(dstFile);
            boolean success = false;
            // Read or write errors are swallowed here, leaving success false, so the output is
            // still closed below.
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = src.read(buf)) != -1) {
                    dst.write(buf, 0, len);
                }
                dst.flush();
                success = true;
            } catch (Exception e) {
            }
            // If close throws, the outer catch returns false even after a complete copy.
            dst.close();
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only 0 selects the woman face; every other value, including -1, selects the man face.
     */
    public static Bitmap loadDefaultBitmap(Context context, int defaultGender) {
        Bitmap bmp = null;
        if (defaultGender == 0)
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman_face);
        else
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.man_face);
        return UiUtils.getRoundedCornerBitmap(bmp, bmp.getWidth());
    }




    /* MESSENGER */
    public static class SendMessageTask extends AsyncTask<String, Void, Integer> {
        /**
         * Each SendMessageTask instance keeps its own value.
         */
        private int resultCode;
        /**
         * Held weakly, so the task does not keep the context or listener from being garbage
         * collected. Both may be null by the time they are read.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<ResultListener> listener = null;

        public interface ResultListener {
            public void onResult(final long resultCode);
        }

        public SendMessageTask(Context context, ResultListener listener) {
            contextRef = new WeakReference<Context>(context);
            if (listener != null) {
                this.listener = new WeakReference<ResultListener>(listener);
            }
        }

        /**
         * Parses the first argument as a serialized BroadcastExtras. A parse failure returns 9.
         * The returned value is whatever resultCode holds when send() returns, and the callback
         * only sets it to 0 if it has already run by then.
         */
        protected Integer sendMessage(String... messagePlanString) {
            // A vanished context yields null here, and dispatchResult then also returns early, so
            // the listener hears nothing.
            if (contextRef.get() == null) {
                return null;
            }

            // Stays 10 unless the server answers with result 0.
            resultCode = 10;

            Context context = contextRef.get();
            String messageString = messagePlanString[0];

            AccountStore.BroadcastExtras bcExt = null;
            try {
                bcExt = AccountStore.BroadcastExtras.parse(context, messageString);
            } catch (Exception e) {
                resultCode = 9;
                return resultCode;
            }
            // Reads toUids.get(0), so the parsed message must carry at least one recipient.
            Logger.verbose(PalStickerCache.TAG,
                    "SendMessageTask , from -> " + bcExt.fromUid
                    + " toUid -> " + bcExt.toUids.get(0)
                    + " fromName " + bcExt.fromName
                    + " gender -> " + bcExt.gender
                    + " message -> \n " + bcExt.message
                    + " \naction -> " + bcExt.action);

            JSONObject json = bcExt.toJson();
            Logger.verbose(PalStickerCache.TAG, "Message -> \n" + json.toString());
            if (json != null) {
                ApiRequest request = ApiRequest2.sendMessage(bcExt.getRequestUrl(), json, new ApiRequest.ResponseListener() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // Only an error-free response whose result field is 0 changes the code.
                        // Any other value keeps 10, and a missing or non-numeric field prints a
                        // stack trace and keeps 10.
                        if (response.getError() == null)    {
                            JSONObject json = response.getJson();
                            try {
                                long result = json.getLong("result");
                                if (result == 0) {
                                    resultCode =  (int)result;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                if (request != null) request.send();
            } else {
                resultCode = 9;
            }

            return resultCode;
        }

        protected void dispatchResult(Integer result) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // Delivery happens on the main looper. The listener receives this task's resultCode,
            // not the result argument.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (SendMessageTask.this.listener != null) {
                        ResultListener listener = SendMessageTask.this.listener.get();

                        if (listener != null) {
                            listener.onResult(resultCode);
                        }
                    }
                }
            });
        }

        @Override
        protected Integer doInBackground(String... params) {
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            dispatchResult(result);
        }
    }


    /**
     * Sticker files go first, then the account store, the refresh time (reset to 0), the friend
     * list, message history and the pending-sync flag. The pals directory is recreated by the next
     * getPalsDirectory call.
     */
    public static void clearPalData(Context context) {
        File palsDirectory = PalStickerCache.getPalsDirectory(context);
        deleteRecursively(palsDirectory);
        AccountStore.reset(context, true);
        UiUtils.saveLastUserRefreshTime(context, 0L);
        FriendStore.clear(context);
        PalStickerCache.clearMessageHistory(context);
        HealthSyncNotificationFragment.clearSyncPending(context);
    }

    /**
     * Removes each stored record by its own db key, one removeUser call per item.
     */
    public static void clearMessageHistory(Context context) {
        DataStore dbStore = new DataStore(context);
        ArrayList<SyncRecord> list = dbStore.getItemList();
        for (int i = 0; i < list.size(); i++) {
            dbStore.removeUser(list.get(i).getDbKey());
        }
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete does not remove a
     * non-empty directory.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File c : file.listFiles())
                deleteRecursively(c);
        }
        file.delete();
    }

    public static boolean hasStickerFileById(Context context, long uid) {
        return hasStickerFile(context, String.valueOf(uid));
    }

    /**
     * Checks only the photo_sticker tree and creates the per-user folder as a side effect, even
     * when no sticker exists.
     */
    public static boolean hasStickerFile(Context context, String uid) {
        String stringGroupId = "photo_sticker";
        File directory = ensureStickerDirectory(context, stringGroupId, uid);
        String stickerFilePath = directory.getPath() + "/sticker.jpg";
        File stickerFile = new File(stickerFilePath);
        if (stickerFile.exists()) {
            return true;
        }
        return false;
    }


    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private static String LOG_TAG=ImageLoadTask.class.getSimpleName();

        private WeakReference<Context> contextRef;
        private WeakReference<ImageView> imageViewRef;
        private WeakReference<ImageLoadListener> listenerRef = null;
        /**
         * Set in downloadImage so that applyBitmap can report which URL the result belongs to.
         */
        private String imageUrl;
        private long palId;
        /**
         * While true, a decoded download is also written as the pal's photo_sticker file,
         * overwriting any existing one.
         */
        private boolean cacheEnabled = true;

        public interface ImageLoadListener {
            public void onImageResult(long palId, Bitmap bitmap, String imageUrl, int result);
        }

        /**
         * The image view is optional. With null, only caching takes place and nothing is
         * displayed.
         */
        public ImageLoadTask(Context context, long _palId, ImageView imageView) {
            contextRef = new WeakReference<Context>(context);
            if (imageView != null) {
                imageViewRef = new WeakReference<ImageView>(imageView);
            }
            palId = _palId;
        }

        public ImageLoadTask(Context context, long _palId, ImageView imageView, ImageLoadListener listener) {
            contextRef = new WeakReference<Context>(context);
            if (imageView != null) {
                imageViewRef = new WeakReference<ImageView>(imageView);
            }
            if (listener != null) {
                listenerRef = new WeakReference<ImageLoadListener>(listener);
            }
            palId = _palId;
        }

        /**
         * Aborts early if a view was given but has been collected, or if the context is gone.
         * Otherwise it streams the URL into a temp .png, decodes it oriented within 256x256,
         * caches it and removes the temp file.
         */
        protected Bitmap downloadImage(String... imageUrlArray) {
            if      (imageViewRef!=null
                    && imageViewRef.get()==null) return null;
            if(contextRef.get()==null) return null;

            Context context=contextRef.get();
            imageUrl=imageUrlArray[0];
            Bitmap bitmap = null;
            String tempFilePath=null;
            try {
                InputStream src = new URL(imageUrl).openStream();
                tempFilePath = PalStickerCache.createTempFilePath(context, "png");
                if (PalStickerCache.copyStreamToFile(src, tempFilePath)) {
                    bitmap = UiUtils.loadOrientedBitmap(tempFilePath, 256, 256);
                    if (bitmap != null && cacheEnabled) {
                        PalStickerCache.saveStickerBitmap(context, bitmap, String.valueOf(palId), false);
                    }
                }
            } catch (Exception e) {
                // The temp file is left in place on failure.
                return bitmap;
            }

            try {
                File file = new File(tempFilePath);
                if (file != null && file.exists()) file.delete();
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * A null result reports code 10 to the listener and a bitmap reports 0, matching the 10/0
         * convention of SendMessageTask. A missing view or listener is skipped.
         */
        protected void applyBitmap(Bitmap result) {
            if (result == null) {
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onImageResult(palId, null, imageUrl, 10);
                }
                return;
            }
            if (imageViewRef != null && imageViewRef.get() != null) {
                // Show it round cornered; the listener still gets the original bitmap.
                imageViewRef.get().setImageBitmap(UiUtils.getRoundedCornerBitmap(result, result.getWidth()));
            }
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onImageResult(palId, result, imageUrl, 0);
            }
        }

        @Override
        protected Bitmap doInBackground(String... imageUrlArray) {
            return downloadImage(imageUrlArray);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            applyBitmap(result);
        }
    }




    /**
     * Builds {"cmd": cmd, "result": result}, wraps it with the sender's id, name, gender and
     * avatar from AccountStore and a timestamp in seconds, and marks it as a command. The
     * serialized string is parsed back inside SendMessageTask.
     */
    public static void sendCommandWithResult(Context context, long toUid, String cmd, long result, SendMessageTask.ResultListener listener) {
        JSONObject js1 = new JSONObject();
        try {
            js1.put("cmd", cmd);
            js1.put("result", result);
        } catch (Exception e2) {
        }

        AccountStore accountStore = AccountStore.getInstance(context);
        AccountStore.BroadcastExtras friendStatusChangedPlan = new AccountStore.BroadcastExtras(System.currentTimeMillis() / 1000,
                accountStore.userId,
                String.valueOf(toUid),
                accountStore.userName,
                accountStore.gender,
                accountStore.avatarUrl,
                js1.toString(),
                "ICAREU_CMD");
        friendStatusChangedPlan.messageType = AccountStore.BroadcastExtras.TYPE_COMMAND;

        SendMessageTask sendMessageTask = new SendMessageTask(context, listener);
        // From API 11 the default AsyncTask executor is serial. The thread pool lets several sends
        // run concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, friendStatusChangedPlan.serialize());
        } else {
            sendMessageTask.execute(friendStatusChangedPlan.serialize());
        }
    }

    /**
     * Same flow as sendCommandWithResult, but the JSON carries a string "parameter" instead of a
     * numeric result.
     */
    public static void sendCommandWithParameter(Context context, long toUid, String cmd, String parameter, SendMessageTask.ResultListener listener) {
        JSONObject js1 = new JSONObject();
        try {
            js1.put("cmd", cmd);
            js1.put("parameter", parameter);
        } catch (Exception e2) {
        }

        AccountStore accountStore = AccountStore.getInstance(context);
        AccountStore.BroadcastExtras broadcastExtras = new AccountStore.BroadcastExtras(System.currentTimeMillis() / 1000,
                accountStore.userId,
                String.valueOf(toUid),
                accountStore.userName,
                accountStore.gender,
                accountStore.avatarUrl,
                js1.toString(),
                "ICAREU_CMD");
        broadcastExtras.messageType = AccountStore.BroadcastExtras.TYPE_COMMAND;

        SendMessageTask sendMessageTask = new SendMessageTask(context, listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, broadcastExtras.serialize());
        } else {
            sendMessageTask.execute(broadcastExtras.serialize());
        }
    }

    /**
     * Writes into the group-scoped tree that loadStickerBitmap reads. The folders are created even
     * when the account has no sticker and nothing is written.
     */
    public static void saveStickerFile(Context context, AccountStore.AccountInfo defaultAccount) {
        String stringGroupId = AccountStore.AccountInfo.groupIdToString(defaultAccount.groupId);
        File directory = ensureNestedDirectory(context, stringGroupId, defaultAccount.userId);
        if (defaultAccount.sticker != null) {
            String filePath = directory.getPath() + "/sticker.jpg";
            UiUtils.saveBitmapAsJpeg(filePath, defaultAccount.sticker);
        }
    }
    /**
     * Touches only the photo_sticker tree. The per-user folder is created if absent and is left in
     * place after the file is deleted.
     */
    public static void deleteStickerFile(Context context, long uid) {
        String stringGroupId = "photo_sticker";
        File directory = ensureStickerDirectory(context, stringGroupId, String.valueOf(uid));
        String stickerFilePath = directory.getPath() + "/sticker.jpg";
        File stickerFile = new File(stickerFilePath);
        if (stickerFile.exists()) {
            stickerFile.delete();
        }
    }

    /**
     * NumberKeyListener drops any character outside the accepted set, so only ASCII letters and
     * digits get through. TYPE_CLASS_TEXT keeps a text keyboard rather than a numeric one.
     */
    public static KeyListener createAlphanumericKeyListener() {
        return new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        };
    }
}
