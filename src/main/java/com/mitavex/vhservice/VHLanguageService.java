/*
 * Keeps the app's current language and its string bundle in a lazily created singleton, and saves
 * both to app-private files so they survive restarts. On first use, getCurrentLanguage reads
 * currentlanguage.properties and currentlanguagebundle.txt. updateCurrentLanguage writes the
 * properties file, rebuilds the API token, clears the cache and downloads the new bundle through
 * VHNetworkService, then reports to its Block. stringForKey looks strings up in that bundle. The
 * gravity, layout-rule and text-direction helpers read currentLanguage.isRTL to mirror layouts for
 * right-to-left languages, so a language should be loaded or set before they are used.
 */
package com.mitavex.vhservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhmodel.VHLanguage;
import com.mitavex.vhmodel.VHLanguageBundle;
import com.mitavex.vhutil.VHUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

public class VHLanguageService {
	private String TAG_VHLANGUAGE_SERVICE = "TAG_VHLANGUAGE_SERVICE";
	/**
	 * Cached language. It is null until loaded from file or set by updateCurrentLanguage, and it
	 * stays null when the properties file cannot be read.
	 */
	private VHLanguage currentLanguage;
	/**
	 * Lookup table for stringForKey. It is replaced whenever a bundle is read from file or
	 * downloaded.
	 */
	private VHLanguageBundle currentLanguageBundle;

	// Just have one instance of the Service (per App)
	private static volatile VHLanguageService instance = null;

	// Default Locale (The locale we'd like to use)
	public static Locale getDefaultLocale() {
		return Locale.UK;
	}

	// private constructor.
	private VHLanguageService() {
	}

	// Get the singleton instance
	public static VHLanguageService getInstance() {
		// Double-checked locking: because the field is volatile, the second null check inside the
		// lock sees an instance published by another thread, so only one instance is ever created.
		if (instance == null) {
			synchronized (VHLanguageService.class) {
				if (instance == null) {
					instance = new VHLanguageService();
				}
			}
		}
		return instance;
	}

	public VHLanguage getCurrentLanguage() {
		// Only a call made while no language is in memory touches the disk. After a failed read
		// the field stays null, so each later call tries the file again.
		if (currentLanguage == null) {
			try {
				InputStream fis = VHApplication.getContext().openFileInput(
						"currentlanguage.properties");
				Properties property = new Properties();
				// Read as UTF-8. updateCurrentLanguage writes the file with the platform default
				// charset, which on Android is UTF-8.
				property.load(new InputStreamReader(fis, "UTF-8"));
				currentLanguage = new VHLanguage();
				// A key absent from the file gives null here, and Boolean.parseBoolean(null) gives
				// false for isrtl and sourceSelectorEnabled.
				currentLanguage.identifier = property.getProperty("identifier");
				currentLanguage.code = property.getProperty("code");
				currentLanguage.name = property.getProperty("name");
				currentLanguage.welcomeMessage = property
						.getProperty("welcomemessage");
				currentLanguage.isRTL = Boolean.parseBoolean(property
						.getProperty("isrtl"));
				// Side effect: the flag saved with the language is pushed back into VHService.
				VHService.getInstance().sourceSelectorEnabled = Boolean
						.parseBoolean(property.getProperty("sourceSelectorEnabled"));

				// The bundle is read after currentLanguage is set. If only the bundle file is
				// missing, the language is still returned, currentLanguageBundle stays null and
				// stringForKey falls back to keys.
				currentLanguageBundle = new VHLanguageBundle(
						VHUtil.fromStream(VHApplication.getContext()
								.openFileInput("currentlanguagebundle.txt")));
				VHService.log("The properties are now loaded");
			} catch (IOException e) {
				VHService.logE("Failed to open microlog property file", e);
				e.printStackTrace();
			}
		}
		return currentLanguage;
	}

	public Locale getCurrentLocale() {
		// Precondition: currentLanguage must already be loaded or set. Its code, for example "ar",
		// becomes the Locale's language.
		return new Locale(currentLanguage.code);

	}

	public String stringForKey(String key) {
		// With no bundle the key itself is returned; for example stringForKey("welcome") yields
		// "welcome", so screens still show text before a bundle is loaded.
		if (currentLanguageBundle != null) {
			return currentLanguageBundle.localizedStringForKey(key);
		} else {
			return key;
		}

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void updateCurrentLanguage(VHLanguage newLanguage, final Block block) {
		try {
			if (currentLanguage != null) {
				VHService.log("updateCurrentLangeuage(..) currentLanguage is "
						+ currentLanguage.name);
			}
			// We need to update the currentLanguage NOW and no matter
			// what
			this.currentLanguage = newLanguage;
			// By this point currentLanguage already holds the new language, and it keeps it even
			// if a later step throws or the download fails.
			FileOutputStream fos = VHApplication.getContext()
					.openFileOutput("currentlanguage.properties",
							Context.MODE_PRIVATE);

			// Written as key = value lines. Properties.load trims the spaces around '=', so
			// getCurrentLanguage reads back exactly these lower-case keys.
			String text = "identifier = " + newLanguage.identifier
					+ "\ncode = " + newLanguage.code + "\nname = "
					+ newLanguage.name + "\nwelcomemessage = "
					+ newLanguage.welcomeMessage + "\nisrtl = "
					+ newLanguage.isRTL + "\nsourceSelectorEnabled = "
					+ VHService.getInstance().sourceSelectorEnabled;
			fos.write(text.getBytes());
			fos.close();

			// Create a new token every time the app changes its language.
			VHService.getInstance().createAPIToken();
			// The token header has changed, so flush the cache.
			VHService.getInstance().clearCache();

			// The bundle URL is built from the new language code. A null hotelDefinition or URL
			// throws here, and the outer catch passes that exception to block.failureBlock.
			URL url = VHService.getInstance().hotelDefinition
					.urlForLanguageWithCode(newLanguage.code);
			// A fresh VHNetworkService is created per call, since each instance holds only one
			// pending Block.
			VHNetworkService networkService = new VHNetworkService();
			networkService.getJSONFromURL(new Block() {
				@Override
				public void successBlock(Object object) {
					String response = object.toString();
					// The in-memory bundle is swapped before the file write. A failed write is
					// only printed, and the caller still gets success with an empty string.
					currentLanguageBundle = new VHLanguageBundle(response);

					try {
						FileOutputStream fos = VHApplication.getContext()
								.openFileOutput("currentlanguagebundle.txt",
										Context.MODE_PRIVATE);
						fos.write(response.getBytes());
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					block.successBlock("");
				}

				@Override
				public void failureBlock(Object failure) {
					VHService.logE("-------------------Error:", failure);
					// On a download failure the previous bundle stays in place, while
					// currentLanguage already holds the new language.
					block.failureBlock(failure);
				}
			}, url.toString());
		} catch (Exception e) {
			// Any exception before the request starts, such as a failed properties write, reaches
			// the caller as the failure object.
			block.failureBlock(e);
		}
	}

	/*
	 * Get Gravity Alignment.
	 */
	public int getGravityAlignment() {
		return getGravityAlignment(false);
	}

	/*
	 * Get Gravity Alignment for implicit reverses; e.g. setGravity(rtl ?
	 * Gravity.RIGHT : Gravity.LEFT) : reverse = false setGravity(rtl ?
	 * Gravity.LEFT : Gravity.RIGHT): reverse = true
	 */
	public int getGravityAlignment(boolean reverse) {
		int gravityAlignment = Gravity.LEFT;

		if (currentLanguage == null) {
			// No language loaded yet
			gravityAlignment = 9;
		} else {
			// reverse flips the result: an RTL language gives RIGHT normally and LEFT when
			// reversed, and an LTR language gives the opposite.
			if (reverse == false) {
				if (currentLanguage.isRTL) {
					gravityAlignment = Gravity.RIGHT;
				} else {
					gravityAlignment = Gravity.LEFT;
				}
			} else {
				if (currentLanguage.isRTL) {
					gravityAlignment = Gravity.LEFT;
				} else {
					gravityAlignment = Gravity.RIGHT;
				}
			}

		}

		return gravityAlignment;

	}

	public int getRelativeLayoutAlignParent() {
		return getRelativeLayoutAlignParent(false);
	}

	/**
	 * Returns a RelativeLayout rule verb for addRule, not a gravity. With no language loaded it
	 * stays ALIGN_PARENT_LEFT.
	 */
	public int getRelativeLayoutAlignParent(boolean revert) {
		int relativeLayoutAlignParentLeft = RelativeLayout.ALIGN_PARENT_LEFT;
		int relativeLayoutAlignParentRight = RelativeLayout.ALIGN_PARENT_RIGHT;
		int relativeLayoutAlignParent = relativeLayoutAlignParentLeft;

		if (currentLanguage != null) {
			// revert swaps the sides as in getGravityAlignment: RTL gives ALIGN_PARENT_RIGHT
			// unless reverted, and LTR gives ALIGN_PARENT_LEFT unless reverted.
			if (revert == false) {
				if (currentLanguage.isRTL) {
					relativeLayoutAlignParent = relativeLayoutAlignParentRight;
				} else {
					relativeLayoutAlignParent = relativeLayoutAlignParentLeft;
				}
			} else {
				if (currentLanguage.isRTL) {
					relativeLayoutAlignParent = relativeLayoutAlignParentLeft;
				} else {
					relativeLayoutAlignParent = relativeLayoutAlignParentRight;
				}
			}
		}

		return relativeLayoutAlignParent;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setRtlForTextView(TextView textView) {
		// The one-argument form also sets gravity.
		setRtlForTextView(textView, true);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setRtlForTextView(TextView textView, boolean setGravity) {
		if (setGravity) {
			// Gravity comes from the non-reversed alignment, so text in an RTL language is pushed
			// to the right edge.
			textView.setGravity(VHLanguageService.getInstance()
					.getGravityAlignment());
		}

		// Requires getCurrentLanguage() to return a language; it loads one from file on first use.
		if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
			// After the direction is set, the parent's willNotDraw flag is cleared and the parent
			// is invalidated. A ViewGroup skips its own drawing while that flag is set.
			textView.setTextDirection(View.TEXT_DIRECTION_RTL);

			// Redraw the parent so the new direction takes effect.
			if (textView.getParent() instanceof View) {
				((View) textView.getParent()).setWillNotDraw(false);
				((View) textView.getParent()).invalidate();
			}
		} else {
			// LTR languages set the direction explicitly too, so a view styled under an earlier
			// RTL language switches back.
			textView.setTextDirection(View.TEXT_DIRECTION_LTR);
		}

	}

	// We use this function to set Rtl the ENTIRE content of an EditText which
	// cant have interlines
	// of Different Texts (either LTR or RTL text alone).
	// This function sets Text Direction for the EditText and redraws its
	// parent.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setRtlForEditText(EditText editText, boolean setGravity) {
		if (setGravity) {
			editText.setGravity(VHLanguageService.getInstance()
					.getGravityAlignment());
		}

		// Same rule as setRtlForTextView: a language must be loadable, and only the RTL branch
		// redraws the parent.
		if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
			editText.setTextDirection(View.TEXT_DIRECTION_RTL);

			// In case this view has a parent, redraw it.
			if (editText.getParent() instanceof View) {
				((View) editText.getParent()).setWillNotDraw(false);
				((View) editText.getParent()).invalidate();
			}
		} else {
			editText.setTextDirection(View.TEXT_DIRECTION_LTR);
		}
	}

}
