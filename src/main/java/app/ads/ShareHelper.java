/*
 * Opens a share chooser for plain text made of a resource subject, a resource message line and a
 * Play Store link built from the given package name.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {
    public static void shareApp(Context context, int subjectRid, int textRid, int openWithRid, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(subjectRid));
        // The message and the link each end with a newline, so they appear on separate lines.
        String text = context.getResources().getString(textRid) + "\n";
        String storeLink="https://play.google.com/store/apps/details?id="+packageName + "\n";

        intent.putExtra(Intent.EXTRA_TEXT, text + storeLink);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(openWithRid)));
    }
}
