// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentId;
    private final String id;
    private final String text;
    private Object data;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
