/*
 * Lists the entries of a fixed media folder on external storage, showing each entry's total size
 * and a checkbox, and lets the user empty the chosen folders. On Lollipop and later, start-up
 * first asks for storage permission. On older versions it scans at once. Either path then reads
 * the folder into filesArray and builds one row per entry. Row checkboxes and a select-all
 * checkbox keep selectPathToDelete in step with the ticked rows. The clear button asks for
 * confirmation, empties each selected directory and restarts the activity. filesArray, myTextViews
 * and myCheckViews share indices, and each row view's id is its index.
 */
package com.dravabex.toonztown;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MainActivity extends RuntimePermissionsActivity {
    /**
     * One checkbox per filesArray entry at the same index; null until rows are built, which the
     * select-all listener checks for.
     */
    private CheckBox[] myCheckViews = null;
    private TextView[] myTextViews = null;
    private static final int REQUEST_PERMISSIONS = 20;
    /**
     * Labels of ticked rows, kept alongside selectPathToDelete; the delete step reads only the
     * paths.
     */
    private List<String> selectedFoldersList;
    /**
     * Entries of the scanned folder; null when the folder cannot be listed, and then no rows are
     * built.
     */
    private File[] filesArray;
    private LinearLayout dynamicLLTV, dynamicLLCB;
    private CheckBox checkBox;
    private Button clearBtn;
    /**
     * Absolute paths of ticked rows; the clear button acts only when this is non-empty.
     */
    private List<String> selectPathToDelete;
    /**
     * Shared counter for the row-building loops; listeners use view ids instead, because this
     * holds N by the time they fire.
     */
    private int i;
    private String message;
    /**
     * Recursively adds the byte lengths of all files below dir, e.g. files of 100 and 200 bytes
     * plus a subfolder holding 50 bytes give 350; a plain file returns its own length.
     */
    public static long getFileFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getFileFolderSize(file);
            }
        } else if (dir.isFile()) {
            size += dir.length();
        }
        return size;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        dynamicLLTV = findViewById(R.id.dynamicLLTV);
        dynamicLLCB = findViewById(R.id.dynamicLLCB);
        checkBox = findViewById(R.id.checkBox);
        clearBtn = findViewById(R.id.button);
        selectedFoldersList = new ArrayList<String>();
        selectPathToDelete = new ArrayList<>();
        //check if phone version is 5.0 or higher. If so then we need to check for the run time permissions as well
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On this branch the scan and row building wait for onPermissionsGranted instead of
            // running here.
            checkRunTimePermisions();
        } else {
            try {
                checkTheContentsOfFolder();

                // File.listFiles returns null for a missing or non-directory path, so rows are
                // built only for a real, non-empty listing.
                if (filesArray != null && filesArray.length > 0) {
                    createTextViewDynamically();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Listeners are attached on both branches, before any rows may exist.
        setListeners();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * Repeats the scan-and-build steps of the pre-Lollipop branch of onCreate once permission is
     * granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            checkTheContentsOfFolder();

            if (filesArray != null && filesArray.length > 0) {
                createTextViewDynamically();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void checkRunTimePermisions() {
        // Asks only for write access to external storage, which emptying the folders needs.
        super.requestAppPermissions(new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                R.string.runtime_permissions_txt, REQUEST_PERMISSIONS);
    }

    private void checkTheContentsOfFolder() throws IOException {
        // Fixed folder under the external storage root; its direct children become the rows.
        String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media";
        Log.d("Files", "Path: " + path);
        File directory = new File(path);
        filesArray = directory.listFiles();
    }

    private void setListeners() {
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectPathToDelete == null || selectPathToDelete.size() <= 0) {
                    Snackbar snackbar = Snackbar.make(v, "Nothing to clear", Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else {
                    showDeleteDialog();
                }
            }

            // Builds and shows the confirmation dialog; the Material alert theme is used only on
            // Lollipop and later.
            private void showDeleteDialog() {
                AlertDialog.Builder alertBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertBuilder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    alertBuilder = new AlertDialog.Builder(MainActivity.this);
                }

                if (selectPathToDelete != null) {
                    // One selected path gets the singular wording, any larger count the plural.
                    if (selectPathToDelete.size() == 1) {
                        message = "Are you sure you want to delete the selected folder data?. You will not be able to retrieve it once deleted.";
                    } else {
                        message = "Are you sure you want to delete selected folder's data?. You will not be able to retrieve it once deleted.";
                    }
                }

                alertBuilder.setTitle("Delete Data")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteData();
                            }

                            private void deleteData() {
                                // Each path is tried on its own, so one failure is logged and the
                                // rest are still emptied.
                                for (int i = 0; i < selectPathToDelete.size(); i++) {
                                    try {
                                        String fileName = selectPathToDelete.get(i);
                                        File dir = new File(fileName);
                                        // cleanDirectory deletes everything inside dir but keeps
                                        // dir itself, so the row reappears with a near-zero size.
                                        FileUtils.cleanDirectory(dir);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Relaunching this activity and finishing the current one rebuilds
                                // every row with fresh sizes and cleared selections.
                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both lists are rebuilt from scratch so the select-all state fully decides the
                // selection.
                selectedFoldersList.clear();
                selectPathToDelete.clear();
                if (myCheckViews != null && myCheckViews.length > 0) {
                    if (isChecked) {
                        for (int ss = 0, N = myCheckViews.length; ss < N; ss++) {
                            CheckBox cb = myCheckViews[ss];
                            // Changing a row's state also fires that row's own listener, which may
                            // already add the path.
                            cb.setChecked(true);
                            String folderName = myTextViews[ss].getText().toString();
                            String path = filesArray[ss].getAbsolutePath();
                            if (!selectedFoldersList.contains(folderName)) {
                                selectedFoldersList.add(folderName);
                            }

                            // The contains checks keep the row listener and this loop from adding
                            // the same path twice.
                            if (!selectPathToDelete.contains(path)) {
                                selectPathToDelete.add(path);
                            }
                        }
                    } else {
                        for (int ss = 0, N = myCheckViews.length; ss < N; ss++) {
                            CheckBox cb = myCheckViews[ss];
                            cb.setChecked(false);
                            String folderName = myTextViews[ss].getText().toString();
                            // List.remove drops only the first match; if the row listener already
                            // removed it, this does nothing.
                            selectedFoldersList.remove(folderName);
                            String path = filesArray[ss].getAbsolutePath();
                            selectPathToDelete.remove(path);
                        }
                    }
                } else {
                    // No rows exist yet, because permission is pending or the folder was empty or
                    // unreadable.
                    Snackbar snackbar = Snackbar.make(buttonView, "Nothing to select", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }


                selectedFoldersList.size();
            }
        });

    }

    /**
     * Fills a fresh myCheckViews with checkboxes that are not added to any layout; their ids equal
     * their filesArray indices.
     */
    private void createCheckBoxDynamically() {
        int N = filesArray.length;
        myCheckViews = new CheckBox[N];
        for (i = 0; i < N; i++) {
            CheckBox cb = new CheckBox(MainActivity.this);
            cb.setText("");
            cb.setTextSize(20);
            cb.setId(i);
            myCheckViews[i] = cb;
        }
    }

    private void createTextViewDynamically() throws IOException {
        int N = filesArray.length;
        myTextViews = new TextView[N];
        // Both arrays are sized from filesArray so index i always names the same entry in all
        // three.
        myCheckViews = new CheckBox[N];
        for (i = 0; i < N; i++) {
            LinearLayout llCustom = new LinearLayout(MainActivity.this);
            llCustom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            llCustom.setOrientation(LinearLayout.HORIZONTAL);
            // Children's weights are shared out against this sum of 2.
            llCustom.setWeightSum(2f);
            llCustom.setGravity(Gravity.LEFT);
            TextView tv = new TextView(MainActivity.this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.6f));
            // getCanonicalPath can throw IOException, which is why this method declares it.
            String path = filesArray[i].getCanonicalPath();
            long size = getFileFolderSize((new File(path)));
            String unit = " MB";
            // Example: 3145728 bytes gives 3.00 MB; 524288 bytes gives 0.5, below 1, so it is
            // shown as 512.00 KB.
            double v = size / 1024.0 / 1024.0;
            if (v < 1) {
                unit = " KB";
                v = size / 1024.0;
            }
            // String.format uses the default locale, so the decimal separator can be a comma.
            String formattedSize = String.format("%.2f", v);

            // Row labels are numbered from 1, while ids and array indices start at 0.
            tv.setText((i + 1) + ". " + filesArray[i].getName());
            tv.setTextSize(16);
            // The id is the array index, which the checkbox listener uses to find this view again.
            tv.setId(i);

            TextView sizeTV = new TextView(MainActivity.this);
            sizeTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.3f));
            sizeTV.setText(" (" + formattedSize + unit + ")");
            sizeTV.setTextSize(16);
            sizeTV.setId(i);

            CheckBox cb = new CheckBox(MainActivity.this);
            // This replaces the params set above, so the name view ends up with weight 0.7.
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 0.7f));
            cb.setText("");
            cb.setTextSize(16);
            cb.setId(i);
            cb.setGravity(Gravity.RIGHT);
            myCheckViews[i] = cb;

            llCustom.addView(tv);
            llCustom.addView(sizeTV);
            llCustom.addView(cb);

            dynamicLLTV.addView(llCustom);

            myTextViews[i] = tv;

            myCheckViews[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int id;
                    // The id recovers the row index, because the shared field i has already moved
                    // past this row when the listener fires.
                    id = buttonView.getId();
                    TextView tv = myTextViews[id];
                    String folderName = (String) tv.getText();
                    String path = filesArray[id].getAbsolutePath();
                    if (isChecked) {
                        if (!selectedFoldersList.contains(android.R.attr.name)) {
                            selectedFoldersList.add(folderName);
                        }

                        if (!selectPathToDelete.contains(path)) {
                            selectPathToDelete.add(path);
                        }
                    } else {
                        // Unticking removes the label and the path; removing a value that is not
                        // in the list does nothing.
                        selectedFoldersList.remove(folderName);
                        selectPathToDelete.remove(path);
                    }
                }
            });
        }
    }
}
