/*
 * Holds up to 60 laid-out text lines and draws one page of them at a time inside a box. setBounds
 * fixes the font and the box and empties it. setText fills placeholders, splits on newlines and
 * word-wraps to the inner width, appending to any lines already present. paint then draws the page
 * that starts at scrollOffset, which scrollUp and scrollDown move one page at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox
{
	private final int maxLines = 60;

    private int linesPerPage;
    private int lineCount;
    private int textWidth;
    private int textHeight;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Parallel arrays: lineColors[i] is the colour index for lines[i].
     */
    private String lines[];
    private int lineColors[];
    private int scrollOffset;
    private boolean laidOut = false;
    private Font font;

    public TextBox()
    {
        lineColors = new int[maxLines];
        lines = new String[maxLines];
    }

    public void setBounds(Font font, int originX, int originY, int width, int height)
    {
        // paint draws nothing after this until setText marks the box laid out again.
        laidOut = false;
        this.font = font;
        boxWidth = width;
        // A 4-pixel margin is taken from each dimension, which paint splits as 2 pixels per side;
        // boxHeight ends up equal to height.
        textWidth = width - 4;
        textHeight = height - 4;
        boxHeight = textHeight + 4;
        boxX = originX;
        boxY = originY;
        // Counts whole lines only: height 60 with a 12-pixel font gives 56 / 12 = 4 lines per
        // page.
        linesPerPage = (textHeight) / this.font.getHeight();
        lineCount = 0;
        scrollOffset = 0;
        for (int i = 0; i < maxLines; i++)
            lines[i] = null;

    }

    public void clear()
    {
        lineCount = 0;
        scrollOffset = 0;
        for (int i = 0; i < maxLines; i++)
            lines[i] = null;

    }

    private static String replaceFirst(String original, String find, String replace)
    {
        // Only the first match is replaced, so each placeholder fills one spot.
        int index = original.indexOf(find);
        if (index >= 0)
            return original.substring(0, index) + replace + original.substring(index + find.length());
        else
            return original;
    }

    public void setText(String text, String data[], int color)
    {
        // One value fills %U; several values fill %0U, %1U and so on by index, e.g. {"3","A"} puts
        // 3 at %0U and A at %1U.
        if (data != null)
        {
            if (data.length == 1)
                text = replaceFirst(text, "%U", data[0]);
            else
                for (int i = 0; i < data.length; i++)
                {
                    String placeholder = "%" + i + "U";
                    text = replaceFirst(text, placeholder, data[i]);
                }

        }
        String lb = "\n";
        int l;
        // Each newline-separated paragraph is wrapped on its own; an empty paragraph adds no line,
        // and a trailing newline adds nothing.
        for (int p = 0; p < text.length(); p = l + lb.length())
        {
            l = text.indexOf(lb, p);
            if (l < 0)
                l = text.length();
            String line = text.substring(p, l);
            int startIndex = 0;
            int endIndex = 0;
            // startIndex is the start of the line being built, endIndex is where the next space
            // search begins, and lastGoodBreak is the last space up to which the text still fit.
            int lastGoodBreak = -1;
            while (startIndex < line.length())
            {
                int nextBreak = line.indexOf(' ', endIndex);
                // A space right at the start of a new line is skipped, which drops the space that
                // a wrap broke on.
                if (nextBreak == endIndex && endIndex == startIndex)
                {
                    startIndex++;
                    endIndex++;
                    nextBreak = line.indexOf(' ', endIndex);
                }
                if (nextBreak < 0)
                    nextBreak = line.length();
                // When the text up to the next space is too wide, the line breaks at the last
                // space that fit; if there is none, a single word is too wide and is cut at the
                // widest prefix that fits.
                if (font.stringWidth(line.substring(startIndex, nextBreak)) > textWidth)
                    if (lastGoodBreak >= startIndex)
                    {
                        addLine(line.substring(startIndex, lastGoodBreak), color);
                        startIndex = lastGoodBreak;
                        endIndex = lastGoodBreak;
                    } else
                    {
                        int index = nextBreak - 1;
                        for (; font.stringWidth(line.substring(startIndex, index)) > textWidth; index--);
                        addLine(line.substring(startIndex, index), color);
                        startIndex = index;
                        endIndex = index;
                    }
                else if (nextBreak == line.length())
                {
                    lastGoodBreak = -1;
                    addLine(line.substring(startIndex, nextBreak), color);
                    startIndex = nextBreak;
                    endIndex = nextBreak;
                } else
                {
                    // Still fits, so this space is remembered and the candidate extends to the
                    // next word.
                    lastGoodBreak = nextBreak;
                    endIndex = nextBreak + 1;
                }
            }
        }
        // Lines are appended rather than replaced, so callers clear first, and repeated calls
        // build one panel from several texts.
        for (int i = lineCount; i < maxLines; i++)
            lines[i] = null;
        laidOut = true;
    }

    /**
     * Lines past the 60th are dropped.
     */
    public void addLine(String text, int section)
    {
        if (lineCount >= maxLines)
            return;
        // section is stored as the line's colour index, which paint reads.
        lineColors[lineCount] = section;
        lines[lineCount++] = text;
    }

    public void scrollUp()
    {
        // Offsets move in whole pages from 0, so they stay on page boundaries.
        if (!isAtTop())
            scrollOffset -= linesPerPage;
    }

    public void scrollDown()
    {
        if (!isAtBottom())
            scrollOffset += linesPerPage;
    }

    public boolean isAtBottom()
    {
        // True when the current page reaches the last line, e.g. 10 lines with 4 per page at
        // offset 8.
        return scrollOffset + linesPerPage >= lineCount;
    }

    public boolean isAtTop()
    {
        return scrollOffset <= 0;
    }

    public void resetScroll()
    {
        scrollOffset = 0;
    }

    public void paint(Graphics g, boolean centered)
    {
        if (!laidOut)
            return;
        // Subtraction binds tighter than >>, so this halves the margin and centres the text area 2
        // pixels inside the box.
        int yOffset = boxY + (boxHeight - textHeight >> 1);
        int xOffset = boxX + (boxWidth - textWidth >> 1);
        int ce = scrollOffset + linesPerPage;
        if (ce > lineCount)
            ce = lineCount;
        g.setFont(font);
        for (int l = scrollOffset; l < ce; l++)
        {
            // Index 0 is a pale yellow, 1 black and 2 yellow; any other value keeps the previous
            // colour.
            switch (lineColors[l])
            {
            case 0:
                g.setColor(251, 250, 170);
                break;

            case 1:
                g.setColor(0, 0, 0);
                break;

            case 2:
                g.setColor(255, 255, 0);
                break;
            }
            // The clip is reset to the full 132x176 screen for every line, so text is not limited
            // to the box.
            g.setClip(0, 0, 132, 176);
            if (centered)
            {
                int lineWidth = font.stringWidth(lines[l]);
                // Anchor 20 is TOP|LEFT; centring shifts each line right by half its spare width.
                g.drawString(lines[l], xOffset + (textWidth - lineWidth >> 1), yOffset, 20);
            } else
            {
                g.drawString(lines[l], xOffset, yOffset, 20);
            }
            yOffset += font.getHeight();
        }

    }
}
