package com.mitavex.workflow;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavex.vhactivity.R;
import com.mitavex.vhlisteners.VHMandatoryFieldsListener;
import com.mitavex.vhmodel.VHCatalogueOption;
import com.mitavex.vhmodel.VHCatalogueOptionItem;
import com.mitavex.vhmodel.VHSelectionType;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHDateFormat;
import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Single and multiple choice options get one row per choice item, and every other type gets a
 * single row holding the whole control. getItem and getItemId carry no data, so rows are
 * identified only by their position.
 */
public class OptionItemAdapter extends BaseAdapter {
	private View parentView;
	/**
	 * Shown at the right end of every required text input (multi-line, single-line and form
	 * fields), and loaded once in the constructor rather than once per row.
	 */
	private Drawable iconMandatory;

	/**
	 * Kept in the read-only row's tag, so a recycled row reaches its TextView without searching
	 * the layout again.
	 */
	private class ReadOnlyViewHolder {
		TextView textView;
	}

	/**
	 * Holder for the multi-line text row; option is the object whose optionValue the row's text
	 * watcher keeps up to date.
	 */
	private class TextInputViewHolder {
		EditText editText;
		VHCatalogueOption option;
	}

	private class MultipleChoiceViewHolder {
		OptionButton button;
	}

	private LayoutInflater mLayoutInflater;

	/**
	 * The option this adapter shows and edits. Every control reads and writes its fields directly,
	 * so any other code holding the same object sees the user's input at once, without a separate
	 * save step.
	 */
	VHCatalogueOption mOption;
	Context mContext;
	
	/**
	 * Receives update() after each choice click, valueChanged(null, filled) from the required
	 * single-field text inputs, and valueChanged(null, isNextEnabled(mOption)) from form fields.
	 */
	private VHMandatoryFieldsListener mandatoryFieldsListener;
	/**
	 * Holds one inflated row per choice position, built on first request and returned on later
	 * requests, so each button keeps its selected state across redraws and the click handlers can
	 * walk every button. It stays null for option types other than single and multiple choice.
	 */
	private ArrayList<View> optionButtons;

	/**
	 * Resolves the inflater and the mandatory icon once. The context is also kept for creating
	 * views, reaching the soft keyboard service and building wheel adapters.
	 */
	public OptionItemAdapter(Context context, VHCatalogueOption option, VHMandatoryFieldsListener listener) {
		this.mOption = option;
		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		this.mContext = context;
		this.mandatoryFieldsListener = listener;
		
		this.iconMandatory = context.getResources().getDrawable(R.drawable.icon_mandatory);
		
		this.parentView = parentView;
	}

	/**
	 * Decides from the option's own data whether the user may move on, with no access to the
	 * views. It is called from the form fields' watchers after each edit. Choice types always
	 * pass, because their selection is not checked here.
	 */
	public static boolean isNextEnabled(VHCatalogueOption productOption) {
		int iter;
	    
		VHService.log("isNextEnabled(...) " + productOption.optionType);
		
	    switch (productOption.optionType) {
	        case VHSelectionTypeSingle:
	        case VHSelectionTypeMultiple:
	            return true;
	                
	        // A text option passes when it has a non-empty value or is not required, so an
	        // optional field left empty does not block. For example, a required option with an
	        // empty value returns false.
	        case VHSelectionTypeTextInput:
	        case VHSelectionTypeTextInputSingleLine:
	            return productOption.optionValue != null && productOption.optionValue.length() > 0 ||
	                   productOption.isRequired == false;
	                   
	        // A required form fails as soon as any non-null required item has a null or empty
	        // value. For example, items A (required, "x") and B (required, "") give false. A form
	        // that is not itself required is never checked item by item.
	        case VHSelectionTypeTextInputForm:
	        	VHService.log("here its is " + productOption.isRequired);
	            if (productOption.isRequired) {
	                // iterate over optionitems, return false if a required item doesn't have a value
	                if (productOption.optionItems != null) {
		                // Items that are null or not required are skipped, so only required items
		                // with no text can block.
		                for (iter = 0; iter < productOption.optionItems.size(); iter++) {
		                    if (productOption.optionItems.get(iter) != null && productOption.optionItems.get(iter).isRequired) {
		                        if (productOption.optionItems.get(iter).optionValue == null) {
		                            return false; //Guard
		                        }
		                        if (productOption.optionItems.get(iter).optionValue.length() <= 0) {
		                            return false; //Guard
		                        }
		                    }
		                }	                	
	                }
	            }
	             
	        // The form case also reaches this return by falling through, so a form that passes the
	        // loop returns true. Types with no rule of their own are never blocked.
	        default:
	            return true;
	    }
	}
	
	/**
	 * For example, a single choice option with four items gives four rows, while a date option
	 * gives one row whatever its item list holds.
	 */
	public int getCount() {
		return (mOption.optionType == VHSelectionType.VHSelectionTypeSingle || mOption.optionType == VHSelectionType.VHSelectionTypeMultiple) ?
				mOption.optionItems.size() : 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	boolean selected = false;
	
	/**
	 * Builds or reuses the button row for one choice item and ignores convertView, because rows
	 * are cached in optionButtons instead. Selection state lives on the buttons, and the shared
	 * click handler reads across all cached rows to enforce single selection or the maximum count.
	 */
	private View multipleChoiceControl(final int position, final View convertView) {
		VHService.log("OptionItemAdapter::multipleChoiceControl(" + position + ",..)");

		if (optionButtons == null) {
			optionButtons = new ArrayList<View>(mOption.optionItems.size());
		}
		
		// Grows the cache only when this position has not been seen before. add() appends, so a
		// row lands at index position only when rows 0 to position-1 are already cached, as
		// happens when the list asks for rows in order.
		if (optionButtons.size() <= position) {
			View newView = mLayoutInflater.inflate(R.layout.product_option_control_multiplechoice, null);
			
			if (position < optionButtons.size()) {
				if (optionButtons.get(position) != null) {
					return optionButtons.get(position);
				}
				optionButtons.set(position, newView);
			} else {
				optionButtons.add(newView);
			}
		}
		
		View v = optionButtons.get(position);
		
		final OptionButton button = (OptionButton) v.findViewById(R.id.choice_button);
		
		// Rebinds the item on each call, so the button's starting selection comes from the item's
		// isSelected flag.
		button.optionItem = mOption.optionItems.get(position);
		button.setSelected(button.optionItem.isSelected);
		
	    button.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
			public void onClick(View v) {
	    		OptionButton btn = (OptionButton) v;
	    		
	           	VHSelectionType optionType = mOption.optionType;
	           	
	           	VHService.log("click");
	           	// Single choice acts like radio buttons: every cached button except the clicked
	           	// one is deselected, and the clicked one is selected even if it already was.
	           	if (optionType != VHSelectionType.VHSelectionTypeMultiple) {
		           	for (int i = 0; i < optionButtons.size(); i++) {
		           		OptionButton b = (OptionButton) optionButtons.get(i).findViewById(R.id.choice_button);
		           		if (b != btn) {
		           			b.setSelected(false);
		           		} else
		           			b.setSelected(true);
		           	}
		        } else {
		        	// Multiple choice toggles the clicked button. Deselecting is always allowed,
		        	// while selecting is checked against the limit below.
		        	if (btn.isSelected()) {
		        		btn.setSelected(false);
		        	} else {
		        		boolean selectAllowed = true;
		        		
			           	int selectedCount = 0;
			           	
			           	for (int i = 0; i < optionButtons.size(); i++) {
			           		OptionButton b = (OptionButton) optionButtons.get(i).findViewById(R.id.choice_button);
			           		if (b.isSelected()) {
			           			selectedCount++;
			           		}
			           	}
		        		
			           	// A maxValue of zero or less means no limit. Otherwise selection stops at
			           	// maxValue: with maxValue 2 and two buttons already selected, tapping a
			           	// third does nothing.
			           	if (mOption.maxValue > 0) {
				           	if (selectedCount >= mOption.maxValue) {
				           		selectAllowed = false;
				           	}		    
			           	}
		           	
			           	if (selectAllowed) {
			           		// button is the row's own OptionButton, the same view that was clicked
			           		// and passed in as btn.
			           		button.setSelected(true);
			           	}		        		
		        	}
		        }
	           	
		        // Runs after every click, including a rejected selection, so the listener can
		        // re-check the option each time.
		        mandatoryFieldsListener.update();
			}
	    });
	    
		String txtString = mOption.optionItems.get(position).getName();
		
		// Free items show only their name. A priced item gets its price from VHCurrencyService
		// appended after four spaces.
		if (mOption.optionItems.get(position).amountInCents > 0) {
			txtString += "    " + VHCurrencyService.getPriceString(mOption.optionItems.get(position).amountInCents);
		}
		
		button.setText(txtString);
		
		// Clears the selected state of the row's root view only; the choice state stays on the
		// button.
		v.setSelected(false);
		
		return v;
	}
	
	/**
	 * Builds the multi-line text row once and returns it as-is when it is recycled. The field
	 * starts with the stored optionValue, and its watcher keeps optionValue in step with every
	 * edit.
	 */
	private View textInputControl(int position, View convertView) {
		if (convertView == null) {
			final VHCatalogueOption option = mOption;
			
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_textinput, null);
			
			final TextInputViewHolder holder = new TextInputViewHolder();
			
			holder.option = option;
			holder.editText = (EditText) convertView.findViewById(R.id.control_edittext);
			// Focus is requested when the row is first built, so the keyboard can go straight to
			// this field.
			holder.editText.requestFocus();
			holder.editText.setText(holder.option.optionValue);
			holder.editText.setBackgroundResource(R.drawable.edit_text_selector);
			holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus hides the soft keyboard for this field's window, so the
					// keyboard does not stay over the next control.
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(holder.editText.getWindowToken(), 0);
					}					
				}
			});			
			
			if (mOption.isRequired) {
				holder.editText.setCompoundDrawablesWithIntrinsicBounds(null, null, iconMandatory, null);
			}

			holder.editText.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Only a required option reports its state, passing true for non-empty text
					// and false for empty. An optional field never calls the listener.
					if (mOption.isRequired) {
						if (s.length() > 0) {
							mandatoryFieldsListener.valueChanged(null, true);
						} else {
							mandatoryFieldsListener.valueChanged(null, false);
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Writes the whole current text back after every change, so the option always
					// holds what is on screen.
					holder.option.optionValue = holder.editText.getText().toString();					
				}
			});
			
			convertView.setTag(holder);
		}
		else {
			TextInputViewHolder holder = (TextInputViewHolder) convertView.getTag();
		}

		return convertView;
	}

	/**
	 * Shows the option's short read-only description, using the holder pattern so a recycled row
	 * skips inflating and the font setup.
	 */
	private View readOnlyControl(int position, View convertView) {
		ReadOnlyViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_readonly, null);
			holder = new ReadOnlyViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.control_textview);
			
			holder.textView.setTypeface(VHFontManager.aileronLight);
			convertView.setTag(holder);
		}
		else {
			holder = (ReadOnlyViewHolder) convertView.getTag();
		}

		// Text and gravity are set again on every call, so a recycled row shows the current
		// description and the current language's alignment.
		holder.textView.setText(mOption.getReadOnlyContentShortDescription());
		holder.textView.setGravity(VHLanguageService.getInstance().getGravityAlignment());

		return convertView;
	}
	
	/**
	 * Returns the short, localized name of a 0-based month, such as 0 for January, using the
	 * current language code as the locale.
	 */
	private String getMonthName(int month) {
		Calendar cal = VHDateService.getCalendar();
		cal.set(Calendar.MONTH, month);
		// Day 15 exists in every month, so the lenient calendar cannot roll the chosen month into
		// the next one. That could happen if the calendar kept a day such as 31 while the month is
		// set to a 30-day month.
		cal.set(Calendar.DATE, 15);
		
		// Built from the whole language code as the language part, unlike DayArrayAdapter, which
		// splits a code such as "en_US" into a language and a country.
		Locale locale = new Locale(VHLanguageService.getInstance().getCurrentLanguage().code);			
		return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
	}
	
	private Object DateFormatSymbols(Locale french) {
		return null;
	}
	/**
	 * Returns the stored date-time if optionValue parses in the UTC pattern, and a fresh
	 * VHDateService calendar otherwise. A null, empty or malformed value therefore never fails
	 * here; it simply yields the fresh calendar.
	 */
	private Calendar getDateTime() {
		Calendar calendar = null;
		
		if (mOption.optionValue != null && mOption.optionValue.length() > 0) {
			// parse string datetime into calendar
			
		    VHDateFormat format = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    // The controls store the time in UTC.
		    format.setTimeZone(TimeZone.getTimeZone("UTC"));
		    try {
		        // Any exception from parsing is caught below, and the caller gets a fresh calendar
		        // instead of an error.
		        Date date = format.parse(mOption.optionValue);
		        
		        calendar = VHDateService.getCalendar();
		        calendar.setTime(date);						        
		        
		        VHService.log("LOADED TIME: " + format.format(calendar.getTime()));		        
		    } catch (Exception ex) {
		        calendar = VHDateService.getCalendar();
		    }
		} else {
			calendar = VHDateService.getCalendar();
		}
		
		return calendar;
	}

	/**
	 * Numeric wheel items shown in the sans-serif face at size 16. currentItem records the index
	 * of the last item view built, and currentValue is kept as given.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(16);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			view.setTypeface(Typeface.SANS_SERIF);
		}

		/**
		 * Records the index before delegating, so the text view styling done while building this
		 * item can tell which index it belongs to.
		 */
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * String wheel items, used for the month names. An item whose index equals the current value
	 * given to the constructor is drawn in blue.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			setTextSize(16);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// The comparison uses currentItem set by getItem just before. For example, with
			// current 0, only the first month entry is colored.
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

    /**
     * Rebuilds the day wheel for the month now chosen on the year and month wheels and keeps the
     * chosen day within that month's length. It is called on setup and after every scroll, so the
     * day range always matches the visible month.
     */
    void updateDays(WheelView year, WheelView month, WheelView day, int curMonth) {
		Calendar calendar = VHDateService.getCalendar();
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());
        // The month wheel's index is an offset from curMonth, and the lenient calendar carries
        // overflow into the year. For example, curMonth 11 with index 1 sets month 12, which
        // becomes January of the following year.
        calendar.set(Calendar.MONTH, curMonth + month.getCurrentItem());
        
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        DateNumericAdapter dayAdapter = new DateNumericAdapter(
        		mContext, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH)-1);
        dayAdapter.setItemResource(R.layout.wheel_text_item);
        dayAdapter.setItemTextResource(R.id.text);
        
        day.setViewAdapter(dayAdapter);
        // Keeps the previous day if the new month has it, and otherwise moves to the last day. For
        // example, the 31st moved to a 28-day month gives min(28, 31) = 28, which is index 27.
        int curDay = Math.min(maxDays, day.getCurrentItem()+1);
        day.setCurrentItem(curDay-1, true);    	
    }

	/**
	 * Day wheel covering today and the following 90 days. Each item shows a weekday and a "MMM d"
	 * label computed from a copy of the base calendar, and today's item is styled differently from
	 * the rest.
	 */
	@SuppressLint("SimpleDateFormat")
	private class DayArrayAdapter extends AbstractWheelTextAdapter {		
		Calendar calendar;
		
	    protected DayArrayAdapter(Context context, Calendar calendar) {
	        super(context, R.layout.time2_day, NO_RESOURCE);
	        this.calendar = calendar;
	        
	        setItemTextResource(R.id.time2_monthday);
	    }
	 
	    @Override
	    public View getItem(int index, View cachedView, ViewGroup parent) {
		    // Item index is the number of days after today, and index 0 is today.
		    int day = index;			    
	        // Works on a copy, so adding days for one item never moves the shared base calendar
	        // that every other item is counted from.
	        Calendar newCalendar = (Calendar) calendar.clone();
	        newCalendar.add(Calendar.DAY_OF_YEAR, day);
	         
	        View view = super.getItem(index, cachedView, parent);
	        
			TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
			// A code with exactly one underscore, such as "en_US", becomes a language and a
			// country. Any other code, such as "en", is used whole as the language.
			String[] values = VHLanguageService.getInstance().getCurrentLanguage().code.split("_");
			Locale locale;
			
			if (values != null && values.length == 2) {
				locale = new Locale(values[0], values[1]);
			} else {
				locale = new Locale(VHLanguageService.getInstance().getCurrentLanguage().code);
			}
			
			// Index 0 is today, shown in a dark teal with the light font, while the other days use
			// a near-black color and the regular font.
			if (day == 0) {
				VHDateFormat sdf = new VHDateFormat("EEE", locale);
				weekday.setText(sdf.format(newCalendar.getTime()));
				weekday.setTextColor(0xFF005670);
				weekday.setTypeface(VHFontManager.aileronLight);
			} else {
				VHDateFormat sdf = new VHDateFormat("EEE", locale);
				weekday.setText(sdf.format(newCalendar.getTime()));
				weekday.setTextColor(0xFF070707);
				weekday.setTypeface(VHFontManager.aileronRegular);
			}
			  
			TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
			
			if (day == 0) {
				VHDateFormat sdf = new VHDateFormat("MMM d", locale);
				monthday.setText(sdf.format(newCalendar.getTime()));
				monthday.setTextColor(0xFF005670);
				monthday.setTypeface(VHFontManager.aileronLight);			
			} else {
				VHDateFormat sdf = new VHDateFormat("MMM d", locale);
				monthday.setText(sdf.format(newCalendar.getTime()));
				monthday.setTextColor(0xFF111111);
				monthday.setTypeface(VHFontManager.aileronLight);
			}
	         
	        return view;
	    }
	 
	    @Override
	    public int getItemsCount() {
	        // 90 days after today plus today itself gives 91 items, with indexes 0 to 90.
	        return daysCount + 1;
	    }
	 
	    @Override
	    protected CharSequence getItemText(int index) {
	        return "";
	    }
	 
	    private final int daysCount = 90;
	}
	
	/**
	 * Builds three wheels, for a month (offered as three consecutive months from the stored or
	 * current month), a year and a day. The row is built only when convertView is null; a recycled
	 * row is returned unchanged without rereading the option.
	 */
	private View dateControl(int position, View convertView) {
		VHService.log("DATE CONTROL BEGIN");
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_date, null);			

			final LinearLayout datePickerLayout = (LinearLayout) convertView.findViewById(R.id.layout_datepicker);
			final Calendar calendar = getDateTime();
	        final WheelView month = (WheelView) datePickerLayout.findViewById(R.id.month);
			final WheelView year = (WheelView) datePickerLayout.findViewById(R.id.year);
			final WheelView day = (WheelView) datePickerLayout.findViewById(R.id.day);
			
			// Counted from January of the current year, so a date in the next year keeps its year.
			int curMonth = calendar.get(Calendar.MONTH) + 12 * (calendar.get(Calendar.YEAR) - VHDateService.getCalendar().get(Calendar.YEAR));
			
			Calendar curCalendar = VHDateService.getCalendar();
	        int curYear = curCalendar.get(Calendar.YEAR);
	        
			// Each of the three month entries keeps the year it belongs to. For example, curMonth
			// 10 (November) gives November, December, January with years Y, Y and Y+1.
			String[] months_big = new String[3];
	        int[] years = new int[3];
	        for (int i = 0; i < 3; i++) {
	        	if (curMonth + i >= 12) {
	        		months_big[i] = getMonthName(curMonth + i - 12);
	        		years[i] = curYear + 1;
	        	} else {
	        		months_big[i] = getMonthName(curMonth + i);
	        		years[i] = curYear;
	        	}
	        }			
	        
	        updateDays(year, month, day, curMonth);
	        
			// One listener serves all three wheels. When any scroll ends, it refits the days,
			// rebuilds the chosen date and stores it as UTC text.
			OnWheelScrollListener listener = new OnWheelScrollListener() {
	        	int setYear = years[0];
	        	
	            @Override
				public void onScrollingStarted(WheelView wheel) {
	            }
	            
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	    			updateDays(year, month, day, curMonth);

	    			int dayToSet = day.getCurrentItem();
	                int monthToSet = month.getCurrentItem();
	                int yearToSet = year.getCurrentItem();
	                
	                Calendar newCalendar = VHDateService.getCalendar();
	                newCalendar.set(Calendar.YEAR, newCalendar.get(Calendar.YEAR) + yearToSet);
	                newCalendar.set(Calendar.MONTH, curMonth + monthToSet);
	                newCalendar.set(Calendar.DATE, dayToSet + 1);
	                
	                // When the chosen month entry falls in a different year from the one shown,
	                // the year wheel is replaced by a single-value wheel for that year. setYear
	                // remembers what is shown, so the adapter is not rebuilt on every scroll.
	                if (setYear != years[monthToSet]) {
	                	DateNumericAdapter yearAdapter = new DateNumericAdapter(mContext, years[monthToSet], years[monthToSet], 0);
	                	
	                	year.setViewAdapter(yearAdapter);
	                	year.setCurrentItem(0);
	                	setYear = years[monthToSet];
	                }

	                String strdate = null;
					
					// The wall-clock date is formatted as a UTC instant with a literal Z. Setting
					// the zone before formatting is what turns the local time into UTC, and the
					// "before" and "after" logs in the other controls show the two forms.
					VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
					if (newCalendar != null) {
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						strdate = sdf.format(newCalendar.getTime());
					}
					
					VHService.log("DATE SAVED (dateControl): " + strdate);
					                
	                mOption.optionValue = strdate;
	            }
	        };		
			
	        // Month index 0 is curMonth itself, so the wheel opens on the stored or current month.
	        DateArrayAdapter monthAdapter = new DateArrayAdapter(mContext, months_big, curMonth);
	        month.setViewAdapter(monthAdapter);
	        month.setCurrentItem(0);
	        month.addScrollingListener(listener);
	        
	        DateNumericAdapter yearAdapter = new DateNumericAdapter(mContext, years[0], years[0], 0);
	        year.setViewAdapter(yearAdapter);
	        // yearsBetween gives 0 when the stored date is in the current year and 1 when it is in
	        // the next year.
	        year.setCurrentItem((int) yearsBetween(curCalendar, calendar));
	        year.addScrollingListener(listener);
	        
			day.addScrollingListener(listener);
			updateDays(year, month, day, curMonth);
			// Day indexes are 0-based, so the stored day of the month minus one selects it, for
			// example the 15th at index 14.
			day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
	        
	        monthAdapter.setItemResource(R.layout.wheel_text_item);
	        monthAdapter.setItemTextResource(R.id.text);
	        yearAdapter.setItemResource(R.layout.wheel_text_item);
	        yearAdapter.setItemTextResource(R.id.text);

			updateDays(year, month, day, curMonth);
	        
			// Saves the date shown at startup, so optionValue holds a valid value even if no wheel
			// is ever scrolled.
			int dayToSet = day.getCurrentItem();
            int monthToSet = month.getCurrentItem();
            int yearToSet = year.getCurrentItem();
            
            Calendar newCalendar = VHDateService.getCalendar();
            newCalendar.set(Calendar.YEAR, newCalendar.get(Calendar.YEAR) + yearToSet);
            newCalendar.set(Calendar.MONTH, curMonth + monthToSet);
            newCalendar.set(Calendar.DATE, dayToSet + 1);
            
            String strdate = null; 
            
			VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
			if (newCalendar != null) {
				VHService.log("before="+sdf.format(newCalendar.getTime()));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				VHService.log("after="+sdf.format(newCalendar.getTime()));
				strdate = sdf.format(newCalendar.getTime());
			}
			
	        VHService.log("DATE SAVED (dateControl): " + strdate);
	        
			mOption.optionValue = strdate;
			
			VHService.log("DATE CONTROL END");
		}

		return convertView;
	}

	/**
	 * Builds hour (1 to 12), minute and AM/PM wheels set to the current time, and stores the
	 * chosen time on today's date as UTC text, both on every scroll end and once at build time.
	 */
	private View timeControl(int position, View convertView) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_time, null);
			
			final LinearLayout datePickerLayout = (LinearLayout) convertView.findViewById(R.id.layout_datepicker);
	        WheelView hours = (WheelView) datePickerLayout.findViewById(R.id.hour);
	        // Index 0 shows "1" and index 11 shows "12", so an hour h is at index h-1 throughout
	        // this control.
	        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mContext, 1, 12);
	        hourAdapter.setItemResource(R.layout.wheel_text_item);
	        hourAdapter.setItemTextResource(R.id.text);
	        hours.setViewAdapter(hourAdapter);
	        
	        WheelView mins = (WheelView) datePickerLayout.findViewById(R.id.mins);
	        NumericWheelAdapter minAdapter = new NumericWheelAdapter(mContext, 0, 59, "%02d");
	        minAdapter.setItemResource(R.layout.wheel_text_item);
	        minAdapter.setItemTextResource(R.id.text);
	        mins.setViewAdapter(minAdapter);
	        // The minute wheel wraps, so scrolling past 59 continues at 00; the hour and AM/PM
	        // wheels do not wrap here.
	        mins.setCyclic(true);
	        
	        WheelView ampm = (WheelView) datePickerLayout.findViewById(R.id.ampm);
	        ArrayWheelAdapter<String> ampmAdapter =
	            new ArrayWheelAdapter<String>(mContext, new String[] {"AM", "PM"});
	        ampmAdapter.setItemResource(R.layout.wheel_text_item);
	        ampmAdapter.setItemTextResource(R.id.text);
	        ampm.setViewAdapter(ampmAdapter);

	        // set current time
			Calendar calendar = VHDateService.getCalendar();
			// AM/PM is read before the shift: 12:20 PM shifted is 11:20 AM.
			int amPm = calendar.get(Calendar.AM_PM);
			calendar.add(Calendar.HOUR, -1);
			// The one-hour shift turns the 0 to 11 clock hour into a wheel index. For example,
			// 3:40 PM becomes HOUR 2 after the shift, and index 2 shows "3". At 12:xx the HOUR 0
			// becomes 11 after the shift, and index 11 shows "12".
			hours.setCurrentItem(calendar.get(Calendar.HOUR));
	        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
	        ampm.setCurrentItem(amPm);
	        
			OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
	            @Override
				public void onScrollingStarted(WheelView wheel) {
	            }
	            
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	                int n_hours = hours.getCurrentItem();
	                int n_mins = mins.getCurrentItem();
	                int n_ampm = ampm.getCurrentItem();
	                
	                Calendar selectedTime = VHDateService.getCalendar();
	                // The reverse mapping: index n gives the hour n+1. Seconds and the date are
	                // left as the fresh calendar has them.
	                selectedTime.set(Calendar.HOUR, n_hours+1);
	                selectedTime.set(Calendar.MINUTE, n_mins);
	                
					if (n_ampm == 0) {
						selectedTime.set(Calendar.AM_PM, Calendar.AM);
						
						// A shown "12" is stored as hour 0 of the half-day, so 12 AM means
						// midnight and 12 PM means noon. For example, index 11 with PM becomes
						// 12:00 noon.
						if ((n_hours+1) == 12) {
							selectedTime.set(Calendar.HOUR, 0);
						}						
					}
					else {
						selectedTime.set(Calendar.AM_PM, Calendar.PM);
						
						if ((n_hours+1) == 12) {
							selectedTime.set(Calendar.HOUR, 0);
						}						
					}
										
		            String strdate = null; 
					
					VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
					if (selectedTime != null) {
						VHService.log("before="+sdf.format(selectedTime.getTime()));
						// The zone is switched between the two logs, so "before" shows local time
						// and "after" shows the same instant in UTC, which is the form that gets
						// saved.
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						VHService.log("after="+sdf.format(selectedTime.getTime()));
						strdate = sdf.format(selectedTime.getTime());
					}
					
					VHService.log("DATE SAVED (timeControl): " + strdate);
					
					mOption.optionValue = strdate;
	            }
	        };
	        
	        hours.addScrollingListener(scrollListener);
	        mins.addScrollingListener(scrollListener);
	        ampm.addScrollingListener(scrollListener);
	        
			// Repeats the listener's conversion once at build time, so the option starts with the
			// time shown on the wheels.
			int n_hours = hours.getCurrentItem();
            int n_mins = mins.getCurrentItem();
            int n_ampm = ampm.getCurrentItem();
            
            Calendar selectedTime = VHDateService.getCalendar();
            selectedTime.set(Calendar.HOUR, n_hours+1);
            selectedTime.set(Calendar.MINUTE, n_mins);
            
			if (n_ampm == 0) {
				selectedTime.set(Calendar.AM_PM, Calendar.AM);
				
				if ((n_hours+1) == 12) {
					selectedTime.set(Calendar.HOUR, 0);
				}						
			}
			else {
				selectedTime.set(Calendar.AM_PM, Calendar.PM);
				
				if ((n_hours+1) == 12) {
					selectedTime.set(Calendar.HOUR, 0);
				}						
			}
								
            String strdate = null; 
			
			VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
			if (selectedTime != null) {
				VHService.log("before="+sdf.format(selectedTime.getTime()));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				VHService.log("after="+sdf.format(selectedTime.getTime()));
				strdate = sdf.format(selectedTime.getTime());
			}
			
			VHService.log("TIME SAVED (timeControl): " + strdate);
			
			mOption.optionValue = strdate;			
		}

		return convertView;
	}
	
	/**
	 * Like timeControl, with an added day wheel listing today and the following 90 days. The
	 * chosen day offset, hour, minute and AM/PM are stored as one UTC date-time.
	 */
	private View dateTimeControl(int position, View convertView) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_datetime, null);
			
			final LinearLayout datePickerLayout = (LinearLayout) convertView.findViewById(R.id.layout_datepicker);
	        WheelView hours = (WheelView) datePickerLayout.findViewById(R.id.hour);
	        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mContext, 1, 12);
	        hourAdapter.setItemResource(R.layout.wheel_text_item);
	        hourAdapter.setItemTextResource(R.id.text);
	        hours.setViewAdapter(hourAdapter);
	        
	        WheelView mins = (WheelView) datePickerLayout.findViewById(R.id.mins);
	        NumericWheelAdapter minAdapter = new NumericWheelAdapter(mContext, 0, 59, "%02d");
	        minAdapter.setItemResource(R.layout.wheel_text_item);
	        minAdapter.setItemTextResource(R.id.text);
	        mins.setViewAdapter(minAdapter);
	        mins.setCyclic(true);
	        
	        WheelView ampm = (WheelView) datePickerLayout.findViewById(R.id.ampm);
	        ArrayWheelAdapter<String> ampmAdapter =
	            new ArrayWheelAdapter<String>(mContext, new String[] {"AM", "PM"});
	        ampmAdapter.setItemResource(R.layout.wheel_text_item);
	        ampmAdapter.setItemTextResource(R.id.text);
	        ampm.setViewAdapter(ampmAdapter);

	        // set current time
			Calendar calendar = VHDateService.getCalendar();
			int amPm = calendar.get(Calendar.AM_PM);
			calendar.add(Calendar.HOUR, -1);
			hours.setCurrentItem(calendar.get(Calendar.HOUR));
	        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
	        ampm.setCurrentItem(amPm);

	        WheelView day = (WheelView) datePickerLayout.findViewById(R.id.day);
	        Calendar todayCalendar = VHDateService.getCalendar();
			int todayDayOfMonth = todayCalendar.get(Calendar.DAY_OF_MONTH);
			
	        // The day wheel counts from today's calendar. todayDayOfMonth is captured once, and
	        // later conversions add the wheel offset to it.
	        day.setViewAdapter(new DayArrayAdapter(mContext, todayCalendar));
			// daysBetween returns 0 unless calendar falls on a later day than today, so the
			// one-hour shift used for the hour wheel leaves the day wheel on today.
			long daysBetweenCount = daysBetween(todayCalendar, calendar);
			day.setCurrentItem((int) daysBetweenCount);
			
			VHService.log("DAYS BETWEEN COUNT = " + daysBetweenCount);
			
			OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
	            @Override
				public void onScrollingStarted(WheelView wheel) {
	            }
	            
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	            	int n_day = day.getCurrentItem();
	                int n_hours = hours.getCurrentItem();
	                int n_mins = mins.getCurrentItem();
	                int n_ampm = ampm.getCurrentItem();
	                
	                Calendar selectedTime = VHDateService.getCalendar();
	                // The lenient calendar carries a day beyond the month's end into the next
	                // month. For example, on the 30th of a 30-day month, index 5 gives day 35,
	                // which is the 5th of the next month.
	                selectedTime.set(Calendar.DAY_OF_MONTH, n_day+todayDayOfMonth);
	                selectedTime.set(Calendar.HOUR, n_hours+1);
	                selectedTime.set(Calendar.MINUTE, n_mins);
	                
					if (n_ampm == 0) {
						selectedTime.set(Calendar.AM_PM, Calendar.AM);
						
						if ((n_hours+1) == 12) {
							selectedTime.set(Calendar.HOUR, 0);
						}						
					}
					else {
						selectedTime.set(Calendar.AM_PM, Calendar.PM);
						
						if ((n_hours+1) == 12) {
							selectedTime.set(Calendar.HOUR, 0);
						}						
					}
										
		            String strdate = null; 
					
					VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
					if (selectedTime != null) {
						VHService.log("before="+sdf.format(selectedTime.getTime()));
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						VHService.log("after="+sdf.format(selectedTime.getTime()));
						strdate = sdf.format(selectedTime.getTime());
					}
					
					VHService.log("DATETIME SAVED (dateControl) in scrolling listener: " + strdate);
					
					mOption.optionValue = strdate;
	            }
	        };
	        
	        day.addScrollingListener(scrollListener);
	        hours.addScrollingListener(scrollListener);
	        mins.addScrollingListener(scrollListener);
	        ampm.addScrollingListener(scrollListener);
	        
        	// Stores the starting selection at build time, so the option already has a date-time
        	// before any scroll.
        	int n_day = day.getCurrentItem();
			int n_hours = hours.getCurrentItem();
            int n_mins = mins.getCurrentItem();
            int n_ampm = ampm.getCurrentItem();
            
            // Today, not the calendar shifted back one hour above (on the 1st at 00:20 that is
            // the previous month). Day, hour, minute and AM/PM are overwritten here.
            Calendar selectedTime = VHDateService.getCalendar();
            selectedTime.set(Calendar.DAY_OF_MONTH, n_day+todayDayOfMonth);
            selectedTime.set(Calendar.HOUR, n_hours+1);
            selectedTime.set(Calendar.MINUTE, n_mins);
            
			if (n_ampm == 0) {
				selectedTime.set(Calendar.AM_PM, Calendar.AM);
				
				if ((n_hours+1) == 12) {
					selectedTime.set(Calendar.HOUR, 0);
				}						
			}
			else {
				selectedTime.set(Calendar.AM_PM, Calendar.PM);
				
				if ((n_hours+1) == 12) {
					selectedTime.set(Calendar.HOUR, 0);
				}						
			}
			
			VHService.log(n_day + " " + n_hours + " " + n_mins + " " + n_ampm);
								
            String strdate = null; 
			
			VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
			if (selectedTime != null) {
				VHService.log("before="+sdf.format(selectedTime.getTime()));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				VHService.log("after="+sdf.format(selectedTime.getTime()));
				strdate = sdf.format(selectedTime.getTime());
			}
			
			VHService.log("DATETIME SAVED (dateControl): " + strdate);
			
			mOption.optionValue = strdate;

		}

		return convertView;
	}
	
	/**
	 * Counts whole calendar days from startDate to endDate by stepping one day at a time from
	 * midnight to midnight, so the times of day do not matter. The inputs are cloned and left
	 * unchanged.
	 */
	private long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();  
	    date.set(Calendar.HOUR_OF_DAY, 0); 
	    date.set(Calendar.MINUTE, 0); 
	    date.set(Calendar.SECOND, 0); 
	    date.set(Calendar.MILLISECOND, 0); 

	    Calendar dateEnd = (Calendar) endDate.clone();  
	    dateEnd.set(Calendar.HOUR_OF_DAY, 0); 
	    dateEnd.set(Calendar.MINUTE, 0); 
	    dateEnd.set(Calendar.SECOND, 0); 
	    dateEnd.set(Calendar.MILLISECOND, 0); 
	    
	       long count = 0;
	    // For example, from the 1st at 10:00 to the 3rd at 08:00 the result is 2. An end on the
	    // same day or earlier gives 0.
	    while (date.before(dateEnd)) {
	        date.add(Calendar.DAY_OF_YEAR, 1);
	        count++;
	    }
	       
	    return count;
	}

	/**
	 * Counts calendar years from startDate's year to endDate's year. For example, the same year
	 * gives 0, the next year gives 1, and an earlier year gives 0.
	 */
	private long yearsBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone(); 
	    date.set(Calendar.MONTH, 0); 
	    // In a lenient calendar, month 0 with date 0 is the last day of December of the previous
	    // year, so both values move back to the end of their year before.
	    date.set(Calendar.DATE, 0); 
	    date.set(Calendar.HOUR_OF_DAY, 0); 
	    date.set(Calendar.MINUTE, 0); 
	    date.set(Calendar.SECOND, 0); 
	    date.set(Calendar.MILLISECOND, 0); 

	    Calendar dateEnd = (Calendar) endDate.clone(); 
	    
	    dateEnd.set(Calendar.MONTH, 0); 
	    dateEnd.set(Calendar.DATE, 0); 
	    dateEnd.set(Calendar.HOUR_OF_DAY, 0); 
	    dateEnd.set(Calendar.MINUTE, 0); 
	    dateEnd.set(Calendar.SECOND, 0); 
	    dateEnd.set(Calendar.MILLISECOND, 0); 
	    
	    // One day later, date is January 1 of the start year, while dateEnd stays at the last day
	    // of the year before the end year. For the same year the loop therefore never runs, and
	    // for the next year it runs exactly once.
	    date.add(Calendar.DAY_OF_YEAR, 1);
	    
	       long count = 0;
	       
	    while (date.before(dateEnd)) {
	        date.add(Calendar.YEAR, 1);
	        count++;
	    }
	       
	    return count;
	}

	/**
	 * Offers "now" or a later day and time, and is rebuilt on every call instead of reusing
	 * convertView. "Now" is shown by default with the wheels invisible and leaves optionValue
	 * empty. "Later" fades the wheels in and stores their value as UTC text, and a stored value
	 * switches the row to "Later" when it is rebuilt.
	 */
	private View dateOrNowControl(int position, View convertView) {
		VHService.log("dateValue=" + mOption.optionValue);
		
		View root = mLayoutInflater.inflate(R.layout.product_option_control_datenow, null);
		
		final LinearLayout datePickerLayout = (LinearLayout) root.findViewById(R.id.layout_datepicker);
		// The wheels start fully transparent and are only revealed by animating alpha when "Later"
		// is chosen.
		datePickerLayout.setAlpha(0);
		
		final Button btnNow = (Button) root.findViewById(R.id.btn_now);
		final Button btnLater = (Button) root.findViewById(R.id.btn_later);
		
		btnNow.setText(VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_WHEN_READY"));
		btnLater.setText(VHLanguageService.getInstance().stringForKey("BOOKING_DELIVERY_TOMORROW"));
		
		btnNow.setSelected(true);
		
		btnNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (!btnNow.isSelected()) {
					btnNow.setSelected(true);
					btnLater.setSelected(false);
					
					// An empty value stands for "now". On the next rebuild it fails to parse
					// below, so the row comes back with "now" selected.
					mOption.optionValue = "";
					
					 ObjectAnimator revealAnimation = ObjectAnimator.ofFloat(datePickerLayout, "alpha", 1.0f, 0.0f);
					 revealAnimation.setDuration(750).start();
				}
			}
		});
		
        WheelView hours = (WheelView) datePickerLayout.findViewById(R.id.hour);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mContext, 1, 12);
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        
        WheelView mins = (WheelView) datePickerLayout.findViewById(R.id.mins);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(mContext, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);
        
        WheelView ampm = (WheelView) datePickerLayout.findViewById(R.id.ampm);
        ArrayWheelAdapter<String> ampmAdapter =
            new ArrayWheelAdapter<String>(mContext, new String[] {"AM", "PM"});
        ampmAdapter.setItemResource(R.layout.wheel_text_item);
        ampmAdapter.setItemTextResource(R.id.text);
        ampm.setViewAdapter(ampmAdapter);
        
        // set stored or current time
		Calendar calendar = getDateTime();
		// Uses getDateTime, so the wheels start from the stored value or a fresh calendar. The
		// hour wheel uses the same one-hour shift as timeControl, with AM/PM read before it.
		int amPm = calendar.get(Calendar.AM_PM);
		calendar.add(Calendar.HOUR, -1);								
		hours.setCurrentItem(calendar.get(Calendar.HOUR));
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));
        ampm.setCurrentItem(amPm);
        
        // Here the hour wheel also wraps, unlike in timeControl and dateTimeControl.
        hours.setCyclic(true);        
        
        WheelView day = (WheelView) datePickerLayout.findViewById(R.id.day);
        Calendar todayCalendar = VHDateService.getCalendar();
		int todayDayOfMonth = todayCalendar.get(Calendar.DAY_OF_MONTH);
		
        day.setViewAdapter(new DayArrayAdapter(mContext, todayCalendar));
		// Counted to the stored or current time itself: shifted back one hour, a time just after
		// midnight would count from the previous day.
		long daysBetweenCount = daysBetween(todayCalendar, getDateTime());
		day.setCurrentItem((int) daysBetweenCount);
		
		VHService.log("DAYS BETWEEN COUNT = " + daysBetweenCount);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            @Override
			public void onScrollingStarted(WheelView wheel) {
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel) {
            	// The invisible wheels still scroll while "now" is chosen; they keep its value.
            	if (!btnLater.isSelected()) {
            		return;
            	}
            	int n_day = day.getCurrentItem();
                int n_hours = hours.getCurrentItem();
                int n_mins = mins.getCurrentItem();
                int n_ampm = ampm.getCurrentItem();
                
                Calendar selectedTime = VHDateService.getCalendar();
                selectedTime.set(Calendar.DAY_OF_MONTH, n_day+todayDayOfMonth);
                selectedTime.set(Calendar.HOUR, n_hours+1);
                selectedTime.set(Calendar.MINUTE, n_mins);
                
				if (n_ampm == 0) {
					selectedTime.set(Calendar.AM_PM, Calendar.AM);
					
					if ((n_hours+1) == 12) {
						selectedTime.set(Calendar.HOUR, 0);
					}						
				}
				else {
					selectedTime.set(Calendar.AM_PM, Calendar.PM);
					
					if ((n_hours+1) == 12) {
						selectedTime.set(Calendar.HOUR, 0);
					}						
				}
									
	            String strdate = null; 
				
				VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
				if (selectedTime != null) {
					VHService.log("before="+sdf.format(selectedTime.getTime()));
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					VHService.log("after="+sdf.format(selectedTime.getTime()));
					strdate = sdf.format(selectedTime.getTime());
				}
				
				// Concatenating with "" turns the formatted text into the stored string; strdate
				// is always set here, because selectedTime is never null.
				mOption.optionValue = strdate + "";
				
				VHService.log("DATE SAVED (dateOrNow): " +  mOption.optionValue);
            }
        };		
        
        day.addScrollingListener(scrollListener);
        hours.addScrollingListener(scrollListener);
        mins.addScrollingListener(scrollListener);
        ampm.addScrollingListener(scrollListener);
        
        // Selecting "Later" fades the wheels in and stores whatever they show at once, so choosing
        // "Later" without scrolling still records a value.
        btnLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (!btnLater.isSelected()) {
					btnLater.setSelected(true);
					btnNow.setSelected(false);
					
					 // No duration is set, so this fade-in uses ObjectAnimator's default length,
					 // while the fade-out for "now" runs 750 ms.
					 ObjectAnimator revealAnimation = ObjectAnimator.ofFloat(datePickerLayout, "alpha", 0.0f, 1.0f);
					 revealAnimation.start();
					 
						int n_day = day.getCurrentItem();
						int n_hours = hours.getCurrentItem();
		                int n_mins = mins.getCurrentItem();
		                int n_ampm = ampm.getCurrentItem();
		                
		                Calendar selectedTime = VHDateService.getCalendar();
		                selectedTime.set(Calendar.DAY_OF_MONTH, n_day+todayDayOfMonth);
		                selectedTime.set(Calendar.HOUR, n_hours+1);
		                selectedTime.set(Calendar.MINUTE, n_mins);
		                
						if (n_ampm == 0) {
							selectedTime.set(Calendar.AM_PM, Calendar.AM);
							
							if ((n_hours+1) == 12) {
								selectedTime.set(Calendar.HOUR, 0);
							}						
						}
						else {
							selectedTime.set(Calendar.AM_PM, Calendar.PM);
							
							if ((n_hours+1) == 12) {
								selectedTime.set(Calendar.HOUR, 0);
							}						
						}
						
		                String strdate = null;
						VHDateFormat sdf = new VHDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", VHLanguageService.getDefaultLocale());
						if (selectedTime != null) {
							VHService.log("before="+sdf.format(selectedTime.getTime()));
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							VHService.log("after="+sdf.format(selectedTime.getTime()));
							strdate = sdf.format(selectedTime.getTime());
						}
						
						VHService.log("DATE SAVED (dateOrNow): " +  strdate);
						mOption.optionValue = strdate;
				}
			}
		});
        
		// Restores a stored value: the hour, minute and AM/PM wheels are set from it, and the row
		// switches to "Later". A null value skips this block, and the row stays on "now".
		String dateValue = mOption.optionValue;
		try {
			if (dateValue != null) {
				VHService.log("dateValue2=" + mOption.optionValue);
				
				// This format has no zone set, so it parses in the device zone, and getHours below
				// returns the same clock digits that were stored. An empty or malformed value
				// throws ParseException and is caught at the end.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		        Date d = sdf.parse(mOption.optionValue);
		        Calendar cal = Calendar.getInstance();
		        // The stored clock digits are put onto today's date in a UTC calendar, so they are
		        // read as a UTC time.
		        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		        cal.set(Calendar.HOUR_OF_DAY, d.getHours());
		        cal.set(Calendar.MINUTE, d.getMinutes());
		        cal.set(Calendar.SECOND, d.getSeconds());
		        int yourGMTHour = cal.get(Calendar.HOUR);
		        int yourGMTMinute = cal.get(Calendar.MINUTE);
		        int yourGMTSecond = cal.get(Calendar.SECOND);
		        System.out.printf("Server time  : %02d:%02d:%02d\n", yourGMTHour, yourGMTMinute, yourGMTSecond);
		        
		        VHService.log("timeZoneString=" + VHService.getInstance().hotelDefinition.timeZoneString);
		        
		        // convert the stored time into the hotel's time zone
				Calendar currCal = new GregorianCalendar(TimeZone.getTimeZone(VHService.getInstance().hotelDefinition.timeZoneString));
		        // The same instant is then read in the hotel's zone. For example, a stored 14:30
		        // with a hotel zone two hours ahead of UTC gives 4:30 PM.
		        currCal.setTimeInMillis(cal.getTimeInMillis());
		        int hotelHour = currCal.get(Calendar.HOUR);
		        int hotelMinute = currCal.get(Calendar.MINUTE);
		        int hotelSecond = currCal.get(Calendar.SECOND);
		        
		        VHService.log("hotelHour=" + hotelHour);
		        
		        int AM_PM = 0;
		        
		        if( currCal.get(Calendar.AM_PM) == Calendar.PM ) {
		            AM_PM = 1;
		        }		       
		        
		        // Maps the hotel time back to wheel indexes, where index i shows i+1. For example,
		        // 4:30 PM gives HOUR 4, so hours index 3 ("4") and ampm 1. HOUR 0 in the PM half
		        // (noon) maps to index 11 ("12").
		        if (AM_PM == 1) {		        	
		        	if (hotelHour == 0) {
		        		hours.setCurrentItem(11);
		        	} else {
		        		hours.setCurrentItem(hotelHour-1);
		        	}
		        	
		        	ampm.setCurrentItem(1);
		        } else {
		        	hours.setCurrentItem(hotelHour-1);		        	
		        	ampm.setCurrentItem(0);
		        }
		        
		        mins.setCurrentItem(hotelMinute);
		        
				// A successfully parsed value means a later time was chosen, so the row switches
				// to "Later" and the wheels fade in.
				if (!btnLater.isSelected()) {
					btnLater.setSelected(true);
					btnNow.setSelected(false);
					
					 ObjectAnimator.ofFloat(datePickerLayout, "alpha", 0.0f, 1.0f).start();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return root;
	}
	
	/**
	 * Builds a wheel of whole numbers from minValue to maxValue once, keeping stepperValue equal
	 * to the selected number through both the scroll-end and the change listeners.
	 */
	private View stepperControl(int position, View convertView) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.product_option_control_stepper, null);
			
			final LinearLayout numberPickerLayout = (LinearLayout) convertView.findViewById(R.id.layout_numberpicker);
			final WheelView numberPicker = (WheelView) numberPickerLayout.findViewById(R.id.number_picker);
			
			// Wheel index 0 is minValue, so an index and its value always differ by minValue.
			NumericWheelAdapter numberAdapter = new NumericWheelAdapter(mContext, mOption.minValue, mOption.maxValue);
			numberAdapter.setItemResource(R.layout.wheel_text_item);
			numberAdapter.setItemTextResource(R.id.text);
			numberPicker.setViewAdapter(numberAdapter);
			
			OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
	            @Override
				public void onScrollingStarted(WheelView wheel) {
	            }
	            
	            @Override
	            public void onScrollingFinished(WheelView wheel) {
	            	// For example, with minValue 1, index 3 stores 4.
	            	mOption.stepperValue = numberPicker.getCurrentItem() + mOption.minValue;

	            	VHService.log("stepper " + mOption.getName() + " " + mOption.stepperValue);
	            }
	        };
	        
	        numberPicker.addScrollingListener(scrollListener);
			
	        // Also updates stepperValue on every step while scrolling, so the value stays current
	        // even before the scroll ends.
	        numberPicker.addChangingListener(new OnWheelChangedListener() {
	             @Override
	             public void onChanged(WheelView wheel, int oldValue, int newValue) {
	            	 mOption.stepperValue = mOption.minValue + newValue;
	            	 
	             	VHService.log("stepper " + mOption.getName() + " " + mOption.stepperValue);
	            }
	        });	          		
			
	        // Select the stored value after a 500ms delay
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
			     @Override
			     public void run() {
			    	 if (numberPicker != null) {
				    	 // Converts the stored value back to an index, then reads back the index
				    	 // the wheel actually shows, so stepperValue matches the visible item
				    	 // after the restore.
				    	 numberPicker.setCurrentItem(mOption.stepperValue - mOption.minValue, true);
				    	 mOption.stepperValue = numberPicker.getCurrentItem() + mOption.minValue;			    		 
			    	 }
			     }
			}, 500 );						
		}
		
		return convertView;
	}
	
	/**
	 * Returns a fresh single-line EditText on every call, ignoring convertView. The text survives
	 * a rebuild only because each edit is written to optionValue, which seeds the next field.
	 */
	private View singleLineTextControl(int position, View convertView) {
		final EditText txtInput = new EditText(mContext);
		
		txtInput.setSingleLine(true);
		txtInput.setBackgroundResource(R.drawable.edit_text_selector);
		txtInput.setTextColor(0xff000000);
		txtInput.setTypeface(VHFontManager.aileronLight);
		
		// A null value leaves the field empty instead of calling setText with null.
		if (mOption.optionValue != null) {
			txtInput.setText(mOption.optionValue);
		}

		if (mOption.isRequired) {
			txtInput.setCompoundDrawablesWithIntrinsicBounds(null, null, iconMandatory, null);
		}				
			
		txtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtInput.getWindowToken(), 0);
				}					
			}
		});			

		txtInput.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same reporting rule as the multi-line field: only a required option calls the
				// listener, with true for non-empty text.
				if (mOption.isRequired) {
					if (s.length() > 0) {
						mandatoryFieldsListener.valueChanged(null, true);
					} else {
						mandatoryFieldsListener.valueChanged(null, false);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mOption.optionValue = txtInput.getText().toString();					
			}
		});
		
		return txtInput;		
	}
	
	/**
	 * Builds a new form on every call, with one label and one single-line field per option item,
	 * each field bound to its own item's optionValue. Required items show the mandatory icon.
	 */
	private View formControl(int position, View convertView) {
		View root = mLayoutInflater.inflate(R.layout.product_option_control_form, null);
		LinearLayout l = (LinearLayout) root.findViewById(R.id.content);
		
		LinearLayout.LayoutParams paramsResults = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
		LinearLayout.LayoutParams paramsResults2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);			

		// Margins are in pixels: 15 on each side, plus 30 below each field to separate one label
		// and field pair from the next.
		paramsResults.setMargins(15,0,15,0);
		paramsResults2.setMargins(15,0,15,30);
		
		int gravAlignment = VHLanguageService.getInstance().getGravityAlignment();
		
		// Each pass adds a label and then its field, so the form shows the items in list order.
		for (VHCatalogueOptionItem optionItem : mOption.optionItems) {
	        TextView tv = new TextView(mContext);
	        tv.setTypeface(VHFontManager.aileronLight);
	        tv.setTextSize(16);	           
	        tv.setText(optionItem.getName());
	        tv.setTextColor(0xFF444444);
	        tv.setGravity(gravAlignment);
	        
	        l.addView(tv, paramsResults);

	        EditText txtInput = new EditText(mContext);
			txtInput.setSingleLine(true);
			txtInput.setTypeface(VHFontManager.aileronRegular);
			txtInput.setTextSize(16);
			txtInput.setBackgroundResource(R.drawable.edit_text_selector);
			txtInput.setTextColor(0xff000000);
			
			l.addView(txtInput, paramsResults2);
			
			if (optionItem.optionValue != null) {
				txtInput.setText(optionItem.optionValue);
			}
			
			if (optionItem.isRequired) {
				txtInput.setCompoundDrawablesWithIntrinsicBounds(null, null, iconMandatory, null);
			}			
			
			txtInput.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// onTextChanged runs before afterTextChanged, so isNextEnabled here still sees
					// this item's previous value. The call in afterTextChanged then reports again
					// with the updated value.
					if (mOption.isRequired) {
						
				        for (int iter = 0; iter < mOption.optionItems.size(); iter++) {
							VHCatalogueOptionItem optionItem = mOption.optionItems.get(iter);
							if (optionItem.isRequired && mOption.isRequired) {
								if (s.length() > 0) {
									mandatoryFieldsListener.valueChanged(null, OptionItemAdapter.isNextEnabled(mOption));
								} else {
									mandatoryFieldsListener.valueChanged(null, OptionItemAdapter.isNextEnabled(mOption));
								}	            					
							}
						}
					}					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Stores the field's text on its own item first, so the following
					// isNextEnabled check sees the new value.
					optionItem.optionValue = txtInput.getText().toString();
					
					if (mOption.isRequired) {
						
				        for (int iter = 0; iter < mOption.optionItems.size(); iter++) {
							VHCatalogueOptionItem optionItem = mOption.optionItems.get(iter);
							if (optionItem.isRequired && mOption.isRequired) {
	            				mandatoryFieldsListener.valueChanged(null, OptionItemAdapter.isNextEnabled(mOption));
							}
						}
					}
				}
			});				
		}
		
		return root;
	}
	
	/**
	 * Dispatches on the option's selection type. Every row of this adapter uses the same control
	 * type, and the position only matters for the choice buttons.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VHSelectionType optionType = mOption.optionType;
		
		switch (optionType) {
			case VHSelectionTypeSingle:
			case VHSelectionTypeMultiple:
			      convertView = multipleChoiceControl(position, convertView);
			      break;
			case VHSelectionTypeTextInput:
				convertView = textInputControl(position, convertView);
				break;
			case VHSelectionTypeTextInputSingleLine:
				convertView = singleLineTextControl(position, convertView);
				break;
			case VHSelectionTypeTextInputForm:
				convertView = formControl(position, convertView);
				break;
			case VHSelectionTypeTextReadOnly:
				convertView = readOnlyControl(position, convertView);
				break;
			case VHSelectionTypeDate:
				convertView = dateControl(position, convertView);
				break;
			case VHSelectionTypeTime:
				convertView = timeControl(position, convertView);
				break;
			case VHSelectionTypeDateTime:
				convertView = dateTimeControl(position, convertView);
				break;
			case VHSelectionTypeDateTimeOrNow:
				convertView =dateOrNowControl(position, convertView);
				break;
			case VHSelectionTypeNumericStepper:
				convertView = stepperControl(position, convertView);
				break;
			// Any type without a control of its own, such as VHSelectionTypeTextReadOnly above,
			// falls back to the read-only description row.
			default:
				convertView = readOnlyControl(position, convertView);
				break;
		}

		return convertView;
	}
}
