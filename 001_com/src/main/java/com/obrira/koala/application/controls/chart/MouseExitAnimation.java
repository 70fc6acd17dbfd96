package com.obrira.koala.application.controls.chart;

import javafx.animation.TranslateTransitionBuilder;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Mouse-exit handler that slides its source node back to zero translation over 500 ms.
 */
public class MouseExitAnimation implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent event) {
        // The event source must be a Node.
        TranslateTransitionBuilder.create().toX(0.0).toY(0.0).duration(new Duration(500))
                .node((Node) event.getSource())
                .build().play();
    }
}
