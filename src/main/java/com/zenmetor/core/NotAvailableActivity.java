/*
 * Shows an error page whose heading, message, error code, icon and button visibility all come from
 * string extras of the launching intent. The heading and icon resource ids arrive as decimal text,
 * and the button flags as "true" or "false" text. The extras are read first into local defaults,
 * and only then applied to the views. The retry button starts LoadingActivity, and the report
 * button opens an email chooser addressed to a string resource, with a subject built from the
 * stored "call" setting.
 */
package com.zenmetor.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmetor.utils.Output;
import com.zenmetor.utils.SettingsFileHandler;

public class NotAvailableActivity extends AppCompatActivity {

    private static final String TAG = "SURFER: " + NotAvailableActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notavailable);

        // These defaults stand for any extra that is absent or not reached: no heading, empty
        // texts, icon id 0 and both buttons hidden.
        Integer pageheadingid = 0;
        String pagemessage = "";
        String errorcode = "";
        Integer erroriconid = 0;
        Boolean showretrybutton = false;
        Boolean showreportbutton = false;

        // All extras are read in one try block, so the first failing parse stops the rest. For
        // example, a heading extra of "abc" throws NumberFormatException, and the text, code, icon
        // and button extras then all keep their defaults.
        try {
            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_HEADING")) {
                pageheadingid = Integer.parseInt(getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_HEADING"));
            }

            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_TEXT")) {
                pagemessage = getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_TEXT");
            } else {
                pagemessage = "";
            }

            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE")) {
                errorcode = getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_ERROR_CODE");
            }

            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID")) {
                erroriconid = Integer.parseInt(getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_ERROR_ICON_ID"));
            }

            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text, or a null extra, gives false and keeps the button hidden.
                showretrybutton = Boolean.parseBoolean(getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_SHOW_RETRY_BUTTON"));
            }

            if (getIntent().hasExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON")) {
                showreportbutton = Boolean.parseBoolean(getIntent().getStringExtra("EXTRA_NOT_AVAILABLE_SHOW_REPORT_BUTTON"));
            }
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onCreate ERROR 1: " + e.getMessage(), 2, e);
        }

        // ICON
        SetErrorIcon(erroriconid);

        // HEADING
        TextView tvheading = findViewById(R.id.tvNotAvailableHeading);
        TextView tvmessage = findViewById(R.id.tvNotAvailableMessage);
        TextView tverrorcode = findViewById(R.id.tvErrorCode);

        // The heading is set first; an id of 0 (no heading extra) leaves it empty. If the id is not
        // a string resource, getString throws, and the message and error code lines are then
        // skipped as well.
        try {
            tvheading.setText(pageheadingid != 0 ? getString(pageheadingid) : "");
            tvmessage.setText(pagemessage);
            tverrorcode.setText(errorcode);
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onCreate ERROR 2: " + e.getMessage(), 2, e);
        }

        // RETRY BUTTON
        Button btnretry = findViewById(R.id.btnNotAvailableRetry);
        // The listener starts LoadingActivity and does not finish this activity.
        btnretry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Output.OutputToConsole(TAG, "Trying to reconnect...", 1, null);
                Intent new_intent = new Intent(getBaseContext(), LoadingActivity.class);
                startActivity(new_intent);

            }
        });

        // Visibility is set in both branches, so the button is shown only when its extra parsed to
        // true.
        if (!showretrybutton) {
            btnretry.setVisibility(View.GONE);
        } else {
            btnretry.setVisibility(View.VISIBLE);
        }

        // REPORT ISSUE BUTTON
        Button btnreport = findViewById(R.id.btnNotAvailableReportIssue);
        // This try only covers registering the listener; an exception thrown while the click runs
        // is not caught here.
        try {
            btnreport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Output.OutputToConsole(TAG, "Creating issue report email", 1, null);
                    String call = SettingsFileHandler.GetSettingsKey(NotAvailableActivity.this, "call");
                    String emailto = getString(R.string.report_issue_email);
                    // With a stored call of "ABC", the subject reads "From ABC Android app".
                    String emailsubject = "From " + call + " Android app";
                    // A mailto SENDTO intent is offered only to apps that handle mailto links, and
                    // the chooser lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto",emailto, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailsubject);
                    startActivity(Intent.createChooser(emailIntent, "Send email"));
                }
            });
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "onCreate ERROR 3: " + e.getMessage(), 2, e);
        }

        if (!showreportbutton) {
            btnreport.setVisibility(View.GONE);
        } else {
            btnreport.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the error icon from a drawable resource id. Any exception from the view lookup or
     * setImageResource is logged rather than thrown, so onCreate carries on with the remaining
     * views.
     */
    protected void SetErrorIcon (Integer iconid) {
        try {
            ImageView iverroricon = findViewById(R.id.ivErrorIcon);
            iverroricon.setImageResource(iconid);
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "SetErrorIcon ERROR: " + e.getMessage(), 2, e);
        }

    }
}
