package com.obrira.koala.application.controls;

import javafx.scene.control.Pagination;
import javafx.scene.control.Skin;

public class CustomPagination extends Pagination {
	
	public Integer page=0;
	public Integer  pageSize=0;
	public Integer allDatas=0;
	CustomPaginationSkin paginationSkin;
	@Override
	protected Skin<?> createDefaultSkin() {
		paginationSkin = new CustomPaginationSkin(this,page,pageSize,allDatas);
		setStyle("-fx-page-information-alignment: right;");
		return paginationSkin;
	}
	/**
	 * Call only after the skin exists, because paginationSkin is set in createDefaultSkin. A count
	 * of zero still shows one page.
	 */
	public void setCurrentPageCount(int pageCount,long allDatas){
		if(pageCount==0){
			setPageCount(1);
			paginationSkin.resetPageShow("共"+allDatas+" 条记录");
		}else{
			setPageCount(pageCount);
			paginationSkin.resetPageShow("共"+allDatas+" 条记录");
		}
	}
}
