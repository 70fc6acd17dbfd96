/*
 * Lists teachers' teaching records for one school in a paged JavaFX table and exports the filtered
 * records to an .xlsx workbook. The filter controls (teacher name, class name, teaching method,
 * start and end date) are read each time a query is built, so search, paging, refresh and export
 * all use whatever the controls hold at that moment. Each load runs as an FxTask through
 * ExecutorsUtils: call builds a TeachingQuery and asks httpService for a page, and finished writes
 * the rows into the courses list bound to the table and refreshes the attendance summary labels.
 * Export uses the same filters but asks for a single page of up to 20000 records and builds the
 * workbook with Apache POI.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.query.TeachingQuery;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.TeacherTeaching;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.dialog.Dialogs;

public class TeacherTeachingController implements Initializable
{

    @FXML
    private TableView                           courseTable;
    @FXML
    private CustomPagination                            pagination;
    @FXML
    private TableColumn                                 operateColumn;
    @FXML
    private TableColumn                                 checkBoxColumn;
    @FXML
    private TableColumn                                 auditColumn;
    @FXML
    private DatePicker startDate;
    @FXML
    private TextField teacherNameTextField;
    @FXML
    private TextField classNameTextField;
    @FXML
    private ComboBox<String> teachMethod;
    @FXML
    private DatePicker endDate;
    
    @FXML
    private Label shouldAttendance;
    @FXML
    private Label actualAttendance;
    @FXML
    private Label absencePro;
    @FXML
    private Label outWorkPro;
    @FXML
    private Label yinchuNum;
    @FXML
    private Label shichuNum;
    @FXML
    private Label chuqinRate;
    @FXML
    private Label queqinRate;
    /** 当期课程 **/
    private ObservableList<TeacherTeaching> courses       = FXCollections.observableArrayList();   
    /**
     * Choices for the teaching-method combo box: the first entry, "全部", means no method filter,
     * and each other entry is an enum's toString, which the query builders compare against to map
     * the selection back to a TeachMethod.
     */
    private ObservableList<String> methods = FXCollections.observableArrayList("全部",TeachMethod.ONE_TO_ONE.toString(),TeachMethod.TEAM.toString(),TeachMethod.NORMAL.toString()); 
    
    
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // The default date range runs from one month before today up to today. Both pickers are
        // made non-editable, so dates can only be picked, not typed.
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        startDate.setValue(localDate.plusMonths(-1));
        startDate.setEditable(false);
        endDate.setEditable(false);
        // 数据绑定
        this.courseTable.setItems(this.courses);
        this.teachMethod.setItems(this.methods);
        // Every page change reloads that page with the current filters. Registering the listener
        // does not fire it, so the first page is loaded explicitly afterwards.
        this.pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                loadData(newValue.intValue());
            }
        });
        this.loadData(0);
    }

    /**
     * 获取当期排课数据
     * 
     * @param pageIndex 页码
     */
    public void loadData(int pageIndex)
    {
        // The pagination control counts pages from 0 and the query from 1, so page index 0 becomes
        // page 1. Pages hold 30 rows. The query is final so finished can read its page size back.
        final TeachingQuery<TeacherTeaching> pageRequest = new TeachingQuery<>(pageIndex + 1, 30);        
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<TeacherTeaching>>()
        {
            @Override
            protected PageResult<TeacherTeaching> call()
            {                
                String teacherName = teacherNameTextField.getText();
                String className = classNameTextField.getText();
               
                // Blank or whitespace-only text fields add no filter. When a field is used, the
                // untrimmed text is sent.
                if(className.trim().length()>0){
                    pageRequest.setClassName(className);
                }
                if(teacherName.trim().length()>0){
                    pageRequest.setTeacherName(teacherName);
                }
                String tMethod = teachMethod.getSelectionModel().getSelectedItem();
                // Having no selection (the initial state) or choosing "全部" leaves the method
                // filter unset. Any other text that matches none of the three enum names sets the
                // method to null.
                if(tMethod != null && !tMethod.equals("全部")){
                    TeachMethod method = null;
                    if(tMethod.equals(TeachMethod.ONE_TO_ONE.toString())){
                        method = TeachMethod.ONE_TO_ONE;
                    }else if(tMethod.equals(TeachMethod.TEAM.toString())){
                        method = TeachMethod.TEAM;
                    }else if(tMethod.equals(TeachMethod.NORMAL.toString())){
                        method = TeachMethod.NORMAL;
                    }
                    pageRequest.setTeachMethod(method);
                }                
                // Both dates are formatted with the shared CalendarUtils formatter before being
                // sent.
                pageRequest.setStartDate(CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                pageRequest.setEndDate(CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
                // The school comes from the SchoolLauncher singleton, so results are limited to
                // the school currently loaded in the launcher.
                pageRequest.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                return httpService.pagedTeachingCourse(pageRequest);
            }
            @Override
            protected void finished(PageResult<TeacherTeaching> teachingPageResult)
            {
                // The page count is computed with the same page size the query used, so the pager
                // agrees with the rows actually returned.
                pagination.setCurrentPageCount(teachingPageResult.getPageCount(pageRequest.getPageSize()), teachingPageResult.getTotalElements());
                courses.setAll(teachingPageResult.getContent());
                
                int attendNumber = 0;
                int absenceNumber = 0;
                // The totals cover only the rows on the current page, not every record that
                // matches the filters. The second sum adds actual attendance even though its
                // variable is named absenceNumber.
                for(TeacherTeaching teaching:teachingPageResult.getContent()){
                    attendNumber +=teaching.getNumberAttendence();
                    absenceNumber +=teaching.getActualAttendence();
                }
                shouldAttendance.setText(attendNumber+"");
                actualAttendance.setText(absenceNumber+"");
                // A zero expected count would make both divisions divide by zero, so that case
                // shows "0%" directly.
                if(attendNumber>0){
                   Double attendNumberD = new Double(attendNumber);
                   Double absenceNumberD = new Double(absenceNumber);
                   
                   // Shows the share of expected attendance that did not attend. For example, with
                   // 40 expected and 30 actual, (40 - 30) / 40 = 0.25 is passed to mul with 100
                   // and 2, and the label gets "%" appended.
                   absencePro.setText(DoubleMathUtil.mul(DoubleMathUtil.div(DoubleMathUtil.sub(attendNumberD.doubleValue(), absenceNumberD.doubleValue()), attendNumber),100,2)+"%");
                   
                   // Shows the share that did attend. With 40 expected and 30 actual, 30 / 40 =
                   // 0.75 is multiplied by 100.
                   String outWorkProValue = DoubleMathUtil.mul(DoubleMathUtil.div(absenceNumber, attendNumber),100,2)+"%";
                   outWorkPro.setText(outWorkProValue);
                }else{
                    absencePro.setText("0%");
                    outWorkPro.setText("0%");
                }                                        
            }
        });
    }
    /**
     * 计算所有数据
     * @param pageRequest
     */
    private void calAttendanceInfo (final TeachingQuery<TeacherTeaching> pageRequest) 
    {
         // Fetches summary figures for the whole query instead of one page. The result list must
         // hold at least three values, read by position: index 0 is expected attendance, 1 is
         // actual attendance, 2 goes to absencePro as-is, with no "%" added.
         ExecutorsUtils.getInstance().execute(new FxTask<List<Double>>()
        {

            @Override
            protected List<Double> call()
            {
                return httpService.getAllAttendanceInfoList(pageRequest);
            }

            @Override
            protected void finished(List<Double> doubles)
            {
                shouldAttendance.setText(doubles.get(0)+"");
                actualAttendance.setText(doubles.get(1)+"");
                absencePro.setText(doubles.get(2)+"");
            }           
         });
    }

    /**
     * 单击搜索按钮事件
     * @param action
     */
    @SuppressWarnings("unchecked")
    @FXML
    public void handleSearchBtnAction(ActionEvent action){
        // An end date after today shows a warning and loads nothing. A null end date passes this
        // check. A new search always starts from the first page.
        if(this.endDate.getValue() != null && this.endDate.getValue().isAfter(LocalDate.now())){
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("结束日期必须小于等于当前时间！").showWarning();
            return;
        }
        loadData(0);
    }
    
    /**
     * 导出Excel事件
     * @param event
     * @throws UnsupportedEncodingException
     */
    @FXML
    public void handleExportButtonAction(ActionEvent event) throws UnsupportedEncodingException{
        // The save dialog suggests the name "老师授课表" and offers only .xlsx files. If the dialog is
        // cancelled it returns null and nothing is exported.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("导出EXCEL文件");
        fileChooser.setInitialFileName("老师授课表");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("XLSX Files", "*.xlsx"));
        
        // A new, separate Stage owns the save dialog rather than the table's window.
        Stage stage = new Stage();
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            exportStudentCourses(file.getAbsolutePath());
        }
    }
    /**
     * 导出老师授课数据到Excel中
     * @param fileName
     */
    private void exportStudentCourses(String fileName)
    {
        // Export requests a single page of 20000 rows, so only the first 20000 matching records
        // can be written.
        final TeachingQuery<TeacherTeaching> pageRequest = new TeachingQuery<>(1, 20000);        
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<TeacherTeaching>>()
        {
            @Override
            protected PageResult<TeacherTeaching> call()
            {                
                String teacherName = teacherNameTextField.getText();
                String className = classNameTextField.getText();
               
                if(className.trim().length()>0){
                    pageRequest.setClassName(className);
                }
                if(teacherName.trim().length()>0){
                    pageRequest.setTeacherName(teacherName);
                }
                String tMethod = teachMethod.getSelectionModel().getSelectedItem();
                // This mapping differs from loadData: any selection other than "全部" that is not
                // ONE_TO_ONE or NORMAL becomes TEAM, instead of null.
                if(tMethod != null && !tMethod.equals("全部")){
                    TeachMethod method = null;
                    if(tMethod.equals(TeachMethod.ONE_TO_ONE.toString())){
                        method = TeachMethod.ONE_TO_ONE;
                    }else if(tMethod.equals(TeachMethod.NORMAL.toString())){
                        method = TeachMethod.NORMAL;
                    }else{
                        method = TeachMethod.TEAM;
                    }
                    pageRequest.setTeachMethod(method);
                }                
                pageRequest.setStartDate(CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
                pageRequest.setEndDate(CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
                pageRequest.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
                return httpService.pagedTeachingCourse(pageRequest);
            }
            @Override
            protected void finished(PageResult<TeacherTeaching> teachingPageResult)
            {  
                List<TeacherTeaching> teacherTeachingList = teachingPageResult.getContent();
                
                // The workbook is built in finished, from the records the query returned. Row 0
                // holds the centred header cells and each record goes one row below.
                XSSFWorkbook wb = new XSSFWorkbook();
                XSSFSheet sheet = wb.createSheet("老师授课统计");
                XSSFRow row = sheet.createRow(0);
                // 设置样式
                XSSFCellStyle style = wb.createCellStyle();
                style.setAlignment(XSSFCellStyle.ALIGN_CENTER);
                
                XSSFCell cell = row.createCell(0);
                cell.setCellValue("任课老师");
                // POI sets column width in units of 1/256 of a character. The width here is the
                // header's byte length in the platform's default charset times 256, or times 512
                // for columns 1 to 3 (twice as wide). For example, "任课老师" is 12 bytes in UTF-8,
                // giving 3072, which is 12 characters.
                sheet.setColumnWidth(0, cell.getStringCellValue().getBytes().length * 256);
                cell.setCellStyle(style);
                cell = row.createCell(1);
                cell.setCellValue("班级名称");
                cell.setCellStyle(style);
                sheet.setColumnWidth(1, cell.getStringCellValue().getBytes().length * 512);
                cell = row.createCell(2); 
                cell.setCellValue("授课方式");
                cell.setCellStyle(style);
                sheet.setColumnWidth(2, cell.getStringCellValue().getBytes().length * 512);               
                cell = row.createCell(3);
                cell.setCellValue("上课时间");
                cell.setCellStyle(style);
                sheet.setColumnWidth(3, cell.getStringCellValue().getBytes().length * 512);
                cell = row.createCell(4);
                cell.setCellValue("课时长(分钟)");
                cell.setCellStyle(style);
                sheet.setColumnWidth(4, cell.getStringCellValue().getBytes().length * 256);
                cell = row.createCell(5);
                cell.setCellValue("应出勤人数");
                sheet.setColumnWidth(5, cell.getStringCellValue().getBytes().length * 256);
                cell.setCellStyle(style);
                cell = row.createCell(6);
                cell.setCellValue("实出勤人数");
                sheet.setColumnWidth(6, cell.getStringCellValue().getBytes().length * 256);
                cell.setCellStyle(style);
                cell = row.createCell(7);
                cell.setCellValue("课时收入(元)");
                sheet.setColumnWidth(7, cell.getStringCellValue().getBytes().length * 256);
                cell.setCellStyle(style);
                try
                {
                    // Record i goes to row i + 1, below the header. Each row reads teacher,
                    // curriculum, class and course objects by chained getters, so all of them must
                    // be present on every record.
                    for(int i=0;i<teacherTeachingList.size();i++){
                        row = sheet.createRow(i + 1);
                        TeacherTeaching teaching = teacherTeachingList.get(i);
                        row.createCell(0).setCellValue(teaching.getTeacher().getTeacherName());
                        row.createCell(1).setCellValue(teaching.getCurriculum().getTeachClass().getClassName());
                        row.createCell(2).setCellValue(teaching.getCourse().getTeachMethod().toString());
                        row.createCell(3).setCellValue(teaching.getCurriculum().getCourseTimeRange());
                        row.createCell(4).setCellValue(teaching.getCourseTime());
                        row.createCell(5).setCellValue(teaching.getNumberAttendence());
                        row.createCell(6).setCellValue(teaching.getActualAttendence());
                        row.createCell(7).setCellValue(teaching.getCourseIncome());
                    }
                    // The file is written only after every row is built; an I/O failure is shown.
                    FileOutputStream fos = new FileOutputStream(new File(fileName));
                    wb.write(fos);
                    fos.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("导出失败!").showError();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("导出失败!").showError();
                }                
            }
        });
    }
    /**
     * 鼠标右键事件       
     * @param event
     */
    @FXML
    public void handleMouseAction(MouseEvent event){
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }
    
    @FXML
    public void handleRefreshButtonAction(ActionEvent event){
        // Refresh reloads the page currently shown, using the current filters, instead of going
        // back to the first page.
        loadData(pagination.getCurrentPageIndex());
    }      
}
