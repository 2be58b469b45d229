// Stand-in for the onboarding library's slide: title, image and description on a coloured or drawable background.
package com.github.appintro;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {
    public static AppIntroFragment createInstance(CharSequence title, CharSequence description,
            int imageDrawable, int backgroundColorRes, int titleColorRes, int descriptionColorRes,
            int titleTypefaceFontRes, int descriptionTypefaceFontRes, int backgroundDrawable) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("image", imageDrawable);
        args.putInt("bgColor", backgroundColorRes);
        args.putInt("titleColor", titleColorRes);
        args.putInt("descColor", descriptionColorRes);
        args.putInt("titleFont", titleTypefaceFontRes);
        args.putInt("descFont", descriptionTypefaceFontRes);
        args.putInt("bgDrawable", backgroundDrawable);
        AppIntroFragment f = new AppIntroFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        Bundle a = requireArguments();
        // Unlike the AppIntro library, whose slide inflates its own XML layout, this stub builds
        // the slide in code as a centred vertical LinearLayout of title, optional image and
        // description, so its sizes, padding and image placement are the stub's own.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * ctx.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (a.getInt("bgDrawable") != 0) {
            root.setBackgroundResource(a.getInt("bgDrawable"));
        } else if (a.getInt("bgColor") != 0) {
            root.setBackgroundColor(ContextCompat.getColor(ctx, a.getInt("bgColor")));
        }

        root.addView(text(ctx, a.getCharSequence("title"), 28, a.getInt("titleColor"), a.getInt("titleFont")));
        if (a.getInt("image") != 0) {
            ImageView image = new ImageView(ctx);
            image.setImageResource(a.getInt("image"));
            image.setAdjustViewBounds(true);
            root.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
        }
        root.addView(text(ctx, a.getCharSequence("description"), 16, a.getInt("descColor"), a.getInt("descFont")));
        return root;
    }

    private static TextView text(Context ctx, CharSequence s, float sizeSp, int colorRes, int fontRes) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 16, 0, 16);
        if (colorRes != 0) t.setTextColor(ContextCompat.getColor(ctx, colorRes));
        if (fontRes != 0) t.setTypeface(ResourcesCompat.getFont(ctx, fontRes));
        return t;
    }
}
