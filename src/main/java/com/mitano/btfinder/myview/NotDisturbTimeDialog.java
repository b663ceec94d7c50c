/*
 * Presents a bottom-anchored dialog with four quiet-period choices and passes the chosen length,
 * in milliseconds, to a NotDisturbTimeInterface listener. The three-argument constructor inflates
 * the given layout and wires four TextViews to this class's onClick. onClick maps each view id to
 * a duration and calls setTime. The listener must be registered with setNotDisturbTimeListener
 * before a tap, or the choice is dropped.
 */
package com.mitano.btfinder.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitano.btfinder.R;
import com.mitano.btfinder.inf.NotDisturbTimeInterface;

public class NotDisturbTimeDialog extends Dialog implements View.OnClickListener {
    private TextView tvDisturbTime1;
    private TextView tvDisturbTime2;
    private TextView tvDisturbTime3;
    private TextView tvDisturbTime4;

    private NotDisturbTimeInterface listener;

    private LayoutInflater inflater;
    private Context context = null;

    private static NotDisturbTimeDialog tipsDialog = null;

    public NotDisturbTimeDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The layout must contain views with ids tv_half_hour, tv_one_hour, tv_two_hour and
     * tv_four_hour, since all four are cast and given this click listener.
     */
    public NotDisturbTimeDialog(Context context, int layout, int theme) {
        super(context, theme);
        this.context = context;
        inflater = LayoutInflater.from(context);
        View view=inflater.inflate(layout, null);

        setContentView(view);

        tvDisturbTime1 = (TextView) view.findViewById(R.id.tv_half_hour);
        tvDisturbTime2 = (TextView) view.findViewById(R.id.tv_one_hour);
        tvDisturbTime3 = (TextView) view.findViewById(R.id.tv_two_hour);
        tvDisturbTime4 = (TextView) view.findViewById(R.id.tv_four_hour);

        tvDisturbTime1.setOnClickListener(this);
        tvDisturbTime2.setOnClickListener(this);
        tvDisturbTime3.setOnClickListener(this);
        tvDisturbTime4.setOnClickListener(this);
    }


    public void setNotDisturbTimeListener(final NotDisturbTimeInterface listener) {
        this.listener = listener;
    }

    /**
     * Also stores the new dialog in the static field, so each call replaces the previous
     * reference.
     */
    public static NotDisturbTimeDialog creatTipsDialog(Context context,
                                               int layout, int width) {

        tipsDialog = new NotDisturbTimeDialog(context, layout, R.style.tipsDialog_style);
        tipsDialog.getWindow().setGravity(Gravity.BOTTOM);
        tipsDialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lay = tipsDialog.getWindow()
                .getAttributes();
        lay.width = width;
        return tipsDialog;
    }


    @Override
    public void onClick(View v) {
        // Each duration is minutes times 60,000. The one-hour choice gives 60 * 60 * 1000 =
        // 3,600,000 ms, and four hours gives 14,400,000, well inside int range before widening to
        // long.
        switch (v.getId()) {
            case R.id.tv_half_hour: {
                setTime(30 * 60 * 1000);
            }
            break;

            case R.id.tv_one_hour: {
                setTime(60 * 60 * 1000);
            }
            break;

            case R.id.tv_two_hour: {

                setTime(120 * 60 * 1000);
            }
            break;

            case R.id.tv_four_hour: {

                setTime(240 * 60 * 1000);
            }
            break;

            default:
                break;
        }
    }


    /**
     * Public, so callers can push a duration without a tap; with no listener registered the value
     * is ignored.
     */
    public void setTime(final long t) {
        if(listener != null) {
            listener.setNotDisturbTime(t);
        }

    }

}
