/*
 * Renders the changelog raw resource as HTML in a WebView inside an AlertDialog. getDialog builds
 * the short form, whose negative button builds and shows the full form. buildHtml copies lines
 * outside <body> as they are and turns body lines into divs and lists by their first character.
 * list opens and closes list markup through the shared openList field, which buildHtml resets at
 * the start of each build.
 */
package ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// The changelog raw file (PrivacyPolicyDialog's line markup) in a WebView dialog: the latest
// entry, with a button that opens the whole log
public class ChangelogDialog {
	private final Context context;
	private final int rawId, fullTitleRes, titleRes, okButtonRes, showFullButtonRes;
	/**
	 * Tag of the list currently open in the HTML being built, or null when none is.
	 */
	private String openList = null;

	public ChangelogDialog(Context ctx, int rawChangelog, int fullTitleRes, int titleRes, int okButtonRes,
			int showFullButtonRes) {
		context = ctx;
		rawId = rawChangelog;
		this.fullTitleRes = fullTitleRes;
		this.titleRes = titleRes;
		this.okButtonRes = okButtonRes;
		this.showFullButtonRes = showFullButtonRes;
	}

	public Dialog getDialog() {
		return build(false);
	}

	private AlertDialog build(boolean full) {
		WebView wv = new WebView(context);
		wv.setBackgroundColor(0xFF404040);
		wv.loadDataWithBaseURL(null, buildHtml(full), "text/html", "UTF-8", null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(full ? fullTitleRes : titleRes)
				.setView(wv)
				.setCancelable(true)
				.setPositiveButton(okButtonRes, null);
		if (!full) {
			builder.setNegativeButton(showFullButtonRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each press builds a new full dialog; the full form adds no such button, so
					// only one level opens.
					build(true).show();
				}
			});
		}
		return builder.create();
	}

	// Body lines: "%" title, "_" subtitle, "*" / "#" list item, "!" or other text, empty = break.
	// Unless full, the body stops at its second title (the entries before the latest one).
	private String buildHtml(boolean full) {
		StringBuilder html = new StringBuilder();
		boolean body = false, skip = false;
		int titles = 0;
		openList = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(rawId), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// 0 marks an empty line, so the branches below can treat it as a break.
				char c = line.length() > 0 ? line.charAt(0) : 0;
				if (line.equals("<body>") || line.equals("</body>")) {
					body = line.equals("<body>");
					// Closes any open list first, so list markup never spans a body tag.
					list(html, null);
					html.append(line).append('\n');
				} else if (!body) {
					html.append(line).append('\n');
				} else if (skip || (c == '%' && ++titles > 1 && !full)) {
					skip = true;
				} else if (c == 0) {
					list(html, null);
					html.append("<BR>\n");
				} else if (c == '*' || c == '#') {
					list(html, c == '*' ? "ul" : "ol");
					html.append("<li>").append(line.substring(1).trim()).append("</li>\n");
				} else {
					list(html, null);
					String cls = c == '%' ? "title" : c == '_' ? "subtitle" : "freetext";
					String text = c == '%' || c == '_' || c == '!' ? line.substring(1).trim() : line;
					html.append("<div class='").append(cls).append("'>").append(text).append("</div>\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closes a list left open when the file ends inside the body or reading fails.
		list(html, null);
		return html.toString();
	}

	// Switches the open list to tag ("ul", "ol" or null for none)
	private void list(StringBuilder html, String tag) {
		// The same tag keeps consecutive items in one list; a '*' after '#' closes the ol and
		// opens a ul.
		if (tag != null && tag.equals(openList)) return;
		if (openList != null) html.append("</").append(openList).append("></div>\n");
		if (tag != null) html.append("<div class='list'><").append(tag).append(">\n");
		openList = tag;
	}
}
