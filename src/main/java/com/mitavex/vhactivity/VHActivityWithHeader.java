/*
 * Provides a base screen that wires the shared action-bar header to messages, currency and
 * language pickers, login/logout and an app reset. onCreate installs one listener whose callbacks
 * route to the private handlers below, and those handlers reach global state through the
 * VHService, VHLanguageService, VHCurrencyService and VHSubscriptionService singletons. Login is
 * an overlay inflated into the window's content view rather than a new screen; it is removed on
 * success, on cancel, or by the back key. Notification updates arrive through
 * notificationsDidChange after onResume subscribes to that topic. Changing language or currency
 * reloads the menu activity once the new value is set.
 */
package com.mitavex.vhactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.vhmodel.VHCurrency;
import com.mitavex.vhmodel.VHLanguage;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHActionBarHelper;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;

import java.util.ArrayList;
import java.util.List;

public class VHActivityWithHeader extends VHActivity {

	/**
	 * Holds this activity so that anonymous listeners, toasts and dialog builders can reach it
	 * without writing VHActivityWithHeader.this.
	 */
	private Context mContext;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VHService.log("VHActivityWithHeader::onCreate()");
        // Assigned before any listener is installed, because the currency and language dialogs and
        // the login toast all read mContext.
        this.mContext = this;
        
        // Sets the header's return button to back mode before the listener is attached, so the
        // header starts in that mode.
        actionBarHelper.setReturnButton(VHActionBarHelper.RETURN_MODE_BACK);
		// Each header callback only forwards to a method of this class or to VHApplication, so
		// subclasses change behaviour by overriding those methods rather than this listener.
		actionBarHelper.setActionBarListener(new VHActionBarHelper.ActionBarListener() {
			@Override
			public void onUserIconClicked() {
				actionBarHelper.showHideHeader(VHActivityWithHeader.this);
			}
			@Override
			public void onMessagesClicked() {
				gotoMessages();
			}
			@Override
			public void onCurrencyClicked() {
				changeCurrency();
			}
			@Override
			public void onLanguageClicked() {
				changeLanguage();
			}
			@Override
			public void onLoginLogoutClicked() {
				onLogoutLoginClicked(VHActivityWithHeader.this);
			}

			@Override
			public void onResetClick() {
				VHApplication.reset(VHActivityWithHeader.this);
			}
		});
    }
	
	@Override
    public void onDestroy() {
        VHService.log("VHActivityWithHeader::onDestroy()");
        super.onDestroy();   
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return actionBarHelper.addMenuActions(this, menu);
	}

	@Override
	public void onResume() {
		// Registers for the notifications topic on every resume; the unread counter shown in the
		// header depends on the callbacks this registration delivers.
		VHSubscriptionService.getInstance().addObserver(this, VHSubscriptionService.TOPIC.TOPIC_NOTIFICATIONS);
		// Reapplies the title on every resume, before the superclass resume runs.
		actionBarHelper.reAppointTitle();
		super.onResume();
	}

	@Override
	public void userDidChange() {
		super.userDidChange();
		VHService.logE("User did change in VHHEaderActivity:" + getClass().getSimpleName(), null);
		// After a login or logout, the header's user name and room/device state are refreshed from
		// the new user.
		actionBarHelper.updateUserName();
		actionBarHelper.roomDeviceCheck();
	}
	
	protected void gotoMessages() {
		// Collapses the header first so it is not left open when the user returns from the
		// messages screen.
		actionBarHelper.hideHeader();
		VHIntentService.loadMessageActivity(this);
	}
	
	@Override
	public void notificationsDidChange(Object msg) {
		// The payload is cast unchecked to a list of VHNotification; any other payload type fails
		// here with a ClassCastException.
		ArrayList<VHNotification> list = (ArrayList<VHNotification>)msg;
		int numOfUnreadMessages =0;
		for (VHNotification notification : list) {
			if (!notification.isRead) numOfUnreadMessages++;
		}
		// The header is touched only when the count changes. For example, three notifications with
		// one read give 2; if the stored count is already 2, nothing is updated or logged.
		if (numOfUnreadMessages != VHService.getInstance().numberOfUnreadMessages) {
			VHService.log("VHHeaderActivity: Number of unreadMessage:" + numOfUnreadMessages);
			VHService.getInstance().numberOfUnreadMessages = numOfUnreadMessages;
			actionBarHelper.setUnreadMessagesCount(numOfUnreadMessages);
		}					
	}
	
	private void logoutUser() {
    	// The loading indicator is hidden in this method only on failure; on success a user-topic
    	// notification with a null payload is posted instead.
    	showTransLoading("Logging Out User");
        VHService.getInstance().logout(new Block() {
			@Override
			public void successBlock(Object responseObject) {
                VHService.log("User Log out Successful.");
				VHSubscriptionService.getInstance().postNotification(VHSubscriptionService.TOPIC.TOPIC_USER, null);
			}
			@Override
			public void failureBlock(Object responseObject) {
                VHService.logE("Error Logging out! : " + responseObject, null);
                hideLoading();
			}
		});
    }
	
	protected void loginUser() {
		// MATCH_PARENT in both directions makes the overlay cover the whole content area.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout loginLayout = (RelativeLayout) mInflater.inflate(R.layout.login_view, null);

		// Swallow touches so views behind the login overlay stay inactive
    	loginLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
	    });
    	
    	// Looks for the standard content container and falls back to the decor view's copy; the
    	// result is then cast to ViewGroup without a null check.
    	View view = findViewById(android.R.id.content);
    	
		if (null==view) {
			view = getWindow().getDecorView().findViewById(android.R.id.content);
		}
		
		((ViewGroup)view).addView(loginLayout, rlp);
		
		TextView txt_title = (TextView)loginLayout.findViewById(R.id.txt_cart_login_subtitle);
    	TextView txt_lastname = (TextView)loginLayout.findViewById(R.id.txt_lastname);
    	TextView txt_code = (TextView)loginLayout.findViewById(R.id.txt_code);
    	
		txt_title.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN_MESSAGE"));
    	txt_lastname.setText(VHLanguageService.getInstance().stringForKey("LOGIN_LAST_NAME"));
    	txt_code.setText(VHLanguageService.getInstance().stringForKey("LOGIN_CONFIRMATION_CODE"));
    	
		final EditText lastNameEditText = (EditText)loginLayout.findViewById(R.id.edit_lastname);
		// Both input fields receive the language service's right-to-left handling before the
		// layout rules below are applied.
		VHLanguageService.getInstance().setRtlForEditText(lastNameEditText, true);

		final EditText codeEditText = (EditText)loginLayout.findViewById(R.id.edit_code);
		VHLanguageService.getInstance().setRtlForEditText(codeEditText, true);

		VHLanguage currentLanguage = VHLanguageService.getInstance().getCurrentLanguage();
		
		// For right-to-left languages the two fields are also pinned to the parent's right edge by
		// adding a rule to their existing layout params.
		if (currentLanguage.isRTL) {
			RelativeLayout.LayoutParams lastNameParams = (RelativeLayout.LayoutParams)lastNameEditText.getLayoutParams();
			lastNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lastNameEditText.setLayoutParams(lastNameParams);

			RelativeLayout.LayoutParams codeParams = (RelativeLayout.LayoutParams)codeEditText.getLayoutParams();
			codeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			codeEditText.setLayoutParams(codeParams);
		}
		
    	final Button btn = (Button)loginLayout.findViewById(R.id.btn_login);
    	final Button cancelBtn = (Button)loginLayout.findViewById(R.id.btn_cancel);
    	
        btn.setText(VHLanguageService.getInstance().stringForKey("ONLINE_LOGIN"));
        cancelBtn.setText(VHLanguageService.getInstance().stringForKey("CANCEL"));
        
        // Button backgrounds come from the current hotel theme, so hotelDefinition and its theme
        // must already be loaded when login opens.
        btn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getForwardButtonBackground());
        cancelBtn.setBackground(VHService.getInstance().hotelDefinition.currentTheme.getBackButtonBackground());
        
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading indicator covers the request; each callback below hides it.
				showTransLoading("Logging in user");
				String lastName = lastNameEditText.getText().toString();
				String code = codeEditText.getText().toString();
                // The field texts are passed as typed, including empty strings, and any validation
                // is left to loginWithLastName.
                VHService.getInstance().loginWithLastName(lastName, code, new Block() {
	                @Override
	                public void successBlock(Object responseObject) {
						VHService.log("Login Success:" + responseObject);
						// On success the overlay's children are cleared and the overlay is
						// detached from its parent, which restores touches to the screen
						// underneath.
						loginLayout.removeAllViews();
						((ViewGroup)loginLayout.getParent()).removeView(loginLayout);
						hideLoading();
	                }
	                @Override
	                public void failureBlock(Object responseObject) {
						hideLoading();
						VHService.log("Login Failure:" + responseObject);
						// On failure the overlay stays open with the typed values, so the user can
						// retry after the localized toast.
						CharSequence text = VHLanguageService.getInstance().stringForKey("AUTHORISATION_FAILED_MESSAGE");
		                Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
						toast.show();
	                }
                });
			}
		});
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel removes the overlay exactly as a successful login does, but makes no
				// service call.
				loginLayout.removeAllViews();
				((ViewGroup)loginLayout.getParent()).removeView(loginLayout);
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		// If a view with id loginLayout is present, the back key removes it and does not navigate.
		ViewGroup rl = findViewById(R.id.loginLayout);
		if (rl != null) {
			rl.removeAllViews();
			((ViewGroup)rl.getParent()).removeView(rl);
		} else {
			// Otherwise the back key first closes the header, and leaves the screen only when
			// hideHeader reports nothing was closed.
			if (!actionBarHelper.hideHeader())
				super.onBackPressed();
		}
	}
		
	private void changeLanguage() {		
		List<VHLanguage> languages = VHService.getInstance().hotelDefinition.languages;
		// Labels are built from the same list the click handler reads, so the tapped index picks
		// the matching language: with languages [A, B], tapping the second row selects B.
		String[] stringArray = new String[languages.size()];		
		int index = 0;
		for (VHLanguage language : languages) {
			stringArray[index++] = new String(language.name);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_LANGUAGES"))
		       .setItems(stringArray, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   VHLanguage hotelLanguage = VHLanguageService.getInstance().getCurrentLanguage();
		        	   VHLanguage language = VHService.getInstance().hotelDefinition.languages.get(which);
		        	   // The current language is compared by reference, so choosing the language
		        	   // already in use does nothing.
		        	   if (hotelLanguage != language) { 
		        		   showTransLoading("");
		        		   VHLanguageService.getInstance().updateCurrentLanguage(language, new Block() {
		                        @Override
		                        public void successBlock(Object responseObject) {
		                			// On success the menu activity is reloaded to pick up the new
		                			// language.
		                			VHIntentService.loadMenuActivity(mContext);
		                        }
		                        @Override
		                        public void failureBlock(Object responseObject) {
		                        	// On failure loading is hidden and back handling runs, which
		                        	// may close the header or the screen.
		                        	hideLoading();
		                        	onBackPressed();
		                        }
		                    });
		        	   }
		           }
		    });
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	
	private void changeCurrency() {
		List<VHCurrency> currencies = VHService.getInstance().hotelDefinition.currencies;
		String[] stringArray = new String[currencies.size()]; 
		int index = 0;
		for (VHCurrency currency : currencies) {
			// Each row reads as code, then sign in brackets, for example "EUR (€)".
			stringArray[index++] = new String(currency.code + " (" + currency.sign + ")");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);   		
		builder.setTitle(VHLanguageService.getInstance().stringForKey("USER_MENU_CURRENCIES"))
		       .setItems(stringArray, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   VHCurrency currentCurrency = VHCurrencyService.getInstance().getCurrentCurrency();
		        	   VHCurrency selectedCurrency = VHService.getInstance().hotelDefinition.currencies.get(which);
		        	   // As with languages, the comparison is by reference; a different selection
		        	   // is stored at once and the menu activity is reloaded, with no failure
		        	   // path.
		        	   if (currentCurrency != selectedCurrency) {
		        		   showTransLoading("");
		        		   VHCurrencyService.getInstance().updateCurrency(selectedCurrency);
		        		   VHIntentService.loadMenuActivity(mContext); 
		        	   }
		           }
		    });
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	private void onLogoutLoginClicked(Activity activity) {
		VHUser	user = VHService.getInstance().getCurrentUser();
		// A guest user gets the login overlay; a signed-in user gets a logout confirmation.
		if ( user != null && user.isGuestUser()) {
			loginUser();
		} else if (user != null && !user.isGuestUser()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(VHLanguageService.getInstance().stringForKey("LOGOUT"));
			builder.setPositiveButton(VHLanguageService.getInstance().stringForKey("OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					logoutUser();
				}
			});
			// The cancel button has an empty handler, so tapping it only dismisses the dialog.
			builder.setNegativeButton(VHLanguageService.getInstance().stringForKey("CANCEL"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			builder.show();
		} else {
			// A null current user is treated like a guest and also gets the login overlay.
			loginUser();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		VHService.log("Menu item pressed: " + item.getTitle() + " [" + item.getItemId() + "]");
		
		 if (item.getItemId() == android.R.id.home) {
	            // Home calls the superclass back handling directly, bypassing this class's
	            // override, so an open header or login overlay is not closed first.
	            super.onBackPressed();
		 } else if (item.getItemId() == VHActionBarHelper.ID_ITEM_SEARCH) {
			 actionBarHelper.hideHeader();
			 onSearchRequested();
		 }
		 // Returns true for every item, including ones not handled above, so no menu selection is
		 // passed on.
		 return true;
	 }
}
