// Stand-in for the dialer's dialpad (com.android.dialer.dialpad.DialpadFragment; not on Maven
// Central): a working dialpad built in code, with keys 0-9 * #, a digits field, delete and dial.
package com.android.dialer.dialpad;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import me.freecall.callindia.util.DtmfTonePlayer;

/**
 * Keys append their digit and play its DTMF tone; a long press on 0 gives "+", and a long press on
 * delete clears the digits. Dial passes the digits to OnDialListener.onDialNumber. The host is told
 * when the dialpad is shown, and the close key asks the listener to close it. Views carry tags:
 * the key itself, "digits", "delete", "dial" and "close".
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    public interface OnDialListener {
        void onDialNumber(String number);

        /** Returns true when the listener closed the dialpad itself. */
        boolean onDialpadCloseRequested();
    }

    public interface DialpadHost {
        void onDialpadShown();

        void hideDialpad(boolean animate, boolean isFinish);
    }

    private static final String KEYS = "123456789*0#";

    private OnDialListener listener;
    private DialpadHost host;
    private EditText digits;
    private boolean animate;
    private boolean firstShow = true;

    /** The listener is also taken as the host when it implements DialpadHost. */
    public void setListener(OnDialListener listener) {
        this.listener = listener;
        host = listener instanceof DialpadHost ? (DialpadHost) listener : null;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean isAnimate() {
        return animate;
    }

    /** Moves the dialpad down by this fraction of its height (0 = fully in view). */
    public void setYFraction(float fraction) {
        View view = getView();
        if (view != null) {
            view.setTranslationY(fraction * view.getHeight());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LinearLayout top = new LinearLayout(context);
        digits = new EditText(context);
        digits.setTag("digits");
        digits.setInputType(InputType.TYPE_CLASS_PHONE);
        digits.setShowSoftInputOnFocus(false);
        digits.setGravity(Gravity.CENTER);
        digits.setTextSize(28);
        top.addView(digits, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(imageKey(context, android.R.drawable.ic_input_delete, "delete"));
        root.addView(top);

        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 3; col++) {
                String key = KEYS.substring(row * 3 + col, row * 3 + col + 1);
                Button button = new Button(context);
                button.setText(key);
                button.setTextSize(24);
                button.setTag(key);
                button.setOnClickListener(this);
                if (key.equals("0")) {
                    button.setOnLongClickListener(this);
                }
                line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(line);
        }

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER);
        bottom.addView(imageKey(context, android.R.drawable.arrow_down_float, "close"));
        bottom.addView(imageKey(context, android.R.drawable.sym_action_call, "dial"));
        root.addView(bottom);
        return root;
    }

    private ImageButton imageKey(Context context, int icon, String tag) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setTag(tag);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first show has no hidden change, so the host is told here.
        if (firstShow && !isHidden()) {
            firstShow = false;
            if (host != null) {
                host.onDialpadShown();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && host != null) {
            host.onDialpadShown();
        }
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("delete")) {
            int length = digits.length();
            if (length > 0) {
                digits.getText().delete(length - 1, length);
            }
        } else if (tag.equals("dial")) {
            String number = digits.getText().toString().trim();
            if (number.length() > 0 && listener != null) {
                digits.setText("");
                listener.onDialNumber(number);
            }
        } else if (tag.equals("close")) {
            if ((listener == null || !listener.onDialpadCloseRequested()) && host != null) {
                host.hideDialpad(animate, true);
            }
        } else {
            digits.append(tag);
            DtmfTonePlayer player = DtmfTonePlayer.getInstance();
            if (player != null) {
                player.playDtmf(tag);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("0")) {
            digits.append("+");
        } else if (tag.equals("delete")) {
            digits.setText("");
        } else {
            return false;
        }
        return true;
    }
}
