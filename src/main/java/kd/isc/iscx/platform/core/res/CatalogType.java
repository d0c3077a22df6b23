package kd.isc.iscx.platform.core.res;

/**
 * Kinds of resource catalog. A catalog's long number starts with the name of its root type and
 * goes down by ".", e.g. CLOUD.ERP.FI; resources are placed only in catalogs of a leaf type.
 */
public enum CatalogType {
    PUBLIC("公共资源", null, true),
    CLOUD("云", null, false),
    APP("应用", CLOUD, false),
    MODULE("模块", APP, true),
    SOLUTION("解决方案", null, true);

    private final String label;
    private final CatalogType parentType;
    private final boolean leaf;

    CatalogType(String label, CatalogType parentType, boolean leaf) {
        this.label = label;
        this.parentType = parentType;
        this.leaf = leaf;
    }

    public String label() {
        return label;
    }

    public CatalogType parentType() {
        return parentType;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
