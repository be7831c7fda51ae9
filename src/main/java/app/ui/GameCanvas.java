/*
 * Base canvas for a splash-style screen. It draws a centered logo above a wrapped message box, and
 * a background thread runs it as a small state machine. Soft keys, screen taps or commands set the
 * state: 3 runs the subclass update, 9 starts the game, 10 exits, and 11 opens the upgrade link
 * and then exits. The run loop handles one state per pass, and a negative state ends the thread.
 * configure sets colors, font style, logo and screen mode, and restarts the optional timeout,
 * which calls the midlet's onTimeout once.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameMidlet game;
    /**
     * Run-loop state: negative stops the thread, 0 and 1 idle, 3 runs update once, 9 starts the
     * game, 10 exits, 11 opens upgradeUrl then exits. Any other value above 1 falls back to 0
     * after one pass.
     */
    protected int state;
    private Image logo;
    /**
     * Last pixel index (screen size minus one), set by sizeChanged; paint adds 1 or 2 to it to
     * cover the whole area.
     */
    private short width;
    private short height;
    private int bgColor;
    private int textColor;
    private String style;
    public String title;
    private String logoPath;
    private String upgradeUrl;
    public String message;
    private Font font;
    /**
     * Milliseconds still to wait before the run loop acts on a state above 1; it is used up in 100
     * ms steps.
     */
    private long sleepBudget;
    /**
     * Delay before onTimeout in ms, measured from startTime. Zero or negative disables it, and it
     * is set to -1 after firing so it fires only once.
     */
    private long timeoutMs;
    private long startTime;
    private long tick;
    /**
     * Code of the alert now shown; 100 marks the exit confirmation handled in onAlertDismissed.
     */
    protected int dialogResult;
    /**
     * When true, soft keys are read in keyPressed and pointerPressed instead of through commands.
     */
    private boolean fullScreen;

    /**
     * Splits on CRLF if the text contains one anywhere, otherwise on LF, so a CRLF text with stray
     * LFs keeps them inside its lines. Null gives null.
     */
    public static String[] splitLines(String str) {
        if (str != null) {
            String[] split = null;
            if (str.indexOf("\r\n") >= 0) {
                split = split(str, "\r\n");
            } else {
                split = split(str, "\n");
            }
            return split;
        }
        return null;
    }

    /**
     * Cuts text at each occurrence of d, left to right. "a,,b" gives a, empty, b; a trailing
     * delimiter adds no empty piece ("a,b," gives a, b). An empty text yields null, not an empty
     * array.
     */
    public static String[] split(String text, String d) {
        if (text != null) {
            Vector splitted = new Vector();
            String[] result = (String[]) null;
            int pos = 0;
            int j;
            int dl = d.length();
            // indexOf from pos returns -1 or a position at or after pos, so the loop ends once no
            // delimiter remains.
            while ((j = text.indexOf(d, pos)) >= pos) {
                splitted.addElement(text.substring(pos, j));
                pos = j + dl;
            }
            if (pos < text.length()) {
                splitted.addElement(text.substring(pos));
            }
            if (splitted.size() > 0) {
                result = new String[splitted.size()];
                for (int i = 0; i < splitted.size(); i++) {
                    result[i] = (String) splitted.elementAt(i);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Starts idle with defaults: no timeout, black background, white text, empty title and
     * message, and the screen mode untouched. The run thread starts here, before any subclass
     * constructor body runs.
     */
    protected GameCanvas(GameMidlet gameMidlet) {
        this.state = 0;
        this.game = gameMidlet;
        configure(-1, 0, 0xffffff, null, "", null, null, -1);
        new Thread(this).start();
    }

    /**
     * A negative color, a null string or fullscreen -1 keeps the current setting, so a later call
     * can change single options. The timeout always restarts from this call. fullscreen 1 turns on
     * full-screen mode, where soft keys arrive in keyPressed; 0 adds an OK command (priority 3)
     * and an EXIT command (priority 2), which commandAction tells apart by priority.
     */
    public final void configure(int timeout, int backgroundColor, int foregroundColor, String fontStyle, String engineTitle, String engineCover, String helpPage, int fullscreen) {
        this.timeoutMs = (long) timeout;
        this.startTime = System.currentTimeMillis();
        if (backgroundColor >= 0) {
            this.bgColor = backgroundColor;
        }
        if (foregroundColor >= 0) {
            this.textColor = foregroundColor;
        }
        if (fontStyle != null) {
            this.style = fontStyle.toLowerCase().trim();
        }
        if (engineTitle != null) {
            this.title = engineTitle;
            // A new title also replaces the message shown.
            this.message = this.title;
        }
        if (engineCover != null) {
            this.logoPath = engineCover;
        }
        if (helpPage != null) {
            this.upgradeUrl = helpPage;
        }
        // The logo is reloaded on every call once a path is known; a failed load leaves the
        // previous image in place.
        if (this.logoPath != null) {
            try {
                // The path is resolved as a class resource of String, so a name without a leading
                // slash would be looked up under the java/lang package.
                this.logo = Image.createImage("".getClass().getResourceAsStream(this.logoPath));
            } catch (Exception e) {
            }
        }
        if (fullscreen > -1) {
            this.fullScreen = fullscreen == 1;
            if (fullscreen == 1) {
                setFullScreenMode(true);
            } else {
                addCommand(new Command("\u786e\u5b9a", 4, 3));
                addCommand(new Command("\u9000\u51fa", 7, 2));
                setCommandListener(this);
            }
        }
        // Recomputes the stored size and font so a new style takes effect at once.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Polls every 100 ms while state is 0 or 1. For a state above 1 it first waits out
     * sleepBudget, then handles that state once. If the handler left the state unchanged, it
     * resets to 0. Exceptions from update or the game are swallowed so the loop keeps going.
     */
    public void run() {
        while (this.state >= 0) {
            // Checked on every pass whatever the state, and disarmed before the call so it cannot
            // repeat.
            if (this.timeoutMs > 0 && System.currentTimeMillis() - this.startTime >= this.timeoutMs) {
                this.timeoutMs = -1;
                this.game.onTimeout();
            }
            if (this.state > 1) {
                // Example: activate sets 2000, giving 20 sleeps of 100 ms (about 2 s) with its
                // message shown before state 9 is handled.
                if (this.sleepBudget <= 0) {
                    repaint();
                    int oldstate = this.state;
                    try {
                        switch (this.state) {
                            case 3:
                                update();
                                break;
                            case 9:
                                // Ends this loop before handing control to the game.
                                this.state = -1;
                                if (this.game != null) {
                                    this.game.startGame();
                                }
                                break;
                            case 10:
                            case 11:
                                if (this.game != null) {
                                    // State 11 first opens upgradeUrl through platformRequest; a
                                    // failure is ignored and the exit goes on.
                                    if (this.state == 11 && this.upgradeUrl != null) {
                                        try {
                                            this.game.midlet.platformRequest(this.upgradeUrl);
                                        } catch (Exception e) {
                                        }
                                    }
                                    Thread.yield();
                                    this.state = -1;
                                    GameMidlet.instance.close();
                                    this.game.midlet.notifyDestroyed();
                                }
                                this.state = -1;
                                break;
                        }
                    } catch (Exception e2) {
                    }
                    // The state is reset only when the handler did not change it, so update can
                    // move on to another state by setting it.
                    if (this.state >= 0) {
                        if (oldstate == this.state) {
                            this.state = 0;
                        }
                        repaint();
                    }
                } else {
                    this.sleepBudget -= 100;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e3) {
                    }
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (Exception e4) {
                }
            }
        }
    }

    /**
     * Acts only in full-screen mode. The left soft key confirms with priority 3, which
     * handleCommand turns into state 3, and the right soft key exits.
     */
    protected void keyPressed(int keyCode) {
        if (this.fullScreen) {
            int mapped = mapKey(keyCode);
            if (mapped == -6) {
                handleCommand(mapped, 3);
            } else if (mapped == -7) {
                handleCommand(mapped, 2);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        // Taps in the bottom 16 pixels act as soft keys: the left half confirms and the right half
        // exits.
        if (this.fullScreen && y > getHeight() - 16) {
            if (x < getWidth() / 2) {
                handleCommand(-6, 3);
            } else {
                handleCommand(-7, 2);
            }
        }
    }

    /** Maps device soft keys to -6 (left) or -7 (right); anything else gives -999999. */
    private int mapKey(int keyCode) {
        // The codes -6/-21 and -7/-22 map directly. Other keys fall back to the device key name: a
        // name containing "soft" with 1 or 2, or one containing the three-character marker string,
        // where one of two further characters picks left (-6) or right (-7).
        if (keyCode > -999999) {
            switch (keyCode) {
                case -22:
                case -7:
                    return -7;
                case -21:
                case -6:
                    return -6;
                default:
                    // Canvas.getKeyName throws IllegalArgumentException for an invalid code, which
                    // is treated here as no soft key.
                    try {
                        String keyName = getKeyName(keyCode);
                        if (keyName != null) {
                            keyName = keyName.toLowerCase();
                            if (keyName.indexOf("soft") >= 0) {
                                if (keyName.indexOf("1") >= 0) {
                                    return -6;
                                } else if (keyName.indexOf("2") >= 0) {
                                    return -7;
                                } else {
                                    return -999999;
                                }
                            } else if (keyName.indexOf("\u9009\u62e9\u952e") < 0) {
                                return -999999;
                            } else {
                                if (keyName.indexOf("\u5de6") >= 0) {
                                    return -6;
                                } else if (keyName.indexOf("\u53f3") >= 0) {
                                    return -7;
                                } else {
                                    return -999999;
                                }
                            }
                        } else {
                            return -999999;
                        }
                    } catch (Exception e) {
                        return -999999;
                    }
            }
        }
        return -999999;
    }

    /**
     * For -7, an existing upgrade link brings up a confirmation alert with code 100; without one,
     * state becomes 10 and the app exits. -6 acts only while idle (state 0): it shows the
     * processing message and sets the state to priority, e.g. 3, so the run loop calls update
     * once. Presses while busy are ignored.
     */
    private void handleCommand(int action, int priority) {
        switch (action) {
            case -7:
                if (this.upgradeUrl != null) {
                    showAlert("\u63d0\u793a", "\u662f\u5426\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39\u7cbe\u5f69\u6e38\u620f\uff1f", true, new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, 100);
                    return;
                } else {
                    this.state = 10;
                    return;
                }
            case -6:
                if (this.state == 0) {
                    this.message = "\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e";
                    this.state = priority;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void commandAction(Command c, Displayable s) {
        // Only commands on this canvas count: priority 2 exits, any priority above 2 confirms,
        // lower priorities are ignored.
        if (c != null && s.equals(this)) {
            if (c.getPriority() == 2) {
                handleCommand(-7, c.getPriority());
            } else if (c.getPriority() > 2) {
                handleCommand(-6, c.getPriority());
            }
        }
    }

    /**
     * Clears the screen. If there is a message, it sizes a box at the bottom to the wrapped text:
     * textWidth is 7/8 of the width and offsetY = height - text height - 8. Example: width 239,
     * height 319, 20 px font, two lines give textWidth 239-29=210 and offsetY 319-40-8=271. The
     * logo is centered horizontally and vertically in the area above the box, or pinned to the top
     * when taller than that area.
     */
    protected void paint(Graphics g) {
        synchronized (g) {
            g.setFont(this.font);
            g.setClip(0, 0, this.width + 1, this.height + 1);
            g.setColor(this.bgColor);
            g.fillRect(0, 0, this.width + 2, this.height + 2);
            int offsetY = 0;
            int textWidth = -1;
            if (this.message != null && !"".equals(this.message)) {
                textWidth = this.width - (this.width / 8);
                offsetY = this.height - measureLines(splitLines(wrapText(this.message, textWidth, g, true)), g)[1] - 8;
            }
            if (this.logo != null) {
                int baseX = (this.width - this.logo.getWidth()) / 2;
                int baseY = offsetY < this.logo.getHeight() ? 0 : (offsetY - this.logo.getHeight()) / 2;
                g.drawImage(this.logo, baseX, baseY, Graphics.LEFT | Graphics.TOP);
            }
            // message box at the bottom of the screen
            if (textWidth >= 0) {
                // The box background paints over any part of the logo that reaches into it.
                g.setColor(this.bgColor);
                g.fillRect(0, offsetY, this.width + 1, (this.height - offsetY) + 1);
                g.setColor(this.textColor);
                int textX = (this.width - textWidth) / 2;
                int textY = offsetY + 4;
                String text = this.message;
                if (text != null && !"".equals(text)) {
                    String[] lines = splitLines(wrapText(text, textWidth, g, true));
                    int[] box = measureLines(lines, g);
                    box[1] = box[1] - 4;
                    // All lines start at the same x, chosen so the widest line sits centered
                    // within textWidth; the first line starts 4 px below the box top.
                    int lineX = ((textWidth - box[0]) / 2) + textX;
                    int fontHeight = g.getFont().getHeight();
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], lineX, textY + (fontHeight * i), Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    /**
     * Stores the size as the last pixel index and rebuilds the system font from style. Bold beats
     * italic, which beats underlined; medium beats large; the default is small (MIDP: bold 1,
     * italic 2, underlined 4, small 8, medium 0, large 16). Example: "large italic" gives an
     * italic large font.
     */
    protected void sizeChanged(int w, int h) {
        this.width = (short) (w - 1);
        this.height = (short) (h - 1);
        int fontStyle = 0;
        int fontSize = 8;
        if (this.style != null) {
            if (this.style.indexOf("bold") >= 0) {
                fontStyle = 1;
            } else if (this.style.indexOf("italic") >= 0) {
                fontStyle = 2;
            } else if (this.style.indexOf("underlined") >= 0) {
                fontStyle = 4;
            }
            if (this.style.indexOf("medium") >= 0) {
                fontSize = 0;
            } else if (this.style.indexOf("large") >= 0) {
                fontSize = 16;
            }
        }
        this.font = Font.getFont(0, fontStyle, fontSize);
        repaint();
    }

    /** Breaks lines wider than maxWidth; without wrap the overflowing characters are dropped. */
    private static String wrapText(String text, int maxWidth, Graphics g, boolean wrap) {
        // Measures character by character against the running line width. With wrap, the first
        // character past maxWidth starts a new line and the count restarts at its width: with 8 px
        // characters and maxWidth 20, "abcd" becomes "ab\ncd". Without wrap the count keeps
        // growing, so the rest of that line is dropped. Existing breaks are kept as LF, including
        // those from CRLF input.
        if (text != null && !"".equals(text)) {
            Font textFont = g.getFont();
            StringBuffer result = new StringBuffer();
            String[] lines = splitLines(text);
            for (int i = 0; i < lines.length; i++) {
                int lineWidth = 0;
                for (int j = 0; j < lines[i].length(); j++) {
                    char c = lines[i].charAt(j);
                    int charWidth = textFont.charWidth(c);
                    lineWidth += charWidth;
                    // A character wider than maxWidth on its own still gets a break before it,
                    // even at the start of a line, which yields an empty line.
                    if (lineWidth > maxWidth) {
                        if (wrap) {
                            lineWidth = charWidth;
                            result.append('\n');
                            result.append(c);
                        }
                    } else {
                        result.append(c);
                    }
                }
                if (i + 1 < lines.length) {
                    result.append('\n');
                }
            }
            return result.toString();
        }
        return text;
    }

    /**
     * Returns {widest line in pixels, line count times font height}; null gives {0, 0}.
     */
    private int[] measureLines(String[] lines, Graphics g) {
        int[] size = new int[2];
        if (lines != null) {
            int lineHeight = g.getFont().getHeight();
            for (int i = 0; i < lines.length; i++) {
                String text = lines[i];
                int lineWidth = 0;
                Font textFont = g.getFont();
                for (int j = 0; j < text.length(); j++) {
                    lineWidth += textFont.charWidth(text.charAt(j));
                }
                if (lineWidth > size[0]) {
                    size[0] = lineWidth;
                }
                size[1] = size[1] + lineHeight;
            }
        }
        return size;
    }

    /**
     * The run loop checks state only at the top of a pass, so it ends after the current pass.
     */
    public final void stop() {
        this.state = -1;
    }

    protected abstract void update();

    public abstract void handleAction(String str, int i);

    /**
     * Shows the success message for about 2 s (sleepBudget 2000). Then the run loop handles state
     * 9: it stops itself and calls startGame.
     */
    protected final void activate() {
        this.state = 9;
        this.message = "\u6fc0\u6d3b\u6210\u529f\uff0c\u8fdb\u5165\u6e38\u620f\u2026\u2026";
        this.sleepBudget = 2000;
    }

    /**
     * Animates the processing message once per three calls, only while in state 3 and on screen;
     * other calls just advance the counter. The step (tick/3)%6 gives step+1 dots, padded with
     * spaces to six characters. Example: tick 9 gives step 3, four dots and two spaces.
     */
    protected final void tick() {
        this.tick++;
        if (this.state == 3 && isShown() && this.tick % 3 == 0) {
            this.message = "\u5904\u7406\u4e2d";
            long step = (this.tick / 3) % 6;
            for (int i = 0; i < 6; i++) {
                if (((long) i) <= step) {
                    this.message = new StringBuffer(String.valueOf(this.message)).append(".").toString();
                } else {
                    this.message = new StringBuffer(String.valueOf(this.message)).append(" ").toString();
                }
            }
            repaint();
        }
    }

    /**
     * Shows a modal alert (timeout -2 is Alert.FOREVER) with one button, or two when cancelButton
     * is set, so buttonTexts needs that many entries. The first button is an OK command with
     * priority 1, the second a CANCEL command with priority 2. result is kept in dialogResult for
     * onAlertDismissed.
     */
    public final void showAlert(String alertTitle, String msg, boolean cancelButton, String[] buttonTexts, int result) {
        this.dialogResult = result;
        Alert alert = new Alert(alertTitle, msg, null, cancelButton ? AlertType.CONFIRMATION : AlertType.INFO);
        alert.setTimeout(-2);
        for (int i = 0; i < (cancelButton ? 2 : 1); i++) {
            alert.addCommand(new Command(buttonTexts[i], i == 0 ? 4 : 3, i + 1));
        }
        alert.setCommandListener(new AlertListener(this));
        this.game.display(alert);
    }

    /**
     * Brings this canvas back and handles only code 100, the exit confirmation: selectedIndex 1
     * leads to state 11 (open upgradeUrl, then exit), any other index to plain exit. The code is
     * then cleared so a later dismissal does not act on it again.
     */
    protected void onAlertDismissed(Alert alert, int selectedIndex) {
        Display.getDisplay(this.game.midlet).setCurrent(this);
        alert.setTimeout(1);
        if (this.dialogResult == 100) {
            this.state = selectedIndex == 1 ? 11 : 10;
        }
        this.dialogResult = 0;
    }

    /**
     * Record ids are shifted by 2 (id 0 is record 2), the same shift loadText uses. Null or empty
     * data is not written.
     */
    public final void saveText(int id, String data) {
        if (data != null && !"".equals(data)) {
            this.game.saveRecord(id + 2, data);
        }
    }

    public final String loadText(int id) {
        return this.game.loadRecord(id + 2);
    }
}
