/*
 * Builds a full-screen form over the browser canvas and handles its input: a settings form in mode
 * 0, or a bookmark or folder editor in the other modes. The constructor only records the mode.
 * open() calls update(), which saves the canvas view mode, creates a Form and stacks rows onto its
 * panel through the add helpers, each of which returns a height so the next row goes below it. The
 * items report back through itemEvent. Edits land in the settings array, pendingURL or the form's
 * bookmark model; event 1 applies them and event 2 discards them. Both go through cleanup(), which
 * makes update() restore the previous page, scroll position and timers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Items created with a focus mode of 1 register this object as their listener, so their commits,
 * toggles and presses all arrive in itemEvent.
 */
public final class EditorForm implements ItemListener {
    /**
     * Null until update builds it and null again after close, and every add helper returns 0 while
     * it is null.
     */
    Form form;
    /**
     * Shared by every instance, and each constructor overwrites it. Mode 0 is the settings form, 4
     * adds a folder and 5 renames one. The other values edit or show a bookmark.
     */
    static int mode;
    /**
     * Raised only while mode 3 confirm stores the page as a bookmark, and lowered straight after.
     */
    boolean suppressing;
    /**
     * Set false by the constructor. When true, mode 1 confirm overwrites a matching bookmark in
     * place instead of refusing it as a duplicate.
     */
    boolean editing;
    /**
     * Flipped between 0 and 1 by the "fav" toggle (Add to bookmarks) of modes 2 and 3. Confirm in
     * mode 3 checks it.
     */
    private byte addToBookmarks = 0;
    /**
     * Set when the form is built and cleared when it closes. Folder confirm reads the model
     * through it.
     */
    static EditorForm active = null;
    /**
     * Set only by settings confirm. The close branch of update checks it before switching
     * orientation, so a cancelled settings form never rotates the screen.
     */
    private boolean configDirty = false;
    /**
     * Building the settings form sets this to "". Confirm appends protocol commands to it, and the
     * close branch sends any non-empty text and then sets it back to null.
     */
    static String deferredInput = null;
    /**
     * Per-form copy of the settings, one slot per option: 0 profile (stored as fontLevel - 1),
     * 1 image quality, 2 https, 3 video quality (stored as videoLevel - 1), 4 split mode, 5
     * user-agent choice, 6 landscape, 8 inline edit, 9 render mode. The value -1 means "not
     * captured", and the confirm step copies a slot into Settings only when it is 0 or more.
     */
    private byte[] settings = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Server address typed into the settings form. The empty string means the field was never
     * committed, and confirm leaves the server alone in that case.
     */
    private String pendingURL = "";
    /**
     * Read only on close. In bookmark mode it reopens the list, and while it is set the page
     * height is not recomputed.
     */
    boolean reload = false;
    /**
     * Read only on close. It wraps the scroll and cursor restore in beginLayout/endLayout, lays
     * the page out again outside bookmark mode, and reopens the list in bookmark mode.
     */
    boolean relayout = false;
    /**
     * Chooses which branch update runs: true closes the form, false builds it.
     */
    private boolean closing;

    /**
     * Only records the mode and resets the flags. No form exists until open is called.
     */
    public EditorForm(int formMode) {
        mode = formMode;
        this.editing = false;
        this.closing = false;
        this.suppressing = false;
    }

    /**
     * The x argument is not used, and the item is placed at 4. The value returned is the image's
     * height, not the item's, and it is 0 when there is no form, no panel or no image.
     */
    private int addImageItem(int x, int y, Image image) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        if (image != null) {
            // A focus mode of 0 leaves the picture out of focus traversal, so it never produces
            // events.
            ImageItem imageItem = new ImageItem(4, y, new ImageSource(image, 0L), panel);
            imageItem.focusMode = 0;
            this.form.add(imageItem);
            return image.getHeight();
        }
        return 0;
    }

    /**
     * The x and width arguments are not used: the field is drawn from 4 to the screen width minus
     * 8. isAddress is kept on the field so itemEvent can tell whether a commit goes to the model's
     * url or its title.
     */
    private int addTextField(int x, int y, int width, boolean isAddress, String text) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        // The initial text is passed through TextUtil.encode before it reaches the field.
        InputField field = new InputField(4, y, THJava.instance.getCanvas().screenWidth - 8, 0, 3, 0, TextUtil.encode(text), panel, true, 0);
        field.focusMode = 1;
        field.isAddress = isAddress;
        field.listener = this;
        this.form.add(field);
        return field.getHeight();
    }

    /**
     * Builds a label row. Only item type 2 creates an item, and any other type adds nothing and
     * returns 0. The height returned is what callers add to their running y.
     */
    private int addLinkItem(int x, int y, int width, String text, String target, int flags, Image image) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        // low 16 bits: item type, high 16 bits: focus mode (2 = greyed out, not focusable)
        switch (flags & 0xFFFF) {
            case 2: {
                LinkItem linkItem = new LinkItem(x, y, 0, 0, null, panel, target, text, null, false, false);
                // Example: flags 131074 is type 2 with focus value 2, giving a greyed,
                // non-focusable label. Plain 2 is type 2 with focus 0, giving a normal,
                // non-focusable label.
                if ((byte)(flags >> 16 & 0xFFFF) == 2) {
                    linkItem.focusMode = 0;
                    linkItem.setColor(8421504);
                } else {
                    linkItem.focusMode = (byte)(flags >> 16 & 0xFFFF);
                }
                // Only a focus mode of 1 wires up the listener. Greyed or plain labels never reach
                // itemEvent.
                if (linkItem.focusMode == 1) {
                    linkItem.listener = this;
                }
                // The width is set only after wrapping and measuring, and the height is read last,
                // so callers get the height of the final layout.
                linkItem.wrapText();
                linkItem.measure();
                linkItem.setWidth(width);
                this.form.add(linkItem);
                return linkItem.getHeight();
            }
            default:
                return 0;
        }
    }

    /**
     * The key becomes the toggle's text, which itemEvent compares with "https", "split",
     * "mdlayout", "lsorient", "iedit" or "fav". The label is the visible caption. With focusable 0
     * the toggle gets no listener, so it cannot change a setting.
     */
    private int addToggle(int x, int y, boolean checked, String key, byte focusable, String label) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        ChoiceMenuItem toggle = new ChoiceMenuItem(4, y, 15, 15, TextUtil.encode(key), checked, panel, true, label, focusable);
        // A non-zero focusable value is all that wires the listener. The value is also handed to
        // the item's constructor.
        if (focusable != 0) {
            toggle.listener = this;
        }
        this.form.add(toggle);
        return toggle.getHeight();
    }

    /**
     * The label is stored as bytes. itemEvent later finds out which button was pressed by
     * comparing its text with the Strings entries, so the label doubles as the button's identity.
     */
    private int addButton(int x, int y, int width, int height, String label, byte focusable) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        // The x argument is not used, and every button starts at 4.
        Button button = new Button(4, y, width, height, label.getBytes(), panel);
        if (focusable != 0) {
            button.focusMode = 1;
            button.listener = this;
        } else {
            button.focusMode = 0;
        }
        button.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.form.add(button);
        return button.getHeight();
    }

    /**
     * Builds a drop-down list whose id tells itemEvent which setting it edits. Options are
     * appended in array order, so selectedIndex matches the index into the options array.
     */
    private int addChoice(int x, int y, int width, int height, String[] options, short selected, boolean enabled, byte focusable, byte id) {
        if (this.form == null) {
            return 0;
        }
        if (this.form.getPanel() == null) {
            return 0;
        }
        Container panel = this.form.getPanel();
        ChoiceItem choice = new ChoiceItem(x, y, width, height, null, selected, panel, true);
        // The order matters, because itemEvent turns the index back into a value using the same
        // order that update used to build the list.
        for (int i = 0; i < options.length; ++i) {
            choice.options.addElement(options[i]);
        }
        choice.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (focusable != 0) {
            choice.focusMode = 1;
            choice.listener = this;
        } else {
            choice.focusMode = 0;
        }
        choice.id = id;
        this.form.add(choice);
        return choice.getHeight();
    }

    /**
     * While a menu is open, only the menu is refreshed and no form is built.
     */
    final void open() {
        if (MenuManager.openMenu != null) {
            THJava.refreshMenu();
            return;
        }
        this.update();
    }

    /**
     * Setting closing before update makes update take its close branch. Confirm, cancel and
     * several buttons all close the form this way.
     */
    final void cleanup() {
        this.closing = true;
        this.update();
    }

    /**
     * Only the settings form marks the settings as changed. Settings confirm then saves them and
     * clears the flag.
     */
    private static void markConfigChanged() {
        if (mode == 0) {
            Persistence.settingsChanged = true;
        }
    }

    /**
     * Event 1 is confirm and event 2 is cancel, and both may come with a null item. Any other
     * event needs an item and is dispatched by the item's class.
     */
    public final void itemEvent(Element item, int event) {
        if (item == null && event != 1 && event != 2) {
            return;
        }
        // Null when no bookmark store is loaded. The bookmark branches check it before touching
        // the list.
        Vector bookmarks = Browser.store != null ? Browser.store.bookmarks : null;
        if (event == 1) {
            boolean changed = false;
            if (mode == 0) {
                this.configDirty = true;
                // The https, inline-edit, split and render slots are written straight into place
                // without any protocol command. A slot left at -1 keeps the current value.
                Settings.useHttps = this.settings[2] >= 0 ? this.settings[2] : Settings.useHttps;
                Settings.editMode = this.settings[8] >= 0 ? this.settings[8] : Settings.editMode;
                Browser.savedViewMode = this.settings[4] >= 0 ? this.settings[4] : Browser.savedViewMode;
                Settings.renderMode = this.settings[9] >= 0 ? this.settings[9] : Settings.renderMode;
                // When a new address was committed, it goes to Request.setServer. An empty host
                // afterwards falls back to the built-in default, and serverConfirmed is cleared.
                if (!"".equals(this.pendingURL)) {
                    Request.setServer(this.pendingURL);
                    if (Settings.serverHost == null || Settings.serverHost.length() <= 0) {
                        Settings.serverHost = "gateway.example";
                    }
                    Request.serverConfirmed = false;
                }
                // Collects protocol lines, each ending in CRLF, for the options the server has to
                // hear about.
                String commands = "";
                // Example: slot 1 holds 2 and Settings.imageQuality is 3, so the quality becomes
                // 2, "<IQ 2>\r\n" is appended and changed is set.
                if (this.settings[1] >= 0 && this.settings[1] != Settings.imageQuality) {
                    Settings.imageQuality = this.settings[1];
                    commands = commands + "<IQ " + Settings.imageQuality + ">\r\n";
                    changed = true;
                }
                if (this.settings[3] >= 0 && this.settings[3] != Settings.videoLevel - 1) {
                    // Slot 3 is kept one lower than Settings.videoLevel, so the value is raised
                    // back by one here. This change appends a command but does not set changed, so
                    // on its own it does not trigger Notifier.signal.
                    Settings.videoLevel = (byte)(this.settings[3] + 1);
                    commands = commands + THJava.buildVideoPrefix();
                }
                // Slot 0 selects the string at index 105 and slot 1 the one at index 104. The
                // command carries the string's length in hex before the string itself; for
                // example, 26 characters are sent as "1a". Nothing is sent if the profile already
                // matches.
                if (this.settings[5] == 0) {
                    if (!Strings.get(105).equals(Settings.uaProfileUrl)) {
                        Settings.uaProfileUrl = Strings.get(105);
                        commands = commands + "<UA " + Integer.toHexString(Strings.get(105).length()) + " " + Strings.get(105) + ">\r\n";
                        changed = true;
                    }
                } else if (this.settings[5] == 1 && !Strings.get(104).equals(Settings.uaProfileUrl)) {
                    Settings.uaProfileUrl = Strings.get(104);
                    commands = commands + "<UA " + Integer.toHexString(Strings.get(104).length()) + " " + Strings.get(104) + ">\r\n";
                    changed = true;
                }
                // A profile change hands the whole accumulated command string to changeFontLevel.
                // Otherwise the commands are queued in deferredInput, which update sends once the
                // form has closed.
                if (this.settings[0] >= 0 && this.settings[0] != Settings.fontLevel - 1) {
                    // changeFontLevel receives the commands gathered so far, so they are not added
                    // to deferredInput in this case.
                    THJava.instance.changeFontLevel(commands, this.settings[0]);
                    changed = true;
                } else if (!"".equals(commands)) {
                    deferredInput = deferredInput + commands;
                }
                // The notifier is signalled only for image-quality, user-agent or profile changes,
                // and only while connected.
                if (changed && Request.connected) {
                    Notifier.signal(-1);
                }
                // The form closes before settings are saved. The close branch therefore runs
                // first, sending deferredInput and possibly switching orientation.
                this.cleanup();
                if (Persistence.settingsChanged) {
                    Settings.save();
                    Persistence.settingsChanged = false;
                }
                return;
            }
            // Every mode except the folder modes 4 and 5 needs both an address and a name.
            // Otherwise the form stays open with an alert.
            if (4 != mode && 5 != mode && (this.form.model.url == null || this.form.model.title == null || "".equals(this.form.model.url) || "".equals(this.form.model.title))) {
                // The alert is shown and the form stays open, so the user can fill in the missing
                // field.
                MessageDialog.show(Strings.get(58), Strings.get(175), 1, 0, 0);
                return;
            }
            // Mode 1 files the model under Persistence.selectedFolder. An existing entry is
            // matched by url together with that folder.
            if (mode == 1) {
                if (Browser.store != null && bookmarks != null) {
                    // BookmarkView.find looks the entry up by the model's url and the chosen
                    // folder. With no match, the else branch stores a new entry.
                    Bookmark existing = BookmarkView.find(bookmarks, this.form.model.url, Persistence.selectedFolder);
                    if (existing != null) {
                        int index = bookmarks.indexOf(existing);
                        if (index >= 0) {
                            // When not editing, a matching bookmark is a duplicate. The alert is
                            // shown, the form stays open, and nothing is stored. When editing, the
                            // model replaces the existing entry at the same index.
                            if (!this.editing) {
                                // A locked match gets its own alert, and either way the method
                                // returns before cleanup, so the form stays open.
                                if (existing.type == Bookmark.LOCKED) {
                                    MessageDialog.show(Strings.get(58), Strings.get(230), 2, 0, 0);
                                    return;
                                }
                                MessageDialog.show(Strings.get(58), Strings.get(194), 3, 150, 0);
                                return;
                            }
                            // The entry is replaced at the same index, so the list order is kept.
                            bookmarks.setElementAt(this.form.model, index);
                        }
                    } else {
                        // With no match, BookmarkView stores the result with code 3, the same code
                        // mode 3 uses when the page is not bookmarked yet.
                        BookmarkView.storeFormResult(3);
                    }
                }
                // The form closes even when no store is loaded.
                this.cleanup();
            }
            if (4 == mode || 5 == mode) {
                if (Browser.store != null && bookmarks != null) {
                    // The header is built from whatever model.copy() returns and is then marked as
                    // a folder entry. It is read through active, the form built most recently.
                    Bookmark header = active.form.model.copy();
                    header.type = Bookmark.FOLDER;
                    // Renaming a folder to its current name, after trimming, closes the form with
                    // nothing changed.
                    if (5 == mode && ListItem.selected.label.equals(header.title.trim())) {
                        this.cleanup();
                        return;
                    }
                    // The old name is captured before any entry is changed, because the rename
                    // loop below matches members by it.
                    String oldFolder = ListItem.selected != null ? ListItem.selected.label : "";
                    // Both adding and renaming refuse a name that is already in the folder list,
                    // compared after trimming, and keep the form open.
                    if (Browser.store.folders.contains(header.title.trim())) {
                        MessageDialog.show(Strings.get(58), Strings.get(160), 1, 0, 0);
                        return;
                    }
                    if (4 == mode) {
                        // A new folder takes its own name when no folder is set. It is trimmed,
                        // and a blank result is rejected with an alert while the form stays open.
                        header.folder = header.folder != null && !"".equals(header.folder) ? header.folder : header.title;
                        // Example: a folder typed as "  Work " is stored as "Work". A name made
                        // only of spaces becomes "" and is rejected.
                        header.folder = header.folder.trim();
                        if ("".equals(header.folder)) {
                            MessageDialog.show(Strings.get(58), Strings.get(161), 1, 0, 0);
                            return;
                        }
                        // The folder name and its header entry both go at the end of their lists.
                        Browser.store.folders.addElement(header.folder);
                        bookmarks.addElement(header);
                        Bookmark source;
                        // Moves the previously selected bookmark right after the new folder entry.
                        // For example, [A, B, G] with source A: index is 2, removing A gives [B,
                        // G], and inserting at 2 gives [B, G, A].
                        if (ListItem.selected != null && (source = BookmarkView.findEntry(ListItem.selected.url, bookmarks, Bookmark.BOOKMARK)) != null) {
                            // The moved bookmark is filed under the new folder before it is
                            // repositioned.
                            source.folder = header.folder;
                            int index = bookmarks.indexOf(header);
                            bookmarks.removeElement(source);
                            bookmarks.insertElementAt(source, index);
                        }
                    } else {
                        header.title = header.title.trim();
                        if ("".equals(header.title)) {
                            MessageDialog.show(Strings.get(58), Strings.get(161), 1, 0, 0);
                            return;
                        }
                        // Renaming moves every member of the old folder into the new one. Type-1
                        // entries (the folder's own header entry) also take the new name.
                        for (int i = 0; i < bookmarks.size(); ++i) {
                            // Example: renaming "Old" to "New" sets folder to "New" on every entry
                            // in "Old". The entry of type FOLDER also gets "New" as its title.
                            Bookmark member = (Bookmark)bookmarks.elementAt(i);
                            if (oldFolder.equals(member.folder)) {
                                member.folder = header.title;
                                if (member.type == Bookmark.FOLDER) {
                                    member.title = header.title;
                                }
                            }
                        }
                        int index;
                        // Replaces the folder name at the same index, so the folder order is kept.
                        if ((index = Browser.store.folders.indexOf(ListItem.selected.label)) != -1) {
                            // Remove followed by insert at the same index swaps the name in place
                            // without shifting the other folders.
                            Browser.store.folders.removeElementAt(index);
                            Browser.store.folders.insertElementAt(header.title, index);
                        }
                    }
                }
                // Folder changes mark the bookmarks changed even when no store is loaded.
                Persistence.bookmarksChanged = true;
                // Closes the form only after the bookmarks have been marked as changed.
                this.cleanup();
            }
            // Mode 3 may first store the page as a bookmark. It then stores the request result:
            // code 4 when the url is already among the requests, code 5 otherwise.
            if (mode == 3) {
                // The page is bookmarked only when the "fav" toggle was left on, that is, flipped
                // an odd number of times.
                if (this.addToBookmarks == 1 && Browser.store != null && bookmarks != null) {
                    this.suppressing = true;
                    Bookmark bookmark = BookmarkView.findEntry(this.form.model.url, bookmarks, Bookmark.BOOKMARK);
                    if (bookmark != null) {
                        BookmarkView.storeFormResult(2);
                    } else {
                        BookmarkView.storeFormResult(3);
                    }
                    this.suppressing = false;
                }
                // The pending-requests flag is cleared before the request list is searched.
                Browser.store.requestsPending = false;
                Bookmark request = BookmarkView.findEntry(this.form.model.url, Browser.store.requests, Bookmark.BOOKMARK);
                if (request == null) {
                    BookmarkView.storeFormResult(5);
                } else {
                    BookmarkView.storeFormResult(4);
                }
                // Sends "<AR …>" with the value of Clock.now() straight after the request result
                // is stored.
                THJava.sendRaw("<AR " + Clock.now() + ">\r\n");
                // The current page object is emptied and taken out of focus traversal.
                if (THJava.currentPageObject != null) {
                    THJava.currentPageObject.data = TextUtil.encode("");
                    THJava.currentPageObject.focusMode = 0;
                }
                this.cleanup();
            }
            return;
        }
        // Cancel applies nothing. For the settings form, deferredInput is still "" from the build
        // and configDirty is false, so the close branch sends nothing and keeps the orientation.
        if (event == 2) {
            this.cleanup();
            return;
        }
        // Toggle events count only while the toggle is enabled.
        if (item instanceof ChoiceMenuItem) {
            // A disabled toggle is ignored completely.
            ChoiceMenuItem toggle = (ChoiceMenuItem)item;
            if (toggle.enabled) {
                if (mode == 0) {
                    EditorForm.markConfigChanged();
                    // Turning https off shows an alert first. The expression 1 - slot flips
                    // between 0 and 1; for example, 1 becomes 0.
                    if (toggle.getText().equals("https")) {
                        if (this.settings[2] == 1) {
                            MessageDialog.show(Strings.get(58), Strings.get(98), 1, 0, 0);
                        }
                        this.settings[2] = (byte)(1 - this.settings[2]);
                    } else if (toggle.getText().equals("split")) {
                        // The split slot flips between 0 and 2: 0 becomes 2 and 2 becomes 0.
                        this.settings[4] = (byte)(2 - this.settings[4]);
                    } else if (toggle.getText().equals("mdlayout")) {
                        // XOR with 1 flips a 0/1 slot. This only works once the slot has been
                        // initialised from Settings, because -1 would become -2.
                        this.settings[5] = (byte)(1 ^ this.settings[5]);
                    } else if (toggle.getText().equals("lsorient")) {
                        this.settings[6] = (byte)(1 ^ this.settings[6]);
                    } else if (toggle.getText().equals("iedit")) {
                        this.settings[8] = (byte)(1 ^ this.settings[8]);
                    }
                } else {
                    // Outside the settings form, any enabled toggle flips addToBookmarks. Only
                    // mode 2 and 3 forms build a toggle here.
                    this.addToBookmarks = (byte)(1 - this.addToBookmarks);
                }
            }
        } else if (item instanceof LinkItem) {
            // Pressing a label that carries a link sends the go command for that link with a
            // prefix value of 0.
            LinkItem linkItem = (LinkItem)item;
            if (linkItem.link != null) {
                THJava.sendWithPrefix(Request.goCommand(linkItem.link), 0);
            }
        } else if (item instanceof Button) {
            // Buttons act only on the settings form, where a button is identified by its label
            // text.
            if (mode == 0) {
                Button button = (Button)item;
                // Opens a list of the preset labels, preselecting the first, with code 25, then
                // closes this form.
                if (button.getText().equals(Strings.get(169))) {
                    int size;
                    String[] labels = new String[size = Persistence.presetOptions.size()];
                    for (int i = 0; i < size; ++i) {
                        labels[i] = ((Option)Persistence.presetOptions.elementAt(i)).label;
                    }
                    new ChoiceList(labels, Strings.get(169), 0, 25).show();
                    this.cleanup();
                } else if (button.getText().equals(Strings.get(181))) {
                    int size;
                    String[] labels = new String[size = Persistence.localeOptions.size()];
                    int selected = 0;
                    for (int i = 0; i < size; ++i) {
                        Option option = (Option)Persistence.localeOptions.elementAt(i);
                        labels[i] = option.label;
                        if (option.id == Strings.languageCode) {
                            selected = i;
                        }
                    }
                    // The settings form closes after the list is shown, so the list is what
                    // remains on screen.
                    new ChoiceList(labels, Strings.get(181), selected, 27).show();
                    this.cleanup();
                } else if (button.getText().equals(Strings.get(237))) {
                    // Resets the video state to version 2 and sends "<VW>". The pending flag is
                    // set before the form closes.
                    Settings.videoVersion = 2;
                    Browser.videoState = 0;
                    THJava.videoViewPending = true;
                    THJava.sendText("<VW>\r\n");
                    this.cleanup();
                } else {
                    // The remaining settings button, the one labelled with string 33, only opens a
                    // dialog whose left label is set to string 46.
                    MessageDialog.show(Strings.get(49), Strings.get(50), 3, 112, 0).leftLabel = Strings.get(46);
                }
            }
        } else if (item instanceof InputField) {
            // The committed text comes from TextInputField.instance, not from the field itself.
            // Empty text leaves the previous value in place.
            EditorForm.markConfigChanged();
            InputField field = (InputField)item;
            // The text reaches pendingURL on the settings form. Elsewhere it goes to the model's
            // url for the address field and to its title otherwise.
            if (this.form != null && this.form.model != null && TextInputField.instance != null && TextInputField.instance.getText() != null && TextInputField.instance.getText().length() > 0) {
                if (mode == 0) {
                    this.pendingURL = TextInputField.instance.getText();
                } else if (field.isAddress) {
                    this.form.model.url = TextInputField.instance.getText();
                } else {
                    this.form.model.title = TextInputField.instance.getText();
                }
            }
        } else if (item instanceof ChoiceItem) {
            // On the settings form the choice's id selects the slot. In mode 1 the only choice is
            // the folder list.
            ChoiceItem choice = (ChoiceItem)item;
            if (mode == 0) {
                EditorForm.markConfigChanged();
                // Id 0 stores the profile index as it is, matching slot 0's value of fontLevel -
                // 1.
                if (choice.id == 0) {
                    this.settings[0] = (byte)choice.selectedIndex;
                } else if (choice.id == 1) {
                    // Id 1 maps indexes 0 to 2 onto qualities 1 to 3, and index 3 wraps to 0. For
                    // example, index 3 gives 4, which becomes 0.
                    this.settings[1] = (byte)(choice.selectedIndex + 1);
                    if (this.settings[1] == 4) {
                        this.settings[1] = 0;
                    }
                } else if (choice.id == 2) {
                    // The video choice list runs in reverse order: index 0 stores 2, and index 2
                    // stores 0. Slot 3 holds videoLevel - 1, so index 0 means videoLevel 3.
                    this.settings[3] = (byte)(2 - choice.selectedIndex);
                } else if (choice.id == 3) {
                    // Id 3 stores the render mode index directly.
                    this.settings[9] = (byte)choice.selectedIndex;
                }
            } else if (mode == 1 && (Persistence.selectedFolder = Settings.folderChoices[choice.selectedIndex]).equals(Strings.get(159))) {
                // Choosing the trailing "no folder" entry, the string at index 159, clears the
                // folder to "".
                Persistence.selectedFolder = "";
            }
        }
    }

    /**
     * Closes or builds the form depending on closing. Both branches end by refreshing the menu and
     * repainting the canvas.
     */
    private void update() {
        // Cleared first, so the next call builds again unless cleanup sets it.
        if (this.closing) {
            this.closing = false;
            if (this.form != null) {
                // Puts back the page, focus holder and press holder that the form saved, then
                // detaches them from the form.
                Form form = this.form;
                Browser.currentPage = form.previousScreen;
                BrowserCanvas.focusHolder = form.savedFocusHolder;
                BrowserCanvas.pressHolder = form.savedPressHolder;
                form.layout = null;
                form.previousScreen = null;
                // The owner links are cleared so the restored holders no longer point back at the
                // closed form.
                if (form.savedFocusHolder != null) {
                    form.savedFocusHolder.owner = null;
                }
                if (form.savedPressHolder != null) {
                    form.savedPressHolder.owner = null;
                }
                form.savedFocusHolder = null;
                form.savedPressHolder = null;
                // This reads active before it is cleared a few lines below, so the order matters.
                // The page height is recomputed only in bookmark mode when no reload is pending.
                if (Browser.currentPage != null && THJava.bookmarkMode && active != null && !active.reload) {
                    Browser.currentPage.setHeight(Browser.computeContentHeight());
                }
                // The canvas is fetched before the form and active references are dropped.
                BrowserCanvas canvas = THJava.instance.getCanvas();
                THJava.formMode = false;
                this.form = null;
                active = null;
                // Outside bookmark mode a relayout runs the full layout at once. In bookmark mode
                // the list reopen below rebuilds the page instead.
                if (this.relayout) {
                    canvas.beginLayout();
                    if (!THJava.bookmarkMode) {
                        canvas.layout();
                    }
                }
                // In bookmark mode a reload or relayout fetches the page again. When offline, the
                // saved page, its forms and images are dropped.
                if (THJava.bookmarkMode && (this.reload || this.relayout)) {
                    // The list is reopened in its current mode with the second argument set to
                    // true.
                    Request.openList(Browser.listMode, true);
                    if (!Request.connected) {
                        Browser.savedPage = null;
                        Browser.savedForms = null;
                        Browser.savedImages = null;
                    }
                    this.reload = false;
                }
                // Scrolls back to where the page was before the form opened.
                canvas.scrollTo(Browser.savedScrollX, Browser.savedScrollY);
                // In split view a saved scroll past the page bottom is clamped. Example: page
                // height 500, visible 300, saved 260 gives min(200, 260) = 200, plus originY.
                if (Browser.savedViewMode != 0 && Browser.savedScrollY > Browser.currentPage.height - canvas.visibleHeight) {
                    canvas.scrollY = Math.min(Browser.currentPage.height - canvas.visibleHeight, Browser.savedScrollY) + canvas.originY;
                }
                // The saved cursor is stored relative to the saved scroll and is converted to
                // screen coordinates for the scroll now in effect. Example: scroll 0, cursor 40,
                // new scrollX 0, originX 2 gives 42.
                canvas.cursorX = Browser.savedScrollX + Browser.savedCursorX - canvas.scrollX + canvas.originX;
                canvas.cursorY = Browser.savedScrollY + Browser.savedCursorY - canvas.scrollY + canvas.originY;
                // endLayout runs only when beginLayout was called above.
                if (this.relayout) {
                    canvas.endLayout();
                }
                this.relayout = false;
                // Split mode was saved and switched off when the form opened, and it is re-applied
                // here. Outside bookmark mode the saved value is then reset to 0.
                if (Browser.savedViewMode != 0) {
                    // Animation is switched off before the saved view mode is put back.
                    canvas.animate = false;
                    canvas.setViewMode(Browser.savedViewMode);
                    if (!THJava.bookmarkMode) {
                        Browser.savedViewMode = 0;
                    }
                }
                // The text editor starts empty the next time it opens.
                TextInputField.initialText = "";
            }
            // Marking the bookmark view for a sort and redraw happens even when no form was open.
            if (THJava.bookmarkMode) {
                BookmarkView.needsSort = true;
                BookmarkView.dirty = true;
            }
            // Clears any press left over from the form's items.
            BrowserCanvas.pressedItem = null;
            BrowserCanvas.pressState = 0;
            // Timers are always stopped on close. They restart only when no text editor, dialog,
            // form or bookmark list holds the screen.
            THJava.cancelTimers();
            // Timers restart only when nothing else holds the screen.
            if (!(THJava.textInputMode || BrowserCanvas.dialogListener != null || THJava.formMode || THJava.bookmarkMode)) {
                THJava.startTimers();
            }
            // Orientation is switched only after a confirmed settings form whose captured
            // landscape flag differs from Settings.rotated.
            if (this.configDirty && this.settings[6] >= 0 && mode == 0 && (this.settings[6] ^ (Settings.rotated ? 1 : 0)) != 0) {
                // The notifier is signalled before rotating, but only while connected and only
                // when the screen is currently rotated.
                if (Request.connected && Settings.rotated) {
                    Notifier.signal(-1);
                }
                // Command 153 is issued only when the conditions above hold.
                THJava.instance.handleCommand(153);
            }
            // Sending happens after the close, so queued settings commands go out once the normal
            // page is back.
            if (deferredInput != null && !"".equals(deferredInput)) {
                THJava.sendText(deferredInput);
            }
            // Set to null even when nothing was sent.
            deferredInput = null;
        } else {
            // formMode and active are set before anything is built, so handlers that read them
            // during the build see this form.
            THJava.formMode = true;
            active = this;
            int width = THJava.instance.getCanvas().screenWidth;
            int height = THJava.instance.getCanvas().getBuffer().getHeight();
            // Any exception during the build is swallowed, and whatever rows were already added
            // stay on the form.
            try {
                // Outside bookmark mode the current view mode is saved and the canvas switches to
                // mode 0 for the form. The close branch puts it back.
                if (!THJava.bookmarkMode) {
                    Browser.savedViewMode = (byte)THJava.instance.getCanvas().viewMode;
                    THJava.instance.getCanvas().setViewMode(0);
                }
                // The form takes the canvas screen width and the height of the canvas buffer.
                this.form = new Form(width, height);
                Container panel = this.form.getPanel();
                if (panel != null) {
                    // Rows start below the title bar.
                    int top = TitleBar.height;
                    int screenWidth = THJava.instance.getCanvas().screenWidth;
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // Each settings row pairs a label with a control. Its height is the larger of
                    // the two, and the next row starts that height plus about 10 pixels lower.
                    if (mode == 0) {
                        deferredInput = "";
                        int x = 4;
                        // The label column is as wide as the wider of strings 11 and 43. Example:
                        // screen 176 and label 80 give 176 - 160 - 4 = 12, which is not under 12,
                        // so the column grows to 86.
                        int labelWidth = Math.max(font.stringWidth(Strings.get(11)), font.stringWidth(Strings.get(43)));
                        // When two label columns leave under 12 pixels, the control is moved one
                        // pixel right instead of widening the column.
                        if (screenWidth - (labelWidth << 1) - 4 < 12) {
                            ++x;
                        } else {
                            labelWidth += 6;
                        }
                        int lineHeight = font.getHeight() + 2;
                        int profileRow;
                        // While the file connection is busy, the label is greyed (flags 131074)
                        // and the choice gets no listener, so the option cannot be changed.
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            profileRow = Math.max(this.addLinkItem(4, top + 12, screenWidth - 8, Strings.get(11), "", 131074, null),
                                    this.addChoice(x + labelWidth, top + 12, labelWidth, lineHeight,
                                    new String[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                    (short)(Settings.fontLevel - 1), true, (byte)0, (byte)0));
                        } else {
                            profileRow = Math.max(this.addLinkItem(4, top + 12, screenWidth - 8, Strings.get(11), "", 2, null),
                                    this.addChoice(x + labelWidth, top + 12, labelWidth, lineHeight,
                                    new String[]{Strings.get(12), Strings.get(95), Strings.get(16), Strings.get(13), Strings.get(14), Strings.get(15), Strings.get(17)},
                                    (short)(Settings.fontLevel - 1), true, (byte)1, (byte)0));
                        }
                        // Each slot is captured from Settings as its control is built, so
                        // untouched options compare equal at confirm and send nothing.
                        this.settings[0] = (byte)(Settings.fontLevel - 1);
                        int y = top + (profileRow + 10);
                        // Quality 0 is shown as index 3, and qualities 1 to 3 as indexes 0 to 2.
                        // This is the reverse of the id 1 mapping in itemEvent.
                        int quality = Settings.imageQuality > 0 ? Settings.imageQuality - 1 : 3;
                        int qualityRow;
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            qualityRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(43), "", 131074, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, profileRow, new String[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)},
                                    (short)quality, true, (byte)0, (byte)1));
                        } else {
                            qualityRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(43), "", 2, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, profileRow, new String[]{Strings.get(96), Strings.get(95), Strings.get(97), Strings.get(185)},
                                    (short)quality, true, (byte)1, (byte)1));
                        }
                        this.settings[1] = Settings.imageQuality;
                        y += qualityRow + 10;
                        int videoRow;
                        // The video row can be changed only with MPEG-4 support and no busy file
                        // connection.
                        if (THJava.hasMpeg4Support && (!THJava.hasFileConnection || !THJava.fileConnectionBusy)) {
                            videoRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(44), "", 2, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, qualityRow, new String[]{Strings.get(96), Strings.get(95), Strings.get(97)},
                                    (short)(2 - (Settings.videoLevel - 1)), true, (byte)1, (byte)2));
                        } else {
                            videoRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(44), "", 131074, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, qualityRow, new String[]{Strings.get(96), Strings.get(95), Strings.get(97)},
                                    (short)(2 - (Settings.videoLevel - 1)), true, (byte)0, (byte)2));
                        }
                        // Example: videoLevel 1 preselects index 2 and stores 0 in slot 3;
                        // videoLevel 3 preselects index 0 and stores 2.
                        this.settings[3] = (byte)(Settings.videoLevel - 1);
                        y += videoRow + 10;
                        int renderRow;
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            renderRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(176), "", 131074, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, videoRow, new String[]{Strings.get(186), Strings.get(187)}, Settings.renderMode,
                                    true, (byte)0, (byte)3));
                        } else {
                            renderRow = Math.max(this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(176), "", 2, null),
                                    this.addChoice(x + labelWidth, y + 12, labelWidth, videoRow, new String[]{Strings.get(186), Strings.get(187)}, Settings.renderMode,
                                    true, (byte)1, (byte)3));
                        }
                        // The render mode doubles as the preselected index.
                        this.settings[9] = Settings.renderMode;
                        y += renderRow + 14;
                        int toggleHeight;
                        // The https toggle starts checked when Settings.useHttps is 1, and it is
                        // greyed while the file connection is busy.
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            toggleHeight = this.addToggle(4, y + 10, Settings.useHttps == 1, "https", (byte)0, Strings.get(32));
                        } else {
                            toggleHeight = this.addToggle(4, y + 10, Settings.useHttps == 1, "https", (byte)1, Strings.get(32));
                        }
                        // Slot 2 is set right after the toggle, so its first flip works from the
                        // real value, not from -1.
                        this.settings[2] = Settings.useHttps;
                        y += toggleHeight + 10;
                        // The inline-edit toggle is focusable regardless of the file connection.
                        toggleHeight = this.addToggle(4, y + 10, Settings.editMode == 1, "iedit", (byte)1, Strings.get(188));
                        this.settings[8] = Settings.editMode;
                        y += toggleHeight + 10;
                        // Split cannot be changed in bookmark mode. Its caption follows the saved
                        // view mode, not the checked state, which always starts false.
                        if (THJava.bookmarkMode) {
                            toggleHeight = this.addToggle(4, y + 10, false, "split", (byte)0, Browser.savedViewMode == 0 ? Strings.get(38) : Strings.get(37));
                        } else {
                            toggleHeight = this.addToggle(4, y + 10, false, "split", (byte)1, Browser.savedViewMode == 0 ? Strings.get(38) : Strings.get(37));
                        }
                        // The split slot starts from the view mode saved when the form opened.
                        this.settings[4] = Browser.savedViewMode;
                        y += toggleHeight + 10;
                        // The layout toggle can be changed only outside bookmark mode and when the
                        // file connection is not busy.
                        if (!THJava.bookmarkMode && (!THJava.hasFileConnection || !THJava.fileConnectionBusy)) {
                            toggleHeight = this.addToggle(4, y + 10, false, "mdlayout", (byte)1,
                                    Strings.get(104).equals(Settings.uaProfileUrl) ? Strings.get(138) : Strings.get(139));
                        } else {
                            toggleHeight = this.addToggle(4, y + 10, false, "mdlayout", (byte)0,
                                    Strings.get(104).equals(Settings.uaProfileUrl) ? Strings.get(138) : Strings.get(139));
                        }
                        // Slot 5 is 1 when the current user-agent profile is the string at index
                        // 104, matching the confirm mapping.
                        this.settings[5] = (byte)(Strings.get(104).equals(Settings.uaProfileUrl) ? 1 : 0);
                        y += toggleHeight + 10;
                        // The orientation caption follows the current view: string 35 when it is
                        // taller than wide, string 34 otherwise.
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            toggleHeight = this.addToggle(4, y + 10, false, "lsorient", (byte)0,
                                    THJava.instance.getCanvas().getViewHeight() > THJava.instance.getCanvas().getViewWidth() ? Strings.get(35) : Strings.get(34));
                        } else {
                            toggleHeight = this.addToggle(4, y + 10, false, "lsorient", (byte)1,
                                    THJava.instance.getCanvas().getViewHeight() > THJava.instance.getCanvas().getViewWidth() ? Strings.get(35) : Strings.get(34));
                        }
                        // Slot 6 starts from Settings.rotated, so the close branch rotates only
                        // after an odd number of flips.
                        this.settings[6] = (byte)(Settings.rotated ? 1 : 0);
                        y += toggleHeight + 10;
                        // The server address: a commit of its field keeps the text in pendingURL.
                        y += this.addLinkItem(4, y + 12, screenWidth - 8, Strings.get(247), "", 2, null) + 12;
                        // The address field starts with the current server host, or empty when
                        // none is set.
                        y += this.addTextField(4, y + 2, 0, false, Settings.serverHost == null ? "" : Settings.serverHost) + 10;
                        // While the file connection is busy the button is still added, but it has
                        // no listener.
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(33)) + 6, font.getHeight() + 8, Strings.get(33), (byte)0);
                        } else {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(33)) + 6, font.getHeight() + 8, Strings.get(33), (byte)1);
                        }
                        y += 12;
                        if (THJava.hasFileConnection && THJava.fileConnectionBusy) {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(169)) + 6, font.getHeight() + 8, Strings.get(169), (byte)0);
                        } else {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(169)) + 6, font.getHeight() + 8, Strings.get(169), (byte)1);
                        }
                        y += 12;
                        // The language button appears only when more than one locale is available.
                        if (Persistence.localeOptions.size() > 1) {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(181)) + 6, font.getHeight() + 8, Strings.get(181), (byte)1);
                            y += 12;
                        }
                        // The video button can be pressed only outside bookmark mode and when the
                        // file connection is not busy.
                        if (!THJava.bookmarkMode && !THJava.fileConnectionBusy) {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(237)) + 6, font.getHeight() + 8, Strings.get(237), (byte)1);
                        } else {
                            y += this.addButton(4, y + 12, font.stringWidth(Strings.get(237)) + 6, font.getHeight() + 8, Strings.get(237), (byte)0);
                        }
                        y += 12;
                        // The layout is made tall enough for the last row plus one text line, so
                        // every row can be scrolled to.
                        int requiredHeight = y + (ScreenMetrics.lineHeight + 2);
                        if (this.form.layout.height < requiredHeight) {
                            this.form.layout.setHeight(requiredHeight);
                        }
                    } else if ((mode == 1 || mode == 2 || mode == 3 || 4 == mode || 5 == mode) && this.form != null && this.form.model != null) {
                        int iconWidth = THJava.instance.getCanvas().infoIcon.getWidth();
                        Bookmark bookmark = null;
                        // In modes 1 and 4, a selected item that belongs to a folder supplies the
                        // name for the form.
                        if ((mode == 1 || mode == 4) && ListItem.selected != null && ListItem.selected.folder != null && !"".equals(ListItem.selected.folder)) {
                            // The folder entry found here supplies the title shown in the name
                            // field.
                            bookmark = BookmarkView.find(Browser.store.bookmarks, ListItem.selected.url, ListItem.selected.folder);
                        }
                        // Only the bookmark modes 1 to 3 show a picture: the model's decoded
                        // avatar, or the canvas default.
                        if (4 != mode && 5 != mode) {
                            Image image;
                            if (this.form.model.avatar != null) {
                                image = ImageItem.decode(this.form.model.avatar);
                            } else {
                                image = THJava.instance.getCanvas().defaultAvatar;
                            }
                            if (image != null) {
                                top += this.addImageItem(4, top + 4, image) + 8;
                            }
                        }
                        // The name row is added only when the model has a title. text stays ""
                        // otherwise.
                        String text = "";
                        if (bookmark != null) {
                            this.form.model.title = bookmark.title;
                        }
                        // In modes 4 and 5 this is the folder name; in the others it is the
                        // bookmark title.
                        if (this.form.model.title != null) {
                            // In rename mode the name field starts with the selected folder label.
                            text = this.form.model.title = 5 == mode && ListItem.selected != null ? ListItem.selected.label : this.form.model.title;
                        }
                        if (text != null) {
                            // The caption is string 177 in mode 1, string 189 in modes 2 and 3,
                            // and string 190 for folders.
                            int y = top + this.addLinkItem(4, top + 2, screenWidth - 8,
                                    mode == 1 ? Strings.get(177) : (4 != mode && 5 != mode ? Strings.get(189) : Strings.get(190)), "", 2, null);
                            top = y + (this.addTextField(4, y + 2, 0, false, text) + 8);
                        }
                        // Folder modes stop after the name row. The bookmark modes add the
                        // address, a date line and more.
                        if (4 != mode && 5 != mode) {
                            int y;
                            // Mode 1 uses a plain caption. Modes 2 and 3 put the info icon beside
                            // the caption, and the row takes the taller of the two.
                            if (mode != 2 && mode != 3) {
                                y = top + this.addLinkItem(4, top + 2, screenWidth - 4, Strings.get(178), "", 2, null);
                            } else {
                                int iconHeight = this.addImageItem(4, top + 2, THJava.instance.getCanvas().infoIcon);
                                y = top + Math.max(this.addLinkItem(iconWidth + 8, top + 2, screenWidth - (iconWidth + 10), Strings.get(191), "", 2, null),
                                        iconHeight);
                            }
                            // In bookmark mode the address comes from the selected row, not from
                            // the model.
                            if (THJava.bookmarkMode && ListItem.selected != null) {
                                // In bookmark mode the selected row supplies the address.
                                text = ListItem.selected.url;
                            } else if (this.form.model.url != null) {
                                text = this.form.model.url;
                            }
                            if (text != null) {
                                y += this.addTextField(4, y + 2, 0, true, text) + 8;
                            }
                            // The date line is added outside bookmark mode, or when a row is
                            // selected.
                            if (!THJava.bookmarkMode || ListItem.selected != null) {
                                // With an address, mode 1 shows the date in format 1. The other
                                // modes show format 3 followed by " ago".
                                if (text != null && !"".equals(text)) {
                                    if (mode == 1) {
                                        text = Strings.get(192) + Clock.format(this.form.model.lastSeen, 1);
                                    } else {
                                        text = Strings.get(193) + Clock.format(this.form.model.lastSeen, 3) + " ago";
                                    }
                                }
                                // The text is wrapped to the screen width minus 10, and each
                                // wrapped line becomes its own label row.
                                Vector lines = Clock.wrap(text, THJava.instance.getCanvas().screenWidth - 10, ScreenMetrics.defaultFont, null);
                                for (int i = 0; i < lines.size(); ++i) {
                                    y += this.addLinkItem(5, y + 4, screenWidth - 2, (String)lines.elementAt(i), "", 2, null);
                                }
                                y += 8;
                            }
                            if (mode == 1) {
                                // The folder count is read before the choice array is built, so
                                // the trailing entry lands at index folderCount.
                                int folderCount = Browser.store.folders.size();
                                // The chosen folder starts empty and is set below only when an
                                // existing folder is preselected.
                                Persistence.selectedFolder = "";
                                // The caption is string 123 when a bookmark row is selected in
                                // bookmark mode, and string 236 otherwise.
                                String label = THJava.bookmarkMode && ListItem.selected != null && ListItem.selected.kind == ListItem.BOOKMARK ? Strings.get(123) : Strings.get(236);
                                int labelWidth = font.stringWidth(label) + 6;
                                int lineHeight = font.getHeight() + 2;
                                int choiceWidth = font.stringWidth(Strings.get(159)) + lineHeight + 4;
                                // The choice list has one more entry than there are folders, and
                                // the trailing one stands for "no folder". It is preselected
                                // unless the selected item already has a folder.
                                Settings.folderChoices = new String[folderCount + 1];
                                // The loop index is kept after the loop, so the "no folder" entry
                                // lands in the extra last slot.
                                int i;
                                for (i = 0; i < folderCount; ++i) {
                                    Settings.folderChoices[i] = (String)Browser.store.folders.elementAt(i);
                                }
                                Settings.folderChoices[i] = Strings.get(159);
                                // Example: with folders [Work, News], the choices are [Work, News,
                                // no folder] and index 2 is preselected. A selected item in News
                                // gives index 1 instead.
                                int selected = folderCount;
                                if (ListItem.selected != null && ListItem.selected.folder != null && !"".equals(ListItem.selected.folder)) {
                                    selected = Browser.store.folders.indexOf(ListItem.selected.folder);
                                }
                                this.addLinkItem(4, y + 12, screenWidth - 8, label, "", 2, null);
                                this.addChoice(labelWidth + 4, y + 12, choiceWidth, lineHeight, Settings.folderChoices, (short)selected, true, (byte)1, (byte)0);
                                // indexOf gives -1 for a folder that is no longer listed. In that
                                // case Persistence.selectedFolder stays "".
                                if (selected > -1 && selected != folderCount) {
                                    // Persistence.selectedFolder is set to the preselected folder
                                    // name, matching what the list shows.
                                    Persistence.selectedFolder = Settings.folderChoices[selected];
                                }
                            }
                            // Modes 2 and 3 add the "fav" toggle, which starts unchecked, so
                            // addToBookmarks and the toggle agree at 0.
                            if (mode == 2 || mode == 3) {
                                this.addToggle(4, y + 10, false, "fav", (byte)1, Strings.get(231));
                            }
                        }
                    }
                }
                // The built layout becomes the current page. The view is reset and its focus
                // cleared, and the first child is brought into view at its centre.
                if (this.form != null && (Browser.currentPage = this.form.layout) != null) {
                    THJava.instance.getCanvas().resetView();
                    THJava.instance.getCanvas().clearFocus();
                    Element first = (Element)this.form.layout.root.children.elementAt(0);
                    THJava.instance.getCanvas().showItem(2, first, first.getWidth() >> 1, first.getHeight() >> 1);
                    THJava.instance.getCanvas().repaint();
                }
            }
            catch (Exception exception) {
            }
            catch (OutOfMemoryError outOfMemoryError) {
                // Out of memory during the build frees memory down to the low-memory threshold.
                // The partly built form stays.
                THJava.releaseMemory(THJava.lowMemoryThreshold, null);
            }
            // Timers are stopped while the form is shown. The close branch decides whether to
            // restart them.
            THJava.cancelTimers();
        }
        // Both branches end here, so the menu and canvas always reflect the form's new state.
        THJava.refreshMenu();
        THJava.repaintCanvas();
    }
}
