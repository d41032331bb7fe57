package cn.m4399.operate.model;

/**
 * Marks a model that ItemListAdapter can list.
 */
public interface ListItem {
}
