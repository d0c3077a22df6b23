/*
 * Runs a single-select catalog picker dialog: a tree of catalog types and catalog records on the
 * left, and a grid of selectable leaf-type catalogs on the right. When the form data is created,
 * the tree is built from catalog types and iscx_catalog rows, and each node's data is stored as
 * one JSON map in the page cache, keyed by node id. Clicking a node reads that cached map back to
 * fill the grid with leaf-type catalogs under the node. On save, the first selected row is looked
 * up in the same cache and returned to the parent view.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.MenuResourceTypeUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.CatalogType;

public class CatalogF7SelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	/**
	 * Page-cache key for the JSON map from node id to node data. Both addNodeToCache overloads
	 * write to it, and takeTreeNodeData and takeChildrenLeavesByLongNumber read from it.
	 */
	private static final String PAGE_CACHE_NODES_KEY = "page_cache_nodes_key";
	/**
	 * Registers this plugin as the click listener, so that clicks on the tree control reach
	 * treeNodeClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initTree();
	}
	
	/**
	 * Clears the tree and rebuilds it. It adds the root node, then a node for each parentless
	 * type, then the catalog rows of each type, filling the page cache along the way.
	 */
	private void initTree() {
		TreeView tree = getView().getControl("treeviewap");
    	tree.deleteAllNodes();
    	tree.setMulti(false);
    	// The root has an empty parent id. treeNodeClick and addTreeNode recognise it by the fixed
    	// id "$root".
    	TreeNode root = new TreeNode("", "$root", ResManager.loadKDString("全部", "CatalogF7SelectFormPlugin_0", "isc-iscx-platform-formplugin"));
    	tree.addNode(root);
    	tree.focusNode(root);
    	for (CatalogType type : getCatalogType()) {
    		// Only parentless types get a tree node. Its id is the type name and its long_number
    		// is the upper-cased type name, and both are stored like record data so that clicks
    		// can be handled the same way.
    		if (type.parentType() == null) {
    			TreeNode node = new TreeNode(root.getId(), type.name(), type.label());
    			tree.addNode(node);
    			Map<String, String> data = new HashMap<>();
    			data.put("id", type.name());
    			data.put("number", type.name());
    			data.put("name", type.label());
    			data.put("type", type.name());
    			data.put("parent", root.getId());
    			data.put("long_number", type.name().toUpperCase());
    			node.setData(data);
    			addNodeToCache(node);
    			tree.expand(type.name());
    		} 
    		// Runs for every type, whether it has a parent or not, and loads that type's records
    		// from the database.
    		addTreeNode(tree, type);
		}
    	// Called with a null event because treeNodeClick ignores the event and reads the focused
    	// node. The root was just focused, so the grid starts with every cached leaf-type catalog.
    	treeNodeClick(null);
	}

	/**
	 * Picks which catalog types to show from the custom parameters. If resType is set, the menu
	 * mapping is used. Otherwise, if catalog is set, the descendants of that catalog type are
	 * used. If neither is set, all types are shown.
	 */
	private CatalogType[] getCatalogType() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String resType = D.s(customParams.get("resType"));
		String catalog = D.s(customParams.get("catalog"));
		if (!StringUtil.isEmpty(resType)) {
			return MenuResourceTypeUtil.getMenuForCatalogType(resType, null);
		} else {
			if(StringUtil.isEmpty(resType) && !StringUtil.isEmpty(catalog)) {
				List<CatalogType> types = new ArrayList<CatalogType>();
				findLeafPath(types, CatalogType.valueOf(catalog));
				return types.toArray(new CatalogType[types.size()]);
			}
		}
		return CatalogType.values();
	}

	/**
	 * 如果type是叶子节点则加入自身，否则加入其下所有子孙CatalogType
	 */
	private void findLeafPath(List<CatalogType> types,  CatalogType type) {
		if(type.isLeaf()) {
			types.add(type);
			return ;
		}
		// Scans every type for children of type. Non-leaf children are added directly and then
		// recursed into, and leaf children are added by the recursive call. Example: if a non-leaf
		// start has a non-leaf child A whose only child is leaf L, and a leaf child B, the result
		// is A, L, B in values() order. The non-leaf start itself is not added.
		for(CatalogType t : CatalogType.values()) {
			if(t.parentType() == type) {
				if(!t.isLeaf()) {
					types.add(t);
				}
				findLeafPath(types, t);
			}
		}
	}

	private void addTreeNode(TreeView tree, CatalogType type) {
		QFilter qFilter = buildFilter(type);
		// Rows come back ordered by priority, so siblings appear in the tree in priority order.
		DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", "id, number, name, type, parent, long_number",
				new QFilter[] { qFilter }, "priority");
		TreeNode[] needsToPageCache = new TreeNode[catalogs.length];
		int i = 0;
		for (DynamicObject c : catalogs) {
			String parentId = "";
			// A parent id of "0" marks a top-level record, which is hung under its type's node,
			// whose id is the type name.
			if ("0".equals(c.getString("parent_id"))) {
				parentId = type.name();
			} else {
				parentId = c.getString("parent_id");
			}
			String id = D.s(c.getPkValue());
			TreeNode node = new TreeNode(parentId, id, c.getString("name"));
			tree.addNode(node);
			Map<String, String> data = new HashMap<>();
			data.put("id", id);
			data.put("number", c.getString("number"));
			data.put("name", c.getString("name"));
			data.put("type", c.getString("type"));
			// The parent stored in the cache follows the same rule as the tree parent above: the
			// type for top-level records, otherwise the parent id.
			data.put("parent", c.getLong("parent_id") == 0 ? c.getString("type") : c.getString("parent_id"));
			data.put("long_number", c.getString("long_number"));
			node.setData(data);

			needsToPageCache[i++] = node;
		}
		// Caches the whole batch in one read-modify-write of the page cache rather than one write
		// per node.
		addNodeToCache(needsToPageCache);
	}

	private QFilter buildFilter(CatalogType type) {
		QFilter qFilter = new QFilter("type", "=", type.name());
		String longNumberFilter = D.s(this.getView().getFormShowParameter().getCustomParam("long_number_filter"));
		// When long_number_filter is passed it narrows each type's query to the long-number pattern.
		if (longNumberFilter != null) {
			qFilter.and("long_number", "like", longNumberFilter);
		}
		return qFilter;
	}
	
	/**
	 * Reads the cached JSON map, or starts an empty one, then adds or overwrites this node's entry
	 * and writes the whole map back. A node id that is cached again replaces its earlier data.
	 */
	@SuppressWarnings("unchecked")
	private void addNodeToCache(TreeNode node) {
		Map<String, Object> nodes = null;
		String pagecache = getPageCache().get(PAGE_CACHE_NODES_KEY);
		if (StringUtil.isEmpty(pagecache)) {
			nodes = new HashMap<>(16);
		} else {
			nodes = (Map<String, Object>) Json.toObject(pagecache);
		}
		nodes.put(node.getId(), node.getData());
		getPageCache().put(PAGE_CACHE_NODES_KEY, Json.toString(nodes));
	}

	@SuppressWarnings("unchecked")
	private void addNodeToCache(TreeNode[] nodeArray) {
		String pagecache = getPageCache().get(PAGE_CACHE_NODES_KEY);
		Map<String, Object> nodes;
		if (StringUtil.isEmpty(pagecache)) {
			nodes = new HashMap<>(16);
		} else {
			nodes = (Map<String, Object>) Json.toObject(pagecache);
		}
		for (TreeNode node : nodeArray) {
			nodes.put(node.getId(), node.getData());
		}
		getPageCache().put(PAGE_CACHE_NODES_KEY, Json.toString(nodes));
	}
	
	/**
	 * Rebuilds the grid for the focused tree node. The event argument is not used.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String focusNodeId = getFocusNodeId();
		Map<String, Object> focusData = takeTreeNodeData(focusNodeId);
		List<Map<String, Object>> leaves;
		if("$root".equals(focusNodeId)) {
			leaves = takeChildrenLeavesByLongNumber(null);
		} else {
			// Matching is on long_number prefixes in takeChildrenLeavesByLongNumber, so the result
			// covers the whole subtree and not just direct children.
			leaves = takeChildrenLeavesByLongNumber(D.s(focusData.get("long_number")));
		}
		// With no leaf descendants, the grid shows only the focused node itself, and only if its
		// type is a leaf. Otherwise the grid is left empty.
		if (leaves.isEmpty() && focusData != null) {
			DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			entryentity.clear();
			if(CatalogType.valueOf(D.s(focusData.get("type"))).isLeaf()) {
				addNewEntry(entryentity, focusData);
			}
		} else {
			DynamicObjectCollection entryentity = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			entryentity.clear();
			// Rows follow the iteration order of the map parsed from the cache, not the priority
			// order of the query.
			for (Map<String, Object> data : leaves) {
				addNewEntry(entryentity, data);
			}
		}
		// The grid must be refreshed explicitly after the collection changes, or the client keeps
		// showing the old rows.
		getView().updateView("entryentity");
		TreeView tree = getView().getControl("treeviewap");
		tree.expand(focusNodeId);
	}

	private void addNewEntry(DynamicObjectCollection entryentity, Map<String, Object> data) {
		DynamicObject entry = entryentity.addNew();
		entry.set("id", data.get("id"));
		entry.set("name", data.get("name"));
		entry.set("number", data.get("number"));
		entry.set("type", data.get("type"));
		List<String> paths = ResourceEditorUtil.getCatalogPathByLongNumber(D.s(data.get("long_number")));
		StringBuilder path = new StringBuilder();
		for (String p : paths) {
			path.append(p).append(" / ");
		}
		// Joins the path segments with " / " and drops the trailing three-character separator. For
		// example, segments X and Y give "X / Y".
		entry.set("path", path.substring(0, path.length() - 3));
	}
	
	/**
	 * Returns null when nodeid is not in the cache. It throws only when the cache is empty, that
	 * is, when no catalog data was ever loaded.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> takeTreeNodeData(String nodeid) {
		String json = getView().getPageCache().get(PAGE_CACHE_NODES_KEY);
		if (!StringUtil.isEmpty(json)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			return (Map<String, Object>) map.get(nodeid);
		}
		throw new IscBizException(ResManager.loadKDString("获取不到资源目录数据，请先维护资源目录",
		"CatalogF7SelectFormPlugin_1", "isc-iscx-platform-formplugin"));
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> takeChildrenLeavesByLongNumber(String longNumber) {
		String json = getView().getPageCache().get(PAGE_CACHE_NODES_KEY);
		List<Map<String, Object>> nodes = new LinkedList<>();
		if (!StringUtil.isEmpty(json)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Map<String, Object> data = (Map<String, Object>) entry.getValue();
				// A null longNumber, passed for the root, selects every cached entry whose type is
				// a leaf.
				if(longNumber == null && CatalogType.valueOf(D.s(data.get("type"))).isLeaf()) {
					nodes.add(data);
				} else if(CatalogType.valueOf(D.s(data.get("type"))).isLeaf() && (D.s(data.get("long_number")) + ".").startsWith(longNumber + ".")) {
					nodes.add(data);
				}
			}
			return nodes;
		}
		throw new IscBizException(ResManager.loadKDString("获取不到资源目录数据，请先维护资源目录",
		"CatalogF7SelectFormPlugin_1", "isc-iscx-platform-formplugin"));
	}
	
	private String getFocusNodeId() {
		TreeView tree = getView().getControl("treeviewap");
		return tree.getTreeState().getFocusNodeId();
	}
	
	/**
	 * On the save operation, validates the selection and hands the chosen catalog's cached data
	 * back to the caller.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if(args.getOperateKey().equals("save")) {
			EntryGrid grid = getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条[公共资源/模块/解决方案]数据",
			"CatalogF7SelectFormPlugin_2", "isc-iscx-platform-formplugin"));
				return;
			}
			DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			// Only the first selected row is used. The tree is single-select, and only one catalog
			// is returned.
			DynamicObject select = entry.get(selectRows[0]);
			// Rows whose id reads "0" are rejected before the cache lookup.
			if(select.getString("id").equals("0")) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择类型是[公共资源/模块/解决方案]的数据",
			"CatalogF7SelectFormPlugin_3", "isc-iscx-platform-formplugin"));
				return ;
			}
			// The returned map is the cached node data: id, number, name, type, parent and
			// long_number, all held as strings.
			Map<String, Object> data = takeTreeNodeData(select.getString("id"));
			// The view is closed only after data has been returned, and only for leaf types. Other
			// types get a tip and the dialog stays open.
			if(CatalogType.valueOf(D.s(data.get("type"))).isLeaf()) {
				this.getView().returnDataToParent(data);
				this.getView().close();
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择类型是[公共资源/模块/解决方案]的数据",
			"CatalogF7SelectFormPlugin_3", "isc-iscx-platform-formplugin"));
			}
		}
	}
	
}
