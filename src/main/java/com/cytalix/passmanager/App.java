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

/**
 * Scene, service and idle clock are static so controllers reach them through static methods.
 */
public class App extends Application {
    private static Scene scene;
    private static VaultService vaultService;
    private static App instance;

    // Variables para el contador de inactividad
    private static long lastActivityTime;
    private static Timeline inactivityLoop;
    private static final EventHandler<InputEvent> idleReset = e -> resetIdleTimer();

    @Override
    public void start(Stage stage) throws IOException {
        // Kept so the static openUrl can call getHostServices, which needs the Application
        // instance.
        instance = this;

        // 1. Configuración inicial del estado y servicios
        vaultService = new VaultService();

        scene = new Scene(loadFXML("login"), 1000, 700);
        scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());

        // Inicializar contador de inactividad global
        lastActivityTime = System.currentTimeMillis();

        // Instalar filtros globales en la escena
        registerSceneListeners(scene);

        // El Timer cada segundo para revisar de inactividad
        inactivityLoop = new Timeline(new KeyFrame(Duration.seconds(1), e -> checkInactivity()));
        inactivityLoop.setCycleCount(Timeline.INDEFINITE);
        inactivityLoop.play();

        // 2. Configuración de la ventana
        stage.setTitle("NEXUMVault 2.0.0");
        stage.setScene(scene);
        stage.setMaximized(true);

        // 3. Icono de la aplicación
        if (App.class.getResourceAsStream("/logo.png") != null) {
            stage.getIcons().add(new Image(App.class.getResourceAsStream("/logo.png")));
        }

        stage.show();
    }

    // Enganchar el contador de inactividad a la escena de otra ventana
    public static void registerStage(Stage stage) {
        if (stage.getScene() != null) {
            registerSceneListeners(stage.getScene());
        }
    }

    private static void registerSceneListeners(Scene s) {
        // Scene filters see every mouse and key event before child nodes can consume it, so any
        // input anywhere resets the idle clock. Removing first keeps one filter of each kind on a
        // scene that setRoot registers again.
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

    // Métodos de Control de Inactividad
    private static void resetIdleTimer() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Runs on the JavaFX thread via the Timeline, so handleLogout can change the scene directly.
     * Once locked, isUnlocked is false and the check stops firing.
     */
    private void checkInactivity() {
        if (vaultService != null && vaultService.isUnlocked()) {
            int limitSeconds = vaultService.getDatabase().getSettings().getAutoLockSeconds();
            // Solo se evalúa si el tiempo de auto-lock es mayor a 0
            if (limitSeconds > 0) {
                // Integer division rounds down: 29.9 s idle counts as 29, so with a 30 s limit the
                // lock comes on the first tick after 30 s.
                long idleSeconds = (System.currentTimeMillis() - lastActivityTime) / 1000;
                if (idleSeconds >= limitSeconds) {
                    System.out.println("Auto-Lock activado por inactividad.");
                    handleLogout(); // Devuelve al login y limpia la RAM
                }
            }
        }
    }

    public static void setRoot(String fxml) throws IOException {
        scene.setRoot(loadFXML(fxml));
        registerSceneListeners(scene);
    }

    private static Parent loadFXML(String fxml) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource("/fxml/" + fxml + ".fxml"));
        return fxmlLoader.load();
    }

    public static VaultService getVaultService() {
        return vaultService;
    }

    /**
     * Locks before switching views, so the key and entries are wiped even if loading the login
     * view fails.
     */
    public static void handleLogout() {
        if (vaultService != null) {
            vaultService.lock();
        }
        try {
            setRoot("login");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (vaultService != null) {
            vaultService.lock();
        }
        if (inactivityLoop != null) {
            inactivityLoop.stop();
        }
    }

    public static void main(String[] args) {
        launch();
    }
}
