/*
 * Builds the options screen from the options_new preference XML and then adds entries in code for
 * version info, the vehicle list, data export, an auto-export switch, import, file-location help,
 * clearing data and a support email. Each entry's click listener calls one private method, which
 * reports its outcome through showMessage, a toast or a handleError dialog. Export checks the
 * storage write permission first and, once granted, writes through DataImportExport and refreshes
 * the export summary. Import, clear-all and an OK result from the vehicle list each set RESULT_OK
 * and finish, so the launching activity learns that data may have changed.
 */
package uk.co.zentano.mpgcalc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class MpgOptionsActivityNew extends PreferenceActivity {

    /**
     * Request code matched in onRequestPermissionsResult to resume an export once permission is
     * granted.
     */
    static final int REQUEST_EXPORT_PERMISSION = 1;
    /**
     * Request code matched in onActivityResult for the vehicle list screen.
     */
    static final int REQUEST_SELECT_VEHICLE = 0;
    /**
     * Two-digit year and 24-hour time.
     */
    static final String FORMAT_DATE = "dd/MM/yy HH:mm:ss";
    /**
     * Keys given to the export and import entries so their summaries can be found and rewritten
     * later through findPreference.
     */
    static final String TEMP_EXPORT_SUMMARY_KEY = "tempExportSummaryKey";
    static final String TEMP_IMPORT_SUMMARY_KEY = "tempImportSummaryKey";
    protected static final String TAG = "MpgOptionsActivityNew";

    /**
     * Read once in onCreate and used only by the auto-export change listener.
     */
    private boolean mfUnlocked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Unlocked unlocked = new Unlocked();
        mfUnlocked = unlocked.isUnlocked(this);

        addPreferencesFromResource(R.xml.options_new);

        // The XML must define a category under this key; every entry below is added to it.
        PreferenceCategory oPCatOptions = (PreferenceCategory)findPreference(getString(R.string.pref_category_options));

        // Preference for 'Version'
        final Preference pVersionPref = new Preference(this);
        pVersionPref.setTitle(getString(R.string.menu_item_version));
        pVersionPref.setSummary(getString(R.string.menu_summary_version));
        // Returning true from a click listener marks the click as handled.
        pVersionPref.setOnPreferenceClickListener(pref -> {
            versionMenu();
            return true;
        });
        oPCatOptions.addPreference(pVersionPref);

        // Vehicles button. Go to vehicle list activity.
        final Preference pVehicleListPref = new Preference(this);
        pVehicleListPref.setTitle(getString(R.string.menu_item_vehiclelist));
        pVehicleListPref.setSummary(getString(R.string.menu_summary_vehiclelist));
        pVehicleListPref.setOnPreferenceClickListener(pref -> {
            try {
                Intent oIComponents = new Intent(getApplicationContext(),
                        VehicleList.class);

                // Its outcome arrives in onActivityResult under REQUEST_SELECT_VEHICLE.
                startActivityForResult(oIComponents,
                        REQUEST_SELECT_VEHICLE);
            } catch (Exception oErr) {
                handleError(oErr);
            }
            return true;
        });
        oPCatOptions.addPreference(pVehicleListPref);

        final Preference pExportData = new Preference(this);
        pExportData.setTitle(getString(R.string.menu_item_exportdata));
        pExportData.setKey(TEMP_EXPORT_SUMMARY_KEY);
        pExportData.setOnPreferenceClickListener(pref -> {
            exportMenu();
            return true;
        });
        oPCatOptions.addPreference(pExportData);

        final CheckBoxPreference pAutoExport = new CheckBoxPreference(this);
        pAutoExport.setDefaultValue(false);
        pAutoExport.setKey(getString(R.string.setting_auto_export));
        pAutoExport.setTitle(getString(R.string.menu_item_autoexport));
        pAutoExport.setSummary(getString(R.string.menu_summary_autoexport));
        pAutoExport.setOnPreferenceChangeListener((preference, newValue) -> {
            // Turning the switch on while locked shows the upgrade message, and returning false
            // rejects the change so it stays off; turning it off, or any change when unlocked, is
            // accepted.
            if ((newValue instanceof Boolean) && ((Boolean)newValue) && !mfUnlocked) {
                showMessage(getString(R.string.upgrade_to_enable_waffle));
                return false;
            } else {
                return true;
            }
        });
        pAutoExport.setOnPreferenceClickListener(pref -> true);
        oPCatOptions.addPreference(pAutoExport);

        // Import button.
        final Preference pImportData = new Preference(this);
        pImportData.setTitle(getString(R.string.menu_item_importdata));
        pImportData.setKey(TEMP_IMPORT_SUMMARY_KEY);
        pImportData.setOnPreferenceClickListener(pref -> {
            importMenu();
            return true;
        });
        oPCatOptions.addPreference(pImportData);

        // Where's my file button.
        final Preference pWhereIsMyFile = new Preference(this);
        pWhereIsMyFile.setTitle(getString(R.string.menu_item_wheresmyfile));
        pWhereIsMyFile.setSummary(getString(R.string.menu_summary_wheresmyfile));
        pWhereIsMyFile.setOnPreferenceClickListener(pref -> {
            wheresMyFile();
            return true;
        });
        oPCatOptions.addPreference(pWhereIsMyFile);

        // Clear all data button
        final Preference pClearAll = new Preference(this);
        pClearAll.setTitle(getString(R.string.menu_item_clearall));
        pClearAll.setSummary(getString(R.string.menu_summary_clearall));
        pClearAll.setOnPreferenceClickListener(pref -> {
            clearAllMenu();
            return true;
        });
        oPCatOptions.addPreference(pClearAll);
        // 'Support' menu option.  Send email to support email address
        final Preference pSupport = new Preference(this);
        pSupport.setTitle(getString(R.string.menu_item_support));
        pSupport.setOnPreferenceClickListener(pref -> {
            supportMenu();
            return true;
        });
        oPCatOptions.addPreference(pSupport);

        // Runs after the entries are added, because findPreference can only find them once they
        // are in the hierarchy.
        setExportSummary();
        setImportSummary();
    }

    private void setExportSummary() {
        Preference pPref = super.findPreference(TEMP_EXPORT_SUMMARY_KEY);
        String sSummary = getString(R.string.menu_summary_exportdata);
        Date oExportTime = new DataImportExport(this).getLastExportDateTime();
        sSummary = sSummary + "\n";
        // A null time means no export has been recorded; otherwise the time is formatted with
        // FORMAT_DATE.
        if (oExportTime == null) {
            sSummary = sSummary + "No export found";
        } else {
            sSummary = sSummary + "Last export at " + new SimpleDateFormat(FORMAT_DATE).format(oExportTime);
        }
        pPref.setSummary(sSummary);
    }

    private void setImportSummary() {
        Preference pPref = super.findPreference(TEMP_IMPORT_SUMMARY_KEY);
        String sSummary = getString(R.string.menu_summary_importdata);
        // Shows the export filename under the import entry, since import reads from that same
        // location.
        sSummary = sSummary + "\n" + new DataImportExport(this).exportFilename();
        pPref.setSummary(sSummary);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent oIReturnValues) {
        super.onActivityResult(requestCode, resultCode, oIReturnValues);

        if (requestCode == REQUEST_SELECT_VEHICLE) {
            // Only an OK result passes RESULT_OK upward and closes this screen; any other result
            // leaves it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void versionMenu() {
        try {
            PackageManager oPManager = getPackageManager();

            StringBuilder sbData = new StringBuilder();
            Unlocked unlocked = new Unlocked();

            sbData.append(getApplicationContext().getString(R.string.app_name));
            sbData.append(" v");
            // getPackageInfo can throw for an unknown package name; the catch below shows that as
            // an error dialog.
            sbData.append(oPManager.getPackageInfo(this.getPackageName(), 0).versionName);
            sbData.append("\n\n");
            // Checks the unlock state again instead of reusing mfUnlocked.
            if (unlocked.isUnlocked(this)) {
                sbData.append("Unlocked Ad-free Version");
            } else {
                sbData.append("Ad-supported Version");
            }
            sbData.append("\n\n");
            sbData.append(getApplicationContext().getString(R.string.web_address));
            showMessage(sbData.toString());
        } catch (Exception oErr) {
            handleError(oErr);
        }
    }

    private void wheresMyFile() {

        StringBuilder oMessage = new StringBuilder("Connect the phone to your PC and find " +
                "the drive representing the phone's storage.  Then navigate through the " +
                "following folders:\n");
        File oFile = new DataImportExport(this).getStorageDirectory();
        StringBuilder oStructure = new StringBuilder();
        // Walks from the storage directory up to the root, putting each parent's name in front, so
        // the outermost folder comes first; two spaces are added to the front after each step that
        // still has a parent, which indents every line except the topmost.
        while (oFile != null) {
            oStructure.insert(0, oFile.getName() + "\n");
            oFile = oFile.getParentFile();
            if (oFile != null)
                oStructure.insert(0, "  ");
        }
        oMessage.append(oStructure);
        oMessage.append("\nThe file is called mpg_calc_data.csv");
        oMessage.append("\nThis is also the location required to import from.");
        showMessage(oMessage.toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the export request is handled; a cancelled request has empty result arrays and
            // gets the denied toast.
            case REQUEST_EXPORT_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    gotPermissionExportNow();
                } else {
                    Toast.makeText(this, R.string.write_permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    private void exportMenu() {
        // There are three outcomes: already granted exports at once, a previous denial only shows
        // a toast without asking again, and otherwise the system request is made and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            gotPermissionExportNow();
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                Toast.makeText(this, R.string.permissions_previously_denied, Toast.LENGTH_LONG).show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXPORT_PERMISSION);
            }
        }
    }

    private void gotPermissionExportNow() {
        String sExportedTo = "";
        Log.d(TAG, "gotPermissionExportNow");
        try {
            String storageState = Environment.getExternalStorageState();
            // Exports only when storage is mounted read-write; read-only and other states each
            // show their own message.
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                DataImportExport oDataExporter = new DataImportExport(this);
                sExportedTo = oDataExporter.exportDataNow();
                // A non-empty return is the location written to; otherwise no message is shown and
                // the summary is left unchanged.
                if (!sExportedTo.equals("")) {
                    showMessage(getApplicationContext().getString(R.string.data_exported_to) + " " + sExportedTo);
                    setExportSummary();
                }
            } else {
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                    showMessage(getApplicationContext().getString(R.string.error_media_read_only));
                else
                    showMessage(getApplicationContext().getString(R.string.error_accessing_media));
            }
        } catch (Exception oErr) {
            handleError(oErr);
        }
    }

    private void importMenu() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.prompt_import))
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    })
                    .setPositiveButton(getString(R.string.ok),
                            (dialog, which) -> {
                                try {
                                    DataImportExport oDataImporter =
                                            new DataImportExport(getApplicationContext());
                                    // This first call runs before anything is cleared, so if it
                                    // throws, the catch below is reached and the existing data
                                    // stays in place; only after it succeeds is the data cleared
                                    // and the second import run.
                                    oDataImporter.importNow(true);
                                    oDataImporter.clearDataNow();
                                    oDataImporter.importNow(false);
                                    Toast
                                            .makeText(
                                                    getApplicationContext(),
                                                    getApplicationContext()
                                                            .getString(R.string.toast_data_imported),
                                                    Toast.LENGTH_LONG).show();
                                    // Reports RESULT_OK to the launching activity, then closes the
                                    // screen.
                                    setResult(RESULT_OK);
                                    finish();
                                } catch (Exception oErr) {
                                    handleError(oErr);
                                }
                            }).create().show();
        } catch (Exception oErr) {
            handleError(oErr);
        }
    }

    private void clearAllMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.prompt_clear_data));
        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> { // Cancel was selected.
                });
        builder.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> {
                    try {
                        DataImportExport oDataImporter =
                                new DataImportExport(getApplicationContext());
                        // Clears through DataImportExport, then toasts, sets RESULT_OK and closes;
                        // an exception skips all of these and shows the error dialog instead.
                        oDataImporter.clearDataNow();
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        getApplicationContext().getString(
                                                R.string.toast_all_data_deleted),
                                        Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception oErr) {
                        handleError(oErr);
                    }
                });
        builder.create().show();
    }

    private void supportMenu() {
        try {
            final Intent oIEmail = new Intent(Intent.ACTION_SEND);
            oIEmail.setType("text/html");
            oIEmail.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getString(R.string.support_email)});
            oIEmail.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.support_subject));
            oIEmail.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // If no app can handle the send intent, startActivity throws, the catch shows the
            // error, and finish is never reached.
            startActivity(oIEmail);
            finish();
        } catch (Exception oErr) {
            handleError(oErr);
        }
    }

    /**
     * Dismissable dialog with only an OK button and no action behind it.
     */
    private void showMessage(String sMessage) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage(sMessage).setCancelable(true)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }

    /**
     * Shows the exception's toString, which holds its class name and message, in a plain OK
     * dialog.
     */
    private void handleError(Exception oErr) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage(oErr.toString())
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }

}
