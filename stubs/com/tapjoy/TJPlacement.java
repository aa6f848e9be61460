/* Stand-in for the Tapjoy SDK (not served here): an offer-wall placement. Its content is ready once requested
 * while connected with a user id; shown, it is a dialog over the activity handed to Tapjoy, listing the placement
 * with the user id and custom parameter, whose button is the offer (a click) and whose closing dismisses it. */
package com.tapjoy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        Tapjoy.MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Succeeds at once, with no network request, whenever connected with a user id;
                // the real placement fetches its content from Tapjoy's servers.
                if (!Tapjoy.isConnected() || Tapjoy.userId == null) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(2, "Not connected or no user id."));
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                contentAvailable = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void showContent() {
        contentAvailable = false;
        // A one-button dialog, not the real Tapjoy content.
        Dialog wall = new Dialog(Tapjoy.activity);
        Button offer = new Button(Tapjoy.activity);
        offer.setText(name + " " + Tapjoy.userId + " " + Tapjoy.customParameter);
        offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(TJPlacement.this);
            }
        });
        wall.setContentView(offer);
        wall.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onContentDismiss(TJPlacement.this);
            }
        });
        wall.show();
        listener.onContentShow(TJPlacement.this);
    }
}
