/*
 * Records and checks acceptance of the licence agreement in the LookupPrefs preferences, and shows
 * the agreement in a dialog fragment. showEula replaces any dialog already shown under the same
 * tag. EulaDialog fills the licence placeholder in the agreement text from UserLicenseInfo. Until
 * acceptance is stored, the dialog offers only accept or reject, and reject closes the activity.
 * hasAcceptedEula reads back what setAcceptedEula writes, so both must keep the same keys and the
 * same version value.
 */
package com.Evsalix.LiveBible.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.UserLicenseInfo;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helper class to handle End-User License Agreement.
 */
public class EulaHelper {
  /**
   * Boolean argument key read by EulaDialog. When any arguments are set, this value alone decides
   * whether the dialog acts as already accepted.
   */
  public static final String PROP_ACCEPTED = "accepted";
  private static final String EULA_DIALOG = "dialog_eula";
  /**
   * Marker in the eula_text resource that is swapped for the licence block. If the text lacks it,
   * the text is shown unchanged.
   */
  private static final String HTML_LICENSE = "{INSERT_LICENSE_INFO}";

  public static boolean hasAcceptedEula(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
    int licVer = prefs.getInt("licver", 0);
    // Acceptance counts only when the stored licver equals 138. The default 0, or any other stored
    // number, means not accepted even when eula_accepted is true.
    return (licVer == 138 && prefs.getBoolean("eula_accepted", false));
  }

  public static void setAcceptedEula(final Context context) {
    // The write is posted to the calling thread's looper, so a hasAcceptedEula call made right
    // after this returns can still report false. new Handler() needs a thread that has a looper.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs =
            context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("licver", 138)
            .putBoolean("eula_accepted", true).commit();
      }
    });
  }

  public static void showEula(FragmentActivity activity) {
    FragmentManager fm = activity.getSupportFragmentManager();
    Fragment frag = fm.findFragmentByTag(EULA_DIALOG);
    // The old fragment, if there is one, is removed first, so only the new dialog remains under
    // this tag.
    if(frag != null) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(frag);
      ft.addToBackStack(null);
      ft.commit();
    }
    new EulaDialog().show(fm, EULA_DIALOG);
  }

  public static class EulaDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      int dr = getResources().getDimensionPixelSize(R.dimen.content_padding_normal);
      final FragmentActivity activity = getActivity();

      boolean accepted = false;
      Bundle b = getArguments();
      if(b != null) {
        accepted = b.getBoolean(PROP_ACCEPTED, false);
      }
      // Preferences are consulted only when no arguments were set.
      if(b == null) {
        accepted = hasAcceptedEula(activity);
      }

      StringBuilder sb = new StringBuilder(getString(R.string.eula_text));
      int n = sb.indexOf(HTML_LICENSE);
      if(n >= 0) {
        StringBuffer sbuf = new StringBuffer("");
        UserLicenseInfo.LicenseInfo linfo = UserLicenseInfo.getLicenseInfo(activity);
        // A missing or free licence leaves sbuf empty, so the placeholder is simply removed.
        if(linfo != null && !linfo.isFree()) {
          sbuf.append("<b>");
          sbuf.append(activity.getString(R.string.label_license_info));
          sbuf.append("<br>");
          String user = linfo.getUser();
          if(!TextUtils.isEmpty(user)) {
            // The user name is escaped because the whole text is later parsed with Html.fromHtml.
            sbuf.append(StringEscapeUtils.escapeHtml(user));
            sbuf.append("<br>");
          }
          String[] data = activity.getString(R.string.label_license_data).split(";");
          int fm = linfo.getFeatureMask();
          // Only the low four bits of the feature mask count. For example, mask 0x1f gives 15, so
          // a market licence with that mask shows the market label.
          if(linfo.isMarket() && (fm & 0xf) == 15) {
            sbuf.append(activity.getString(R.string.label_license_market));
          } else if((fm & 0xf) != 0 && !linfo.hasExpired()) {
            if((fm & 2) != 0) {
              sbuf.append(data[0]);
              sbuf.append(',');
            }
            if((fm & 1) != 0) {
              sbuf.append(data[1]);
            }
          } else {
            // Expired licences, and those with none of the low four bits set, show the raw licence
            // data instead.
            sbuf.append(linfo.getLicenseData());
          }
          sbuf.append("</b><br><br>");
        }
        // Only the first occurrence of the marker is replaced.
        sb.replace(n, n + HTML_LICENSE.length(), sbuf.toString());
      }

      LayoutInflater inflater = activity.getLayoutInflater();
      View rootView = inflater.inflate(R.layout.about_layout, null);
      TextView tv = (TextView)rootView.findViewById(R.id.ctl_eulatext);
      tv.setText(Html.fromHtml(sb.toString()));
      // Makes the links in the HTML text respond to taps.
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      tv.setPadding(dr, dr, dr, dr);
      // Until acceptance is stored, the dialog cannot be cancelled, so the user has to press
      // accept or reject.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.eula_title)
          .setCancelable(accepted).setView(rootView);
      if(accepted) {
        builder.setPositiveButton(R.string.label_ok_cmd, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
      } else {
        builder.setPositiveButton(R.string.label_accept_cmd,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                setAcceptedEula(activity);
                dialog.dismiss();
              }
            }).setNegativeButton(R.string.label_reject_cmd,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Rejecting closes the hosting activity without storing anything, so
                // hasAcceptedEula stays false.
                dialog.cancel();
                activity.finish();
              }
            });
      }
      return builder.create();
    }
  }
}
