/*
 * Shows a modal table of student maps, used for the students whose courses are about to end.
 * showDialog loads the FXML, hands the list to the loaded controller through setData, and opens
 * the pane through KoalaApplication.
 */
package com.obrira.koala.controller;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.dialog.DialogController;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class StudentClassController extends DialogController implements Initializable {
	@FXML
	private TableView<Map<String, Object>> studentTable;
	private ObservableList<Map<String, Object>> students = FXCollections.observableArrayList();
	@FXML
	private TableColumn operateColumn;

	@Override
    public void initialize(URL location, ResourceBundle resources) {
		// Runs during FXML loading, before setData, so the rows come from setData.
		studentTable.getItems().addAll(students);
	}

	/**
	 * Any failure while loading or showing is printed and the dialog is simply not opened.
	 */
	public static void showDialog(List<Map<String, Object>> lists) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(StudentClassController.class.getResource("StudentClass.fxml"));
			BorderPane pane = fxmlLoader.load();
			StudentClassController controller = fxmlLoader.getController();
			controller.setData(lists);
			// 打开全局对话框
			KoalaApplication.showModalMessage(pane);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The same rows go into both the backing list and the table items.
	 */
	private void setData(List<Map<String, Object>> lists) {
		students.addAll(lists);
		studentTable.getItems().addAll(lists);
	}
}
