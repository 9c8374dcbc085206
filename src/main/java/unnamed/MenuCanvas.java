/*
 * Full-screen game menu. It draws a title bar, a welcome line built from the saved profile, an
 * optional logo and the list of commands. Up and down keys move the highlight or scroll the list,
 * and fire passes the highlighted command to the host. The rows are rendered once into an
 * off-screen image, cached per canvas width like the title bar. paint copies that image and then
 * redraws only the highlighted row over it. scrollOffset shifts everything below the title bar and
 * is kept at zero or below.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
{
    private final MenuCommand[] items;
    private final Image logo;
    private final Font titleFont;
    /**
     * Used for the welcome line; its height also enters the row position computed in isRowVisible.
     */
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private final int lineHeight;
    private final int topPad;
    private final int itemTextColor;
    private final int selectedTextColor;
    private final int selectedBackground;
    private final int selectedBorder;
    private int selected;
    /**
     * Vertical shift in pixels applied to the content below the title bar; it changes in steps of
     * rowHeight and moveUp clamps it at 0.
     */
    private int scrollOffset;
    private Image icon;
    /**
     * Icons are square frames of this size placed side by side in one strip image; it stays 0 when
     * the strip fails to load.
     */
    private int iconSize;
    private Image titleBar;
    private Image itemsImage;
    private final int rowHeight;
    private final AppHost host;
    /**
     * Returns null on any failure, so a missing resource just leaves the logo or icon unset.
     */
    private static Image loadImage(String path)
    {
        try { return Image.createImage(path); }
        catch (Exception ex) { return null; }
    }
    
    public MenuCanvas(AppHost host, MenuCommand[] commands)
    {
        setTitle("Game Menu");
        setFullScreenMode(true);
        this.host = host;
        items = commands;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lineHeight = titleFont.getHeight();
        topPad = 0;
        itemTextColor = 0x499BD5;
        selectedTextColor = 0x499BD5;
        selectedBackground = 0x0E283A;
        selectedBorder = 0x323232;
        logo = loadImage("/hovr/hovr.png");
        icon = loadImage("/hovr/icon.png");
        if (icon != null) { iconSize = icon.getHeight(); }
        // A row is as tall as the taller of the text line and the icon, plus 2 px above and below:
        // a 20 px font with 16 px icons gives 24.
        rowHeight = (lineHeight > iconSize ? lineHeight : iconSize) + 2 + 2;
    }
    
    /**
     * The clip is saved and restored because callers go on drawing through the same Graphics;
     * shifting the strip left by idx*iconSize shows frame idx.
     */
    private void drawIcon(Graphics g, int idx, int x, int y)
    {
        if (icon != null)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(icon, x - (idx * iconSize), y, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
    
    /**
     * Rows are drawn with black fill and border; the image is rebuilt only on first use or when
     * the canvas width no longer matches it.
     */
    private Image buildItemsImage()
    {
        int w = getWidth();
        if (itemsImage == null || itemsImage.getWidth() != w)
        {
            int imgH = items.length * rowHeight;
            itemsImage = Image.createImage(w, imgH);
            Graphics ig = itemsImage.getGraphics();
            ig.setFont(titleFont);
            for (int i = 0; i < items.length; i++)
            {
                drawItem(items[i], ig, w, i, 0, 0x000000, 0x000000, itemTextColor);
            }
        }
        return itemsImage;
    }
    
    private void drawItem(MenuCommand item, Graphics g, int w, int idx, int yOff, int bgColor, int borderColor, int textColor)
    {
        // With yOff 0 this draws into the cached image; paint passes the list's screen top, so the
        // highlighted row overlays exactly the row it replaces.
        int y = yOff + rowHeight * idx;
        g.setColor(bgColor);
        g.fillRect(0, y, w, rowHeight);
        g.setColor(borderColor);
        g.drawRect(0, y, w, rowHeight);
        String tag = item.getAction();
        // The action tag picks a frame in the icon strip; unknown tags use frame 3, and frame 0 is
        // the title bar's icon.
        int iconIdx = 3;
        if ("cmd:start".equals(tag))
        {
            iconIdx = 1;
        }
        else if ("cmd:login".equals(tag))
        {
            iconIdx = 2;
        }
        else if ("cmd:exit".equals(tag))
        {
            iconIdx = 6;
        }
        else if ("cmd:help".equals(tag))
        {
            iconIdx = 4;
        }
        else if ("cmd:community".equals(tag))
        {
            iconIdx = 5;
        }
        int iconX = 5;
        int iconY = y + (rowHeight - iconSize) / 2;
        drawIcon(g, iconIdx, iconX, iconY);
        g.setColor(textColor);
        int textX = 10 + iconSize;
        g.drawString(item.getLabel(), textX, y + (rowHeight - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
    
    private Image buildTitleBar()
    {
        // With no title there is no bar, and paint starts the content at topPad.
        if (this.getTitle() == null) return null;
        int imgW = this.getWidth();
        if (titleBar == null || titleBar.getWidth() != imgW)
        {
            // Height is the taller of icon and title font, with 3 px padding above and below.
            int h = 3 + (iconSize > titleFont.getHeight() ? iconSize : titleFont.getHeight()) + 3;
            titleBar = Image.createImage(imgW, h);
            Graphics tg = titleBar.getGraphics();
            tg.setColor(0x282828);
            tg.fillRect(0, 0, imgW, h);
            tg.setColor(0x3B3B3B);
            tg.drawLine(0, h - 1, imgW, h - 1);
            drawIcon(tg, 0, 4, 3);
            tg.setFont(titleFont);
            tg.setColor(0xFF9905);
            tg.drawString(this.getTitle(), 8 + iconSize, (h - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        return titleBar;
    }
    
    protected final void paint(Graphics g)
    {
        int width = getWidth();
        int height = this.getHeight();
        int y = topPad;
        Image tb = null;
        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if ((tb = buildTitleBar()) != null)
        {
            g.drawImage(tb, 0, 0, Graphics.LEFT | Graphics.TOP);
            y += tb.getHeight();
            // The clip keeps the scrolled content from drawing over the title bar.
            g.setClip(0, tb.getHeight(), width, this.getHeight() - tb.getHeight());
        }
        // The translation comes after the bar is drawn, so only the content below it scrolls.
        g.translate(0, scrollOffset);
        String[] profile = SaveData.getProfile();
        // A name is shown only when the profile has exactly three entries; the first entry is the
        // name.
        String playerName = (profile != null && profile.length == 3) ? profile[0] : null;
        g.setColor(itemTextColor);
        g.setFont(smallFont);
        String welcomeMsg = "Unregistered";
        if (playerName != null)
        {
            welcomeMsg = "Welcome " + playerName;
        }
        // Right-aligned with a 5 px margin.
        g.drawString(welcomeMsg, width - smallFont.stringWidth(welcomeMsg) - 5, y, Graphics.LEFT | Graphics.TOP);
        y += smallFont.getHeight();
        if (logo != null)
        {
            int lx = (width - logo.getWidth()) / 2;
            g.drawImage(logo, lx, y, Graphics.LEFT | Graphics.TOP);
            y += logo.getHeight();
        }
        Image ii;
        if ((ii = buildItemsImage()) != null)
        {
            g.drawImage(ii, 0, y, Graphics.LEFT | Graphics.TOP);
            g.setFont(titleFont);
            drawItem(items[selected], g, width, selected, y, selectedBackground, selectedBorder, selectedTextColor);
        }
    }
    
    protected final void keyPressed(int keyCode)
    {
        // Game actions are checked first; only keys that map to none of them fall back to the
        // number keys 2, 8 and 5.
        switch (this.getGameAction(keyCode))
        {
            case UP:
            case LEFT:
                moveUp();
                return;
            case RIGHT:
            case DOWN:
                moveDown();
                return;
            case FIRE:
                activate();
                return;
            default:
                switch (keyCode)
                {
                    case Canvas.KEY_NUM2:
                        moveUp();
                        return;

                    case Canvas.KEY_NUM8:
                        moveDown();
                        return;

                    case Canvas.KEY_NUM5:
                        activate();
                        return;
                }
        }
    }
    
    private final void activate()
    {
        MenuCommand cmd = items[selected];
        if (items != null)
        {
            host.runCommand(cmd);
        }
    }
    
    private final void moveDown()
    {
        // If the next row is within the visible band the highlight moves onto it; otherwise the
        // list scrolls up by one row and the highlight stays, so repeated presses bring the row
        // into view.
        if (selected + 1 < items.length)
        {
            if (isRowVisible(selected + 1))
            {
                selected++;
            }
            else
            {
                scrollOffset -= rowHeight;
            }
            this.repaint();
        }
    }
    
    private final void moveUp()
    {
        // Mirrors moveDown, but scrolling back is clamped at 0. At the first row it still scrolls
        // towards 0 so the logo can come back into view, and it repaints in every case.
        if (selected - 1 >= 0)
        {
            if (isRowVisible(selected - 1))
            {
                selected--;
            }
            else if ((scrollOffset += rowHeight) > 0)
            {
                scrollOffset = 0;
            }
        }
        else
        {
            scrollOffset += rowHeight;
            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }
        }
        this.repaint();
    }
    
    /**
     * Recomputes the row's screen top the way paint lays it out: scroll offset, title bar, welcome
     * line, logo and rows above. The row counts as visible only if it sits at least one row below
     * that top and leaves room for two more rows below. Example: screen height 320, rowHeight 24,
     * rowTop 280 gives 280+48 = 328, which is over 320, so it is not visible.
     */
    private boolean isRowVisible(int idx)
    {
        int yOff = scrollOffset + smallFont.getHeight();
        Image tb;
        if ((tb = buildTitleBar()) != null) { yOff += tb.getHeight(); }
        if (logo != null) yOff += logo.getHeight();
        int rowTop = yOff + idx * rowHeight;
        if (rowTop < rowHeight) return false;
        if (rowTop + rowHeight * 2 > this.getHeight()) return false;
        return true;
    }
    
    protected final void showNotify()
    {
        // Full-screen mode is set again each time the canvas is shown.
        this.setFullScreenMode(true);
    }
}
