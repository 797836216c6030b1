package unnamed;

import portinglib.Framework;

/**
 * Menu panel (key 1): a titled panel holding the entries of one menu group. Select (2) acts on
 * the chosen entry, Back (5) returns to the parent group or closes the pause menu. Entries that
 * open a group, start the game or show help go through the loading screen: the command waits in
 * lastCommand until Actor.update runs it. Codes the menu does not handle are passed on to the
 * world.
 */
public final class GameScreen extends TitledPanel {
    /** Command waiting for the loading screen. */
    public static int lastCommand;

    /** Page of the help dialog. */
    public static int helpPage;

    /** Hides entries 51 and 30 of group 50 while set; nothing in this version sets it. */
    public static int pendingCommand;

    private static Dialog help;

    public int menuId;

    public SettingsMenu list;

    /**
     * Opens group menuId in place of every open menu panel, since callers never close the
     * previous one.
     */
    public GameScreen(int menuId) {
        super((byte) 1, null);
        GameCanvas.screen.releaseByType(1);
        removeWhenIdle = false;
        this.menuId = menuId;
        list = new SettingsMenu(menuId);
        setTitle(list.getTitle());
        addItem(list);
        // The main menu leaves room for the logo above it.
        int top = GameCanvas.panelTop + (menuId == 120 ? Graphics.imageHeight(412) : 0);
        int height = GameCanvas.panelTop + GameCanvas.panelHeight - top;
        layoutItems(height);
        setBounds(0, top, 130, height);
        activate();
    }

    public void draw(Graphics g) {
        if (menuId == 120 && isActive()) {
            g.drawImage(412, 65, GameCanvas.panelTop, 17);
        }
        super.draw(g);
    }

    /** Pages of the help text, one paragraph each; left and right turn them. */
    public static void showHelpPage(int page) {
        String[] pages = Util.wrapText(StringTable.get(28));
        helpPage = (page + pages.length) % pages.length;
        help = Dialog.show(StringTable.get(27), pages[helpPage], 0, 1, null);
        help.showArrows = pages.length > 1;
    }

    public boolean claimSoftKeys() {
        if (!isActive()) {
            return false;
        }
        setSoftKeys(1 << 2 | (menuId != 120 ? 1 << 5 : 0));
        return true;
    }

    public boolean handleCommand(int code) {
        // Answers to dialogs are taken whether or not this menu is showing.
        if (code == 1027 || code == 1028) {
            GameCanvas.musicOn = code == 1027;
            GameCanvas.applyOptions();
            ((SplashScreen) GameCanvas.screen.findByKey(5)).start();
            return true;
        }
        if (code == 1539) {
            lastCommand = 1539;
            GameCanvas.showingWait = true;
            return true;
        }
        if ((code == 110 || code == 111) && help != null && help.isActive()) {
            help.deactivate(true);
            showHelpPage(helpPage + (code == 110 ? 1 : -1));
            return true;
        }
        if (!isActive()) {
            return false;
        }
        if (code == 5) {
            if (list.groupId >= 0) {
                new GameScreen(list.groupId).list.selectItemByCode(menuId);
            } else {
                deactivate(true);
            }
            return true;
        }
        if (code != 2) {
            return false;
        }
        int selected = list.getSelectedCode();
        if (selected < 0 || selected == 30 || selected == 32) {
            lastCommand = selected;
            GameCanvas.showingWait = true;
            if (selected == 30) {
                deactivate(true);
            }
        } else if (selected == 6) {
            Framework.exit();
        } else if (selected == 7) {
            Dialog.show(StringTable.get(7), StringTable.get(87), 1536);
        } else if (selected == 31) {
            Dialog.show(StringTable.get(29), StringTable.get(30));
        } else if (selected == 35) {
            GameWorld.resetState();
            new GameScreen(120).list.selectItemByCode(17);
        } else if (selected != 33) {
            deactivate(true);
            GameCanvas.pick(selected);
        }
        return true;
    }
}
