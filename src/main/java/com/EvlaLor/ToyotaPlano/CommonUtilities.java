package com.EvlaLor.ToyotaPlano;

import android.content.Context;
import android.content.Intent;

public class CommonUtilities {

    // Google project id used for push registration
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM out: ";

    /**
     * Broadcast action for displayMessage; receivers filter on this exact string.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.EvlaLor.ToyotaPlano.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // The action string must match the filter of whichever receiver shows the message; the
        // text travels under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
