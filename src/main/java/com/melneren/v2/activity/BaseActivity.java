/*
 * Gives every screen built on it one lazily made settings store, a sign-in dialog that stores the
 * sign-in result before calling back, feedback and discount bottom sheets, and PDF output of a
 * result. openDotMenu is the usual way into createTextToPdf: its save and share items both write a
 * new PDF file and differ only in what happens afterwards.
 */
package com.melneren.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwnerKt;

import com.ai.app.lib_main_android_v2.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.melneren.v2.utilities.Utils;
import com.v2.activity.SubscriptionActivity;
import com.v2.sharedPref.SharedPref;

import java.io.File;
import java.io.FileOutputStream;

import stubs.SignIn;
import unnamed.FirebaseHelperClass;

/**
 * The screens' common base: the stored settings, the sign-in dialog, the report and discount
 * sheets, the PDF of a result and the dot menu.
 */
public class BaseActivity extends AppCompatActivity {
    private SharedPref sharedPref;

    public Activity getActivity() {
        return this;
    }

    public SharedPref getSharedPref() {
        if (sharedPref == null) sharedPref = new SharedPref(this);
        return sharedPref;
    }

    public void showSignInDialog(FirebaseHelperClass.GoogleSigninCallbacks callbacks) {
        new AlertDialog.Builder(this)
                .setTitle("Sign in")
                .setMessage("Sign in to send feedback and keep your history in your account.")
                .setPositiveButton("Sign in", (dialog, which) -> {
                    // The result of signIn is stored first, so the callback already sees the new
                    // signed-in setting.
                    getSharedPref().setUserSignIn(SignIn.INSTANCE.signIn(this));
                    callbacks.onSignSuccess();
                })
                .setNegativeButton("Cancel", (dialog, which) -> callbacks.onSignFail())
                .show();
    }

    public void showReportBottomSheet() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(R.layout.btm_sheet_report);
        EditText etReport = sheet.findViewById(R.id.etReport);
        sheet.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            String text = etReport.getText().toString();
            // Text made only of whitespace counts as empty and keeps the sheet open; the text that
            // is sent on is not trimmed.
            if (text.trim().isEmpty()) {
                Toast.makeText(this, getString(R.string.please_enter_some_text), Toast.LENGTH_SHORT).show();
            } else {
                new FirebaseHelperClass(this, LifecycleOwnerKt.getLifecycleScope(this)).saveReportInFb(text);
                Toast.makeText(this, "Thanks for your feedback", Toast.LENGTH_SHORT).show();
                sheet.dismiss();
            }
        });
        sheet.show();
    }

    /** Writes the text (under the image, when imagePath names a readable one) to a PDF file. */
    public void createTextToPdf(String action, String text, String language, String imagePath) {
        // The name comes from the current time in milliseconds, so calls made at different moments
        // each write their own file in the app's documents folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Result_" + System.currentTimeMillis() + ".pdf");
        try {
            Document document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
            writer.setLanguage(language);
            document.open();
            // An empty or unreadable image path just leaves the image out; the text is written
            // either way.
            if (!imagePath.isEmpty() && new File(imagePath).canRead()) {
                Image image = Image.getInstance(imagePath);
                // Fits the image within the page width less 72 points and half the page height,
                // keeping its proportions.
                image.scaleToFit(document.getPageSize().getWidth() - 72, document.getPageSize().getHeight() / 2);
                document.add(image);
            }
            document.add(new Paragraph(text));
            document.close();
        } catch (Exception e) {
            // Any failure while writing ends here with a toast, and neither the share nor the
            // saved-path message follows.
            Toast.makeText(this, "Could not create the PDF", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the exact action "sharePdf" shares; any other action, including "savePdf", just
        // reports the saved path.
        if (action.equals("sharePdf")) {
            // The file goes out as a content URI from the FileProvider registered under the
            // package name plus ".fileprovider", and the read grant flag lets the receiving app
            // open it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share PDF"));
        } else {
            Toast.makeText(this, "PDF saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item ids 1, 2 and 3 are save, share and home. Home appears only when isFromDashboard is
     * true, and it opens the dashboard and finishes this screen.
     */
    public void openDotMenu(View anchor, String text, String language, String imagePath, boolean isFromDashboard) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(Menu.NONE, 1, 1, "Save PDF");
        popup.getMenu().add(Menu.NONE, 2, 2, "Share PDF");
        if (isFromDashboard) popup.getMenu().add(Menu.NONE, 3, 3, "Home");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 3) {
                Utils.INSTANCE.startActivity(this, DashboardActivity.class, true);
            } else {
                createTextToPdf(item.getItemId() == 1 ? "savePdf" : "sharePdf", text, language, imagePath);
            }
            return true;
        });
        popup.show();
    }

    /**
     * The claim button closes the sheet and opens the plan screen with "advance" as its plan.
     */
    public void launchDiscountBtmSheet() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(R.layout.btm_sheet_discount);
        sheet.findViewById(R.id.btnClaim).setOnClickListener(v -> {
            sheet.dismiss();
            Utils.INSTANCE.startActivityWithIntent(this, SubscriptionActivity.class, "advance");
        });
        sheet.show();
    }
}
