// Stand-in for the host platform: a tree of nodes with one focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    /** The tree's state as the user left it. */
    public class TreeState {
        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    /** Focuses a node as a user's click does. */
    public void focusNode(String nodeId) {
        focusNodeId = nodeId;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    @Override
    public Object state() {
        List<String> lines = new ArrayList<>();
        for (TreeNode n : nodes) {
            lines.add(n.getParentId() + " > " + n.getId() + " " + n.getText());
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("nodes", lines);
        s.put("focus", focusNodeId);
        s.put("expanded", expanded);
        s.put("multi", multi);
        return s;
    }
}
