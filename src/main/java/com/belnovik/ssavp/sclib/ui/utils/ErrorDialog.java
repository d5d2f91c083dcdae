/*
 * Builds alert dialogs for failed requests. One method picks its title and message from string
 * resources based on the error's code, and the other takes them as given. Both dialogs show the
 * alert icon and one negative button, and both close on button press or cancel. Each returns the
 * dialog unshown, so callers must call show.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.belnovik.ssavp.sclib.R;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;

public class ErrorDialog
{
    public static Dialog createRequestFailureDialog(Activity ctx, Error error, String hrc)
    {
        // If the code has no case below, both strings stay empty and the dialog shows a blank
        // title and message.
        String message = "";
        String title = "";

        Resources resources = ctx.getResources();
        Error.Code code = error.getCode();
        switch (code)
        {
            case COMMUNICATION_ERROR:
                title = resources.getString(R.string.request_failed_popup_title_communication_error);
                message = resources.getString(R.string.request_failed_popup_message_communication_error);
                break;

            case AUTHENTICATION_FAILED:
            case AUTHENTICATION_SYNC_REQUIRED:
            case AUTHENTICATION_PAIRING_REQUIRED:
                title = resources.getString(R.string.request_failed_popup_title_registration_failed);
                message = resources.getString(R.string.request_failed_popup_message_registration_failed);
                break;

            case ALLOWANCE_EXCEEDED:
                title = resources.getString(R.string.request_failed_popup_title_allowance_exceeded);
                // Stays at -1 when the error data is missing or is not an Integer.
                int seconds = -1;
                Object data = error.getData();
                if (data != null && data instanceof Integer)
                {
                    seconds = (Integer) data;
                }

                // Converts seconds to whole minutes with a floor of two. For example, 300 gives 5,
                // 90 gives 1 and then 2, and -1 gives 0 and then 2.
                message = String.format(resources.getString(R.string.request_failed_popup_message_allowance_exceeded), Math.max((seconds / 60), 2));
                break;

            case RESOURCE_NOT_FOUND:
                title = resources.getString(R.string.request_failed_popup_title_hrc_not_found);
                // The scanned code is passed as the format argument of the not-found message.
                message = String.format(resources.getString(R.string.request_failed_popup_message_hrc_not_found), hrc);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.request_failed_popup_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        // create builds the dialog without showing it.
        AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * Same dialog layout and close behaviour as the request-failure dialog, but the caller
     * supplies the title and message text.
     */
    public static Dialog createCustomErrorDialog(Context ctx, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.request_failed_popup_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        return dialog;
    }
}
