/*
 * Listens to an Animator and acts only when an animation ends; the repeat, cancel and start
 * callbacks only pass their argument to h.f. On end it reads i from the SwitchButton it holds and
 * compares it with b, d, e, f and g of the same button to choose which calls to make on it and
 * whether to redraw it.
 */
package com.ixledor.customview;

import android.animation.Animator;

import f.j.c.h;

public final class SwitchButtonListener implements Animator.AnimatorListener {

    final SwitchButton switchButton;

    SwitchButtonListener(SwitchButton switchButton) {
        this.switchButton = switchButton;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        h.f(animation, "animation");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        h.f(animation, "animation");
        // Move the switch to its next animation state once the running animation is over
        int position = SwitchButton.i(switchButton);
        // When i equals b nothing more happens: no call and no redraw.
        if (position == SwitchButton.b(switchButton)) {
            return;
        }
        // Calls v with b, then on the object from r sets the checked line color to 0 and the
        // radius to q, then falls through to the redraw at the end of the method.
        if (position == SwitchButton.d(switchButton)) {
            SwitchButton.v(switchButton, SwitchButton.b(switchButton));
            SwitchButton.ViewState viewState = SwitchButton.r(switchButton);
            if (viewState == null) h.m();
            viewState.setCheckedLineColor(0);
            viewState = SwitchButton.r(switchButton);
            if (viewState == null) h.m();
            viewState.setRadius(SwitchButton.q(switchButton));
        } else if (position == SwitchButton.e(switchButton)) {
            SwitchButton.v(switchButton, SwitchButton.c(switchButton));
        } else if (position == SwitchButton.f(switchButton) || position == SwitchButton.g(switchButton)) {
            if (position == SwitchButton.g(switchButton)) {
                SwitchButton.w(switchButton, !SwitchButton.s(switchButton));
            }
            SwitchButton.v(switchButton, SwitchButton.c(switchButton));
            switchButton.postInvalidate();
            // Redraws and then calls a, and returns so the shared postInvalidate below is not
            // reached a second time.
            SwitchButton.a(switchButton);
            return;
        } else {
            // Any value not matched above only calls c and returns without a redraw.
            SwitchButton.c(switchButton);
            return;
        }
        // Reached only from the d and e branches.
        switchButton.postInvalidate();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        h.f(animation, "animation");
    }

    @Override
    public void onAnimationStart(Animator animation) {
        h.f(animation, "animation");
    }
}
