/*
 * MIDlet entry point that builds the splash and game screens on first start and sends every screen
 * change through showScreen. The constructor stores itself in a static slot so other classes can
 * reach it through getInstance. It also reads two trimmed application properties into
 * consoleSetting and channel. showScreen records the shown screen in currentScreen, which startApp
 * shows again when the system resumes the app after a pause. showMessage builds a text form whose
 * back command returns to the screen passed in, and showHelp and showCredits use it with fixed
 * text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    /**
     * Set by the constructor, and read by getInstance and exitApp, so both need the MIDlet to have
     * been constructed first.
     */
    private static Main instance;

    /**
     * Lets startApp tell the first start from a resume after pauseApp, so the screens are created
     * only once.
     */
    public boolean firstRun = true;
    /**
     * Holds the last screen passed to showScreen or set by startApp, and startApp shows it again
     * on every call.
     */
    public Displayable currentScreen = null;

    public GameCanvas gameScreen;

    public String consoleSetting = "DEFAULT";
    public String channel = "0";

    public Main() {
        instance = this;
        String value;
        // getAppProperty gives null when the property is absent, and then the default set above
        // stays.
        if ((value = this.getAppProperty("Console")) != null) {
            this.consoleSetting = value.trim();
        }
        if ((value = this.getAppProperty("Channel")) != null) {
            this.channel = value.trim();
        }
    }

    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    public void pauseApp() {
        // Before acknowledging the pause, this records on the game canvas whether it was in active
        // play. Nothing is recorded if the canvas does not exist yet.
        if (this.gameScreen != null) {
            if (this.gameScreen.isPlaying()) {
                this.gameScreen.pausedInGame = true;
            } else {
                this.gameScreen.pausedInGame = false;
            }
        }
        this.notifyPaused();
    }

    public void startApp() throws MIDletStateChangeException {
        // On a resume firstRun is already false, so the splash is not rebuilt and the screen last
        // passed to showScreen is restored instead.
        if (this.firstRun) {
            this.firstRun = false;
            this.currentScreen = new SplashCanvas();
            // Created here up front, though SplashCanvas.enterGame still builds one if this field
            // is null.
            this.gameScreen = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.currentScreen);
    }

    public static Main getInstance() {
        return instance;
    }

    public void exitApp() {
        instance.notifyDestroyed();
    }

    public void showScreen(final Displayable currentScreen) {
        // Storing the screen first is what lets startApp show it again after a pause.
        this.currentScreen = currentScreen;
        Display.getDisplay(this).setCurrent(this.currentScreen);
    }

    public void showHelp(final Displayable displayable) {
        // The help text is fixed except for one word, which Settings.runByDefault picks at the
        // time of the call.
        this.showMessage("\u5e2e\u52a9", "\u5e94\u7528\u7b80\u4ecb\uff1a\n\u9003\u8131\u5927\u5e08\u8fd0\u7528\u5404\u79cd\u9053\u5177\uff0c\u7a81\u7834\u5c42\u5c42\u673a\u5173\uff0c\u9003\u79bb\u5904\u5904\u8bbe\u9632\u7684\u76d1\u72f1\u3002\u9700\u8981\u79ef\u6781\u5f00\u52a8\u8111\u7b4b\u7684\u9003\u8131\u5192\u9669\u6e38\u620f\u3002\n\u4f7f\u7528\u8bf4\u660e\uff1a\n\u672c\u4e1a\u52a1\u4e3a\u79bb\u7ebf\u5e94\u7528\u3002\n\u64cd\u4f5c\u8bf4\u660e:\n\u6309\u5341\u5b57\u952e\u62162/4/6/8\u952e\u64cd\u4f5c\u4e3b\u89d2\u79fb\u52a8\uff0c\u5411\u4e0a\u952e\u62162\u952e\u4e3a\u8df3\u8dc3\uff0c\u8fde\u7eed\u5feb\u901f\u6309\u4e24\u6b21\u5411\u5de6\u6216\u5411\u53f3\u65b9\u5411\u952e\u53ef\u4ee5\u4f7f\u884c\u8d70\u901f\u5ea6\u53d8" + (Settings.runByDefault ? "\u6162" : "\u5feb") + "\u3002\u786e\u8ba4\u952e\u62165\u952e\u4e3a\u64cd\u4f5c\u5de5\u5177\uff0c\u53ea\u9700\u63a5\u8fd1\u5e76\u9762\u5bf9\uff08\u4f46\u8981\u6ce8\u610f\u5982\u706b\u5806\u7b49\u4e0d\u80fd\u5b8c\u5168\u8d34\u8fd1\uff09\u7279\u6b8a\u7269\u4f53\u5373\u53ef\u53d6\u5f97\u6216\u4f7f\u7528\u3002\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u53ef\u4ee5\u4ece\u6682\u505c\u83dc\u5355\u4e2d\u9009\u62e9\u201c\u9000\u56de\u8d77\u70b9\u201d\uff0c\u4f46\u5269\u4f59\u65f6\u95f4\u4f1a\u88ab\u6263\u966410\u79d2\u3002\n\u672c\u4ea7\u54c1\u7531\u793a\u4f8b\u79d1\u6280\u63d0\u4f9b\u3002\n\u7535\u5b50\u90ae\u7bb1\uff1a\nservice@publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234", displayable);
    }

    public void showCredits(final Displayable displayable) {
        this.showMessage("\u5236\u4f5c\u7fa4", "\u7b56\u5212\uff1a\n\u5f20\u4e09\n\u7a0b\u5e8f\uff1a\n\u5f20\u4e09\n\u7f8e\u5de5\uff1a\n\u8d75\u516d\n\u97f3\u4e50\uff1a\n\u5b59\u4e03\n\u6d4b\u8bd5\uff1a\n\u5468\u516b\n\n\u611f\u8c22\u60a8\u4e0b\u8f7d\u6b64\u6e38\u620f\u3002\u73b0\u5728\u5df2\u7ecf\u5f00\u542f\u5168\u90e8\u5173\u5361\uff0c\u60a8\u53ef\u4ee5\u81ea\u7531\u9009\u62e9\u4e86\u3002", displayable);
    }

    public void showMessage(final String title, final String text, final Displayable displayable) {
        final Form form = new Form(title);
        form.append(text);
        // This is the form's only command.
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(final Command command, final Displayable source) {
                // A command that arrives when the form is no longer on screen is ignored, so a
                // late event cannot switch screens a second time.
                if (form.isShown()) {
                    System.gc();
                    // return to the screen that opened this message
                    Main.this.showScreen(displayable);
                }
            }
        });
        this.showScreen(form);
    }
}
