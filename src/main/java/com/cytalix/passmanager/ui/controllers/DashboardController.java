/*
 * Drives the main vault screen: a table of entries filtered by a sidebar category and a search
 * box, per-row password reveal and copy, and dialogs that add, edit and delete entries and
 * categories. initialize builds the cell factories, then loadData wraps the database's entries in
 * a fresh FilteredList, then the search listener and the sidebar are set up. Two fields,
 * currentCategoryFilter and currentSearchTerm, hold the filter state, and updateFilters folds both
 * into one predicate and rewrites the item count. Handlers that change the database rebuild the
 * views afterwards through loadData, and most of them through refreshSidebar as well.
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
     * The title, user, password and action columns carry no cell value (Void). Their cells fetch
     * the row's VaultEntry by getIndex() from the table's items instead.
     */
    @FXML private TableColumn<VaultEntry, Void> colTitle;
    @FXML private TableColumn<VaultEntry, Void> colUser;
    @FXML private TableColumn<VaultEntry, Void> colPassword;
    /**
     * The URL and category columns get String values from cell value factories set in setupTable.
     */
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
     * Replaced on every loadData call; the table's items always point at the latest instance.
     */
    private FilteredList<VaultEntry> filteredData;
    /**
     * "All Items" turns category matching off in updateFilters and is also the text of the top
     * sidebar button, whose click sets this field back to it.
     */
    private String currentCategoryFilter = "All Items";
    /**
     * An empty term turns search matching off; a non-empty one is lower-cased on each predicate
     * call.
     */
    private String currentSearchTerm = "";

    @FXML
    public void initialize() {
        // The cell factories only read rows when cells are laid out, so they can be installed
        // before any data exists.
        setupTable();
        // loadData must run before the search listener exists, because the listener calls
        // updateFilters, which needs filteredData to be non-null.
        loadData();
        setupSearchListener();
        
        // Stays hidden until showNotification shows it.
        notificationLabel.setVisible(false);
        // Built last so the "All Items" button is highlighted from the initial filter value.
        refreshSidebar();
    }

    private void setupTable() {
        // 1. Name (Read-Only)
        colTitle.setCellFactory(col -> new TableCell<>() {
            // One read-only field per cell, reused as the cell moves between rows. It shows text
            // without letting the user change the entry.
            private final TextField field = new TextField();
            { field.setEditable(false); field.getStyleClass().add("table-cell-field"); }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells drop the graphic; otherwise a reused cell would keep showing a
                // previous row's title.
                if (empty) setGraphic(null);
                else { field.setText(getTableView().getItems().get(getIndex()).getTitle()); setGraphic(field); }
            }
        });

        // 2. User (Read-Only)
        colUser.setCellFactory(col -> new TableCell<>() {
            private final TextField field = new TextField();
            { field.setEditable(false); field.getStyleClass().add("table-cell-field"); }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Same pattern as the title column: clearing the graphic on empty keeps a reused
                // cell from showing an old username.
                if (empty) setGraphic(null);
                else { field.setText(getTableView().getItems().get(getIndex()).getUsername()); setGraphic(field); }
            }
        });

        // 3. URL
        colUrl.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUrl()));
        // One Hyperlink per cell is reused. Its text, handler and tooltip are all replaced on
        // every update.
        colUrl.setCellFactory(col -> new TableCell<>() {
            private final Hyperlink link = new Hyperlink();
            @Override protected void updateItem(String url, boolean empty) {
                super.updateItem(url, empty);
                // A null or empty URL clears both graphic and tooltip, so a reused cell keeps no
                // link from an earlier row.
                if (empty || url == null || url.isEmpty()) {
                    setGraphic(null);
                    setTooltip(null);
                } else {
                    link.setText(url);
                    // The handler is replaced on each update and captures this update's url, so a
                    // click passes the row currently shown to App.openUrl.
                    link.setOnAction(e -> App.openUrl(url));
                    setGraphic(link);
                    setTooltip(new Tooltip(url));
                }
            }
        });

        // 4. Category
        colCategory.setCellValueFactory(data -> {
            // Categories are joined for display, e.g. ["Work", "Email"] becomes "Work, Email". An
            // empty list gives an empty string.
            List<String> cats = data.getValue().getCategories();
            return new SimpleStringProperty(String.join(", ", cats));
        });
        colCategory.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing text and tooltip on empty stops a reused cell from showing another
                // row's categories.
                if (empty || item == null) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(item);
                    setTooltip(new Tooltip(item));
                }
            }
        });

        // 5. Password
        colPassword.setCellFactory(col -> new TableCell<>() {
            // The masked and plain fields share slot 1 of the HBox; only one of them is in the
            // pane at a time.
            private final PasswordField passField = new PasswordField();
            private final TextField textField = new TextField(); 
            private final Button revealBtn = new Button();
            // A 4-pixel-radius dot whose fill shows the password's strength rating.
            private final Circle healthDot = new Circle(4);
            // Children are dot, field, button. toggleReveal swaps the field at index 1, so this
            // order must not change.
            private final HBox pane = new HBox(5, healthDot, passField, revealBtn);
            // Reveal state belongs to the cell, not to the entry, which is why updateItem resets
            // it when the cell is reused.
            private boolean isRevealed = false;
            // A single timer per cell, reused for every reveal instead of one timer per click.
            private final PauseTransition pause = new PauseTransition(Duration.seconds(5));

            {
                passField.setEditable(false); passField.setPrefWidth(70);
                passField.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");
                
                textField.setEditable(false); textField.setPrefWidth(70);
                textField.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");
                
                revealBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
                // setBtnIcon shows the fallback glyph when the icon resource is missing.
                setBtnIcon(revealBtn, "eye-closed.png", "\ud83d\udc41");
                
                revealBtn.setOnAction(e -> toggleReveal());
                pane.setAlignment(Pos.CENTER_LEFT);
            }

            // Reads the entry from the row's current index at click time. Each reveal restarts
            // the cell's one timer, and hiding stops it, so it never hides a later reveal early.
            private void toggleReveal() {
                VaultEntry entry = getTableView().getItems().get(getIndex());
                // The password is converted to a String for the text fields each time a reveal
                // toggles.
                String clearPass = new String(entry.getPassword());
                
                if (isRevealed) {
                    // The masked field goes back into slot 1, refilled with the current password,
                    // so it matches the row even if the entry changed.
                    pane.getChildren().set(1, passField);
                    passField.setText(clearPass);
                    setBtnIcon(revealBtn, "eye-closed.png", "\ud83d\udc41");
                    isRevealed = false;
                    pause.stop();
                } else {
                    textField.setText(clearPass);
                    pane.getChildren().set(1, textField);
                    setBtnIcon(revealBtn, "eye-open.png", "\ud83d\udd12");
                    isRevealed = true;
                    
                    // Hide the password again after 5 seconds
                    pause.setOnFinished(ev -> {
                        // The isRevealed guard makes a finish that fires after a manual hide do
                        // nothing, instead of revealing the password again.
                        if (isRevealed) toggleReveal(); 
                    });
                    pause.playFromStart();
                }
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    // An emptied cell stops its timer; once reused, a revealed password is hidden.
                    pause.stop();
                    setGraphic(null);
                } else {
                    VaultEntry entry = getTableView().getItems().get(getIndex());
                    // The password is refilled on every update, and a revealed one is hidden, so a
                    // reused cell shows this row's password masked.
                    if (isRevealed) toggleReveal();
                    // The masked field is set even when hidden, so a later reveal or hide never
                    // shows stale text.
                    passField.setText(new String(entry.getPassword()));

                    // The strength is recomputed on every update, so the dot follows edits after
                    // loadData or a refresh.
                    PasswordStrength.Strength s = PasswordStrength.calculate(entry.getPassword());
                    // statusText keeps this default when s matches none of the four cases below.
                    String statusText = "Strength: Unknown";
                    
                    switch (s) {
                        case WEAK: 
                            healthDot.setFill(Color.web("#FF453A")); // Red
                            statusText = "Weak Password";
                            break;
                        case FAIR: 
                            healthDot.setFill(Color.web("#FF9F0A")); // Orange
                            statusText = "Fair Password";
                            break;
                        case GOOD: 
                            healthDot.setFill(Color.web("#32D74B")); // Light Green
                            statusText = "Good Password";
                            break;
                        case EXCELLENT: 
                            healthDot.setFill(Color.web("#30D158")); // Green
                            statusText = "Excellent Password";
                            break;
                    }

                    // A new tooltip is built on every update. A zero show delay makes the rating
                    // appear as soon as the pointer rests on the dot.
                    Tooltip t = new Tooltip(statusText);
                    t.setShowDelay(Duration.ZERO);
                    Tooltip.install(healthDot, t);
                    setGraphic(pane);
                }
            }
        });

        // 6. Actions
        colActions.setCellFactory(new Callback<>() {
            @Override public TableCell<VaultEntry, Void> call(TableColumn<VaultEntry, Void> param) {
                return new TableCell<>() {
                    private final Button infoBtn = new Button();
                    private final Button editBtn = new Button();
                    private final Button delBtn = new Button();
                    private final HBox pane = new HBox(8, infoBtn, editBtn, delBtn);

                    {
                        setupIconBtn(infoBtn, "info.png", "\u2139");
                        setupIconBtn(editBtn, "edit.png", "\u270e");
                        setupIconBtn(delBtn, "trash.png", "\u2716");

                        infoBtn.setTooltip(new Tooltip("Details"));
                        editBtn.setTooltip(new Tooltip("Edit"));
                        delBtn.setTooltip(new Tooltip("Delete"));

                        // Each handler looks up the row at click time through getIndex(), so a
                        // reused cell acts on the entry it currently shows.
                        infoBtn.setOnAction(e -> showDetailsDialog(getTableView().getItems().get(getIndex())));
                        editBtn.setOnAction(e -> handleEditEntry(getTableView().getItems().get(getIndex())));
                        delBtn.setOnAction(e -> deleteEntry(getTableView().getItems().get(getIndex())));
                        pane.setAlignment(Pos.CENTER);
                    }
                    @Override protected void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows get no buttons, so the handlers only fire on rows that hold
                        // an item.
                        setGraphic(empty ? null : pane);
                    }
                };
            }
        });

        // Context Menu
        vaultTable.setRowFactory(tv -> {
            // Each row gets its own context menu, whose items read row.getItem() when clicked.
            TableRow<VaultEntry> row = new TableRow<>();
            ContextMenu cm = new ContextMenu();
            
            MenuItem copyTitle = new MenuItem("Copy Name");
            copyTitle.setOnAction(e -> copyString(row.getItem().getTitle(), "Name Copied"));
            
            MenuItem copyUser = new MenuItem("Copy Username");
            copyUser.setOnAction(e -> copyString(row.getItem().getUsername(), "Username Copied"));
            
            MenuItem copyPass = new MenuItem("Copy Password");
            // The message contains "Password", which makes copyString schedule clipboard clearing
            // for this copy only.
            copyPass.setOnAction(e -> copyString(new String(row.getItem().getPassword()), "Password Copied"));
            
            MenuItem copyUrl = new MenuItem("Copy URL");
            copyUrl.setOnAction(e -> copyString(row.getItem().getUrl(), "URL Copied"));
            
            cm.getItems().addAll(copyTitle, copyUser, copyPass, copyUrl);
            // Empty rows get no context menu, so row.getItem() in the handlers above is non-null
            // whenever a menu item runs.
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(cm));
            return row;
        });

        // Columns share the table's width instead of adding a horizontal scroll bar.
        vaultTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    // --- SIDEBAR ---

    private void refreshSidebar() {
        // The sidebar is rebuilt from scratch on every call, so the old nodes are cleared first
        // and the highlight comes from currentCategoryFilter.
        categoryListContainer.getChildren().clear();

        // "All Items"
        Button allBtn = createCategoryButton("All Items", null);
        if (currentCategoryFilter.equals("All Items")) allBtn.getStyleClass().add("button-selected");
        categoryListContainer.getChildren().add(allBtn);

        categoryListContainer.getChildren().add(new Separator());

        // One row is built for each name, in the order the database returns them.
        List<String> categories = App.getVaultService().getDatabase().getCategoryNames();
        for (String cat : categories) {
            HBox row = new HBox();
            row.setAlignment(Pos.CENTER_LEFT);
            
            String color = App.getVaultService().getDatabase().getCategoryColor(cat);
            // A non-null color gives the button a colored bullet and text; see
            // createCategoryButton.
            Button catBtn = createCategoryButton(cat, color); 
            // The button grows to fill the row, which pushes the dots menu to the right edge.
            HBox.setHgrow(catBtn, Priority.ALWAYS); 
            
            if (currentCategoryFilter.equals(cat)) catBtn.getStyleClass().add("button-selected");

            // Edit menu button
            MenuButton menuDots = new MenuButton(""); 
            menuDots.getStyleClass().add("menu-button-dots");
            menuDots.setStyle("-fx-background-color: transparent; -fx-padding: 0 5; -fx-cursor: hand;");
            
            // try-with-resources closes the stream. A missing icon or a load error falls back to a
            // text glyph.
            try (InputStream is = App.class.getResourceAsStream("/icons/dots.png")) {
                if (is != null) {
                    ImageView iv = new ImageView(new Image(is));
                    iv.setFitWidth(14); iv.setFitHeight(14);
                    menuDots.setGraphic(iv);
                } else {
                    menuDots.setText("\u22ee");
                }
            } catch (Exception e) { menuDots.setText("\u22ee"); }
            
            MenuItem editItem = new MenuItem("Edit Category");
            // The lambda captures this iteration's cat, so each row's menu edits or deletes its
            // own category.
            editItem.setOnAction(e -> handleEditCategory(cat));
            
            MenuItem deleteItem = new MenuItem("Delete Category");
            deleteItem.setOnAction(e -> handleDeleteCategory(cat));
            
            menuDots.getItems().addAll(editItem, deleteItem);
            
            // Show menu on hover
            menuDots.setVisible(false);
            row.setOnMouseEntered(e -> menuDots.setVisible(true));
            // The menu button stays visible while its popup is open, so moving the pointer onto
            // the popup does not hide it mid-use.
            row.setOnMouseExited(e -> { if(!menuDots.isShowing()) menuDots.setVisible(false); });

            row.getChildren().addAll(catBtn, menuDots);
            categoryListContainer.getChildren().add(row);
        }

        // Placed after the last category row, so it stays directly under the list.
        Button addCatBtn = new Button("+ New Category");
        addCatBtn.setMaxWidth(Double.MAX_VALUE);
        addCatBtn.setStyle("-fx-alignment: CENTER_LEFT; -fx-background-color: transparent; -fx-text-fill: #0A84FF; -fx-padding: 8 12;");
        addCatBtn.setOnAction(e -> handleAddCategory());
        categoryListContainer.getChildren().add(addCatBtn);
        
        // Settings Button (Pushed to bottom)
        Region spacer = new Region();
        // The growing spacer takes the leftover height, pushing the settings and lock buttons to
        // the bottom.
        VBox.setVgrow(spacer, Priority.ALWAYS);
        categoryListContainer.getChildren().add(spacer);

        Button settingsBtn = new Button("Settings");
        settingsBtn.setMaxWidth(Double.MAX_VALUE);
        settingsBtn.setAlignment(Pos.CENTER);
        settingsBtn.setContentDisplay(ContentDisplay.LEFT);
        settingsBtn.setStyle("-fx-background-color: #3A3A3C; -fx-text-fill: white; -fx-background-radius: 8; -fx-font-weight: bold; -fx-padding: 8 12;");
        
        // Without the icon the button simply shows its text.
        try (InputStream is = App.class.getResourceAsStream("/icons/config-logo.png")) {
            if (is != null) {
                ImageView icon = new ImageView(new Image(is));
                icon.setFitWidth(16); icon.setFitHeight(16);
                settingsBtn.setGraphic(icon);
                settingsBtn.setGraphicTextGap(8);
            }
        } catch (Exception e) {}
        
        settingsBtn.setOnAction(e -> handleSettings());
        categoryListContainer.getChildren().add(settingsBtn);
        Region smallSpace = new Region(); smallSpace.setPrefHeight(5);
        categoryListContainer.getChildren().add(smallSpace);

        Button lockBtn = new Button("Lock Vault");
        lockBtn.setMaxWidth(Double.MAX_VALUE);
        lockBtn.setAlignment(Pos.CENTER);
        lockBtn.getStyleClass().add("button-danger");
        // Append padding to the existing inline style
        lockBtn.setStyle(lockBtn.getStyle() + "-fx-padding: 8;");
        // Delegates to handleLogout, which hands off to App.handleLogout.
        lockBtn.setOnAction(e -> handleLogout());
        categoryListContainer.getChildren().add(lockBtn);
    }

    // --- CATEGORY DIALOGS ---

    private void showCategoryDialog(String oldName, String oldColor) {
        // A null oldName means a new category; otherwise the dialog edits or renames oldName.
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle(oldName == null ? "New Category" : "Edit Category");
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        App.registerStage((Stage) dialog.getDialogPane().getScene().getWindow());

        // The converter below compares against this exact instance to tell Save from Cancel.
        ButtonType saveBtnType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveBtnType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // Insets run top, right, bottom, left: 20, 150, 10, 10.
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField nameField = new TextField();
        nameField.setPromptText("Category Name");
        if (oldName != null) nameField.setText(oldName);

        ColorPicker colorPicker = new ColorPicker();
        // New categories start with the default blue; existing ones start with their stored color.
        if (oldColor != null) colorPicker.setValue(Color.web(oldColor));
        else colorPicker.setValue(Color.web("#0A84FF")); 

        grid.add(new Label("Name:"), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label("Color:"), 0, 1);
        grid.add(colorPicker, 1, 1);

        dialog.getDialogPane().setContent(grid);

        // All saving happens inside the converter, which runs when a button closes the dialog.
        // Cancel returns null and changes nothing.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveBtnType) {
                String name = nameField.getText().trim();
                // A blank name after trimming closes the dialog with no change, although the
                // converter still returns true.
                if (!name.isEmpty()) {
                    Color c = colorPicker.getValue();
                    // Each channel from 0.0 to 1.0 is scaled to 0 to 255 and truncated. For
                    // example, 0.5 becomes 127.5, then 127, then "7F"; alpha is dropped.
                    String hex = String.format("#%02X%02X%02X",
                            (int)(c.getRed() * 255), (int)(c.getGreen() * 255), (int)(c.getBlue() * 255));
                    
                    if (oldName != null) {
                         // A changed name is a rename. The same name only updates the color.
                         if (!oldName.equals(name)) {
                             // It's a Rename
                             App.getVaultService().getDatabase().getCategoryNames().remove(oldName);
                             App.getVaultService().getDatabase().addCategory(name, hex);
                             // A selected category stays selected under its new name.
                             if (oldName.equals(currentCategoryFilter)) { currentCategoryFilter = name; sectionTitleLabel.setText(name); }
                             // Move entries
                             List<VaultEntry> allEntries = App.getVaultService().getDatabase().getEntries();
                             // Each entry's first occurrence of the old name is replaced at the
                             // same index, keeping the entry's category order.
                             for(VaultEntry entry : allEntries) {
                                 int idx = entry.getCategories().indexOf(oldName);
                                 if (idx != -1) entry.getCategories().set(idx, name);
                             }
                         } else {
                             // Just Color Change (same name)
                             App.getVaultService().getDatabase().addCategory(name, hex);
                         }
                    } else {
                         // It's an Add
                         App.getVaultService().getDatabase().addCategory(name, hex);
                    }

                    // If saving throws, the user is told, and the views still show the change kept
                    // in memory.
                    try {
                        App.getVaultService().saveVault();
                    } catch (Exception e) { showNotification("Error saving vault"); }
                    // The views are rebuilt even after a failed save: the sidebar for names and
                    // colors, and loadData to reapply the filter under any new name.
                    refreshSidebar();
                    vaultTable.refresh();
                    loadData();
                }
                return true;
            }
            return null;
        });
        dialog.showAndWait();
    }

    // Delete Category
    private void handleDeleteCategory(String cat) {
        if (cat.equals("General")) return; // "General" cannot be deleted
        
        // The text warns that the category is removed from all entries, which the loop below does.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Delete " + cat + "?\nThis will remove it from all entries.");
        alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        App.registerStage((Stage) alert.getDialogPane().getScene().getWindow());
        
        // Closing the alert without a button counts as Cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // The name is removed from the list getCategoryNames returns, before any entry is
            // touched.
            App.getVaultService().getDatabase().getCategoryNames().remove(cat);
            // A deleted category can no longer filter, so the view falls back to all items.
            if (cat.equals(currentCategoryFilter)) { currentCategoryFilter = "All Items"; sectionTitleLabel.setText("All Items"); }
            
            // Remove from all entries
            List<VaultEntry> allEntries = App.getVaultService().getDatabase().getEntries();
            // An entry that loses its last category is given "General", which is why "General"
            // itself cannot be deleted.
            for (VaultEntry entry : allEntries) {
                if (entry.getCategories().contains(cat)) {
                    // remove(Object) drops only the first occurrence of the name from the entry's
                    // list.
                    entry.getCategories().remove(cat);
                    if (entry.getCategories().isEmpty()) {
                        entry.getCategories().add("General");
                    }
                }
            }
            
            try {
                App.getVaultService().saveVault();
                showNotification("Category Deleted");
            } catch (Exception e) { e.printStackTrace(); showNotification("Error saving vault"); }
            // As with the category dialog, the views are rebuilt whether or not the save
            // succeeded.
            refreshSidebar();
            vaultTable.refresh();
            loadData();
        }
    }

    /**
     * A null hexColor styles the "All Items" button with plain white text. Any other value is
     * placed into the inline style as the text and bullet color.
     */
    private Button createCategoryButton(String text, String hexColor) {
        Button btn = new Button(text);
        btn.setMaxWidth(Double.MAX_VALUE);
        String colorDot = (hexColor != null) 
            ? "-fx-graphic: '\u2022'; -fx-font-size: 14px; -fx-content-display: LEFT; -fx-graphic-text-gap: 10; -fx-text-fill: " + hexColor + ";" 
            : "-fx-text-fill: white;"; 
        btn.setStyle("-fx-alignment: CENTER_LEFT; -fx-background-color: transparent; " + colorDot);
        // Clicking sets the filter to this button's own text, so the text and the category name
        // must be identical.
        btn.setOnAction(e -> handleCategoryFilter(text));
        return btn;
    }

    private void handleAddCategory() {
        showCategoryDialog(null, null);
    }
    
    private void handleEditCategory(String oldName) {
        // The dialog is pre-filled with the stored color, which is passed on whether or not it is
        // null.
        String oldColor = App.getVaultService().getDatabase().getCategoryColor(oldName);
        showCategoryDialog(oldName, oldColor);
    }

    // --- ACTIONS ---

    private void showDetailsDialog(VaultEntry entry) {
        // A read-only view of one entry, with a copy button on each row.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Entry Details");
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        
        // Close Button
        ButtonType closeBtn = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().add(closeBtn);
        
        App.registerStage((Stage) dialog.getDialogPane().getScene().getWindow());

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(15);
        grid.setPadding(new Insets(20, 20, 20, 20));

        // Rows
        addRowWithCopy(grid, 0, "Title:", entry.getTitle(), false);
        addRowWithCopy(grid, 1, "Username:", entry.getUsername(), false);
        // The password gets its own row type with a masked field and a reveal toggle instead of a
        // plain field.
        addPasswordRow(grid, 2, "Password:", new String(entry.getPassword()));
        addRowWithCopy(grid, 3, "URL:", entry.getUrl(), false);

        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait();
    }

    /**
     * isPass is accepted but never read here; all rows built by this method show their value in
     * plain text.
     */
    private void addRowWithCopy(GridPane grid, int row, String label, String value, boolean isPass) {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #98989D;");
        TextField txt = new TextField(value);
        txt.setEditable(false);
        txt.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        txt.setPrefWidth(220);
        
        Button copyBtn = new Button("Copy");
        copyBtn.setStyle("-fx-font-size: 10px;");
        
        // setupIconBtn replaces the inline style set just above and, through setBtnIcon, the
        // "Copy" text.
        setupIconBtn(copyBtn, "copy.png", "\u2750"); 
        
        // The message comes from the label: "Title:" becomes "Title Copied" and "URL:" becomes
        // "URL Copied". A null or empty value copies nothing.
        copyBtn.setOnAction(e -> copyString(value, label.replace(":", "") + " Copied"));
        grid.add(lbl, 0, row); grid.add(txt, 1, row); grid.add(copyBtn, 2, row);
    }

    private void addPasswordRow(GridPane grid, int row, String label, String passValue) {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #98989D;");
        // Both fields sit in one StackPane. Only one of them is visible and managed at a time.
        StackPane stack = new StackPane();
        stack.setAlignment(Pos.CENTER_LEFT);
        
        PasswordField pf = new PasswordField();
        pf.setText(passValue);
        pf.setEditable(false);
        pf.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        
        TextField tf = new TextField();
        tf.setText(passValue);
        tf.setEditable(false);
        tf.setVisible(false);
        // An unmanaged node takes no layout space, so the hidden field does not widen the cell.
        tf.setManaged(false);
        tf.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-border-color: #3A3A3C; -fx-border-radius: 5;");
        
        stack.getChildren().addAll(pf, tf);

        Button eyeBtn = new Button();
        setupIconBtn(eyeBtn, "eye-closed.png", "\ud83d\udc41");
        
        // Toggle between masked and plain text fields
        eyeBtn.setOnAction(e -> {
            // The masked field's visibility is the only reveal state, so the toggle needs no
            // separate flag.
            boolean isHidden = pf.isVisible();
            if (isHidden) {
                pf.setVisible(false); pf.setManaged(false);
                tf.setVisible(true); tf.setManaged(true);
                setBtnIcon(eyeBtn, "eye-open.png", "\ud83d\udd12");
            } else {
                tf.setVisible(false); tf.setManaged(false);
                pf.setVisible(true); pf.setManaged(true);
                setBtnIcon(eyeBtn, "eye-closed.png", "\ud83d\udc41");
            }
        });

        HBox centerBox = new HBox(5, stack, eyeBtn);
        centerBox.setAlignment(Pos.CENTER_LEFT);

        Button copyBtn = new Button("Copy");
        copyBtn.setStyle("-fx-font-size: 10px;");
        setupIconBtn(copyBtn, "copy.png", "\u2750");
        // Copies the clear password whether or not it is revealed. The message starts the
        // 30-second clipboard clearing in copyString.
        copyBtn.setOnAction(e -> copyString(passValue, "Password Copied"));

        grid.add(lbl, 0, row); grid.add(centerBox, 1, row); grid.add(copyBtn, 2, row);
    }

    @FXML private void handleAddEntry() {
        openEntryEditor(null);
    }

    private void handleEditEntry(VaultEntry entry) {
        openEntryEditor(entry);
    }
    
    /**
     * A null entry opens an empty form for a new entry; otherwise the form is filled with the
     * entry to edit.
     */
    private void openEntryEditor(VaultEntry entry) {
        try {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/add_entry.fxml"));
            Scene scene = new Scene(loader.load());
            
            scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            
            // The controller exists only after load(), which is why it is fetched here and not
            // before.
            EntryFormController controller = loader.getController();
            if (entry != null) {
                controller.setEntryToEdit(entry);
            }
            
            Stage stage = new Stage();
            stage.setTitle(entry == null ? "New Password" : "Edit Password");
            stage.setScene(scene);
            // Application-modal plus showAndWait blocks here until the editor closes, so isSaved
            // is read only after the user is done.
            stage.initModality(Modality.APPLICATION_MODAL);

            App.registerStage(stage);
            stage.showAndWait();
            
            // The views are rebuilt only when the form reports a save; a cancelled form leaves
            // them as they were.
            if (controller.isSaved()) {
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
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/settings.fxml"));
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
            
            Stage stage = new Stage();
            stage.setTitle("Settings");
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);

            App.registerStage(stage);
            // Blocks until settings close. The sidebar and table are then rebuilt, since settings
            // may have changed the data they show.
            stage.showAndWait();
            refreshSidebar();
            loadData();
        } catch(IOException e) { e.printStackTrace(); }
    }

    // --- HELPERS ---

    private void handleCategoryFilter(String category) {
        // Set before updateFilters so the new predicate reads the new category.
        this.currentCategoryFilter = category;
        sectionTitleLabel.setText(category);
        updateFilters();
        // Rebuilding the sidebar moves the selected highlight to the clicked button.
        refreshSidebar(); 
    }

    private void updateFilters() {
        // The predicate reads both fields each time it runs, and setting a new one makes the
        // FilteredList re-check every entry.
        filteredData.setPredicate(entry -> {
            boolean matchCategory = true;
            if (!currentCategoryFilter.equals("All Items")) {
                // Category match is exact and case-sensitive, because List.contains compares the
                // names with equals.
                matchCategory = entry.getCategories().contains(currentCategoryFilter);
            }
            boolean matchSearch = true;
            if (!currentSearchTerm.isEmpty()) {
                String term = currentSearchTerm.toLowerCase();
                // Matching ignores case across title, username, URL and categories. For example,
                // the term "GIT" matches an entry whose URL is "github.com".
                matchSearch = contains(entry.getTitle(), term)
                        || contains(entry.getUsername(), term)
                        || contains(entry.getUrl(), term)
                        || entry.getCategories().stream().anyMatch(c -> c.toLowerCase().contains(term));
            }
            return matchCategory && matchSearch;
        });
        // Counts only the entries that pass both tests.
        totalEntriesLabel.setText(filteredData.size() + " items");
    }

    private void copyToClipboard(VaultEntry entry) {
        copyString(new String(entry.getPassword()), "Password Copied");
    }

    // Generic Copy Helper
    private void copyString(String text, String msg) {
        // Null or empty text copies nothing and shows no notification.
        if (text == null || text.isEmpty()) return;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        showNotification(msg);
        // Passwords are cleared from the clipboard after 30 seconds if still present
        if (msg.contains("Password")) {
            PauseTransition clear = new PauseTransition(Duration.seconds(30));
            // Clears only if the clipboard still holds this exact string, so anything copied later
            // stays. Each copy runs its own timer.
            clear.setOnFinished(e -> { if (clipboard.hasString() && clipboard.getString().equals(text)) clipboard.clear(); });
            clear.play();
        }
    }

    private void deleteEntry(VaultEntry entry) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure?");
        alert.setTitle("Delete Password");
        alert.getDialogPane().getStylesheets().add(App.class.getResource("/css/style.css").toExternalForm());
        App.registerStage((Stage) alert.getDialogPane().getScene().getWindow());
        // As with category deletion, closing the alert without a button counts as Cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // The entry leaves the database before saving. If saving throws, the user is told, and
            // the table still shows the database without it.
            App.getVaultService().getDatabase().removeEntry(entry);
            try { App.getVaultService().saveVault(); showNotification("Entry Deleted"); }
            catch(Exception e) { showNotification("Error saving vault"); }
            // The table is rebuilt from the database whether or not the save succeeded.
            loadData();
        }
    }

    private void setupSearchListener() {
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            // A null value becomes "", so the isEmpty check in updateFilters turns search off.
            currentSearchTerm = newVal == null ? "" : newVal;
            updateFilters();
        });
    }

    private void loadData() {
        // observableArrayList copies the list, so the table does not track later database changes
        // until the next loadData call.
        List<VaultEntry> entries = App.getVaultService().getDatabase().getEntries();
        // A null list from the database is treated as empty.
        if (entries == null) entries = new ArrayList<>();
        // The match-all predicate is only a starting value; updateFilters replaces it at once with
        // the current category and search term.
        filteredData = new FilteredList<>(FXCollections.observableArrayList(entries), p -> true);
        vaultTable.setItems(filteredData);
        updateFilters();
    }

    private boolean contains(String src, String target) {
        // A null field never matches. The caller passes target already lower-cased.
        return src != null && src.toLowerCase().contains(target);
    }

    private void showNotification(String msg) {
        notificationLabel.setText(msg);
        // Opacity is reset because an earlier fade may have left the label at 0.
        notificationLabel.setVisible(true);
        notificationLabel.setOpacity(1.0);
        FadeTransition fade = new FadeTransition(Duration.seconds(2), notificationLabel);
        // The label stays fully visible for 1 second, then fades out over 2 seconds and is hidden
        // when the fade ends.
        fade.setFromValue(1.0); fade.setToValue(0.0); fade.setDelay(Duration.seconds(1));
        fade.setOnFinished(e -> notificationLabel.setVisible(false));
        fade.play();
    }

    @FXML
    public void handleLogout() {
        // The dashboard has no lock logic of its own; App does it all.
        App.handleLogout();
    }

    // Helpers for Icon Buttons
    private void setupIconBtn(Button btn, String iconName, String fallbackText) {
        // Overwrites any inline style the button had, then sets the icon or its fallback text.
        btn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
        setBtnIcon(btn, iconName, fallbackText);
    }
    
    private void setBtnIcon(Button btn, String iconName, String fallbackText) {
        // The icon is read from /icons/ on every call. On success the text is cleared so only the
        // image shows; a missing resource or a load error shows the fallback text.
        try (InputStream is = App.class.getResourceAsStream("/icons/" + iconName)) {
            if (is != null) {
                ImageView iv = new ImageView(new Image(is));
                iv.setFitWidth(16); iv.setFitHeight(16);
                btn.setGraphic(iv);
                btn.setText("");
            } else {
                btn.setText(fallbackText);
            }
        } catch (Exception e) { btn.setText(fallbackText); }
    }
}
