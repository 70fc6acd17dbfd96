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
	 * A count of zero still shows one page. The skin is made here if none exists yet (a page that
	 * arrives before the pagination is in a scene), since paginationSkin is set in createDefaultSkin.
	 */
	public void setCurrentPageCount(int pageCount,long allDatas){
		if(paginationSkin==null){
			setSkin(createDefaultSkin());
		}
		if(pageCount==0){
			setPageCount(1);
			paginationSkin.resetPageShow("共"+allDatas+" 条记录");
		}else{
			setPageCount(pageCount);
			paginationSkin.resetPageShow("共"+allDatas+" 条记录");
		}
	}
}
