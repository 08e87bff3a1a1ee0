/*
 * Signs in to Google with the Drive file and app-folder scopes and then runs asynchronous Drive
 * tasks, reporting each outcome through ResultCallback.onStatus(action, status) or
 * ContentCallback. When a cached account already has both scopes, sign-in ends at once with a
 * handler message. Otherwise the activity starts the interactive sign-in, and the clients are
 * built later from the last signed-in account. findFolder and ensureFolder resolve a two-level
 * folder, a title folder in the root holding a folder named by the decimal id, into folderId.
 * queryFiles and new-file saves need that folder, so one of those two must succeed first. The
 * static reauthRequired flag, set when findFolder fails, makes later instances skip the cached
 * account.
 */
package com.pelvador.ilib.drive;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DriveManager {
    /**
     * Used both as the startActivityForResult request code and as arg2 of the ready message, so
     * the caller can match either sign-in outcome to this instance.
     */
    private int requestCode;
    /**
     * Static, so all instances share it. Only findFolder's failure listeners set it. Once it is
     * true, signIn ignores the cached account and always starts the interactive sign-in.
     */
    private static boolean reauthRequired = false;

    /**
     * Public custom properties that saveFile stores on each new file, holding TimeRange.from and
     * to as decimal strings, e.g. from = 1500 becomes "1500".
     */
    static CustomPropertyKey fromKey = new CustomPropertyKey("FROM", CustomPropertyKey.PUBLIC);
    static CustomPropertyKey toKey = new CustomPropertyKey("TO", CustomPropertyKey.PUBLIC);

    private final String tag = DriveManager.class.getSimpleName();
    private DriveClient driveClient;
    private DriveResourceClient resourceClient;
    /**
     * The resolved id folder. Null means not resolved: queryFiles then reports status 40, and
     * ensureFolder clears it before searching.
     */
    private DriveId folderId;

    private Activity activity;

    /**
     * Holds the from/to pair written as custom properties on new files. For overwrites it also
     * holds the Metadata of the existing file, whose DriveId saveFile reads through the field
     * directly, since it has no getter.
     */
    public static class TimeRange {
        private Metadata metadata;
        private long from;
        private long to;
        public void setMetadata(Metadata metadata) {
            this.metadata = metadata;
        }
        public long getFrom() {
            return from;
        }
        public void setFrom(long from) {
            this.from = from;
        }
        public long getTo() {
            return to;
        }
        public void setTo(long to) {
            this.to = to;
        }
    }

    /**
     * Sign-in starts here, so the result comes either as a handler message or through the
     * activity's onActivityResult with requestCode.
     */
    DriveManager(Activity activity, int requestCode, final Handler handler) {
        this.activity = activity;
        this.folderId = null;
        this.requestCode = requestCode;
        signIn(activity, handler);
    }

    private DriveClient getDriveClient() {
        return driveClient;
    }

    /**
     * Only the cached-account path uses handler. The interactive path reports nothing here and
     * leaves the clients null.
     */
    private void signIn(final Activity activity, final Handler handler) {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // A cached account is reused only if it already granted both Drive scopes. Otherwise
        // sign-in is interactive even though an account exists.
        if (!reauthRequired && signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initClients(signInAccount);
            // Sends a message with what 4701, arg1 1009 and arg2 the request code, so the handler
            // learns on its own thread that the clients are built without waiting for an activity
            // result.
            final Message message = new Message();
            message.what = 4701;
            message.arg1 = 1009;
            message.arg2 = requestCode;
            handler.sendMessage(message);
        } else {
            GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity.getApplicationContext(), signInOptions);
            // The clients are not built here. getResourceClient and sync build them later from the
            // account signed in by then.
            activity.startActivityForResult(client.getSignInIntent(), requestCode);
        }
    }

    /**
     * Both clients come from the same account and are replaced together. Every other method goes
     * through resourceClient, which stays null until this has run, from the constructor, sync or
     * getResourceClient.
     */
    private void initClients(GoogleSignInAccount signInAccount) {
        driveClient = Drive.getDriveClient(activity, signInAccount);
        resourceClient = Drive.getDriveResourceClient(activity, signInAccount);
    }

    /**
     * Builds the clients lazily from the last signed-in account. It may still return null when no
     * account is signed in.
     */
    private DriveResourceClient getResourceClient() {
        // As in sync: after the interactive sign-in path, the clients come from the account
        // signed in by now.
        if (resourceClient == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account != null) {
                initClients(account);
            }
        }
        return resourceClient;
    }

    /**
     * Uses the same options as signIn, so the sign-out applies to the same client setup. Both
     * listeners are empty, so no caller hears the outcome. driveClient, resourceClient and
     * folderId keep their values.
     */
    void signOut2(final Activity activity) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity.getApplicationContext(), signInOptions);

        client.signOut()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception e) {
                    }
                });
    }

    /**
     * Asks Drive to sync and always reports exactly once with action 5: 50 with no account or on
     * most failures, 11 on success.
     */
    void sync(final Activity activity, final ResultCallback callback) {
        DriveClient driveClient = getDriveClient();
        // A null client means sign-in went through the interactive path or has not happened, so
        // the clients are built from the last signed-in account if there is one.
        if (driveClient == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account != null) {
                initClients(account);
            }
            driveClient = getDriveClient();
        }

        if (driveClient == null) {
            // No signed-in account, so no sync is requested.
            callback.onStatus(5, 50);
            return;
        }

        driveClient.requestSync()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        callback.onStatus(5, 11);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception e) {
                        // The failure is treated as an ApiException so that its status code can be
                        // read.
                        final int statusCode = ((ApiException) e).getStatusCode();
                        int r = 50;
                        // account problems: sign out so the next attempt signs in again
                        switch (statusCode) {
                            case CommonStatusCodes.SIGN_IN_REQUIRED:
                            case CommonStatusCodes.INVALID_ACCOUNT:
                            case CommonStatusCodes.ERROR:
                                signOut2(DriveManager.this.activity);
                                break;
                        }
                        // Status 1507 is reported as 11, the same as success. Any other code is
                        // reported as 50. For example, SIGN_IN_REQUIRED signs out and reports 50.
                        switch (statusCode) {
                            case 1507:
                                r = 11;
                                break;
                        }
                        callback.onStatus(5, r);
                    }
                });
    }

    /**
     * Opens the file read-only, reads it whole into memory, hands the bytes to the callback with
     * status 11, then discards the contents without committing anything. The failure listener
     * covers the open, the read and the discard, so a failed discard alone gives a call with 11
     * followed by one with 41.
     */
    void readFile(final Metadata metadata, final ContentCallback callback) {
        final DriveFile file = metadata.getDriveId().asDriveFile();
        Task<DriveContents> task = getResourceClient().openFile(file, DriveFile.MODE_READ_ONLY);
        task.continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<DriveContents> task) throws IOException {
                // Sized from the metadata, so the file must fit in an int. Reads repeat until the
                // buffer is full or the stream ends.
                byte[] data = new byte[(int)metadata.getFileSize()];
                DriveContents contents = task.getResult();
                InputStream stream = contents.getInputStream();
                int offset = 0;
                int n;
                while (offset < data.length && (n = stream.read(data, offset, data.length - offset)) != -1) {
                    offset += n;
                }
                // wrap keeps the array, starting at position 0 with limit equal to the metadata
                // size. If the stream ends early, the rest stays zero: a size of 10 with 6 bytes
                // read gives a 10-byte buffer whose last 4 bytes are 0.
                ByteBuffer buffer = ByteBuffer.wrap(data);
                callback.onContent(11, buffer);
                // Releases the read-only contents. The returned task is what the success and
                // failure listeners below observe.
                return getResourceClient().discardContents(contents);
            }
        })
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.onContent(41, null);
            }
        });
    }

    /**
     * Looks for root/title/id without creating anything, always reporting exactly once with action
     * 4: 32 with folderId set, 30 when either level is missing, or 33 when a listing fails, which
     * also sets reauthRequired. When nothing is found, folderId keeps its old value.
     */
    void findFolder(final String title, final long id, final ResultCallback callback) {
        // The id folder is matched by its decimal title, e.g. id 42 matches a folder titled "42".
        final String idString = Long.toString(id);
        getResourceClient().getRootFolder()
                .continueWithTask(new Continuation<DriveFolder, Task<MetadataBuffer>>() {
                    @Override
                    public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) {
                        DriveFolder rootFolder = task.getResult();
                        return getResourceClient().listChildren(rootFolder);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer buffer) {
                        boolean found = false;
                        // An empty root has no title folder, so the search stops here with 30.
                        if (buffer.getCount() == 0) {
                            callback.onStatus(4, 30);
                            return;
                        }
                        for (Metadata metadata : buffer) {
                            // Trashed folders and files with the same title are skipped.
                            if (title.equals(metadata.getTitle()) && metadata.isFolder() && metadata.isTrashed() == false) {
                                found = true;
                                final DriveFolder folder = metadata.getDriveId().asDriveFolder();
                                // This listing completes after the outer listener has returned.
                                // Setting found first keeps the outer listener from also reporting
                                // 30.
                                getResourceClient().listChildren(folder)
                                        .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                            @Override
                                            public void onSuccess(MetadataBuffer buffer) {
                                                if (buffer.getCount() == 0) {
                                                    callback.onStatus(4, 30);
                                                    return;
                                                }
                                                for (Metadata metadata : buffer) {
                                                    if (idString.equals(metadata.getTitle()) && metadata.isFolder() && metadata.isTrashed() == false) {
                                                        folderId = metadata.getDriveId();
                                                        callback.onStatus(4, 32);
                                                        return;
                                                    }
                                                }
                                                callback.onStatus(4, 30);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull final Exception e) {
                                                callback.onStatus(4, 33);
                                                reauthRequired = true;
                                            }
                                        });
                                // Only the first matching title folder is searched, even if the
                                // root holds several with that title.
                                break;
                            }
                        }
                        if (found == false) {
                            callback.onStatus(4, 30);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull final Exception e) {
                        callback.onStatus(4, 33);
                        reauthRequired = true;
                    }
                });
    }

    void queryFiles(final String mimeType, final ResultCallback callback) {
        // folderId comes only from findFolder or ensureFolder. Before either succeeds, the query
        // is not sent.
        if (folderId == null) {
            callback.onStatus(4, 40);
            return;
        }

        // The query matches the MIME type exactly and excludes trashed items, within folderId only
        // (queryChildren).
        Query query = new Query.Builder()
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, mimeType))
            .addFilter(Filters.eq(SearchableField.TRASHED, false))
            .build();
        getResourceClient().queryChildren(folderId.asDriveFolder(), query)
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer buffer) {
                        ArrayList<Metadata> files = new ArrayList<>();
                        int r = 30;
                        // Status 11 means the query returned anything, even if the
                        // case-insensitive check below drops every item. 30 means the result was
                        // empty. onFiles then follows with the list, which may be empty.
                        if (buffer.getCount() != 0) {
                            for (final Metadata metadata : buffer) {
                                // Checks the MIME type again, ignoring case. Each kept Metadata is
                                // passed to onFiles as is.
                                if (!metadata.getMimeType().equalsIgnoreCase(mimeType)) continue;
                                files.add(metadata);
                            }
                            r = 11;
                        }
                        callback.onStatus(4, r);
                        callback.onFiles(files);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure only onStatus is called. onFiles is not.
                        callback.onStatus(4, 40);
                    }
                });
    }

    /**
     * Uploads the local file at path, either as a new file in folderId (createNew) or over the
     * file named by range.metadata. Both report action 3 with 11 on success or 45 on failure. New
     * files get title, mimeType, starred false and the FROM/TO properties. Overwrites change the
     * contents only.
     */
    void saveFile(final String name, final String title, final String path, final String mimeType, final TimeRange range, boolean createNew, final ResultCallback callback) {
        Task<?> task;

        if (createNew) {
            task = getResourceClient().createContents()
                    .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                        @Override
                        public Task<DriveFile> then(@NonNull Task<DriveContents> task) throws IOException {
                            DriveContents contents = task.getResult();

                            FileInputStream is = new FileInputStream(path);
                            OutputStream os = contents.getOutputStream();
                            // Copies in 1024-byte chunks until read returns -1, e.g. 2500 bytes
                            // are written as 1024, 1024 and 452.
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle(title)
                                    .setMimeType(mimeType)
                                    .setStarred(false)
                                    .setCustomProperty(fromKey, String.valueOf(range.getFrom()))
                                    .setCustomProperty(toKey, String.valueOf(range.getTo()))
                                    .build();
                            // Needs folderId set by findFolder or ensureFolder, since the file is
                            // created inside it.
                            return getResourceClient().createFile(folderId.asDriveFolder(), changeSet, contents);
                        }
                    })
                    .addOnSuccessListener(
                            new OnSuccessListener<DriveFile>() {
                                @Override
                                public void onSuccess(DriveFile driveFile) {
                                    callback.onStatus(3, 11);
                                }
                            }
                    );

        }
        else {
            // Overwrites need range.metadata set through setMetadata, usually to Metadata taken
            // from queryFiles.
            final DriveFile file = range.metadata.getDriveId().asDriveFile();
            task = getResourceClient().openFile(file, DriveFile.MODE_WRITE_ONLY)
                    .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                        @Override
                        public Task<Void> then(@NonNull Task<DriveContents> task) throws IOException {
                            DriveContents contents = task.getResult();

                            FileInputStream is = new FileInputStream(path);
                            OutputStream os = contents.getOutputStream();
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }

                            // A null change set commits the new bytes and leaves the title and the
                            // FROM/TO properties as they were.
                            return getResourceClient().commitContents(contents, null);
                        }
                    })
                    .addOnSuccessListener(
                            new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    callback.onStatus(3, 11);
                                }
                            }
                    );
        }

        // A single failure listener is attached to whichever chain was built, so a failure
        // anywhere in the open, copy, create or commit reports 45.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception e) {
                callback.onStatus(3, 45);
            }
        });
    }

    /**
     * Finds or creates root/title/id and reports action 2: 11 once folderId is set, or 31 on any
     * failure. It never sets reauthRequired. Unlike findFolder, an empty root goes on to creation
     * instead of reporting not-found.
     */
    void ensureFolder(final String title, final long id, final ResultCallback callback) {
        // Cleared first, so folderId stays null until this run resolves or creates the id folder,
        // and a failure leaves it null.
        folderId = null;
        getResourceClient().getRootFolder()
                .continueWithTask(new Continuation<DriveFolder, Task<MetadataBuffer>>() {
                    @Override
                    public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) {
                        DriveFolder rootFolder = task.getResult();
                        return getResourceClient().listChildren(rootFolder);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer buffer) {
                        boolean found = false;
                        for (Metadata metadata : buffer) {
                            // Trashed folders with the title are ignored, so a trashed title
                            // folder leads to a new one being created.
                            if (title.equals(metadata.getTitle()) && metadata.isFolder() && metadata.isTrashed() == false) {
                                found = true;
                                final DriveFolder folder = metadata.getDriveId().asDriveFolder();
                                getResourceClient().listChildren(folder)
                                        .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                            @Override
                                            public void onSuccess(MetadataBuffer buffer) {
                                                String idString = Long.toString(id);
                                                boolean hasId = false;
                                                for (Metadata metadata : buffer) {
                                                    if (idString.equals(metadata.getTitle()) && metadata.isFolder() && metadata.isTrashed() == false) {
                                                        hasId = true;
                                                        folderId = metadata.getDriveId();
                                                        break;
                                                    }
                                                }
                                                if (hasId) {
                                                    callback.onStatus(2, 11);
                                                    return;
                                                }
                                                // The title folder exists but has no live id folder,
                                                // so one is created inside it.
                                                MetadataChangeSet metadataChangeSet =
                                                        new MetadataChangeSet.Builder()
                                                                .setTitle(idString)
                                                                .setMimeType(DriveFolder.MIME_TYPE)
                                                                .setStarred(false)
                                                                .build();
                                                getResourceClient().createFolder(folder, metadataChangeSet)
                                                        .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                                            @Override
                                                            public void onSuccess(DriveFolder folder) {
                                                                folderId = folder.getDriveId();
                                                                callback.onStatus(2, 11);
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                callback.onStatus(2, 31);
                                                            }
                                                        });
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                callback.onStatus(2, 31);
                                            }
                                        });
                                // Only the first matching title folder is used. found keeps the
                                // creation branch below from also running.
                                break;
                            }
                        }
                        // No title folder exists. The root is fetched again, the title folder is
                        // created, and the id folder is created inside it: title "Archive" and id
                        // 7 produce root/Archive/7.
                        if (found == false) {
                            getResourceClient().getRootFolder()
                                    .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                        @Override
                                        public void onSuccess(DriveFolder folder) {
                                            MetadataChangeSet metadataChangeSet =
                                                    new MetadataChangeSet.Builder()
                                                            .setTitle(title)
                                                            .setMimeType(DriveFolder.MIME_TYPE)
                                                            .setStarred(false)
                                                            .build();
                                            getResourceClient().createFolder(folder, metadataChangeSet)
                                                    .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                                        @Override
                                                        public void onSuccess(DriveFolder folder) {
                                                            String idString = Long.toString(id);
                                                            MetadataChangeSet metadataChangeSet =
                                                                    new MetadataChangeSet.Builder()
                                                                            .setTitle(idString)
                                                                            .setMimeType(DriveFolder.MIME_TYPE)
                                                                            .setStarred(false)
                                                                            .build();
                                                            getResourceClient().createFolder(folder, metadataChangeSet)
                                                                    .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                                                        @Override
                                                                        public void onSuccess(DriveFolder folder) {
                                                                            folderId = folder.getDriveId();
                                                                            callback.onStatus(2, 11);
                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            callback.onStatus(2, 31);
                                                                        }
                                                                    });
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            callback.onStatus(2, 31);
                                                        }
                                                    });
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            callback.onStatus(2, 31);
                                        }
                                    });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.onStatus(2, 31);
                    }
                });
    }
}
