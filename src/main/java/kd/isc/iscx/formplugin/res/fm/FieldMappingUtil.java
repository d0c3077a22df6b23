/*
 * Matches the fields of two data models by name and writes the matches as rows of a mapping entry.
 * getPropModelMappingItemList loads each model's struct schema and hands both to match. match
 * walks the output schema's fields, goes down into entries that both sides have, and collects the
 * plain field pairs with their dotted prefix. addEntry then inserts one row per pair at a chosen
 * index, and desc describes each side of the row.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;

/**
 * Automatic field mapping between two data models.
 */
public class FieldMappingUtil {

    /**
     * The fields the two models share by name, in the output model's order; fields of entries
     * that both have are matched inside them, named entry.field.
     */
    public static List<PropModelMappingItem> getPropModelMappingItemList(long inputId, long outputId) {
        List<PropModelMappingItem> items = new ArrayList<>();
        // The empty prefix marks top-level fields; each level down appends the entry's name and a
        // dot.
        match(schema(inputId), schema(outputId), "", items);
        return items;
    }

    private static StructSchema schema(long id) {
        // The resource is cast to AbstractDataModel, so the id must be a data model's.
        return ((AbstractDataModel) ResourceUtil.getResource(id)).getDataType();
    }

    private static void match(StructSchema src, StructSchema tar, String prefix, List<PropModelMappingItem> items) {
        for (Field t : tar.getFields()) {
            Field s = src.getField(t.getName());
            if (s == null) {
                continue;
            }
            // A field that is an entry on one side and plain on the other fits neither branch and
            // is skipped.
            if (t.isEntriesType() && s.isEntriesType()) {
                match((StructSchema) ((ListType) s.getType()).getElementType(), (StructSchema) ((ListType) t.getType()).getElementType(),
                        prefix + t.getName() + ".", items);
            } else if (!t.isEntriesType() && !s.isEntriesType()) {
                items.add(new PropModelMappingItem(prefix, s, t));
            }
        }
    }

    /** Adds a mapping row for each item, from the given row index on, with a new id and both columns' descriptions. */
    public static void addEntry(DynamicObjectCollection entries, List<PropModelMappingItem> items, int index, long outputId) {
        int row = index;
        for (PropModelMappingItem item : items) {
            DynamicObject entry = entries.addNew();
            // addNew appends; removing it and re-adding at row moves it there, so index 2 with
            // three items fills rows 2 to 4 and shifts the old rows down.
            entries.remove(entries.size() - 1);
            entries.add(row++, entry);
            entry.set("id", ID.genLongId());
            entry.set("tar_column", item.getTargetName());
            entry.set("tar_desc", desc(item.getTarget()));
            entry.set("src_column", item.getSourceName());
            entry.set("src_desc", desc(item.getSource()));
        }
    }

    private static String desc(Field f) {
        // The label, then the type name, then the key and required marks, each after a hyphen.
        String desc = f.getLabel() + '-' + f.getType().getName();
        if (f.isPrimaryKey()) {
            desc += ResManager.loadKDString("-主键", "TransferFieldFormPlugin_10", "isc-iscx-platform-formplugin");
        }
        if (f.isRequired()) {
            desc += ResManager.loadKDString("-必填", "TransferFieldFormPlugin_11", "isc-iscx-platform-formplugin");
        }
        return desc;
    }
}
