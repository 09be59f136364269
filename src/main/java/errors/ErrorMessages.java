/*
 * Turns a result code into a localized message from the app's string resources. Each listed code
 * has its own string, codes -10 to -12 share one read-error string, and any other code gets a
 * generic string with the code filled in.
 */
package errors;

import android.content.Context;

import com.dorreza.brisca.R;

// Text for a result code of the online client: negative = transport (InternetClient.doRequest), 11 = a required
// value missing, 100-109 = answers of the game server (106/107 are the in-game timeouts).
public class ErrorMessages {

	public static String getMessage(Context context, int code) {
		int res;
		switch (code) {
		case -1: res = R.string.error_minus1; break;
		case -2: res = R.string.error_minus2; break;
		case -3: res = R.string.error_minus3; break;
		case -4: res = R.string.error_minus4; break;
		case -5: res = R.string.error_minus5; break;
		case -6: res = R.string.error_minus6; break;
		case -7: res = R.string.error_minus7; break;
		case -10: case -11: case -12: res = R.string.error_read; break;
		case 11: res = R.string.error_11; break;
		case 100: res = R.string.error_100; break;
		case 101: res = R.string.error_101; break;
		case 102: res = R.string.error_102; break;
		case 103: res = R.string.error_103; break;
		case 104: res = R.string.error_104; break;
		case 105: res = R.string.error_105; break;
		case 106: res = R.string.error_106; break;
		case 107: res = R.string.error_107; break;
		case 108: res = R.string.error_108; break;
		case 109: res = R.string.error_109; break;
		// Any code not listed returns here with the number as the format argument. This covers 0
		// and positive codes other than 11 and 100-109, so 110 gives the generic text with 110 in
		// it.
		default: return context.getString(R.string.error_other, code);
		}
		return context.getString(res);
	}
}
