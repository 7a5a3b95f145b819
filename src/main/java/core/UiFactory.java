/*
 * Builds the app's views in code: columns, rows and cards, text in a few sizes, buttons whose
 * enabled and disabled states look different, inputs, a scrolling area and the icon buttons with
 * their placeholder art. Colours follow the screens: background 0xfff5f7f4, text 0xff183d32.
 */
package core;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixtaro.run.R;

/**
 * Every view is made for the one activity given here. Every size in dp goes through dp(), so
 * margins and paddings scale with the screen's density.
 */
public final class UiFactory {
    public final Activity activity;

    public UiFactory(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dp value is multiplied by the display density and rounded to the nearest pixel. For
     * example, 16 dp at density 2.75 gives 44 px, and 10 dp at 1.5 gives 15 px.
     */
    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically, so icons, text and buttons of different heights line up
        // along the row.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** A rounded white panel on the light page background. */
    public LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(roundRect(0xffffffff, 16));
        layout.setPadding(dp(16), dp(14), dp(16), dp(14));
        return layout;
    }

    public void add(LinearLayout parent, View child) {
        // The child spans the parent's width and wraps its content's height. The 8 dp bottom
        // margin spaces stacked children evenly.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        parent.addView(child, params);
    }

    public void addWeighted(LinearLayout parent, View child) {
        // Zero width with weight 1 makes the row split its leftover width among weighted children
        // by weight, so two children added this way take half each.
        parent.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public void space(LinearLayout parent, int heightDp) {
        // A blank view 1 px wide and heightDp tall acts only as a vertical gap.
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    public TextView label(String text, int sp, int colour) {
        // A label is body text made bold, so the size and colour handling stays in one place.
        TextView view = bodyText(text, sp, colour);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public TextView bodyText(String text, int sp, int colour) {
        TextView view = new TextView(activity);
        view.setText(text);
        // setTextSize with one argument works in scaled pixels, so the text follows the user's
        // font-size setting.
        view.setTextSize(sp);
        view.setTextColor(colour);
        return view;
    }

    public TextView caption(String text) {
        return bodyText(text, 13, 0xff5b6f66);
    }

    public TextView heading(String text) {
        return label(text, 20, 0xff183d32);
    }

    public Button primaryButton(String text, View.OnClickListener listener) {
        return styled(text, listener, 0xff2f7d5b, 0xffffffff);
    }

    public Button secondaryButton(String text, View.OnClickListener listener) {
        return styled(text, listener, 0xffdde8e1, 0xff183d32);
    }

    public Button textButton(String text, View.OnClickListener listener) {
        return styled(text, listener, 0x00000000, 0xff2f7d5b);
    }

    public Button button(String text, View.OnClickListener listener) {
        // button is the same as primaryButton.
        return primaryButton(text, listener);
    }

    /** A button with the named placeholder icon and its word: back 返回, search 搜索, clock 记录. */
    public Button iconButton(String name, View.OnClickListener listener) {
        // Any name other than "back" or "search", null included, gets the clock icon and the word
        // 记录.
        int icon = "back".equals(name) ? R.drawable.back : "search".equals(name) ? R.drawable.search : R.drawable.clock;
        String word = "back".equals(name) ? "返回" : "search".equals(name) ? "搜索" : "记录";
        Button button = textButton(word, listener);
        // The icon goes at the start side: left in left-to-right layouts, right in right-to-left
        // ones. The zeros leave the other three sides empty.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(4));
        return button;
    }

    public Drawable roundRect(int colour, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(colour);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public EditText input(String hint, int inputType) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextColor(0xff183d32);
        edit.setBackground(roundRect(0xffffffff, 10));
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        return edit;
    }

    public EditText numberField(String hint, int inputType) {
        EditText edit = input(hint, inputType);
        // This is the shared input with single-line mode added. The caller still chooses the input
        // type.
        edit.setSingleLine(true);
        return edit;
    }

    public LinearLayout scrollContent() {
        LinearLayout layout = column();
        layout.setPadding(dp(16), dp(8), dp(16), dp(16));
        return layout;
    }

    public ScrollView scroll(View content) {
        ScrollView scrollView = new ScrollView(activity);
        // Fill-viewport stretches short content to at least the scroll view's height, so a page's
        // background covers the whole screen.
        scrollView.setFillViewport(true);
        scrollView.addView(content);
        return scrollView;
    }

    /** Adds the system bars' insets to the view's own padding. */
    public void applyInsets(View view) {
        // The view's own padding is read once, before the listener exists. Each insets pass adds
        // the bars to these saved values, not to the current padding, so repeated passes don't
        // stack. For example, top 8 px with a 24 px status bar always ends as 32 px.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            target.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // This asks for a fresh insets pass so the new listener runs now, not only at the next
        // insets change.
        view.requestApplyInsets();
    }

    /**
     * The three button kinds share this method. They differ only in fill and text colour, and each
     * gets a disabled look plus a default look.
     */
    private Button styled(String text, View.OnClickListener listener, int background, int textColour) {
        Button button = new Button(activity);
        button.setText(text);
        // Turning off all-caps keeps the text exactly as given, instead of the theme upper-casing
        // it.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so the disabled entry must come
        // before the empty catch-all set. Disabled buttons turn grey 0xffc9d1cd, but a transparent
        // text button (background 0) stays transparent.
        states.addState(new int[]{-android.R.attr.state_enabled}, roundRect(background == 0 ? 0 : 0xffc9d1cd, 12));
        states.addState(new int[0], roundRect(background, 12));
        button.setBackground(states);
        // The text colours follow the same order: grey 0xff8d9a94 when disabled, and the empty set
        // matches every other state.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xff8d9a94, textColour}));
        return button;
    }
}
