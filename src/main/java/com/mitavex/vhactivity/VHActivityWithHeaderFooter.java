/*
 * Shows a banner that slides up from the bottom of the activity with incoming notifications, plus
 * a small balloon that fades in after the banner is dismissed. onCreateOptionsMenu inflates the
 * overlay, adds it on top of the content view and posts setupFooter, which wires the views and
 * parks the banner off-screen. notificationsDidChange decides what to show and fills
 * notificationsToShow. showFooterWithNotifications takes one item from that queue every six
 * seconds and then schedules hideFooter. isFooterVisible is shared by all these paths and blocks a
 * new batch while the banner is up.
 */
package com.mitavex.vhactivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitavex.VHAnimationListener;
import com.mitavex.vhmodel.VHNotification;
import com.mitavex.vhmodel.VHUser;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.util.ArrayList;

/**
 * Extend support to show a translucent footer to the base class
 * 
 */

public class VHActivityWithHeaderFooter extends VHActivityWithHeader {

	/**
	 * mainFooterLayout is the inflated overlay root, footerLayout the sliding banner and
	 * notifylLayout the balloon; all stay null until onCreateOptionsMenu runs.
	 */
	RelativeLayout mainFooterLayout, footerLayout, notifylLayout;
	TextView topTextView, bottomTextView;
	ImageView msgIcon;
	/**
	 * Used both as the gap between queued notifications and as the delay before the banner hides
	 * after the last one.
	 */
	final int TIME_SHOW_NOTIFICATION = 6000; // milliseconds
	/**
	 * Converted to pixels on phones only; it goes on the left for left-to-right languages and on
	 * the right for right-to-left ones.
	 */
	final int FOOTER_TEXT_START_MARGIN = 90; // dp
	final int FOOTER_TEXT_END_MARGIN = 70; // dp
	/**
	 * First-in, first-out queue: index 0 is shown and removed on each pass, and hideFooter sets it
	 * to null so the next pending pass does nothing.
	 */
	ArrayList<VHNotification> notificationsToShow;
	/**
	 * Holds one stream at a time and is released in onDestroy.
	 */
	final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	int soundId;
	/**
	 * Set when a slide-up starts and cleared by hideFooter; while it is true,
	 * notificationsDidChange and showFooter do nothing.
	 */
	boolean isFooterVisible = false;
	/**
	 * Never reset, so the balloon fades in at most once per activity instance.
	 */
	private boolean bubbleShown = false;
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent so it can be added over the content view; it starts invisible
		// so nothing shows before setupFooter moves the banner off-screen.
		mainFooterLayout = (RelativeLayout) mInflater.inflate(R.layout.activity_footer, null);
		mainFooterLayout.setVisibility(View.INVISIBLE);
		footerLayout = (RelativeLayout) mainFooterLayout.findViewById(R.id.footer);
		notifylLayout  = (RelativeLayout) mainFooterLayout.findViewById(R.id.notify);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		View contentView = findViewById(android.R.id.content);
		// Falls back to the decor view lookup when the activity lookup returns null.
		if (contentView == null) {
			contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		}

		ViewGroup parent = (ViewGroup) contentView;
		// Added last with MATCH_PARENT, so the overlay draws above the existing content.
		parent.addView(mainFooterLayout, params);
		// Deferred to a later message-loop pass, after the overlay has been attached.
		parent.post(new Runnable() {
			@Override
			public void run() {
				setupFooter();
			}
		});

		soundId = soundPool.load(this, R.raw.notification, 1);

		return true;
	}

	public void setupFooter() {
		mainFooterLayout.setVisibility(View.VISIBLE);

		msgIcon = (ImageView) footerLayout.findViewById(R.id.icon_message);

		topTextView = (TextView) footerLayout.findViewById(R.id.txt_top);

		bottomTextView = (TextView) footerLayout.findViewById(R.id.txt_bottom);
		if (VHService.getInstance().hotelDefinition != null && VHService.getInstance().hotelDefinition.currentTheme != null) {
			int color = VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor;
			footerLayout.setBackgroundColor(color);
		}

		Button closeButton = (Button) footerLayout.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFooter();
			}
		});

		// Default tap opens messages; showFooterWithNotifications replaces this listener with one
		// bound to a single notification.
		footerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoMessages();
			}
		});

		// Pushes the banner 800 pixels down, off-screen; the show paths slide it up by animating
		// translationY back to 0.
		footerLayout.setTranslationY(800);
		
		
		// align icon and close button to the sides matching the language direction
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)msgIcon.getLayoutParams();
		params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent());
		msgIcon.setLayoutParams(params);
		
		params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
		params.addRule(VHLanguageService.getInstance().getRelativeLayoutAlignParent(true));
		closeButton.setLayoutParams(params);
		
		// gravity for our rtl/ltr textviews
		topTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
		bottomTextView.setGravity(VHLanguageService.getInstance().getGravityAlignment());
		
		// side margins for our textviews
		Context currentContext = getApplicationContext();
		
		// Tablets keep the layout's margins. On phones, left-to-right text gets 90 dp on the left
		// and 70 dp on the right, right-to-left text gets the reverse, and top and bottom margins
		// are kept.
		if (!VHService.isTablet(currentContext)) {
			RelativeLayout.LayoutParams topParams, bottomParams;
			topParams = (RelativeLayout.LayoutParams)topTextView.getLayoutParams();
			bottomParams = (RelativeLayout.LayoutParams)bottomTextView.getLayoutParams();
			int startMargin = (int) VHService.convertDpToPixel(FOOTER_TEXT_START_MARGIN, currentContext);
			int endMargin = (int) VHService.convertDpToPixel(FOOTER_TEXT_END_MARGIN, currentContext);
			if (!VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
				topParams.setMargins(startMargin, topParams.topMargin,
						endMargin, topParams.bottomMargin);
				bottomParams.setMargins(startMargin, bottomParams.topMargin, 
						endMargin, bottomParams.bottomMargin);
			} else {
				topParams.setMargins(endMargin, topParams.topMargin, startMargin, topParams.bottomMargin);
				bottomParams.setMargins(endMargin, bottomParams.topMargin, startMargin, bottomParams.bottomMargin);
			}
			topTextView.setLayoutParams(topParams);
			bottomTextView.setLayoutParams(bottomParams);
		}
		
		// balloon
		notifylLayout.setVisibility(View.INVISIBLE);
		TextView title = (TextView) notifylLayout.findViewById(R.id.txt_balloon_title);
		TextView msg = (TextView) notifylLayout.findViewById(R.id.txt_balloon_subtitle);
		
		String titleString = VHLanguageService.getInstance().stringForKey("USER_MENU_NOTIFICATION_BALLOON_TITLE");
		String msgString = VHLanguageService.getInstance().stringForKey("USER_MENU_NOTIFICATION_BALLOON_MESSAGE");
		title.setText(titleString);
		msg.setText(msgString);
		if (VHLanguageService.getInstance().getCurrentLanguage().isRTL) {
			// right-align the narrower text with the wider one
			title.measure(0, 0);
			msg.measure(0, 0);
			if (title.getMeasuredWidth() <= msg.getMeasuredWidth()) {
				params = (RelativeLayout.LayoutParams)title.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.txt_balloon_subtitle);
				title.setLayoutParams(params);
			} else {
				params = (RelativeLayout.LayoutParams)msg.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.txt_balloon_title);
				msg.setLayoutParams(params);
			}
		}
		notifylLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the balloon fades it out before the timer does.
				hideNofificationLayout();
			}
		});
	}

	private void showNotificationLayout() {
		// Fades alpha from 0 to 1, then schedules a fade-out after TIME_SHOW_NOTIFICATION.
		if (!bubbleShown) {
			bubbleShown = true;
			notifylLayout.setVisibility(View.VISIBLE);
			notifylLayout.setAlpha((float) 0.0);
			ObjectAnimator animation = ObjectAnimator.ofFloat(notifylLayout, "alpha", 1);
			animation.start();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideNofificationLayout();
				}
			}, TIME_SHOW_NOTIFICATION);
		}
	}
	
	private void hideNofificationLayout() {
		ObjectAnimator animation = ObjectAnimator.ofFloat(notifylLayout, "alpha", 0);
		animation.start();
		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Made INVISIBLE once transparent, so the balloon no longer takes taps.
				notifylLayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	private void showFooter() {

		// Slides the banner up with a fixed title, blinks both text lines, and plays the sound; it
		// does nothing while the banner is already up.
		if (!isFooterVisible) {
			isFooterVisible = true;

			ObjectAnimator animation = ObjectAnimator.ofFloat(footerLayout, "translationY", 0);
			animation.start();
			topTextView.setText(VHLanguageService.getInstance().stringForKey("NOTIFICATION_SLIDER_TITLE"));

			ObjectAnimator fistAnimation, secondAnimation;

			fistAnimation = ObjectAnimator.ofFloat(topTextView, "alpha", 0);
			secondAnimation = ObjectAnimator.ofFloat(bottomTextView, "alpha", 0);
			fistAnimation.start();
			secondAnimation.start();

			// Only the first animator's end starts the fade-in of both lines; both animators share
			// the default duration.
			fistAnimation.addListener(new VHAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {

					ObjectAnimator fistAnimation = ObjectAnimator.ofFloat(topTextView, "alpha",1);
					ObjectAnimator secondAnimation = ObjectAnimator.ofFloat(bottomTextView, "alpha", 1);
					fistAnimation.start();
					secondAnimation.start();
				}
			});

			soundPool.play(soundId, 1, 1, 1, 0, 1);
		}
	}

	public void showFooterWithNotifications() {
		// Does nothing before setupFooter has run or when the queue is empty or null, and that
		// also ends the repost chain.
		if (footerLayout != null && notificationsToShow != null && notificationsToShow.size() > 0) {
			// Set even when this item's texts are empty and the banner does not move.
			isFooterVisible = true;

			final VHNotification firstNotification = notificationsToShow.get(0);
			// Captures this item, so a tap hides the header and opens this notification until the
			// next pass replaces the listener.
			footerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionBarHelper.hideHeader();
					VHIntentService.loadMessageActivity(footerLayout.getContext(), firstNotification.getId());
				}
			});

			// The banner only slides and changes text when both the short and the description text
			// are non-empty; other items are dropped silently but still take a six-second slot.
			if (firstNotification.shortText.length() > 0 && firstNotification.descText.length() > 0) {
				ObjectAnimator animation = ObjectAnimator.ofFloat(footerLayout, "translationY", 0);
				animation.start();

				topTextView.setText(firstNotification.shortText);
				bottomTextView.setText(firstNotification.descText);

				ObjectAnimator fistAnimation, secondAnimation;

				fistAnimation = ObjectAnimator.ofFloat(topTextView, "alpha", 0);
				secondAnimation = ObjectAnimator.ofFloat(bottomTextView, "alpha", 0);
				fistAnimation.start();
				secondAnimation.start();

				fistAnimation.addListener(new VHAnimationListener() {
					@Override
					public void onAnimationEnd(Animator animation) {

						ObjectAnimator fistAnimation = ObjectAnimator.ofFloat(topTextView, "alpha", 1);
						ObjectAnimator secondAnimation = ObjectAnimator.ofFloat(bottomTextView, "alpha", 1);
						fistAnimation.start();
						secondAnimation.start();
					}
				});
			}

			// For a queue of three, items appear at 0 s, 6 s and 12 s, and the hide runs at 18 s.
			notificationsToShow.remove(0);

			if (notificationsToShow.size() > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showFooterWithNotifications();
					}
				}, TIME_SHOW_NOTIFICATION);
			} else {
				hideFooterWithDelay(TIME_SHOW_NOTIFICATION);
			}
		}
	}

	/**
	 * Nulling the queue stops any pending showFooterWithNotifications repost, so isFooterVisible is
	 * cleared here as well, and later notifications can show again.
	 */
	void hideFooter() {
		notificationsToShow = null;

		if (isFooterVisible) {
			// Slides the banner down by its own height; when the slide ends, the balloon gets its
			// single chance to appear.
			final ObjectAnimator animator =  ObjectAnimator.ofFloat(footerLayout, "translationY", footerLayout.getHeight());
			animator.start();
			animator.addListener(new VHAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					showNotificationLayout();
				}
			});
		}
		// Cleared even when no slide ran, so a later update can show a new batch.
		isFooterVisible = false;
	}

	@Override
	public void onDestroy() {
		soundPool.release();
		super.onDestroy();
	}

	void hideFooterWithDelay(int milliseconds) {
		// The Handler is bound to the calling thread's looper, so the hide runs on that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideFooter();
				isFooterVisible = false;
			}
		}, milliseconds);
	}

	@Override
	public void notificationsDidChange(Object value) {
		super.notificationsDidChange(value);

		try {
			VHUser user = VHService.getInstance().getCurrentUser();
			// Notifications are shown only when there is no current user or that user has
			// navigation enabled.
			if ((user == null) || user.userNavEnabled) {

				// Normal updates take this branch, and the first menu load takes the count branch
				// below; both skip while the banner is up.
				if (!isFooterVisible && !VHService.getInstance().isLoadingMenuFirstTime) {

					ArrayList<VHNotification> list = (ArrayList<VHNotification>) value;

					if (list.size() > 0) {
						VHNotification firstNotification = list.get(0);

						// Only index 0 is tested here; if it is already read, nothing is shown.
						if (!firstNotification.isRead) // there is a new unread message
						{
							// Starts at 1, so with no previously shown notification the first item
							// counts as new.
							long diff = 1;
							// compare with the last notification shown, if there was one
							if(VHService.getInstance().lastShownNotification != null)
								diff =  firstNotification.dateLastUpdated.getTime() - VHService.getInstance().lastShownNotification.dateLastUpdated.getTime();

							// A difference of 0 means index 0 has the same update time as the last
							// one shown, so it was already displayed.
							if (diff != 0) {
								// collect the unread notifications newer than the last one shown
								notificationsToShow = new ArrayList<VHNotification>();
								// The scan stops at the first item that is read or matches the
								// last shown time; for [unread A, unread B, last-shown C, unread
								// D], only A and B are queued.
								for (VHNotification notification: list) 
								{
									if(VHService.getInstance().lastShownNotification != null)
										diff =  notification.dateLastUpdated.getTime() - VHService.getInstance().lastShownNotification.dateLastUpdated.getTime();
									
									if (diff == 0 || notification.isRead) {
										break;
									}
									if (!notification.isRead) {
										notificationsToShow.add(notification);
									}
								}

								// Stored before showing, so a repeat update with the same first
								// item is skipped.
								VHService.getInstance().lastShownNotification = firstNotification;
								showFooterWithNotifications();
								soundPool.play(soundId, 1, 1, 1, 0, 1);
							}
						}
					}
				}
				else if (!isFooterVisible && VHService.getInstance().isLoadingMenuFirstTime)
				{
					// The flag is cleared even when nothing is unread, so every later update takes
					// the first branch.
					ArrayList<VHNotification> list = (ArrayList<VHNotification>) value;
					VHService.getInstance().isLoadingMenuFirstTime = false;
					// Counts unread items across the whole list, not just those before a read one.
					int count = 0;
					for(VHNotification notification: list)
					{
						if(!notification.isRead)
							count++;
					}

					if (count>0)
					{
						isFooterVisible = true;
						final int mCount = count;
						// The banner slides up first, and the text is filled when the slide ends;
						// with 3 unread, "%i" becomes "3", and the banner hides 5000 ms later.
						ObjectAnimator animation = ObjectAnimator.ofFloat(footerLayout, "translationY", 0);
						animation.start();
						animation.addListener(new VHAnimationListener() {

							@Override
							public void onAnimationEnd(Animator animation) {
								topTextView.setText(VHLanguageService.getInstance().stringForKey("NOTIFICATION_SLIDER_TITLE"));
								String text = VHLanguageService.getInstance().stringForKey("NOTIFICATION_SLIDER_MESSAGE");
								text = text.replace("%i", ""+mCount );
								bottomTextView.setText(text);
								hideFooterWithDelay(5000);

							}
						});
					}
				}

			}
		}
		catch (Exception e)
		{
			// Any failure, including a bad cast of value, is logged and the update is dropped.
			VHService.logE(e);
		}
	}
}
