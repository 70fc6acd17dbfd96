/*
 * Wraps an Accordion in a PopOver, with an optional header node above it and an optional footer
 * node below it, all in a BorderPane that becomes the popover's content. The panes list and the
 * expandedPane property are bound both ways to the accordion, so callers add TitledPanes and
 * choose the expanded one through this class. Header and footer nodes get a style class when set.
 * The calendar stylesheet is added to the skin's root once a skin is created, and the popover
 * hides itself automatically.
 */
package com.calendarfx.view.popover;

import com.calendarfx.view.CalendarView;

import impl.org.controlsfx.skin.PopOverSkin;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.PopOver;

public class AccordionPopOver extends PopOver {
	private final ObjectProperty<Node> header = new SimpleObjectProperty<>(this, "header");
	private final ObjectProperty<Node> footer = new SimpleObjectProperty<>(this, "footer");

    /**
     * Kept in step with the accordion's own pane list by a two-way content binding set up in the
     * constructor, so a change to either list shows up in the other.
     */
    private final ObservableList<TitledPane> panes = FXCollections.observableArrayList();
    private final ObjectProperty<TitledPane> expandedPane = new SimpleObjectProperty<>(this, "expandedPane");

    private Accordion accordion;

    public AccordionPopOver() {

        // Stylesheets can only be added once a skin exists; the casts assume the skin is a
        // PopOverSkin whose node is a StackPane, and throw ClassCastException otherwise.
        skinProperty().addListener((ChangeListener<Skin<?>>) (value, oldSkin, newSkin) -> {
            PopOverSkin skin = (PopOverSkin) newSkin;
            StackPane stackPane = (StackPane) skin.getNode();
            stackPane.getStylesheets().add(CalendarView.class.getResource("calendar.css").toExternalForm());
        });

        final BorderPane borderPane = new BorderPane();
        borderPane.topProperty().bind(headerProperty());

        accordion = new Accordion();
        accordion.getStyleClass().add("popover-accordion");
        borderPane.setCenter(accordion);
        // Both lists are still empty here, so the first sync copies nothing and only later changes
        // are mirrored.
        Bindings.bindContentBidirectional(getPanes(), accordion.getPanes());
        // Expanding a pane by clicking it in the accordion updates expandedPane, and
        // setExpandedPane expands that pane in the accordion.
        Bindings.bindBidirectional(expandedPaneProperty(), accordion.expandedPaneProperty());
        borderPane.bottomProperty().bind(footerProperty());

        headerProperty().addListener((ChangeListener<Node>) (value, oldNode, newNode) -> {
            if (newNode != null) {
                final String style = "popover-header";
                // The check keeps the class from being added twice when a node is set, replaced
                // and then set again; a node that is replaced keeps its style class.
                if (!newNode.getStyleClass().contains(style))
                    newNode.getStyleClass().add(style);
            }
        });

        footerProperty().addListener((ChangeListener<Node>) (value, oldNode, newNode) -> {
            if (newNode != null) {
                final String style = "popover-footer";
                if (!newNode.getStyleClass().contains(style))
                    newNode.getStyleClass().add(style);
            }
        });

        setContentNode(borderPane);
        // With auto-hide on, a click outside the popover closes it.
        setAutoHide(true);
    }

	public final ObjectProperty<Node> headerProperty() {
		return header;
	}

	public final Node getHeader() {
		return headerProperty().get();
	}

	public final void setHeader(Node node) {
		headerProperty().set(node);
	}

	public final ObjectProperty<Node> footerProperty() {
		return footer;
	}

	public final Node getFooter() {
		return footerProperty().get();
	}

	public final void setFooter(Node node) {
		footerProperty().set(node);
	}

    public final ObservableList<TitledPane> getPanes() {
        return panes;
    }

    public final ObjectProperty<TitledPane> expandedPaneProperty() {
        return expandedPane;
    }

    public final void setExpandedPane(TitledPane titledPane) {
        expandedPaneProperty().set(titledPane);
    }

    public final TitledPane getExpandedPane() {
        return expandedPane.get();
    }

}
