/*
 * Shows teaching classes one page at a time, with filters on class type, teach method, class name
 * and course name. initialize fills the combo boxes, binds the table, reloads whenever the pager's
 * index changes, builds operation cells with two links, and then loads the first page. loadData
 * sends a PageRequest with a one-based page number and 30 rows per page. A background FxTask reads
 * the filter controls into two filter groups, fetches the page, updates the pager counts and
 * replaces teachClasses. Query goes back to page 0, add appends the class returned by the dialog,
 * and remove deletes the class on the server after confirmation and then drops it from the list.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.page.FilterDescriptor;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.student.ViewCourseStudentsController;
import com.obrira.koala.controller.school.teachclass.AddTeachClassController;
import com.obrira.koala.controller.school.teachclass.MonthCourseConsumesController;
import com.obrira.koala.controller.school.teachclass.ViewClassCourseConsumesController;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachClassEnum;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class TeachClassesController implements Initializable {
    
    @FXML
    private TextField classNameTextField;
    @FXML
    private TextField courseNameTextField;
    @FXML
    private ComboBox<TeachClassEnum> classTypeQuery;
    @FXML
    private ComboBox<String> courseTypeQuery;
    @FXML
    private CustomPagination pagination;
    @FXML
    private TableView<ClassView> classTable;
    @FXML
    private TableColumn operateColumn;
    
    /**
     * The table's backing list: loadData replaces it, the add dialog appends to it, and a
     * successful removal deletes from it by class id. The link handlers also look up rows here by
     * class id.
     */
    private ObservableList<ClassView> teachClasses= FXCollections.observableArrayList();
    
    @Override
    public void initialize(URL location,ResourceBundle resources){
        // Enum values appear in declaration order. The selected index is later sent as classType,
        // and index 0 or no selection (-1) adds no class-type filter.
        classTypeQuery.getItems().setAll(TeachClassEnum.values());
        // The order matters: indexes 0, 1 and 2 map to teach methods in loadData and in the add
        // dialog's argument, while index 3 adds no teach-method filter.
        courseTypeQuery.getItems().addAll("一对一","小组课","多科强化班","全部");
        
        classTable.setItems(teachClasses);
        
        // Every page change reloads that page; newValue is the zero-based index that loadData
        // expects.
        pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable,Number oldValue,Number newValue){
                loadData(newValue.intValue());
            }
        });
        
        // Each cell's value is treated as the row's class id, and the cell draws two links for it.
        operateColumn.setCellFactory(new Callback<TableColumn<ClassView,Integer>,TableCell<ClassView,Integer>>(){
            @Override
            public TableCell<ClassView,Integer> call(TableColumn<ClassView,Integer> param){
                TableCell<ClassView,Integer> tableCell=new TableCell<ClassView,Integer>(){
                    @Override
                    protected void updateItem(Integer classId,boolean empty){
                        super.updateItem(classId,empty);
                        // Cells are reused while scrolling, so an empty cell must clear both text
                        // and graphic.
                        if(empty){
                            setText(null);
                            setGraphic(null);
                        }else{
                            if(classId != null){
                                HBox box=new HBox();
                                box.setSpacing(10);
                                box.setPadding(new Insets(0,8,0,8));
                                box.setAlignment(Pos.CENTER);
                                Hyperlink consumeLink=new Hyperlink("排课信息");
                                KoalaApplication.floatShowTooptip(consumeLink);
                                consumeLink.setOnAction(event -> {
                                    // Finds the row with this class id in teachClasses; get()
                                    // throws NoSuchElementException if no such row is in the list
                                    // when the link is clicked.
                                    ClassView v=teachClasses.stream().filter(course -> course.getClassId() == classId.intValue()).findFirst().get();
                                    // MONTH and HOUR are tested separately, so a course of any
                                    // other type opens no dialog.
                                    if(v.getCourseType() == CourseType.MONTH){
                                        MonthCourseConsumesController.showDialog(v);
                                    }
                                    if(v.getCourseType() == CourseType.HOUR){
                                        ViewClassCourseConsumesController.showDialog(v);
                                    }
                                });
                                Hyperlink studentLink=new Hyperlink("查看学员");
                                studentLink.getStyleClass().add("blue-button0");
                                KoalaApplication.floatShowTooptip(studentLink);
                                studentLink.setOnAction(event -> {
                                    ClassView v=teachClasses.stream().filter(course -> course.getClassId() == classId.intValue()).findFirst().get();
                                    // Opens the student list for the row's class id and class
                                    // name.
                                    ViewCourseStudentsController.showDialog(v.getClassId(),1,v.getClassName());
                                });
                                box.getChildren().addAll(consumeLink,studentLink);
                                setGraphic(box);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });
        loadData(0);
    }
    
    public void loadData(int pageIndex){
        // The pager index is zero-based and the request page one-based: index 0 asks for page 1
        // with 30 rows.
        PageRequest pageRequest=new PageRequest(pageIndex + 1,30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ClassView>>(){
            @Override
            protected PageResult<ClassView> call(){
                // The filter controls are read inside call, so the values used are those present
                // when the task runs.
                String className=classNameTextField.getText();
                String courseName=courseNameTextField.getText();
                int classType=classTypeQuery.getSelectionModel().getSelectedIndex();
                FilterDescriptor filter=new FilterDescriptor(null,null,null,"and");
                if(classType > 0)
                    filter.addFilter("classType",classType,"eq");
                // No selection (-1) and index 3 both add no teach-method filter.
                int courseType=courseTypeQuery.getSelectionModel().getSelectedIndex();
                if(courseType == 0){
                    filter.addFilter("teachMethod",TeachMethod.ONE_TO_ONE,"eq");
                }else if(courseType == 1){
                    filter.addFilter("teachMethod",TeachMethod.TEAM,"eq");
                }else if(courseType == 2){
                    filter.addFilter("teachMethod",TeachMethod.NORMAL,"eq");
                }
                // trim is used only to test for blank input; the untrimmed text is what gets sent.
                if(className.trim().length() > 0)
                    filter.addFilter("className",className,"contains");
                if(courseName.trim().length() > 0)
                    filter.addFilter("courseName",courseName,"contains");
                // The school filter is added unconditionally, so every query is limited to the
                // current school.
                filter.addFilter("schoolId",SchoolLauncher.getInstance().getSchool().getSchoolId(),"eq");
                if(!filter.getFilters().isEmpty())
                    pageRequest.addGroupFilter(filter);
                // second group: only classes whose master is the current user
                filter=new FilterDescriptor(null,null,null,"or");
                SchoolLauncher.getInstance().getTeacher().getTeacherId();
                int userId=SchoolLauncher.getInstance().getUser().getUserId();
                filter.addFilter("masterId",userId,"eq");
                if(!filter.getFilters().isEmpty())
                    pageRequest.addGroupFilter(filter);
                return httpService.pagedClassView(pageRequest);
            }
            
            @Override
            protected void finished(PageResult<ClassView> classViewPageResult){
                // The pager's page count and total are updated before the rows are replaced.
                pagination.setCurrentPageCount(classViewPageResult.getPageCount(pageRequest.getPageSize()),classViewPageResult.getTotalElements());
                List<ClassView> newClassViewList=new ArrayList<>();
                List<ClassView> classViewList=classViewPageResult.getContent();
                for(ClassView bean:classViewList){
                    newClassViewList.add(bean);
                }
                // setAll swaps in the whole page in one change, dropping any rows appended by the
                // add dialog.
                teachClasses.setAll(newClassViewList);
            }
        });
        
    }
    
    @FXML
    public void handleRefreshButtonAction(ActionEvent event){
        // Reloads the current page with the filters as they stand now.
        loadData(pagination.getCurrentPageIndex());
    }
    
    @FXML
    public void handleQueryButtonAction(ActionEvent event){
        // When the index is not already 0, setting it fires the page listener, which loads page 0.
        // On page 0 no change event fires, so the page is loaded directly; either way it loads
        // exactly once.
        if(pagination.getCurrentPageIndex() != 0){
            pagination.setCurrentPageIndex(0);
        }else{
            loadData(0);
        }
    }
    
    @FXML
    public void handleAddPlaceAction(ActionEvent event) throws IOException{
        // The dialog adds a class of the teach method chosen in the query (一对一 when none is).
        int courseType=courseTypeQuery.getSelectionModel().getSelectedIndex();
        // A blank ClassView is passed in. The course-type argument falls back to 0 when nothing is
        // selected (-1) or index 3 is chosen.
        AddTeachClassController.showDialog("add",new ClassView(),courseType >= 0 && courseType < 3 ? courseType : 0,new DialogActionHandler<ClassView>(){
            @Override
            public void okCallback(ClassView o){
                // The new class is appended to the current page without a reload, so the pager's
                // counts and the active filters are not applied to it.
                teachClasses.add(o);
            }
        });
    }
    
    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException{
    
    }
    
    @FXML
    public void handleRemoveBtnAction(ActionEvent action) throws IOException{
        // With no row selected the button does nothing.
        ClassView classView=classTable.getSelectionModel().getSelectedItem();
        if(classView != null){
            Action act=new DialogAction("确定");
            Action action1=Dialogs.create()
                                  .styleClass("cross-platform")
                                  .masthead(null)
                                  .title("提示")
                                  .message("确定删除该数据吗？")
                                  .actions(act,new DialogAction("取消"))
                                  .showConfirm();
            // Only the confirm action leads to deletion; choosing cancel or closing the dialog
            // skips it.
            if(act.equals(action1)){
                // The id is captured before the task starts, so the removal targets the row that
                // was selected when the deletion was confirmed.
                int classId=classView.getClassId();
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>(){
                    @Override
                    protected ExecuteResult<Integer> call(){
                        return RestFactory.getInstance()
                                          .getHttpService()
                                          .removeTeachClassById(classId);
                    }
                    
                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult){
                        // SUCCESS removes every row with that id, and FAIL shows a message for the
                        // result code; any other code changes nothing.
                        if(pageResult.getResultCode() == ResultCode.SUCCESS){
                            teachClasses.removeIf(place -> place.getClassId() == classId);
                        }
                        if(pageResult.getResultCode() == ResultCode.FAIL){
                            showMessage(pageResult.getResultCode());
                        }
                    }
                });
            }
            
        }
    }
    
    @FXML
    public void handleQueryKeyAction(KeyEvent event){
        // Enter loads page 0 directly and leaves the pager's current index unchanged, unlike the
        // query button.
        if(event.getCode() == KeyCode.ENTER)
            loadData(0);
    }
}
