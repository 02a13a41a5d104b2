/*
 * Runs the game's front end as one state machine held in the integer field state: the title
 * splash, main and option menus, language choice, game-start lists, code entry, score tables,
 * confirmation panels, scrolling text and an operator link. loadAssets must run first to load the
 * images, fonts, texts and sprite sheet and to scale the layout once. startLevel then builds the
 * option labels, picks the language and reads the JAD properties that decide which main-menu rows
 * exist. Each frame, updateGame reads the keys, advances the cursor animation and falling
 * particles, and switches on state to move between screens, while drawGame paints the screen for
 * the same state. The static row indices ITEM_URL_INDEX, ITEM_EXIT_INDEX and ITEM_PROMPT_INDEX and
 * the main-menu row count in menuLayout[0][1] are shared by input handling and drawing, so they
 * must be changed together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuCanvas extends BaseCanvas
{
    /**
     * Scratch text reused by every draw step; each use clears it with setLength(0) before
     * appending. It hides an inherited field of the same name, and the code-entry drawing reaches
     * the inherited array through super.textBuffer.
     */
    private StringBuffer       textBuffer = new StringBuffer(12);
    private String             version;
    /**
     * Value text appended after option labels: slot 0 holds the word for the current music mode
     * and slot 1 the volume text, both rebuilt by buildOptionLabels. drawItems appends slot i only
     * on rows other than ITEM_SECOND and ITEM_THIRD, so row 0 is the one that shows a value.
     */
    private StringBuffer[]     optionValues = new StringBuffer[3];
    /**
     * Current screen. Values handled here: 0 main menu, 1 options, 2 language list, 3 and 4
     * game-start lists, 32 and 33 digit entry, 34 code result, 40 to 42 confirmation panels, 60
     * and 61 scrolling text, 62 table viewer, 127 operator banner. States 0 to 4 also index
     * menuLayout.
     */
    public int                 state;
    /**
     * Screen that back or a finished overlay returns to; it is set just before entering 33, 41,
     * 42, 60, 61, 62 or 127.
     */
    private int                returnState;
    /**
     * Action for the state-42 confirmation: -1 saves and shuts down, -62 opens operatorUrl and
     * returns to the main menu, -63 opens it and shuts down, and any other value becomes the next
     * state. drawConfirm also reads it to pick the prompt text.
     */
    private byte               pendingAction;
    /**
     * Options-screen row indices: ITEM_FIRST toggles music, ITEM_SECOND opens code entry or the
     * unlocked message, and ITEM_THIRD opens the reset confirmation. drawItems also uses the last
     * two to skip appending a value.
     */
    private static byte        ITEM_FIRST = 0;
    private static byte        ITEM_THIRD = 2;
    private static byte        ITEM_SECOND = 1;
    /**
     * Main-menu row that opens the operator link. It starts at 50 so no row matches until
     * loadAssets or the language screen moves it to 3.
     */
    private static byte        ITEM_PROMPT_INDEX = 50;
    /**
     * Main-menu rows that open state 60 and state 61. They are 3 and 4 with five rows, or 4 and 5
     * when the operator row takes slot 3; drawItems tests ITEM_URL_INDEX == 4 to tell which layout
     * is active.
     */
    private static byte        ITEM_URL_INDEX = 3;
    private static byte        ITEM_EXIT_INDEX = 4;
    /**
     * Reference-resolution layout constants, all divided down by applyScreenScale. referenceWidth
     * and referenceHeight are used to compute the scale factors.
     */
    private int                referenceWidth = 1760;
    private int                referenceHeight = 2080;
    private int                z = 200;
    private int                itemHeight = 380;
    private int[]              thresholds = {1200, 300};
    private boolean            scaled = false;
    /**
     * Distance subtracted from the confirmation text's y position in drawConfirm; it is not
     * scaled.
     */
    private int                panelGap = 5;
    /**
     * Temporary upward shift applied to marginY while drawConfirm writes its text; at 0 the text
     * stays in place.
     */
    private int                panelDrop = 0;
    /**
     * Per-screen layout for states 0 to 4: {top of the first row in reference units, number of
     * rows, index in labels of the first row's text}. Column 0 is divided by the vertical scale in
     * applyScreenScale, and the main menu's row count is rewritten between 5 and 6 as the operator
     * row comes and goes. For example, state 3 has two rows labelled labels[13] and labels[14].
     */
    private int[][]            menuLayout = {
        {1400, 5, 0}, 
        {1500, 3, 7}, 
        {1300, 5, 0}, 
        {1600, 2, 13}, 
        {800, 6, 15}, 
        {800, 3, 18}
    };
    /**
     * rowOffsets[0] lifts the hint popup above the screen centre, and rowOffsets[1] is the text
     * offset below each menu row's top in drawItems.
     */
    private int[]              rowOffsets = {16, 1, 10};
    /**
     * Extra pixels between menu rows; drawItems steps rows by the white font's line height plus
     * this.
     */
    private byte               lineSpacing = 1;
    /**
     * Menu, title and table texts loaded by loadTextParts and reloaded on a language change;
     * unloadAssets clears this, so it must be loaded again before drawing.
     */
    private StringBuffer[]     labels = new StringBuffer[5];
    /**
     * Confirmation texts: drawConfirm reads slots 0, 3 and 6 for states 40, 41 and 42, and slot 9
     * for the operator prompt.
     */
    private StringBuffer[]     panelTexts = new StringBuffer[10];
    /**
     * Shown in order by the language screen. The position is the language code also used for
     * menuTitles and the Operator-*-XX properties: 0 EN, 1 FR, 2 IT, 3 DE, 4 ES.
     */
    private String[]           languageNames = {
        "english",  "français", "italiano", "deutsch", "español"
    };
    /**
     * Highlighted row in menus, first visible line in states 60 and 61, and table index in state
     * 62. Most updates cast it to byte.
     */
    private int                selection = 0;
    /**
     * Main-menu row remembered on select, so back from options, text or tables returns to it.
     */
    private int                savedSelection;
    private String             operatorUrl;
    private Image              bannerImage;
    /**
     * Value of the Operator-Mode property: 1 opens the link and stays, 2 opens it and shuts down,
     * 3 shows the banner. A value of 0 or an absent property forces offline.
     */
    private int                operatorMode;
    /**
     * True when the current language has no Operator-Prompt property; the operator row then opens
     * the link at once instead of going through state 42.
     */
    private boolean            noPrompt = false;
    /**
     * Set by loadMenuLabels when an Operator-URL is present and the menu is online; together with
     * a menu title for the language, it adds the operator row.
     */
    private boolean            urlEnabled = false;
    /**
     * Set when the banner image or the Operator-Mode property is missing, or the mode is 0; it
     * keeps the operator row and the link out of the menu.
     */
    private boolean            offline = false;
    /**
     * When true, choosing the operator row shows the banner instead of opening the link;
     * loadMenuLabels sets it false.
     */
    private boolean            showMenu = true;
    /**
     * Whether an Operator-Menu property exists for each language; the language screen checks the
     * one for the chosen language before adding the operator row.
     */
    private boolean            menuEnabledEn;
    private boolean            menuEnabledFr;
    private boolean            menuEnabledIt;
    private boolean            menuEnabledDe;
    private boolean            menuEnabledEs;
    /**
     * Operator row titles indexed by language code and filled from the Operator-Menu properties;
     * drawItems reads the entry for the current language.
     */
    private String[]           menuTitles = new String[6];
    /**
     * Set by startLevel so the first update after it returns early and a key held from the
     * previous screen does not act on the menu.
     */
    private boolean            skipNextUpdate = false;
    /**
     * Font drawn at four one-pixel offsets behind the main text to outline it; unloadAssets clears
     * it.
     */
    private BitmapFont         font;
    /**
     * Fill font for unselected menu rows and for the highlighted digit cell.
     */
    private static BitmapFont  accentFont;
    /**
     * Frames used here: 0 to 3 menu cursor, 4 to 6 particles, 7 and up table markers, 8 to 11
     * table row icons, 12 to 15 scroll arrows, 16 and 17 side arrows, and 18, 19 and 21 soft key
     * icons.
     */
    private static SpriteSheet sprites;
    /**
     * While true, updates do nothing but wait for select, which loads /mb.png into titleImage and
     * clears the flag. Drawing then shows only titleImage and the left soft key icon.
     */
    private static boolean     splashActive;
    private int                textY;
    /**
     * Seven-byte buffer handed to startTextInput for code entry; a fresh array replaces it each
     * time state 33 is entered.
     */
    private byte[]             codeDigits = new byte[7];
    /**
     * lastKey minus 48, the character code of '0', so a number key gives 0 to 9 and other keys
     * fall outside that range.
     */
    private int                digit;
    /**
     * Digit cell highlighted by the state 32/33 drawing; it is recomputed for every cell on every
     * draw.
     */
    private int                codeIndex;
    private boolean            showHint;
    /**
     * Index into animSequence, advanced once per update and wrapped to 0 after the last entry.
     */
    private byte               animFrame;
    /**
     * Cursor frame per update: frames 0, 1, 2, 3, 2, 1, each held for two updates, so one cycle
     * takes 12 updates.
     */
    private byte[]             animSequence;
    private boolean            particlesEnabled;
    /**
     * Ten particles of five ints: x (0 means inactive and not drawn), y, speed per update, spawn
     * delay countdown, and type 0 to 2, which selects sprite 4 + type.
     */
    private int[][]            particles;
    /**
     * Set after a link is opened from state 42, so the next update calls endFrame before handling
     * input.
     */
    private boolean            pendingRelaunch;
    
    public MenuCanvas() {
        String[][] softKeyLabels = {{"select", "exit"}, {"s\u00e9lect.", "retour"}, {"seleziona", "ind."},
                {"w\u00e4hlen", "zur\u00fcck"}, {"seleccionar", "volver"}};
        showHint = false;
        animSequence = new byte[] {
            0, 0, 
            1, 1, 
            2, 2, 
            3, 3, 
            2, 2, 
            1, 1
        };
        particlesEnabled = true;
        // Every particle starts with x 0 and delay 0, so the first update spawns particle 0 at
        // once and gives all ten a random delay, which staggers the rest.
        particles = new int[][] {
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}, 
            {0, 0, 0, 0, 0}
        };
    }
    
    /**
     * Loads and shows the splash first, then the fonts, menu images, texts and sprite sheet,
     * reading Operator-Mode along the way, and finally scales the layout once. Later steps depend
     * on marginX, marginY, screenWidth and screenHeight, which come from the title image loaded
     * here.
     */
    public final void loadAssets() {
        // Centres the splash image /cs.png in the canvas, takes its size as the drawing area and
        // paints it at once; a failed load is ignored.
        try {
            titleImage = Image.createImage("/cs.png");
            marginX = canvas.getWidth() / 2 - titleImage.getWidth() / 2;
            marginY = canvas.getHeight() / 2 - titleImage.getHeight() / 2;
            screenWidth = titleImage.getWidth();
            screenHeight = titleImage.getHeight();
            MenuCanvas.drawSplash();
        }
        catch (Exception ex) {}
        marginX = canvas.getWidth() / 2 - titleImage.getWidth() / 2;
        marginY = canvas.getHeight() / 2 - titleImage.getHeight() / 2;
        screenWidth = titleImage.getWidth();
        screenHeight = titleImage.getHeight();
        // Progress counters read by drawGame: a bar is drawn only while 0 < frameCount <
        // pendingCount.
        pendingCount = 5;
        frameCount = 0;
        // All three fonts use the same first argument with different second arguments: font is the
        // outline, whiteText the main fill and accentFont the unselected fill.
        accentFont = new BitmapFont("9", 14266880);
        whiteText = new BitmapFont("9", 16777215);
        font = new BitmapFont("9", 0);
        // A missing banner image makes the menu offline, whether the load throws or leaves the
        // field null.
        try {
            bannerImage = Image.createImage("/gmg.png");
        }
        catch (Exception ex) {
            offline = true;
        }
        if (bannerImage == null) {
            offline = true;
        }
        // operatorMode stays 0 without the property, and a mode of 0 clears urlEnabled and sets
        // offline.
        operatorMode = 0;
        final String appProperty;
        if ((appProperty = midlet.getAppProperty("Operator-Mode")) != null) {
            operatorMode = Integer.parseInt(appProperty.trim());
        }
        else {
            offline = true;
        }
        if (operatorMode == 0) {
            urlEnabled = false;
            offline = true;
        }
        try {
            // Switches titleImage to /mb2.png and loads gameImage; if a load fails, the earlier
            // image stays. The drawing area keeps the size taken from the splash image.
            titleImage = Image.createImage("/mb2.png");
            gameImage = Image.createImage("/mb1.png");
        }
        catch (Exception ex) {}
        presentFrame();
        presentFrame();
        presentFrame();
        // Loads the current language's text sets into labels, texts and panelTexts; applyLanguage
        // repeats these same loads when the language changes.
        this.labels = loadTextParts("/m", 1);
        texts = loadTextParts("/m", 2);
        this.panelTexts = loadTextParts("/m", 4);
        loadTextParts("/m", 5);
        version = "1.0.0";
        // Texts for state 60 (dialogText, plus hintText when ready) and state 61 (labelText, with
        // the version appended).
        MenuCanvas.dialogText = loadText("h", 1);
        MenuCanvas.hintText = loadText("h", 2);
        MenuCanvas.labelText = loadText("a", 1);
        MenuCanvas.labelText.append(version);
        try {
            // Loads the sprite sheet, then sleeps one second; an exception from either is ignored.
            MenuCanvas.sprites = new SpriteSheet("/mm.csp", true);
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        presentFrame();
        // Runs once. With the menu online, the operator row is laid out as row 3, pushing the URL
        // and exit rows to 4 and 5, and the main menu grows to six rows with its top raised by 200
        // reference units, for example from 1400 to 1200 before scaling. startLevel and the
        // language screen may undo this.
        if (!scaled) {
            if (!offline) {
                ITEM_PROMPT_INDEX = 3;
                ITEM_URL_INDEX = 4;
                ITEM_EXIT_INDEX = 5;
                menuLayout[0][1] = 6;
                menuLayout[0][0] -= 200;
            }
            this.applyScreenScale();
        }
    }
    
    /**
     * Drops the large images and fonts. The second gc after yield gives the VM another chance to
     * reclaim them on devices where one pass is not enough. The canvas cannot paint again until
     * loadAssets runs.
     */
    public final void unloadAssets() {
        MenuCanvas.titleImage = null;
        MenuCanvas.gameImage = null;
        this.font = null;
        this.labels = null;
        this.bannerImage = null;
        System.gc();
        Thread.yield();
        System.gc();
    }
    
    /**
     * Clears the whole canvas to colour 0 and draws titleImage centred in the drawing area; anchor
     * 3 is HCENTER | VCENTER.
     */
    private static void drawSplash() {
        MenuCanvas.canvas.graphics.setColor(0);
        MenuCanvas.canvas.graphics.fillRect(0, 0, MenuCanvas.canvas.getWidth(), MenuCanvas.canvas.getHeight());
        MenuCanvas.canvas.graphics.drawImage(MenuCanvas.titleImage, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2, 3);
    }
    
    /**
     * Prepares the menu each time it is shown: rebuilds the option values, restores tables on
     * first use, sends a first run to the language screen, and reads the operator and high-score
     * properties and the prompt for the current language.
     */
    public final void startLevel() {
        this.buildOptionLabels();
        this.selection = 0;
        this.skipNextUpdate = true;
        // A zero first entry in levelTable marks an empty table, which is refilled from
        // defaultTable.
        if (MenuCanvas.levelTable[0][0] == 0) {
            restoreDefaults();
        }
        // hasSave tells a later start, which just restarts the music, from the first, which opens
        // the language screen (state 2) with the current language highlighted and loaded.
        if (MenuCanvas.hasSave) {
            resetSession();
        }
        else {
            MenuCanvas.hasSave = true;
            this.selection = MenuCanvas.language;
            this.state = 2;
            this.applyLanguage(MenuCanvas.language);
        }
        this.loadMenuLabels();
        // ready is true only when HSServer is present. It also decides whether state 60 appends
        // hintText, and HSExit=3 can clear it.
        MenuCanvas.ready = true;
        final String serverProperty;
        if ((serverProperty = midlet.getAppProperty("HSServer")) != null) {
            MenuCanvas.statusText = serverProperty.trim();
        }
        else {
            MenuCanvas.ready = false;
        }
        final String retailerProperty;
        // HSRetailer is parsed into selectedItem; an absent property leaves selectedItem
        // unchanged.
        if ((retailerProperty = midlet.getAppProperty("HSRetailer")) != null) {
            MenuCanvas.selectedItem = Integer.parseInt(retailerProperty.trim());
        }
        int exitMode = 0;
        final String exitProperty;
        // HSExit is decremented before the test. The value 1 disables exit, 3 disables high
        // scores, and anything else, including an absent property (becoming -1), enables exit. For
        // example, HSExit=3 gives 2, which clears ready but leaves exitEnabled unchanged.
        if ((exitProperty = midlet.getAppProperty("HSExit")) != null) {
            exitMode = Integer.parseInt(exitProperty.trim());
        }
        --exitMode;
        if (exitMode == 0) {
            MenuCanvas.exitEnabled = false;
        }
        else if (exitMode == 2) {
            MenuCanvas.ready = false;
        }
        else {
            MenuCanvas.exitEnabled = true;
        }
        // panelTexts[9] is the operator prompt shown by drawConfirm for the link actions. It is
        // cleared and refilled for the current language, and noPrompt is set when that language
        // has no prompt property.
        this.panelTexts[9].setLength(0);
        this.noPrompt = false;
        if (MenuCanvas.language == 0) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-EN")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 1) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-FR")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 2) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-IT")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 3) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-DE")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 4) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-ES")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        System.gc();
        Thread.yield();
        presentFrame();
    }
    
    /**
     * Builds the option values from the music settings. Slot 0 is texts[6] when music.mode is
     * non-zero and texts[7] when it is 0. Slot 1 is texts[7] for a maxVolume of 0, otherwise the
     * number and a percent sign, so 80 gives "80%".
     */
    private void buildOptionLabels() {
        this.optionValues[0] = new StringBuffer();
        this.optionValues[1] = new StringBuffer();
        this.optionValues[0].setLength(0);
        this.optionValues[1].setLength(0);
        if (music.mode != 0) {
            this.optionValues[0].append(this.texts[6]);
        }
        else {
            this.optionValues[0].append(this.texts[7]);
        }
        if (music.maxVolume == 0) {
            this.optionValues[1].append(this.texts[7]);
        }
        else {
            this.optionValues[1].append(music.maxVolume);
            this.optionValues[1].append("%");
        }
    }
    
    /**
     * Stores the language code and reloads every language-dependent text: the three text sets, the
     * operator prompt in panelTexts[9] with noPrompt, and the state-60 and state-61 texts.
     * hintText is not reloaded here. The prompt selection matches the one in startLevel, so the
     * two must be kept in step.
     */
    private void applyLanguage(final int lang) {
        MenuCanvas.language = (byte)lang;
        this.labels = loadTextParts("/m", 1);
        this.texts = loadTextParts("/m", 2);
        this.panelTexts = loadTextParts("/m", 4);
        loadTextParts("/m", 5);
        this.panelTexts[9].setLength(0);
        this.noPrompt = false;
        if (MenuCanvas.language == 0) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-EN")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 1) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-FR")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 2) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-IT")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 3) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-DE")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        else if (MenuCanvas.language == 4) {
            final String promptProperty;
            if ((promptProperty = midlet.getAppProperty("Operator-Prompt-ES")) != null) {
                this.panelTexts[9].append(unescape(promptProperty.trim()));
            }
            else {
                this.noPrompt = true;
            }
        }
        this.version = "1.0.0";
        MenuCanvas.dialogText = loadText("h", 1);
        MenuCanvas.labelText = loadText("a", 1);
        MenuCanvas.labelText.append(this.version);
    }
    
    // Decodes backslash-u hex escapes found in JAD property values.
    private static String unescape(final String s) {
        // Walks the string once. A backslash followed by 'u', with at least six characters from
        // the backslash on, becomes the char given by the next four hex digits. For example, the
        // eight characters a, backslash, u, 0, 0, 4, 1, b give aAb: at i = 1, i + 6 = 7 <= 8, and
        // "0041" parses to 65. A shorter tail is copied as is, and non-hex digits throw
        // NumberFormatException.
        int i = 0;
        final int length = s.length();
        final StringBuffer sb = new StringBuffer();
        while (i < length) {
            final char ch;
            if ((ch = s.charAt(i)) == '\\' && i + 6 <= length && s.charAt(i + 1) == 'u') {
                sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else {
                sb.append(ch);
                ++i;
            }
        }
        return sb.toString();
    }
    
    /**
     * Reads the operator link and the per-language operator menu titles, then falls back to the
     * five-row menu (URL on 3, exit on 4) when there is no usable link. ITEM_PROMPT_INDEX is left
     * unchanged; if it is also 3, row 3 still opens state 60 because updateGame tests
     * ITEM_URL_INDEX first.
     */
    private void loadMenuLabels() {
        this.urlEnabled = true;
        this.showMenu = false;
        final String urlProperty;
        if ((urlProperty = midlet.getAppProperty("Operator-URL")) != null) {
            this.operatorUrl = urlProperty.trim();
        }
        else {
            this.urlEnabled = false;
        }
        // Each flag starts true and is cleared when its Operator-Menu property is absent; a
        // present property stores its unescaped title at the language's index in menuTitles.
        this.menuEnabledFr = true;
        this.menuEnabledDe = true;
        this.menuEnabledIt = true;
        this.menuEnabledEn = true;
        this.menuEnabledEs = true;
        final String menuEnProperty;
        if ((menuEnProperty = midlet.getAppProperty("Operator-Menu-EN")) != null) {
            this.menuTitles[0] = unescape(menuEnProperty.trim());
        }
        else {
            this.menuEnabledEn = false;
        }
        final String menuFrProperty;
        if ((menuFrProperty = midlet.getAppProperty("Operator-Menu-FR")) != null) {
            this.menuTitles[1] = unescape(menuFrProperty.trim());
        }
        else {
            this.menuEnabledFr = false;
        }
        final String menuDeProperty;
        if ((menuDeProperty = midlet.getAppProperty("Operator-Menu-DE")) != null) {
            this.menuTitles[3] = unescape(menuDeProperty.trim());
        }
        else {
            this.menuEnabledDe = false;
        }
        final String menuItProperty;
        if ((menuItProperty = midlet.getAppProperty("Operator-Menu-IT")) != null) {
            this.menuTitles[2] = unescape(menuItProperty.trim());
        }
        else {
            this.menuEnabledIt = false;
        }
        final String menuEsProperty;
        if ((menuEsProperty = midlet.getAppProperty("Operator-Menu-ES")) != null) {
            this.menuTitles[4] = unescape(menuEsProperty.trim());
        }
        else {
            this.menuEnabledEs = false;
        }
        // Offline overrides a present Operator-URL, so the link row is dropped.
        if (this.offline) {
            this.urlEnabled = false;
        }
        if (!this.urlEnabled) {
            ITEM_URL_INDEX = 3;
            ITEM_EXIT_INDEX = 4;
            menuLayout[0][1] = 5;
        }
    }
    
    /**
     * Copies defaultTable into levelTable element by element over 7 rows of 4, so levelTable keeps
     * its own storage.
     */
    private static void restoreDefaults() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 4; ++j) {
                MenuCanvas.levelTable[i][j] = MenuCanvas.defaultTable[i][j];
            }
        }
    }
    
    /**
     * Runs once per frame: reads the keys, handles the skip, relaunch, pause and splash cases,
     * animates the cursor and particles, then handles input for the current state. Most
     * transitions return at once, so a press acts on one screen only.
     */
    public final void updateGame() {
        // Outside states 40, 2 and 42, and while not paused, resetSession calls music.playTrack(0,
        // -1) on every update.
        if (this.state != 40 && this.state != 2 && this.state != 42 && !MenuCanvas.paused) {
            resetSession();
        }
        // Fire and the left soft key (65536) select, the right soft key (131072) is back. All are
        // read before the early returns below.
        final boolean rightPressed = isKeyPressed(GameCanvas.RIGHT_PRESSED);
        final boolean leftPressed = isKeyPressed(GameCanvas.LEFT_PRESSED);
        final boolean upPressed = isKeyPressed(GameCanvas.UP_PRESSED);
        final boolean downPressed = isKeyPressed(GameCanvas.DOWN_PRESSED);
        int selectPressed = (isKeyPressed(GameCanvas.FIRE_PRESSED) || isKeyPressed(65536)) ? 1 : 0;
        final boolean backPressed = isKeyPressed(131072);
        // Consumes the first update after startLevel.
        if (this.skipNextUpdate) {
            this.skipNextUpdate = false;
            return;
        }
        // After a link was opened from state 42, the next update calls endFrame before anything
        // else.
        if (this.pendingRelaunch) {
            this.pendingRelaunch = false;
            endFrame();
        }
        // Any key ends a pause: the music restarts, the soft key flags are cleared and
        // selectPressed is zeroed, so the press that unpaused does not also choose a row. The rest
        // of the update then runs.
        if (MenuCanvas.paused) {
            if ((rightPressed || leftPressed || upPressed || downPressed || selectPressed != 0 || backPressed) && MenuCanvas.paused) {
                MenuCanvas.paused = false;
                resetSession();
                MenuCanvas.canvas.leftKeyDown = false;
                MenuCanvas.canvas.rightKeyDown = false;
                selectPressed = 0;
            }
            if (MenuCanvas.paused) {
                return;
            }
        }
        if (MenuCanvas.splashActive) {
            if (selectPressed != 0) {
                try {
                    MenuCanvas.titleImage = Image.createImage("/mb.png");
                }
                catch (Exception ex) {}
                MenuCanvas.splashActive = false;
            }
            return;
        }
        // animFrame runs from 0 to 11 through the 12-entry sequence, then back to 0.
        ++this.animFrame;
        if (this.animFrame > this.animSequence.length - 1) {
            this.animFrame = 0;
        }
        if (this.particlesEnabled) {
            // A particle with x 0 and no delay respawns: every particle's delay grows by
            // randomInt(40) + 10, and this one gets a type, y 0, a new x and a speed. The others
            // count their delay down. For example, on the first update particle 0 spawns and
            // particles 1 to 9 wait out their new delays.
            for (int i = 0; i < 10; ++i) {
                if (this.particles[i][0] == 0 && this.particles[i][3] == 0) {
                    for (int j = 0; j < 10; ++j) {
                        this.particles[j][3] += randomInt(40) + 10;
                    }
                    this.particles[i][4] = randomInt(3);
                    this.particles[i][1] = 0;
                    // Type 2 gets speed 1 and an x offset of 40; types 0 and 1 get speed
                    // randomInt(2) + 2 and an offset of 10.
                    if (this.particles[i][4] == 2) {
                        this.particles[i][0] = randomInt(MenuCanvas.screenWidth - 40) + 40;
                        this.particles[i][2] = 1;
                    }
                    else {
                        this.particles[i][0] = randomInt(MenuCanvas.screenWidth - 10) + 10;
                        this.particles[i][2] = randomInt(2) + 2;
                    }
                }
                else if (this.particles[i][3] > 0) {
                    --this.particles[i][3];
                }
                this.particles[i][1] += this.particles[i][2];
                // Once past the bottom edge by sprite 6's height, the particle is parked with x 0,
                // which hides it, and waits a delay of randomInt(140) + 50 before it can respawn.
                if (this.particles[i][1] > MenuCanvas.screenHeight + MenuCanvas.sprites.getRegionHeight(6)) {
                    this.particles[i][0] = 0;
                    this.particles[i][1] = 0;
                    this.particles[i][3] = randomInt(140) + 50;
                }
            }
        }
        switch (this.state) {
            case 0: {
                // Up and down wrap using the row count. With 5 rows, (0 + 5 - 1) % 5 = 4 moves
                // from the top row to the bottom, and (4 + 5 + 1) % 5 = 0 moves from the bottom
                // back to the top.
                if (upPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] - 1) % menuLayout[this.state][1]);
                }
                if (downPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] + 1) % menuLayout[this.state][1]);
                }
                // Back opens the exit confirmation, which is state 42 with action -1.
                if (backPressed) {
                    this.returnState = this.state;
                    this.pendingAction = -1;
                    this.state = 42;
                    return;
                }
                if (selectPressed == 0) {
                    break;
                }
                // Rows 0, 1 and 2 are fixed: game-start list, options and tables. Rows 3 and up
                // are matched against the ITEM_* indices, which move with the operator row.
                this.savedSelection = this.selection;
                if (this.selection == 0) {
                    this.state = 3;
                    this.selection = 0;
                    return;
                }
                if (this.selection == 1) {
                    this.state = 1;
                    this.selection = 0;
                    return;
                }
                if (this.selection == 2) {
                    this.returnState = this.state;
                    this.state = 62;
                    return;
                }
                if (this.selection == MenuCanvas.ITEM_URL_INDEX) {
                    MenuCanvas.whiteText.resetLineCount();
                    this.selection = 0;
                    this.returnState = this.state;
                    this.state = 60;
                    return;
                }
                if (this.selection == MenuCanvas.ITEM_EXIT_INDEX) {
                    MenuCanvas.whiteText.resetLineCount();
                    this.selection = 0;
                    this.returnState = this.state;
                    this.state = 61;
                    return;
                }
                // Only the operator row gets past this test. showMenu or mode 3 shows the banner.
                // Modes 1 and 2 open operatorUrl, at once when noPrompt is set and otherwise
                // through the state-42 prompt with action -62 or -63. A failing platformRequest
                // shows the banner.
                if (this.selection != MenuCanvas.ITEM_PROMPT_INDEX) {
                    break;
                }
                if (this.showMenu || this.operatorMode == 3) {
                    this.returnState = this.state;
                    this.state = 127;
                    return;
                }
                if (this.operatorMode == 1) {
                    if (this.noPrompt) {
                        try {
                            midlet.platformRequest(this.operatorUrl);
                            return;
                        }
                        catch (Exception ex) {
                            this.returnState = this.state;
                            this.state = 127;
                            return;
                        }
                    }
                    this.pendingAction = -62;
                    this.returnState = this.state;
                    this.state = 42;
                    return;
                }
                // Mode 2 shuts the MIDlet down after the request; mode 1 stays in the menu.
                if (this.operatorMode == 2) {
                    if (this.noPrompt) {
                        try {
                            midlet.platformRequest(this.operatorUrl);
                            midlet.shutdown();
                            return;
                        }
                        catch (Exception ex) {
                            this.returnState = this.state;
                            this.state = 127;
                            return;
                        }
                    }
                    this.pendingAction = -63;
                    this.returnState = this.state;
                    this.state = 42;
                    return;
                }
                break;
            }
            // Options screen. Each path through the last branches returns, so this case never
            // falls through into case 2.
            case 1: {
                // Back restores the main-menu row but does not return, so up or down in the same
                // update use the main menu's row count.
                if (backPressed) {
                    this.selection = this.savedSelection;
                    this.state = 0;
                }
                if (upPressed) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte)(menuLayout[this.state][1] - 1);
                    }
                }
                if (downPressed) {
                    ++this.selection;
                    if (this.selection > menuLayout[this.state][1] - 1) {
                        this.selection = 0;
                    }
                }
                // Row ITEM_THIRD opens the reset confirmation, state 41.
                if (this.selection == MenuCanvas.ITEM_THIRD && selectPressed != 0) {
                    this.returnState = this.state;
                    this.pendingAction = 1;
                    this.selection = 0;
                    this.state = 41;
                    return;
                }
                // Row ITEM_SECOND shows the result screen if already unlocked; otherwise it starts
                // entry into a new seven-byte code buffer.
                if (this.selection == MenuCanvas.ITEM_SECOND && selectPressed != 0) {
                    this.returnState = this.state;
                    this.selection = 0;
                    if (MenuCanvas.unlocked) {
                        this.state = 34;
                        return;
                    }
                    this.codeIndex = 0;
                    this.codeDigits = new byte[7];
                    startTextInput(this.codeDigits, true);
                    this.state = 33;
                    return;
                }
                else {
                    // On row ITEM_FIRST, left, right or select each flip music.mode between 0 and
                    // 1 and rewrite the value text; the direction does not matter.
                    int step = 0;
                    if (leftPressed) {
                        step = -1;
                    }
                    else if (rightPressed || selectPressed != 0) {
                        step = 1;
                    }
                    if (step != 0 && this.selection == MenuCanvas.ITEM_FIRST) {
                        if (music.mode == 0) {
                            music.setMode(1);
                            this.optionValues[MenuCanvas.ITEM_FIRST].setLength(0);
                            this.optionValues[MenuCanvas.ITEM_FIRST].append(this.texts[6]);
                        }
                        else {
                            music.setMode(0);
                            this.optionValues[MenuCanvas.ITEM_FIRST].setLength(0);
                            this.optionValues[MenuCanvas.ITEM_FIRST].append(this.texts[7]);
                        }
                        resetSession();
                        return;
                    }
                    return;
                }
            }
            // Language screen: moving the highlight also sets language, but the texts are reloaded
            // only on select.
            case 2: {
                if (upPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] - 1) % menuLayout[this.state][1]);
                    MenuCanvas.language = (byte)this.selection;
                }
                if (downPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] + 1) % menuLayout[this.state][1]);
                    MenuCanvas.language = (byte)this.selection;
                }
                // Back opens the exit confirmation but does not return, so a select in the same
                // update still applies the language below.
                if (backPressed) {
                    this.returnState = this.state;
                    this.pendingAction = -1;
                    this.state = 42;
                }
                if (selectPressed == 0) {
                    break;
                }
                // Applies the chosen language and rebuilds the main menu. The operator row
                // (indices 3, 4, 5 and six rows) appears only when the language has an operator
                // menu title and urlEnabled is set; otherwise there are five rows with URL on 3.
                // An exception is swallowed, and the next screen is still state 40.
                try {
                    this.applyLanguage(this.selection);
                    System.gc();
                    boolean hasMenuTitle = false;
                    if (MenuCanvas.language == 0 && this.menuEnabledEn) {
                        hasMenuTitle = true;
                    }
                    else if (MenuCanvas.language == 1 && this.menuEnabledFr) {
                        hasMenuTitle = true;
                    }
                    else if (MenuCanvas.language == 2 && this.menuEnabledIt) {
                        hasMenuTitle = true;
                    }
                    else if (MenuCanvas.language == 3 && this.menuEnabledDe) {
                        hasMenuTitle = true;
                    }
                    else if (MenuCanvas.language == 4 && this.menuEnabledEs) {
                        hasMenuTitle = true;
                    }
                    if (hasMenuTitle && this.urlEnabled) {
                        ITEM_PROMPT_INDEX = 3;
                        ITEM_URL_INDEX = 4;
                        ITEM_EXIT_INDEX = 5;
                        menuLayout[0][1] = 6;
                    }
                    else {
                        ITEM_URL_INDEX = 3;
                        ITEM_EXIT_INDEX = 4;
                        menuLayout[0][1] = 5;
                    }
                }
                catch (Exception ex) {}
                this.state = 40;
                return;
            }
            // Two rows: row 0 opens the game-start list and row 1 starts game 7. Back returns to
            // the main menu's first row.
            case 3: {
                if (upPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] - 1) % menuLayout[this.state][1]);
                }
                if (downPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] + 1) % menuLayout[this.state][1]);
                }
                if (backPressed) {
                    this.state = 0;
                    this.selection = 0;
                }
                if (selectPressed != 0) {
                    if (this.selection == 0) {
                        this.state = 4;
                        return;
                    }
                    if (this.selection == 1) {
                        loop.startGame(7);
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                if (upPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] - 1) % menuLayout[this.state][1]);
                }
                if (downPressed) {
                    this.selection = (byte)((this.selection + menuLayout[this.state][1] + 1) % menuLayout[this.state][1]);
                }
                if (backPressed) {
                    this.state = 3;
                    this.selection = 0;
                }
                // Unlocked, rows 0 to 5 start games 1 to 6. Locked, row 5 opens code entry and
                // rows 0 to 4 start games 2 to 6. This matches drawItems, which shows each locked
                // row the label one slot later; for example, locked row 0 shows labels[16] and
                // starts game 2.
                if (selectPressed != 0) {
                    if (MenuCanvas.unlocked) {
                        loop.startGame(this.selection + 1);
                        return;
                    }
                    if (this.selection == 5) {
                        this.returnState = this.state;
                        this.codeIndex = 0;
                        this.codeDigits = new byte[7];
                        startTextInput(this.codeDigits, true);
                        this.state = 33;
                        return;
                    }
                    loop.startGame(this.selection + 2);
                    return;
                }
                else {
                    break;
                }
            }
            // Digit keys go to pressKey and end the update. Left deletes, select saves and opens
            // the tables, and back returns to state 3.
            case 32: {
                this.digit = MenuCanvas.canvas.lastKey - 48;
                endFrame();
                if (this.digit >= 0 && this.digit <= 9) {
                    pressKey(this.digit);
                    return;
                }
                if (leftPressed && MenuCanvas.canvas.lastKey != 52) {
                    deleteChar();
                }
                if (selectPressed != 0 && MenuCanvas.canvas.lastKey != 53) {
                    saveRecord();
                    this.state = 62;
                }
                if (backPressed) {
                    this.state = 3;
                    return;
                }
                break;
            }
            case 33: {
                this.digit = MenuCanvas.canvas.lastKey - 48;
                endFrame();
                if (this.digit >= 0 && this.digit <= 9) {
                    pressKey(this.digit);
                    return;
                }
                if (leftPressed && MenuCanvas.canvas.lastKey != 52) {
                    deleteChar();
                }
                // The code is checked only once cursorPos reaches 5, meaning all cells are filled.
                // The digit bytes are parsed as a number after trim; a non-digit byte throws
                // NumberFormatException.
                if (selectPressed != 0 && MenuCanvas.canvas.lastKey != 53 && cursorPos >= 5) {
                    // entered code that unlocks all levels
                    if (Integer.parseInt(new String(this.codeDigits).trim()) == 816285) {
                        MenuCanvas.unlocked = true;
                    }
                    saveRecord();
                    this.state = 34;
                }
                // Back returns to the screen that opened code entry, either options or the
                // game-start list.
                if (backPressed) {
                    this.state = this.returnState;
                    return;
                }
                break;
            }
            // Result screen: select returns to the screen that opened it, with row 0 highlighted.
            case 34: {
                if (selectPressed != 0) {
                    this.state = this.returnState;
                    this.selection = 0;
                    return;
                }
                break;
            }
            // Sound choice after the language screen: select turns music on and restarts it, back
            // turns it off. Both save and open the main menu.
            case 40: {
                if (selectPressed != 0) {
                    music.setMode(1);
                    this.buildOptionLabels();
                    saveRecord();
                    resetSession();
                    this.selection = 0;
                    this.state = 0;
                }
                if (backPressed) {
                    music.setMode(0);
                    this.buildOptionLabels();
                    saveRecord();
                    this.selection = 0;
                    this.state = 0;
                    return;
                }
                break;
            }
            case 41: {
                // Only the left soft key (65536) confirms a reset. The other select key, fire, and
                // back both cancel.
                if (isKeyPressed(65536)) {
                    this.state = 1;
                    resetGame();
                    return;
                }
                if (!backPressed && !isKeyPressed(GameCanvas.FIRE_PRESSED)) {
                    break;
                }
                this.state = this.returnState;
                return;
            }
            // Confirmation dispatcher for pendingAction; back returns to returnState.
            case 42: {
                if (selectPressed != 0) {
                    if (this.pendingAction == -1) {
                        saveRecord();
                        music.stopWhen(true);
                        midlet.shutdown();
                        return;
                    }
                    if (this.pendingAction == -62) {
                        try {
                            midlet.platformRequest(this.operatorUrl);
                            // The menu stays open, and pendingRelaunch makes the next update call
                            // endFrame.
                            this.pendingRelaunch = true;
                            this.state = 0;
                            return;
                        }
                        catch (Exception ex) {
                            this.returnState = this.state;
                            this.state = 127;
                            return;
                        }
                    }
                    if (this.pendingAction == -63) {
                        try {
                            midlet.platformRequest(this.operatorUrl);
                            midlet.shutdown();
                            return;
                        }
                        catch (Exception ex) {
                            this.returnState = this.state;
                            this.state = 127;
                            return;
                        }
                    }
                    // Any other action is used as the next state.
                    this.state = this.pendingAction;
                    return;
                }
                if (backPressed) {
                    this.state = this.returnState;
                    if (this.state == 40) {
                        if (music.mode != 0) {
                            return;
                        }
                        return;
                    }
                }
                break;
            }
            // Scrolling text: holding up or down moves the first visible line by one per update,
            // and drawGame clamps it to the text.
            case 60:
            case 61: {
                if (backPressed) {
                    this.selection = this.savedSelection;
                    this.state = this.returnState;
                }
                if (isKeyDown(GameCanvas.UP_PRESSED)) {
                    --this.selection;
                }
                if (isKeyDown(GameCanvas.DOWN_PRESSED)) {
                    ++this.selection;
                    return;
                }
                break;
            }
            // Table viewer: left and right cycle through tables 0 to 6 when unlocked and 1 to 6
            // otherwise. For example, when locked at 1, left gives 0, which wraps to 6.
            case 62: {
                if (backPressed) {
                    this.selection = this.savedSelection;
                    this.state = this.returnState;
                }
                if (leftPressed) {
                    --this.selection;
                }
                if (rightPressed) {
                    ++this.selection;
                }
                if (MenuCanvas.unlocked) {
                    if (this.selection < 0) {
                        this.selection = 6;
                        return;
                    }
                    if (this.selection > 6) {
                        this.selection = 0;
                        return;
                    }
                    break;
                }
                else {
                    if (this.selection < 1) {
                        this.selection = 6;
                        return;
                    }
                    if (this.selection > 6) {
                        this.selection = 1;
                        return;
                    }
                    break;
                }
            }
            // Banner: back clears the key state and restarts the title through loop.restartTitle.
            case 127: {
                if (backPressed) {
                    this.selection = 0;
                    this.state = 0;
                    MenuCanvas.canvas.lastKey = 0;
                    MenuCanvas.canvas.leftKeyDown = false;
                    MenuCanvas.canvas.rightKeyDown = false;
                    loop.restartTitle();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Restores levelTable from defaultTable, zeroes the seven entries of both stats rows, puts
     * back the default names and saves. It runs when state 41 is confirmed.
     */
    private static void resetGame() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 4; ++j) {
                MenuCanvas.levelTable[i][j] = MenuCanvas.defaultTable[i][j];
            }
        }
        for (int k = 0; k < 2; ++k) {
            for (int l = 0; l < 7; ++l) {
                MenuCanvas.stats[k][l] = 0;
            }
        }
        MenuCanvas.highScoreNames = MenuCanvas.defaultNames;
        saveRecord();
    }
    
    private static void resetSession() {
        music.playTrack(0, -1);
    }
    
    /**
     * Paints one frame for the current state inside the drawing area: background, title or game
     * image, particles, the state's content, and then the hint popup if showHint is set.
     */
    public final void drawGame(final Graphics graphics) {
        if (MenuCanvas.frameCount < MenuCanvas.pendingCount && MenuCanvas.frameCount > 0) {
            // Progress in percent: frameCount 2 of pendingCount 5 draws 40.
            drawProgressBar(graphics, MenuCanvas.frameCount * 100 / MenuCanvas.pendingCount);
            return;
        }
        // Clips to the image area so nothing is drawn in the margins around it.
        graphics.setClip(MenuCanvas.marginX, MenuCanvas.marginY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (MenuCanvas.splashActive) {
            graphics.setColor(MenuCanvas.frontColor);
        }
        else {
            graphics.setColor(MenuCanvas.backColor);
        }
        graphics.fillRect(MenuCanvas.marginX, MenuCanvas.marginY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        if (MenuCanvas.splashActive) {
            graphics.drawImage(MenuCanvas.titleImage, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2, 3);
            drawButtons(graphics, 0);
            return;
        }
        // The game-start lists, code entry, tables and scrolling text use gameImage as backdrop;
        // the other states use titleImage.
        if (this.state == 4 || this.state == 62 || this.state == 60 || this.state == 61 || this.state == 3 || this.state == 33 || this.state == 34) {
            graphics.drawImage(MenuCanvas.gameImage, MenuCanvas.marginX, MenuCanvas.marginY, 0);
        }
        else {
            graphics.drawImage(MenuCanvas.titleImage, MenuCanvas.marginX, MenuCanvas.marginY, 0);
        }
        if (this.particlesEnabled) {
            for (int i = 0; i < 10; ++i) {
                // Particles are drawn centred on x, with y as their bottom edge, offset by the
                // drawing area's origin.
                if (this.particles[i][0] != 0) {
                    MenuCanvas.sprites.drawFrame(graphics, 4 + this.particles[i][4], MenuCanvas.marginX + this.particles[i][0] - MenuCanvas.sprites.getRegionWidth(4 + this.particles[i][4]) / 2, MenuCanvas.marginY + this.particles[i][1] - MenuCanvas.sprites.getRegionHeight(4 + this.particles[i][4]));
                }
            }
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                this.drawItems(graphics, this.state);
                drawButtons(graphics, this.state);
                // Screen titles are drawn four times in font at one-pixel offsets and once in
                // whiteText on top, which gives an outline. The y value puts the line's centre at
                // one sixteenth of the height.
                if (this.state == 1) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.texts[10]);
                    this.textY = MenuCanvas.marginY + MenuCanvas.screenHeight / 16 - MenuCanvas.whiteText.lineHeight / 2;
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                }
                // State 4 draws labels[11] on the title line and labels[10] one line plus 3 pixels
                // below it.
                if (this.state == 4) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.labels[10]);
                    this.textY = MenuCanvas.marginY + MenuCanvas.screenHeight / 16 - MenuCanvas.whiteText.lineHeight / 2 + MenuCanvas.whiteText.lineHeight + 3;
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.labels[11]);
                    this.textY = MenuCanvas.marginY + MenuCanvas.screenHeight / 16 - MenuCanvas.whiteText.lineHeight / 2;
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                    break;
                }
                if (this.state == 2) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.texts[15]);
                    this.textY = MenuCanvas.marginY + MenuCanvas.screenHeight / 16 - MenuCanvas.whiteText.lineHeight / 2;
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                    break;
                }
                if (this.state == 3) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.labels[10]);
                    this.textY = MenuCanvas.marginY + MenuCanvas.screenHeight / 16 - MenuCanvas.whiteText.lineHeight / 2;
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                    // Seven record rows, each with a frame chosen by stats[1][j] (frame 7 plus
                    // the value), a name and a number. Row 6 uses labels[14], and row 0 is hidden
                    // until unlocked.
                    for (int j = 0; j < 7; ++j) {
                        MenuCanvas.sprites.drawFrame(graphics, 7 + MenuCanvas.stats[1][j], MenuCanvas.marginX + MenuCanvas.screenWidth / 24, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 + j * (MenuCanvas.screenHeight / 11) + MenuCanvas.whiteText.lineHeight / 2 - MenuCanvas.sprites.getRegionHeight(7) / 2);
                        this.textBuffer.setLength(0);
                        if (j == 6) {
                            this.textBuffer.append(this.labels[14]);
                        }
                        else if (j == 0 && !MenuCanvas.unlocked) {
                            this.textBuffer.append("??????");
                        }
                        else {
                            this.textBuffer.append(this.labels[15 + j]);
                        }
                        drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth / 5, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 + j * (MenuCanvas.screenHeight / 11), 0, this.font, MenuCanvas.whiteText);
                        this.textBuffer.setLength(0);
                        this.textBuffer.append(MenuCanvas.stats[0][j]);
                        drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.screenWidth / 5 + 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 + j * (MenuCanvas.screenHeight / 11), 0, this.font, MenuCanvas.whiteText);
                    }
                    break;
                }
                break;
            }
            case 32:
            case 33: {
                // The title texts[32] sits halfway between the top of the area and topY, with
                // texts[33] two lines below it.
                final int topY = MenuCanvas.marginY + MenuCanvas.screenHeight / 4;
                this.textBuffer.setLength(0);
                this.textY = (MenuCanvas.marginY + topY) / 2 - MenuCanvas.whiteText.lineHeight / 2;
                this.textBuffer.append(this.texts[32]);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.texts[33]);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY + MenuCanvas.whiteText.lineHeight * 2, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY + MenuCanvas.whiteText.lineHeight * 2, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1 + MenuCanvas.whiteText.lineHeight * 2, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1 + MenuCanvas.whiteText.lineHeight * 2, 1);
                MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + MenuCanvas.whiteText.lineHeight * 2, 1);
                // Cells are sized from accentFont's W plus 4 and centred, so the first starts
                // cellWidth * (cellCount / 2) left of the centre. A seven-entry buffer gives 6
                // cells, which puts 3 cell widths to the left.
                final int cellWidth = MenuCanvas.accentFont.charWidth('W') + 4;
                final int cellHeight = MenuCanvas.accentFont.lineHeight + 4;
                final byte cellCount = (byte)(super.textBuffer.length - 1);
                for (int cell = 0; cell < cellCount; ++cell) {
                    graphics.setColor(1064265);
                    graphics.drawRect(MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - cellWidth * (cellCount / 2) + cell * cellWidth, MenuCanvas.marginY + MenuCanvas.screenHeight / 2, cellWidth, cellHeight);
                    // The highlighted cell follows cursorPos. It moves one cell ahead while
                    // lastKeyTime is still short of ticks minus tapTimeout, and is clamped to
                    // 0..cellCount.
                    if (lastKeyTime < ticks - tapTimeout) {
                        this.codeIndex = (byte)(cursorPos + 1);
                    }
                    else {
                        this.codeIndex = cursorPos;
                    }
                    if (this.codeIndex < 0) {
                        this.codeIndex = 0;
                    }
                    else if (this.codeIndex > cellCount) {
                        this.codeIndex = cellCount;
                    }
                    if (cell == this.codeIndex) {
                        graphics.setColor(4902633);
                        graphics.fillRect(MenuCanvas.marginX + 1 + MenuCanvas.screenWidth / 2 - cellWidth * (cellCount / 2) + cell * cellWidth, MenuCanvas.marginY - 1 + MenuCanvas.screenHeight / 2 + 2, cellWidth - 1, cellHeight - 1);
                        this.textBuffer.setLength(0);
                        this.textBuffer.append((char)super.textBuffer[cell]);
                        drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - cellWidth * (cellCount / 2) + cell * cellWidth + cellWidth / 2 + 1, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 + 2, 1, MenuCanvas.accentFont, this.font);
                    }
                    else {
                        this.textBuffer.setLength(0);
                        this.textBuffer.append((char)super.textBuffer[cell]);
                        MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - cellWidth * (cellCount / 2) + cell * cellWidth + cellWidth / 2 + 1, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 + 2, 1);
                    }
                }
                drawButtons(graphics, this.state);
                break;
            }
            // Message after code entry: texts[31] when unlocked and opened from options, texts[30]
            // when unlocked from elsewhere, and texts[29] when still locked.
            case 34: {
                this.textBuffer.setLength(0);
                if (MenuCanvas.unlocked && this.returnState == 1) {
                    this.textBuffer.append(this.texts[31]);
                }
                else if (MenuCanvas.unlocked) {
                    this.textBuffer.append(this.texts[30]);
                }
                else {
                    this.textBuffer.append(this.texts[29]);
                }
                MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 + 2, 1);
                drawButtons(graphics, this.state);
                break;
            }
            case 40:
            case 41:
            case 42: {
                drawConfirm(graphics);
                break;
            }
            case 60:
            case 61: {
                drawButtons(graphics, this.state);
                final int textX = MenuCanvas.marginX + MenuCanvas.screenWidth / 8;
                final int topY = MenuCanvas.marginY + MenuCanvas.screenHeight / 4;
                final int viewHeight = MenuCanvas.screenHeight / 2;
                this.textBuffer.setLength(0);
                this.textY = (MenuCanvas.marginY + topY) / 2 - MenuCanvas.whiteText.lineHeight / 2;
                if (this.state == 60) {
                    this.textBuffer.append(this.texts[8]);
                }
                else {
                    this.textBuffer.append(this.texts[12]);
                }
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, this.textY, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, this.textY, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY + 1, 1);
                this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY - 1, 1);
                MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, this.textY, 1);
                graphics.setColor(16777215);
                // The up arrow shows only when scrolled down, as frame 13 while up is held and 12
                // otherwise. A negative selection is reset to 0.
                if (this.selection > 0) {
                    if (isKeyDown(GameCanvas.UP_PRESSED)) {
                        MenuCanvas.sprites.drawFrame(graphics, 13, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.sprites.getRegionWidth(13) / 2, topY - MenuCanvas.whiteText.lineHeight);
                    }
                    else {
                        MenuCanvas.sprites.drawFrame(graphics, 12, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.sprites.getRegionWidth(12) / 2, topY - MenuCanvas.whiteText.lineHeight);
                    }
                }
                else {
                    this.selection = 0;
                }
                // Clamps selection so the last page stays full. The maximum first line is
                // wrappedLines minus visible lines, and 0 for a text that fits. For example, 20
                // lines with 8 visible gives a maximum of 12. wrappedLines comes from the previous
                // draw, so the clamp lags one frame behind text changes.
                if (this.selection < MenuCanvas.whiteText.wrappedLines - viewHeight / MenuCanvas.whiteText.lineHeight) {
                    if (isKeyDown(GameCanvas.DOWN_PRESSED)) {
                        MenuCanvas.sprites.drawFrame(graphics, 15, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.sprites.getRegionWidth(15) / 2, topY + viewHeight + MenuCanvas.whiteText.lineHeight);
                    }
                    else {
                        MenuCanvas.sprites.drawFrame(graphics, 14, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.sprites.getRegionWidth(14) / 2, topY + viewHeight + MenuCanvas.whiteText.lineHeight);
                    }
                }
                else {
                    this.selection = (byte)Math.max(0, MenuCanvas.whiteText.wrappedLines - viewHeight / MenuCanvas.whiteText.lineHeight);
                }
                // The text starts selection lines above topY; drawWrapped also receives selection
                // and the visible line count.
                final int scrollY = topY - this.selection * MenuCanvas.whiteText.lineHeight;
                if (this.state == 60) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(MenuCanvas.dialogText);
                    // State 60 shows dialogText followed by hintText when ready; state 61 shows
                    // labelText.
                    if (MenuCanvas.ready) {
                        this.textBuffer.append(MenuCanvas.hintText);
                    }
                    MenuCanvas.whiteText.drawWrapped(graphics, this.textBuffer, textX + 1, scrollY + 2, MenuCanvas.screenWidth - textX - textX, this.selection, viewHeight / MenuCanvas.whiteText.lineHeight);
                    break;
                }
                MenuCanvas.whiteText.drawWrapped(graphics, MenuCanvas.labelText, textX + 1, scrollY + 2, MenuCanvas.screenWidth - textX - textX, this.selection, viewHeight / MenuCanvas.whiteText.lineHeight);
                break;
            }
            case 62: {
                this.textBuffer.setLength(0);
                if (this.selection == 6) {
                    this.textBuffer.append(this.labels[14]);
                }
                else {
                    this.textBuffer.append(this.labels[this.selection + 15]);
                }
                drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 16, 1, MenuCanvas.whiteText, this.font);
                MenuCanvas.sprites.drawFrame(graphics, 16, MenuCanvas.marginX + MenuCanvas.screenWidth / 8, MenuCanvas.marginY + MenuCanvas.screenHeight / 16);
                MenuCanvas.sprites.drawFrame(graphics, 17, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(17) - MenuCanvas.screenWidth / 8, MenuCanvas.marginY + MenuCanvas.screenHeight / 16);
                // Rows are drawn bottom up: row 0 sits at screenHeight / 8 plus four row steps,
                // and row 3 three steps higher. With a height of 240, rowStep is 40, so row 0's
                // line lies at 190 and row 3's at 70 below marginY.
                final int rowStep = MenuCanvas.screenHeight / 6;
                final int rowsHeight = rowStep * 4;
                for (int row = 0; row < 4; ++row) {
                    MenuCanvas.sprites.drawFrame(graphics, 8 + row, MenuCanvas.marginX + MenuCanvas.screenWidth / 12, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 - row * rowStep + rowsHeight - MenuCanvas.sprites.getRegionHeight(8) / 2);
                    this.textBuffer.setLength(0);
                    for (int col = 0; col < MenuCanvas.nameLength; ++col) {
                        // Each row's name is nameLength characters taken from the active table at
                        // offset row*nameLength.
                        this.textBuffer.append((char)MenuCanvas.highScoreNames[this.selection][col + row * MenuCanvas.nameLength]);
                    }
                    drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth / 4, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 - row * rowStep + rowsHeight - MenuCanvas.accentFont.lineHeight / 2 - 1, 0, MenuCanvas.whiteText, this.font);
                    this.textBuffer.setLength(0);
                    // The number beside each name is levelTable[selection][row].
                    this.textBuffer.append(MenuCanvas.levelTable[this.selection][row]);
                    drawTextWithShadow(graphics, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.screenWidth / 4, MenuCanvas.marginY + MenuCanvas.screenHeight / 8 - row * rowStep + rowsHeight - MenuCanvas.whiteText.lineHeight / 2 - 1, 0, MenuCanvas.whiteText, this.font);
                }
                // The soft key icons of state 60 are reused here.
                drawButtons(graphics, 60);
                break;
            }
            // Banner screen: a fill with colour 0, bannerImage centred, and the back icon.
            case 127: {
                graphics.setColor(0);
                graphics.fillRect(MenuCanvas.marginX, MenuCanvas.marginY, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
                graphics.drawImage(this.bannerImage, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2, 3);
                drawButtons(graphics, this.state);
                break;
            }
        }
        // The popup text is labels[16]; drawPopup reads it from textBuffer.
        if (this.showHint) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.labels[16]);
            this.drawPopup(graphics);
        }
    }
    
    /**
     * Draws textBuffer outlined: outlineFont at the four one-pixel neighbours, then fillFont on
     * top. Callers must fill textBuffer first.
     */
    private void drawTextWithShadow(final Graphics graphics, final int x, final int y, final int anchor, final BitmapFont fillFont, final BitmapFont outlineFont) {
        outlineFont.drawString(graphics, this.textBuffer, x - 1, y, anchor);
        outlineFont.drawString(graphics, this.textBuffer, x + 1, y, anchor);
        outlineFont.drawString(graphics, this.textBuffer, x, y + 1, anchor);
        outlineFont.drawString(graphics, this.textBuffer, x, y - 1, anchor);
        fillFont.drawString(graphics, this.textBuffer, x, y, anchor);
    }
    
    /**
     * Sizes and draws a boxed message from textBuffer. The first wrapText pass runs so that
     * font.wrappedLines gives the line count. The box is then drawn around the centre, 5 pixels
     * higher per line, and the text is wrapped again on top of it. The text width is screenWidth
     * minus a sixth, less 3.
     */
    private void drawPopup(final Graphics graphics) {
        int lines = 0;
        this.font.resetLineCount();
        this.font.wrapText(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 - this.rowOffsets[0], MenuCanvas.screenWidth - MenuCanvas.screenWidth / 6 - 3, lines, false, true);
        lines = this.font.wrappedLines;
        this.font.resetLineCount();
        graphics.setColor(24, 32, 64);
        graphics.drawRect(MenuCanvas.marginX + MenuCanvas.screenWidth / 12, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 - this.rowOffsets[0] - 5 * lines, MenuCanvas.screenWidth - MenuCanvas.screenWidth / 6, this.font.lineHeight * lines + 10);
        graphics.drawRect(MenuCanvas.marginX + MenuCanvas.screenWidth / 12, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 - this.rowOffsets[0] - 5 * lines, MenuCanvas.screenWidth - MenuCanvas.screenWidth / 6 - 1, this.font.lineHeight * lines + 9);
        graphics.setColor(16777215);
        graphics.fillRect(MenuCanvas.marginX + MenuCanvas.screenWidth / 12 + 1, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 - this.rowOffsets[0] - 5 * lines + 1, MenuCanvas.screenWidth - MenuCanvas.screenWidth / 6 - 2, this.font.lineHeight * lines + 8);
        this.font.wrapText(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight / 2 - this.rowOffsets[0] - (lines - 1) * (this.font.lineHeight / 2), MenuCanvas.screenWidth - MenuCanvas.screenWidth / 6 - 3, 0, true, true);
    }
    
    /**
     * Soft key icons: frame 18 at the bottom left and 19 or 21 at the bottom right. The splash
     * shows only 18, the language screen and main menu show 18 and 19, state 34 shows only 18,
     * states 60, 61 and 127 show only 21, and the other listed states show 18 and 21.
     */
    private static void drawButtons(final Graphics graphics, final int menu) {
        if (MenuCanvas.splashActive) {
            MenuCanvas.sprites.drawFrame(graphics, 18, MenuCanvas.marginX + 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(18) - 3);
            return;
        }
        if (menu == 2) {
            MenuCanvas.sprites.drawFrame(graphics, 18, MenuCanvas.marginX + 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(18) - 3);
            MenuCanvas.sprites.drawFrame(graphics, 19, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(19) - 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(19) - 3);
            return;
        }
        if (menu == 32 || menu == 0 || menu == 1 || menu == 3 || menu == 4 || menu == 33 || menu == 34) {
            MenuCanvas.sprites.drawFrame(graphics, 18, MenuCanvas.marginX + 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(18) - 3);
        }
        if (menu == 0) {
            MenuCanvas.sprites.drawFrame(graphics, 19, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(19) - 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(19) - 3);
        }
        else if (menu == 32 || menu == 3 || menu == 60 || menu == 61 || menu == 1 || menu == 4 || menu == 33) {
            MenuCanvas.sprites.drawFrame(graphics, 21, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(21) - 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(21) - 3);
        }
        if (menu == 127) {
            MenuCanvas.sprites.drawFrame(graphics, 21, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(21) - 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(21) - 3);
        }
    }
    
    /**
     * Draws the rows of a menu from menuLayout[menu], with row i at top + i times (line height +
     * lineSpacing). The selected row gets the animated cursor frames on both sides and a whiteText
     * fill; the others use accentFont. Row text comes from labels, starting at column 2, with
     * option values, language names or the operator title mixed in by state.
     */
    private void drawItems(final Graphics graphics, final int menu) {
        try {
            final int top = menuLayout[menu][0];
            final int rowHeight = MenuCanvas.whiteText.lineHeight + this.lineSpacing;
            for (int i = 0; i < menuLayout[menu][1]; ++i) {
                // These branches test this.state rather than menu; drawGame passes the state
                // itself.
                if (this.state == 1) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                    if (i != MenuCanvas.ITEM_THIRD && i != MenuCanvas.ITEM_SECOND) {
                        this.textBuffer.append(this.optionValues[i]);
                    }
                }
                else if (this.state == 2) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.languageNames[i]);
                }
                else if (this.state == 0) {
                    // On the main menu, row 3 shows the operator title when the operator row is
                    // there (URL on row 4). Later rows then read labels one slot earlier, so EXIT
                    // and the rows after it keep their own labels.
                    if (i == 3) {
                        if (MenuCanvas.ITEM_URL_INDEX == 4) {
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(this.menuTitles[MenuCanvas.language]);
                        }
                        else {
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                        }
                    }
                    else if (i > 3) {
                        if (MenuCanvas.ITEM_URL_INDEX == 4) {
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(this.labels[menuLayout[menu][2] + i - 1]);
                        }
                        else {
                            this.textBuffer.setLength(0);
                            this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                        }
                    }
                    else {
                        this.textBuffer.setLength(0);
                        this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                    }
                }
                else {
                    this.textBuffer.setLength(0);
                    // Locked game-start list: i is moved one slot ahead to pick the label and
                    // moved back before the highlight test. The last row, where i becomes 6, shows
                    // ?????? instead of a label.
                    if (!MenuCanvas.unlocked && this.state == 4) {
                        if (++i == 6) {
                            this.textBuffer.append("??????");
                        }
                        else {
                            this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                        }
                        --i;
                    }
                    else {
                        this.textBuffer.append(this.labels[menuLayout[menu][2] + i]);
                    }
                }
                if (this.selection == i) {
                    // The cursor frames sit just outside both ends of the text, which is centred
                    // using whiteText's width.
                    MenuCanvas.sprites.drawFrame(graphics, 0 + this.animSequence[this.animFrame], MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 - 2 - MenuCanvas.sprites.getRegionWidth(0) - MenuCanvas.sprites.getRegionWidth(0 + this.animSequence[this.animFrame]) / 2, MenuCanvas.marginY + top + rowHeight * i);
                    MenuCanvas.sprites.drawFrame(graphics, 0 + this.animSequence[this.animFrame], MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 + MenuCanvas.sprites.getRegionWidth(0) - MenuCanvas.sprites.getRegionWidth(0 + this.animSequence[this.animFrame]) / 2, MenuCanvas.marginY + top + rowHeight * i);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 + 1, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 - 1, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1] + 1, 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1] - 1, 0);
                    MenuCanvas.whiteText.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                }
                else {
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 + 1, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2 - 1, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1] + 1, 0);
                    this.font.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1] - 1, 0);
                    MenuCanvas.accentFont.drawString(graphics, this.textBuffer, MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - MenuCanvas.whiteText.stringWidth(this.textBuffer) / 2, MenuCanvas.marginY + top + rowHeight * i + this.rowOffsets[1], 0);
                }
            }
        }
        catch (Exception ex) {
            MenuCanvas.canvas.flushGraphics();
        }
    }
    
    /**
     * Prompt text: panelTexts[9] for the operator link actions, otherwise slot (state - 40) * 3,
     * so states 40, 41 and 42 use 0, 3 and 6.
     */
    private void drawConfirm(final Graphics graphics) {
        int textIndex = 0;
        if (this.pendingAction == -63 || this.pendingAction == -62) {
            textIndex = 9;
        }
        else {
            textIndex = (this.state - 40) * 3;
        }
        // marginY is lowered only for the text and restored before the buttons are drawn. Both
        // adjustments must stay paired.
        marginY -= panelDrop;
        // The text is wrapped five times, as four outline passes at one-pixel offsets in font and
        // the fill in whiteText. Its top is one line above three quarters of the height, minus
        // panelGap.
        this.font.wrapText(graphics, this.panelTexts[textIndex], MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight * 6 / 8 - this.panelGap + 1 - MenuCanvas.whiteText.lineHeight, MenuCanvas.screenWidth - 15, 0, true, true);
        this.font.wrapText(graphics, this.panelTexts[textIndex], MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight * 6 / 8 - this.panelGap - 1 - MenuCanvas.whiteText.lineHeight, MenuCanvas.screenWidth - 15, 0, true, true);
        this.font.wrapText(graphics, this.panelTexts[textIndex], MenuCanvas.marginX + MenuCanvas.screenWidth / 2 + 1, MenuCanvas.marginY + MenuCanvas.screenHeight * 6 / 8 - this.panelGap - MenuCanvas.whiteText.lineHeight, MenuCanvas.screenWidth - 15, 0, true, true);
        this.font.wrapText(graphics, this.panelTexts[textIndex], MenuCanvas.marginX + MenuCanvas.screenWidth / 2 - 1, MenuCanvas.marginY + MenuCanvas.screenHeight * 6 / 8 - this.panelGap - MenuCanvas.whiteText.lineHeight, MenuCanvas.screenWidth - 15, 0, true, true);
        MenuCanvas.whiteText.wrapText(graphics, this.panelTexts[textIndex], MenuCanvas.marginX + MenuCanvas.screenWidth / 2, MenuCanvas.marginY + MenuCanvas.screenHeight * 6 / 8 - this.panelGap - MenuCanvas.whiteText.lineHeight, MenuCanvas.screenWidth - 15, 0, true, true);
        MenuCanvas.marginY += panelDrop;
        // Both soft key icons, 18 and 19, are drawn after marginY is restored.
        MenuCanvas.sprites.drawFrame(graphics, 18, MenuCanvas.marginX + 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(18) - 3);
        MenuCanvas.sprites.drawFrame(graphics, 19, MenuCanvas.marginX + MenuCanvas.screenWidth - MenuCanvas.sprites.getRegionWidth(19) - 3, MenuCanvas.marginY + MenuCanvas.screenHeight - MenuCanvas.sprites.getRegionHeight(19) - 3);
    }
    
    // Scales layout values designed for a reference resolution down to the current image size.
    private void applyScreenScale() {
        // Each factor is the reference size divided by the image size, rounded to nearest. With a
        // 240-pixel width, 1760 / 240 = 7 remainder 80, which is below 120, so the factor is 7;
        // with a 320 height, 2080 / 320 = 6 remainder 160, which is not below 160, so the factor
        // becomes 7.
        int scaleX = this.referenceWidth / MenuCanvas.screenWidth;
        int scaleY = this.referenceHeight / MenuCanvas.screenHeight;
        if (this.referenceWidth % MenuCanvas.screenWidth >= MenuCanvas.screenWidth / 2) {
            ++scaleX;
        }
        if (this.referenceHeight % MenuCanvas.screenHeight >= MenuCanvas.screenHeight / 2) {
            ++scaleY;
        }
        // Only the top column of menuLayout is scaled; row counts and label indices stay as they
        // are. A top of 1400 with a factor of 10 becomes 140.
        for (int i = 0; i < this.menuLayout.length; ++i) {
            this.menuLayout[i][0] /= scaleY;
        }
        this.z /= scaleX;
        this.itemHeight /= scaleY;
        this.thresholds[0] /= scaleY;
        this.thresholds[1] /= scaleY;
        // Marks the layout as scaled so loadAssets does not divide it a second time.
        this.scaled = true;
    }
    
    /**
     * Stops sound and locks input. The next key press in updateGame unlocks the menu without
     * activating anything.
     */
    public final void pauseGame() {
        MenuCanvas.paused = true;
        music.stopWhen(true);
    }
}
