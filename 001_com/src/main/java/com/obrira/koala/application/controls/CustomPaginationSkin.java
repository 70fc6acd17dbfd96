/*
 * Pagination skin that adds a record-count label, a first-page button and a last-page button
 * around the built-in navigation. patchNavigation finds the control box and keeps the built-in
 * previous and next buttons. It also registers a listener that puts the custom nodes back whenever
 * the skin rebuilds its buttons. resetPageShow replaces the label text.
 */
package com.obrira.koala.application.controls;

import javafx.scene.control.skin.PaginationSkin;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.layout.HBox;

public class CustomPaginationSkin extends PaginationSkin {
	private HBox controlBox;
	private Button prev;
	private Button next;
	private Button first;
	private Button last;
	private Label pageShow;
	private Integer page,pageSize;
	private Integer allData = 0;
	private CustomPagination customPagination;
	private void patchNavigation() {
		Pagination pagination = getSkinnable();
		Node control = pagination.lookup(".control-box");
		if (!(control instanceof HBox)) {
			return;
		}
		controlBox = (HBox) control;
		// Read before any custom node is inserted, so index 0 is still the built-in previous
		// button.
		prev = (Button) controlBox.getChildren().get(0);
		next = (Button) controlBox.getChildren().get(controlBox.getChildren().size() - 1);
		first = new Button("首");
		first.setOnAction(event -> {
			pagination.setCurrentPageIndex(0);
		});
		first.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(0));

		
		last = new Button("末");
		pageShow = new Label("共"+allData+"记录  ");
		
		pageShow.setStyle("-fx-font-size: 12px");
		last.setOnAction(event -> {
			pagination.setCurrentPageIndex(pagination.getPageCount());;
		});
		// Bound to pageCount - 1, the last valid index, e.g. 4 when there are 5 pages.
		last.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(pagination.pageCountProperty().subtract(1)));
		
		// 分页控件重建导航按钮后重新插入自定义节点
		ListChangeListener<Node> childrenListener = c -> {
			while (c.next()) {
				if (c.wasAdded() && ! c.wasRemoved() && c.getAddedSize() == 1 && c.getAddedSubList().get(0) == next) {
					addCustomNodes();
				}
			}
		};
		controlBox.getChildren().addListener(childrenListener);
		addCustomNodes();
	}
	public void resetPageShow(String show){
		pageShow.setText(show);
	}
	protected void addCustomNodes() {
		// If first is already in the box, all custom nodes are present; returning avoids inserting
		// them twice. Resulting order: label, first, built-in buttons, last, then a blank spacer
		// label.
		if ( first.getParent() == controlBox) {
			return;
		}
		try {
			controlBox.getChildren().add(0,pageShow);
			controlBox.getChildren().add(1,first);
			controlBox.getChildren().add( last);
			Label alignRight = new Label("      ");
			controlBox.getChildren().add(alignRight);
		}catch (Exception e) {

		}
	}
	public CustomPaginationSkin(CustomPagination pagination) {
		super(pagination);
		patchNavigation();
	}
	public CustomPaginationSkin(CustomPagination pagination,Integer page,Integer pageSize, Integer allData) {
		super(pagination);
		this.customPagination = pagination;
		// patchNavigation runs before allData is assigned, so the label first shows the
		// initializer value 0 until resetPageShow is called.
		patchNavigation();
		this.page=page;
		this.pageSize=pageSize;
		this.allData=allData;
	}
	
	
}
