/*
 * Tests drive MainActivity under Robolectric against a WhatsApp/Media tree built in the emulated
 * external storage. Each test writes its files before starting the activity, because the rows
 * tested are read from what exists at startup. The helpers then find rows by their label, tick
 * their boxes, press buttons and read back Snackbar text or the latest dialog.
 */
package com.dravabex.toonztown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Resolved when each test instance is created, so it follows Robolectric's external storage
     * directory for that test.
     */
    private final File media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");

    /**
     * Creates any missing parent folders and writes a file of zero bytes of the given length,
     * returning it so that tests can later check whether it still exists.
     */
    private File file(String path, int bytes) throws IOException {
        File file = new File(media, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /**
     * The grant must happen before the activity is built so that its permission check during setup
     * already sees it; without it the activity has to ask.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Matches on the ". name" suffix because each label is prefixed with its row number; returns
     * null when no row matches.
     */
    private static LinearLayout row(MainActivity activity, String name) {
        LinearLayout rows = activity.findViewById(R.id.dynamicLLTV);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().endsWith(". " + name)) {
                return row;
            }
        }
        return null;
    }

    private static int rowCount(MainActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.dynamicLLTV)).getChildCount();
    }

    /**
     * Child 0 holds the numbered name, child 1 the size text and child 2 the checkbox.
     */
    private static CheckBox box(MainActivity activity, String name) {
        return (CheckBox) row(activity, name).getChildAt(2);
    }

    private static String snackbar(MainActivity activity) {
        // Runs pending main-thread work so that the Snackbar is attached before its text view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    /**
     * Returns null when the click opened no dialog, which clearWithNothingTickedSaysSo relies on.
     */
    private static AlertDialog clear(MainActivity activity) {
        activity.findViewById(R.id.button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void asksForStorageAndListsOnlyOnceGranted() throws IOException {
        file("Images/a.jpg", 10);
        MainActivity activity = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, rowCount(activity));

        // The callback is called directly to stand in for the user's answer; a denial must leave
        // the list empty.
        activity.onRequestPermissionsResult(20, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.runtime_permissions_txt), snackbar(activity));
        assertEquals(0, rowCount(activity));

        activity.onRequestPermissionsResult(20, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // The single row is the Images folder written at the start of the test.
        assertEquals(1, rowCount(activity));
    }

    @Test
    public void listsEachFolderWithItsSize() throws IOException {
        // Images holds 1048576 + 524288 = 1572864 bytes including the nested file, which divides
        // by 1048576 to 1.50 MB; Audio holds 512000 / 1024 = 500.00 KB.
        file("Images/a.jpg", 1024 * 1024);
        file("Images/sent/b.jpg", 512 * 1024);
        file("Audio/c.opus", 512000);
        MainActivity activity = start(true);
        // Row numbers are expected to follow the order that listFiles returns, so the loop checks
        // that entry i has the label "i+1. name".
        File[] entries = media.listFiles();
        assertEquals(2, rowCount(activity));
        for (int i = 0; i < entries.length; i++) {
            LinearLayout row = row(activity, entries[i].getName());
            assertEquals((i + 1) + ". " + entries[i].getName(), ((TextView) row.getChildAt(0)).getText());
        }
        assertEquals(" (1.50 MB)", ((TextView) row(activity, "Images").getChildAt(1)).getText());
        assertEquals(" (500.00 KB)", ((TextView) row(activity, "Audio").getChildAt(1)).getText());
    }

    @Test
    public void noMediaFolderShowsNoRowsAndNothingToSelect() {
        MainActivity activity = start(true);
        assertEquals(0, rowCount(activity));
        // Select-all is clicked with no rows present, which must produce a message rather than
        // ticking anything.
        activity.findViewById(R.id.checkBox).performClick();
        assertEquals("Nothing to select", snackbar(activity));
    }

    @Test
    public void clearAsksThenEmptiesOnlyTickedFolders() throws IOException {
        File image = file("Images/sent/a.jpg", 10);
        file("Video/b.mp4", 10);
        File audio = file("Audio/c.opus", 10);
        MainActivity activity = start(true);

        box(activity, "Images").performClick();
        AlertDialog dialog = clear(activity);
        assertTrue(message(dialog).startsWith("Are you sure you want to delete the selected folder data?"));
        // Cancelling must leave the file in place, and the Images box stays ticked afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(image.exists());

        box(activity, "Video").performClick();
        dialog = clear(activity);
        // Images is still ticked, so two folders are now selected and the expected prompt wording
        // differs from the one-folder prompt above.
        assertTrue(message(dialog).startsWith("Are you sure you want to delete selected folder's data?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ticked folders remain but are emptied, including the nested sent folder, while the
        // unticked Audio file survives.
        assertEquals(0, new File(media, "Images").list().length);
        assertEquals(0, new File(media, "Video").list().length);
        assertTrue(audio.exists());
        // After clearing, the activity starts a fresh copy of itself and finishes the current one.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectAllTicksAndUnticksEveryRow() throws IOException {
        file("Images/a.jpg", 10);
        file("Audio/b.opus", 10);
        MainActivity activity = start(true);
        CheckBox all = activity.findViewById(R.id.checkBox);
        // The same box toggles, so the first click ticks every row and the second unticks them.
        all.performClick();
        assertTrue(box(activity, "Images").isChecked());
        assertTrue(box(activity, "Audio").isChecked());
        all.performClick();
        assertFalse(box(activity, "Images").isChecked());
        assertFalse(box(activity, "Audio").isChecked());
    }

    @Test
    public void clearWithNothingTickedSaysSo() throws IOException {
        file("Images/a.jpg", 10);
        MainActivity activity = start(true);
        assertNull(clear(activity));
        assertEquals("Nothing to clear", snackbar(activity));
    }

    @Test
    public void floatingButtonShowsPlaceholder() {
        MainActivity activity = start(true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Replace with your own action", snackbar(activity));
    }

    @Test
    public void folderSizeSumsNestedFilesAndMissingIsZero() throws IOException {
        file("Images/a.jpg", 100);
        file("Images/sent/b.jpg", 23);
        // Sizes add up across nested folders, 100 + 23 = 123, and a path that does not exist gives
        // 0.
        assertEquals(123, MainActivity.getFileFolderSize(new File(media, "Images")));
        assertEquals(0, MainActivity.getFileFolderSize(new File(media, "missing")));
    }
}
