/*
 * Builds an AlertDialog that shows a raw text resource as HTML in a WebView. buildHtml copies
 * lines outside the <body> and </body> markers unchanged. It turns each line inside into HTML
 * according to its first character, opening and closing <ol> or <ul> blocks as the list markers
 * change. At </body> it appends a footer block with the title, contact text and a privacy link
 * whose language AppUtils.isSpanish selects. The html buffer and listType are instance state
 * shared by buildHtml, openList and closeList, and each getDialog call rebuilds the page.
 */
package app.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PrivacyPolicyDialog {
    private final Context context;
    int rawResId;
    int titleResId = 0;
    int positiveButtonResId = 0;
    int negativeButtonResId = 0;
    DialogInterface.OnClickListener negativeClickListener = null;
    /**
     * Optional pairs of literal strings replaced throughout the generated HTML. They are used only
     * when both lists are non-null, non-empty and of equal size.
     */
    ArrayList<String> searchTerms = null;
    ArrayList<String> replacements = null;
    /**
     * When true, the footer leaves the title text out.
     */
    boolean hideTitle = false;

    /**
     * Which list block is open in html, so consecutive '*' or '#' lines share one list.
     */
    private enum ListType {NONE, ORDERED, UNORDERED};
    private ListType listType = ListType.NONE;

    private StringBuffer html = null;

    /**
     * Delegates to the main constructor, passing the default shared preferences.
     */
    public PrivacyPolicyDialog(Context context, int rawResId,
                               int titleResId, int positiveButtonResId) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context),
                rawResId, titleResId, positiveButtonResId);
    }

    /**
     * Closes the open list block, if any, with the tag that matches its type. When no list is
     * open, it only resets the type to NONE.
     */
    private void closeList(){
        if(listType == ListType.ORDERED)
            html.append("</ol></div>\n");
        else if(listType == ListType.UNORDERED)
            html.append("</ul></div>\n");
        listType = ListType.NONE;
    }

    private AlertDialog buildDialog() {
        // Dark, fully opaque ARGB background behind the page.
        WebView wv = new WebView(context);
        wv.setBackgroundColor(0xFF404040);
        String html = buildHtml();
        // The HTML is passed as a UTF-8 string with no base URL and no history URL.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(titleResId))
                .setView(wv)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(positiveButtonResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing
                    }
                });
        // The negative button appears only after setNegativeButton has supplied both a non-zero
        // resource id and a listener.
        if(negativeButtonResId!=0 && negativeClickListener!=null){
            builder.setNegativeButton(negativeButtonResId, negativeClickListener);
        }
        return builder.create();
    }


    private String buildHtml() {
        // Each build starts a new buffer, which openList and closeList also write to.
        this.html = new StringBuffer();

        try {
            final InputStream inputStream = context.getResources().openRawResource(rawResId);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            // Lines before <body> and after </body> are copied as they are. Only lines between the
            // two markers are converted to markup.
            boolean isBody = false;

            String privacyPolicies = "";
            if (AppUtils.isSpanish())
                privacyPolicies = "<BR><a href='http://www.nimbusgames.example/privacy_es.html'>Leer política de privacidad y términos de servicio<BR>";
            else
                privacyPolicies = "<BR><a href='http://www.nimbusgames.example/privacy_en.html'>Read privacy policies and terms of service<BR>";

            while ((line = in.readLine()) != null) {
                // The markers must stand alone on a trimmed line. For example, "  <body>" matches
                // but "<body class='x'>" does not.
                line = line.trim();
                if(line.equals("<body>")) {
                    isBody = true;
                    this.html.append(line + "\n");
                }
                else if(line.equals("</body>")) {
                    isBody = false;
                    closeList();
                    // Closing any open list first keeps the footer outside it. The footer goes
                    // just before </body>.
                    this.html.append("<div class='freetext'><b>" +
                            (hideTitle ? "" : context.getResources().getString(titleResId)) +
                            "</b><BR>Nimbus Games © 2011-2024" +
                            "<BR>Email: <i>hola@nimbusgames.example</i>" +
                            "<BR>" + privacyPolicies + "</div>\n");
                    this.html.append(line + "\n");
                }
                else if(!isBody) {
                    this.html.append(line + "\n");
                }
                else {
                    // An empty line maps to 0 and produces a line break.
                    char c = line.length() > 0 ? line.charAt(0) : 0;
                    // For example, "* Item" after a '%' line opens <div class='list'><ul> and adds
                    // <li>Item</li>. A following "# Step" closes that block and opens an ol block.
                    switch(c){
                        case 0:
                            this.html.append("<BR>");
                            break;
                        case '%':
                            closeList();
                            this.html.append("<div class='title'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        case '*':
                            openList(ListType.UNORDERED);
                            this.html.append("<li>" + line.substring(1).trim() + "</li>\n");
                            break;
                        case '_':
                            closeList();
                            this.html.append("<div class='subtitle'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        case '#':
                            openList(ListType.ORDERED);
                            this.html.append("<li>" + line.substring(1).trim() + "</li>\n");
                            break;
                        case '!':
                            closeList();
                            this.html.append("<div class='freetext'>" + line.substring(1).trim() + "</div>\n");
                            break;
                        // A line with any other first character becomes free text in full; no
                        // character is dropped.
                        default:
                            closeList();
                            this.html.append("<div class='freetext'>" + line.trim() + "</div>\n");
                    }
                }
            }

            // Closes a list that is still open when the resource has no </body> line.
            closeList();
            in.close();
        } catch (IOException e) {
            // On a read error, the partial HTML is still used below.
            e.printStackTrace();
        }
        // Pairs are applied in order, and entries where either string is null are skipped.
        if(searchTerms!=null && replacements!=null && searchTerms.size()>0 && searchTerms.size()==replacements.size()){
            for(int i = 0; i < searchTerms.size(); i++){
                String search = searchTerms.get(i);
                String replace = replacements.get(i);
                if(search==null || replace==null)
                    continue;
                int idx;
                // Repeats until no occurrence is left. For example, "%APP%" replaced by "Demo"
                // changes every "%APP%" in the page.
                while((idx=html.indexOf(search)) >= 0){
                    html.replace(idx, search.length() + idx, replace);
                }
            }
        }
        return html.toString();
    }

    /**
     * titleResId and positiveButtonResId must name string resources, because buildDialog looks
     * both up.
     */
    public PrivacyPolicyDialog(Context context, SharedPreferences preferences, int rawResId,
                               int titleResId, int positiveButtonResId) {
        this.context = context;
        this.rawResId = rawResId;
        this.titleResId = titleResId;
        this.positiveButtonResId = positiveButtonResId;
    }

    /**
     * Switching the list type closes the current block before opening the new one. A call with the
     * type already open adds nothing.
     */
    private void openList(ListType type){
        if(listType!=type){
            closeList();
            if(type == ListType.ORDERED)
                html.append("<div class='list'><ol>\n");
            else if(type == ListType.UNORDERED)
                html.append("<div class='list'><ul>\n");
            listType = type;
        }
    }

    public void setNegativeButton(int id, DialogInterface.OnClickListener click){
        negativeButtonResId = id;
        negativeClickListener = click;
    }

    /**
     * Builds a new dialog on every call, reading the raw resource again.
     */
    public AlertDialog getDialog() {
        return buildDialog();
    }
}
