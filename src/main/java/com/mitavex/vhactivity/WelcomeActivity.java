package com.mitavex.vhactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitavex.vhmodel.VHLanguage;
import com.mitavex.vhmodel.VHPage;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

/**
 * Welcomes the guest with the current language's welcome message and the terms page, if the site
 * has one. Continue initialises the session on the service, which makes the user Initialised, and
 * then opens the Menu. A failure leaves the screen as it is, so Continue can be tried again.
 */
public class WelcomeActivity extends VHActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        actionBarHelper.hide();
        VHService.getInstance().sendScreen("Welcome");

        VHLanguage language = VHLanguageService.getInstance().getCurrentLanguage();
        ((TextView) findViewById(R.id.welcomeMessage)).setText(language == null ? "" : language.welcomeMessage);

        VHPage termsPage = VHService.getInstance().getPageWithKey(VHService.KEY_TERMS_PAGE);
        if (termsPage != null) {
            ((TextView) findViewById(R.id.termsText)).setText(termsPage.pageDescription);
        }

        Button continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setText(VHLanguageService.getInstance().stringForKey("NEXT"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransLoading("");
                VHService.getInstance().sendInitialize(new Block() {
                    @Override
                    public void successBlock(Object object) {
                        hideLoading();
                        VHIntentService.loadMenuActivity(WelcomeActivity.this);
                    }

                    @Override
                    public void failureBlock(Object object) {
                        hideLoading();
                        networkError();
                    }
                });
            }
        });
    }
}
