// Stand-in for the onboarding library's intro activity: shows the added slides one at a time with
// Skip/Back, Next and Done buttons and an optional "3 / 7" indicator, and asks for permissions on leaving a slide.
package com.github.appintro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Slides change only through the buttons; the library's pager also lets the user swipe between
 * them.
 */
public abstract class AppIntro2 extends AppCompatActivity {
    // A fixed framework id, so fragments restored after recreation find their container again.
    private static final int CONTAINER_ID = android.R.id.tabcontent;
    private static final String KEY_CURRENT = "appintro_current";

    private final List<Fragment> slides = new ArrayList<>();
    // Slide number (from 1) -> permissions asked for when the user presses Next on it.
    private final Map<Integer, String[]> permissions = new HashMap<>();
    private final Map<Integer, Boolean> permissionsRequired = new HashMap<>();
    private boolean indicatorEnabled;
    private boolean wizardMode;
    private AppIntroPageTransformerType transformer;
    private int current;
    private Button skipButton;
    private Button nextButton;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_CURRENT);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        skipButton = new Button(this);
        skipButton.setOnClickListener(v -> {
            if (wizardMode && current > 0) showSlide(current - 1);
            else onSkipPressed(currentFragment());
        });
        indicator = new TextView(this);
        indicator.setGravity(android.view.Gravity.CENTER);
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> onNext());
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        bar.addView(nextButton);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    // Subclasses add their slides after super.onCreate, so the first one is shown here.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) showSlide(Math.min(current, slides.size() - 1));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT, current);
    }

    public void setIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }

    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
    }

    // Kept only; slides change without animation.
    public void setTransformer(AppIntroPageTransformerType transformer) {
        this.transformer = transformer;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void askForPermissions(String[] perms, int slideNumber, boolean required) {
        permissions.put(slideNumber, perms);
        permissionsRequired.put(slideNumber, required);
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    private Fragment currentFragment() {
        return slides.isEmpty() ? null : slides.get(current);
    }

    private void onNext() {
        String[] perms = permissions.get(current + 1);
        if (perms != null && !granted(perms)) {
            ActivityCompat.requestPermissions(this, perms, 1);
            // Not required: the user goes on whatever the answer; required: Next again once granted.
            if (permissionsRequired.get(current + 1)) return;
        }
        if (current == slides.size() - 1) onDonePressed(currentFragment());
        else showSlide(current + 1);
    }

    private boolean granted(String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(index)).commitNow();
        boolean last = index == slides.size() - 1;
        skipButton.setText(wizardMode && index > 0 ? "BACK" : "SKIP");
        nextButton.setText(last ? "DONE" : "NEXT");
        // Text such as "2 / 5" stands in for the library's default dot indicator.
        indicator.setText((index + 1) + " / " + slides.size());
        indicator.setVisibility(indicatorEnabled ? View.VISIBLE : View.INVISIBLE);
    }
}
