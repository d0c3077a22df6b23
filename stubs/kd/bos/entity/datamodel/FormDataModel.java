// Stand-in for the host platform: a form's data model; setValue tells the plug-in through propertyChanged.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Holds one DynamicObject of the given type; each single-field set goes through change, which
 * reports the old and new values with the row index (0 for head fields) to the listener. Setting a
 * whole DynamicObjectCollection replaces the entry's rows without any event.
 */
public class FormDataModel implements IDataModel {

    /** Who hears of changes (the form's plug-in). */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);
    }

    private final DynamicObject dataEntity;
    private final Listener listener;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(DynamicObjectType type, Listener listener) {
        this.dataEntity = new DynamicObject(type);
        this.listener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(key);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        change(dataEntity, key, value, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOf(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        change(getEntryRowEntity(entryOf(key), row), key, value, row);
    }

    /** The entry that holds a field: one whose rows have it, or whose type names it as a reference. */
    private String entryOf(String key) {
        for (Map.Entry<String, Object> e : dataEntity.toMap().entrySet()) {
            if (e.getValue() instanceof List) {
                if (dataEntity.getDataEntityType().getEntryType(e.getKey()).getRefEntity(key) != null) {
                    return e.getKey();
                }
                for (Object r : (List<?>) e.getValue()) {
                    if (((Map<?, ?>) r).containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        throw new IllegalArgumentException("no entry holds " + key);
    }

    /** Sets a field of one entry's row. */
    public void setEntryValue(String entryKey, String key, Object value, int row) {
        currentRows.put(entryKey, row);
        change(getEntryRowEntity(entryKey, row), key, value, row);
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        if (listener != null) {
            listener.propertyChanged(new PropertyChangedArgs(key, new ChangeData(row, old, target.get(key))));
        }
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        // In this stub, the current row is only what setEntryValue last recorded for that entry,
        // or 0 before that.
        return currentRows.getOrDefault(entryKey, 0);
    }
}
