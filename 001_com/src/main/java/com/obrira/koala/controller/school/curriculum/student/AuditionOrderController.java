/*
 * Shows audition orders in a paged table of 30 rows per page. The table is filtered by one of
 * three teaching methods chosen with toggle buttons: team is 0, common is 1 and day is 2. Every
 * reload goes through loadData, which builds the query and fetches it on a worker via
 * ExecutorsUtils. It then fills the shared auditionOrders list, which both the table and each
 * row's action cell read. The teachMethod field is the shared state: toggle handlers set it before
 * reloading, and row links and the add dialog read its value when clicked.
 */
package com.obrira.koala.controller.school.curriculum.student;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.page.Pager;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.teachclass.AddTeachClassController;
import com.obrira.koala.entity.AuditionOrder;
import com.obrira.koala.entity.Student;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.TeacheClassVo;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;

public class AuditionOrderController  implements Initializable{
	@FXML //  fx:id="pagination"
	private CustomPagination pagination;
	
	@FXML //  fx:id="auditiionOrderTable"
	private TableView<AuditionOrderView> auditiionOrderTable; 
	
	@FXML //  fx:id="operateColumn"
	private TableColumn operateColumn; 
	
	@FXML //  fx:id="teamClass"
	private ToggleButton teamClass; 
	
	@FXML //  fx:id="commonClass"
	private ToggleButton commonClass; 
	
	@FXML //  fx:id="dayClass"
	private ToggleButton dayClass; 

    /**
     * Teaching method sent as the teachMethod filter and passed to dialogs; it starts at 0 to
     * agree with the team toggle selected in initialize.
     */
    Integer teachMethod = 0;
	
	/**
	 * Backing list for the table; loadData replaces its content with each page, and action cells
	 * look up their order in it by id.
	 */
	private ObservableList<AuditionOrderView> auditionOrders = FXCollections.observableArrayList();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// One group makes selecting a button deselect the other two; team is preselected to match
		// teachMethod 0.
		ToggleGroup toggleGroup = new ToggleGroup();
		teamClass.setToggleGroup(toggleGroup);
		teamClass.setSelected(true);
		
		commonClass.setToggleGroup(toggleGroup);
		dayClass.setToggleGroup(toggleGroup);
		// Page changes from the pagination control reload that page; loadData turns the zero-based
		// index into the request's page number.
		pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>(){
			@Override
			public void changed(
					ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				loadData(newValue.intValue());
				
			}
			
		});
		
		// The operate column holds an order id; each non-empty cell builds a pay link and an
		// enrolment-info link for the order with that id.
		operateColumn.setCellFactory(new Callback<TableColumn<AuditionOrderView,Integer>,
				TableCell<AuditionOrderView,Integer>>() {
			@Override public TableCell<AuditionOrderView,Integer> call(TableColumn<AuditionOrderView,Integer> param) {  
				final TableCell<AuditionOrderView,Integer> tableCell = new TableCell<AuditionOrderView,Integer>() {  
					@Override protected void updateItem(Integer item, boolean empty) {  
						super.updateItem(item, empty);
						// Cells are reused across rows, so clearing text and graphic on empty
						// stops a recycled cell from showing another row's links.
						if (empty) {  
							setText(null);  
							setGraphic(null);  
						} else if (item != null) {  
							final HBox box = new HBox();
							box.setAlignment(Pos.CENTER);
							box.setSpacing(10);
							box.setPadding(new Insets(0, 8, 0, 8));
							final Hyperlink curriLink = new Hyperlink("缴费");
							KoalaApplication.floatShowTooptip(curriLink);
						     
						    // Finds this row's order in the current page; get() throws
						    // NoSuchElementException if the id is not in auditionOrders, so the
						    // column value must be an order id from the loaded page.
						    final AuditionOrderView auditionOrder = auditionOrders.stream()
									.filter(course -> course.getOrderId() == item.intValue())
									.findFirst().get();
						    // An order in state 1 gets its pay link disabled.
						    if(auditionOrder.getOrderState() == 1){
						    	curriLink.setDisable(true);
						    }
						    // The student is fetched through the HTTP service at click time, so
						    // the report check uses the current record; payment stops with a
						    // warning until the student is reported.
						    curriLink.setOnAction(event -> {
						    	Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(auditionOrder.getStudentId());
								if(!student.getIsReport()){
									Dialogs.create()
									.styleClass("cross-platform")
									.masthead(null)
									.title("提示")
									.message("请先建学籍！")
									.showWarning();
									return;
								}
                                if (teachMethod != 2){
                                    try {
                                        FXMLLoader fxmlLoader = new FXMLLoader(AuditionOrderPayController.class.getResource("AuditionOrderPay.fxml"));
                                        BorderPane vBox = null;
                                        vBox =fxmlLoader.load();
                                        AuditionOrderPayController controller = fxmlLoader.getController();
                                        // The pay dialog receives the clicked order, and its OK
                                        // callback reloads the list from page 0.
                                        controller.setAuditionOrder(auditionOrder);

                                        controller.setDialogActionHandler(new DialogActionHandler<AuditionOrder>() {
                                            @Override
                                            public void okCallback(AuditionOrder auditionOrder) {
                                                loadData(0);
                                            }
                                        });
                                        KoalaApplication.showModalMessage(vBox);

                                    }catch (IOException e){
                                        e.printStackTrace();
                                    }
                                }else{
                                    try {
                                        FXMLLoader fxmlLoader = new FXMLLoader(AuditionOrderPayController.class.getResource("AuditionOrderPay.fxml"));
                                        BorderPane vBox = null;
                                        vBox =fxmlLoader.load();
                                        AuditionOrderPayController controller = fxmlLoader.getController();
                                        controller.setAuditionOrder(auditionOrder);

                                        controller.setDialogActionHandler(new DialogActionHandler<AuditionOrder>() {
                                            @Override
                                            public void okCallback(AuditionOrder auditionOrder) {
                                                loadData(0);
                                            }
                                        });
                                        KoalaApplication.showModalMessage(vBox);

                                    }catch (IOException e){
                                        e.printStackTrace();
                                    }
                                }
								
						    });
						    
						    final Hyperlink consumeLink = new Hyperlink("报读信息");
						    KoalaApplication.floatShowTooptip(consumeLink);
						    // Fetches the student on click and passes teachMethod as it is when
						    // clicked, not as it was when the cell was built.
						    consumeLink.setOnAction(event -> {
						    	Student student = RestFactory.getInstance().getHttpService().getStudenByStudentId(auditionOrder.getStudentId());
						    	ViewStudentClassOnlyController.showDialog(student,teachMethod);
						    });
						    box.getChildren().addAll(curriLink,consumeLink);
							setGraphic(box);
						}  
					}  
				};  
				return tableCell;  
			}
		});
		
		loadData(0);
	}
	
	


	public void loadData(int pageIndex){
		// Pagination is zero-based while the request page starts at 1: index 0 asks for page 1,
		// rows 1–30; index 2 asks for page 3, rows 61–90.
		PageRequest pageRequest = new PageRequest(pageIndex +1 , 30);
		
		
		
		ExecutorsUtils.getInstance().execute(new FxTask<PageResult<AuditionOrderView>>(){
			@Override
			protected PageResult<AuditionOrderView> call() {
				
				// Filters are added inside call(), on the worker, so role, user and school are
				// read when the task runs; counselors only see orders whose creator id is their
				// own user id.
				if(Constant.APP_ROLE_COUNSELOR.equals(SchoolLauncher.getRole().getRoleCode())){
				
					pageRequest.addFilter("createorId", String.valueOf(SchoolLauncher.getInstance().getUser().getUserId()), "eq");

				}
				// teachMethod is read when the task runs, so its value at that moment decides
				// which orders come back.
				pageRequest.addFilter("teachMethod", teachMethod, "eq");
				pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
				return httpService.pagedAuditionOrderView(pageRequest);
			}

			@Override
			protected void finished(PageResult<AuditionOrderView> classViewPageResult) {
				// A null result leaves both the table and the pagination control as they were.
				if(null != classViewPageResult){
					
					// Page count and total are set before the rows are replaced, using the
					// request's page size of 30.
					pagination.setCurrentPageCount(classViewPageResult.getPageCount(pageRequest.getPageSize()), classViewPageResult.getTotalElements());

					// A null content list keeps the previous page's rows on screen.
					if(classViewPageResult.getContent() != null)
						auditionOrders.setAll(classViewPageResult.getContent());
					
					auditiionOrderTable.setItems(auditionOrders);
					
				}
			}
			
		});

	}
	
	public void loadDataMyBatis(int pageIndex){
		Pager page = new Pager(pageIndex, 30);
		TeacheClassVo param = new TeacheClassVo();
		param.setPager(page);
		param.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
		ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<TeacheClassVo>>(){
			@Override
			protected MybatisPage<TeacheClassVo> call() {
				
				return httpService.pageTeachClass(param);
			}

			@Override
			protected void finished(MybatisPage<TeacheClassVo> teacheClassPage) {
				pagination.setCurrentPageCount(teacheClassPage.getPageCount(page.getPageSize()), teacheClassPage.getTotalElements());
			}

		});

	}
	@FXML 
    public void selectDayClassButtonAction(ActionEvent event) {
		// Highlights the day button, resets the other two to the grey base, then reloads from page
		// 0 with teachMethod 2.
		dayClass.setStyle("-fx-base: #FFE5B4;");
		commonClass.setStyle("-fx-base: #E4E4E4;");
		teamClass.setStyle("-fx-base: #E4E4E4;");
		teachMethod = 2;
		loadData(0);
    }
	@FXML 
    public void selectCommonClassButtonAction(ActionEvent event) {
		// Same pattern for the common button, with teachMethod 1.
		commonClass.setStyle("-fx-base: #FFE5B4;");
		teamClass.setStyle("-fx-base: #E4E4E4;");
		dayClass.setStyle("-fx-base: #E4E4E4;");
		teachMethod = 1;
		loadData(0);
    }
	@FXML 
    public void selectTeamClassButtonAction(ActionEvent event) {
		// Same pattern for the team button, restoring teachMethod 0.
		teamClass.setStyle("-fx-base: #FFE5B4;");
		commonClass.setStyle("-fx-base: #E4E4E4;");
		dayClass.setStyle("-fx-base: #E4E4E4;");
		teachMethod = 0;
		loadData(0);
    }
	@FXML 
    public void handleRefreshButtonAction(ActionEvent event) {
		// Refresh keeps the current page, unlike query and Enter, which go back to page 0.
		loadData(pagination.getCurrentPageIndex());
    }
    
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
    	loadData(0);
     }
    
    @FXML
    public void handleAddPlaceAction(ActionEvent event) throws IOException {
    	// A new, empty ClassView is passed in add mode with the current teachMethod; OK reloads
    	// from page 0.
    	final ClassView classView = new ClassView();
    	AddTeachClassController.showDialog("add",classView,teachMethod,new DialogActionHandler<ClassView>(){

			@Override
			public void okCallback(ClassView o) {
				loadData(0);
			}
    	});
     
	}
    
    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
    	// Only Enter triggers a query; other keys are ignored.
    	if(event.getCode() == KeyCode.ENTER){
    		loadData(0);
    	}
     }

}
