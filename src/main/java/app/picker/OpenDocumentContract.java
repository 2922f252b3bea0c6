/*
 * Builds the intent that lets the user open one existing document and reads back its content URI,
 * or null when the picker is cancelled or no intent comes back.
 */
package app.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An {@linkplain ActivityResultContract} to prompt the user to open a document, returns its content URI chosen by the user.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class OpenDocumentContract extends ActivityResultContract<String[], Uri> {
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, String[] input) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .setType("*/*");
        // EXTRA_INITIAL_URI exists only from API 26, so older devices open at the picker's default
        // location, while newer ones start in the Download folder of primary shared storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
        }
        return intent;
    }

    @Override
    public final Uri parseResult(int resultCode, Intent intent) {
        if (intent == null || resultCode != Activity.RESULT_OK)
            return null;
        return intent.getData();
    }

    /**
     * Returning null means there is never an immediate result, so the picker is always launched.
     */
    @Nullable
    @Override
    public final ActivityResultContract.SynchronousResult<Uri> getSynchronousResult(@NonNull Context context, String[] input) {
        return null;
    }
}
