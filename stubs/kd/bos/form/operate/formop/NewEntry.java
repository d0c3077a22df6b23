// Stand-in for the host platform: the operation that adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class NewEntry extends AbstractOperate {

    private final String entryKey;

    public NewEntry(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
