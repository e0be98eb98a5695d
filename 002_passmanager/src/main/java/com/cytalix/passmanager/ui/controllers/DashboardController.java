/*
 * Drives the main vault screen: a table of vault entries, a category sidebar, a search box and a
 * fading notification label. Entries are read from App.getVaultService().getDatabase() and copied
 * into a FilteredList, whose predicate combines the selected category and the search text, and
 * that list is shown in the table. Category and entry handlers change the database, call
 * saveVault(), then rebuild the views through loadData() and refreshSidebar(), since neither the
 * table list nor the sidebar follows the database by itself. Password cells and the details dialog
 * mask passwords behind an eye toggle, and a copied password is cleared from the clipboard 30
 * seconds later if the clipboard still holds it.
 */
package com.cytalix.passmanager.ui.controllers;

import com.cytalix.passmanager.App;
import com.cytalix.passmanager.core.crypto.PasswordStrength;
import com.cytalix.passmanager.core.models.VaultEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

public class DashboardController {
    @FXML private TableView<VaultEntry> vaultTable;
    /**
     * The title, user, password and actions columns carry no cell value (Void), so their cells
     * look up the row's entry by index in the table's items instead.
     */
    @FXML private TableColumn<VaultEntry, Void> colTitle;
    @FXML private TableColumn<VaultEntry, Void> colUser;
    @FXML private TableColumn<VaultEntry, Void> colPassword;
    @FXML private TableColumn<VaultEntry, String> colUrl;
    @FXML private TableColumn<VaultEntry, String> colCategory;
    @FXML private TableColumn<VaultEntry, Void> colActions;

    @FXML private TextField searchField;
    @FXML private Label totalEntriesLabel;
    @FXML private Label sectionTitleLabel;
    @FXML private Label notificationLabel;
    @FXML private VBox categoryListContainer;
    @FXML private VBox sidebarBox;

    /**
     * Replaced by every loadData() call, and updateFilters() sets its predicate, so loadData()
     * must have run before any filter update.
     */
    private FilteredList<VaultEntry> filteredData;

    /**
     * "All Items" means no category restriction, and updateFilters() and refreshSidebar() compare
     * against this exact string.
     */
    private String currentCategoryFilter = "All Items";
    /**
     * Kept as typed and lowercased on each filter pass; empty means no search restriction.
     */
    private String currentSearchTerm = "";

    @FXML
    public void initialize() {
        // setupTable() installs the cell and row factories first; loadData() then creates
        // filteredData, which updateFilters() and the search listener rely on; the sidebar is
        // built last from the current filter.
        setupTable();
        loadData();
        setupSearchListener();
        // The label is only shown while showNotification() is fading it.
        notificationLabel.setVisible(false);
        refreshSidebar();
    }

    private void setupTable() {
        // A read-only TextField, rather than plain cell text, keeps the value selectable for
        // copying while blocking edits.
        colTitle.setCellFactory(col -> new TableCell<>() {
            private final TextField field = new TextField();
            { field.setEditable(false); field.getStyleClass().add("table-cell-field"); }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows drop the graphic, so a reused cell shows no stale title.
                if (empty) setGraphic(null);
                else { field.setText(getTableView().getItems().get(getIndex()).getTitle()); setGraphic(field); }
            }
        });
        colUser.setCellFactory(col -> new TableCell<>() {
            private final TextField field = new TextField();
            { field.setEditable(false); field.getStyleClass().add("table-cell-field"); }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) setGraphic(null);
                else { field.setText(getTableView().getItems().get(getIndex()).getUsername()); setGraphic(field); }
            }
        });

        // Clickable URL Cell
        colUrl.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUrl()));
        colUrl.setCellFactory(col -> new TableCell<>() {
            private final Hyperlink link = new Hyperlink();
            @Override
            protected void updateItem(String url, boolean empty) {
                super.updateItem(url, empty);
                // A null or empty URL shows neither a link nor a tooltip.
                if (empty || url == null || url.isEmpty()) {
                    setGraphic(null);
                    setTooltip(null);
                } else {
                    link.setText(url);
                    // The handler is reset on every update, so a reused cell opens its current
                    // row's URL and not one captured for an earlier row.
                    link.setOnAction(e -> App.openUrl(url));
                    setGraphic(link);
                    setTooltip(new Tooltip(url));
                }
            }
        });

        // Full Category List Cell
        colCategory.setCellValueFactory(data ->
                new SimpleStringProperty(String.join(", ", data.getValue().getCategories()))
        );
        // The value is the entry's categories joined with ", ", so [Work, Home] gives "Work,
        // Home"; the tooltip repeats the full text for when the column is too narrow to show it.
        colCategory.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null); setTooltip(null);
                } else {
                    setText(item); setTooltip(new Tooltip(item));
                }
            }
        });

        // Password Cell with Health Dot
        colPassword.setCellFactory(col -> new TableCell<>() {
            // The cell swaps passField and textField in and out of slot 1 of pane, between the dot
            // at 0 and the button at 2, to mask or show the password.
            private final PasswordField passField = new PasswordField();
            private final TextField textField = new TextField();
            private final Button revealBtn = new Button();
            private final Circle healthDot = new Circle(4);
            private final HBox pane = new HBox(5, healthDot, passField, revealBtn);
            // True while the clear-text field is showing; toggleReveal() and updateItem() read it
            // to decide which way to switch.
            private boolean isRevealed = false;
            private final PauseTransition pause = new PauseTransition(Duration.seconds(5));

            {
                // Both fields are read-only and borderless, so the swap looks like the same text
                // changing.
                passField.setEditable(false); passField.setPrefWidth(70);
                passField.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");
                textField.setEditable(false); textField.setPrefWidth(70);
                textField.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");

                revealBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
                // The cell starts masked, matching isRevealed = false.
                setBtnIcon(revealBtn, "eye-closed.png", "👁");
                revealBtn.setOnAction(e -> toggleReveal());
                pane.setAlignment(Pos.CENTER_LEFT);
            }

            private void toggleReveal() {
                // The entry is taken from the row now at this cell's index, so after the cell is
                // reused a reveal shows the new row's password.
                VaultEntry entry = getTableView().getItems().get(getIndex());
                // The char[] password is turned into a String each time it is displayed.
                String clearPass = new String(entry.getPassword());
                if (isRevealed) {
                    // Hiding refills passField, so it shows the current entry even if the row
                    // changed while the password was revealed.
                    pane.getChildren().set(1, passField); passField.setText(clearPass);
                    setBtnIcon(revealBtn, "eye-closed.png", "👁"); isRevealed = false; pause.stop();
                } else {
                    textField.setText(clearPass); pane.getChildren().set(1, textField);
                    setBtnIcon(revealBtn, "eye-open.png", "🔒"); isRevealed = true;
                    // Hide the revealed password again after a few seconds. The cell has one timer:
                    // a reveal restarts it and hiding stops it, so it never hides a later reveal.
                    pause.setOnFinished(e -> { if (isRevealed) toggleReveal(); });
                    pause.playFromStart();
                }
            }

            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // An emptied cell stops its timer, and a reused one hides a revealed password, so
                // it shows this row's password masked.
                if (empty) { pause.stop(); setGraphic(null); }
                else {
                    VaultEntry entry = getTableView().getItems().get(getIndex());
                    if (isRevealed) toggleReveal();
                    passField.setText(new String(entry.getPassword()));
                    // The dot colour and tooltip follow PasswordStrength's rating of the raw
                    // char[] password.
                    PasswordStrength.Strength s = PasswordStrength.calculate(entry.getPassword());

                    // Set Dot Color & Tooltip
                    String statusText = "Strength: Unknown";
                    switch (s) {
                        case WEAK:
                            healthDot.setFill(Color.web("#FF453A"));
                            statusText = "Weak Password";
                            break;
                        case FAIR:
                            healthDot.setFill(Color.web("#FF9F0A"));
                            statusText = "Fair Password";
                            break;
                        case GOOD:
                            healthDot.setFill(Color.web("#32D74B"));
                            statusText = "Good Password";
                            break;
                        case EXCELLENT:
                            healthDot.setFill(Color.web("#30D158"));
                            statusText = "Excellent Password";
                            break;
                    }

                    // A new tooltip is installed on the dot at every update and replaces the
                    // previous row's rating; the zero delay shows it as soon as the pointer is
                    // over the dot.
                    Tooltip t = new Tooltip(statusText);
                    t.setShowDelay(Duration.ZERO);
                    Tooltip.install(healthDot, t);

                    setGraphic(pane);
                }
            }
        });

        // Actions Cell
        colActions.setCellFactory(new Callback<>() {
            @Override
            public TableCell<VaultEntry, Void> call(TableColumn<VaultEntry, Void> param) {
                // Each of the three buttons looks up its row's entry by index when clicked, not
                // when the cell is built, so a reused cell acts on its current row.
                return new TableCell<>() {
                    private final Button infoBtn = new Button(), editBtn = new Button(), delBtn = new Button();
                    private final HBox pane = new HBox(8, infoBtn, editBtn, delBtn);
                    {
                        setupIconBtn(infoBtn, "info.png", "ℹ"); setupIconBtn(editBtn, "edit.png", "✎"); setupIconBtn(delBtn, "trash.png", "✖");
                        infoBtn.setTooltip(new Tooltip("Details")); editBtn.setTooltip(new Tooltip("Edit")); delBtn.setTooltip(new Tooltip("Delete"));
                        infoBtn.setOnAction(e -> showDetailsDialog(getTableView().getItems().get(getIndex())));
                        editBtn.setOnAction(e -> handleEditEntry(getTableView().getItems().get(getIndex())));
                        delBtn.setOnAction(e -> deleteEntry(getTableView().getItems().get(getIndex())));
                        pane.setAlignment(Pos.CENTER);
                    }
                    // The buttons are removed on empty rows, so none can be clicked on a row
                    // without an entry.
                    @Override protected void updateItem(Void item, boolean empty) { super.updateItem(item, empty); setGraphic(empty ? null : pane); }
                };
            }
        });

        // Row Context Menu
        vaultTable.setRowFactory(tv -> {
            // Each created row gets its own context menu; the handlers read row.getItem() when an
            // item is chosen, not when the row is built.
            TableRow<VaultEntry> row = new TableRow<>();
            ContextMenu cm = new ContextMenu();
            MenuItem copyTitle = new MenuItem("Copy Name");
            copyTitle.setOnAction(e -> copyString(row.getItem().getTitle(), "Name Copied"));
            MenuItem copyUser = new MenuItem("Copy Username");
            copyUser.setOnAction(e -> copyString(row.getItem().getUsername(), "Username Copied"));
            MenuItem copyPass = new MenuItem("Copy Password");
            // The password goes through copyString with a message containing "Password", which
            // also schedules the 30-second clipboard clear.
            copyPass.setOnAction(e -> copyString(new String(row.getItem().getPassword()), "Password Copied"));
            MenuItem copyUrl = new MenuItem("Copy URL");
            copyUrl.setOnAction(e -> copyString(row.getItem().getUrl(), "URL Copied"));

            cm.getItems().addAll(copyTitle, copyUser, copyPass, copyUrl);
            // Empty rows get no menu, so the handlers above only run with a non-null row item.
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(cm));
            return row;
        });

        // Constrained resizing shares the table width among the columns instead of adding a
        // horizontal scroll bar.
        vaultTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Rebuilds the whole sidebar from scratch on every call, so callers run it after any change to
     * the categories or to the selected filter; the button matching currentCategoryFilter gets the
     * button-selected style class.
     */
    private void refreshSidebar() {
        categoryListContainer.getChildren().clear();

        // 1. All Items (Always top)
        Button allBtn = createCategoryButton("All Items", null);
        // All Items is built with no colour, so createCategoryButton gives it plain white text and
        // no dot.
        if (currentCategoryFilter.equals("All Items")) allBtn.getStyleClass().add("button-selected");
        categoryListContainer.getChildren().add(allBtn);

        categoryListContainer.getChildren().add(new Separator());

        // 2. Dynamic Categories
        List<String> categories = App.getVaultService().getDatabase().getCategoryNames();
        // Each category row is its filter button plus a hidden menu for editing or deleting that
        // category.
        for (String cat : categories) {
            HBox row = new HBox();
            row.setAlignment(Pos.CENTER_LEFT);

            // Get custom color, pass it to createCategoryButton
            String color = App.getVaultService().getDatabase().getCategoryColor(cat);
            Button catBtn = createCategoryButton(cat, color);

            // The button grows to fill the row and pushes the menu to the right edge.
            HBox.setHgrow(catBtn, Priority.ALWAYS);
            if (currentCategoryFilter.equals(cat)) catBtn.getStyleClass().add("button-selected");

            MenuButton menuDots = new MenuButton("");
            menuDots.getStyleClass().add("menu-button-dots");
            menuDots.setStyle("-fx-background-color: transparent; -fx-padding: 0 5; -fx-cursor: hand;");

            // Falls back to the ⋮ character when the icon resource is missing or fails to load.
            try (InputStream is = App.class.getResourceAsStream("/icons/dots.png")) {
                if (is != null) {
                    ImageView iv = new ImageView(new Image(is));
                    iv.setFitWidth(14); iv.setFitHeight(14);
                    menuDots.setGraphic(iv);
                } else menuDots.setText("⋮");
            } catch (Exception e) { menuDots.setText("⋮"); }

            MenuItem editItem = new MenuItem("Edit Category");
            editItem.setOnAction(e -> handleEditCategory(cat));
            MenuItem deleteItem = new MenuItem("Delete Category");
            deleteItem.setOnAction(e -> handleDeleteCategory(cat));

            menuDots.getItems().addAll(editItem, deleteItem);
            // The menu stays hidden until the pointer enters the row; on leaving, it hides again
            // unless its popup is open, so it does not vanish while the user picks an item.
            menuDots.setVisible(false);

            row.setOnMouseEntered(e -> menuDots.setVisible(true));
            row.setOnMouseExited(e -> { if (!menuDots.isShowing()) menuDots.setVisible(false); });

            row.getChildren().addAll(catBtn, menuDots);
            categoryListContainer.getChildren().add(row);
        }

        // 3. New Category Button
        Button addCatBtn = new Button("+ New Category");
        addCatBtn.setMaxWidth(Double.MAX_VALUE);
        addCatBtn.setStyle("-fx-alignment: CENTER_LEFT; -fx-background-color: transparent; -fx-text-fill: #0A84FF; -fx-padding: 8 12;");
        // Opens showCategoryDialog with no old name and no colour, which is its create mode.
        addCatBtn.setOnAction(e -> handleAddCategory());
        categoryListContainer.getChildren().add(addCatBtn);

        // --- BOTTOM AREA (Stacked buttons) ---

        // Spacer to push buttons to bottom
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        categoryListContainer.getChildren().add(spacer);

        // Settings Button (Centered Icon & Text)
        Button settingsBtn = new Button("Settings");
        settingsBtn.setMaxWidth(Double.MAX_VALUE);
        settingsBtn.setAlignment(Pos.CENTER);
        settingsBtn.setContentDisplay(ContentDisplay.LEFT);
        settingsBtn.setStyle("-fx-background-color: #3A3A3C; -fx-text-fill: white; -fx-background-radius: 8; -fx-font-weight: bold; -fx-padding: 8 12;");

        // If the icon cannot be loaded, the settings button keeps only its text.
        try (InputStream is = App.class.getResourceAsStream("/icons/config-logo.png")) {
            if (is != null) {
                ImageView icon = new ImageView(new Image(is));
                icon.setFitWidth(16); icon.setFitHeight(16);
                settingsBtn.setGraphic(icon);
                settingsBtn.setGraphicTextGap(8);
            }
        } catch (Exception ignored) {}

        settingsBtn.setOnAction(e -> handleSettings());
        categoryListContainer.getChildren().add(settingsBtn);

        // Slight gap between Settings and Lock
        Region smallSpace = new Region(); smallSpace.setPrefHeight(5);
        categoryListContainer.getChildren().add(smallSpace);

        // Lock Vault Button (Centered Text)
        Button lockBtn = new Button("Lock Vault");
        lockBtn.setMaxWidth(Double.MAX_VALUE);
        lockBtn.setAlignment(Pos.CENTER);
        lockBtn.getStyleClass().add("button-danger");
        // Appends to whatever inline style is already set; the danger look itself comes from the
        // style class.
        lockBtn.setStyle(lockBtn.getStyle() + "-fx-padding: 8;");
        lockBtn.setOnAction(e -> handleLogout());
        categoryListContainer.getChildren().add(lockBtn);
    }

    /**
     * Serves both create (oldName null) and edit. On Save it writes the category, saves the vault
     * and rebuilds the sidebar and the table, all from inside the result converter.
     */
    private void showCategoryDialog(String oldName, String oldColor) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle(oldName == null ? "New Category" : "Edit Category");
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        // The dialog's window is registered with App, like the other windows this controller
        // opens.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        App.registerStage(stage);

        ButtonType saveBtnType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveBtnType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10); grid.setPadding(new Insets(20, 150, 10, 10));

        TextField nameField = new TextField();
        nameField.setPromptText("Category Name");
        if (oldName != null) nameField.setText(oldName);

        ColorPicker colorPicker = new ColorPicker();
        // Editing starts from the stored colour; a new category starts at #0A84FF.
        if (oldColor != null) colorPicker.setValue(Color.web(oldColor));
        else colorPicker.setValue(Color.web("#0A84FF"));

        grid.add(new Label("Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Color:"), 0, 1); grid.add(colorPicker, 1, 1);
        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveBtnType) {
                // The name is trimmed, and a blank name closes the dialog without changing
                // anything.
                String name = nameField.getText().trim();
                if (!name.isEmpty()) {
                    Color c = colorPicker.getValue();
                    // Colour channels run from 0.0 to 1.0 and are scaled to 0–255 and truncated:
                    // red 1.0, green 0.5, blue 0.0 gives 255, 127, 0 and the string #FF7F00.
                    String hex = String.format("#%02X%02X%02X",
                            (int)(c.getRed() * 255), (int)(c.getGreen() * 255), (int)(c.getBlue() * 255));
                    if (oldName != null) {
                        // A rename removes the old name from the category list, adds the new one
                        // with its colour and rewrites every entry's category list in place. With
                        // an unchanged name, or in create mode, only addCategory is called with
                        // the name and colour.
                        if (!oldName.equals(name)) {
                            App.getVaultService().getDatabase().getCategoryNames().remove(oldName);
                            App.getVaultService().getDatabase().addCategory(name, hex);
                            // A selected category stays selected under its new name.
                            if (oldName.equals(currentCategoryFilter)) { currentCategoryFilter = name; sectionTitleLabel.setText(name); }
                            for (VaultEntry entry : App.getVaultService().getDatabase().getEntries()) {
                                // The new name takes the old one's index, so renaming Work to Job
                                // turns [Work, Home] into [Job, Home].
                                int idx = entry.getCategories().indexOf(oldName);
                                if (idx != -1) entry.getCategories().set(idx, name);
                            }
                        } else App.getVaultService().getDatabase().addCategory(name, hex);
                    } else App.getVaultService().getDatabase().addCategory(name, hex);
                    // If saving throws, the user is told, and the views still show the change kept
                    // in memory.
                    try {
                        App.getVaultService().saveVault();
                    } catch (Exception e) { showNotification("Error saving vault"); }
                    // The rebuilds run after the save attempt, whether or not it succeeded.
                    refreshSidebar(); vaultTable.refresh(); loadData();
                }
                // Save returns true even for a blank name; Cancel yields null.
                return true;
            }
            return null;
        });
        // Blocks until the dialog closes, so the sidebar is already rebuilt when this method
        // returns.
        dialog.showAndWait();
    }

    /**
     * General cannot be deleted, since it is the category entries fall back to below.
     */
    private void handleDeleteCategory(String cat) {
        if (cat.equals("General")) return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete " + cat + "?\nThis will remove it from all entries.");
        alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        App.registerStage(stage);
        // Closing the alert without a choice counts as Cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            App.getVaultService().getDatabase().getCategoryNames().remove(cat);
            // A deleted category can no longer filter, so the view falls back to all items.
            if (cat.equals(currentCategoryFilter)) { currentCategoryFilter = "All Items"; sectionTitleLabel.setText("All Items"); }
            for (VaultEntry entry : App.getVaultService().getDatabase().getEntries()) {
                if (entry.getCategories().contains(cat)) {
                    entry.getCategories().remove(cat);
                    // An entry whose only category was deleted gets General: [Work] becomes
                    // [General], while [Work, Home] becomes [Home].
                    if (entry.getCategories().isEmpty()) entry.getCategories().add("General");
                }
            }
            try {
                App.getVaultService().saveVault();
                showNotification("Category Deleted");
            } catch (Exception e) { e.printStackTrace(); showNotification("Error saving vault"); }
            // The rebuilds happen after the save attempt, whatever its outcome.
            refreshSidebar(); vaultTable.refresh(); loadData();
        }
    }

    /**
     * The button's text is also its filter key, because clicking passes that text to
     * handleCategoryFilter.
     */
    private Button createCategoryButton(String text, String hexColor) {
        Button btn = new Button(text);
        btn.setMaxWidth(Double.MAX_VALUE);
        // With a colour, the inline style draws a bullet before the text and tints both; without
        // one, as for All Items, the text is plain white.
        String colorDot = hexColor != null ? "-fx-graphic: '•'; -fx-font-size: 14px; -fx-content-display: LEFT; -fx-graphic-text-gap: 10; -fx-text-fill: " + hexColor + ";" : "-fx-text-fill: white;";
        btn.setStyle("-fx-alignment: CENTER_LEFT; -fx-background-color: transparent; " + colorDot);
        btn.setOnAction(e -> handleCategoryFilter(text));
        return btn;
    }

    private void handleAddCategory() { showCategoryDialog(null, null); }
    /**
     * Looks up the stored colour so the dialog opens with it.
     */
    private void handleEditCategory(String oldName) {
        String oldColor = App.getVaultService().getDatabase().getCategoryColor(oldName);
        showCategoryDialog(oldName, oldColor);
    }

    /**
     * Shows a read-only view of the entry with a copy button for each field; nothing here changes
     * the entry.
     */
    private void showDetailsDialog(VaultEntry entry) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Entry Details");
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        ButtonType closeBtn = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(closeBtn);
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        App.registerStage(stage);
        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(15); grid.setPadding(new Insets(20, 20, 20, 20));
        addRowWithCopy(grid, 0, "Title:", entry.getTitle(), false);
        addRowWithCopy(grid, 1, "Username:", entry.getUsername(), false);
        // The password is passed on as a String built from the char[].
        addPasswordRow(grid, 2, "Password:", new String(entry.getPassword()));
        addRowWithCopy(grid, 3, "URL:", entry.getUrl(), false);
        dialog.getDialogPane().setContent(grid); dialog.showAndWait();
    }

    private void addRowWithCopy(GridPane grid, int row, String label, String value, boolean isPass) {
        Label lbl = new Label(label); lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #98989D;");
        TextField txt = new TextField(value); txt.setEditable(false);
        txt.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        txt.setPrefWidth(220);

        Button copyBtn = new Button("Copy"); copyBtn.setStyle("-fx-font-size: 10px;");
        // setupIconBtn replaces the "Copy" text with either the icon (clearing the text) or the
        // fallback symbol, so the word Copy itself is never shown.
        setupIconBtn(copyBtn, "copy.png", "❐");
        // The notification is built from the label, so "Username:" gives "Username Copied";
        // copyString ignores empty values, so an empty URL copies nothing and shows nothing.
        copyBtn.setOnAction(e -> copyString(value, label.replace(":", "") + " Copied"));

        grid.add(lbl, 0, row); grid.add(txt, 1, row); grid.add(copyBtn, 2, row);
    }

    private void addPasswordRow(GridPane grid, int row, String label, String passValue) {
        Label lbl = new Label(label); lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #98989D;");
        StackPane stack = new StackPane(); stack.setAlignment(Pos.CENTER_LEFT);
        PasswordField pf = new PasswordField(); pf.setText(passValue); pf.setEditable(false);
        pf.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        // Both fields are stacked and only one is visible and managed at a time, so the hidden one
        // takes no layout space.
        TextField tf = new TextField(); tf.setText(passValue); tf.setEditable(false); tf.setVisible(false); tf.setManaged(false);
        tf.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        stack.getChildren().addAll(pf, tf);

        Button eyeBtn = new Button();
        setupIconBtn(eyeBtn, "eye-closed.png", "👁");
        eyeBtn.setOnAction(e -> {
            // The masked field's visibility holds the state: if it is visible, the password is
            // hidden and this click reveals it.
            boolean isHidden = pf.isVisible();
            if (isHidden) { pf.setVisible(false); pf.setManaged(false); tf.setVisible(true); tf.setManaged(true); setBtnIcon(eyeBtn, "eye-open.png", "🔒"); }
            else { tf.setVisible(false); tf.setManaged(false); pf.setVisible(true); pf.setManaged(true); setBtnIcon(eyeBtn, "eye-closed.png", "👁"); }
        });
        HBox centerBox = new HBox(5, stack, eyeBtn); centerBox.setAlignment(Pos.CENTER_LEFT);

        Button copyBtn = new Button("Copy"); copyBtn.setStyle("-fx-font-size: 10px;");
        setupIconBtn(copyBtn, "copy.png", "❐");
        copyBtn.setOnAction(e -> copyString(passValue, "Password Copied"));

        grid.add(lbl, 0, row); grid.add(centerBox, 1, row); grid.add(copyBtn, 2, row);
    }

    @FXML private void handleAddEntry() { openEntryEditor(null); }
    private void handleEditEntry(VaultEntry entry) { openEntryEditor(entry); }

    /**
     * Opens add_entry.fxml as a modal window and passes the entry in for editing; null means a new
     * entry.
     */
    private void openEntryEditor(VaultEntry entry) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource("/fxml/add_entry.fxml"));
            Scene scene = new Scene(fxmlLoader.load());
            scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            EntryFormController controller = fxmlLoader.getController();
            if(entry != null) controller.setEntryToEdit(entry);
            Stage stage = new Stage();
            stage.setTitle(entry == null ? "New Password" : "Edit Password");
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            App.registerStage(stage);
            // showAndWait blocks until the editor closes, so isSaved() is read only after the user
            // is done.
            stage.showAndWait();
            // The views are rebuilt only when the editor reports a save; cancelling leaves them as
            // they were.
            if(controller.isSaved()) {
                loadData();
                refreshSidebar();
                showNotification(entry == null ? "Entry Created" : "Entry Updated");
            }
        } catch (IOException e) {
            e.printStackTrace();
            showNotification("Error opening window");
        }
    }

    @FXML
    private void handleSettings() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(App.class.getResource("/fxml/settings.fxml"));
            Scene scene = new Scene(fxmlLoader.load());
            scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            Stage stage = new Stage();
            stage.setTitle("Settings");
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            App.registerStage(stage);
            stage.showAndWait();
            // The sidebar and table are rebuilt after every settings window closes, unlike the
            // entry editor, which checks for a save first.
            refreshSidebar(); loadData();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * Selecting a category sets the title, reapplies the predicate and rebuilds the sidebar so the
     * selection highlight moves.
     */
    private void handleCategoryFilter(String category) {
        this.currentCategoryFilter = category;
        sectionTitleLabel.setText(category);
        updateFilters();
        refreshSidebar();
    }

    private void updateFilters() {
        // Replacing the predicate makes the FilteredList re-evaluate every entry.
        filteredData.setPredicate(entry -> {
            boolean matchCategory = true;
            // Category matching is exact and case-sensitive, unlike the search.
            if (!currentCategoryFilter.equals("All Items")) matchCategory = entry.getCategories().contains(currentCategoryFilter);
            boolean matchSearch = true;
            if (!currentSearchTerm.isEmpty()) {
                String term = currentSearchTerm.toLowerCase();
                // The term is matched case-insensitively against the title, username, URL and each
                // category: with filter Work and search "GIT", an entry titled GitHub in [Work,
                // Home] passes both tests.
                matchSearch = contains(entry.getTitle(), term)
                        || contains(entry.getUsername(), term)
                        || contains(entry.getUrl(), term)
                        || entry.getCategories().stream().anyMatch(c -> c.toLowerCase().contains(term));
            }
            return matchCategory && matchSearch;
        });
        // The label counts the filtered entries, not the whole vault.
        totalEntriesLabel.setText(filteredData.size() + " items");
    }

    private void copyToClipboard(VaultEntry entry) { copyString(new String(entry.getPassword()), "Password Copied"); }
    private void copyString(String text, String msg) {
        // Null or empty text is skipped entirely, with no notification.
        if (text == null || text.isEmpty()) return;
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        showNotification(msg);
        // Clear a copied password after 30 seconds if the clipboard still holds it
        if (msg.contains("Password")) {
            PauseTransition clear = new PauseTransition(Duration.seconds(30));
            // The check compares against the copied text, so anything the user has copied since is
            // left alone.
            clear.setOnFinished(e -> { if (clipboard.hasString() && clipboard.getString().equals(text)) clipboard.clear(); });
            clear.play();
        }
    }

    private void deleteEntry(VaultEntry entry) {
        // Dismissing this alert without choosing OK leaves the entry untouched.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure?");
        alert.setTitle("Delete Password");
        alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        App.registerStage(stage);
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // The entry is removed before saving. If saving throws, the user is told, and the table
            // still shows the database without it.
            App.getVaultService().getDatabase().removeEntry(entry);
            try {
                App.getVaultService().saveVault();
                showNotification("Entry Deleted");
            } catch (Exception e) { showNotification("Error saving vault"); }
            // The table is reloaded whether or not the save succeeded, so it follows the in-memory
            // database.
            loadData();
        }
    }

    private void setupSearchListener() {
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            // A null text is treated as an empty search.
            currentSearchTerm = newValue == null ? "" : newValue;
            updateFilters();
        });
    }

    /**
     * The entries are copied into a new observable list, so later changes to the database list
     * reach the table only through another loadData() call.
     */
    private void loadData() {
        List<VaultEntry> entries = App.getVaultService().getDatabase().getEntries();
        // A null entry list shows an empty table.
        if (entries == null) entries = new ArrayList<>();
        filteredData = new FilteredList<>(FXCollections.observableArrayList(entries), p -> true);
        // updateFilters() then reapplies the current category and search to the new list and
        // updates the count.
        vaultTable.setItems(filteredData); updateFilters();
    }

    /**
     * The caller passes an already lowercased term; a null field never matches.
     */
    private boolean contains(String src, String target) { return src != null && src.toLowerCase().contains(target); }
    /**
     * The label shows at full opacity for 1 second, fades out over 2 seconds and is then hidden.
     */
    private void showNotification(String msg) {
        notificationLabel.setText(msg); notificationLabel.setVisible(true); notificationLabel.setOpacity(1.0);
        FadeTransition fade = new FadeTransition(Duration.seconds(2), notificationLabel);
        fade.setFromValue(1.0); fade.setToValue(0.0); fade.setDelay(Duration.seconds(1));
        fade.setOnFinished(e -> notificationLabel.setVisible(false)); fade.play();
    }

    @FXML public void handleLogout() { App.handleLogout(); }

    /**
     * Gives the button a transparent, unpadded look before setting its icon.
     */
    private void setupIconBtn(Button btn, String iconName, String fallbackText) {
        btn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
        setBtnIcon(btn, iconName, fallbackText);
    }
    /**
     * Loads /icons/<iconName> at 16×16 and clears the text; if the icon is missing or unreadable,
     * the fallback text is set instead.
     */
    private void setBtnIcon(Button btn, String iconName, String fallbackText) {
        try (InputStream is = App.class.getResourceAsStream("/icons/" + iconName)) {
            if (is != null) {
                ImageView iv = new ImageView(new Image(is));
                iv.setFitWidth(16); iv.setFitHeight(16);
                btn.setGraphic(iv); btn.setText("");
            } else btn.setText(fallbackText);
        } catch (Exception e) { btn.setText(fallbackText); }
    }
}
