/*
 * Shows a localized ads-and-cookies consent dialog built from caller-supplied layout and view ids,
 * and records the answer in the private "EUCookiesConsent" preferences. The constructor picks
 * Spanish or English strings once. buildDialog fills the views, formats the HTML message with the
 * privacy link and wires the buttons, and saveChoice stores both the choice and the isFirstRun
 * flag that shouldShowDialog reads. showIfFirstRun shows a mandatory version only on a first run
 * for a user that isEuUser places in the EU, while showDialog always shows a dismissable one.
 */
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A cookies/EU consent dialog presented to the user as a part of ad consent policy.
 * The layout and the view ids of the message, the accept, decline and exit buttons are passed to the constructor.
 * <p>
 * The user's choice is stored in {@link SharedPreferences}, from file "EUCookiesConsent", under the value "setNoRelevantAds"
 * ('false' when the user accepts relevant ads).
 * </p>
 */
public class CookiesConsentDialog {

	/**
	 * The Activity that should be used to launch the dialog.
	 */
	private Activity activity;

	/**
	 * Not read anywhere.
	 */
	private boolean accepted = false;

	/**
	 * The theme id set by {@link #setTheme(int)}; it is not applied to the dialog.
	 */
	private int theme = 0;

	/**
	 * Every view id must belong to layoutId, because buildDialog looks each one up in the inflated
	 * layout and casts it to TextView or Button; a wrong id fails there, not here.
	 */
	public CookiesConsentDialog(Activity activity, int layoutId, int messageViewId, int acceptButtonId, int declineButtonId, int exitButtonId) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.messageViewId = messageViewId;
		this.acceptButtonId = acceptButtonId;
		this.declineButtonId = declineButtonId;
		this.exitButtonId = exitButtonId;
		// The default locale is read once here, so a later language change does not alter an
		// instance that is already built.
		boolean isEs = isLocalLanguage();
		this.exitButtonText = isEs ? "Cerrar App" : "Exit App";
		this.backButtonText = isEs ? "<- Volver" : "<- Back";
		this.acceptButtonText = isEs ? "Si, continuar mostrando anuncios relevantes" : "Yes, continue to see relevant ads";
		this.declineButtonText = isEs ? "No, mostrar anuncios menos relevantes" : "No, see ads that are less relevant";
		this.dialogTitle = isEs ? "Anuncios y cookies" : "Ads and cookies";
		// Each %1$s is a positional slot: partnerPolicyFormat takes the URL, and its result fills
		// the slot at the end of mainTextFormat.
		this.partnerPolicyFormat = isEs ? "<a href='%1$s'>M\u00e1s informaci\u00f3n de como Sample Studio y nuestros proveedores de publicidad recogen y usan los datos" : "<a href='%1$s'>Learn how Sample Studio and our partners collect and use data";
		this.mainTextFormat = isEs ? "Nos tomamos en serio su privacidad y seguridad de datos. Mantenemos esta app <u>gratis</u> mostrando anuncios.<br><br><b>\u00bfPodemos continuar usando sus datos para adaptar anuncios para usted?</b><br><br>Puede cambiar esta opci\u00f3n en cualquier momento desde las opciones de configuraci\u00f3n. Continuando se aceptan los t\u00e9rminos de uso de la aplicaci\u00f3n as\u00ed como la pol\u00edtica de privacidad.  %1$s" : "We take care about your privacy and data security. We keep this app <u>free</u> by showing ads.<br><br><b>Can we continue to use your data to tailor ads for you?</b><br><br>You can change your choice anytime from the Settings option. By continuing, you consent the terms of service and the privacy policy.  %1$s";
	}

	private int layoutId;
	private int messageViewId;
	private int acceptButtonId;
	private int declineButtonId;
	private int exitButtonId;

	/**
	 * Field initializers run before the constructor body wherever they appear, so the constructor
	 * always overwrites these empty strings.
	 */
	private String exitButtonText = "", backButtonText = "", acceptButtonText = "", declineButtonText = "", dialogTitle = "";

	private String partnerPolicyFormat = "";

	private String mainTextFormat = "";

	private Spanned buildMessage() {

		// A null privacyPolicyUrl falls back to the built-in partners page, so setPrivacyPolicyUrl
		// must be called before a show method to take effect.
		final String partnerFormatted = String.format(partnerPolicyFormat, (privacyPolicyUrl == null) ? "http://www.google.com/policies/privacy/partners/" : privacyPolicyUrl);

		String stringHtml = String.format(mainTextFormat, partnerFormatted);

		// Html.fromHtml turns the <u>, <b>, <br> and anchor markup into styled spans for the
		// TextView.
		return Html.fromHtml(stringHtml);
	}

	/**
	 * Checks if the consent dialog should be shown.
	 *
	 * @return true if the dialog should be shown
	 */
	private boolean shouldShowDialog() {
		// isFirstRun defaults to true until saveChoice has stored an answer.
		final SharedPreferences preferences = this.activity.getSharedPreferences("EUCookiesConsent", Context.MODE_PRIVATE);
		// EU detection runs only while isFirstRun is true, because && skips it afterwards.
		return preferences.getBoolean("isFirstRun", true) && isEuUser(this.activity);
	}

	/**
	 * Check if the user is on the EU.
	 *
	 * @param activity The activity using this method
	 * @return boolean is the user is on EU
	 */
	public static boolean isEuUser(final Activity activity) {

		// Any failed or inconclusive step sets isErr, which turns a final "no EU match" into true.
		boolean isErr = false;

		try {

			final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// A non-EU or absent SIM code is not an error; detection just moves on to the network
			// check.
			final String simCountryIso = telephonyManager.getSimCountryIso();

			if (simCountryIso != null && simCountryIso.length() == 2) { // SIM country code is available
				if (EuCountry.isEuCountry(simCountryIso.toUpperCase())) {
					if (debug) {
						Log.v("CookiesConsentDialog.isEU", "is EU User (sim)");
					}
					return true;
				}
			}

		} catch (Exception e) {
			isErr = true;
		}

		try {

			final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The network country is read only for phone types other than CDMA and none; otherwise
			// this step is skipped without setting isErr.
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

				final String networkCountryIso = telephonyManager.getNetworkCountryIso();

				if (networkCountryIso != null && networkCountryIso.length() == 2) { // network country code is available
					if (EuCountry.isEuCountry(networkCountryIso.toUpperCase())) {
						if (debug) {
							Log.v("CookiesConsentDialog.isEU", "is EU User (network)");
						}
						return true;
					}
				}
			}

		} catch (Exception e) {
			isErr = true;
		}

		try {

			// Time zone IDs are lowercased, so an ID such as "Europe/Madrid" matches "euro".
			final String timeZoneId = TimeZone.getDefault().getID().toLowerCase();

			// IDs shorter than 10 characters count as inconclusive. Example: "UTC" has length 3,
			// sets isErr, and the method then returns true.
			if (timeZoneId.length() >= 10) {
				if (timeZoneId.contains("euro")) {
					if (debug) {
						Log.v("CookiesConsentDialog.isEU", "is EU User (time)");
					}
					return true;
				}
			} else {
				isErr = true;
			}

		} catch (Exception e) {
			isErr = true;
		}

		// Example: a non-EU SIM, a non-EU network and "America/New_York" (length 16, no "euro")
		// leave isErr false, so the result is false.
		if (isErr) {
			if (debug) {
				Log.v("CookiesConsentDialog.isEU", "is EU User (err)");
			}
			// When detection fails, the user is treated as an EU user.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Logs which check detected an EU user when true.
	 */
	public static boolean debug = false;

	/**
	 * Language codes are compared case-insensitively, and any of the four listed codes selects the
	 * Spanish strings.
	 */
	private static boolean isLocalLanguage() {
		String isoLanguage = Locale.getDefault().getLanguage();
		if (isoLanguage.equalsIgnoreCase("es")) {
			return true; // Spanish
		}
		if (isoLanguage.equalsIgnoreCase("ca")) {
			return true; // Catalan
		}
		if (isoLanguage.equalsIgnoreCase("eu")) {
			return true; // Basque
		}
		if (isoLanguage.equalsIgnoreCase("gl")) {
			return true; // Galician
		}
		return false;
	}


	/**
	 * Country codes treated as EU for the consent dialog.
	 */
	private enum EuCountry {
		AT, // Austria
		BE, // Belgium
		BG, // Bulgaria
		HR, // Croatia
		CY, // Cyprus
		CZ, // Czech Republic
		DK, // Denmark
		EE, // Estonia
		FI, // Finland
		FR, // France
		DE, // Germany
		GR, // Greece
		HU, // Hungary
		IE, // Ireland
		IT, // Italy
		LV, // Latvia
		LT, // Lithuania
		LU, // Luxembourg
		MT, // Malta
		NL, // Netherlands
		PL, // Poland
		PT, // Portugal
		RO, // Romania
		SK, // Slovakia
		SI, // Slovenia
		ES, // Spain
		SE, // Sweden
		GB, // United Kingdom
		/**
		 * The codes on this line have no label but match exactly like the rest.
		 */
		GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK,;

		/**
		 * Check if the country is part of the affected countries.
		 *
		 * @param countryCode the two character country to check.
		 * @return true if the country code provided is in this list
		 */
		public static boolean isEuCountry(String countryCode) {
			// A linear, case-insensitive scan over the constant names; a null code matches nothing
			// and returns false.
			for (EuCountry euCountry : EuCountry.values()) {
				if (euCountry.name().equalsIgnoreCase(countryCode)) {
					return true;
				}
			}
			return false;
		}
	}


	/**
	 * Saves that we should not display the consent dialog again and which option the user chose.
	 *
	 * @param setNoRelevantAds true if the user declined relevant ads
	 */
	private void saveChoice(final boolean setNoRelevantAds) {
		final SharedPreferences preferences = this.activity.getSharedPreferences("EUCookiesConsent", Context.MODE_PRIVATE);
		// apply() writes asynchronously. Setting isFirstRun to false is what keeps showIfFirstRun
		// from showing the dialog again.
		preferences.edit().putBoolean("isFirstRun", false).putBoolean("setNoRelevantAds", setNoRelevantAds).apply();
	}

	/**
	 * Builds the pop up dialog and set its content.
	 */
	private void buildDialog(boolean mandatory) {
		final Dialog dialog = new Dialog(this.activity);
		// The layout must be set before the lookups below, since findViewById searches only the
		// dialog's content view.
		dialog.setContentView(layoutId);

		dialog.setTitle(dialogTitle);

		((TextView) dialog.findViewById(messageViewId)).setText(buildMessage());

		((TextView) dialog.findViewById(messageViewId)).setMovementMethod(LinkMovementMethod.getInstance());


		((Button) dialog.findViewById(acceptButtonId)).setText(acceptButtonText);
		((Button) dialog.findViewById(declineButtonId)).setText(declineButtonText);
		((Button) dialog.findViewById(exitButtonId)).setText(mandatory ? exitButtonText : backButtonText);

		((Button) dialog.findViewById(acceptButtonId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Accepting stores setNoRelevantAds as false and ends the first run.
				CookiesConsentDialog.this.saveChoice(false);
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(declineButtonId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining stores true; either answer sets isFirstRun to false.
				CookiesConsentDialog.this.saveChoice(true);
				dialog.dismiss();
			}
		});

		// mandatory is true only when the dialog comes from showIfFirstRun.
		if (mandatory) {
			((Button) dialog.findViewById(exitButtonId)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Finishing the activity saves nothing, so isFirstRun stays true and the
					// dialog appears again on the next showIfFirstRun for an EU user.
					CookiesConsentDialog.this.activity.finish();
				}
			});
		} else {
			((Button) dialog.findViewById(exitButtonId)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back closes the dialog without saving and leaves any earlier choice in
					// place.
					dialog.dismiss();
				}
			});
		}


		dialog.show();
	}

	/**
	 * If desired, provide a privacy policy URL for your users.
	 *
	 * @param privacyPolicyUrl a URL with your privacy policy for your users
	 * @return the reference to the class for chaining support
	 */
	public CookiesConsentDialog setPrivacyPolicyUrl(final String privacyPolicyUrl) {
		// The value is read only when buildMessage runs, so it affects only dialogs built
		// afterwards.
		this.privacyPolicyUrl = privacyPolicyUrl;
		return this;
	}

	private String privacyPolicyUrl;

	/**
	 * Stores a theme id; it is not applied to the dialog.
	 *
	 * @param theme the theme id
	 * @return the reference to the class for chaining support
	 */
	public CookiesConsentDialog setTheme(final int theme) {
		this.theme = theme;
		return this;
	}

	/**
	 * Shows the consent dialog with a back button.
	 */
	public void showDialog() {
		// Skips the first-run and EU checks, so the dialog can be opened at any time to change a
		// stored choice.
		this.buildDialog(false);
	}

	/**
	 * Shows the consent dialog if needed.
	 *
	 * @return true if the dialog was shown.
	 */
	public boolean showIfFirstRun() {
		// Returns false without building anything once a choice is saved, or when isEuUser reports
		// a non-EU user.
		if (this.shouldShowDialog()) {
			this.buildDialog(true);
			return true;
		}
		return false;
	}

}
