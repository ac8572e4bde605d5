/*
 * Builds the intent for a support e-mail.
 */
package com.evvirex.Util;

import android.content.Intent;
import android.net.Uri;

import com.evvirex.App;

import followerchief.app.R;

public class IntentUtils {

    /**
     * An e-mail to support with the given configuration text as its body.
     */
    public static Intent buildEmailIntent(String configuration) {
        // SENDTO with a bare mailto: offers only mail apps; the caller must handle the case where
        // no mail app is installed when it starts the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{App.getInstance().getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, App.getInstance().getString(R.string.support_subject));
        intent.putExtra(Intent.EXTRA_TEXT, configuration);
        return intent;
    }
}
