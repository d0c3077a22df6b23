// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String key);

    void setValue(String key, Object value);

    /** A field of an entry row. */
    Object getValue(String key, int row);

    /** Sets a field of an entry row. */
    void setValue(String key, Object value, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** Appends a new row to an entry and returns its index. */
    int createNewEntryRow(String entryKey);

    /** The row of an entry the user edited last (0 before any). */
    int getEntryCurrentRowIndex(String entryKey);
}
