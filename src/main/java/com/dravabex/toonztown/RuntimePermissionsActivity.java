/*
 * Subclasses call requestAppPermissions, and the result arrives either at once through
 * onPermissionsGranted or later through onRequestPermissionsResult. The stored message id links a
 * request code to its refusal text across that round trip.
 */
package com.dravabex.toonztown;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;

/**
 * Asks for runtime permissions and calls onPermissionsGranted once all of them are granted. A
 * refusal shows the text given for that request in a Snackbar.
 */
public abstract class RuntimePermissionsActivity extends AppCompatActivity {
    /**
     * Maps each request code to the string resource shown on refusal; a later request with the
     * same code replaces the earlier text.
     */
    private final SparseIntArray mErrorString = new SparseIntArray();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, starts as false and so counts
        // as a refusal.
        boolean granted = grantResults.length > 0;
        for (int permission : grantResults) {
            granted &= permission == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onPermissionsGranted(requestCode);
        } else {
            Snackbar.make(findViewById(android.R.id.content), mErrorString.get(requestCode),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    public void requestAppPermissions(final String[] requestedPermissions, final int stringId, final int requestCode) {
        // Stored before any request is made so that the asynchronous callback can find the text
        // for this code.
        mErrorString.put(requestCode, stringId);
        // Starts true, so an empty permission array is treated as already granted and skips the
        // system dialog.
        boolean granted = true;
        for (String permission : requestedPermissions) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onPermissionsGranted(requestCode);
        } else {
            // Only asked when at least one permission is missing; the answer comes back through
            // onRequestPermissionsResult with the same requestCode.
            ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
        }
    }

    public abstract void onPermissionsGranted(int requestCode);
}
