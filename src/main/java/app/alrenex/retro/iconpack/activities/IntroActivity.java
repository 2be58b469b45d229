/*
 * Runs a seven-page onboarding walkthrough on the AppIntro2 base: onCreate sets up the pager, adds
 * the pages in display order and, on Android 13 and later, ties the notification permission
 * request to one of them. The two button callbacks decide where the user lands afterwards. Done
 * opens MainActivity with flags that reuse an existing instance and fades over to it, while Skip
 * only closes this screen. MainActivity starts this activity on first launch, so finishing it
 * returns the user to the screen underneath.
 */
package app.alrenex.retro.iconpack.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.alrenex.retro.iconpack.R;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

public class IntroActivity extends AppIntro2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page indicator is shown, and wizard mode puts a back button where the skip button
        // would be.
        setIndicatorEnabled(true);
        setWizardMode(true);

        // Depth-transformation
        setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);

        // Every page passes its arguments in the same order: title, description, image, background
        // colour, title colour, description colour, title font, description font, then the
        // background drawable. Only the first three change between pages, and pages two to four
        // share one image.
        addSlide(AppIntroFragment.createInstance(
                "Let's Go!",
                "Hi, I'm Lena, a pixel artist from Hamburg (Germany) and the creator of Retro Mode.\n\nLet me show you around ☺️",
                R.drawable.profile,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        addSlide(AppIntroFragment.createInstance(
                "Before we start...",
                "If you ever have questions, I'm here to help! Tap the \"Quick Help\" button or email me at\n\nlena@pixelstudio.example",
                R.drawable.questions,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        addSlide(AppIntroFragment.createInstance(
                "Icons",
                "Tap \"Apply all icons!\" to transform all app icons at once or start fresh with one of the included \"Quick Help\" guides.",
                R.drawable.questions,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        addSlide(AppIntroFragment.createInstance(
                "Wallpapers",
                "Apply my hand drawn wallpapers from within the app or download and apply them from your device's gallery.",
                R.drawable.questions,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        addSlide(AppIntroFragment.createInstance(
                "Widgets",
                "No homescreen is complete without  widgets. Retro Mode comes with a configurable clock, date and calendar widget. Long-tap an empty area on your homescreen to add them.",
                R.drawable.tap,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        // This is the sixth page, the one the permission request below is attached to, so its text
        // prepares the user for the system prompt.
        addSlide(AppIntroFragment.createInstance(
                "Monthly Updates",
                "Retro Mode is getting better each month.\nAllow notifications to never miss my icon and wallpaper updates!",
                R.drawable.notification,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        addSlide(AppIntroFragment.createInstance(
                "Enjoy the pixels!",
                "That's it! I'm glad to have you on board.\nReady to transform your phone?",
                R.drawable.finish,
                R.color.appintro_background_color,
                R.color.appintro_title_color,
                R.color.appintro_title_color,
                R.font.bold,
                R.font.bold,
                R.drawable.gradient
        ));

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. The 6 is the page number counted from one, which is the Monthly Updates page,
        // and false lets the user move on even if the permission is denied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Ask for the notification permission
            askForPermissions(
                    new String[] {
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    6,
                    false
                    );
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Open the main screen when the user clicks on "Done"
        Intent i = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP removes everything above an existing MainActivity and
        // hands it this intent instead of creating a second copy, so the back stack keeps a single
        // main screen.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // The fade replaces the default window animation for this start, so it has to follow
        // startActivity directly.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the intro, so Back from the main screen does not reopen it.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // Skip starts nothing; it relies on the screen that launched the intro still sitting below
        // it in the back stack.
        finish();
    }
}
