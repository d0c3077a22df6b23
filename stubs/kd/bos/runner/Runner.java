// Stand-in for the host platform: plays one user from a script, one action a line, printing what the forms show.
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Host;
import kd.bos.mvc.list.ListView;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        Host.reset(System.out);
        for (String file : args) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    run(line.trim());
                }
            }
        }
    }

    /** Runs one action; an error the plug-in lets through reaches the user as a message. */
    public static void run(String line) {
        try {
            act(line);
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            Host.record("error: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    private static void act(String line) {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        String[] a = rest.split("\\s+");
        switch (w[0]) {
            case "sql":
                sql(rest);
                return;
            case "sqlfile":
                try {
                    for (String s : new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8).split(";\\s*\n")) {
                        if (!s.trim().isEmpty()) {
                            sql(s);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                return;
            case "open":
                String[] o = rest.split("\\s+", 2);
                Host.open(o[0], o.length > 1 ? JSON.parseObject(o[1]) : null);
                return;
            default:
                act(Host.top(), w[0], rest, a);
        }
    }

    private static void act(FormView v, String verb, String rest, String[] a) {
        switch (verb) {
            case "set":
                String[] s = rest.split("\\s+", a[0].contains(".") ? 3 : 2);
                if (v.getControl(a[0]) instanceof CodeEdit) {
                    // what the user types into a code editor, as it is
                    v.<CodeEdit>getControl(a[0]).setText(s[1]);
                } else if (a[0].contains(".")) {
                    String[] ef = a[0].split("\\.", 2);
                    ((FormDataModel) v.getModel()).setEntryValue(ef[0], ef[1], JSON.parse(s[2]), Integer.parseInt(s[1]));
                } else {
                    v.getModel().setValue(a[0], JSON.parse(s[1]));
                }
                return;
            case "select":
                Control c = v.getControl(a[0]);
                if (c instanceof BillList) {
                    Object[] pks = new Object[a.length - 1];
                    for (int i = 1; i < a.length; i++) {
                        pks[i - 1] = JSON.parse(a[i]);
                    }
                    ((BillList) c).select(pks);
                } else {
                    int[] rows = new int[a.length - 1];
                    for (int i = 1; i < a.length; i++) {
                        rows[i - 1] = Integer.parseInt(a[i]);
                    }
                    ((AbstractGrid) c).selectRows(rows);
                }
                return;
            case "click":
                // a button: its click listener, and its operation (all one without a listener)
                if (v.hasClickListener(a[0])) {
                    v.getPlugin().click(new EventObject(v.getControl(a[0])));
                }
                if (!v.hasClickListener(a[0]) || v.isOperation(a[0])) {
                    v.invokeOperation(a[0]);
                }
                return;
            case "op":
                v.invokeOperation(a[0]);
                return;
            case "newentry":
                v.runOperation(new NewEntry("newentry", a[0]));
                return;
            case "dblclick":
                AbstractGrid g = v.getControl(a[0]);
                g.selectRows(Integer.parseInt(a[2]));
                for (CellClickListener l : g.getCellClickListeners()) {
                    l.cellDoubleClick(new CellClickEvent(g, a[1], Integer.parseInt(a[2])));
                }
                return;
            case "hyperlink":
                hyperlink(v, a);
                return;
            case "f7":
                f7(v, a[0]);
                return;
            case "treeclick":
                for (Map.Entry<String, Object> e : v.getControlKinds("TreeView").entrySet()) {
                    TreeView tree = v.getControl(e.getKey());
                    tree.focusNode(a[0]);
                    for (TreeNodeClickListener l : tree.getTreeNodeClickListeners()) {
                        l.treeNodeClick(new TreeNodeEvent(tree));
                    }
                }
                return;
            case "rowclick":
                ListSelectedRowCollection rows = v.<BillList>getControl(BillList.KEY).getSelectedRows();
                ((AbstractListPlugin) v.getPlugin()).listRowClick(new ListRowClickEvent(v, rows));
                return;
            case "answer":
                String id = v.takePendingConfirm();
                v.getPlugin().confirmCallBack(new MessageBoxClosedEvent(v, id, MessageBoxResult.valueOf(a[0])));
                return;
            case "return":
                Object data = JSON.parse(rest);
                if (v.getFormShowParameter() instanceof ListShowParameter && data instanceof JSONArray) {
                    ListSelectedRowCollection picked = new ListSelectedRowCollection();
                    for (Object pk : (JSONArray) data) {
                        picked.add(new ListSelectedRow(pk));
                    }
                    data = picked;
                }
                v.returnDataToParent(data);
                v.close();
                return;
            case "close":
                v.close();
                return;
            case "print":
                Host.record(a[0] + " = " + Host.json(v.print(a[0])));
                return;
            default:
                throw new IllegalArgumentException("unknown action: " + verb);
        }
    }

    private static void hyperlink(FormView v, String[] a) {
        if (a.length == 1) {
            TextEdit field = v.getControl(a[0]);
            for (HyperLinkClickListener l : field.getHyperLinkClickListeners()) {
                l.hyperLinkClick(new HyperLinkClickEvent(field, a[0], -1));
            }
        } else if (v instanceof ListView) {
            BillList list = v.getControl(BillList.KEY);
            list.setFocusRowPkId(JSON.parse(a[2]));
            ((AbstractListPlugin) v.getPlugin()).billListHyperLinkClick(new HyperLinkClickArgs(a[1]));
        } else {
            // the grid's listeners, or else those of the cell's field
            AbstractGrid g = v.getControl(a[0]);
            TextEdit field = v.getControl(a[1]);
            for (HyperLinkClickListener l : g.getHyperClickListeners().isEmpty() ? field.getHyperLinkClickListeners() : g.getHyperClickListeners()) {
                l.hyperLinkClick(new HyperLinkClickEvent(g, a[1], Integer.parseInt(a[2])));
            }
        }
    }

    /** The select button of a reference field: the field's own picker, or the plain list of the entity it points at. */
    private static void f7(FormView v, String key) {
        TextEdit field = v.getControl(key);
        if (!field.getF7Listeners().isEmpty()) {
            for (Runnable l : field.getF7Listeners()) {
                l.run();
            }
            return;
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId(v.getModel().getDataEntity().getDataEntityType().getRefEntity(key));
        p.setLookUp(true);
        v.showForm(p);
        Host.top().setHostCallback(data -> {
            ListSelectedRowCollection picked = (ListSelectedRowCollection) data;
            v.getModel().setValue(key, picked.isEmpty() ? null : picked.get(0).getPrimaryKeyValue());
        });
    }

    public static void sql(String sql) {
        try (Connection cn = TX.getConnection("ISCB", false); Statement st = cn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
