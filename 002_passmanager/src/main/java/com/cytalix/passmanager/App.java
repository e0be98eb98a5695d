/*
 * JavaFX entry point that creates one VaultService, shows the login view in one shared scene, and
 * runs a one-second timeline that locks the vault and returns to login once the configured idle
 * time has passed. Mouse and key filters on the main scene and on any stage passed to
 * registerStage update a shared last-activity timestamp, which the timeline reads. The scene,
 * service, instance and timeline live in static fields set by start, so the static helpers depend
 * on start having run first.
 */
package com.cytalix.passmanager;

import com.cytalix.passmanager.core.services.VaultService;

import java.io.IOException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

public class App extends Application {

    private static Scene scene;
    private static VaultService vaultService;
    private static long lastActivityTime;
    private static App instance;
    private static Timeline inactivityLoop;
    /**
     * A single handler instance is kept so that removeEventFilter can find and remove the one
     * added earlier. A new lambda on each call would not match it and would stack duplicate
     * filters.
     */
    private static final EventHandler<InputEvent> idleReset = e -> resetIdleTimer();

    @Override
    public void start(Stage stage) throws IOException {
        instance = this;
        vaultService = new VaultService();
        scene = new Scene(loadFXML("login"), 1000, 700);

        scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());

        // The timestamp is set before the timeline starts, so the first idle check measures from
        // startup and not from zero.
        lastActivityTime = System.currentTimeMillis();
        registerSceneListeners(scene);

        // The timeline runs on the JavaFX thread once a second, so locking has one-second
        // granularity. With a 30-second limit, the lock happens between 30 and about 31 seconds
        // after the last input.
        inactivityLoop = new Timeline(new KeyFrame(Duration.seconds(1), e -> checkInactivity()));
        inactivityLoop.setCycleCount(Timeline.INDEFINITE);
        inactivityLoop.play();

        stage.setTitle("NEXUMVault 2.0.0");
        stage.setScene(scene);
        stage.setMaximized(true);

        // The icon is added only when the resource exists, so a missing logo leaves the default
        // window icon.
        if (App.class.getResourceAsStream("/logo.png") != null) {
            stage.getIcons().add(new Image(App.class.getResourceAsStream("/logo.png")));
        }

        stage.show();
    }

    /**
     * Gives secondary windows, such as alert dialogs, the same activity filters, so input there
     * also delays auto-lock. A stage with no scene yet is left alone.
     */
    public static void registerStage(Stage stage) {
        if (stage.getScene() != null) {
            registerSceneListeners(stage.getScene());
        }
    }

    /**
     * Scene-level filters see every mouse and key event before any node can consume it. This
     * counts any input anywhere as activity. Removing first keeps one filter of each kind on a
     * scene that setRoot registers again.
     */
    private static void registerSceneListeners(Scene s) {
        s.removeEventFilter(MouseEvent.ANY, idleReset);
        s.removeEventFilter(KeyEvent.ANY, idleReset);
        s.addEventFilter(MouseEvent.ANY, idleReset);
        s.addEventFilter(KeyEvent.ANY, idleReset);
    }

    public static void openUrl(String url) {
        if (instance != null && url != null && !url.isBlank()) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            instance.getHostServices().showDocument(url);
        }
    }

    private static void resetIdleTimer() {
        lastActivityTime = System.currentTimeMillis();
    }

    private void checkInactivity() {
        if (vaultService != null && vaultService.isUnlocked()) {
            int limitSeconds = vaultService.getDatabase().getSettings().getAutoLockSeconds();
            // 0 means auto-lock is disabled
            if (limitSeconds > 0) {
                // Integer division drops the remainder. An idle time of 29,999 ms counts as 29
                // seconds, so a 30-second limit is not yet reached.
                long idleSeconds = (System.currentTimeMillis() - lastActivityTime) / 1000;
                if (idleSeconds >= limitSeconds) {
                    System.out.println("Auto-Lock activado por inactividad.");
                    handleLogout();
                }
            }
        }
    }

    public static void setRoot(String fxml) throws IOException {
        scene.setRoot(loadFXML(fxml));
        // The same Scene object is reused, and registerSceneListeners removes before it adds, so
        // calling it again leaves exactly one filter of each kind.
        registerSceneListeners(scene);
    }

    private static Parent loadFXML(String fxml) throws IOException {
        // View names map to classpath resources, so "login" loads /fxml/login.fxml.
        FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource("/fxml/" + fxml + ".fxml"));
        return fxmlLoader.load();
    }

    public static VaultService getVaultService() {
        return vaultService;
    }

    public static void handleLogout() {
        if (vaultService != null) {
            vaultService.lock();
        }
        // The vault is locked before the view changes, so an IOException while loading login is
        // only printed and leaves the vault locked.
        try {
            setRoot("login");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // Locks the vault on application exit and stops the timeline so no further checks run.
        if (vaultService != null)
            vaultService.lock();
        if (inactivityLoop != null)
            inactivityLoop.stop();
    }

    public static void main(String[] args) {
        launch();
    }
}
