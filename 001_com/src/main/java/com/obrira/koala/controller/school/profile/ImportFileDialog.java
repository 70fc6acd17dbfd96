/*
 * Builds a small modal dialog for picking an image file: a text field holds the path, a button
 * opens a FileChooser limited to JPEG extensions, and an OK-style button turns the path into the
 * dialog's result. The chooser's last folder is kept in a static field, so each new instance opens
 * where the previous pick ended. The no-argument constructor yields a single File, which the
 * profile and feedback controllers cast directly. The int constructor instead collects confirmed
 * paths into a List of File.
 */
package com.obrira.koala.controller.school.profile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

public class ImportFileDialog extends Dialog {

    private TextField filePathTxt;

    /**
     * Static, so it is shared by every instance and updated only after a file is actually chosen;
     * while null, the chooser opens in its default folder.
     */
    private static File initialDir;
    /**
     * fileChooser, file1 and file are written only by the handlers of the int constructor; the
     * no-argument constructor uses locals of the same names.
     */
    private FileChooser fileChooser = null;
    private File file1 = null;
    private File file = null;

    public ImportFileDialog() {
        setHeaderText("选择图像文件");

        ButtonType importBtn = new ButtonType("选择", ButtonBar.ButtonData.OK_DONE);
        GridPane gridPane = new GridPane();
        gridPane.setVgap(8.0);
        gridPane.setHgap(8.0);
        gridPane.setMinWidth(450);
        gridPane.setMinHeight(150);
        gridPane.add(new Label("请选择图像文件:"), 0, 0);
        filePathTxt = new TextField();
        gridPane.add(filePathTxt, 1, 0);
        Button choiceBtn = new Button("选择文件");
        gridPane.add(choiceBtn, 2, 0);
        // Choosing a file only fills the text field; the user can also type or edit a path, and
        // the OK button reads that text.
        choiceBtn.setOnAction((final ActionEvent event) -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("图片文件", "*.jpg", "*.JPEG")
            );
            if (initialDir != null) {
                fileChooser.setInitialDirectory(initialDir);
            }
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
                initialDir = file.getParentFile();
                filePathTxt.setText(file.getPath());
            }
        });
        ColumnConstraints constraints = new ColumnConstraints();
        constraints.setHalignment(HPos.RIGHT);
        constraints.setPrefWidth(110.0);
        gridPane.getColumnConstraints().add(constraints);
        ColumnConstraints constraints1 = new ColumnConstraints();
        constraints1.setPrefWidth(220.0);
        gridPane.getColumnConstraints().add(constraints1);

        getDialogPane().setContent(gridPane);

        getDialogPane().getButtonTypes().add(importBtn);

        Button btOk = (Button) getDialogPane().lookupButton(importBtn);
        // An event filter runs before the button's own handling; the event is consumed and the
        // dialog closed here, and with an empty field setResult is skipped, so the caller's
        // ifPresent does not run.
        btOk.addEventFilter(ActionEvent.ACTION, (event) -> {
            String filePath = filePathTxt.getText();
            if (filePath != null && filePath.length() > 0) {
                // The File is built from the text as typed and is not checked for existence, so
                // callers see a missing file only when they open it.
                File file =  new File(filePathTxt.getText());
                String fileName = file.getName();
                String extName = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                setResult(file);
            }
            event.consume();
            close();
        });
    }

    /**
     * The idex argument is not read. Each of the three loop passes rebuilds the grid, replaces the
     * pane content and adds another button type, so only the last grid is shown, and every handler
     * reads the filePathTxt field, which by then points to the last text field.
     */
    public ImportFileDialog( int idex) {
        GridPane gridPane = null;
        ButtonType importBtn = null;
        Button choiceBtn = null;
        ColumnConstraints constraints = null;
        ColumnConstraints constraints1 = null;
        Button btOk = null;
       List<File> list = new ArrayList<File>();
for (int i =0;i<3;i++) {
    setHeaderText("选择图像文件");

    importBtn = new ButtonType("选择", ButtonBar.ButtonData.OK_DONE);
    gridPane = new GridPane();
    gridPane.setVgap(8.0);
    gridPane.setHgap(8.0);
    gridPane.setMinWidth(450);
    gridPane.setMinHeight(150);
    gridPane.add(new Label("请选择图像文件:"), 0, 0);
    filePathTxt = new TextField();
    gridPane.add(filePathTxt, 1, 0);
    choiceBtn = new Button("选择文件");
    gridPane.add(choiceBtn, 2, 0);
    choiceBtn.setOnAction((final ActionEvent event) -> {
        fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("图片文件", "*.jpg", "*.JPEG")
        );
        if (initialDir != null) {
            fileChooser.setInitialDirectory(initialDir);
        }
         file1 = fileChooser.showOpenDialog(null);
        if (file1 != null) {
            initialDir = file1.getParentFile();
            filePathTxt.setText(file1.getPath());
        }
    });
    constraints = new ColumnConstraints();
    constraints.setHalignment(HPos.RIGHT);
    constraints.setPrefWidth(110.0);
    gridPane.getColumnConstraints().add(constraints);
     constraints1 = new ColumnConstraints();
    constraints1.setPrefWidth(220.0);
    gridPane.getColumnConstraints().add(constraints1);

    getDialogPane().setContent(gridPane);

    getDialogPane().getButtonTypes().add(importBtn);

     btOk = (Button) getDialogPane().lookupButton(importBtn);
    btOk.addEventFilter(ActionEvent.ACTION, (event) -> {
        String filePath = filePathTxt.getText();
        if (filePath != null && filePath.length() > 0) {
            file =  new File(filePathTxt.getText());
            String fileName = file.getName();
            String extName = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
            // Each confirmed path is appended and the whole list becomes the result, so getResult
            // for this constructor yields a List, not a File.
            list.add(file);
            setResult(list);

        }
        event.consume();
        close();
    });

}
}
}
