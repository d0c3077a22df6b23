// Stand-in for the host platform: a combo box.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends TextEdit {

    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public Object state() {
        return items + " value " + getView().getModel().getValue(getKey());
    }
}
