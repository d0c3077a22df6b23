// Stand-in for the host platform: a list of an entity's rows.
package kd.bos.mvc.list;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.Meta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

    private final String entityName;

    public ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
        entityName = Meta.form(parameter.getFormId()).getString("list");
    }

    @Override
    public void open() {
        super.open();
        if (plugin instanceof AbstractListPlugin) {
            FilterContainer fc = getControl("filtercontainerap");
            ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(fc)));
        }
        this.<BillList>getControl(BillList.KEY).refresh();
    }

    /** The entity's rows under the list's filters and those its plug-in sets. */
    public List<DynamicObject> queryRows() {
        List<QFilter> filters = new ArrayList<>();
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilters());
        }
        if (plugin instanceof AbstractListPlugin) {
            SetFilterEvent e = new SetFilterEvent();
            ((AbstractListPlugin) plugin).setFilter(e);
            filters.addAll(e.getCustomQFilters());
        }
        return new ArrayList<>(java.util.Arrays.asList(BusinessDataServiceHelper.load(entityName, "", filters.toArray(new QFilter[0]), "id")));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return this.<BillList>getControl(BillList.KEY).getSelectedRows();
    }

    @Override
    protected void doOperation(AbstractOperate operate) {
        if ("delete".equalsIgnoreCase(operate.getOperateKey())) {
            DynamicObjectType type = DynamicObjectType.of(entityName);
            try (Connection cn = TX.getConnection("ISCB", false);
                    PreparedStatement ps = cn.prepareStatement("delete from " + type.getTableName() + " where fid = ?")) {
                for (Object pk : selectedRows().getPrimaryKeyValues()) {
                    ps.setObject(1, pk);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            this.<BillList>getControl(BillList.KEY).refresh();
        } else if ("refresh".equalsIgnoreCase(operate.getOperateKey())) {
            this.<BillList>getControl(BillList.KEY).refresh();
        }
    }

    @Override
    public Object print(String key) {
        return BillList.KEY.equals(key) ? getControl(key).state() : super.print(key);
    }
}
