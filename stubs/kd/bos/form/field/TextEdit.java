// Stand-in for the host platform: a field editor; a reference field also has a link and a select button.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class TextEdit extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<Runnable> f7Listeners = new ArrayList<>();

    public String getFieldKey() {
        return getKey();
    }

    public void addHyperLinkClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkListeners;
    }

    /** Runs in place of the plain picker when the user presses the field's select button. */
    public void addF7Listener(Runnable listener) {
        f7Listeners.add(listener);
    }

    public List<Runnable> getF7Listeners() {
        return f7Listeners;
    }

    @Override
    public Object state() {
        return getView().getModel().getValue(getKey());
    }
}
