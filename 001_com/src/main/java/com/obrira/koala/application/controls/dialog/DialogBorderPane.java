/*
 * A border pane that drags the primary stage: pressing records the pointer's scene position, and
 * dragging sets the stage origin to the screen position minus that offset, so screen (540, 310)
 * with offset (40, 10) gives (500, 300).
 */
package com.obrira.koala.application.controls.dialog;

import com.obrira.koala.KoalaApplication;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class DialogBorderPane extends BorderPane {

    private double mouseDragOffsetX = 0;
    private double mouseDragOffsetY = 0;

    public DialogBorderPane() {

        setOnMousePressed(event -> {
            mouseDragOffsetX = event.getSceneX();
            mouseDragOffsetY = event.getSceneY();
        });

        setOnMouseDragged((MouseEvent event)-> {
            KoalaApplication.getPrimaryStage().setX( event.getScreenX() - mouseDragOffsetX );
            KoalaApplication.getPrimaryStage().setY( event.getScreenY() - mouseDragOffsetY );
        });

    }

}
