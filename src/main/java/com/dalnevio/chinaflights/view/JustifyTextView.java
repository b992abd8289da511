/*
 * Draws a TextView's text with each wrapped line stretched to the full view width by spreading the
 * spare width evenly between characters. onDraw reuses the line breaks of the view's own layout
 * and steps a shared baseline down one line height at a time. It hands every line except the last
 * to drawJustifiedLine, unless that line ends in a newline. Leading indents of two spaces or two
 * ideographic spaces are drawn at natural width and are not stretched.
 */
package com.dalnevio.chinaflights.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {
 
	/**
	 * Both are set in onDraw and read by drawJustifiedLine, so they only hold meaningful values
	 * while a draw is running.
	 */
	private int viewWidth;
	private int baselineY;
 
	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
	        int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	}
 
    /**
     * super.onDraw is not called, so this loop does all the text drawing; when getLayout returns
     * null nothing is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
 
        viewWidth = getMeasuredWidth();
        String text = getText().toString();
 
        baselineY = 0;
        // The first baseline sits one text size below the top; each later line moves down by the
        // font's ascent-to-descent height, scaled by the layout's spacing multiplier plus its
        // spacing add.
        baselineY += getTextSize();
        
        Layout layout = getLayout();
        if (layout != null) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
            textHeight = (int) (textHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());
            for (int i = 0; i < layout.getLineCount(); i++) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
                String line = text.substring(lineStart, lineEnd);
 
                // The last line, and any line that ends in a newline, marks a paragraph end and
                // keeps its natural spacing.
                if (i < layout.getLineCount() - 1) {
                    if (needsJustify(line)) {
                        drawJustifiedLine(canvas, lineStart, line, lineWidth);
                    } else {
                        canvas.drawText(line, 0, baselineY, textPaint);
                    }
                } else {
                    canvas.drawText(line, 0, baselineY, textPaint);
                }
 
                baselineY += textHeight;
            }
        }
    }
 
    private void drawJustifiedLine(final Canvas canvas, int lineStart, final String line, final float lineWidth) {
		float xCurrent = 0;
		boolean indented = isIndented(lineStart, line);
		String textLine = indented ? line.substring(2) : line;
		if (indented) {
			String iSpace = "  ";
			canvas.drawText(iSpace, 0, baselineY, getPaint());
			xCurrent += StaticLayout.getDesiredWidth(iSpace, getPaint());
		}
		int length = textLine.length();
		// The spare width is shared among the gaps between characters; a view width of 300, a
		// measured line width of 280 and 11 characters give 20 / 10 = 2 extra pixels after each
		// character.
		float xExpand = (viewWidth - lineWidth) / (length - 1);
		int start = 0;
		if ( textLine.length() > 2 ) { // indented new-paragraph line
			// Two leading ideographic spaces are drawn unstretched, like the two-space indent
			// above, and the character loop starts after them.
			if ( (textLine.charAt(0) == '\u3000') && (textLine.charAt(1) == '\u3000') ) {
				String substring = textLine.substring(0, 2);
				float wXSpace = StaticLayout.getDesiredWidth(substring, getPaint());
		    	canvas.drawText(substring, xCurrent, baselineY, getPaint());
		    	xCurrent += wXSpace;
		    	start = 2;
			}
		}
    	for ( int k = start; k < textLine.length(); k++ ) {
    		String c = String.valueOf(textLine.charAt(k));
    		float wXSpace = StaticLayout.getDesiredWidth(c, getPaint());
    		canvas.drawText(c, xCurrent, baselineY, getPaint());
    		xCurrent += (wXSpace + xExpand);
    	}
    }
	
	/**
	 * A line longer than three characters that starts with two spaces counts as indented. Its
	 * two spaces are drawn as one unstretched indent.
	 */
	private boolean isIndented(int lineStart, String line) {
		if ( line.length() > 3 ) {
			if ( (line.charAt(0) == ' ') && (line.charAt(1) == ' ') )
				return true;
		}
		return false;
	}
	
    private boolean needsJustify(String line) {
		if ( line == null || line.length() == 0 ) return false;
		if ( line.charAt(line.length() - 1) == '\n' ) return false;
		return true;
	}
}
