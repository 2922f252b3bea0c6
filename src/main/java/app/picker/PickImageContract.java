package app.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;

/**
 * An {@linkplain ActivityResultContract} to prompt the user to choose an image.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PickImageContract extends ActivityResultContract<Void, Uri> {
    @Override
    @NonNull
    public Intent createIntent(@NonNull Context context, Void input) {
        // The input is unused. Every launch asks for any image type.
        return new Intent(Intent.ACTION_PICK).setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A cancelled pick or a missing result intent yields null.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }
}
