/*
 * Builds the main window after login: it sets the short organisation name, lets the top and bottom
 * toolbars drag and maximise the stage, and fills the menu bar with one toggle button per menu
 * fetched for the current role, which QuickPath then uses to open content. A Timer started in
 * initialize polls for messages every two hours, and each poll rebuilds the reminder labels in the
 * remind pane on a background task. When any reminder exists, remindStart begins a RemindFade
 * cycle driven by a second Timer. Mouse handlers on the pane pause, resume or open the current
 * reminder, and listn keeps clicked nodes so addStackNode can hand the latest one back.
 */
package com.obrira.koala.controller;

import com.obrira.core.util.PropertyUtil;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.SystemLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.MenuModel;
import com.obrira.koala.application.Menus;
import com.obrira.koala.application.controls.WindowButtons;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.profile.FeedBackController;
import com.obrira.koala.controller.school.profile.ProfileController;
import com.obrira.koala.controller.school.profile.UpdatePasswordController;
import com.obrira.koala.entity.AppMenus;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.RemindFade;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class MainBoardController implements Initializable{
	/**
	 * Scene coordinates of the last press on either toolbar, shared by both drag handlers so the
	 * grabbed point stays under the cursor.
	 */
	private double mouseDragOffsetX = 0;
    private double mouseDragOffsetY = 0;
    @FXML
    private TabPane mainTab;
    @FXML
	Label jiancheng1;
    @FXML
	Label jiancheng;
    @FXML
    private ToolBar mainToolTop;
    @FXML
    private ToolBar mainToolBottom;
    @FXML
    private HBox mainMenu;
    @FXML
    private WindowButtons windowButtons;
    @FXML
    private ToggleGroup menuGroup;
    
    @FXML
    private StackPane remind;
    @FXML
    private HBox remindIco;
    
    /**
     * Set only in remindStart, so the mouse handlers on the remind pane depend on a reminder cycle
     * having started.
     */
    private RemindFade remindFade;
    private Timer remindTimer;
    // 节点集合
    List<Node> listn = new ArrayList<>();
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
        //设置机构简称
		String corpName = PropertyUtil.getProperty("corp_jc");
		jiancheng.setText(corpName);
		
		// Keeps the reminder icon in step with the pane: hidden when no labels remain (for example
		// after the clear in finished or on role switch), shown as soon as one is added.
		remind.getChildren().addListener(new ListChangeListener<Node>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends Node> c) {
				if (remind.getChildren().size() < 1) {
					remindIco.setVisible(false);
				} else {
					remindIco.setVisible(true);
				}
			}
		});

		windowButtons.init(SystemLauncher.getPrimaryStage());
        // A double click anywhere on the top toolbar toggles between maximised and normal size.
        mainToolTop.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                windowButtons.toogleMaximized();
            }
        });
    	
    	mainToolTop.setOnMousePressed((MouseEvent event) -> {
    		mouseDragOffsetX = event.getSceneX();
    		mouseDragOffsetY = event.getSceneY();
    	});
    	// Moves the stage by the screen position minus the press offset; pressing at scene (50,10)
    	// and dragging to screen (400,300) puts the stage at (350,290). A maximised window is not
    	// moved.
    	mainToolTop.setOnMouseDragged((MouseEvent event) -> {
    		if (!windowButtons.isMaximized()) {
    			KoalaApplication.getPrimaryStage().setX(event.getScreenX() - mouseDragOffsetX);
    			KoalaApplication.getPrimaryStage().setY(event.getScreenY() - mouseDragOffsetY);
    		}
    	});
    	mainToolBottom.setOnMousePressed((MouseEvent event) -> {
    		mouseDragOffsetX = event.getSceneX();
    		mouseDragOffsetY = event.getSceneY();
    	});
    	mainToolBottom.setOnMouseDragged((MouseEvent event) -> {
    		if (!windowButtons.isMaximized()) {
    			KoalaApplication.getPrimaryStage().setX(event.getScreenX() - mouseDragOffsetX);
    			KoalaApplication.getPrimaryStage().setY(event.getScreenY() - mouseDragOffsetY);
    		}
    	});
    
    	// Menus are fetched for the current role's id; SchoolLauncher.getInstance is called before
    	// the static getRole.
    	List<AppMenus> menuMap = null;
    	HttpService httpService = RestFactory.getInstance().getHttpService();
    	SchoolLauncher.getInstance();
    	menuMap = httpService.getMenus(SchoolLauncher.getRole().getId());
    	Menus menus = new Menus(menuMap);
    	List<MenuModel> menuModels = menus.getMenuModels();
    	// One toggle button per menu model, all in menuGroup so only one stays selected; clicking
    	// it asks QuickPath to show the model with that name.
    	for (MenuModel menuModel:menuModels) {
    		final String modelName = menuModel.getName();
    		ToggleButton button = new ToggleButton(modelName);
    		button.setToggleGroup(menuGroup);
    		button.setPrefSize(100,30);
    		button.getStyleClass().add("but");
    		button.setOnAction(new EventHandler<ActionEvent>(){
    			@Override
                public void handle(ActionEvent event) {
    				QuickPath.getInstance().executeQuickShow(modelName);	
                }
    		});
    		mainMenu.getChildren().add(button);
    	}
    	// QuickPath receives the menus, tab pane, toggle group and menu bar only after every
    	// button has been added.
    	QuickPath.getInstance().init(menus,mainTab,menuGroup,mainMenu);
    	//启动时显示的内容
    	QuickPath.getInstance().executeQuickShow(menuModels.get(0).getName());
    	
    	//登录时启动定时获取消息并轮寻调用
    	Timer timer = new Timer();
    	// Starts at once and repeats every 1000*60*60*2 ms, that is every two hours, for as long
    	// as the Timer lives.
    	timer.scheduleAtFixedRate(new TimerTask() {
    		@Override
    		public void run() {
    			setMessageLable();
    		}
    	}, new Date(), 1000*60*60*2); // 开始时间和间隔时间
	}
	
    /**
     * 需要显示的消息内容方法
     */
	private void setMessageLable(){
		// call fetches the message map and finished turns it into reminder labels in the remind
		// pane.
		ExecutorsUtils.getInstance().execute(new FxTask<Map<String, Object>>(){

			@Override
			protected Map<String, Object> call() {
				int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
				Teacher teacher = SchoolLauncher.getInstance().getTeacher();
				//取到间隔小时数
				String hourProperty = PropertyUtil.getProperty("hourCount");
				// Falls back to 10 hours when the property is absent; a non-numeric value makes
				// Integer.valueOf throw NumberFormatException.
				Integer hourCount = null == hourProperty ? 10 : Integer.valueOf(hourProperty);
				// A logged-in teacher gets messages for that teacher; otherwise the whole school's
				// messages are fetched.
				if(null != teacher) {
					return httpService.findMessageByTeacherId(schoolId, teacher.getTeacherId(),hourCount);
				}else {
					return httpService.findMessageBySchoolId(schoolId,hourCount);
				}
			}
			
			@Override
			protected void finished(Map<String, Object> mapMessage) {
				//用户角色选择
				String mesgTitle = "复核";
				Teacher teacher = SchoolLauncher.getInstance().getTeacher();
				if(null != teacher) {
					mesgTitle = "审核";
				}
				// Clearing first makes each poll replace, not append to, the previous reminders.
				remind.getChildren().clear();
				if(mapMessage != null){
					if(mapMessage.size() > 0){
						if(mapMessage.get("courseNum") != null){
							// The value is cast to Double, so the count must arrive as a Double;
							// 3.0 is shown as 3 through intValue.
							Double courseNum = (Double) mapMessage.get("courseNum");
							if(courseNum > 0){
								final Label label = new Label();
								// The id doubles as the QuickPath key opened on click, either
								// 课时待复核 or 课时待审核.
								label.setId("课时待"+mesgTitle);
								label.setText("您有"+courseNum.intValue()+"个课时需要"+mesgTitle);
								label.setStyle("-fx-font-size: 14px; -fx-background-color: null;"+
				                		"-fx-text-fill:  #ffffff;"+
				      					"-fx-padding: 0 0 2 0;"+
										"-fx-background-position: left top;-fx-background-repeat: no-repeat;");
								label.setVisible(false);	//效果显示之后再打开
								label.setOnMouseClicked(new EventHandler<MouseEvent>(){
	                				@Override
	                				public void handle(MouseEvent event) {
	                					QuickPath.getInstance().executeQuick(label.getId());
	                				}
	                			});
				                remind.getChildren().add(label);
							}
						}
		               
						// The list is shown only when non-empty, and the click handler passes the
						// same list to the student dialog.
						if(null != mapMessage.get("studentClass")){
							List<Map<String, Object>> list = (List<Map<String, Object>>) mapMessage.get("studentClass");
							if(null != list && list.size() > 0){
				                final Label label = new Label();
				                label.setText("您有"+list.size()+"位学生的课程即将结束");
				                label.setStyle("-fx-font-size: 14px; -fx-background-color: null;"+
				                		"-fx-text-fill:  #ffffff;"+
				      					"-fx-padding: 0 0 2 0;"+
										"-fx-background-position: left top;-fx-background-repeat: no-repeat;");
				                label.setVisible(false);	//效果显示之后再打开
				                label.setOnMouseClicked(new EventHandler<MouseEvent>(){
	                				@Override
	                				public void handle(MouseEvent event) {
	                					StudentClassController.showDialog(list);
	                				}
	                			});
				                remind.getChildren().add(label);
							}
		               }
		               
						// Parsing through toString accepts any numeric type; "5.0" becomes 5, and
						// zero adds no label.
						if(null != mapMessage.get("studentCount")
			                   && (Double.parseDouble(mapMessage.get("studentCount").toString())) != 0){
			                int studentCount = (int) Double.parseDouble(mapMessage.get("studentCount").toString());
			                final Label label = new Label();
			                label.setText("您有"+studentCount+"位学生余额不足");
			                label.setStyle("-fx-font-size: 14px; -fx-background-color: null;"+
			                		"-fx-text-fill:  #ffffff;"+
			      					"-fx-padding: 0 0 2 0;"+
									"-fx-background-position: left top;-fx-background-repeat: no-repeat;");
			                label.setVisible(false);	//效果显示之后再打开
			                label.setOnMouseClicked(new EventHandler<MouseEvent>(){
                				@Override
                				public void handle(MouseEvent event) {
                					QuickPath.getInstance().executeQuick("余额不足学生");
                				}
                			});
			                remind.getChildren().add(label);
			            }
					}
				}
				// The fade cycle starts only when at least one label was added.
				if(remind.getChildren().size() > 0){
		             remindStart();
				}
			}});

	}
	
	private void remindStart() {

        // Each call builds a new RemindFade and Timer over the same remind pane, replacing the
        // earlier remindFade and cancelling the earlier Timer.
        remindFade = new RemindFade(remind);

        // 调用者内部类中设置定时器
        if (remindTimer != null) {
            // Cancelling the old Timer keeps a single effect task running over the pane.
            remindTimer.cancel();
        }
        Timer timer = new Timer();
        remindTimer = timer;
        RemindFadeSpecialEffects effects = new RemindFadeSpecialEffects(remindFade, timer);
        // First run after twenty intervals, then once per interval; with a 100 ms interval the
        // first run comes at 2000 ms.
        timer.schedule(effects, remindFade.getInterval()*20L, remindFade.getInterval());
    }
	
	
	/**
     * 管理员管理内容<修改个人资料>
     * @param event
     * @throws IOException
     */
	@FXML
	public void handleProfileButtonAction(ActionEvent event) throws IOException {
		ProfileController.showDailog(new DialogActionHandler(){
			@Override
			public void okCallback(Object result){
			}
		});
    }
	 /**
     * 密码管理<修改密码>
     * @param event
     * @throws IOException
     */
    @FXML
    public void handlePasswordButtonAction(ActionEvent event) throws IOException {
		UpdatePasswordController.showDailog();
    }
    
    /**
     * 管理员管理内容<切换角色>
     * @param event
     */
	@FXML
	public void handleSwitchRoleAction(ActionEvent event) {
        // The chosen action is compared with act, so only the confirm button switches role;
        // cancelling or closing leaves everything as it was.
        Action act = new DialogAction("确认");
        Action response =  Dialogs.create().styleClass("cross-platform")
				                   .masthead(null)
				                   .title("提示")
				                   .message("确定退出重新登录吗？")
				                   .actions(act,new DialogAction("取消"))
				                   .showConfirm();
        if (act.equals(response)) {
        	SchoolLauncher.getInstance().switchUserRole();
        	// Clearing the pane also hides the reminder icon through the listener set up in
        	// initialize.
        	remind.getChildren().clear();
    	}
	}
	
	 /**
     * 管理员管理内容<意见反馈>
     * @param event
     * @throws IOException
     */
	@FXML
	public void feedBackRoleAction(ActionEvent event) throws IOException {
		FeedBackController.showDailog();
	}
	
	// 鼠标进入停止轮换
	@FXML
	public void mouseInStack() {
		remindFade.setMouseIn();
	}
	// 鼠标移除开始轮换
	@FXML
	public void mouseOutStack() {
		remindFade.setMouseOut();
	}
	// 鼠标点击打开
	@FXML
	public void mouseClickStack(MouseEvent event) {
		// Only the primary button opens a reminder; the current node is pushed onto listn before
		// it is clicked so addStackNode can return it later.
		if (event.getButton() == MouseButton.PRIMARY) {
			remindFade.getTargetId();
			listn.add(remindFade.getNode());
			remindFade.clickCurrentNode();
		}
	}
   
	// 内部类，用于执行到时应该调用的方法
    static class RemindFadeSpecialEffects extends TimerTask {
        private RemindFade rf;

        /**
         * Only the RemindFade is kept; each run reads its state to decide what to do.
         */
        public RemindFadeSpecialEffects(RemindFade rf, Timer timer) {
            this.rf = rf;
        }

        @Override
        public void run() {
            // 如果没有节点不执行
            if (!rf.nodeLength()) {
                return;
            }
            // 鼠标不在提醒区域时执行透明度变化
            if (!rf.isMouseIn()) {
            	rf.opacityNode();
                return;
            }
            // 鼠标在提醒区域内时执行 perform
            rf.perform();

        }
    }

    /**
     * Returns the most recently clicked node to the fade, last in first out; with three stored
     * nodes, index 2 is removed.
     */
    public void addStackNode() {
        int size = listn.size();
        size = size >= 0 ? size - 1 : 0;
        remindFade.addNode(listn.remove(size));
    }

}
