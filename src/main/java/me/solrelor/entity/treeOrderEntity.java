/*
 * Pairs a tree id with an order value; both are kept as unchecked strings.
 */
package me.solrelor.entity;

public class treeOrderEntity {

	private String tree_id;
	private String order;
	public String getTree_id() {
		return tree_id;
	}
	public void setTree_id(String tree_id) {
		this.tree_id = tree_id;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
}
