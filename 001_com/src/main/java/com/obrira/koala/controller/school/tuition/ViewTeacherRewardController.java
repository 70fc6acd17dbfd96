/*
 * Shows a teacher's reward details in two tables: class summaries for a date range and teaching
 * method, and a paged list for the selected class. showDialog loads the layout and calls setData,
 * which stores the dates, sets the title and fetches the class summaries in the background. When
 * they arrive, the first row is selected and loadStudentClass fetches its first page of 15 rows.
 * Clicking a row, changing classPagination's page or refreshing reloads the lower table; the three
 * toggle buttons set teachMethod, restyle themselves and call setData again. startDate, endDate
 * and teacherRewardVo, set by setData, are reused by every later reload.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.vo.TeacherRewardVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

/**
 * <b>类型：</b>ViewTeacherRewardController.java <br/>
 * <b>说明：</b>老师课酬明细查看<br/>
 * <b>超类：</b>com.obrira.koala.application.controls.dialog.DialogController <br/>
 * <b>实现接口：</b>javafx.fxml.Initializable
 */
@SuppressWarnings("all")
public class ViewTeacherRewardController extends DialogController implements Initializable {

	@FXML
	Label title;

	@FXML
	Label classTitle;
	@FXML
	Label studentTitle;

	/**
	 * Upper table of per-class summaries; its selected row decides which class the lower table
	 * shows.
	 */
	@FXML
	TableView<TeacherRewardVo> classRewardTable;
	/**
	 * Pages the lower table; setData resets it to zero pages and loadStudentClass sets the real
	 * page count and total.
	 */
	@FXML
	private CustomPagination classPagination;

	// 课酬明细
	private ObservableList<TeacherRewardVo> classTeacherRewards = FXCollections.observableArrayList();

	@FXML
	TableView<TeacherRewardVo> teacherRewardTable;

	/**
	 * Non-null once setData has run; the row-click and refresh handlers check it before loading
	 * anything.
	 */
	private TeacherRewardVo teacherRewardVo;

	// 按课的方法
	@FXML
	private ToggleButton teamClass;
	@FXML
	private ToggleButton commonClass;
	@FXML
	private ToggleButton dayClass;

	@FXML
	private CustomPagination pagination;

	/**
	 * Sent to the server as a string: 0 for teamClass, 1 for commonClass and 2 for dayClass, as
	 * set by the toggle handlers. The start value 0 matches teamClass being preselected.
	 */
	Integer teachMethod = 0;

	// 开始时间查询条件
	private String startDate;

	//结束时间查询条件
	private String endDate;

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// Putting the three buttons in one group makes selecting one deselect the others.
		final ToggleGroup toggleGroup = new ToggleGroup();
		teamClass.setToggleGroup(toggleGroup);
		teamClass.setSelected(true);
		commonClass.setToggleGroup(toggleGroup);
		dayClass.setToggleGroup(toggleGroup);

		teachMethod = 0;

		// 班级课酬变动监听
		classPagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
			// Every page change on classPagination reloads the selected class at the new page; the
			// event argument is unused.
			handleRefreshButtonAction(null);
		});
	}

	/**
	 * <b>方法名：</b>setData<br>
	 * <b>功能说明：</b>显示课酬明细信息<br>
	 *
	 * @param teacherRewardVo 课酬统计信息
	 */
	public void setData(final TeacherRewardVo teacherRewardVo, final String startDateParam, final String endDateParam) {
		this.startDate = startDateParam;
		this.endDate = endDateParam;
		LocalDate nowDate = LocalDate.now();
		Teacher teacher = SchoolLauncher.getInstance().getTeacher();

		Integer teacherId = teacherRewardVo.getTeacherId();

		// With a logged-in teacher from SchoolLauncher the title reads as the user's own rewards;
		// otherwise it names the teacher from the passed summary.
		if (null != teacher) {
			teacherId = teacher.getTeacherId();
			title.setText("我的课酬明细");
		} else {
			title.setText(teacherRewardVo.getTeacherName() + "老师的课酬明细");
		}

		this.teacherRewardVo = teacherRewardVo;
		// The query takes its teacher id from the passed summary, its school from SchoolLauncher
		// and the current teachMethod as text, for example "2" for the day view.
		final Map<String, Object> params = new HashMap<>();
		// 按班级查询
		params.put("teacherId", teacherRewardVo.getTeacherId());
		params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("teachMethod", teachMethod + "");

		ExecutorsUtils.getInstance().execute(new FxTask<List<TeacherRewardVo>>() {
			@Override
			protected List<TeacherRewardVo> call() {
				return httpService.queryTeacherRewardsByClass(params);
			}

			@Override
			protected void finished(final List<TeacherRewardVo> classRewards) {
				// Resets the pager before the new data arrives, so a stale page count from the
				// previous class is not shown.
				classPagination.setCurrentPageCount(0, 0);
				if (null != classRewards && classRewards.size() > 0) {
					classRewardTable.getItems().clear();
					classRewardTable.getItems().addAll(classRewards);
					// 默认加载第一个
					classRewardTable.getSelectionModel().select(0);
					// After each reload the first class is selected and its page 0 is loaded,
					// keeping the lower table in step with the highlighted row.
					loadStudentClass(0, classRewards.get(0));
				} else {
					// An empty or null result clears both tables and the lower title.
					classRewardTable.getItems().clear();
					teacherRewardTable.getItems().clear();
					studentTitle.setText("");
				}
			}
		});
	}

	/**
	 * <b>方法名：</b>handleMouseAction<br>
	 * <b>功能说明：</b>选中班级课酬明细，加载班级学生课酬明细，<br>
	 *
	 * @param event 鼠标选中事件
	 */
	@FXML
	public void handleMouseAction(final MouseEvent event) {
		TeacherRewardVo teacherReward = classRewardTable.getSelectionModel().getSelectedItem();
		if (teacherRewardVo != null && teacherReward != null) {
			loadStudentClass(0, teacherReward);
		}
	}

	/**
	 * <b>方法名：</b>loadStudentClass<br>
	 * <b>功能说明：</b>加载班级学生课酬明细，<br>
	 *
	 * @param pageIndex      分页码
	 * @param teacherReward 课酬明细
	 */
	public void loadStudentClass(final int pageIndex, final TeacherRewardVo teacherReward) {
		// 设置标题
		studentTitle.setText(teacherReward.getClassName() + "课酬明细");
		Map<String, Object> params = new HashMap<>();
		// Requests pages of 15 rows at the given page index.
		final Pager pager = new Pager(pageIndex, 15);
		params.put("pager", pager);
		params.put("classId", teacherReward.getClassId());

		// The teacher id comes from the stored summary, not from the clicked row, and the dates
		// are the ones saved by setData.
		params.put("teacherId", teacherRewardVo.getTeacherId());
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<TeacherRewardVo>>() {

			@Override
			protected MybatisPage<TeacherRewardVo> call() {
				return httpService.pageTeacherRewardInfoByClass(params);
			}

			@Override
			protected void finished(final MybatisPage<TeacherRewardVo> teacherRewardVoMybatisPage) {
				// Expects a non-null page result; its page count, taken with the same page size of
				// 15, and its total element count update classPagination.
				classPagination.setCurrentPageCount(teacherRewardVoMybatisPage.getPageCount(pager.getPageSize()), teacherRewardVoMybatisPage.getTotalElements());
				List<TeacherRewardVo> list = teacherRewardVoMybatisPage.getContent();
				if (null != list && list.size() > 0) {
					// The latest page is held in classTeacherRewards and copied into the lower
					// table.
					classTeacherRewards.setAll(list);
					teacherRewardTable.getItems().clear();
					teacherRewardTable.getItems().setAll(classTeacherRewards);
				} else {
					teacherRewardTable.getItems().clear();
				}
			}
		});
	}

	/**
	 * <b>方法名：</b>showDialog<br>
	 * <b>功能说明：</b>显示课酬明细信息<br>
	 *
	 * @param teacherRewardVo 课酬统计信息
	 */
	public static void showDialog(final TeacherRewardVo teacherRewardVo, final String startDate, final String endDate) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(ViewTeacherRewardController.class.getResource("ViewTeacherReward.fxml"));
			BorderPane vBox = fxmlLoader.load();
			ViewTeacherRewardController controller = fxmlLoader.getController();
			controller.setData(teacherRewardVo, startDate, endDate);
			KoalaApplication.showModalMessage(vBox);
		} catch (final Exception e) {
			// Any failure while loading or filling the dialog is only printed, and the dialog is
			// not shown.
			e.printStackTrace();
		}
	}

	/**
	 * <b>方法名：</b>handleRefreshButtonAction<br>
	 * <b>功能说明：</b>班级学生课酬明细变动处理，<br>
	 *
	 * @param actionEvent 事件
	 */
	public void handleRefreshButtonAction(final ActionEvent actionEvent) {
		TeacherRewardVo teacherReward = classRewardTable.getSelectionModel().getSelectedItem();
		if (teacherRewardVo != null && teacherReward != null) {
			// Reloads the selected class at classPagination's current page instead of returning to
			// page 0.
			loadStudentClass(classPagination.getCurrentPageIndex(), teacherReward);
		}
	}

	/**
	 * <b>方法名：</b>selectDayClassButtonAction<br/>
	 * <b>功能说明：</b>选择按天查看 <br/>
	 *
	 * @param event 事件
	 */
	@FXML
	public void selectDayClassButtonAction(final ActionEvent event) {
		// The chosen button gets a highlighted base colour and the other two a grey one.
		teamClass.setStyle("-fx-base: #E4E4E4;");
		commonClass.setStyle("-fx-base: #E4E4E4;");
		dayClass.setStyle("-fx-base: #FFE5B4;");

		// setData re-runs with the stored summary and dates, so only the teaching method changes
		// between reloads.
		teachMethod = 2;

		// 重新加载数据
		setData(teacherRewardVo, this.startDate, this.endDate);
	}

	/**
	 * <b>方法名：</b>selectCommonClassButtonAction<br/>
	 * <b>功能说明：</b>选择按普通课查看 <br/>
	 *
	 * @param event 事件
	 */
	@FXML
	public void selectCommonClassButtonAction(final ActionEvent event) {
		// Set before setData is called so the reload sends 1.
		teachMethod = 1;

		teamClass.setStyle("-fx-base: #E4E4E4;");
		commonClass.setStyle("-fx-base: #FFE5B4;");
		dayClass.setStyle("-fx-base: #E4E4E4;");
		// 重新加载数据
		setData(teacherRewardVo, this.startDate, this.endDate);
	}

	/**
	 * <b>方法名：</b>selectTeamClassButtonAction<br/>
	 * <b>功能说明：</b>选择按小班课查看 <br/>
	 *
	 * @param event 事件
	 */
	@FXML
	public void selectTeamClassButtonAction(final ActionEvent event) {
		// Resets to 0, the same value initialize uses for the preselected teamClass.
		teachMethod = 0;
		teamClass.setStyle("-fx-base: #FFE5B4;");
		commonClass.setStyle("-fx-base: #E4E4E4;");
		dayClass.setStyle("-fx-base: #E4E4E4;");
		// 重新加载数据
		setData(teacherRewardVo, this.startDate, this.endDate);
	}

}
