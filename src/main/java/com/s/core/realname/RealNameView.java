/*
 * Builds a 340×240 dp real-name verification form entirely in code: a title, two tips, a name
 * field, an ID-number field and a submit button. The form is hosted in a non-cancelable
 * AlertDialog. The constructor builds the views, show() creates the dialog on first use and
 * reshows it later, and dismiss() hides it. On submit, the inputs are checked locally and then
 * sent as uid, name and idcard to "idcardadd". On success, the returned status goes to the
 * listener and the dialog closes. Back-key events are consumed, so the dialog can only be closed
 * from code.
 */
package com.s.core.realname;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s.core.util.AppConfig;
import com.s.core.util.Log;
import com.s.core.util.LoadingDialog;
import com.s.core.model.ApiResponse;
import com.s.core.res.Strings;
import com.s.core.http.HttpClient;
import com.s.core.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RealNameView extends FrameLayout {

    /**
     * Must be an Activity: show() casts it to set the theme, and the dialogs and toasts use it.
     */
    Context context;
    String userId;
    RealNameListener listener;
    EditText nameEdit, idNumberEdit;
    Button submitButton;
    Dialog dialog;

    /**
     * initViews runs here, so nameEdit, idNumberEdit and submitButton exist before any click can
     * arrive.
     */
    public RealNameView(Context context, String uid, RealNameListener listener) {
        super(context);
        this.context = context;
        this.userId = uid;
        this.listener = listener;
        this.initViews();
    }

    public void show() {
        // The dialog is built only once; later calls reshow the same dialog, so text already typed
        // is kept.
        if (dialog == null) {
            ((Activity) context).setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog = new AlertDialog.Builder(this.context).create();
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
            // Content is set after show() so it replaces the layout AlertDialog installs while
            // being shown; the size matches the root layout built in initViews.
            dialog.setContentView(this, new ViewGroup.LayoutParams(dpToPx(340), dpToPx(240)));

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            dialog.getWindow().setAttributes(lp);
            // Clearing this flag lets the EditTexts raise the soft keyboard inside the dialog, and
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open when the dialog appears.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            dialog.show();
        }
    }

    public void dismiss() {
        // Does nothing if show() was never called or the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @SuppressLint("InlinedApi")
    private void initViews() {
        int color;
        // A theme color of 0 counts as unset and falls back to rgb(253, 56, 112); the chosen color
        // tints the title and the button.
        if (AppConfig.getInstance().getThemeColor() != 0) {
            color = AppConfig.getInstance().getThemeColor();
        } else {
            color = Color.rgb(253, 56, 112);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(340), dpToPx(240));
        layoutParams.gravity = Gravity.CENTER;
        LinearLayout rootLayout = new LinearLayout(this.context);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        applyRoundedBackground(rootLayout, Color.WHITE, 10);

        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40));
        tvLayoutParams.bottomMargin = dpToPx(5);
        tvLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView textView = new TextView(this.context);
        textView.setLayoutParams(tvLayoutParams);
        textView.setGravity(Gravity.BOTTOM);
        textView.setTextSize(20);
        textView.setTextColor(color);
        textView.setText(Strings.getInstance().get("real_name_certificate"));
        rootLayout.addView(textView);

        int grayColor = Color.rgb(185, 185, 185);
        RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        TextView tipTextView1 = new TextView(this.context);
        tipTextView1.setLayoutParams(tipLayoutParams);
        tipTextView1.setGravity(Gravity.CENTER);
        tipTextView1.setTextSize(12);
        tipTextView1.setTextColor(grayColor);
        tipTextView1.setText(Strings.getInstance().get("certification_tip1"));
        rootLayout.addView(tipTextView1);

        TextView tipTextView2 = new TextView(this.context);
        tipTextView2.setLayoutParams(tipLayoutParams);
        tipTextView2.setGravity(Gravity.CENTER);
        tipTextView2.setTextSize(12);
        tipTextView2.setTextColor(grayColor);
        tipTextView2.setText(Strings.getInstance().get("certification_tip2"));
        rootLayout.addView(tipTextView2);


        LinearLayout.LayoutParams contLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contLayoutParams.leftMargin = dpToPx(35);
        contLayoutParams.rightMargin = dpToPx(35);
        LinearLayout contentLayout = new LinearLayout(this.context);
        contentLayout.setLayoutParams(contLayoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout);

        int inputBackgroundColor = Color.rgb(242, 242, 242);
        // Shared by both fields and the button, so each is 38 dp high with a 10 dp top margin.
        LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(38));
        etLayoutParams.topMargin = dpToPx(10);
        nameEdit = new EditText(this.context);
        nameEdit.setLayoutParams(etLayoutParams);
        nameEdit.setHint(Strings.getInstance().get("real_name"));
        nameEdit.setHintTextColor(grayColor);
        nameEdit.setSingleLine();
        nameEdit.setTextSize(16);
        nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Padding values are raw pixels, not dp.
        nameEdit.setPadding(20, 10, 10, 10);
        applyRoundedBackground(nameEdit, inputBackgroundColor, 5);
        contentLayout.addView(nameEdit);

        idNumberEdit = new EditText(this.context);
        idNumberEdit.setLayoutParams(etLayoutParams);
        idNumberEdit.setHint(Strings.getInstance().get("id_number"));
        idNumberEdit.setHintTextColor(grayColor);
        idNumberEdit.setSingleLine();
        idNumberEdit.setTextSize(16);
        idNumberEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        idNumberEdit.setPadding(20, 10, 10, 10);
        // Only digits and an uppercase X can be typed, and the filter caps input at 18 characters;
        // the length and content rules are checked in isValidIdNumber on submit.
        idNumberEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789X"));
        idNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        applyRoundedBackground(idNumberEdit, inputBackgroundColor, 5);
        contentLayout.addView(idNumberEdit);

        submitButton = new Button(this.context);
        submitButton.setLayoutParams(etLayoutParams);
        submitButton.setBackgroundColor(color);
        submitButton.setText(Strings.getInstance().get("certificate_now"));
        submitButton.setTextSize(16);
        submitButton.setTextColor(Color.WHITE);
        applyRoundedBackground(submitButton, color, 10);
        submitButton.setOnClickListener(submitClickListener);
        contentLayout.addView(submitButton);

        addView(rootLayout);
    }

    /**
     * The radius goes straight to setCornerRadius, so it is in pixels; 10 means 10 px on every
     * density.
     */
    private void applyRoundedBackground(View v, int backgroundColor, int radius) {
        GradientDrawable gdDrawable = new GradientDrawable();
        gdDrawable.setColor(backgroundColor);
        gdDrawable.setCornerRadius(radius);
        v.setBackground(gdDrawable);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews attaches it to the button.
     */
    View.OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final String name = nameEdit.getText().toString();
            final String idNumber = idNumberEdit.getText().toString();

            Log.debug("uid=" + userId);

            // Checks run in order: empty name, then empty ID, then an invalid ID. The first
            // failure shows a toast and no request is sent.
            if (name.isEmpty()) {
                Toast.makeText(context, Strings.getInstance().get("empty_real_name"), Toast.LENGTH_SHORT).show();
            } else if (idNumber.isEmpty()) {
                Toast.makeText(context, Strings.getInstance().get("empty_id_number"), Toast.LENGTH_SHORT).show();
            } else if (!isValidIdNumber(idNumber)) {
                Toast.makeText(context, Strings.getInstance().get("invalid_id_number"), Toast.LENGTH_SHORT).show();
            } else {
                final LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.setMessage(Strings.getInstance().get("loading"));

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", userId);
                params.put("name", name);
                params.put("idcard", idNumber);

                HttpClient.request(context, 2, "idcardadd", params, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The loading dialog is dismissed in both callbacks, before the result is
                        // handled.
                        loadingDialog.dismiss();
                        ApiResponse apiResponse = new ApiResponse(response);
                        if (apiResponse.success) {
                            // If the reply data has no real_name_status, "1" is reported.
                            String status = apiResponse.data.optString("real_name_status", "1");
                            // The listener from the constructor must be non-null here; it is told
                            // the result before the dialog is dismissed.
                            listener.onResult(status);
                            dismiss();
                        } else {
                            Toast.makeText(context, apiResponse.errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        loadingDialog.dismiss();
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Accepts only 15 or 18 characters; 15-character input passes on length alone. For 18
     * characters, the first 17 must be digits, the month at positions 10–11 must not exceed 12 and
     * the day at 12–13 must not exceed 31. For example, 123456199012311234 gives month 12 and day
     * 31 and passes, while 123456199013011234 gives month 13 and fails.
     */
    private boolean isValidIdNumber(String cardNo) {
        if (15 != cardNo.length() && 18 != cardNo.length()) {
            return false;
        }
        //18位才做验证
        if (18 == cardNo.length()) {
            // 数字 前17位
            String first17 = cardNo.substring(0, 17);
            // Checking the first 17 characters as digits also ensures the parseInt calls below
            // receive digits only.
            if (!isNumeric(first17)) {
                return false;
            }
            //月
            String digits = cardNo.substring(10, 12);
            // A leading 0 is dropped before parsing, so "05" becomes 5; "12" is parsed whole.
            String firstDigit = digits.substring(0, 1);
            int value;
            if (Integer.parseInt(firstDigit) == 0) {
                value = Integer.parseInt(digits.substring(1, 2));
            } else {
                value = Integer.parseInt(digits);
            }
            if (value > 12) {
                return false;
            }
            //日
            digits = cardNo.substring(12, 14);
            firstDigit = digits.substring(0, 1);
            if (Integer.parseInt(firstDigit) == 0) {
                value = Integer.parseInt(digits.substring(1, 2));
            } else {
                value = Integer.parseInt(digits);
            }
            if (value > 31) {
                return false;
            }
        }
        // The 18th character is not examined here; the key listener limits it to a digit or X.
        return true;
    }

    /**
     * matches() requires the whole string to be digits; the pattern also matches an empty string,
     * which returns true.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Uses the system display metrics and truncates the result, so 340 dp at density 2.75 gives
     * 935 px.
     */
    public static int dpToPx(float dp) {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                Resources.getSystem().getDisplayMetrics()
        );
        return (int) px;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back-key events, both down and up, are reported as handled and stop here; every other
        // key takes the normal dispatch path.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }
}
