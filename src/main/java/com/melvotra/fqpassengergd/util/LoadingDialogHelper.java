/*
 * Builds two styled dialogs: a loading dialog with an optional hint, and a yes/no confirmation.
 * Both get a transparent window background and a pop-in animation that starts when shown. Each
 * call inflates a new layout and stores the created dialog in the shared field, replacing the
 * previous one. The dialog is returned unshown, so callers must call show() themselves.
 */
package com.melvotra.fqpassengergd.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melvotra.fqpassengergd.R;

public class LoadingDialogHelper {
    private AlertDialog dialog;

    public LoadingDialogHelper() {
    }

    public AlertDialog showLoading(Context context, String hint) {
        final View view = View.inflate(context, R.layout.dialog_loading , null);
        // A null or blank hint leaves the layout's default text in place.
        if (hint!=null && !hint.trim().equals("")) {
            TextView tvHint = (TextView) view.findViewById(R.id.tv_hint);
            tvHint.setText(hint);
        }
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
        aBuilder.setView(view);
        dialog = aBuilder.create();
        // An empty BitmapDrawable makes the window background transparent, so only the inflated
        // layout's own shape is visible.
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_on);
        // The animation starts on show rather than immediately, because the view is not on screen
        // until the dialog appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                view.startAnimation(animation);
            }
        });
        return dialog;
    }

    public AlertDialog showConfirm(Context context,String hint, final View.OnClickListener yesListener, final View.OnClickListener noListener){
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
        final View view = View.inflate(context, R.layout.dialog_asking, null);
        // The buttons close this dialog, even after the field holds a later one.
        aBuilder.setView(view);
        final AlertDialog confirm = dialog = aBuilder.create();
        TextView tvHint = (TextView) view.findViewById(R.id.tv_hint);
        tvHint.setText(hint);
        view.findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // yesListener is called without a null check, so it must be supplied; the dialog
                // closes after the listener returns.
                yesListener.onClick(v);
                confirm.dismiss();
            }
        });
        // With no noListener, the no button only dismisses the dialog.
        if(noListener!=null){
            view.findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noListener.onClick(v);
                    confirm.dismiss();
                }
            });
        }else {
            view.findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm.dismiss();
                }
            });
        }
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_on);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                view.startAnimation(animation);
            }
        });
        return dialog;
    }
}
