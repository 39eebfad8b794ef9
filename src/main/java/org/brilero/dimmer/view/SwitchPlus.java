/*
 * Keeps its own copy of the listener so that setCheckedState can detach it, change the state and
 * attach it again. The state can then be changed from code without running the listener's side
 * effects.
 */
package org.brilero.dimmer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A Switch whose state can be shown without calling its checked-change listener.
 */
public class SwitchPlus extends Switch {

    private OnCheckedChangeListener listener;

    public SwitchPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedState(boolean checked) {
        // Detaching through super keeps the stored listener, so the next line can put it back.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
