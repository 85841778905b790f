/*
 * Imitates letter spacing by inserting a space between each pair of characters and scaling each
 * inserted space horizontally with a ScaleXSpan. The unspaced text is kept in its own field and
 * returned by getText, while the view displays the expanded spannable. Both setText and
 * setLetterSpacing rebuild the display through applySpacing.
 */
package no.dalletro.android.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {

	private float letterSpacing = 0;   
	/**
	 * Unspaced text as last passed to setText; getText returns this instead of the displayed
	 * string.
	 */
	private CharSequence text; 

	public LetterSpacingTextView(Context context) {
		super(context);
	} 

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	public LetterSpacingTextView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	private void applySpacing() {  

		StringBuilder builder = new StringBuilder();
		if ( text != null ) {
        	for ( int index = 0; index < text.length(); index ++ ) {
        		char currentChar = text.charAt( index );
        		builder.append( currentChar);
        		// No space is added after the last character, so "abc" becomes "a b c" (length 5).
        		if ( index + 1 < text.length() ) {
        			builder.append( " " );  
        		}
        	}
        }

		SpannableString finalText = new SpannableString( builder.toString() );
		if ( builder.toString().length() > 1 ) {
			// The inserted spaces sit at the odd indexes 1, 3 and so on; each is scaled by
			// (letterSpacing + 1) / 10, so the default 0 gives 0.1 and 9 gives 1.0.
			for ( int index = 1; index < builder.toString().length(); index += 2)
				finalText.setSpan( new ScaleXSpan( ( letterSpacing + 1) / 10 ), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		// Goes to super because calling this class's setText here would store the spaced text and
		// call applySpacing again.
		super.setText( finalText, BufferType.SPANNABLE );
	}

	public float getLetterSpacing() { return letterSpacing;		
	}

	@Override
	public CharSequence getText() { return text;			
	} 	

	public void setLetterSpacing(float letterSpacing) {
		this.letterSpacing = letterSpacing;
		applySpacing();
	}

	public void setText(CharSequence text, BufferType type) {
		this.text = text; 
		applySpacing(); 
	}  
	
}
