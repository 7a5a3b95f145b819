/*
 * A click listener that runs an ActionHandler.
 */
package core;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final ActionHandler handler;

    public ClickListener(int index, ActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        handler.run();
    }
}
