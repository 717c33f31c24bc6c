package com.zenvitix.fx;

import com.zenvitix.Main;

import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.Stage;


public class HelpFX extends Application {

    /**
     * Static so that the static load() can reach the single open window.
     */
    private static WebView browser = null;

    /** The help window, kept so that it can be shown again after it is closed. */
    private static volatile Stage window = null;

    /** Set once Application.launch has been started in this JVM. */
    private static boolean launched = false;

    public static void load(final String URL) {
        // Does nothing before start() has created the browser or after stop() has cleared it.
        Runnable load = () -> {
            if (browser == null) return;

            String https = "https://";
            String url = URL.toLowerCase().startsWith(https) ? URL : https + URL;
            browser.getEngine().load(url);
        };
        // WebEngine must be used on the FX thread, so calls from other threads are queued there.
        if (Platform.isFxApplicationThread()) load.run();
        else Platform.runLater(load);
    }

    private MenuBar makeMenuBar(Stage stage) {
        MenuBar out = new MenuBar();
        Menu fileMenu = new Menu("File");

        fileMenu.setMnemonicParsing(true);
        fileMenu.setAccelerator(KeyCombination.keyCombination("Alt+F"));
        MenuItem loadMenu = new MenuItem("Load");
        loadMenu.setOnAction((ActionEvent event) -> { load("https://help.example"); });
        fileMenu.getItems().add(loadMenu);
        MenuItem exitMenu = new MenuItem("Exit");
        exitMenu.setAccelerator(KeyCombination.keyCombination("Alt+F4"));
        fileMenu.getItems().add(exitMenu);

        Menu editMenu = new Menu("Edit");

        out.getMenus().addAll(fileMenu, editMenu);
        return out;
    }

    private ToolBar makeToolBar(Stage stage) {
        // Create the TextField to input the address
        TextField addressField = new TextField();
        addressField.setPrefWidth(800);
        // A minimum of 0 and an unbounded maximum, with Hgrow ALWAYS, let the field shrink or
        // stretch with the toolbar.
        addressField.setMinWidth(0);
        addressField.setMaxWidth(Double.MAX_VALUE);
        addressField.setOnAction((ActionEvent event) -> {
            load(addressField.getText());
        });
        HBox hBox = new HBox(addressField);
        HBox.setHgrow(addressField, Priority.ALWAYS);
        return new ToolBar(new Label("https://"), hBox);
    }

    @Override public void start(Stage stage) {
        // Within a Swing program, keep the FX toolkit running when the window closes so that it can
        // be opened again; started alone, closing the window still ends the program.
        Platform.setImplicitExit(java.awt.Frame.getFrames().length == 0);
        window = stage;
        Map<String,String> args = getParameters().getNamed();
        for (String key : args.keySet()) {
            System.out.println("key: " + key + ", arg: " + args.get(key));
        }

        String title = args.getOrDefault("title", "Help Browser");
        // Named parameters arrive as --url=value. start() loads this value directly, without the
        // https prefix that load() adds.
        String url = args.getOrDefault("url", "");

        // Create the Root Pane
        StackPane stackPane = new StackPane();
        stackPane.setId("root");
        Scene scene = new Scene(stackPane); // default backgroundFill is Color.WHITE

        // Background rectangle
        Rectangle backgroundRect = new Rectangle(
            scene.getWidth(),
            scene.getHeight(),
            new LinearGradient(0,0,0,1, true, CycleMethod.NO_CYCLE, new Stop[] {
                    new Stop(0, Color.WHITE),
                    new Stop(1, Color.rgb(238, 238, 255)) })
        );
        backgroundRect.setId("background");
        // Binding keeps the gradient filling the scene as the window resizes. The proportional
        // stops run from top to bottom.
        backgroundRect.widthProperty().bind(scene.widthProperty());
        backgroundRect.heightProperty().bind(scene.heightProperty());
        stackPane.getChildren().add(backgroundRect);

        BorderPane contentPane = new BorderPane();
        stackPane.getChildren().add(contentPane);
        contentPane.setTop(makeToolBar(stage));

        // Create the HELP BROWSER
        browser = new WebView();
        browser.setContextMenuEnabled(true);

        // Set the web engine. Must set URL after web engine is initialized!
        browser.getEngine().load(url);
        contentPane.setCenter(browser);

        stage.setHeight(835);
        stage.setScene(scene);
        stage.setTitle(title);
        stage.setWidth(1165);
        stage.show();
    }

    @Override public void stop() {
        browser = null; // because load() could be called later
    }

    public static void main(String[] args) {
        String cmd = "";
        for (String arg : args) cmd += " " + arg;
        Main.debugMsg(cmd);

        // Application.launch may run only once per JVM, so later calls show the existing window again.
        // launch runs on its own thread, so "exiting" is logged before the window appears.
        if (!launched) {
            launched = true;
            new Thread(() -> { launch(HelpFX.class, args); }).start();
        }
        else if (window != null) Platform.runLater(() -> { window.show(); load("help.example"); });
        Main.debugMsg("exiting");
    }

}
