/*
 * Moves the node that raised the mouse event back to zero translation, animating over half a
 * second; the event source must be a Node, as it is cast to one.
 */
package com.obrira.koala.application.controls.chart;

import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class MouseExitAnimation implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent event) {
        TranslateTransition transition = new TranslateTransition(new Duration(500), (Node) event.getSource());
        transition.setToX(0.0);
        transition.setToY(0.0);
        transition.play();
    }
}
