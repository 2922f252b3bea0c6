package app.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An {@linkplain ActivityResultContract} to prompt the user to choose a path via
 * {@linkplain Intent#ACTION_CREATE_DOCUMENT}, returns the content URI chosen by the user.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CreateDocumentContract extends ActivityResultContract<String, Uri> {
    private final String mimeType;

    /**
     * @param mimeType 意图 type 字符串, parameter for {@link Intent#setType(String)}.
     */
    public CreateDocumentContract(String mimeType) {
        // The MIME type is fixed for every launch. The launch input only supplies the suggested
        // file name.
        this.mimeType = mimeType;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, String input) {
        // The input becomes EXTRA_TITLE, the name proposed for the new document, and may be null.
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, input);
    }

    @Override
    public final Uri parseResult(int resultCode, Intent intent) {
        // A cancelled pick or a missing result intent yields null instead of throwing.
        if (intent == null || resultCode != Activity.RESULT_OK)
            return null;
        return intent.getData();
    }

    @Nullable
    @Override
    public final ActivityResultContract.SynchronousResult<Uri> getSynchronousResult(@NonNull Context context, String input) {
        // Returning null means there is no shortcut result, so the document UI is always launched.
        return null;
    }
}
