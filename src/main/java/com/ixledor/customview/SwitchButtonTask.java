/*
 * Runnable holding one SwitchButton; when run it calls u on that button if t returns false, and
 * otherwise does nothing.
 */
package com.ixledor.customview;

final class SwitchButtonTask implements Runnable {

    final SwitchButton switchButton;

    SwitchButtonTask(SwitchButton switchButton) {
        this.switchButton = switchButton;
    }

    @Override
    public final void run() {
        if (!SwitchButton.t(switchButton)) {
            SwitchButton.u(switchButton);
        }
    }
}
