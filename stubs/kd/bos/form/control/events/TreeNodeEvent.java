// Stand-in for the host platform: a click on a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source) {
        super(source);
    }
}
