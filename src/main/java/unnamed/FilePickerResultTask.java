/*
 * Runs once an activity returns a picker Intent and reports the picked files or directory to a
 * ResultCallback. It derives grant options from the optional arguments map, then reads the result
 * from clip data (several items), from the data URI (one item or a directory tree), or from a
 * "selectedItems" extra. Each URI may first receive a persistable permission, and is then turned
 * into file info collected in one list. Every path ends in exactly one success or error call on
 * the callback, and out-of-memory errors and other exceptions are reported as error codes rather
 * than thrown.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import kotlin.Unit;

public final class FilePickerResultTask extends SuspendLambda implements SuspendFunction {
    public final Intent intent;
    public final ResultCallback resultCallback;
    /**
     * May be null, in which case every option below falls back to its default.
     */
    public final HashMap arguments;
    public final Activity activity;
    /**
     * Passed unchanged to FileUtils.processUri for each URI.
     */
    public final int mode;
    /**
     * The value "dir" selects the directory branch; any other value is treated as a file pick.
     */
    public final String pickerType;

    public FilePickerResultTask(Intent intent, ResultCallback resultCallback, HashMap arguments, Activity activity, int mode, String pickerType, Continuation continuation) {
        super(2, continuation);
        this.intent = intent;
        this.resultCallback = resultCallback;
        this.arguments = arguments;
        this.activity = activity;
        this.mode = mode;
        this.pickerType = pickerType;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultUtils.throwOnFailure(result);
        if (this.intent == null) {
            this.resultCallback.error("unknown_activity", "Unknown activity error, please fill an issue.");
            return Unit.INSTANCE;
        } else {
            boolean hasArguments = this.arguments != null;
            // A map lookup is made only when arguments exist, so with null arguments both grant
            // flags are false.
            boolean lifetimeGrant = Objects.equals(this.arguments != null ? this.arguments.get("grant") : null, "lifetime");
            boolean readWrite = Objects.equals(this.arguments != null ? this.arguments.get("access") : null, "readWrite");
            Object autoPersistValue = this.arguments != null ? this.arguments.get("autoPersist") : null;
            // autoPersist defaults to true when the key is missing or not a Boolean. For example,
            // with {"grant":"lifetime"} and no "autoPersist", both checks in grantPersistableUri
            // pass and permissions are persisted.
            Boolean autoPersist = autoPersistValue instanceof Boolean ? (Boolean) autoPersistValue : null;
            PickerOptions options = new PickerOptions(hasArguments, lifetimeGrant, readWrite, autoPersist != null ? autoPersist.booleanValue() : true);
            ArrayList paths = new ArrayList();

            ClipData clips;
            // Reading the clip data is guarded on its own, so a failure here is reported before
            // any URI is processed.
            try {
                clips = this.intent.getClipData();
            } catch (OutOfMemoryError e) {
                Log.e("FilePickerUtils", "Out of memory while processing selected files.", e);
                this.resultCallback.error("out_of_memory", "Selected files are too large to process.");
                return Unit.INSTANCE;
            } catch (Exception e) {
                String message = e.getMessage();
                this.resultCallback.error("file_picker_error", message != null ? message : "Unknown error");
                return Unit.INSTANCE;
            }

            try {
                // Several items were selected. Each URI gets its permission before its file info
                // is added, so one result can mix granted and ungranted items if some grants fail.
                if (clips != null) {
                    int itemCount = this.intent.getClipData().getItemCount();

                    for (int i = 0; i < itemCount; ++i) {
                        Uri uri = this.intent.getClipData().getItemAt(i).getUri();
                        grantPersistableUri(options, readWrite, this.activity, uri);
                        FileUtils.addFileInfo(this.activity, FileUtils.processUri(this.activity, uri, this.mode), paths, hasArguments, readWrite);
                    }

                    // If no item produced file info, the callback gets unknown_path instead of an
                    // empty success list.
                    if (paths.isEmpty()) {
                        this.resultCallback.error("unknown_path", "Failed to retrieve path.");
                        return Unit.INSTANCE;
                    } else {
                        this.resultCallback.success(paths);
                        return Unit.INSTANCE;
                    }
                } else if (this.intent.getData() != null) {
                    Uri uri = FileUtils.processUri(this.activity, this.intent.getData(), this.mode);
                    // In directory mode the permission is taken on the raw tree URI from the
                    // Intent, not on the processed one.
                    if (this.pickerType.equals("dir")) {
                        grantPersistableUri(options, readWrite, this.activity, this.intent.getData());
                        // With arguments, the caller receives the tree URI string itself and no
                        // filesystem path is resolved.
                        if (this.arguments != null) {
                            this.resultCallback.success(this.intent.getData().toString());
                            return Unit.INSTANCE;
                        } else {
                            // Builds the document URI for the tree's root from its tree document
                            // id, which getDirectoryPath then resolves to a path.
                            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                            String directoryPath = FileUtils.getDirectoryPath(this.activity, documentUri);
                            if (directoryPath != null) {
                                this.resultCallback.success(directoryPath);
                                return Unit.INSTANCE;
                            } else {
                                this.resultCallback.error("unknown_path", "Failed to retrieve directory path.");
                                return Unit.INSTANCE;
                            }
                        }
                    } else {
                        grantPersistableUri(options, readWrite, this.activity, this.intent.getData());
                        FileUtils.addFileInfo(this.activity, uri, paths, hasArguments, readWrite);
                        if (paths.isEmpty()) {
                            this.resultCallback.error("unknown_path", "Failed to retrieve path.");
                            return Unit.INSTANCE;
                        } else {
                            this.resultCallback.success(paths);
                            return Unit.INSTANCE;
                        }
                    }
                } else {
                    Bundle extras = this.intent.getExtras();
                    // Fallback when the Intent carries neither clip data nor a data URI. Without
                    // this extra the result is treated as coming from an unknown activity.
                    if (extras != null && extras.containsKey("selectedItems")) {
                        extras = this.intent.getExtras();
                        // From API level 33 the list is read through BundleHelper; older levels
                        // use the untyped getParcelableArrayList.
                        ArrayList selectedItems = Build.VERSION.SDK_INT >= 33 ? BundleHelper.getSelectedItems(extras) : extras.getParcelableArrayList("selectedItems");
                        if (selectedItems != null) {
                            ArrayList uris = new ArrayList();

                            // Entries that are not Uri instances are dropped silently.
                            for (Object item : selectedItems) {
                                if (item instanceof Uri) {
                                    uris.add(item);
                                }
                            }

                            for (Object item : uris) {
                                Uri uri = (Uri) item;
                                grantPersistableUri(options, readWrite, this.activity, uri);
                                FileUtils.addFileInfo(this.activity, uri, paths, hasArguments, readWrite);
                            }
                        }

                        // A null selectedItems list leaves paths empty, so it is reported here as
                        // unknown_path.
                        if (paths.isEmpty()) {
                            this.resultCallback.error("unknown_path", "Failed to retrieve path.");
                            return Unit.INSTANCE;
                        } else {
                            this.resultCallback.success(paths);
                            return Unit.INSTANCE;
                        }
                    } else {
                        this.resultCallback.error("unknown_activity", "Unknown activity error, please fill an issue.");
                        return Unit.INSTANCE;
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e("FilePickerUtils", "Out of memory while processing selected files.", e);
                this.resultCallback.error("out_of_memory", "Selected files are too large to process.");
                return Unit.INSTANCE;
            } catch (Exception e) {
                String message = e.getMessage();
                this.resultCallback.error("file_picker_error", message != null ? message : "Unknown error");
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        return new FilePickerResultTask(this.intent, this.resultCallback, this.arguments, this.activity, this.mode, this.pickerType, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        Scope coroutineScope = (Scope) scope;
        FilePickerResultTask task = (FilePickerResultTask) this.create((Continuation) continuation, coroutineScope);
        task.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    /**
     * Takes a persistable permission only when lifetime grant and autoPersist are both set. It
     * asks for read and write when readWrite is true, otherwise read only.
     */
    public static final void grantPersistableUri(PickerOptions options, boolean readWrite, Activity activity, Uri uri) {
        if (!options.lifetimeGrant || !options.autoPersist) {
            return;
        }

        int takeFlags = readWrite ? Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
        try {
            activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        } catch (SecurityException e) {
            Log.e("FilePickerUtils", "Failed to take persistable URI permission for " + uri, e);
        }
    }
}
